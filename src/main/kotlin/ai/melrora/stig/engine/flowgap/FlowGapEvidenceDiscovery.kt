/*
 * Finds the failing rows of the sink-status tables in a generated report and ties each one to the
 * single analyzer run that produced it. parseTables cuts each table's aria label and JSON data
 * island out of the HTML, picks the table kind from the label and reduces each row's HTML cells to
 * plain text and ASIL values. discover keeps the rows whose verdict fails for their kind, looks up
 * the LLVM sink symbols of each row's sink key in the interface points, and selects the run whose
 * analysis kind, sink ASIL and sinks fit. An unknown label or verdict, or a row without symbols or
 * without exactly one run, throws IllegalArgumentException rather than being skipped.
 */
package ai.melrora.stig.engine.flowgap

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File

/** The analysis a sink-status table reports: its aria label names the expected or unexpected flow. */
enum class FlowGapTableKind(val analyzerKind: String, val flowFinding: String) {
    /**
     * analyzerKind is compared with a run's analysisKind; flowFinding must equal the table's aria
     * label exactly.
     */
    DATA_AND_CONTROL_FLOW("data-and-control-flow", "Expected data flow"),
    CASCADING_FAULTS("cascading-faults", "Unexpected data flow"),
}

data class FlowGapSource(val name: String, val asil: String?)

/** One row of a rendered sink-status table; [verdict] is the label without its icon. */
data class FlowGapTableRow(
    val sinkKey: String,
    val sinkAsil: String,
    val verdict: String,
    val sources: List<FlowGapSource>,
)

data class FlowGapTable(val kind: FlowGapTableKind, val rows: List<FlowGapTableRow>)

/**
 * A sink row whose verdict fails its analysis (an expected flow that is absent, an unexpected flow that is present),
 * resolved to the one analyzer run that produced it.
 */
data class FlowGap(
    val analysisKind: String,
    val sinkKey: String,
    val sinkAsil: String,
    val verdict: String,
    val runStem: String,
    val runConfigPath: String,
    val sinkSymbols: List<String>,
)

data class FlowGapDiscovery(val tables: List<FlowGapTable>, val gaps: List<FlowGap>)

/** Reads the sink-status tables of a generated report or HTML page and maps their gaps to analyzer runs. */
object FlowGapEvidenceDiscovery {
    private const val PRESENT = "data flow present"
    private const val NOT_PRESENT = "data flow not present"
    private val mapper = ObjectMapper()
    /**
     * Non-greedy with DOT_MATCHES_ALL, so each match runs from a sink-status marker to the first
     * data script after it and several tables give separate matches; group 1 is the aria label,
     * group 2 the JSON.
     */
    private val tablePattern = Regex(
        "data-stig-tabulator-table=\"sink-status\">.*?role=\"region\" aria-label=\"([^\"]*)\".*?" +
            "<script type=\"application/json\" class=\"stig-tabulator-data\">(.*?)</script>",
        RegexOption.DOT_MATCHES_ALL,
    )
    private val tag = Regex("<[^>]*>")
    private val badge = Regex("<span class=\"stig-asil-badge\"[^>]*>([^<]*)</span>")

    fun parseTables(text: String): List<FlowGapTable> = tablePattern.findAll(text).map { match ->
        val kind = FlowGapTableKind.entries.firstOrNull { it.flowFinding == match.groupValues[1] }
            ?: throw IllegalArgumentException("Unknown sink-status table '${match.groupValues[1]}'.")
        // The data island escapes "</" as "<\/", which JSON reads back as "</".
        val rows = mapper.readTree(match.groupValues[2].trim())
        require(rows.isArray) { "Sink-status table data must be an array." }
        // A sink cell without a badge gets "UNAVAILABLE", which later lets runs of any sink ASIL
        // match; each source keeps its badge's ASIL apart from its name.
        FlowGapTable(kind, rows.map { row ->
            FlowGapTableRow(
                sinkKey = row.path("sinkKey").asText(),
                sinkAsil = badge.find(row.path("sink").asText())?.groupValues?.get(1)?.removePrefix("ASIL ") ?: "UNAVAILABLE",
                verdict = plain(row.path("verdict").asText()),
                // An empty source list renders as "none".
                sources = row.path("sources").asText().split("<br>")
                    .filter { plain(it).let { text -> text.isNotEmpty() && text != "none" } }
                    .map { cell -> FlowGapSource(plain(badge.replace(cell, "")), badge.find(cell)?.groupValues?.get(1)?.removePrefix("ASIL ")) },
            )
        })
    }.toList()

    /** [report]: the generated report; [runPlan]: `stig_analyzer_runs.json`; [interfacePoints]: the LLVM symbol points. */
    fun discover(report: String, runPlan: String, interfacePoints: String): FlowGapDiscovery {
        val tables = parseTables(report)
        val runs = mapper.readTree(runPlan)
        require(runs.isArray) { "The analyzer run plan must be an array." }
        // A missing "points" key yields an empty node, so every failing row then finds no symbol
        // and fails.
        val points = mapper.readTree(interfacePoints).path("points")
        // A point's field names its sink key, falling back to its name when the field is blank.
        val gaps = tables.flatMap { table ->
            table.rows.filter { failed(table.kind, it.verdict) }.map { row ->
                val symbols = points.filter { it.path("direction").asText() == "SINK" && it.path("field").asText().ifBlank { it.path("name").asText() } == row.sinkKey }
                    .map { it.path("name").asText() }.filter(String::isNotBlank).distinct().sorted()
                require(symbols.isNotEmpty()) { "No LLVM sink symbol for '${row.sinkKey}'." }
                val matching = runs.filter { run -> matches(run, table.kind, row, symbols) }
                require(matching.size == 1) {
                    "Expected exactly one ${table.kind.analyzerKind} run for '${row.sinkKey}' [${row.sinkAsil}], found ${matching.size}."
                }
                val run = matching.single()
                val config = run.path("config").asText().trim()
                // The stem is the last segment of outDir, so "out/run-7" gives "run-7"; a blank
                // outDir falls back to the config name, "cfg/a.json" giving "a".
                val stem = run.path("outDir").asText().trim().takeIf(String::isNotBlank)?.let { File(it).name }
                    ?: File(config).nameWithoutExtension
                FlowGap(table.kind.analyzerKind, row.sinkKey, row.sinkAsil, row.verdict, stem, config, symbols)
            }
        }
        return FlowGapDiscovery(tables, gaps)
    }

    /**
     * A row fails when presence equals the cascading kind: "data flow not present" fails a
     * data-and-control-flow table (false == false), "data flow present" fails a cascading-faults
     * table.
     */
    private fun failed(kind: FlowGapTableKind, verdict: String): Boolean {
        require(verdict == PRESENT || verdict == NOT_PRESENT) { "Unknown sink verdict '$verdict'." }
        return (verdict == PRESENT) == (kind == FlowGapTableKind.CASCADING_FAULTS)
    }

    /**
     * A run fits when its kind matches, its sinkASIL equals the row's (unless that is UNAVAILABLE)
     * and at least one of its sink names is among the row's symbols.
     */
    private fun matches(run: JsonNode, kind: FlowGapTableKind, row: FlowGapTableRow, symbols: List<String>): Boolean =
        run.path("analysisKind").asText() == kind.analyzerKind &&
            (row.sinkAsil == "UNAVAILABLE" || run.path("sinkASIL").asText() == row.sinkAsil) &&
            run.path("sinks").any { it.path("name").asText() in symbols }

    /**
     * &amp; is decoded last, so "&amp;lt;" stays the text "&lt;" instead of becoming "<".
     */
    private fun plain(html: String): String =
        tag.replace(html, "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&amp;", "&").trim()
}
