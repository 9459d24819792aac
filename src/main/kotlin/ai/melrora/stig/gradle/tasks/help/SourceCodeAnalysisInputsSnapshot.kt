/*
 * Holds optional source-code-analysis settings as a data class and converts them into the engine's
 * SourceCodeAnalysisInputs, passing each file snapshot through its toEngineFile call.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisInputs
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.types.AnalysisDepth

/**
 * Every property has a default, so an instance can be built with only the values that are known.
 * The two native target lists default to empty rather than null, and every other property defaults
 * to null. Data-class equality compares all fifteen properties.
 */
internal data class SourceCodeAnalysisInputsSnapshot(
    val nativeTarget: String? = null,
    val nativeCompileTargets: List<String> = emptyList(),
    val nativeInterfaceTargets: List<String> = emptyList(),
    val implementationClassName: String? = null,
    val implementationNamespace: String? = null,
    val activityContextType: String? = null,
    val implementationHeader: SourceAnalysisFileSnapshot? = null,
    val activitySourceRoot: SourceAnalysisFileSnapshot? = null,
    val analysisSources: List<SourceAnalysisFileSnapshot>? = null,
    val analysisSourceTrees: List<SourceAnalysisFileSnapshot>? = null,
    val topicsFile: SourceAnalysisFileSnapshot? = null,
    val topicNamespace: String? = null,
    val interfacePointsAnnotationFile: SourceAnalysisFileSnapshot? = null,
    val analysisDepth: AnalysisDepth? = null,
    val lifecycleProfile: SourceCodeAnalysisLifecycleProfile? = null,
) {
    /**
     * Builds the engine inputs with named arguments. Strings, depth, profile and both target lists
     * pass through unchanged, and each file snapshot goes through toEngineFile. A null snapshot or
     * list stays null rather than becoming empty. Mapped lists keep their order, so a two-entry
     * analysisSources gives a two-entry list.
     */
    fun toEngineInputs(): SourceCodeAnalysisInputs =
        SourceCodeAnalysisInputs(
            nativeTarget = nativeTarget,
            implementationClassName = implementationClassName,
            implementationNamespace = implementationNamespace,
            activityContextType = activityContextType,
            implementationHeader = implementationHeader?.toEngineFile(),
            activitySourceRoot = activitySourceRoot?.toEngineFile(),
            analysisSources = analysisSources?.map { source -> source.toEngineFile() },
            analysisSourceTrees = analysisSourceTrees?.map { sourceTree -> sourceTree.toEngineFile() },
            topicsFile = topicsFile?.toEngineFile(),
            topicNamespace = topicNamespace,
            interfacePointsAnnotationFile = interfacePointsAnnotationFile?.toEngineFile(),
            analysisDepth = analysisDepth,
            lifecycleProfile = lifecycleProfile,
            nativeCompileTargets = nativeCompileTargets,
            nativeInterfaceTargets = nativeInterfaceTargets,
        )
}
