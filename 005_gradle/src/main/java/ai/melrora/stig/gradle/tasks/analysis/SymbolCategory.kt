/*
 * Names four categories a symbol can be sorted into, with no attached behavior.
 */
package ai.melrora.stig.gradle.tasks.analysis

enum class SymbolCategory {
    PHASAR_MODELED,
    CXX_ABI_RUNTIME,
    POSIX_RUNTIME,
    CXX_STDLIB,
}
