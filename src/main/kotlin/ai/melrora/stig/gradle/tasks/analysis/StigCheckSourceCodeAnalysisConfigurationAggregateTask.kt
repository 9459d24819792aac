/*
 * Builds and checks evidence references for source-code-analysis reviews, where each reference
 * pairs a project-relative path with the SHA-256 of the file's bytes. evidenceReference creates a
 * reference from a file. validateEvidenceReferences later resolves each declared path against the
 * project root again and recomputes the hash, so evidence that moved, escaped the project or
 * changed fails the build.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.GradleException
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

const val SOURCE_ANALYSIS_REVIEW_SCHEMA_VERSION = 1

const val SOURCE_ANALYSIS_PROJECT_REVIEW_SCHEMA =
    "ai.melrora.stig/source-code-analysis-review"

const val SOURCE_ANALYSIS_ACTIVITY_REVIEW_SCHEMA =
    "ai.melrora.stig/source-code-analysis-activity-review"

fun evidenceReference(
    projectRoot: File,
    file: File,
    mediaType: String = "application/json",
): StigEvidenceReference {
    // Canonical paths resolve symlinks and .. segments before the containment check, and
    // Path.startsWith compares whole components, so root /p does not contain /p2/x.
    val canonicalRoot = projectRoot.canonicalFile.toPath()
    val canonicalFile = file.canonicalFile.toPath()
    if (!canonicalFile.startsWith(canonicalRoot)) {
        throw GradleException("Review evidence must be inside the consumer project: $canonicalFile (root $canonicalRoot).")
    }
    return StigEvidenceReference(
        path = canonicalRoot.relativize(canonicalFile).joinToString("/"),
        sha256 = sha256(canonicalFile),
        mediaType = mediaType,
    )
}

fun sha256(file: Path): String {
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(file).buffered().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters; the comparison against
    // declared hashes below is case-sensitive.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun validateEvidenceReferences(
    projectRoot: File,
    activityReviewFile: File,
    evidence: List<StigEvidenceReference>,
) {
    val canonicalRoot = projectRoot.canonicalFile.toPath()
    for (reference in evidence) {
        if (reference.path.isBlank()) {
            throw GradleException("Activity review ${activityReviewFile.absolutePath} contains a blank evidence path.")
        }
        val declaredPath = Path.of(reference.path)
        if (declaredPath.isAbsolute) {
            throw GradleException(
                "Activity review ${activityReviewFile.absolutePath} contains an absolute " +
                    "evidence path: ${reference.path}",
            )
        }
        // A declared path like ../x.json normalizes to a sibling of the root and is rejected
        // below; existence is checked before hashing so sha256 is never asked to open a missing
        // file.
        val resolved = canonicalRoot.resolve(declaredPath).normalize().toFile().canonicalFile.toPath()
        if (!resolved.startsWith(canonicalRoot)) {
            throw GradleException(
                "Activity review evidence must stay inside the consumer project: ${reference.path} " +
                    "(review ${activityReviewFile.absolutePath}).",
            )
        }
        if (!Files.isRegularFile(resolved)) {
            throw GradleException(
                "Activity review evidence does not exist: ${reference.path} " +
                    "(review ${activityReviewFile.absolutePath}).",
            )
        }
        val actualHash = sha256(resolved)
        if (reference.sha256 != actualHash) {
            throw GradleException(
                "Activity review evidence hash mismatch for ${reference.path}: " +
                    "declared=${reference.sha256}, actual=$actualHash " +
                    "(review ${activityReviewFile.absolutePath}).",
            )
        }
    }
}
