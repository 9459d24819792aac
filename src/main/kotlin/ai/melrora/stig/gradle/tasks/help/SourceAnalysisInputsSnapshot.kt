/*
 * Holds source-code-analysis inputs in a data class whose fields all default to null, and converts
 * them into the engine's SourceCodeAnalysisInputs. Strings, depth and lifecycle profile pass
 * through unchanged, while each file snapshot becomes an engine file through its own toEngineFile.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisInputs
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.types.AnalysisDepth

/**
 * Every field is optional, so a snapshot with no arguments is valid, and two snapshots with equal
 * fields compare equal.
 */
internal data class SourceAnalysisInputsSnapshot(
    val nativeTarget: String? = null,
    val implementationClassName: String? = null,
    val implementationNamespace: String? = null,
    val implementationHeader: SourceAnalysisFileSnapshot? = null,
    val activitySourceRoot: SourceAnalysisFileSnapshot? = null,
    val analysisSources: List<SourceAnalysisFileSnapshot>? = null,
    val analysisSourceTrees: List<SourceAnalysisFileSnapshot>? = null,
    val topicsFile: SourceAnalysisFileSnapshot? = null,
    val interfacePointsAnnotationFile: SourceAnalysisFileSnapshot? = null,
    val analysisDepth: AnalysisDepth? = null,
    val lifecycleProfile: SourceCodeAnalysisLifecycleProfile? = null,
) {
    /**
     * A null field stays null rather than becoming an empty list, and a present list is mapped
     * element by element in order, so an empty list stays empty.
     */
    fun toEngineInputs(): SourceCodeAnalysisInputs =
        SourceCodeAnalysisInputs(
            nativeTarget = nativeTarget,
            implementationClassName = implementationClassName,
            implementationNamespace = implementationNamespace,
            implementationHeader = implementationHeader?.toEngineFile(),
            activitySourceRoot = activitySourceRoot?.toEngineFile(),
            analysisSources = analysisSources?.map(SourceAnalysisFileSnapshot::toEngineFile),
            analysisSourceTrees = analysisSourceTrees?.map(SourceAnalysisFileSnapshot::toEngineFile),
            topicsFile = topicsFile?.toEngineFile(),
            interfacePointsAnnotationFile = interfacePointsAnnotationFile?.toEngineFile(),
            analysisDepth = analysisDepth,
            lifecycleProfile = lifecycleProfile,
        )
}
