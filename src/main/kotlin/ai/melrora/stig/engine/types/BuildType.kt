/*
 * Parses raw text into one of three build systems after trimming, uppercasing and turning hyphens
 * into underscores; unknown text throws StigInputException naming the lowercase options.
 */
package ai.melrora.stig.engine.types

import ai.melrora.stig.engine.StigInputException

enum class BuildType {
    BAZEL,
    CMAKELISTS,
    BUILDSTREAM;

    companion object {
        fun parse(raw: String): BuildType {
            val normalized = raw.trim().replace('-', '_').uppercase()
            return entries.firstOrNull { it.name == normalized }
                ?: throw StigInputException(
                    "Unknown buildType='$raw'. Supported values: ${entries.joinToString { it.name.lowercase() }}"
                )
        }
    }
}
