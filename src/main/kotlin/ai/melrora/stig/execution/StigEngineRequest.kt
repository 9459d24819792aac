/*
 * Everything the engine needs for one task run, as serialized by StigEngineProtocol.
 */
package ai.melrora.stig.execution

data class StigEngineRequest(
    val taskPath: String,
    val incremental: Boolean,
    val parameters: Map<String, String>,
    val changes: List<StigEngineFileChange>,
)
