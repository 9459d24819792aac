/*
 * Declares two plain enum constants with no fields or methods.
 */
package ai.melrora.stig.gradle.support

/**
 * Effective verification mode.
 */
enum class SymbolVerificationMode {
    CHECK_REQUIRED_ANALYZER_SYMBOLS,
    CHECK_ALL_UNDEFINED_SYMBOLS,
}
