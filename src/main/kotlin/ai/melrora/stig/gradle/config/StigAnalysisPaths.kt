package ai.melrora.stig.gradle.config

import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.engine.types.MergeMode
import ai.melrora.stig.engine.types.SummaryType
import java.io.File

/**
 * The layout of the source-analysis outputs: the analyzer views of a run plan are labelled
 * `<analysis type folder>-<analysis kind>-<sink ASIL>`, and the P7 diagrams stand in a tree of five axes,
 * `<analysis type>/<depth>/<merge mode>/<diagram type>/<summary type>/<slug>.<extension>`.
 */
object StigAnalysisPaths {
    /** Whether a run-plan view label names a taint (data-flow) analysis: data and control flow, or cascading failures. */
    fun isDataFlowViewLabel(view: String): Boolean =
        view.startsWith(AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS.folderName()) ||
            view.startsWith(AnalysisType.CASCADING_FAILURE_ANALYSIS.folderName())

    /** Whether a run-plan view label names a call-graph (control-flow) analysis. */
    fun isCallGraphViewLabel(view: String): Boolean = view.startsWith(AnalysisType.CONTROL_FLOW_ANALYSIS.folderName())

    /** The folder of the diagrams of one analysis type, depth and merge mode, relative to the diagrams root. */
    fun cfgParentDir(analysisType: AnalysisType, depth: AnalysisDepth, mergeMode: MergeMode): String =
        "${analysisType.folderName()}/${depth.folderName()}/${mergeMode.folderName()}"

    /** The file of one diagram under [outRoot]. */
    fun diagramFile(
        outRoot: File,
        analysisType: AnalysisType,
        depth: AnalysisDepth,
        mergeMode: MergeMode,
        diagramType: DiagramType,
        summaryType: SummaryType,
        slug: String,
        extension: String,
    ): File = File(outRoot, "${cfgParentDir(analysisType, depth, mergeMode)}/${diagramType.folderName()}/${summaryType.folderName()}/$slug.$extension")

    /**
     * The older PhASAR layout, `<analysis type>/per_<depth>/<view>`: the folder of one analysis type, depth (GROUP or
     * LEAF) and view (its sub-category: `data_flow`, `control_flow`, `all_sinks`) under the PhASAR output root.
     */
    fun buildParentDir(analysisType: String, depth: AnalysisDepth, view: String): String =
        "$analysisType/per_${depth.folderName()}/$view"

    /** The folder of the PhASAR configs of one view under the config root: the same layout as the outputs. */
    fun phasarConfigParentDir(analysisType: String, depth: AnalysisDepth, subCategory: String): String =
        buildParentDir(analysisType, depth, subCategory)

    /** The output folder of one PhASAR run: its view folder and the config's stem. */
    fun buildDir(analysisType: String, depth: AnalysisDepth, subCategory: String, stem: String): String =
        "${buildParentDir(analysisType, depth, subCategory)}/$stem"

    /** One PhASAR config, `<analysis type>/per_<depth>/<sub-category>/<stem>.json`, relative to the config root. */
    fun phasarConfigRelPath(analysisType: String, depth: AnalysisDepth, subCategory: String, stem: String): String =
        "${phasarConfigParentDir(analysisType, depth, subCategory)}/$stem.json"

    /**
     * The file stem of one converted PhASAR diagram in a sink folder of the older layout, e.g. `data_flow_summarized`
     * or `control_flow_detailed`: the diagram type less `_diagram`, then `summarized` or `detailed`.
     */
    fun diagramStem(diagramType: DiagramType, summaryType: SummaryType): String =
        "${diagramType.folderName().removeSuffix("_diagram")}_${summaryType.folderName().substringBefore("_per_")}"
}
