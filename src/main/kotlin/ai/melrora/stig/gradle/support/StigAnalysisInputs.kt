package ai.melrora.stig.gradle.support

/**
 * Build-time analysis inputs file listing entry points and source and sink endpoints.
 */
data class StigAnalysisInputs(
    val schema: String? = null,
    val entryPoints: List<String>? = null,
    val sources: List<StigAnalysisEndpoint>? = null,
    val sinks: List<StigAnalysisEndpoint>? = null,
)
