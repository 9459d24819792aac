/*
 * Parses user text into a placement option and maps it by name onto the engine's matching enum.
 */
package ai.melrora.stig.gradle

enum class ViewpointsPlacement {
  DIRECT,
  STIG_SUBDIR;

  fun toEngine(): ai.melrora.stig.engine.commands.common.ViewpointsPlacement =
    ai.melrora.stig.engine.commands.common.ViewpointsPlacement.valueOf(name)

  companion object {
    fun parse(raw: String): ViewpointsPlacement {
      // For example, " stig-subdir " becomes STIG_SUBDIR; unmatched input throws, listing the
      // lowercase names.
      val normalized = raw.trim().replace('-', '_').uppercase()
      return entries.firstOrNull { it.name == normalized }
        ?: throw IllegalArgumentException("Unknown placement='$raw'. Supported values: ${entries.joinToString { it.name.lowercase() }}")
    }
  }
}
