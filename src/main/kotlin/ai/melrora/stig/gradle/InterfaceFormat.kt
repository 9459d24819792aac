package ai.melrora.stig.gradle

import ai.melrora.stig.engine.InterfaceFormat as EngineInterfaceFormat

/**
 * Supported interface export formats.
 *
 * This is a Gradle-facing wrapper over the engine's [EngineInterfaceFormat].
 */
enum class InterfaceFormat {
    JSON,
    YAML,
    SYML,
    CSV,
    XLS,
    XLSX,
    XML;

    companion object {
        /**
         * Parse a user-provided value into [InterfaceFormat].
         *
         * Accepted values (case-insensitive): json|yaml|syml|csv|xls|xlsx|xml
         */
        fun parse(raw: String): InterfaceFormat {
            // The name must match exactly after normalization, so "xls" and "xlsx" stay distinct
            // and a prefix such as "xl" is rejected.
            val normalized = raw
                .trim()
                .replace('-', '_')
                .uppercase()

            return InterfaceFormat.entries.firstOrNull { it.name == normalized }
                ?: throw IllegalArgumentException(
                    "Unknown interfaceFormat='$raw'. Supported values: ${InterfaceFormat.entries.joinToString { it.name.lowercase() }}"
                )
        }
    }

    /**
     * A constant added here without a same-named constant in the engine enum fails only at
     * conversion time.
     */
    fun toEngine(): EngineInterfaceFormat = EngineInterfaceFormat.valueOf(name)
}
