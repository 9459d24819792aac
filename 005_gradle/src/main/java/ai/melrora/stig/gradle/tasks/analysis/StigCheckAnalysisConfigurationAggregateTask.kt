package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.GradleException
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

internal const val SOURCE_ANALYSIS_PROJECT_REVIEW_SCHEMA = "ai.melrora.stig/source-code-analysis-review"

internal const val SOURCE_ANALYSIS_ACTIVITY_REVIEW_SCHEMA =
    "ai.melrora.stig/source-code-analysis-activity-review"

internal const val SOURCE_ANALYSIS_REVIEW_SCHEMA_VERSION = 1

internal fun evidenceReference(
    projectRoot: File,
    file: File,
    mediaType: String = "application/json",
): StigEvidenceReference {
    val root = projectRoot.canonicalFile.toPath()
    val canonical = file.canonicalFile.toPath()
    // Path.startsWith compares whole name elements, so "/proj-x" is not inside "/proj". Canonical
    // paths resolve ".." and symlinks first.
    if (!canonical.startsWith(root)) {
        throw GradleException("Review evidence must be inside the consumer project: $canonical (root $root).")
    }
    // The stored path always uses "/" whatever the platform separator is, for example
    // "build/stig/review.json".
    return StigEvidenceReference(
        path = root.relativize(canonical).joinToString("/"),
        sha256 = sha256(canonical),
        mediaType = mediaType,
    )
}

internal fun sha256(file: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(file).buffered().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var read: Int
        // read returns -1 at end of stream. A read of 0 bytes adds nothing to the digest.
        while (input.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read)
    }
    // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun validateEvidenceReferences(
    projectRoot: File,
    activityReviewFile: File,
    references: List<StigEvidenceReference>,
) {
    val canonicalRoot = projectRoot.canonicalFile.toPath()
    // The first bad reference throws, and later references are not checked.
    references.forEach { reference ->
        if (reference.path.isBlank()) {
            throw GradleException(
                "Activity review ${activityReviewFile.absolutePath} contains a blank evidence path.",
            )
        }
        val declaredPath = Path.of(reference.path)
        // This is checked before resolve, because Path.resolve returns an absolute argument
        // unchanged and would bypass the root.
        if (declaredPath.isAbsolute) {
            throw GradleException(
                "Activity review ${activityReviewFile.absolutePath} contains an absolute evidence path: ${reference.path}",
            )
        }
        // Canonicalizing after resolve catches "../" segments and symlinks that lead outside the
        // root.
        val evidencePath = canonicalRoot.resolve(declaredPath).normalize().toFile().canonicalFile.toPath()
        if (!evidencePath.startsWith(canonicalRoot)) {
            throw GradleException(
                "Activity review evidence must stay inside the consumer project: ${reference.path} (review ${activityReviewFile.absolutePath}).",
            )
        }
        if (!Files.isRegularFile(evidencePath)) {
            throw GradleException(
                "Activity review evidence does not exist: ${reference.path} (review ${activityReviewFile.absolutePath}).",
            )
        }
        val actualHash = sha256(evidencePath)
        // This is an exact string match, so a declared hash in uppercase hex fails.
        if (reference.sha256 != actualHash) {
            throw GradleException(
                "Activity review evidence hash mismatch for ${reference.path}: declared=${reference.sha256}, actual=$actualHash (review ${activityReviewFile.absolutePath}).",
            )
        }
    }
}
