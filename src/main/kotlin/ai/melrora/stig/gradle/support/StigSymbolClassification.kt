/*
 * Sorts a symbol into a runtime or library category by checking its demangled and mangled names
 * against fixed sets and prefixes.
 */
package ai.melrora.stig.gradle.support

private val PHASAR_MODELED_SYMBOLS = setOf(
    "memcpy",
    "memmove",
    "memset",
    "memcmp",
    "malloc",
    "calloc",
    "realloc",
    "free",
    "operator new(unsigned long)",
    "operator new[](unsigned long)",
    "operator delete(void*)",
    "operator delete[](void*)",
    "operator delete(void*, unsigned long)",
)

private val CXX_ABI_PREFIXES = listOf(
    "__cxa_",
    "__gxx_personality",
    "__dso_handle",
    "__libc_single_threaded",
)

private val CXX_ABI_MANGLED_PREFIXES = listOf(
    "_ZTVN10__cxxabiv1", // vtable for __cxxabiv1::*
    "_ZTIN10__cxxabiv1", // typeinfo for __cxxabiv1::*
)

private val POSIX_SYMBOLS = setOf(
    "pthread_self",
    "pthread_mutex_lock",
    "pthread_mutex_unlock",
    "pthread_getcpuclockid",
    "clock_gettime",
    "bcmp",
    "amp_isinff",
    "amp_isnanf",
    "feclearexcept",
    "fegetexceptflag",
    "fesetexceptflag",
    "fetestexcept",
    "feenableexcept",
    "fedisableexcept",
    "fegetexcept",
)

/**
 * Checks run in order and the first match wins, so a name in the modeled set never reaches the
 * later checks. A null mangled name only skips the mangled-prefix check.
 * "std::vector<int>::push_back" and "typeinfo for std::exception" both give CXX_STDLIB. A name
 * matching no rule returns null.
 */
internal fun classifySymbol(demangled: String, mangled: String?): SymbolCategory? {
    if (demangled in PHASAR_MODELED_SYMBOLS) return SymbolCategory.PHASAR_MODELED
    if (CXX_ABI_PREFIXES.any(demangled::startsWith)) return SymbolCategory.CXX_ABI_RUNTIME
    if (mangled != null && CXX_ABI_MANGLED_PREFIXES.any(mangled::startsWith)) return SymbolCategory.CXX_ABI_RUNTIME
    if (demangled in POSIX_SYMBOLS) return SymbolCategory.POSIX_RUNTIME
    if (demangled.startsWith("std::") || demangled.contains(" for std::")) return SymbolCategory.CXX_STDLIB
    return null
}
