/*
 * Collects analysis evidence from plain directories, password-optional ZIP archives and local
 * index files, checks it, and writes per-activity review artifacts plus one combined review
 * template. Each ZIP is validated member by member and then unpacked under the output's _archives
 * folder, named by the ZIP's SHA-256. Directory and extracted roots are read as evidence modules,
 * and index files are turned into the same manifest-and-items pairs. The task checks that outputs
 * and editable reviews stay apart from evidence before anything is written per activity.
 * readVerifiedReviewArchive checks a manifest's schema and each listed payload's size and hash.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.lingala.zip4j.ZipFile

// ---- top-level from StigGenerateArchivedAnalysisReviewTask.kt ----
@DisableCachingByDefault(because = "Verifies immutable evidence and preserves editable assessments outside task outputs.")
abstract class StigGenerateArchivedAnalysisReviewTask : StigAnalysisEvidenceInputTask() {
    /**
     * Marked internal, so it is not tracked as a task input or output; when unset, working stays
     * null and no editable review path is passed on.
     */
    @get:Internal
    abstract val workingReviewDirectory: DirectoryProperty

    @Option(
        option = "working-review-directory",
        description = "Optional destination for editable per-activity reviews, outside input evidence and task outputs.",
    )
    fun configureWorkingReviewDirectory(value: String) {
        // A blank value is rejected here, before resolve turns it into a path.
        require(value.isNotBlank()) { "--working-review-directory must not be blank." }
        workingReviewDirectory.set(resolve(value))
    }

    @TaskAction
    fun generate() {
        require(evidenceDirectories.get().isNotEmpty() || evidenceZips.get().isNotEmpty() || evidenceIndexes.get().isNotEmpty()) {
            "Specify --evidence-zip, --evidence-directory or --evidence-index with a non-blank path."
        }
        // Every entry of every list must be non-blank, not just one of them.
        require(evidenceDirectories.get().all { it.isNotBlank() } &&
            evidenceZips.get().all { it.isNotBlank() } &&
            evidenceIndexes.get().all { it.isNotBlank() }
        ) { "Specify --evidence-zip, --evidence-directory or --evidence-index with a non-blank path." }
        val output = outputDirectory.get().asFile.canonicalFile
        val directoryRoots = evidenceDirectories.get().map { resolve(it).canonicalFile }
        val zipRoots = evidenceZips.get().map { zipPath ->
            val zip = resolve(zipPath).canonicalFile
            // The folder is named by content hash, so the same ZIP contents given twice extract to
            // one folder and are then rejected as duplicate roots below.
            val extraction = output.resolve("_archives/${analysisSha256(zip)}")
            extractReviewZip(zip, extraction, archivePassword.orNull?.toCharArray())
            extraction
        }
        val roots = directoryRoots + zipRoots
        // Roots are canonical, so the same directory spelled two ways also counts as a duplicate.
        require(roots.distinct().size == roots.size) { "Each --evidence-directory must identify a distinct archive." }
        val working = workingReviewDirectory.orNull?.asFile?.canonicalFile
        // The check runs one way only: extracted ZIP roots lie inside output/_archives, so a root
        // inside the output must stay allowed, while an output or working folder inside a root is
        // refused.
        roots.forEach {
            require(
                !output.toPath().startsWith(it.toPath()) && (working == null || !working.toPath().startsWith(it.toPath())),
            ) { "Generated templates and editable reviews must be outside immutable evidence: $it" }
        }
        // Holds project paths across all archives and indexes, so two sources claiming the same
        // activity fail.
        val identities = mutableSetOf<String>()
        val modules = roots.flatMap { readVerifiedAnalysisEvidenceModules(it) }
        val indexed = evidenceIndexes.get().map { path ->
            val items = readAnalysisEvidenceIndex(resolve(path))
            val metadata = jacksonObjectMapper().readTree(resolve(path))
            // The captured transform review is used only as a fallback source of identity and
            // producer.
            val captured = items.firstOrNull { it.path == "review/transform_review.json" }?.file
                ?.let(jacksonObjectMapper()::readTree)
            // Project path comes from the index's gradleProjectPath, else the captured
            // elementProjectPath, else the task fails.
            val projectPath = metadata.path("gradleProjectPath").takeUnless(JsonNode::isNull)?.asText()
                ?.takeIf(String::isNotBlank)
                ?: captured?.path("elementProjectPath")?.asText()?.takeIf(String::isNotBlank)
                ?: error("Local evidence index has no captured activity identity: $path")
            // Without an activity name the last path segment is used, e.g. ":app:feature" gives
            // "feature".
            val activity = metadata.path("activity").asText().ifBlank { projectPath.substringAfterLast(':') }
            Pair(
                jacksonObjectMapper().createObjectNode().apply {
                    put("activity", activity)
                    put("gradleProjectPath", projectPath)
                    // Producer comes from the captured review; if absent, a new object carrying
                    // only the index's stigVersion is used.
                    set<JsonNode>(
                        "producer",
                        captured?.path("producer")?.takeUnless(JsonNode::isMissingNode) ?: jacksonObjectMapper().createObjectNode()
                            .put("version", metadata.path("stigVersion").asText()),
                    )
                },
                items,
            )
        }
        val archives = modules + indexed
        val inputs = archives.map { (manifest, items) ->
            val activity = manifest.path("activity").asText()
            val path = manifest.path("gradleProjectPath").asText()
            // The regex admits dots in segments, so the split check is what rejects ".." and ".";
            // ":app:core" passes, ":app:.." fails.
            require(path.matches(Regex(":[A-Za-z0-9_.-]+(?::[A-Za-z0-9_.-]+)*")) && path.split(':').none { it == "." || it == ".." }) { "Invalid captured activity project path: $path" }
            // The set's add returns false for a path seen before, which raises the duplicate
            // error.
            require(activity.isNotBlank() && identities.add(path)) { "Duplicate or unnamed captured activity: $path" }
            // ":app:core" becomes "app/core", the activity's folder under the output.
            val relative = path.removePrefix(":").replace(':', '/')
            val activityOutput = output.resolve(relative)
            val workingFile = working?.resolve("$relative/analysis_review.md")
            // Unlike the earlier check, overlap is refused in both directions for each activity
            // folder.
            roots.forEach {
                require(
                    !activityOutput.toPath().startsWith(it.toPath()) && !it.toPath().startsWith(activityOutput.toPath()),
                ) { "Activity review output overlaps immutable evidence: $activityOutput" }
            }
            // The editable review must not be one of the evidence files it describes.
            require(items.none { it.file.canonicalFile == workingFile?.canonicalFile }) {
                "The working review must be outside the indexed evidence."
            }
            require(
                items.none { it.file.canonicalFile.toPath().startsWith(activityOutput.toPath()) },
            ) { "Choose an output directory outside the indexed input evidence: $activityOutput" }
            // asText's default gives "UNAVAILABLE" when the producer version is missing or null.
            writeAnalysisReviewArtifacts(
                activity,
                path,
                manifest.path("producer").path("version").asText("UNAVAILABLE"),
                items.associateBy { it.path }.toMutableMap(),
                activityOutput,
                workingFile,
                execOperations,
            ) { message ->
                getStigReporter().lifecycle(StigLogEvent.PROGRESS, "{}", message)
            }.also {
                if (workingFile != null) {
                    getStigReporter().lifecycle(StigLogEvent.PROGRESS, "editable analysis review: {}", workingFile.absolutePath)
                }
            }
        }
        // Output may not exist yet when no ZIPs were extracted into it.
        output.mkdirs()
        output.resolve("analysis_review.template.md").also {
            // The combined template is rendered from the per-activity results in archive order.
            it.writeText(renderCombinedAnalysisReview(inputs))
            getStigReporter().lifecycle(StigLogEvent.PROGRESS, "combined analysis review tables: {}", it.absolutePath)
        }
    }
}

// ---- top-level from StigGenerateArchivedAnalysisReviewTask.2.kt ----
fun extractReviewZip(
    zip: File,
    destination: File,
    password: CharArray? = null
) {
    require(zip.isFile) { "Evidence ZIP is missing: $zip" }
    // The archive is closed when extraction ends, including on failure.
    ZipFile(zip, password).use { archive ->
        require(!archive.isEncrypted || password != null) {
            "Encrypted evidence ZIP requires --password: $zip"
        }
        val members = archive.fileHeaders
        // All members are validated before any file is written, so a rejected ZIP leaves nothing
        // extracted.
        val paths = validateReviewZipMembers(archive, zip)
        // Headers and validated paths are paired by position; this holds because validation maps
        // the same header list in order.
        members.zip(paths).forEach { (member, path) ->
            val target = destination.resolve(path).canonicalFile
            // Checked again after canonicalisation, so a resolved path outside the destination is
            // refused.
            require(target.toPath().startsWith(destination.canonicalFile.toPath())) {
                "ZIP member escapes extraction directory: $path"
            }
            if (member.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile.mkdirs()
                archive.getInputStream(member).use { input ->
                    target.outputStream().use(input::copyTo)
                }
            }
        }
    }
}

// ---- top-level from StigGenerateArchivedAnalysisReviewTask.2.kt ----
fun validateReviewZipMembers(archive: ZipFile, zip: File): List<String> {
    val headers = archive.fileHeaders
    val paths = headers.map { header ->
        // Unix file mode is stored in the upper 16 bits of the external attributes
        val attributes = header.externalFileAttributes
        // Only a four-byte field is read; anything else gives mode 0, which passes. E.g. a mode of
        // 0xA1FF masks to 0xA000 and is rejected.
        val unixMode = if (attributes.size == 4) {
            ByteBuffer.wrap(attributes).order(ByteOrder.LITTLE_ENDIAN).int ushr 16
        } else {
            0
        }
        require((unixMode and 0xF000) != 0xA000) {
            "Evidence ZIP contains a symbolic link: ${header.fileName}"
        }
        // A trailing slash is dropped so "docs/" and "docs" normalise to the same path.
        safeAnalysisArchivePath(header.fileName.removeSuffix("/"))
    }
    // Duplicates are counted after normalisation, so "docs/" next to "docs" fails.
    require(paths.distinct().size == paths.size) {
        "Evidence ZIP contains duplicate member paths: $zip"
    }
    // The manifest must sit at the archive top level under exactly this name.
    require(headers.any { it.fileName == "evidence_manifest.json" }) {
        "Evidence ZIP lacks evidence_manifest.json: $zip"
    }
    return paths
}

// ---- top-level from StigGenerateArchivedAnalysisReviewTask.2.kt ----
fun requireSupportedReviewManifest(manifest: JsonNode) {
    val schema = manifest.path("schemaId").asText()
    // asInt yields 0 when the field is missing, which matches neither accepted version.
    val version = manifest.path("schemaVersion").asInt()
    // Only these two schema-and-version pairs are accepted.
    require(
        (schema == "ai.melrora.stig/analysis-evidence" && version == 1) ||
            (schema == "ai.melrora.stig/analysis-configuration-evidence" && version == 2)
    ) {
        "Unsupported analysis evidence manifest: $schema v$version"
    }
}

// ---- top-level from StigGenerateArchivedAnalysisReviewTask.2.kt ----
fun readVerifiedReviewArchive(
    root: File,
    allowCollection: Boolean = false,
    progress: (Int, Int) -> Unit = { _, _ -> }
): Pair<JsonNode, List<AnalysisEvidenceArchiveItem>> {
    val manifestFile = root.resolve("evidence_manifest.json")
    require(manifestFile.isFile) { "Analysis evidence manifest is missing: $manifestFile" }
    val manifest = jacksonObjectMapper().readTree(manifestFile)
    // The collection schema is allowed only when the caller opts in; otherwise the manifest must
    // be a single analysis evidence schema.
    if (allowCollection && manifest.path("schemaId").asText() == "ai.melrora.stig/analysis-evidence-collection") {
        requireSupportedEvidenceCollection(manifest)
    } else {
        requireSupportedReviewManifest(manifest)
    }
    val files = manifest.path("files")
    // An empty or non-array inventory is refused, so a verified archive always has at least one
    // item.
    require(files.isArray && !files.isEmpty) {
        "Analysis evidence manifest has no payload inventory: $manifestFile"
    }
    val seen = mutableSetOf<String>()
    val rootPath = root.canonicalFile.toPath()
    // Items come back in manifest order, paired with the parsed manifest.
    return manifest to files.mapIndexed { index, entry ->
        val path = safeAnalysisArchivePath(entry.path("path").asText())
        require(seen.add(path)) { "Duplicate manifest path: $path" }
        // Canonical resolution follows links, so the prefix test below catches payloads that point
        // outside the root.
        val file = root.resolve(path).canonicalFile
        require(file.toPath().startsWith(rootPath) && file.isFile) {
            "Manifest payload is missing or outside the archive: $path"
        }
        // The size must be an integer in JSON; 12.0 or "12" fails even if the file has 12 bytes.
        require(entry.path("bytes").isIntegralNumber && file.length() == entry.path("bytes").asLong()) {
            "Manifest byte-count mismatch: $path"
        }
        val expectedHash = entry.path("sha256").asText()
        // The expected hash must be 64 hex characters and is compared without regard to case.
        require(Regex("[a-fA-F0-9]{64}").matches(expectedHash) &&
            expectedHash.equals(file.analysisSha256(), ignoreCase = true)) {
            "Manifest SHA-256 mismatch: $path"
        }
        // Progress is reported every twentieth file and at the last; with 45 files it fires at 20,
        // 40 and 45.
        if ((index + 1) % 20 == 0 || index + 1 == files.size()) progress(index + 1, files.size())
        AnalysisEvidenceArchiveItem(file, path, entry.path("role").asText())
    }
}

