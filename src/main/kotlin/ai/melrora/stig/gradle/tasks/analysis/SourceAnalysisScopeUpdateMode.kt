/*
 * Selects how the source-analysis scope is updated, parsed from user-supplied text.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.GradleException

/**
 * Update mode for the source-analysis scope.
 */
enum class SourceAnalysisScopeUpdateMode {
    CREATE_MISSING,
    UPDATE;

    companion object {
        /**
         * Matching trims the input, maps '-' to '_' and upper-cases it, so " create-missing "
         * yields CREATE_MISSING; any other text throws GradleException.
         */
        fun parse(raw: String): SourceAnalysisScopeUpdateMode =
            entries.firstOrNull { it.name == raw.trim().replace('-', '_').uppercase() }
                ?: throw GradleException(
                    "Unknown source-scope update mode '$raw'; expected CREATE_MISSING or UPDATE",
                )
    }
}
