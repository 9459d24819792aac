/*
 * Groups the schema, entry points, and source and sink endpoints, each defaulting to null.
 */
package ai.melrora.stig.gradle.tasks.support

internal data class StigAnalysisInputs(
    val schema: String? = null,
    val entryPoints: List<String>? = null,
    val sources: List<StigAnalysisEndpoint>? = null,
    val sinks: List<StigAnalysisEndpoint>? = null,
)
