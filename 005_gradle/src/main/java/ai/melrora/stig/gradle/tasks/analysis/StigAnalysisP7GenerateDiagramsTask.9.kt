package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.engine.types.MergeMode
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Holds the nested data types the task uses to describe endpoint metadata,
 * exported diagram formats, located analyses, analyzer inputs and parsed analysis filenames.
 */
@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask
    : DefaultTask(),
        StigProblemProducerTask {

    // Only name is required. asil may be null, and field and slug have defaults.
    private data class EndpointMetadataEntry(val name: String, val asil: String?, val field: String? = null, val slug: String = "")

    // label is a display name kept apart from the constant name, e.g. CYTOSCAPE → "Cytoscape".
    private enum class ExportedDiagramJsonFormat(val label: String) {
        CYTOSCAPE("Cytoscape"),
        SIGMA("Sigma"),
    }

    // Pairs a file with its parsed result. sinkASIL stays a String, while asilBySymbol holds typed
    // ASIL values.
    private data class LocatedAnalysis(
        val file: File,
        val analysisType: AnalysisType,
        val depth: AnalysisDepth,
        val mergeMode: MergeMode,
        val slug: String,
        val analysisKind: String,
        val sinkASIL: String,
        val analysis: AnalysisResult,
        val asilBySymbol: Map<String, ASIL>,
        val logicalSinkSymbol: String?,
    )

    private data class LocatedAnalyzerInput(
        val file: File,
        val analysisType: AnalysisType,
        val analysisKind: String,
        val sinkASIL: String,
    )

    // LocatedAnalyzerInput also carries these two fields.
    private data class ParsedAnalysisFilename(
        val analysisKind: String,
        val sinkASIL: String,
    )

}
