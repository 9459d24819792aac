/*
 * Holds one parsed node statement, its id, and a following index.
 */
package ai.melrora.stig.gradle.tasks

private data class ParsedNodeRecord(
    val statementRaw: String,
    val nodeId: String,
    val nextIndex: Int,
)
