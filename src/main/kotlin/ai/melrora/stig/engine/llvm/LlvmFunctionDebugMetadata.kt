package ai.melrora.stig.engine.llvm

/**
 * The functions an LLVM module text defines, with their debug locations and direct calls: who calls a symbol, and
 * where the sources define it.
 */
class LlvmFunctionDebugMetadata private constructor(
    private val functions: Map<String, LlvmIrFunctionText>,
    private val metadata: Map<String, String>,
) {
    /** The display names of the module's functions that call or invoke [symbol], sorted. */
    fun callers(symbol: String, displayBySymbol: Map<String, String>): List<String> {
        val reference = Regex("""@"?${Regex.escape(symbol)}"?(?![-\w.$])""")
        return functions.values.filter { function ->
            function.instructions.any { (" call " in it || " invoke " in it || it.startsWith("call ")) && reference.containsMatchIn(it) }
        }.map { displayBySymbol[it.name] ?: it.name }.distinct().sorted()
    }

    /** Where the sources define [symbol] (its `DISubprogram`), or null when the module has no debug location for it. */
    fun sourceLocation(symbol: String): LlvmIrSourceLocation? =
        functions[symbol]?.let { LlvmIrText.sourceLocation(it, metadata) }

    companion object {
        /** Indexes the functions and metadata of [moduleText]. */
        fun index(moduleText: String): LlvmFunctionDebugMetadata =
            LlvmFunctionDebugMetadata(LlvmIrText.functions(moduleText).associateBy { it.name }, LlvmIrText.metadata(moduleText))
    }
}
