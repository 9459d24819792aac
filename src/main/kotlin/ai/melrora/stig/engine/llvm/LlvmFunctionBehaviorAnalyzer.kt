package ai.melrora.stig.engine.llvm

import ai.melrora.stig.engine.config.LlvmDerivedBehavior
import ai.melrora.stig.engine.config.SourceCodeAnalysisFunctionBehavior

/** A function whose behaviour the LLVM facts should show: its [symbol], its concise [function] name and its signature. */
data class LlvmFunctionBehaviorRequest(val symbol: String, val function: String, val displaySignature: String)

/**
 * What the LLVM IR of a module shows about a function: whether it is defined there, what it returns, which globals it
 * reads and writes and which functions it calls. The facts cannot settle its behaviour ([LlvmDerivedBehavior.UNKNOWN])
 * when the module has no body for it, or the body calls a function the module does not define or calls indirectly.
 */
object LlvmFunctionBehaviorAnalyzer {
    private val CALL = Regex("""\b(?:call|invoke)\b.*?(@(?:"[^"]+"|[-\w.$]+)|%[-\w.$"]+)\(""")
    private val LOAD = Regex("""=\s*load\b.*?,\s*ptr\s+(@(?:"[^"]+"|[-\w.$]+))""")
    private val STORE = Regex("""^store\b.*?,\s*ptr\s+(@(?:"[^"]+"|[-\w.$]+))""")
    private val RETURN_TYPE = Regex("""^(?:[a-z_]+\s+|#\d+\s+|\w+\(\d+\)\s+)*?(void|i\d+|ptr|float|double|[%{<\[][^@]*?)\s+@""")

    /** The behaviour of each requested function in [moduleText], by its symbol. */
    fun analyzeAll(
        moduleText: String,
        symbols: List<LlvmFunctionBehaviorRequest>,
        displayBySymbol: Map<String, String>,
    ): Map<String, SourceCodeAnalysisFunctionBehavior> {
        val functions = LlvmIrText.functions(moduleText).associateBy { it.name }
        val declared = LlvmIrText.declaredFunctions(moduleText).toSet()
        val globals = LlvmIrText.globals(moduleText).keys
        return symbols.associate { request ->
            val function = functions[request.symbol]
                ?: return@associate request.symbol to SourceCodeAnalysisFunctionBehavior(
                    kind = LlvmDerivedBehavior.UNKNOWN,
                    rawFacts = listOf(if (request.symbol in declared) "declared, not defined: ${request.displaySignature}" else "absent: ${request.displaySignature}"),
                )
            val calls = function.instructions.mapNotNull { CALL.find(it)?.groupValues?.get(1) }
            val direct = calls.filter { it.startsWith("@") }.map(LlvmIrText::plain).filterNot { it.startsWith("llvm.") }.distinct()
            val reads = function.instructions.mapNotNull { LOAD.find(it)?.groupValues?.get(1)?.let(LlvmIrText::plain) }.filter(globals::contains).distinct()
            val writes = function.instructions.mapNotNull { STORE.find(it)?.groupValues?.get(1)?.let(LlvmIrText::plain) }.filter(globals::contains).distinct()
            val undefinedCallees = direct.filterNot(functions::containsKey)
            val indirect = calls.any { it.startsWith("%") }
            val returns = RETURN_TYPE.find(function.header.removePrefix("define").trim())?.groupValues?.get(1)?.trim() ?: "unknown"
            request.symbol to SourceCodeAnalysisFunctionBehavior(
                kind = LlvmDerivedBehavior.UNKNOWN.takeIf { undefinedCallees.isNotEmpty() || indirect },
                rawFacts = buildList {
                    add("defined: ${request.displaySignature}")
                    add("returns $returns")
                    direct.forEach { add("calls ${displayBySymbol[it] ?: it}${if (it in undefinedCallees) " (not defined in the module)" else ""}") }
                    if (indirect) add("calls through a function pointer")
                    reads.forEach { add("reads global ${displayBySymbol[it] ?: it}") }
                    writes.forEach { add("writes global ${displayBySymbol[it] ?: it}") }
                },
                endpointMappings = buildList {
                    if (returns != "void") reads.forEach { add("${request.function} returns <- ${displayBySymbol[it] ?: it}") }
                    writes.forEach { add("${request.function} -> ${displayBySymbol[it] ?: it}") }
                },
            )
        }
    }
}
