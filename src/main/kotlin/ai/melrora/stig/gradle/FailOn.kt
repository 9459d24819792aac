/*
 * Parses the fail-on threshold from user text and maps it to the engine's enum by constant name;
 * unknown text throws IllegalArgumentException listing the lowercase choices.
 */
package ai.melrora.stig.gradle

import ai.melrora.stig.engine.commands.common.FailOn as EngineFailOn

enum class FailOn {
    ERROR,
    WARNING,
    NONE;

    companion object {
        /**
         * Parse a user-provided value into FailOn.
         *
         * Accepted values (case-insensitive): error|warning|none
         */
        fun parse(raw: String): FailOn {
            val normalized = raw
                .trim()
                .replace('-', '_')
                .uppercase()

            return FailOn.entries.firstOrNull { it.name == normalized }
                ?: throw IllegalArgumentException(
                    "Unknown failOn='$raw'. Supported values: ${FailOn.entries.joinToString { it.name.lowercase() }}"
                )
        }
    }

    /**
     * valueOf throws if the engine enum has no constant with the same name.
     */
    fun toEngine(): EngineFailOn = EngineFailOn.valueOf(name)
}
