package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.gradle.dsl.AnalysisEvidenceMode
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.problems.ProblemSeverity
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
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.process.ExecOperations

/**
 * Diagram-generation task: it sets the default values of its configuration
 * properties and decides which diagram types are enabled for an analysis.
 */
@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {

    companion object {
        const val NO_DATA_MARKER_EXT = ".no-data.txt"
    }
    /**
     * Conventions only apply while a property has no explicit value. They are set here so that
     * get() on these non-optional inputs succeeds without build-script configuration. Inputs
     * without a convention (projectPath, directInterfacesOnly) must be set, or Gradle fails input
     * validation before the task runs.
     */
    init {
        // Only the tool name is a task input. A different binary under the same name does not
        // change the cache key.
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        diagramOutputsSvg.convention(true)
        diagramOutputsCytoscape.convention(true)
        diagramOutputsSigma.convention(false)
        pruneDataFlowToSourceSinkPaths.convention(true)
        showDataFlowDiagramsForDataAndControlFlow.convention(true)
        showControlFlowDiagramsForDataAndControlFlow.convention(true)
        showCombinedDiagramsForDataAndControlFlow.convention(false)
        showDataFlowDiagramsForCascadingFailures.convention(true)
        showControlFlowDiagramsForCascadingFailures.convention(true)
        showCombinedDiagramsForCascadingFailures.convention(false)
        enableDetailedDiagramsForAllSinks.convention(false)
        evidenceMode.convention(AnalysisEvidenceMode.EVIDENCE)
        // An empty list lets get() return an empty list instead of failing when nothing is
        // configured.
        knownCascadingFaults.convention(emptyList())
        knownMissingExpectedFlows.convention(emptyList())
    }

    @get:Input
    abstract val projectPath: Property<String>

    /**
     * RELATIVE path sensitivity keys the cache on paths relative to the input root. Relocating the
     * project can therefore still hit the build cache.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val analyzerOutputDir: DirectoryProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val functionMetricsFile: RegularFileProperty

    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val cfgDir: DirectoryProperty

    @get:Input
    @get:Optional
    abstract val cxxfiltBinary: Property<String>

    @get:Input
    abstract val enableDetailedDiagramsForAllSinks: Property<Boolean>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Maps the six show flags onto diagram types for one analysis type. With defaults,
     * cascading-failure analysis yields {DATA_FLOW_DIAGRAM, CONTROL_FLOW_DIAGRAM}. If all three
     * flags of a known type are false, the set is empty.
     */
    private fun enabledDiagramTypes(analysisType: AnalysisType): Set<DiagramType> {
        val (enableDataFlow, enableControlFlow, enableCombined) = when (analysisType) {
            AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS -> Triple(
                showDataFlowDiagramsForDataAndControlFlow.get(),
                showControlFlowDiagramsForDataAndControlFlow.get(),
                showCombinedDiagramsForDataAndControlFlow.get()
            )
            AnalysisType.CASCADING_FAILURE_ANALYSIS -> Triple(
                showDataFlowDiagramsForCascadingFailures.get(),
                showControlFlowDiagramsForCascadingFailures.get(),
                showCombinedDiagramsForCascadingFailures.get()
            )
            // Do not disable diagram types for unknown analysis types
            else -> Triple(true, true, true)
        }
        return buildSet {
            if (enableDataFlow) add(DiagramType.DATA_FLOW_DIAGRAM)
            if (enableControlFlow) add(DiagramType.CONTROL_FLOW_DIAGRAM)
            if (enableCombined) add(DiagramType.COMBINED_DATA_AND_CONTROL_FLOW_DIAGRAM)
        }
    }

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val functionDescriptionsFile: RegularFileProperty

    @get:Input
    @get:Optional
    abstract val elementId: Property<String>

    @get:Input
    @get:Optional
    abstract val elementAsil: Property<String>

    @get:Input
    @get:Optional
    abstract val elementType: Property<String>

    @get:Input
    @get:Optional
    abstract val elementNamespace: Property<String>

    @get:Input
    abstract val directInterfacesOnly: Property<Boolean>

    @get:Input
    abstract val pruneDataFlowToSourceSinkPaths: Property<Boolean>

    @get:Input
    abstract val diagramOutputsSvg: Property<Boolean>

    @get:Input
    abstract val diagramOutputsCytoscape: Property<Boolean>

    @get:Input
    abstract val diagramOutputsSigma: Property<Boolean>

    @get:Input
    abstract val showDataFlowDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showControlFlowDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showCombinedDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showDataFlowDiagramsForCascadingFailures: Property<Boolean>

    @get:Input
    abstract val showControlFlowDiagramsForCascadingFailures: Property<Boolean>

    @get:Input
    abstract val showCombinedDiagramsForCascadingFailures: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val activityName: Property<String>

    /**
     * Gradle injects this service. It is not an input and does not affect the cache key.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:Input
    abstract val evidenceMode: Property<AnalysisEvidenceMode>

    @get:Input
    abstract val knownCascadingFaults: ListProperty<String>

    @get:Input
    abstract val knownMissingExpectedFlows: ListProperty<String>

    /**
     * As a declared output, this file is restored from the build cache together with outputDir.
     */
    @get:OutputFile
    override abstract val problemsFile: RegularFileProperty

    @get:Input
    @get:Optional
    abstract val repoGitRoots: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoRemoteUrls: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoRemotePaths: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoCommits: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoCodeBrowsers: ListProperty<String>

}
