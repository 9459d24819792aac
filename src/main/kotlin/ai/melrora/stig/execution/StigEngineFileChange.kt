/*
 * One changed input: its path, change kind, file type and property.
 */
package ai.melrora.stig.execution

data class StigEngineFileChange(
    val path: String,
    val change: String,
    val fileType: String,
    val property: String = "",
)
