/*
 * Builds one statistics row per analyzed module from files already on disk: P5 bitcode, IR metrics
 * and textual IR, the P5 run plan, P6 runtime statistics and P7 function metrics. Each planned
 * pass is matched to its latest runtime record, and its recorded module hash is compared with the
 * hash of the current bitcode to mark it stale, current or unverified. The task writes all rows as
 * JSON with schema version 1. analysisStatisticsMarkdown reads that JSON back and renders a
 * Markdown section with one HTML table row per module.
 */
package ai.melrora.stig.gradle.tasks.docs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * One shared mapper reads every input, converts module nodes to maps and writes the output
 * document.
 */
private val statisticsMapper = jacksonObjectMapper()
/**
 * Returns null for a missing path or a directory, so every consumer treats absent outputs as
 * unavailable.
 */
private fun File.readStatisticsInput(): JsonNode? =
    takeIf(File::isFile)?.let(statisticsMapper::readTree)
/**
 * Returns null for a missing field or a JSON null; numeric strings are also parsed, so "1.5" gives
 * 1.5, and non-numeric text gives null.
 */
private fun JsonNode?.number(field: String): Double? = this?.get(field)?.takeUnless(JsonNode::isNull)?.asText()?.toDoubleOrNull()
private fun JsonNode?.text(field: String): String? = this?.get(field)?.takeUnless(JsonNode::isNull)?.asText()
/**
 * Streams the file in 64 KiB chunks, so large bitcode is never held in memory; returns null when
 * the file is absent.
 */
private fun File.sha256Statistics(): String? {
    if (!isFile) return null
    val digest = MessageDigest.getInstance("SHA-256")
    inputStream().buffered().use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    // Formatting a Byte with %02x yields its unsigned value, so the digest becomes 64 lowercase
    // hex characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
// Union of the source line ranges per file, so overlapping functions count each line once.
internal fun sourceFunctionLines(metrics: JsonNode?): Long? = metrics?.get("functions")?.mapNotNull { function ->
    val first = function.number("fileLine")?.toLong() ?: return@mapNotNull null
    // A function missing its start line, line count or file is dropped, as is one whose start or
    // count is below 1.
    val lines = function.path("metrics").path("raw").number("lines")?.toLong() ?: return@mapNotNull null
    val file = function.text("file") ?: return@mapNotNull null
    // The inclusive end is start plus count minus one: fileLine 10 with 5 lines covers 10..14.
    if (first >= 1L && lines >= 1L) Triple(file, first, first + lines - 1L) else null
}?.groupBy(Triple<String, Long, Long>::first)
    ?.values?.sumOf { ranges ->
        var end = 0L
        // Sorted by start, `end` is the last line already counted, and each range adds only its
        // lines past `end`. For 10..14 then 12..20: 14−9=5, then 20−14=6, giving 11. Returns 0
        // when no function qualifies, and null when there is no functions field.
        ranges.sortedBy { it.second }.sumOf { (_, start, last) ->
            if (last <= end) 0L else last - maxOf(end, start - 1L).also { end = maxOf(end, last) }
        }
    }
/**
 * Merges the arrays under `key` from every planned run; runs without the key add nothing.
 */
private fun JsonNode.endpoints(key: String): List<JsonNode> = flatMap { it.path(key).toList() }
/**
 * Endpoints with the same name, return and parameter nodes share a key, so repeats across runs
 * count once.
 */
private fun endpointKey(node: JsonNode): String = listOf(node["name"], node["ret"], node["params"]).toString()
/**
 * Largest value of `field` across the passes' runtime statistics, or null when no pass reports it.
 */
private fun List<Map<String, Any?>>.maximum(field: String) =
    mapNotNull { ((it["runtimeStatistics"] as? JsonNode)?.number(field)) }.maxOrNull()
internal fun analysisStatisticsRow(module: AnalysisStatisticsModule): Map<String, Any?> {
    val p5 = module.file("stigAnalysisP5ApplyBitcodeTransforms")
    val bitcode = p5.resolve("module.bc")
    val bitcodeHash = bitcode.sha256Statistics()
    val metrics = p5.resolve("ir_function_metrics.json").readStatisticsInput()
    val summary = metrics?.get("summary")
    val llvm = p5.resolve("module.ll")
    // Counts IR lines that call an llvm.dbg intrinsic, with or without a `tail` prefix or a quoted
    // name; null when module.ll is absent.
    val debug = if (llvm.isFile) llvm.useLines { lines ->
        val debugCall = Regex("^\\s*(?:tail\\s+)?call\\b.*@\"?llvm\\.dbg\\.")
        lines.count(debugCall::containsMatchIn).toLong()
    } else null
    val plan = module.file("stigAnalysisP5GenerateAnalyzerRunPlan/stig_analyzer_runs.json").readStatisticsInput()
    val runtime = module.file("stigAnalysisP6RunAnalyzer/runtime-statistics.json").readStatisticsInput()
    // Passes when the runtime file is absent or its version is 1; a file without schemaVersion
    // reads as 0 and fails.
    require(runtime?.path("schemaVersion")?.asInt()?.equals(1) != false) {
        "Unsupported runtime statistics for ${module.path}"
    }
    // Runs are grouped by view, and lastOrNull below takes the last record in file order for each
    // view.
    val latest = (runtime?.path("runs")?.toList() ?: emptyList()).groupBy { it.text("view") }
    val passes = plan?.map { run ->
        val record = latest[run.text("view")]?.lastOrNull()
        val reused = record?.text("status") == "REUSED"
        // A reused record takes its timings, status and statistics from its last original
        // execution.
        val outcome = if (reused) record?.path("originalExecution")?.lastOrNull() else record
        val statistics = outcome?.get("runtimeStatistics")
        val passHash = statistics?.text("moduleSha256")
        // True when the pass ran on the current bitcode, false when the hashes differ, and null
        // when either hash is missing.
        val current = if (passHash == null || bitcodeHash == null) null else passHash == bitcodeHash
        linkedMapOf<String, Any?>(
            "view" to run.text("view"),
            "analysisKind" to run.text("analysisKind"), "sinkASIL" to run.text("sinkASIL"),
            "status" to if (current == false) "STALE" else (outcome?.text("status") ?: "NOT_RUN"),
            "reused" to reused, "startedAt" to outcome?.text("startedAt"),
            "finishedAt" to outcome?.text("finishedAt"), "elapsedSeconds" to outcome?.number("elapsedSeconds"),
            "terminationReason" to outcome?.text("terminationReason"), "matchesCurrentP5" to current,
            "runtimeStatistics" to statistics,
        )
    } ?: emptyList()
    // Only hash-verified passes feed the completed count, seconds, memory and fact figures.
    val currentPasses = passes.filter { it["matchesCurrentP5"] == true }
    val completed = currentPasses.count { it["status"] == "OK" }
    // The first matching case wins. COMPLETED needs every pass OK and hash-verified; e.g. two
    // verified OK passes plus one OK pass with no hash give UNVERIFIED_INPUT.
    val status = when {
        plan == null -> "NO_RUN_PLAN"
        passes.isEmpty() -> "NO_PASSES"
        passes.any { it["status"] == "STALE" } -> "STALE"
        passes.any { it["status"] == "FAILED" } -> "FAILED"
        completed == passes.size -> "COMPLETED"
        passes.any { it["status"] == "OK" && it["matchesCurrentP5"] == null } -> "UNVERIFIED_INPUT"
        completed > 0 -> "PARTIAL"
        else -> "NOT_COMPLETED"
    }
    val instructions = summary?.number("instructionLines")?.toLong()
    return linkedMapOf<String, Any?>(
        "moduleName" to module.name, "modulePath" to module.path, "status" to status, "p5Sha256" to bitcodeHash,
        "bitcodeBytes" to bitcode.takeIf(File::isFile)?.length(),
        "sourceFunctionLines" to sourceFunctionLines(module.file("stigAnalysisP7CollectMetrics/function_metrics.json").readStatisticsInput()),
        "functionDefinitions" to summary?.number("functionCount")?.toLong(),
        "instructionLines" to instructions, "debugInstructionLines" to debug,
        "otherInstructionLines" to if (instructions != null && debug != null) instructions - debug else null,
        "sourceCount" to plan?.endpoints("sources")?.distinctBy { endpointKey(it) }?.size,
        "safetySinkCount" to plan?.endpoints("sinks")
            ?.filter { it.text("asil") in setOf("A", "B", "C", "D") }?.distinctBy { endpointKey(it) }?.size,
        "plannedPasses" to plan?.size(), "completedPasses" to completed,
        "analyzerSeconds" to currentPasses.mapNotNull { it["elapsedSeconds"] as? Double }.takeIf(List<*>::isNotEmpty)?.sum(),
        "sampledPeakRssAndSwapMiB" to currentPasses.maximum("sampledPeakRssAndSwapMiB"),
        "maximumInternedFactsPerSolver" to currentPasses.maximum("maximumInternedFactsPerSolver")?.toLong(),
        "passes" to passes,
    )
}
/**
 * `&` is replaced first, so the entities added afterwards are not escaped again.
 */
private fun statisticsHtml(value: Any?) = value.toString()
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
internal fun analysisStatisticsMarkdown(file: File): String {
    val document = file.readStatisticsInput() ?: throw IllegalArgumentException("Missing analysis statistics: $file")
    // Any schema version other than 1 is rejected, and an empty module list produces no section at
    // all.
    require(document.path("schemaVersion").asInt() == 1); if (document.path("modules").isEmpty()) return ""
    val rows = document.path("modules").map { module ->
        statisticsMapper.convertValue(module, Map::class.java).entries.associate { it.key.toString() to it.value }.toMutableMap().also { row ->
            row["module"] = "<a href=\"${statisticsHtml(module.path("modulePath").asText().trim(':').replace(':', '/'))}/index.html\">${statisticsHtml(module.path("moduleName").asText())}</a>"
            // Each pass becomes one line such as "taint B: 1.250 s (OK, reused)"; Locale.ROOT
            // keeps the decimal point, and a missing duration shows n/a.
            row["passDurations"] = module.path("passes").joinToString("<br>") { pass ->
                "${statisticsHtml(pass.text("analysisKind") ?: pass.text("view"))} ${statisticsHtml(pass.text("sinkASIL").orEmpty())}: " +
                        "${pass.number("elapsedSeconds")?.let { "%.3f s".format(Locale.ROOT, it) } ?: "n/a"} " +
                        "(${statisticsHtml(pass.text("status"))}${if (pass.path("reused").asBoolean()) ", reused" else ""})"
            }
        }
    }
    // trimMargin drops everything up to each leading `|`, leaving the Markdown flush left.
    return """
        |## Analysis statistics
        |
        |One row per configured analyzed module. P5 instruction counts include generated harnesses, models and reachable libraries.
        |Function lines are the union of P7 source-function line ranges. Pass durations include native setup, solving and evidence output; they exclude compilation and HTML generation.
        |Facts are the maximum interned count observed in one solver execution, not a project-wide unique count.
        |Memory is the largest simultaneous RSS + swap sample from one analyzer process, a lower bound on its peak.
        |Empty cells mean unavailable. Stale inputs are excluded from duration, memory and fact totals. Reused passes retain their original measurement times in JSON.
        |
        |<a href="images/statistics.json">Download statistics.json</a>
        |
        |${stigRenderTabulatorTable("analysis-statistics", "Analysis statistics", rows)}
    """.trimMargin()
}

/** One analyzed module of the statistics: its name, Gradle path and `build/stig` folder. */
data class AnalysisStatisticsModule(val name: String, val path: String, val stigDirectory: String) : java.io.Serializable {
    /** The file [relativePath] under the module's `build/stig` folder. */
    fun file(relativePath: String): File = File(stigDirectory, relativePath)
}

/**
 * `stigCollectAnalysisStatistics` (root): reads each configured module's P5, P6 and P7 outputs, without
 * running the analysis, and writes one row per module to `build/stig/statistics.json`.
 */
@DisableCachingByDefault(because = "Reads whatever analysis outputs the modules have now.")
abstract class StigCollectAnalysisStatisticsTask : DefaultTask() {
    /**
     * The module descriptors are serializable values, so changing a name, path or folder changes
     * the task's input.
     */
    @get:Input
    abstract val modules: ListProperty<AnalysisStatisticsModule>

    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    /**
     * Forcing the task out of date makes every run re-read the current analysis outputs.
     */
    init {
        // The analysis outputs it reads are no declared inputs.
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun collect() {
        // Rows keep the configured module order, and version 1 matches the check in
        // analysisStatisticsMarkdown.
        val document = linkedMapOf("schemaVersion" to 1, "modules" to modules.get().map(::analysisStatisticsRow))
        val file = outputFile.get().asFile
        // Creates the output folder first, so writing works in a fresh build directory.
        file.parentFile.mkdirs()
        statisticsMapper.writerWithDefaultPrettyPrinter().writeValue(file, document)
        logger.lifecycle("stigCollectAnalysisStatistics: {} module(s) → {}", modules.get().size, file.absolutePath)
    }
}
