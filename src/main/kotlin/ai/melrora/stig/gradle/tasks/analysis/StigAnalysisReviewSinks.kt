/*
 * Builds the per-sink review rows for the analysis stages, and reports whether any endpoint
 * inventory was found. It first gathers sink and source endpoints into two maps keyed by (key,
 * ASIL). The sources are the interface inventory, the LLVM interface points, the run-plan endpoint
 * files, rendered HTML tables, tabulator tables and the analyzer run plan. Then, for each analysis
 * kind and each sink, it picks the matching run, streams the analyzer's sink records, and compares
 * them with the HTML verdict. Each sink gets nine cells, and each cell is fingerprinted over the
 * evidence paths for its stage. The order of steps matters: the inventory ASIL snapshot must be
 * taken after inventory endpoints are added and before points are merged.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.flowgap.FlowGapEvidenceDiscovery
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

/**
 * Position matters: the per-sink values and cellPaths lists are indexed by the position of each
 * column in this list.
 */
internal val analysisReviewColumns = listOf(
    "Initial LLVM", "P3", "P3 vs initial", "P5", "P5 vs P3",
    "Analyzer", "Analyzer vs P5", "Final HTML", "Final vs analyzer"
)

/**
 * The returned rows are grouped by analysis kind, then sorted by ASIL rank and key; the Boolean is
 * the inventory-available flag.
 */
internal fun analysisReviewSinks(
    evidence: StigReviewEvidence,
    activity: String,
    projectPath: String
): Pair<List<StigReviewSink>, Boolean> {
    // Keying on (key, ASIL) means one field seen with two ASILs becomes two separate endpoints;
    // linked maps keep insertion order for the unsorted source lists.
    val sinks = linkedMapOf<Pair<String, String>, ReviewEndpoint>()
    val sources = linkedMapOf<Pair<String, String>, ReviewEndpoint>()
    // Collects every file that contributed endpoints; it is appended to each stage's path list, so
    // a change to the inventory changes every fingerprint.
    val endpointPaths = mutableListOf<String>()

    val inventoryPath = "interface/inventory/analysis_interface_inventory.json"
    val inventory = evidence.json(inventoryPath)
    // Only PUBLISHER and SUBSCRIBER endpoints are used, and a harness field without an asil is
    // recorded as UNAVAILABLE.
    inventory?.path("endpoints")?.forEach { endpoint ->
        val target = when (endpoint.path("direction").asText()) {
            "PUBLISHER" -> sinks
            "SUBSCRIBER" -> sources
            else -> return@forEach
        }
        endpoint.path("harnessFields").forEach { field ->
            addEndpoint(target, field.path("path").asText(), field.path("asil").asText("UNAVAILABLE"))
        }
    }
    if (inventory != null) endpointPaths += inventoryPath
    // Taken before points and run-plan endpoints are merged, so the fallback ASILs in addPoint
    // reflect only the inventory.
    val sinkInventoryAsils = inventoryAsils(sinks)
    val sourceInventoryAsils = inventoryAsils(sources)
    val pointsPath = "interface/component_interface_points_llvm_symbols.json"
    evidence.json(pointsPath)?.path("points")?.forEach { point ->
        val target = when (point.path("direction").asText()) {
            "SINK" -> sinks
            "SOURCE" -> sources
            else -> return@forEach
        }
        // The identity check selects the ASIL snapshot that belongs to the same map the point is
        // added to.
        addPoint(target, point, if (target === sinks) sinkInventoryAsils else sourceInventoryAsils)
    }
    // The path is recorded whenever the file exists, even if it held no SINK or SOURCE points.
    if (evidence.file(pointsPath) != null) endpointPaths += pointsPath
    // Sorting keeps the merge order deterministic; the non-null assertion expects every listed
    // endpoints file to parse as JSON.
    evidence.items.keys
        .filter { it.startsWith("run-plan/") && it.endsWith(".endpoints.json") }
        .sorted()
        .forEach { path ->
            val json = evidence.json(path)!!
            listOf("sources" to sources, "sinks" to sinks).forEach { (field, target) ->
                json.path(field).forEach { addPoint(target, it, if (field == "sinks") sinkInventoryAsils else sourceInventoryAsils) }
            }
            endpointPaths += path
        }

    // Each rendered HTML row is tagged with its table's analyzer kind and its file path; the path
    // is later used to match final rows and list final-stage files.
    val htmlRows = evidence.items.keys
        .filter { it.startsWith("report/html/") && it.endsWith(".html") }
        .sorted()
        .flatMap { path ->
            evidence.artifact(path)
            FlowGapEvidenceDiscovery.parseTables(evidence.file(path)!!.readText()).flatMap { table ->
                table.rows.map { ReviewHtmlRow(table.kind.analyzerKind, it, path) }
            }
        }
    // HTML rows add sinks with no symbols, so such sinks can only match a run through symbols
    // added elsewhere.
    htmlRows.forEach { addEndpoint(sinks, it.row.sinkKey, it.row.sinkAsil) }

    // Rows with a blank sinkKey are dropped inside addEndpoint.
    evidence.json("tabulator_tables.json")?.forEach { table ->
        table.path("rows").forEach { row ->
            addEndpoint(sinks, row.path("sinkKey").asText(), row.path("sinkAsil").asText())
        }
    }
    val runPlanPath = "run-plan/stig_analyzer_runs.json"
    // A run plan that is present but not a JSON array fails with IllegalArgumentException.
    val runs = evidence.json(runPlanPath)?.also {
        require(it.isArray) { "$runPlanPath must be an array." }
    }?.toList()
    val allRunPaths = evidence.items.keys
        .filter { it.startsWith("run-plan/") }
        .sorted()
    runs.orEmpty().forEach { run ->
        run.path("sinks").forEach { sink ->
            val symbol = canonicalReviewSymbol(sink.path("name").asText())
            // A planned sink is skipped if its canonical symbol already belongs to any sink, so
            // only unmapped symbols get an "LLVM:" key. Because the map grows inside this loop, a
            // repeat of the same symbol is also skipped.
            if (symbol.isBlank() || sinks.values.any { symbol in it.symbols }) return@forEach
            addEndpoint(sinks, "LLVM:$symbol", run.path("sinkASIL").asText("UNAVAILABLE"), symbol)
        }
    }
    // Registers every endpoint file as an artifact, so it is tracked even when no cell reads it
    // directly.
    endpointPaths.forEach(evidence::artifact)
    evidence.artifact("tabulator_tables.json")
    evidence.artifact("pipeline_status.json")
    val analyzerCache = mutableMapOf<String, ReviewAnalyzerCapture>()
    // Gives the ranks QM=0 through D=4; any other ASIL gets -1 from indexOf, which sorts it first
    // and keeps it out of every source partition.
    val asilOrder = listOf("QM", "A", "B", "C", "D")
    // Any endpoint evidence at all counts as available, while a complete source inventory needs
    // the interface inventory or the points file.
    val inventoryAvailable = inventory != null || evidence.file(pointsPath) != null ||
        endpointPaths.any { it.endsWith(".endpoints.json") } || htmlRows.isNotEmpty() || sinks.isNotEmpty()
    val sourceInventoryComplete = inventory != null || evidence.file(pointsPath) != null

    // Every sink is emitted twice, once for each kind.
    val review = listOf("data-and-control-flow", "cascading-faults").flatMap { kind ->
        sinks.values.sortedWith(
            compareBy<ReviewEndpoint> { asilOrder.indexOf(it.asil) }.thenBy { it.key }
        ).map { sink ->
            val matchingRuns = runs.orEmpty().filter { run ->
                run.path("analysisKind").asText() == kind &&
                    run.path("sinkASIL").asText() == sink.asil &&
                    run.path("sinkSelection").asText() == "ALL_SINKS" &&
                    run.path("sinks").any { canonicalReviewSymbol(it.path("name").asText()) in sink.symbols }
            }
            // Null both when no run matches and when several do; the several-runs case is reported
            // as ambiguous in analyzerText.
            val run = matchingRuns.singleOrNull()
            // Example for a B sink (rank 2): cascading-faults keeps QM and A sources (ranks 0 and
            // 1), while data-and-control-flow keeps B, C and D (ranks 2 to 4).
            val partition = sources.values.filter { source ->
                val sourceRank = asilOrder.indexOf(source.asil)
                val sinkRank = asilOrder.indexOf(sink.asil)
                sourceRank >= 0 && sinkRank >= 0 && if (kind == "cascading-faults") {
                    sourceRank < sinkRank
                } else {
                    sourceRank >= sinkRank
                }
            }
            // A run's explicit sources array wins. Each source name becomes a labelled known
            // endpoint when its symbol matches one, or else stays the bare symbol. Without that
            // array, the ASIL partition is used.
            val selectedSources = run?.get("sources")?.takeIf { it.isArray }?.map { value ->
                val symbol = canonicalReviewSymbol(value.path("name").asText())
                sources.values.firstOrNull { symbol in it.symbols }
                    ?.let { "${it.key} [${it.asil}] ($symbol)" }
                    ?: symbol
            } ?: partition.map { "${it.key} [${it.asil}]" }

            // True only when nothing was run, the source inventory is complete, every ASIL is a
            // known rank, and the partition is empty. In that case every cell shows N/A instead of
            // its computed value.
            val noSourcePartition = run == null && sourceInventoryComplete &&
                sources.values.all { it.asil in asilOrder } && sink.asil in asilOrder &&
                partition.isEmpty()

            // Only the last path component of outDir is kept; for example, "out/run7" gives the
            // analysis path "analysis/run7/analysis-run7.json".
            val runStem = run?.path("outDir")?.asText()
                ?.takeIf(String::isNotBlank)
                ?.let { File(it).name }
            val analysisPath = runStem?.let { "analysis/$it/analysis-$it.json" }
            // The capture is cached per path, so a file shared by both kinds or by several sinks
            // is parsed once. It is null when the run or the file is missing.
            val capture = analysisPath?.let { path ->
                evidence.file(path)?.let {
                    evidence.artifact(path)
                    analyzerCache.getOrPut(path) { readReviewAnalyzerSinks(it) }
                }
            }
            val records = capture?.records.orEmpty()
            val physical = records.filter { canonicalReviewSymbol(it.calleeSymbol) in sink.symbols }
            // Coverage is complete only if every sink symbol has at least one configured record
            // and every record has a non-null leaked value; otherwise observedFlow stays null.
            val completePhysicalCoverage = sink.symbols.isNotEmpty() &&
                sink.symbols.all { symbol -> physical.any { canonicalReviewSymbol(it.calleeSymbol) == symbol } } &&
                physical.all { it.leaked != null }
            val observedFlow = if (completePhysicalCoverage) physical.any { it.leaked == true } else null

            // Several matching rows with differing verdicts leave finalFlow null through
            // singleOrNull, and finalText shows this as a conflict.
            val finalRows = htmlRows.filter {
                it.kind == kind && it.row.sinkKey == sink.key && it.row.sinkAsil == sink.asil
            }
            val finalVerdicts = finalRows.map { it.row.verdict }.distinct()
            val finalFlow = finalVerdicts.singleOrNull()?.let { reviewFlowVerdict(it) }
            val finalSources = finalRows.flatMap { it.row.sources }
                .map { "${it.name} [${it.asil ?: "UNAVAILABLE"}]" }
                .distinct()
                .sorted()

            // The context is combined with the column name in the fingerprint, so cells that read
            // the same files still differ by activity, project, kind and sink.
            val context = listOf(activity, projectPath, kind, sink.asil, sink.key)
                .joinToString("\n") + "\n" + selectedSources.joinToString("\n")
            val initialPaths = listOf(
                "llvm/full/module.ll",
                "compilation/native_action_inputs_fingerprint.json",
                "compilation/native/native_action_inputs_fingerprint.json"
            ) + endpointPaths
            val p3Paths = listOf("llvm/p3/module.ll", "compilation/p3/compile_commands.llvm.json") + endpointPaths
            val p5Paths = listOf(
                "llvm/p5/module.ll",
                "llvm/p5-pre-transform/module.ll",
                "harness/harness_contract.json",
                "configuration/derived/effective_bitcode_transforms.json",
                "llvm/p5/bitcode_rewrites.json",
                "llvm/p5/bitcode_transform_validation.json",
                "review/transform_review.json"
            ) + endpointPaths
            // When runStem is null, no entry can match it, so the list is empty.
            val selectedModulePaths = evidence.json("selected_p6_modules.json")
                ?.filter { it.path("runStem").asText() == runStem }
                ?.flatMap { listOf(it.path("archiveBcPath").asText(), it.path("archiveLlPath").asText()) }
                .orEmpty()
            val analyzerPaths = p5Paths + listOfNotNull(analysisPath, "selected_p6_modules.json") + allRunPaths + selectedModulePaths
            val reportPaths = evidence.items.keys.filter {
                it.startsWith("p7/") || it.startsWith("transforms/") ||
                    it in listOf("report/diagrams.md", "tabulator_tables.json", "report/html_output_manifest.json")
            }
            val finalPaths = finalRows.map { it.path } + reportPaths
            val initialAvailable = evidence.file("llvm/full/module.ll") != null
            val p3Available = evidence.file("llvm/p3/module.ll") != null
            val p5Available = evidence.file("llvm/p5/module.ll") != null
            // Ambiguity is checked first, so several matching runs never show capture details.
            val analyzerText = when {
                matchingRuns.size > 1 -> "UNASSESSED (ambiguous runs)"
                capture == null -> "UNAVAILABLE"
                observedFlow == null -> "UNAVAILABLE (configured sink records incomplete)"
                observedFlow -> "FLOW (${physical.size} records; contributors UNASSESSED)"
                else -> "NO_FLOW (${physical.size} records)"
            }
            val finalText = when {
                finalVerdicts.size > 1 -> "ERROR (conflicting HTML rows)"
                finalFlow == null -> "UNAVAILABLE"
                finalFlow -> "FLOW; sources: ${finalSources.joinToString().ifEmpty { "UNAVAILABLE" }}"
                else -> "NO_FLOW"
            }
            // A comparison is made only when both the analyzer verdict and the HTML verdict are
            // known; a positive match is still UNASSESSED because contributors are not compared.
            val finalComparison = when {
                observedFlow == null || finalFlow == null -> "UNAVAILABLE"
                finalFlow != observedFlow -> "ERROR (flow verdict differs)"
                !finalFlow && finalSources.isEmpty() -> "OK (negative verdict; no contributors)"
                !finalFlow -> "ERROR (negative HTML row lists contributors)"
                else -> "UNASSESSED (compare contributors and physical coverage)"
            }
            val values = listOf(
                llvmObservation(initialAvailable),
                llvmObservation(p3Available),
                llvmComparison(evidence, "llvm/full/module.ll", "llvm/p3/module.ll"),
                llvmObservation(p5Available),
                llvmComparison(evidence, "llvm/p3/module.ll", "llvm/p5/module.ll"),
                analyzerText,
                when {
                    // An error appears when the analyzer file had a sinks array but the configured
                    // records do not cover every sink symbol with a leak verdict.
                    capture?.hasSinkInventory == true && !completePhysicalCoverage -> "ERROR (configured sink records missing)"
                    p5Available && observedFlow != null -> "UNASSESSED"
                    else -> "UNAVAILABLE"
                },
                finalText,
                finalComparison
            )
            // Each entry lines up with analysisReviewColumns; a comparison cell fingerprints the
            // union of the paths of both stages it compares.
            val cellPaths = listOf(
                initialPaths, p3Paths, initialPaths + p3Paths,
                p5Paths, p3Paths + p5Paths,
                analyzerPaths, analyzerPaths, finalPaths + analyzerPaths, finalPaths + analyzerPaths
            )
            val cells = analysisReviewColumns.mapIndexed { index, column ->
                StigReviewCell(
                    column,
                    if (noSourcePartition) "N/A (empty source partition)" else values[index],
                    evidence.fingerprint(cellPaths[index], "$context\n$column")
                )
            }
            // Only files that exist in the evidence are listed, with duplicates removed and in
            // sorted order.
            val sortedFiles = (cellPaths.flatten() + listOfNotNull(analysisPath))
                .distinct()
                .filter { evidence.file(it) != null }
                .sorted()
            val notes = buildList {
                addAll(sink.notes)
                if (sink.key.startsWith("LLVM:")) add("Logical field mapping is unavailable; retain this exact planned sink.")
                if (noSourcePartition) {
                    add("No configured ${if (kind == "cascading-faults") "lower-ASIL" else "same/higher-ASIL"} source; no executed negative result is implied.")
                }
                if (capture != null) add("Physical record IDs and fact labels are captured below. Fact labels are not assumed to identify source contributors.")
                if (observedFlow == true) add("Analyzer source-contributor tracing remains UNASSESSED; a matching boolean cannot establish complete alignment.")
                if (finalRows.isEmpty()) add("Final means captured rendered HTML. Markdown/tabulator input alone cannot establish this stage.")
            }
            StigReviewSink(
                sink.key, sink.asil, kind, sink.symbols.toList(), selectedSources,
                physical, cells, sortedFiles, notes
            )
        }
    }
    return review to inventoryAvailable
}

/**
 * Streams the file instead of loading a whole tree, reading only the top-level "sinks" array and
 * skipping every other field. hasSinks becomes true once that array is present, even if it is
 * empty. Only records whose isConfigured is true are kept.
 */
private fun readReviewAnalyzerSinks(file: File): ReviewAnalyzerCapture {
    val mapper = jacksonObjectMapper()
    val records = mutableListOf<StigReviewPhysicalSink>()
    var hasSinks = false
    mapper.factory.createParser(file).use { parser ->
        require(parser.nextToken() == JsonToken.START_OBJECT) {
            "Analyzer JSON must be an object: $file"
        }
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            val field = parser.currentName()
            // Moves from the field name to its value; a null token means the input ended
            // mid-object.
            require(parser.nextToken() != null) { "Truncated analyzer JSON: $file" }
            if (field != "sinks") {
                parser.skipChildren()
                continue
            }
            require(parser.currentToken == JsonToken.START_ARRAY) {
                "Analyzer sinks must be an array: $file"
            }
            hasSinks = true
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                require(parser.currentToken == JsonToken.START_OBJECT) {
                    "Invalid analyzer sink record: $file"
                }
                var id = ""
                var symbol = ""
                var configured = false
                var leaked: Boolean? = null
                val facts = mutableListOf<String>()
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    val key = parser.currentName()
                    require(parser.nextToken() != null) { "Truncated analyzer sink record: $file" }
                    when (key) {
                        "id" -> id = parser.valueAsString.orEmpty()
                        "calleeSymbol" -> symbol = parser.valueAsString.orEmpty()
                        "isConfigured" -> configured = parser.currentToken != JsonToken.VALUE_NULL && parser.booleanValue
                        "leaked" -> leaked = if (parser.currentToken == JsonToken.VALUE_NULL) null else parser.booleanValue
                        "facts" -> facts += mapper.readTree<JsonNode>(parser).map { it.path("label").asText() }
                        else -> parser.skipChildren()
                    }
                }
                if (configured) records += StigReviewPhysicalSink(id, symbol, leaked, facts)
            }
        }
    }
    return ReviewAnalyzerCapture(hasSinks, records)
}

/**
 * Any other verdict text maps to null, which the callers report as UNAVAILABLE.
 */
private fun reviewFlowVerdict(verdict: String): Boolean? = when (verdict) {
    "data flow present" -> true
    "data flow not present" -> false
    else -> null
}

private fun llvmObservation(available: Boolean): String =
    if (available) "UNASSESSED (LLVM available)" else "UNAVAILABLE"

/**
 * A missing module on either side gives UNAVAILABLE. Identical sha256 digests give OK; different
 * digests are left UNASSESSED rather than treated as an error.
 */
private fun llvmComparison(evidence: StigReviewEvidence, left: String, right: String): String {
    val a = evidence.artifact(left)
    val b = evidence.artifact(right)
    return when {
        a == null || b == null -> "UNAVAILABLE"
        a.sha256 == b.sha256 -> "OK (identical LLVM)"
        else -> "UNASSESSED"
    }
}

/**
 * Blank keys are ignored. An existing (key, ASIL) endpoint is reused, so symbols and notes from
 * several inputs accumulate on it.
 */
private fun addEndpoint(
    target: MutableMap<Pair<String, String>, ReviewEndpoint>,
    key: String,
    asil: String,
    symbol: String? = null,
    note: String? = null
) {
    if (key.isBlank()) return
    val endpoint = target.getOrPut(key to asil) { ReviewEndpoint(key, asil) }
    if (!symbol.isNullOrBlank()) endpoint.symbols.add(canonicalReviewSymbol(symbol))
    note?.let(endpoint.notes::add)
}

/**
 * Maps each key to its distinct known ASILs, leaving out UNAVAILABLE and any other unranked value.
 */
private fun inventoryAsils(
    target: Map<Pair<String, String>, ReviewEndpoint>
): Map<String, List<String>> {
    val compiledAsils = setOf("QM", "A", "B", "C", "D")
    return target.values
        .filter { it.asil in compiledAsils }
        .groupBy { it.key }
        .mapValues { (_, endpoints) -> endpoints.map { it.asil }.distinct() }
}

private fun addPoint(
    target: MutableMap<Pair<String, String>, ReviewEndpoint>,
    point: JsonNode,
    compiledAsils: Map<String, List<String>>
) {
    val key = point.path("field").asText()
    val capturedAsil = point.path("asil").asText("UNAVAILABLE")
    // Example: a point for field X with no ASIL, where the inventory lists X only as B, becomes
    // (X, B) and carries the note below. If the inventory lists X as both B and C, the point stays
    // UNAVAILABLE.
    val asil = if (capturedAsil != "UNAVAILABLE") {
        capturedAsil
    } else {
        // Use the inventory ASIL only when it is unambiguous for this field.
        compiledAsils[key]?.singleOrNull() ?: capturedAsil
    }
    addEndpoint(
        target,
        key,
        asil,
        point.path("name").asText(),
        if (asil != capturedAsil) {
            "LLVM endpoint ASIL is unavailable; the exact compiled field records " +
                "ASIL $asil. Captured annotation problems and fallback provenance " +
                "remain applicable."
        } else null
    )
}
