package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.AnalysisResultJson
import ai.melrora.stig.engine.diagram.projectToLogicalSink
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Kotlin's getOrPut treats a key mapped to null as absent, so a slug whose lookup gave null is
     * computed again on the next call.
     */
    private val analysisCache = HashMap<String, LoadedAnalysis?>()

    private fun resolveElementPackagePath(): String {
        for (sourceRoot in dokkaSourceRoots.files) {
            if (!sourceRoot.isDirectory) continue
            val paths = sourceRoot.walkTopDown()
                .filter { it.isFile }
                .map { it.parentFile.relativeTo(sourceRoot).path.replace('\\', '/') }
                .filter { it.isNotBlank() }
                .toList()
            if (paths.isEmpty()) continue
            // For "a/b/c" and "a/b/d" this gives "a/b".
            val common = commonAncestorSegments(paths).joinToString("/")
            // "a/b/scope" becomes "a/b". A lone "scope" becomes blank, and the next source root is
            // tried.
            val stripped = stripTrailingViewpoint(common)
            if (stripped.isNotBlank()) return stripped
        }
        return ""
    }

    private fun commonAncestorSegments(paths: List<String>): List<String> {
        if (paths.isEmpty()) return emptyList()
        val split = paths.map { it.split('/').filter(String::isNotBlank) }
        // Comparing only up to the shortest path keeps every it[i] in range.
        val minLen = split.minOf(List<String>::size)
        val out = ArrayList<String>()
        for (i in 0 until minLen) {
            val seg = split[0][i]
            if (split.all { it[i] == seg }) out.add(seg) else break
        }
        return out
    }

    private fun stripTrailingViewpoint(path: String): String {
        val last = path.substringAfterLast('/')
        return if (last in VIEWPOINT_NAMES) path.substringBeforeLast('/', missingDelimiterValue = "") else path
    }

    private fun renderEmpty(packageName: String): String = buildString {
        appendLine("# Package $packageName")
        appendLine()
        appendLine("_No diagrams were generated._")
        appendLine()
    }

    private fun renderProvisionalAnalysisNotice(): String {
        val file = provisionalAnalysisFile.orNull?.asFile ?: return ""
        if (!file.isFile) return ""
        // Unreadable JSON yields no notice rather than a failure.
        val root = runCatching { ObjectMapper().readTree(file) }.getOrNull() ?: return ""
        return stigRenderProvisionalAnalysisNotice(root)
    }

    // Cells are laid out as five directory segments followed by the diagram file name.
    private fun walkCells(root: File, sigmaEnabled: Boolean): List<DiagramCell> {
        val byCell = LinkedHashMap<CellKey, MutableMap<String, File>>()
        root.walkTopDown().filter { it.isFile }.forEach { file ->
            val parts = file.relativeTo(root).path.replace('\\', '/').split('/').filter(String::isNotBlank)
            if (parts.size != 6) return@forEach
            val filename = parts[5]
            // ".sigma.json" is matched only when sigma is enabled. Otherwise it fits no other
            // suffix and the file is skipped.
            val (slug, format) = when {
                filename.endsWith(".sigma.json") && sigmaEnabled ->
                    filename.removeSuffix(".sigma.json") to "sigma"
                filename.endsWith(".cyjson") ->
                    filename.removeSuffix(".cyjson") to "cytoscape"
                filename.endsWith(".svg") ->
                    filename.removeSuffix(".svg") to "svg"
                else -> return@forEach
            }
            // Files that share directories and slug merge into one cell keyed by format. A later
            // file of the same format replaces the earlier one.
            byCell.getOrPut(CellKey(parts[0], parts[1], parts[2], parts[3], parts[4], slug)) { mutableMapOf() }[format] = file
        }
        return byCell.entries.map { (k, files) -> DiagramCell(k, files.toMap()) }
    }

    private fun walkEmptyAnalyses(root: File): List<EmptyAnalysis> {
        val out = ArrayList<EmptyAnalysis>()
        root.walkTopDown().filter { it.isFile && it.name.endsWith(".no-data.txt") }.forEach { file ->
            val parts = file.relativeTo(root).path.replace('\\', '/').split('/').filter(String::isNotBlank)
            // These files sit under three directory segments, so the file name is the fourth part.
            if (parts.size != 4) return@forEach
            val slug = parts[3].removeSuffix(".no-data.txt")
            out.add(EmptyAnalysis(parts[0], parts[1], parts[2], slug))
        }
        return out
    }

    private fun loadAnalysisData(slug: String): LoadedAnalysis? =
        analysisCache.getOrPut(slug) {
            // A slug "agg--sink" reads the aggregate "agg" and projects it to sink "sink". A slug
            // without "--" has a blank sink part and uses the aggregate unprojected.
            val aggregateSlug = slug.substringBefore("--")
            // The first analyzer directory that holds the file wins.
            val file = analyzerDirs()
                .map { File(File(it, aggregateSlug), "analysis-$aggregateSlug.json") }
                .firstOrNull(File::isFile) ?: return@getOrPut null
            // Any parse, validation or require failure below becomes null, so one bad analysis
            // does not fail the task.
            runCatching {
                val aggregate = AnalysisResultJson.parseAndValidate(file)
                val sinkSlug = slug.substringAfter("--", missingDelimiterValue = "").takeIf(String::isNotBlank)
                val sinkMetadata = sinkSlug?.let { logicalSinkMetadataForPresentationSlug(aggregate, it) }
                val analysis = sinkMetadata?.let { projectToLogicalSink(aggregate, it.symbol) } ?: aggregate
                LoadedAnalysis(file, analysis, sinkMetadata?.field)
            }.getOrNull()
        }

    private fun logicalSinkMetadataForPresentationSlug(
        analysis: AnalysisResult,
        sinkSlug: String,
    ): LogicalSinkPresentationMetadata {
        val configPath = analysis.codeAnalysisConfiguration.configPath
        require(configPath.isNotBlank()) {
            "Aggregate analysis has no configPath while resolving logical sink slug '$sinkSlug'."
        }
        val configFile = File(configPath)
        // For a configPath of "x/app.yaml" this reads "x/app.endpoints.json".
        val sidecar = File(configFile.parentFile, "${configFile.nameWithoutExtension}.endpoints.json")
        require(sidecar.isFile) {
            "Aggregate endpoint sidecar is missing while resolving logical sink slug '$sinkSlug': $sidecar"
        }
        val matches = ObjectMapper().readTree(sidecar).path("sinks")
            .filter { it.path("slug").asText("").trim() == sinkSlug }
            .map {
                LogicalSinkPresentationMetadata(
                    symbol = it.path("name").asText("").trim(),
                    field = it.path("field").asText("").trim(),
                )
            }
            .filter { it.symbol.isNotBlank() && it.field.isNotBlank() }
            .distinct()
        require(matches.size == 1) {
            "Logical sink slug '$sinkSlug' must resolve to exactly one non-blank symbol/field identity in $sidecar; matches=$matches"
        }
        return matches.single()
    }

    private fun loadAnalysis(slug: String): AnalysisResult? =
        loadAnalysisData(slug)?.analysis

    companion object {
        // Viewpoint folder names that are dropped from the end of a resolved package path.
        private val VIEWPOINT_NAMES: Set<String> = setOf("scope", "function", "data", "module", "goal")
    }
}
