package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.llvm.LlvmIrModuleDiagnostics
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.OmittedOversizedArtifact
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    /** Artifacts omitted for being too large; reported as post-condition problems. */
    private val oversizedArtifacts = LinkedHashMap<String, OmittedOversizedArtifact>()

    private var elementMetricPostconditionValues: Map<String, Double>? = null

    private val sinkMetricPostconditionValues = mutableListOf<StigNamedMetricValues>()

    private fun diagramChip(text: String, title: String, kind: String): String =
        """<span class="stig-diagram-chip stig-diagram-chip--$kind" title="${escapeAttr(title)}">${escapeText(text)}</span>"""

    private fun analysisShortLabel(analysisType: String): String = when (analysisType) {
        "control_flow_analysis" -> "CF analysis"
        "data_and_control_flow_analysis" -> "D&CF"
        "cascading_failure_analysis" -> "Cascading"
        else -> pretty(analysisType)
    }

    private fun diagramTypeShortLabel(diagramType: String): String = when (diagramType) {
        "control_flow_diagram" -> "CF"
        "data_flow_diagram" -> "DF"
        "combined_data_and_control_flow_diagram" -> "DF+CF"
        else -> pretty(diagramType)
    }

    /**
     * Locale.ROOT keeps upper-casing independent of the build machine's locale.
     */
    private fun formatTitle(format: String): String = when (format.uppercase(Locale.ROOT)) {
        "SVG" -> "SVG preview"
        "CY" -> "Cytoscape"
        "SIG" -> "Sigma"
        else -> format
    }

    // "*" sorts before "_", so all-sinks sections come before per-sink sections.
    private fun sinkSectionSortKey(k: CellKey): String =
        if (k.mergeMode == "all_sinks") "*${asilFromSlug(k.slug)}" else "_${k.slug}"

    /**
     * All-sinks sections are keyed by ASIL alone, so different slugs with the same ASIL share one
     * section.
     */
    private fun sinkSectionKey(k: CellKey): String =
        if (k.mergeMode == "all_sinks") "all_sinks::${asilFromSlug(k.slug)}"
        else "sink::${k.slug}"

    private fun sinkSectionHeading(k: CellKey): String =
        if (k.mergeMode == "all_sinks") {
            "All sinks of ASIL ${asilFromSlug(k.slug)}"
        } else {
            // A per-sink section has no fallback heading, so missing analysis data fails the
            // build, and so does every anchor built from this heading.
            loadAnalysisData(k.slug)?.logicalSinkField
                ?: throw GradleException("Missing exact logical-sink field metadata for presentation '${k.slug}'.")
        }

    private fun analysisAnchorId(analysisType: String): String =
        "analysis-${htmlAnchorId(analysisType)}"

    private fun sinkSectionAnchorId(k: CellKey): String =
        if (k.mergeMode == "all_sinks") {
            "${htmlAnchorId(k.analysisType)}-all-sinks-asil-${htmlAnchorId(asilFromSlug(k.slug))}"
        } else {
            "${htmlAnchorId(k.analysisType)}-sink-${htmlAnchorId(sinkSectionHeading(k))}"
        }

    private fun perSinkComplexityAnchorId(k: CellKey): String =
        "${sinkSectionAnchorId(k)}-per-sink-complexity"

    /**
     * Each run of non-alphanumerics becomes one dash, so "Data Flow / Sink" gives
     * "data-flow-sink". Input with no letters or digits gives "section".
     */
    private fun htmlAnchorId(raw: String): String =
        raw.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "section" }

    private fun asilFromSlug(slug: String): String {
        val idx = slug.lastIndexOf('-')
        // Only a dash after the first character splits off the ASIL, so "foo-bar-B" gives "B". A
        // slug with no dash, or only a leading one, is returned whole, and a trailing dash gives
        // an empty string.
        return if (idx in 1..slug.lastIndex) slug.substring(idx + 1) else slug
    }

    /**
     * The ampersand must be replaced first, or the entities added by later replacements would be
     * escaped again.
     */
    private fun escapeAttr(text: String): String =
            text.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    /**
     * Quotes are left as is because this output is element text, not an attribute value.
     */
    private fun escapeText(text: String): String =
        text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    /**
     * Escapes pipes so a value cannot split a Markdown table cell.
     */
    private fun escapeTable(text: String): String = text.replace("|", "\\|")

    private fun MetricRow.toStigFunctionMetricValues(): StigFunctionMetricValues =
        StigFunctionMetricValues(
            cog,
            branches,
            statements,
            params,
            vars,
            lines,
            tests,
        )

    private fun reportPostconditions() {
        val reporter = GradleStigProblemReporter(
            projectPath.get(),
            name,
            logger,
            problemsFile.get().asFile,
            failAt.orNull,
            getStigReporter(),
        )
        val rows = functionMetricRows()
        // Metric post-conditions are checked only once element values are set; otherwise only
        // oversized artifacts are reported.
        val metricProblems = elementMetricPostconditionValues?.let { elements ->
            val functions = rows.map { row ->
                StigNamedMetricValues(
                    row.name,
                    row.toStigFunctionMetricValues().asStigMetricValues() + ("nexy" to row.nexyValue),
                    row.nexyWeights,
                )
            }
            stigMetricPostconditionViolations(
                functions,
                elements,
                sinkMetricPostconditionValues,
                readIrDiagnostics(),
            ).distinctBy { it.details }
                .map { violation -> violation.toStigProblem() }
        }.orEmpty()
        // Sorting by file keeps the report order stable across runs.
        val oversizedArtifactProblems = oversizedArtifacts.values
            .sortedBy { it.file }
            .map { artifact ->
                PostconditionViolated(
                    artifact.problemMessage(),
                    ProblemSeverity.HIGH,
                )
            }
        reporter.reportAll(oversizedArtifactProblems + metricProblems)
    }

    private fun readIrDiagnostics(): LlvmIrModuleDiagnostics? {
        // A missing diagnostics file is not an error; an unreadable one fails the build.
        val file = irDiagnosticsFile.orNull?.asFile?.takeIf(File::isFile) ?: return null
        return try {
            jacksonObjectMapper().readValue(file, LlvmIrModuleDiagnostics::class.java)
        } catch (error: Exception) {
            throw GradleException(
                "Cannot read LLVM IR metric diagnostics from ${file.absolutePath}",
                error,
            )
        }
    }

}
