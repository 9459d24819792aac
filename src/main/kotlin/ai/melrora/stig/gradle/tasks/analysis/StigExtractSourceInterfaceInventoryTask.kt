package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisFile
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHarnessSchemaValidation
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceInterfaceInventoryRequest
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/** Gradle task that extracts source interface inventory facts for one source-implemented activity. */
@CacheableTask
internal abstract class StigExtractSourceInterfaceInventoryTask : DefaultTask() {
    /** schemaVersion of the source interface inventory scanner semantics. */
    @get:Input
    abstract val scannerSchemaVersion: Property<Int>

    /** activityName is the source-implemented activity being inventoried. */
    @get:Input
    abstract val activityName: Property<String>

    /** implementationHeaderRepoName is the repository name containing the implementation header. */
    @get:Input
    abstract val implementationHeaderRepoName: Property<String>

    /** implementationHeaderRelativePath is the implementation header path relative to its repository. */
    @get:Input
    abstract val implementationHeaderRelativePath: Property<String>

    /** analysisDepth is the source-analysis depth passed to the inventory request. */
    @get:Input
    abstract val analysisDepth: Property<AnalysisDepth>

    /** clangBinary is the Clang executable used for harness schema validation. */
    @get:Input
    abstract val clangBinary: Property<String>

    /** implementationHeaderFile is the source implementation header whose facts are inventoried. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val implementationHeaderFile: RegularFileProperty

    /** implementationSourceFile is the implementation source used for harness schema validation. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val implementationSourceFile: RegularFileProperty

    /** compileCommandsFile is the implementation compile database used for harness schema validation. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /** schemaQuoteIncludeDirectories are the schema include roots used for harness schema validation. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val schemaQuoteIncludeDirectories: ConfigurableFileCollection

    /** topicsFile is the T-number to topic mapping file that must exist before scanning. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val topicsFile: RegularFileProperty

    /** interfacePointsAnnotationFile is optional. */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsAnnotationFile: RegularFileProperty

    /**
     * Receives the inventory written from the engine result. As a declared output, Gradle can
     * restore it from the build cache when all inputs match.
     */
    @get:OutputFile
    abstract val inventoryFile: RegularFileProperty

    /**
     * These conventions apply only when the build leaves the properties unset. Both are inputs, so
     * changing the scanner version or the clang binary invalidates cached outputs.
     */
    init {
        scannerSchemaVersion.convention(1)
        clangBinary.convention("clang++-18")
    }

    /**
     * Passed to the reporter as its executionFile when the engine diagnostics are reported.
     */
    @get:OutputFile
    abstract val executionProblemsFile: RegularFileProperty

    /**
     * When unset, null is passed to the reporter as defaultFailAt.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @TaskAction
    fun extract() {
        // The reporter appends, so a problems file left by an earlier run is removed first.
        executionProblemsFile.get().asFile.delete()
        // Only the annotation file may be absent and maps to null. Every other property uses
        // get(), which throws if the build left it unset.
        val result =
            StigEngine.extractSourceInterfaceInventory(
                SourceInterfaceInventoryRequest(
                    activityName = activityName.get(),
                    file =
                        SourceAnalysisFile(
                            implementationHeaderRepoName.get(),
                            implementationHeaderRelativePath.get(),
                            implementationHeaderFile.get().asFile.toPath(),
                        ),
                    topicsFile = topicsFile.get().asFile.toPath(),
                    interfacePointsAnnotationFile =
                        interfacePointsAnnotationFile.orNull
                            ?.asFile
                            ?.toPath(),
                    analysisDepth = analysisDepth.get(),
                    harnessSchemaValidation =
                        SourceAnalysisHarnessSchemaValidation(
                            compileCommandsFile = compileCommandsFile.get().asFile.toPath(),
                            implementationSourceFile = implementationSourceFile.get().asFile.toPath(),
                            generatedSchemaIncludeDirectories =
                                schemaQuoteIncludeDirectories.files.map {
                                    // Each file in the resolved collection becomes one include
                                    // root for the schema validation.
                                    it.toPath()
                                },
                            clangBinary = clangBinary.get(),
                        ),
                ),
            )
        // The inventory is written before diagnostics are reported, so it is already on disk if
        // reporting throws.
        StigEngine.writeSourceInterfaceInventory(inventoryFile.get().asFile.toPath(), result)
        val reporter =
            GradleStigProblemReporter(
                projectPath = project.path,
                taskName = name,
                logger = logger,
                problemsFile = executionProblemsFile.get().asFile,
                failAt = failAt.orNull,
            )
        // Each engine diagnostic is reported as a PostconditionViolated with its message and
        // severity. With no diagnostics, an empty list is reported.
        reporter.reportAll(
            result.diagnostics.map { diagnostic ->
                PostconditionViolated(diagnostic.message, diagnostic.severity)
            },
        )
    }
}
