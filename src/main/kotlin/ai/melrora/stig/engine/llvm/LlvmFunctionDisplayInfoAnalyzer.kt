package ai.melrora.stig.engine.llvm

/**
 * How a function of a module is shown: its C++ ABI variant (the complete, base or deleting form of a constructor or
 * destructor, else `-`) and whether anything else in the module refers to it.
 */
data class LlvmFunctionDisplayInfo(val abiVariant: String, val referenceStatus: String)

/** The display information of the functions of an LLVM module. */
object LlvmFunctionDisplayInfoAnalyzer {
    private val VARIANT = Regex("""(C[1-3]|D[0-2])E""")

    /** The display information of each of [symbols] (IR spellings, with or without `@`) in [moduleText]. */
    fun analyze(moduleText: String, symbols: List<String>): Map<String, LlvmFunctionDisplayInfo> {
        val lines = moduleText.lines()
        val definitions = LlvmIrText.functions(lines).associate { it.name to it.defineLine }
        return symbols.associateWith { raw ->
            val name = LlvmIrText.plain(raw)
            val variant = VARIANT.findAll(name).lastOrNull()?.groupValues?.get(1)
            val reference = Regex("""@"?${Regex.escape(name)}"?(?![-\w.$])""")
            val referenced = lines.withIndex().any { (index, line) ->
                index != definitions[name] && !line.startsWith("declare") && reference.containsMatchIn(line)
            }
            LlvmFunctionDisplayInfo(
                abiVariant = when (variant) {
                    "C1", "D1" -> "complete"
                    "C2", "D2" -> "base"
                    "C3" -> "allocating"
                    "D0" -> "deleting"
                    else -> "-"
                },
                referenceStatus = if (referenced) "referenced" else "unreferenced",
            )
        }
    }
}
