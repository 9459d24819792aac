/*
 * Collects, checks and packages analysis evidence. An index writer records each evidence file's
 * absolute path, size and lowercase SHA-256 hex, and the index reader rejects any file that has
 * since moved or changed. Separately, each LLVM checkpoint is indexed to build a per-symbol state
 * table. The archive writer stages a plain or zip4j AES-256 ZIP, reads it back against the
 * expected inventory, sizes and hashes, and only then moves it over the target. Every archive path
 * passes through safeAnalysisArchivePath, and the remaining functions render the user-facing
 * summary and prompt text.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.llvm.LlvmReviewIndexer
import ai.melrora.stig.gradle.plugin.stigBuildIdentity
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Sets conventions rather than values, so a task's own explicit setting still wins. flatMap keeps
 * each value lazy, so the root aggregate's property is read only when the task queries it.
 */
internal fun inheritAnalysisEvidenceArchiveOptions(
    task: StigAnalysisEvidenceArchiveOptionsTask,
    rootAggregate: TaskProvider<out StigAnalysisEvidenceArchiveOptionsTask>,
) {
    task.zipRequested.convention(rootAggregate.flatMap { it.zipRequested })
    task.archivePassword.convention(rootAggregate.flatMap { it.archivePassword })
    task.zipDirectory.convention(rootAggregate.flatMap { it.zipDirectory })
    task.zipDirectoryArgument.convention(rootAggregate.flatMap { it.zipDirectoryArgument })
}

internal fun writeAnalysisEvidenceIndex(
    file: File,
    items: Collection<AnalysisEvidenceArchiveItem>,
    activity: String? = null,
    projectPath: String? = null,
    stigVersion: String? = null,
) {
    // Entries are sorted by path so the JSON is stable whatever order items were collected in.
    // Each file's length and hash are taken now, and readAnalysisEvidenceIndex compares against
    // them later.
    val index = AnalysisEvidenceIndex(
        activity = activity,
        projectPath = projectPath,
        stigVersion = stigVersion,
        entries = items.sortedBy { it.path }.map { item ->
            AnalysisEvidenceIndexEntry(item.path, item.role, item.file.absolutePath, item.file.length(), analysisSha256(item.file))
        },
    )
    // Creates the output directory first so writing into a fresh build directory does not fail.
    file.parentFile.mkdirs()
    jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, index)
}

internal fun readAnalysisEvidenceIndexMetadata(file: File): AnalysisEvidenceIndex {
    val index = jacksonObjectMapper().readValue(file, AnalysisEvidenceIndex::class.java)
    // Only this schema id with version 1 or 2 is accepted; anything else throws
    // IllegalArgumentException naming the file.
    require(index.schemaId == "ai.melrora.stig/analysis-evidence-index" && index.schemaVersion in 1..2) {
        "Unsupported analysis evidence index in ${file.absolutePath}."
    }
    return index
}

/**
 * Returns items in index order after four checks per entry: safe path, unique path, existing file,
 * and unchanged size and hash. For example, entries "a\\b" and "a/b" both normalize to "a/b", so
 * the second one fails as a duplicate.
 */
internal fun readAnalysisEvidenceIndex(file: File): List<AnalysisEvidenceArchiveItem> {
    val index = readAnalysisEvidenceIndexMetadata(file)
    val seen = LinkedHashSet<String>()
    return index.entries.map { entry ->
        val safePath = safeAnalysisArchivePath(entry.path)
        require(seen.add(safePath)) { "Duplicate evidence index path: ${entry.path}" }
        // canonicalFile resolves relative parts and symlinks before the existence and hash checks.
        val source = File(entry.sourcePath).canonicalFile
        require(source.isFile) { "Indexed analysis evidence is missing: ${source.absolutePath}" }
        // Because && short-circuits, the hash is read only when the length already matches.
        require(source.length() == entry.bytes && analysisSha256(source) == entry.sha256) {
            "Indexed analysis evidence changed after collection: ${source.absolutePath}"
        }
        AnalysisEvidenceArchiveItem(source, safePath, entry.role)
    }
}

/**
 * Indexes each available checkpoint module, writes index-<id>.json beside outputFile, and writes
 * one symbol table spanning all four checkpoints. It returns checkpoint id to index file only for
 * checkpoints whose file existed.
 */
internal fun writeAnalysisLlvmSymbolStates(
    outputFile: File,
    fullLlvmModule: File?,
    p3Module: File?,
    preTransformP5Module: File?,
    finalP5Module: File?,
    bitcodeRewriteReport: File?,
    nativeProvidersFile: File? = null,
): Map<String, File> {
    // A missing providers file leaves this null, so the status becomes UNAVAILABLE and no symbol
    // is marked CAPTURED.
    val nativeProviders = nativeProvidersFile?.takeIf(File::isFile)?.let(jacksonObjectMapper()::readTree)
    // In Jackson, path() returns a missing node instead of null, and iterating a missing node
    // yields nothing. An absent "providers" array therefore gives an empty set.
    val nativeInputSymbols = nativeProviders?.path("providers")
        ?.map { it.path("symbol").asText() }?.toSet().orEmpty()
    val checkpoints = listOf(
        AnalysisLlvmCheckpoint("fullLlvm", fullLlvmModule?.takeIf(File::isFile)),
        AnalysisLlvmCheckpoint("p3", p3Module?.takeIf(File::isFile)),
        AnalysisLlvmCheckpoint("p5PreTransform", preTransformP5Module?.takeIf(File::isFile)),
        AnalysisLlvmCheckpoint("p5Final", finalP5Module?.takeIf(File::isFile)))
    // All four ids stay as keys, with a null index for missing modules. This is why
    // states.getValue below cannot throw.
    val indices = checkpoints.associate { it.id to it.file?.let(LlvmReviewIndexer::index) }
    val indexFiles = indices.mapNotNull { (id, index) ->
        index?.let {
            val target = outputFile.parentFile.resolve("index-$id.json")
            target.parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(target, it)
            id to target
        }
    }.toMap()
    // A missing checkpoint becomes an empty map, so all its symbols later read as ABSENT.
    val states = indices.mapValues { (_, index) ->
        index?.symbols.orEmpty().mapValues { (_, entry) -> entry.state }
    }
    // Rewrite names are normalized step by step. For example, ` @"foo" ` trims to `@"foo"`, drops
    // the @ to give `"foo"`, and drops the quotes to give `foo`. Blank names are skipped, and a
    // report without an "entries" array contributes nothing.
    val bitcodeRewrites = bitcodeRewriteReport?.takeIf(File::isFile)
        ?.let(jacksonObjectMapper()::readTree)?.path("entries")?.takeIf(JsonNode::isArray)
        ?.mapNotNull { it.path("name").asText().trim().removePrefix("@").removeSurrounding("\"").takeIf(String::isNotBlank) }
        ?.toSet().orEmpty()
    // The union is sorted for stable output. A symbol named only in the rewrite report still gets
    // a row, with every checkpoint ABSENT.
    val symbols = (states.values.flatMap(Map<String, String>::keys) + bitcodeRewrites).toSet().sorted()
    // linkedMapOf keeps this key order in the written JSON.
    val value = linkedMapOf(
        "schemaId" to "ai.melrora.stig/analysis-llvm-symbol-states",
        "schemaVersion" to 2,
        "nativeProviderEvidence" to mapOf(
            "status" to (nativeProviders?.path("status")?.asText() ?: "UNAVAILABLE"),
            "artifact" to "compilation/native_symbol_providers.json",
            "reason" to "Native link input definitions and output definitions are distinct; input providers do not prove linker selection or behavior."),
        "checkpoints" to checkpoints.map { mapOf(
            "id" to it.id,
            "available" to (it.file != null),
            "bytes" to it.file?.length(),
            "sha256" to it.file?.let(::analysisSha256)) },
        "symbols" to symbols.map { symbol -> linkedMapOf(
            "symbol" to symbol,
            "fullLlvm" to (states.getValue("fullLlvm")[symbol] ?: "ABSENT"),
            "p3" to (states.getValue("p3")[symbol] ?: "ABSENT"),
            "p5PreTransform" to (states.getValue("p5PreTransform")[symbol] ?: "ABSENT"),
            "p5Final" to (states.getValue("p5Final")[symbol] ?: "ABSENT"),
            "rewritten" to (symbol in bitcodeRewrites),
            "nativeProvider" to if (symbol in nativeInputSymbols) "CAPTURED" else "UNAVAILABLE") },
    )
    outputFile.parentFile.mkdirs()
    jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(outputFile, value)
    return indexFiles
}

/**
 * Roots that do not resolve to an existing directory are dropped without error. The sorted map
 * gives a stable order by name.
 */
internal fun canonicalAnalysisRepositoryRoots(configured: Map<String, String>): Map<String, File> =
    configured.mapValues { (_, path) -> File(path).canonicalFile }.filterValues(File::isDirectory).toSortedMap()

/**
 * Each git field is null when the command fails or prints nothing. A clean tree prints nothing, so
 * status becomes an empty list rather than null.
 */
internal fun analysisRepositoryRevisions(roots: Map<String, File>): List<Map<String, Any?>> =
    roots.map { (name, root) -> mapOf(
        "name" to name,
        "root" to root.absolutePath,
        "commit" to analysisGitOutput(root, "rev-parse", "HEAD"),
        "branch" to analysisGitOutput(root, "branch", "--show-current"),
        "status" to analysisGitOutput(root, "status", "--short")?.lines().orEmpty().filter(String::isNotBlank),
    ) }

/**
 * The target archive changes only after the manifest check and the full read-back verification
 * succeed. If either fails, an existing archive at that path is left as it was.
 */
internal fun writeAnalysisEvidenceArchive(
    archive: File,
    items: List<AnalysisEvidenceArchiveItem>,
    password: String?,
) {
    archive.parentFile.mkdirs()
    // Written to a temporary file first, verified, then moved over the target.
    val staged = File.createTempFile(".${archive.name}-", ".tmp", archive.parentFile)
    try {
        // Items are keyed by sanitized path. Two items that normalize to the same path collapse
        // into one key, and the size check below catches that.
        val expected = items.associateBy { safeAnalysisArchivePath(it.path) }
        require(expected.size == items.size) { "Duplicate evidence ZIP paths." }
        // Hashes and sizes are taken once before writing. They serve as the reference for both the
        // manifest check and the read-back.
        val expectedHashes = expected.mapValues { (_, item) -> analysisSha256(item.file) }
        val expectedSizes = expected.mapValues { (_, item) -> item.file.length() }
        // When the items include evidence_manifest.json, every file it lists must match the
        // current hash (case-insensitive) and size. A listed path not among the items has a null
        // hash and fails, and a missing "bytes" field reads as -1, which no file length equals.
        expected["evidence_manifest.json"]?.let { manifest ->
            val files = jacksonObjectMapper().readTree(manifest.file).path("files")
            files.forEach { entry ->
                val path = safeAnalysisArchivePath(entry.path("path").asText())
                require(expectedHashes[path].equals(entry.path("sha256").asText(), ignoreCase = true) &&
                    expectedSizes[path] == entry.path("bytes").asLong(-1L)) {
                    "Evidence changed before ZIP creation: $path"
                }
            }
        }
        // Writing happens only after the inputs have passed the manifest check.
        writeAnalysisEvidenceArchiveContents(staged, items, password)
        val passwordChars = password?.toCharArray()
        try {
            // The staged file is reopened with the same password so zip4j can decrypt encrypted
            // entries for verification.
            ZipFile(staged, passwordChars).use { zip ->
                val written = zip.fileHeaders
                // Set equality fails on both missing and extra entries.
                require(written.map { it.fileName }.toSet() == expected.keys) {
                    "Written ZIP inventory differs from the requested evidence."
                }
                written.forEach { entry ->
                    require(entry.uncompressedSize == expectedSizes.getValue(entry.fileName)) {
                        "Written ZIP size differs for ${entry.fileName}."
                    }
                    // Each entry is fully decompressed and hashed, which checks the stored bytes
                    // and not just the header metadata.
                    val digest = MessageDigest.getInstance("SHA-256")
                    zip.getInputStream(entry).use { input ->
                        val buffer = ByteArray(128 * 1024)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            digest.update(buffer, 0, count)
                        }
                    }
                    // Formatted exactly as in analysisSha256, so a plain string comparison is
                    // valid.
                    val written = digest.digest().joinToString("") { "%02x".format(it) }
                    require(written == expectedHashes.getValue(entry.fileName)) {
                        "Written ZIP content differs for ${entry.fileName}."
                    }
                }
            }
        } finally {
            // Clears this copy of the password even when verification throws.
            passwordChars?.fill('\u0000')
        }
        // REPLACE_EXISTING lets a rerun overwrite an earlier archive in one step.
        Files.move(staged.toPath(), archive.toPath(), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING)
    } finally {
        // After a successful move the staged file no longer exists, so this only removes leftovers
        // from failed runs.
        if (staged.exists()) {
            staged.delete()
        }
    }
}

/**
 * A null password selects java.util.zip; any other value selects zip4j with per-entry AES-256
 * encryption. Both branches write items in the order given.
 */
private fun writeAnalysisEvidenceArchiveContents(
    archive: File,
    items: List<AnalysisEvidenceArchiveItem>,
    password: String?,
) {
    if (password == null) {
        ZipOutputStream(BufferedOutputStream(FileOutputStream(archive))).use { zip ->
            zip.setLevel(6)
            items.forEach { item ->
                zip.putNextEntry(ZipEntry(safeAnalysisArchivePath(item.path)).apply { time = 0L })
                BufferedInputStream(FileInputStream(item.file)).use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        }
    } else {
        // The char array passed to zip4j is zeroed in the finally block once the stream is closed.
        val passwordChars = password.toCharArray()
        try {
            net.lingala.zip4j.io.outputstream.ZipOutputStream(
                BufferedOutputStream(FileOutputStream(archive)), passwordChars,
            ).use { zip ->
                items.forEach { item ->
                    val parameters = ZipParameters().apply {
                        fileNameInZip = safeAnalysisArchivePath(item.path)
                        isEncryptFiles = true
                        encryptionMethod = EncryptionMethod.AES
                        aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                        compressionMethod = CompressionMethod.DEFLATE
                        compressionLevel = CompressionLevel.NORMAL
                    }
                    zip.putNextEntry(parameters)
                    BufferedInputStream(FileInputStream(item.file)).use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        } finally {
            passwordChars.fill('\u0000')
        }
    }
}

/**
 * Builds one of three prompts. With no archives and no indexes it asks to diagnose the collection.
 * With configurationOnly it asks to validate bitcodeTransforms; otherwise it asks to align the
 * analyzer and report. All inputs are de-duplicated and sorted so the text is stable.
 */
internal fun renderAnalysisEvidenceSuggestedPrompt(
    archivePaths: List<String>,
    evidenceDirectories: List<File>,
    activityProjectPaths: List<String>,
    configurationOnly: Boolean,
    logPaths: List<String> = emptyList(),
): String = buildString {
    appendLine()
    appendLine(
        if (configurationOnly) {
            "You can provide the following prompt to codex to validate the bitcodeTransforms:"
        } else {
            "You can provide the following prompt to codex to align the analyzer results and generated report:"
        },
    )
    val archives = archivePaths.distinct().sorted()
    // Only directories that actually contain review_evidence_index.json count. Canonical paths
    // merge the same index reached through different paths.
    val indexes = evidenceDirectories.asSequence()
        .map { it.resolve("review_evidence_index.json") }
        .filter(File::isFile)
        .map { it.canonicalPath }
        .distinct()
        .sorted().toList()
    // For example, [":b", ":a", ":a"] becomes "`:a`, `:b`", using joinToString's default ", "
    // separator.
    val activities = activityProjectPaths.distinct().sorted().joinToString { "`$it`" }
    val logs = logPaths.distinct().sorted()
    val logEvidence = if (logs.isEmpty()) {
        "Log files: unavailable (analysis log capture did not start)."
    } else {
        "Log files: ${logs.joinToString { "`$it`" }}."
    }
    if (archives.isEmpty() && indexes.isEmpty()) {
        append(
            "Use \$stig:source-analysis to diagnose why stigCheckAnalysis collected no usable evidence",
        )
        if (activities.isNotEmpty()) append(" for $activities")
        append(". Report the first collection failure and repair it before ")
        appendLine(
            if (configurationOnly) "validating transforms." else "aligning analyzer and report outputs.",
        )
        append(logEvidence)
        // The early return leaves logEvidence as the last text, with no trailing newline.
        return@buildString
    }
    if (configurationOnly) {
        append(
            "Use \$stig:source-analysis to validate and repair every bitcodeTransforms rule",
        )
        if (activities.isNotEmpty()) append(" selected by $activities")
    } else {
        append("Use \$stig:source-analysis to audit and align the analyzer results and generated report")
        if (activities.isNotEmpty()) append(" for $activities")
    }
    appendLine(".")
    // When both exist, ZIPs are listed instead of local indexes.
    if (archives.isNotEmpty()) {
        appendLine("Evidence ZIPs: ${archives.joinToString { "`$it`" }}.")
    } else {
        appendLine("Local evidence indexes: ${indexes.joinToString { "`$it`" }}.")
    }
    appendLine(logEvidence)
    if (!configurationOnly) {
        append(
            "Audit collection status and evidence identity first. Reuse configuration reviews whose rules, ",
        )
        append(
            "original llvm/full/module.ll, P5 inputs and activity assumptions still match; revisit changed or incomplete reviews. ",
        )
        append(
            "Complete both per-sink tables for expected propagation and cascading faults, including healthy and ",
        )
        append("negative sinks and their source contributors. Compare full LLVM, P3, P5 and the selected P6 module ")
        append("with analyzer JSON, then P7/report data and actual HTML. Identify the first differing producer. ")
        append("Report missing or stale stages explicitly; a successful collector does not establish alignment. ")
        append("Repair only within the authorized repository scope, and obtain acceptance before recording known gaps.")
        // The alignment prompt ends here; everything below is only for configurationOnly.
        return@buildString
    }
    append(
        "Audit the evidence first, then review the shared project registry definitions and activity use(...) entries ",
    )
    append(
        "against the complete initial llvm/full/module.ll and the configured sinks/lifecycle. Resolve that logical ",
    )
    append(
        "LLVM path through the collection manifest; use it as the primary reference for original behavior. Validate ",
    )
    append("P5 behavior against it; original source is only a secondary cross-check. Preserve the file-level ")
    append("softwareUnderAnalysis boundary: do not import individual original functions from excluded files. ")
    append("Show the proposed Kotlin rule or C/C++ code for each used function and global before editing. ")
    append("Prefer simple field/this/parameter/return transfers. Inspect Kotlin helper implementations; do not add ")
    append("models duplicating C/C++ algorithms. When transfers are insufficient, use clear STIG-project-owned stubs ")
    append("under stubs/<component-or-repository>/src/<original-relative-path> or the established equivalent. ")
    append("State exactly whether the rule or stub is incorrect, what changes, and what remains unchanged. ")
    append("Ask only for missing behavior choices. Apply repairs, validate fresh P5 evidence, ")
    append("and report remaining blockers. ")
    append(
        "This collection is configuration-only. Report rule categories and review-status totals for only the ",
    )
    append("selected activity rules. Complete the expected-propagation and cascading-fault tables with one row per ")
    append("logical sink and Full LLVM, P3 LLVM and P5 LLVM columns. After configuration alignment succeeds, propose ")
    append("the exact activity stigCheckAnalysis --zip command and any source-synchronization steps for full analysis ")
    append("and subsequent analyzer/report alignment. Keep execution here focused on configuration and P5 validation.")
}

/**
 * Lists each archive with its size and protection label, followed by a total. Git commands are
 * added only when a working directory is given and every archive lies inside it. With zip export
 * off, or no archives, a single status line follows the heading.
 */
internal fun renderAnalysisEvidenceArchiveSummary(
    heading: String,
    archivePaths: List<String>,
    zipRequested: Boolean,
    passwordProtected: Boolean,
    gitWorkingDirectory: File? = null,
    gitCommitMessage: String = "Add analysis evidence",
): String = buildString {
    appendLine(heading)
    if (!zipRequested) {
        append("ZIP export: disabled; rerun with --zip to export the selected modules.")
        return@buildString
    }
    // Paths are de-duplicated and sorted, so repeated activity reports do not double the total.
    val archives = archivePaths.distinct().sorted().map(::File)
    if (archives.isEmpty()) {
        append("ZIP export: requested, but no applicable activity produced an archive.")
        return@buildString
    }
    archives.forEach { archive ->
        appendLine(
            "- ${archive.absolutePath} (${archive.length()} bytes; ${formatAnalysisArchiveMiB(archive.length())}, ${analysisArchiveProtectionLabel(passwordProtected)})",
        )
    }
    val totalBytes = archives.sumOf(File::length)
    appendLine("Total: $totalBytes bytes; ${formatAnalysisArchiveMiB(totalBytes)}")
    appendLine("STIG did not stage, commit, or push these files.")
    if (gitWorkingDirectory == null) return@buildString
    val root = gitWorkingDirectory.toPath().toAbsolutePath().normalize()
    // Git commands are only suggested when every archive lies inside the working directory.
    if (!archives.all { it.toPath().toAbsolutePath().normalize().startsWith(root) }) return@buildString
    appendLine()
    appendLine("You can add the generated ZIPs to Git with:")
    // -f adds files even if they are ignored, and -- stops a path beginning with '-' from being
    // read as an option.
    appendLine("git add -f -- \\")
    archives.forEachIndexed { index, archive ->
        append("  ")
        append(analysisGitShellArgument(analysisGitPath(archive, gitWorkingDirectory)))
        // Each path except the last ends with a shell line continuation.
        if (index != archives.lastIndex) append(" \\")
        appendLine()
    }
    appendLine()
    appendLine("git diff --cached --stat")
    appendLine("git commit -m \"$gitCommitMessage\"")
    append("git push")
}

/**
 * Returns the archive path relative to the working directory with '/' separators, falling back to
 * the absolute path when it lies outside.
 */
private fun analysisGitPath(archive: File, workingDirectory: File): String {
    val root = workingDirectory.toPath().toAbsolutePath().normalize()
    val absolute = archive.toPath().toAbsolutePath().normalize()
    val relative = if (absolute.startsWith(root)) root.relativize(absolute).toString() else absolute.toString()
    return relative.replace(File.separatorChar, '/')
}

/**
 * Values made only of these characters pass unquoted. Anything else is single-quoted, with each '
 * written as '"'"'; for example, it's.zip becomes 'it'"'"'s.zip'.
 */
private fun analysisGitShellArgument(value: String): String =
    if (Regex("[A-Za-z0-9_@%+=:,./-]+").matches(value)) value else "'${value.replace("'", "'\"'\"'")}'"

/**
 * The encryption label matches the AES-256 mode that writeAnalysisEvidenceArchiveContents uses for
 * password-protected archives.
 */
internal fun Task.reportCreatedAnalysisEvidenceArchive(archive: File, passwordProtected: Boolean) {
    stigReporter.lifecycle(
        StigLogEvent.ARTIFACT,
        "archive={} size={} encryption={}",
        archive.absolutePath,
        formatAnalysisArchiveMiB(archive.length()),
        if (passwordProtected) "AES-256" else "none",
    )
}

internal fun analysisArchiveProtectionLabel(passwordProtected: Boolean): String =
    if (passwordProtected) "AES-256 encrypted" else "unencrypted"

/**
 * Locale.ROOT keeps '.' as the decimal separator. For example, 1,572,864 bytes formats as "1.500
 * MiB".
 */
internal fun formatAnalysisArchiveMiB(bytes: Long): String =
    String.format(Locale.ROOT, "%.3f MiB", bytes / 1_048_576.0)

/**
 * Rejects paths starting with '/', '\\' or a drive letter such as "C:", then converts '\\' to '/'.
 * Every segment must be non-blank and neither "." nor "..". For example, "a\\b.txt" becomes
 * "a/b.txt", while "a//b", "a/" and "a/../b" all fail.
 */
internal fun safeAnalysisArchivePath(raw: String): String {
    require(!raw.startsWith('/') && !raw.startsWith('\\') && !Regex("^[A-Za-z]:").containsMatchIn(raw)) {
        "Archive paths must be relative: '$raw'"
    }
    val normalized = raw.replace('\\', '/')
    require(normalized.isNotBlank() && normalized.split('/').all { segment ->
        segment.isNotBlank() && segment != "." && segment != ".." }) { "Unsafe archive path: '$raw'" }
    return normalized
}

internal fun analysisEvidenceProducer(version: String): Map<String, Any?> = mapOf(
    "name" to "STIG",
    "version" to version,
    "buildIdentity" to stigBuildIdentity,
)

/** [analysisSha256] of this file. */
@JvmName("analysisSha256Of")
internal fun File.analysisSha256(): String = analysisSha256(this)

/**
 * Streams the file through an 8 KiB buffer and returns 64 lowercase hex characters.
 */
internal fun analysisSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    BufferedInputStream(FileInputStream(file)).use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/**
 * The first matching branch wins, so order matters. "source/x.ll" is classed as "source", never
 * "llvm-ir". "analysis/m.bc" becomes "llvm-bitcode" because the .bc test comes before the
 * analysis/ prefix. Native artifacts are matched before the broader compilation/ provenance rule.
 */
internal fun analysisEvidenceCategory(item: AnalysisEvidenceArchiveItem): String = when {
    item.path.startsWith("compilation/libraries/artifacts/") -> "native-binary"
    item.path.startsWith("compilation/libraries/sources/") -> analysisSourceDependencyKind(item.path) ?: "source"
    item.path.startsWith("source/") -> analysisSourceDependencyKind(item.path) ?: "source"
    item.path.endsWith(".bc") -> "llvm-bitcode"
    item.path.endsWith(".ll") -> "llvm-ir"
    item.path.startsWith("analysis/") -> "analyzer-result"
    item.path.startsWith("intermediate/") -> "intermediate-analysis"
    item.path.startsWith("configuration/") || item.path.startsWith("interface/") || item.path.startsWith("run-plan/") -> "configuration"
    item.path.startsWith("compilation/") || item.path.startsWith("transforms/") -> "provenance"
    item.path.startsWith("specification/") -> "generated-source"
    // Harness files with a recognized source or header extension count as generated source; all
    // other harness files count as configuration.
    item.path.startsWith("harness/") && analysisSourceDependencyKind(item.path) != null -> "generated-source"
    item.path.startsWith("harness/") -> "configuration"
    item.path.startsWith("report/") -> "generated-report"
    else -> "evidence-index"
}

/**
 * The extension is compared in lowercase, so "X.CPP" and "boot.S" both count as source. A file
 * without a listed extension gives null.
 */
internal fun analysisSourceDependencyKind(path: String): String? = when (File(path).extension.lowercase()) {
    "c", "cc", "cpp", "cxx", "m", "mm", "s", "asm", "proto" -> "source"
    "h", "hh", "hpp", "hxx", "inc", "inl", "ipp", "tcc", "def" -> "header"
    else -> null
}

/**
 * Both slashes are required, so "third_party/include/vector" matches but "include/vector" does
 * not.
 */
internal fun looksLikeExtensionlessAnalysisHeader(path: String): Boolean {
    val normalized = path.replace('\\', '/')
    return File(normalized).extension.isBlank() && ("/include/" in normalized || "/headers/" in normalized)
}

/**
 * Stderr is merged into stdout, and output is read fully before waitFor so a full pipe cannot
 * stall git. Any exception, non-zero exit or blank output yields null.
 */
private fun analysisGitOutput(directory: File, vararg arguments: String): String? = runCatching {
    val process = ProcessBuilder(listOf("git", "-C", directory.absolutePath, *arguments))
        .redirectErrorStream(true)
        .start()
    val output = process.inputStream.bufferedReader().readText().trim()
    if (process.waitFor() == 0 && output.isNotBlank()) output else null
}.getOrNull()

/**
 * Kotlin's toByteArray() encodes as UTF-8. Only the first 8 digest bytes are kept, giving a
 * 16-character hex string.
 */
internal fun analysisSha256Text(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
