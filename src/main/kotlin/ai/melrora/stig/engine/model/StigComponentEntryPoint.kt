package ai.melrora.stig.engine.model

/**
 * A function the analysis of a component starts at: its LLVM symbol [name] and [demangledName].
 */
data class StigComponentEntryPoint(val name: String, val demangledName: String? = null) {
    companion object {
        /** The form whose callers name the symbol and its demangled form. */
        operator fun invoke(symbol: String, demangled: String?): StigComponentEntryPoint =
            StigComponentEntryPoint(name = symbol, demangledName = demangled)

        /** The form whose callers name the symbol its identifier and the demangled form its description. */
        operator fun invoke(identifier: String, description: CharSequence?): StigComponentEntryPoint =
            StigComponentEntryPoint(name = identifier, demangledName = description?.toString())
    }
}
