package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.diagram.ControlFlowNode
import ai.melrora.stig.gradle.dsl.SourceBrowserMode
import ai.melrora.stig.gradle.support.OmittedOversizedArtifact
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.gzipPublicationArtifact
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.support.writePublicationArtifact
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.security.MessageDigest

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {
    /**
     * Keyed by relative path. Insertion order is kept so reporting follows generation order.
     */
    private val oversizedArtifacts = LinkedHashMap<String, OmittedOversizedArtifact>()

    private fun cytoscapeInitialFocusParamFor(key: CellKey): String =
        "&initialFocus=${initialFocusFor(key)}"

    /**
     * Flow diagrams always use dagre-routed and ignore the configured layout. Other diagrams fall
     * back to "preset".
     */
    private fun cytoscapeInitialLayoutFor(key: CellKey): String =
        when (key.diagramType) {
            "data_flow_diagram", "control_flow_diagram" -> "dagre-routed"
            else -> cytoscapeInitialLayout.getOrElse("preset")
        }

    private fun cytoscapeInitialLayoutParamFor(key: CellKey): String =
        "&initialLayout=${URLEncoder.encode(cytoscapeInitialLayoutFor(key), Charsets.UTF_8)}"

    private fun cytoscapeDirectionFor(key: CellKey): String =
        if (key.summaryType == "summarized") "DOWN" else "RIGHT"

    private fun cytoscapeDirectionParamFor(key: CellKey): String =
        if (cytoscapeDirectionFor(key) == "RIGHT") "&dir=RIGHT" else ""

    private fun shouldOfferCytoscapeViewer(key: CellKey): Boolean =
        key.summaryType == "detailed_per_ir_instruction" || key.summaryType == "detailed_per_segment"

    private fun shouldOfferSigmaViewer(key: CellKey, sigmaEnabled: Boolean): Boolean =
        stigShouldOfferSigmaViewer(sigmaEnabled, key.summaryType)

    private fun flatDiagramBasename(activityLeaf: String, key: CellKey): String =
        listOf(
            activityLeaf,
            key.analysisType,
            key.depth,
            key.mergeMode,
            key.diagramType,
            key.summaryType,
            key.slug
        ).joinToString("--")

    private fun writeSourceBrowserAssets(cells: List<DiagramCell>, analysisDir: File, activityLeaf: String): String? {
        val mode = sourceBrowserMode.getOrElse(SourceBrowserMode.NONE)
        // Null means no source browser, both here and when no readable source file was found.
        if (!mode.generates || cells.isEmpty()) return null
        val frontend = functionMetricAnalyzerSourceSelection()
        val files = LinkedHashMap<String, SourceBrowserFileCandidate>()
        // Slugs are de-duplicated and sorted so the first-wins choice at putIfAbsent below is
        // deterministic across runs.
        for (slug in cells.asSequence().map { it.key.slug }.distinct().sorted()) {
            val data = loadAnalysisData(slug) ?: continue
            val repoRoots = data.analysis.repos.associate { repo ->
                val path = File(repo.path)
                // Relative repo paths are resolved against the directory holding the analysis
                // file, not the build's working directory.
                repo.name to (if (path.isAbsolute) path else File(data.file.parentFile, repo.path)).canonicalFile
            }
            data.analysis.controlFlowGraph.nodes.forEach { node ->
                if (!stigAnalyzerInstructionSelected(data.analysis, node, frontend, data.file.parentFile)) return@forEach
                val key = sourceDisplayPath(node) ?: return@forEach
                val source = resolveSourceFile(node, repoRoots) ?: return@forEach
                val canonical = source.canonicalFile
                if (!canonical.isFile || !canonical.canRead()) return@forEach
                val candidate = SourceBrowserFileCandidate(
                    key = key,
                    repo = node.sourceRepo.takeIf { it.isNotBlank() },
                    path = node.sourceFile,
                    displayPath = key,
                    file = canonical,
                    language = languageForSourcePath(node.sourceFile),
                    sourceUrl = sourceUrlFor(canonical.absolutePath, null)
                )
                // When two cells yield the same display key, the first candidate is kept, and the
                // build fails only if the later one resolves to a different canonical file.
                files.putIfAbsent(key, candidate)?.let { previous ->
                    if (previous.file != canonical) {
                        throw GradleException("Source-browser path '$key' resolves to both '${previous.file.absolutePath}' and '${canonical.absolutePath}'.")
                    }
                }
            }
        }
        if (files.isEmpty()) return null
        // A size limit applies only in publishing modes. A null limit turns off every oversize
        // check below.
        val publicationLimit = maxArtifactSizeMiB.orNull.takeIf { mode.publishes }
        val oversizedAssets = mutableListOf<OmittedOversizedArtifact>()
        // Entries are sorted by key so the manifest content is stable between runs.
        val entries = files.values.sortedBy { it.key }.map { candidate ->
            val contentFile = sourceBrowserSourceFileName(activityLeaf, candidate)
            val compressed = File(analysisDir, contentFile)
            candidate.file.gzipPublicationArtifact(compressed, contentFile, null)
            val oversizedAsset = oversizedLocalSourceBrowserAsset(
                compressed,
                relativePath = contentFile,
                maxArtifactSizeMiB = publicationLimit
            )
            if (oversizedAsset != null) {
                oversizedAssets += oversizedAsset
                // The first report for a path is kept here. The manifest check further down
                // overwrites instead.
                oversizedArtifacts.putIfAbsent(oversizedAsset.path, oversizedAsset)
            }
            SourceBrowserFileEntry(
                key = candidate.key,
                repo = candidate.repo,
                path = candidate.path,
                displayPath = candidate.displayPath,
                language = candidate.language,
                contentFile = contentFile,
                sourceUrl = candidate.sourceUrl,
                sourceBytes = candidate.file.length(),
                compressedBytes = compressed.length(),
                lineCount = sourceBrowserLineCount(candidate.file),
                sha256 = sourceBrowserSha256(candidate.file),
            )
        }
        val manifestFile = "$activityLeaf--source-browser-manifest.json"
        // The reason is empty only when the browser is actually published.
        val publicationOmissionReason = when {
            mode == SourceBrowserMode.GENERATE -> "source-browser mode GENERATE is local-only"
            oversizedAssets.isNotEmpty() -> "at least one source-browser asset exceeds " +
                "maxArtifactSizeMiB=$publicationLimit; the complete source browser " +
                "is retained local-only"
            else -> ""
        }
        var manifest = SourceBrowserManifest(
            1,
            activityLeaf,
            mode,
            mode.publishes && oversizedAssets.isEmpty(),
            publicationOmissionReason,
            entries
        )
        val manifestTarget = File(analysisDir, manifestFile)
        manifestTarget.writePublicationArtifact(manifestFile, null) { target ->
            jacksonObjectMapper().writerWithDefaultPrettyPrinter()
                .writeValue(target, manifest)
            target.appendText("\n")
        }
        oversizedLocalSourceBrowserAsset(
            manifestTarget,
            relativePath = manifestFile,
            maxArtifactSizeMiB = publicationLimit
        )?.let {
            // The manifest itself is too large to publish, so the whole browser stays local.
            if (manifest.publish) {
                // The manifest is rewritten only if it was still marked publishable. When
                // publishing was already off, the existing reason is kept.
                manifest = manifest.copy(
                    publish = false,
                    publicationOmissionReason = "the source-browser manifest exceeds " +
                        "maxArtifactSizeMiB=$publicationLimit; the complete source " +
                        "browser is retained local-only"
                )
                jacksonObjectMapper().writerWithDefaultPrettyPrinter()
                    .writeValue(manifestTarget, manifest)
                manifestTarget.appendText("\n")
            }
            // The file is measured again because the rewrite changed its size. A manifest that is
            // still too large is recorded, replacing any earlier entry for the same path.
            oversizedLocalSourceBrowserAsset(
                manifestTarget,
                relativePath = manifestFile,
                maxArtifactSizeMiB = publicationLimit
            )?.let { oversizedManifest ->
                oversizedArtifacts[oversizedManifest.path] = oversizedManifest
            }
        }
        // Every shard listed in the manifest must exist on disk once all writes have finished.
        entries.forEach { entry ->
            check(File(analysisDir, entry.contentFile).isFile) {
                "Source-browser manifest references a missing shard: ${entry.contentFile}"
            }
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "source browser mode={} publish={} files={} sourceBytes={} compressedBytes={} manifest={}",
            mode.name,
            manifest.publish,
            entries.size,
            entries.sumOf { it.sourceBytes },
            entries.sumOf { it.compressedBytes },
            manifestFile
        )
        return manifestFile
    }

    private fun oversizedLocalSourceBrowserAsset(
        file: File,
        relativePath: String,
        maxArtifactSizeMiB: Int?
    ): OmittedOversizedArtifact? {
        val limitMiB = maxArtifactSizeMiB ?: return null
        // multiplyExact throws on overflow instead of wrapping. For example, 100 MiB is
        // 104,857,600 bytes.
        val limitBytes = Math.multiplyExact(limitMiB.toLong(), 1024L * 1024L)
        // The comparison is strict, so a file exactly at the limit is not reported.
        return relativePath.takeIf { file.length() > limitBytes }?.let {
            OmittedOversizedArtifact(it, file.length(), limitMiB, true)
        }
    }

    private fun sourceBrowserSourceFileName(activityLeaf: String, candidate: SourceBrowserFileCandidate): String {
        // Runs of disallowed characters collapse to a single dash. For example, "My File (v2)"
        // becomes "My-File-v2", and the result is capped at 48 characters.
        val readableName = candidate.file.nameWithoutExtension
            .replace(Regex("[^A-Za-z0-9._-]+"), "-")
            .trim('-')
            .ifBlank { "source" }
            .take(48)
        // A short hash of the source key keeps equally named files apart.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(candidate.key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(16)
        return "$activityLeaf--source-browser-source--$readableName--$digest.txt.gz"
    }

    private fun sourceBrowserLineCount(file: File): Int =
        BufferedInputStream(FileInputStream(file)).use { input ->
            var newlines = 0
            while (true) {
                val value = input.read()
                if (value < 0) break
                if (value == '\n'.code) newlines++
            }
            // This returns newline count plus one, so an empty file gives 1 and "a\nb\n" gives 3.
            newlines + 1
        }

    private fun sourceBrowserSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sourceDisplayPath(node: ControlFlowNode): String? {
        if (node.sourceFile.isBlank()) return null
        // The escaped dollar emits a literal placeholder. For example, repo "core" and file
        // "src/A.kt" give "${core}/src/A.kt".
        return if (node.sourceRepo.isBlank()) node.sourceFile else "\${${node.sourceRepo}}/${node.sourceFile}"
    }

    private fun resolveSourceFile(node: ControlFlowNode, repoRoots: Map<String, File>): File? {
        if (node.sourceFile.isBlank()) return null
        // A known repo root wins. Otherwise only an absolute source path is accepted, so a
        // relative path under an unknown or blank repo yields null and the node is skipped.
        return repoRoots[node.sourceRepo]?.resolve(node.sourceFile) ?: File(node.sourceFile).takeIf { it.isAbsolute }
    }

    private fun languageForSourcePath(path: String): String =
        when (path.substringAfterLast('.', "").lowercase()) {
            "kt", "kts" -> "kotlin"
            "java" -> "java"
            "c", "cc", "cpp", "cxx", "h", "hh", "hpp", "hxx" -> "cpp"
            "json" -> "json"
            "md" -> "markdown"
            "xml" -> "xml"
            else -> "plaintext"
        }

    /**
     * Sibling cells are probed by swapping only the summary type in the key.
     */
    private fun shouldRenderCellInAppendix(key: CellKey, cellsByKey: Map<CellKey, DiagramCell>): Boolean =
        stigShouldRenderDiagramCell(
            selectedSummaryType = key.summaryType,
            diagramType = key.diagramType,
            hasSummarizedPdf = cellsByKey.containsKey(key.copy(summaryType = "summarized")),
            hasPerIrPdf = cellsByKey.containsKey(key.copy(summaryType = "detailed_per_ir_instruction"))
        )

}
