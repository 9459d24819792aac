package ai.melrora.stig.gradle.support

/**
 * One source/sink endpoint definition in the analysis inputs file.
 */
data class StigAnalysisEndpoint(
    val name: String = "",
    val ret: Boolean? = null,
    val params: List<Int>? = null,
    val asil: String? = null,
)
