/*
 * Enumerates five symbol categories as plain constants with no behavior.
 */
package ai.melrora.stig.gradle.support

/**
 * Normalized symbol classes.
 */
enum class SymbolCategory {
    CONFIGURED_IGNORE,
    PHASAR_MODELED,
    CXX_ABI_RUNTIME,
    POSIX_RUNTIME,
    CXX_STDLIB,
}
