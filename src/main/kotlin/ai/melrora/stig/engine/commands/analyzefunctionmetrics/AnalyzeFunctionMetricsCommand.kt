/*
 * Measures each function of the C/C++ sources in a compile database with clang-tidy and writes a
 * JSON or YAML report of raw counts and a weighted composite per function. analyze picks sources
 * from the database by extension, include globs, exclude globs and excluded files. It writes a
 * temporary compile database holding only those entries, runs measure once per source, and deletes
 * the folder afterwards. measure turns clang-tidy's diagnostic lines into one Measured per
 * function place: the warning gives the name and cognitive complexity, and the notes after it give
 * the size counts. analyze then sorts the functions, adds a link, the nexy composite and a test
 * count, and writes the report atomically.
 */
package ai.melrora.stig.engine.commands.analyzefunctionmetrics

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.commands.common.FunctionReportSources
import ai.melrora.stig.engine.commands.common.renderFunctionReport
import ai.melrora.stig.engine.commands.common.writeStringAtomically
import ai.melrora.stig.engine.metrics.nexy.NexyZone
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The function metrics of P7: clang-tidy's `readability-function-cognitive-complexity` and
 * `readability-function-size` checks, with every threshold at zero so that each function is reported, read back from
 * its diagnostics per source file and combined into the NEXY composite.
 */
object AnalyzeFunctionMetricsCommand {
    /** The raw metrics, in report order, with their calibration weight and scale. */
    private val METRICS = listOf("cognitiveComplexity", "branches", "statements", "lines", "parameters", "variables")

    private val DIAGNOSTIC = Regex("""^(.+?):(\d+):(\d+): (warning|note|error): (.*?)(?: \[([\w.,-]+)])?$""")
    /**
     * Group 1 is the function name and group 2 the score; the name group is greedy, so a quote
     * inside the name stays in it.
     */
    private val COGNITIVE = Regex("""function '(.+)' has cognitive complexity of (\d+)""")
    /**
     * This warning carries no numbers; its counts arrive in the notes that follow it, which
     * SIZE_NOTE reads.
     */
    private val SIZE = Regex("""function '(.+)' exceeds recommended size/complexity thresholds""")
    /**
     * Group 1 is the count and group 2 the metric wording, e.g. "12 statements (threshold 0)";
     * measure renames the long line wording to "lines".
     */
    private val SIZE_NOTE = Regex("""^(\d+) (lines including whitespace and comments|statements|branches|parameters|variables) \(threshold""")

    /**
     * Zero thresholds make both checks warn on any function with a count above zero. With
     * DescribeBasicIncrements off, the cognitive check emits no per-increment notes.
     */
    private const val CHECK_OPTIONS = "{CheckOptions: {" +
        "readability-function-cognitive-complexity.Threshold: 0, " +
        "readability-function-cognitive-complexity.DescribeBasicIncrements: false, " +
        "readability-function-size.LineThreshold: 0, readability-function-size.StatementThreshold: 0, " +
        "readability-function-size.BranchThreshold: 0, readability-function-size.ParameterThreshold: 0, " +
        "readability-function-size.VariableThreshold: 0}}"

    /**
     * One function at a place in a source. raw holds its counts under the names in METRICS;
     * analyze counts a missing metric as zero.
     */
    private class Measured(val name: String, val file: Path, val line: Int) {
        val raw = linkedMapOf<String, Int>()
    }

    /**
     * A source is kept only if its extension is a C/C++ one, it matches sourceGlobs (or none are
     * given), and neither an exclude glob nor an excluded file names it. The result counts the
     * kept sources and the measured functions.
     */
    fun analyze(request: AnalyzeFunctionMetricsRequest): AnalyzeFunctionMetricsResult {
        val projectRoot = request.projectRoot.toAbsolutePath().normalize()
        val elementDir = request.elementDir.toAbsolutePath().normalize()
        // matchesAny tries the path relative to each base that contains the file, then the
        // absolute path, so a glob can be written relative to the element or to the project.
        val bases = listOf(elementDir, projectRoot)
        // Excluded files are resolved against projectRoot; an absolute path stays as given.
        val excluded = request.excludedSourceFiles.map { projectRoot.resolve(it).normalize() }.toSet()
        // Keys are the database's source files; each value pairs the entry with the file its
        // arguments compile.
        val entries = compiledSources(request.compileCommandsFile)
        val sources = entries.keys
            .filter { it.toString().substringAfterLast('.').lowercase() in SOURCE_EXTENSIONS }
            .filter { request.sourceGlobs.isEmpty() || FunctionReportSources.matchesAny(it, request.sourceGlobs, bases) }
            .filterNot { FunctionReportSources.matchesAny(it, request.excludedSourceGlobs, bases) || it in excluded }
            .sorted()
        val contexts = FunctionReportSources.linkContexts(
            projectRoot, request.codeBrowserContexts, request.codeBrowserBaseUrl,
            request.codeBrowserCommitRef == AnalyzeFunctionMetricsCodeBrowserCommitRef.UPSTREAM_PARENT,
        )
        // clang-tidy finds the commands of a file in the folder -p names, under compile_commands.json, which holds
        // its keys only; each names the file its arguments compile (a captured copy of the source may stand in).
        val database = Files.createTempDirectory("stig-function-metrics")
        // finally removes the temporary database even when clang-tidy fails or an input error is
        // thrown.
        val measured = try {
            // getValue cannot fail here, because every source was taken from the keys of entries.
            val compiled = sources.map { entries.getValue(it) }
            // Each entry keeps its directory and arguments but names the compiled file, so
            // clang-tidy finds the commands for the path it is given. An entry with no directory
            // falls back to the compiled file's folder.
            Files.writeString(database.resolve("compile_commands.json"), jacksonObjectMapper().writeValueAsString(compiled.map { (entry, file) ->
                mapOf("directory" to entry.path("directory").asText(file.parent.toString()), "file" to file.toString(),
                    "arguments" to entry.path("arguments").map { it.asText() })
            }))
            // Sources run one after another, and an error on any source aborts the whole analysis.
            sources.flatMap { source -> measure(request.clangTidyBinary, database, source, entries.getValue(source).second) }
        } finally {
            database.toFile().deleteRecursively()
        }
        val calibration = request.compositeCalibration
        // Sorting by file, line and name keeps the report order independent of clang-tidy's output
        // order.
        val functions = measured.sortedWith(compareBy({ it.file.toString() }, { it.line }, { it.name })).map { function ->
            val raw = METRICS.associateWith { function.raw[it] ?: 0 }
            linkedMapOf(
                "function" to function.name,
                "file" to function.file.toString(),
                "fileLine" to function.line,
                "fileUrl" to FunctionReportSources.fileUrl(function.file, function.line, contexts),
                "metrics" to linkedMapOf(
                    "raw" to raw,
                    "nexy" to nexy(raw, calibration),
                    // One test per decision outcome, as many as the branches plus the straight path.
                    "recommendedTests" to maxOf(calibration.minimumRecommendedTests, raw.getValue("branches") + 1),
                ),
            )
        }
        val report = linkedMapOf(
            "schemaVersion" to 1,
            "tool" to request.clangTidyBinary,
            "projectRoot" to projectRoot.toString(),
            "elementDir" to elementDir.toString(),
            "compileCommandsFile" to request.compileCommandsFile.toAbsolutePath().normalize().toString(),
            "sourceSelection" to linkedMapOf("includeGlobs" to request.sourceGlobs, "excludeGlobs" to request.excludedSourceGlobs),
            "excludedSourceFiles" to excluded.map { it.toString() }.sorted(),
            "sourceFiles" to sources.map { it.toString() },
            "functions" to functions,
        )
        // The report is written only after every source was measured.
        writeStringAtomically(request.outputFile, renderFunctionReport(report, request.outputFormat == AnalyzeFunctionMetricsOutputFormat.YAML))
        return AnalyzeFunctionMetricsResult(request.outputFile, sources.size, functions.size)
    }

    /**
     * Each source of the compile database (its `file`) with its entry and the file the entry's arguments compile:
     * the argument after `-c`, else the first C/C++ source argument, in the entry's directory.
     */
    private fun compiledSources(compileCommandsFile: Path): Map<Path, Pair<JsonNode, Path>> {
        // Entries without a usable file are dropped.
        return FunctionReportSources.compileDatabaseEntries(compileCommandsFile).mapNotNull { entry ->
            FunctionReportSources.entryFile(entry)?.let { it to entry }
        }.associate { (file, entry) ->
            val arguments = entry.path("arguments").map { it.asText() }
            // zipWithNext pairs each argument with the next one, so ["cc", "-c", "x.c", "-o",
            // "x.o"] yields x.c from the pair ("-c", "x.c").
            val argument = arguments.zipWithNext().firstOrNull { it.first == "-c" }?.second
                ?: arguments.firstOrNull { it.substringAfterLast('.').lowercase() in SOURCE_EXTENSIONS }
            val directory = Path.of(entry.path("directory").asText(file.parent.toString()))
            // The argument, resolved against the directory, is used only if it is an existing
            // regular file; otherwise the entry's own file is measured. When two entries name the
            // same file, associate keeps the last one.
            file to (entry to (argument?.let { directory.resolve(it).normalize() }?.takeIf { Files.isRegularFile(it) } ?: file))
        }
    }

    /**
     * Extensions are compared lowercased, so ".CPP" counts as well.
     */
    private val SOURCE_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++")

    /** Runs clang-tidy on [compiled], the compiled form of [source], and reads the function rows of its diagnostics. */
    private fun measure(clangTidy: String, database: Path, source: Path, compiled: Path): List<Measured> {
        // -* turns off every other check so only the two function checks report; --quiet drops
        // clang-tidy's summary lines.
        val command = listOf(clangTidy, "-p", database.toString(), "--quiet",
            "--checks=-*,readability-function-cognitive-complexity,readability-function-size", "--config=$CHECK_OPTIONS",
            compiled.toString())
        val process = try {
            // stderr is merged into stdout, so compile errors arrive in the lines read below.
            ProcessBuilder(command).redirectErrorStream(true).start()
        } catch (e: Exception) {
            throw StigInputException("Cannot run clang-tidy '$clangTidy': ${e.message}")
        }
        // The whole output is read before waiting; readLines returns once the process closes its
        // output.
        val output = process.inputStream.bufferedReader().readLines()
        process.waitFor(10, TimeUnit.MINUTES)
        // Entries are keyed by "line:column", so the cognitive warning and the size warning of one
        // function merge into one Measured.
        val byPlace = linkedMapOf<String, Measured>()
        // This is the function of the last recognised warning; the notes that follow fill its size
        // counts.
        var current: Measured? = null
        for (line in output) {
            // Lines that are not diagnostics, such as source excerpts and carets, are skipped.
            val diagnostic = DIAGNOSTIC.matchEntire(line) ?: continue
            val (_, lineText, column, severity, message) = diagnostic.destructured
            // An error aborts this source even when functions were already read.
            if (severity == "error") {
                throw StigInputException("clang-tidy could not compile $source: $line")
            }
            // Without a header filter clang-tidy reports the main file only: each row belongs to [source].
            val place = "$lineText:$column"
            if (severity == "warning") {
                // A warning from neither check sets current to null, so its notes are ignored.
                val name = (COGNITIVE.find(message) ?: SIZE.find(message))?.groupValues?.get(1)
                // The first warning at a place creates the function, and the second reuses it.
                current = name?.let { byPlace.getOrPut(place) { Measured(it, source, lineText.toInt()) } }
                COGNITIVE.find(message)?.let { current?.raw?.put("cognitiveComplexity", it.groupValues[2].toInt()) }
            } else {
                // Notes that are not size counts are skipped.
                val note = SIZE_NOTE.find(message) ?: continue
                val metric = when (note.groupValues[2]) {
                    "lines including whitespace and comments" -> "lines"
                    else -> note.groupValues[2]
                }
                // The size notes stand at the place of the warning they belong to.
                current?.takeIf { byPlace[place] === it }?.raw?.put(metric, note.groupValues[1].toInt())
            }
        }
        // A nonzero exit fails the source only when no function was read; the message carries the
        // last five output lines.
        if (process.exitValue() != 0 && byPlace.isEmpty()) {
            throw StigInputException("clang-tidy failed on $source (exit ${process.exitValue()}): ${output.takeLast(5).joinToString(" | ")}")
        }
        // A function on one line has no line after its first: it still spans one.
        byPlace.values.forEach { it.raw["lines"] = maxOf(1, it.raw["lines"] ?: 0) }
        // Functions come out in the order of their first warning.
        return byPlace.values.toList()
    }

    /** The NEXY composite of [raw]: per metric its normalized value x / (x + scale), averaged with the weights. */
    private fun nexy(raw: Map<String, Int>, calibration: AnalyzeFunctionMetricsCompositeCalibration): Map<String, Any> {
        val parameters = mapOf(
            "cognitiveComplexity" to (calibration.weightCognitiveComplexity to calibration.scaleCognitiveComplexity),
            "branches" to (calibration.weightBranches to calibration.scaleBranches),
            "statements" to (calibration.weightStatements to calibration.scaleStatements),
            "lines" to (calibration.weightLines to calibration.scaleLines),
            "parameters" to (calibration.weightParameters to calibration.scaleParameters),
            "variables" to (calibration.weightVariables to calibration.scaleVariables),
        )
        val perMetric = METRICS.associateWith { metric ->
            val (weight, scale) = parameters.getValue(metric)
            val value = raw.getValue(metric).toDouble()
            // A scale of zero or less makes the metric count 0; otherwise, e.g., value 30 with
            // scale 15 gives 30 / 45 ≈ 0.667, and the result approaches 1 as the value grows.
            val normalized = if (scale > 0.0) value / (value + scale) else 0.0
            linkedMapOf("value" to raw.getValue(metric), "normalized" to normalized, "weight" to weight, "scale" to scale)
        }
        // The total includes the weights of metrics whose scale zeroed them, so such a metric
        // still dilutes the average.
        val totalWeight = perMetric.values.sumOf { it["weight"] as Double }
        val value = if (totalWeight > 0.0) {
            perMetric.values.sumOf { (it["weight"] as Double) * (it["normalized"] as Double) } / totalWeight
        } else {
            0.0
        }
        return linkedMapOf(
            "value" to value,
            "displayValue" to (value * 1000).roundToInt() / 10.0,
            "zone" to NexyZone.classify(value.coerceIn(0.0, 1.0)).jsonKey,
            "metrics" to perMetric,
        )
    }
}
