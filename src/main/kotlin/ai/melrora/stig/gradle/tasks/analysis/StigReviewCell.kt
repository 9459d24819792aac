package ai.melrora.stig.gradle.tasks.analysis

/** Value carried by one STIG Viewer cell, tied to its evidence fingerprint. */
data class StigReviewCell(
    val column: String, val text: String, val evidenceFingerprint: String
)
