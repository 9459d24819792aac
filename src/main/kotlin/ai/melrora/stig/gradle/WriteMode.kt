/*
 * Parses user text into a write mode, then converts it by name to the engine's enum.
 */
package ai.melrora.stig.gradle

enum class WriteMode {
  CREATE_MISSING,
  OVERWRITE,
  FAIL_IF_EXISTS;

  /**
   * valueOf throws IllegalArgumentException if the engine enum lacks an entry with the same name.
   */
  fun toEngine(): ai.melrora.stig.engine.commands.common.WriteMode =
    ai.melrora.stig.engine.commands.common.WriteMode.valueOf(name)

  companion object {
    fun parse(raw: String): WriteMode {
      val normalized = raw.trim().replace('-', '_').uppercase()
      return entries.firstOrNull { it.name == normalized }
        ?: throw IllegalArgumentException("Unknown mode='$raw'. Supported values: ${entries.joinToString { it.name.lowercase() }}")
    }
  }
}
