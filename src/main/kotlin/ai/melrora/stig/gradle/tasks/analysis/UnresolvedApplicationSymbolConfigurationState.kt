/*
 * Names the three configuration states an unresolved application symbol can be in.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal enum class UnresolvedApplicationSymbolConfigurationState {
    NOT_CONFIGURED,
    CONFIGURED_NOT_USED,
    CONFIGURED_AND_USED,
}
