/*
 * Describes a named endpoint; the name defaults to empty and other fields to null.
 */
package ai.melrora.stig.gradle.tasks.support

data class StigAnalysisEndpoint(
    val name: String = "",
    val ret: Boolean? = null,
    val params: List<Int>? = null,
    val asil: String? = null,
)
