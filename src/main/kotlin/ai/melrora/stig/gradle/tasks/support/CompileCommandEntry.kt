/*
 * One compile-command record whose four fields all default to null.
 */
package ai.melrora.stig.gradle.tasks.support

internal data class CompileCommandEntry(
    val directory: String? = null,
    val file: String? = null,
    val arguments: List<String>? = null,
    val command: String? = null,
)
