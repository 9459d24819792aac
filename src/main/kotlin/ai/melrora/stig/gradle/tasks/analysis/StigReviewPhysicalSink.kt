package ai.melrora.stig.gradle.tasks.analysis

/** One exact field-to-physical-sink case. */
data class StigReviewPhysicalSink(
    val id: String, val calleeSymbol: String, val leaked: Boolean?,
    val factLabels: List<String>
)
