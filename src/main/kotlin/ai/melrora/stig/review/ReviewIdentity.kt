package ai.melrora.stig.review

import ai.melrora.stig.problems.StigProblemRecord
import java.security.MessageDigest

/**
 * Stable keys that let a review match a finding, or the model element it is about, across runs: a finding is the
 * same finding when its project, problem id and subject are, wherever its message or line moved.
 */
object ReviewIdentity {
    /** The key of the finding [record] reports. */
    fun problemKey(record: StigProblemRecord): String =
        key("stigReviewFinding/v1", record.projectPath, record.problemId, record.subjectId)

    /** The key of the reviewed model element [entityId]. */
    fun targetKey(entityId: String): String = key("stigReviewTarget/v1", entityId.trim())

    /** The lower-case hex SHA-256 of [bytes]. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The parts are joined with NUL, which none of them holds, so different splits never give the same key. */
    private fun key(vararg parts: String): String = sha256(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
}
