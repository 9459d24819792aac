/*
 * Renders a C++ source-analysis harness for one activity through the engine, then writes it into a
 * freshly emptied output directory together with an interface header and a JSON contract. All
 * configuration arrives as Gradle inputs and is packed into one SourceAnalysisHarnessRequest along
 * with the parsed interface inventory. Diagnostics returned by the engine are turned into
 * PostconditionViolated problems and handed to a reporter, together with the problems file and the
 * failAt threshold. The cpp and header names written here are the same ones that
 * expectedDurableHarnessFiles lists for the update task.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisFile
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHarnessRequest
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class StigGenerateSourceAnalysisHarnessTask : DefaultTask() {
    @get:Input
    abstract val activityName: Property<String>

    @get:Input
    abstract val implementationClassName: Property<String>

    @get:Input
    abstract val implementationNamespace: Property<String>

    @get:Input
    abstract val implementationHeaderRepoName: Property<String>

    @get:Input
    abstract val implementationHeaderRelativePath: Property<String>

    @get:Input
    abstract val analysisDepth: Property<AnalysisDepth>

    @get:Input
    abstract val lifecycleProfile: Property<SourceCodeAnalysisLifecycleProfile>

    @get:Input
    abstract val configuredAnalyzerEntryPoints: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val preCycleInitializationMethod: Property<String>

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val implementationHeaderFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val sourceInterfaceInventoryFile: RegularFileProperty

    @get:OutputDirectory
    abstract val outputDirectory: DirectoryProperty

    @get:OutputFile
    abstract val executionProblemsFile: RegularFileProperty

    /**
     * This input is optional, so the reporter receives null when it is unset.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity?>

    @TaskAction
    fun generate() {
        // The reporter appends, so a problems file left by an earlier run is removed first.
        executionProblemsFile.get().asFile.delete()
        val output = outputDirectory.get().asFile
        // Deleting the whole directory keeps files from an earlier run, such as one under a
        // previous activity name, out of the outputs Gradle caches.
        output.deleteRecursively()
        output.mkdirs()

        val implementationHeaderRelativePathValue = implementationHeaderRelativePath.get()

        val engine = StigEngine
        // The inventory file is parsed into the engine's model before rendering, and the request
        // carries it in parsed form rather than as a path.
        val inventory = engine.readSourceInterfaceInventory(sourceInterfaceInventoryFile.get().asFile.toPath())
        // The header is identified by its repo name and relative path and is also given by its
        // on-disk path; preCycleInitializationMethod is passed as null when unset.
        val artifacts =
            engine.renderSourceAnalysisHarness(
                SourceAnalysisHarnessRequest(
                    activityName = activityName.get(),
                    implementationClassName = implementationClassName.get(),
                    implementationNamespace = implementationNamespace.get(),
                    implementationHeader =
                        SourceAnalysisFile(
                            repoName = implementationHeaderRepoName.get(),
                            relativePath = implementationHeaderRelativePathValue,
                            path = implementationHeaderFile.get().asFile.toPath(),
                        ),
                    analysisDepth = analysisDepth.get(),
                    lifecycleProfile = lifecycleProfile.get(),
                    configuredAnalyzerEntryPoints = configuredAnalyzerEntryPoints.get(),
                    preCycleInitializationMethod = preCycleInitializationMethod.orNull,
                    sourceInterfaceInventory = inventory,
                ),
            )

        // These names must stay in step with expectedDurableHarnessFiles, because the update task
        // requires exactly these two files; for example, activity "pump" yields pump_harness.cpp.
        output.resolve("${activityName.get()}_harness.cpp").writeText(artifacts.source)
        output.resolve("harness_interface_points.h").writeText(artifacts.interfaceHeader)
        // The contract stays in build output only, because it is not among the durable files that
        // the update task copies.
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(output.resolve("harness_contract.json"), artifacts.contract)

        val reporter =
            GradleStigProblemReporter(
                projectPath = project.path,
                taskName = name,
                logger = logger,
                problemsFile = executionProblemsFile.get().asFile,
                failAt = failAt.orNull,
            )
        // Each diagnostic keeps its message and severity, and reporting runs only after all three
        // files are written, so they are already on disk when the reporter acts on failAt.
        reporter.reportAll(
            artifacts.diagnostics.map {
                PostconditionViolated(message = it.message, severity = it.severity)
            },
        )
    }
}
