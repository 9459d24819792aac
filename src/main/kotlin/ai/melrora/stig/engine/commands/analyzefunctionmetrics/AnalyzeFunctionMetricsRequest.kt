package ai.melrora.stig.engine.commands.analyzefunctionmetrics

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import java.nio.file.Path

/** The file format of the function metrics report. */
enum class AnalyzeFunctionMetricsOutputFormat { JSON, YAML }

/** The commit the report's source links point at: the one checked out, or the remote default branch's. */
enum class AnalyzeFunctionMetricsCodeBrowserCommitRef { CURRENT, UPSTREAM_PARENT }

/**
 * The NEXY composite of a function's metrics: each metric is normalized by its low-to-medium reference [scale]
 * (a metric equal to its scale counts one half) and the normalized values are averaged with their weights. The gain
 * and offset are kept for older callers and do not change the score.
 */
data class AnalyzeFunctionMetricsCompositeCalibration(
    val weightCognitiveComplexity: Double = 0.35,
    val weightBranches: Double = 0.2,
    val weightStatements: Double = 0.15,
    val weightLines: Double = 0.1,
    val weightParameters: Double = 0.1,
    val weightVariables: Double = 0.1,
    val scaleCognitiveComplexity: Double = 15.0,
    val scaleBranches: Double = 10.0,
    val scaleStatements: Double = 30.0,
    val scaleLines: Double = 50.0,
    val scaleParameters: Double = 5.0,
    val scaleVariables: Double = 10.0,
    val scoreGain: Double = 1.0,
    val scoreOffset: Double = 0.0,
    val minimumRecommendedTests: Int = 1,
)

/**
 * Measures the functions of the C/C++ sources of [compileCommandsFile] with clang-tidy ([clangTidyBinary]): the
 * sources whose path (relative to [elementDir] or [projectRoot], or absolute) matches [sourceGlobs] (all when
 * empty), less [excludedSourceGlobs] and [excludedSourceFiles]; writes the report to [outputFile].
 */
data class AnalyzeFunctionMetricsRequest(
    val projectRoot: Path,
    val elementDir: Path,
    val compileCommandsFile: Path,
    val outputFile: Path,
    val sourceGlobs: List<String> = emptyList(),
    val excludedSourceGlobs: List<String> = emptyList(),
    val excludedSourceFiles: List<Path> = emptyList(),
    val outputFormat: AnalyzeFunctionMetricsOutputFormat = AnalyzeFunctionMetricsOutputFormat.JSON,
    val clangTidyBinary: String = "clang-tidy",
    val codeBrowserCommitRef: AnalyzeFunctionMetricsCodeBrowserCommitRef = AnalyzeFunctionMetricsCodeBrowserCommitRef.CURRENT,
    val codeBrowserBaseUrl: String? = null,
    val codeBrowserContexts: List<CodeBrowserUrl.Context> = emptyList(),
    val compositeCalibration: AnalyzeFunctionMetricsCompositeCalibration = AnalyzeFunctionMetricsCompositeCalibration(),
)

/** The report written, how many source files clang-tidy measured and how many functions it reported. */
data class AnalyzeFunctionMetricsResult(
    val outputFile: Path,
    val sourceFilesAnalyzed: Int,
    val functionCount: Int,
)
