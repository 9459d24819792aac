/*
 * Turns user-supplied docs format text into one of three values and converts each to the engine's
 * enum by constant name, so these names must match the engine's.
 */
package ai.melrora.stig.gradle

import ai.melrora.stig.engine.commands.common.DocsFormat as EngineDocsFormat

/**
 * Gradle wrapper: supported docs output formats.
 */
enum class DocsFormat {
    MKDOCS,
    WRITERSIDE,
    DOKKA;

    companion object {
        fun parse(raw: String): DocsFormat {
            // Example: " Dokka " trims and uppercases to DOKKA; any hyphen becomes an underscore.
            val normalized = raw
                .trim()
                .replace('-', '_')
                .uppercase()

            return entries
                .firstOrNull { it.name == normalized }
                ?: throw IllegalArgumentException(
                    "Unknown format='$raw'. Supported values: ${entries.joinToString { it.name.lowercase() }}"
                )
        }
    }

    fun toEngine(): EngineDocsFormat = EngineDocsFormat.valueOf(name)
}
