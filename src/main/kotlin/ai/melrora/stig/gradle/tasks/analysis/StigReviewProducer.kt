package ai.melrora.stig.gradle.tasks.analysis

/** The tool that wrote a review: STIG at [stigVersion]. */
data class StigReviewProducer(val name: String = "STIG", val stigVersion: String = "")
