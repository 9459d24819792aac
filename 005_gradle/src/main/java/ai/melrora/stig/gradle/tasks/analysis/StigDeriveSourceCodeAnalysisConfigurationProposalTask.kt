package ai.melrora.stig.gradle.tasks.analysis

import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.process.ExecOperations

/**
 * Cacheable: Gradle may restore all six output files from the build cache when every annotated
 * input matches, so anything that affects the outputs must be declared here as an input.
 */
@CacheableTask
abstract class StigDeriveSourceCodeAnalysisConfigurationProposalTask : DefaultTask() {

    /**
     * Gradle supplies this through injection; it is not an input and does not affect the cache
     * key.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * With RELATIVE sensitivity, only contents and relative paths enter the cache key, so moving
     * the checkout keeps cache hits.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipIndexFile: RegularFileProperty

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipBitcodeDirectory: DirectoryProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipModuleLlFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputIndexFile: RegularFileProperty

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputBitcodeDirectory: DirectoryProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputModuleLlFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputModuleBcFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val nativeActionFingerprintFile: RegularFileProperty

    /**
     * This plain String input is compared by value, so an absolute path here does change the cache
     * key, unlike the file inputs above.
     */
    @get:Input
    abstract val workspaceRoot: Property<String>

    @get:Input
    abstract val workspaceRepoName: Property<String>

    @get:Input
    abstract val projectDirectory: Property<String>

    @get:Input
    abstract val nativeTarget: Property<String>

    @get:Input
    abstract val bitcodeTransformsJson: Property<String>

    @get:Input
    abstract val customSources: ListProperty<String>

    @get:Input
    abstract val baseCustomSources: ListProperty<String>

    @get:Input
    abstract val manualP3Units: ListProperty<String>

    @get:Input
    abstract val manualP4Units: ListProperty<String>

    @get:Input
    abstract val targetSourceTrees: ListProperty<String>

    @get:Input
    abstract val generatedBy: Property<String>

    @get:Input
    abstract val originProposal: Property<String>

    @get:Input
    abstract val nmBinary: Property<String>

    @get:Input
    abstract val optBinary: Property<String>

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * Conventions keep unset list inputs empty, so Gradle does not reject them as missing values.
     * The tool names default to versioned executables, and overriding any of them changes the
     * cache key.
     */
    init {
        customSources.convention(emptyList())
        baseCustomSources.convention(emptyList())
        manualP3Units.convention(emptyList())
        manualP4Units.convention(emptyList())
        targetSourceTrees.convention(emptyList())
        nmBinary.convention("llvm-nm-18")
        optBinary.convention("opt-18")
        cxxfiltBinary.convention("llvm-cxxfilt-18")
    }

    @get:OutputFile
    abstract val proposalFile: RegularFileProperty

    @get:OutputFile
    abstract val configuredAnalyzerInputReportFile: RegularFileProperty

    @get:OutputFile
    abstract val kotlinProposalFile: RegularFileProperty

    @get:OutputFile
    abstract val effectiveTransformsFile: RegularFileProperty

    @get:OutputFile
    abstract val effectiveAdditionalSourcesFile: RegularFileProperty

    @get:OutputFile
    abstract val effectiveProvenanceUnitsFile: RegularFileProperty
}
