/*
 * Bundles a raw statement string, a node id and a next index into one value.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class ParsedNodeRecord(
    val statementRaw: String,
    val nodeId: String,
    val nextIndex: Int,
)
