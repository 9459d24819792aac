/*
 * Three configuration states for a missing symbol, each with a display label and a camel-case
 * summary key.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal enum class MissingSymbolConfigurationState(val label: String, val summaryName: String) {
    NOT_CONFIGURED("NOT CONFIGURED", "notConfigured"),
    CONFIGURED_NOT_USED("CONFIGURED BUT NOT USED", "configuredNotUsed"),
    CONFIGURED_AND_USED("CONFIGURED AND USED BUT UNRESOLVED", "configuredAndUsedButUnresolved"),
}
