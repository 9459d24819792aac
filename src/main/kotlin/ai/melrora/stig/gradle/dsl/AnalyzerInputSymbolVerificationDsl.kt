/*
 * Holds the undefined-symbol verification settings, a mode and a list of ignore patterns, each
 * kept in a CascadingDslProperty whose override is exposed internally beside the public delegated
 * property.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.gradle.support.SymbolVerificationMode

/**
 * DSL for undefined-symbol verification: the verification `mode` and
 * the symbol patterns to ignore.
 */
class AnalyzerInputSymbolVerificationDsl {
    private val modeProperty = CascadingDslProperty(SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS)
    var mode: SymbolVerificationMode by modeProperty
    internal val modeOverride get() = modeProperty.override

    /**
     * The four default patterns each end in * and name C++ ABI and unwinder symbol prefixes.
     */
    private val ignorePatternsProperty = CascadingDslProperty(
        listOf("__cxa_*", "_Unwind_*", "__gxx_*", "__cxx_*")
    )
    var ignorePatterns: List<String> by ignorePatternsProperty
    internal val ignorePatternsOverride get() = ignorePatternsProperty.override
}
