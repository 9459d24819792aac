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
 * Declares the task's inputs and outputs as Gradle properties and sets
 * their default values.
 */
@CacheableTask
abstract class StigDeriveAnalysisConfigurationTask : DefaultTask() {
    /**
     * Lists default to empty so builds may leave them unset; an explicit set() replaces the
     * convention rather than adding to it.
     */
    init {
        customSources.convention(emptyList())
        baseCustomSources.convention(emptyList())
        manualP3Units.convention(emptyList())
        manualP4Units.convention(emptyList())
        targetSourceTrees.convention(emptyList())
        // Defaults name the version-18 LLVM tools. Only the name is an input, so swapping the tool
        // behind an unchanged name leaves cached results valid.
        nmBinary.convention("llvm-nm-18")
        optBinary.convention("opt-18")
        cxxfiltBinary.convention("llvm-cxxfilt-18")
    }

    /**
     * Gradle injects this service; it is not part of the task's inputs or cache key.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * RELATIVE sensitivity keys these files by relative path and content, so moving the checkout
     * does not by itself miss the cache.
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
    abstract val p3ModuleLlFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val p5InputModuleLlFile: RegularFileProperty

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
     * String inputs enter the cache key by value, so a cached result is reused only when every
     * string and list here matches exactly.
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
