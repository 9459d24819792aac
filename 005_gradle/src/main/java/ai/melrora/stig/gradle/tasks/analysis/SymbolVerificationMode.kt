/*
 * Names two modes of symbol verification, with no behavior of their own.
 */
package ai.melrora.stig.gradle.tasks.analysis

enum class SymbolVerificationMode {
    CHECK_DISCOVERED_SYMBOLS,
    CHECK_ALL_UNDEFINED_SYMBOLS,
}
