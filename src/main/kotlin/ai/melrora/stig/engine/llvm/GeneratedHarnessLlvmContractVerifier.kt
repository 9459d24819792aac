package ai.melrora.stig.engine.llvm

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisHarnessContract

/**
 * The check of a final module against a generated harness contract: what is wrong, and the symbols of the lifecycle
 * entry and of the configured analyzer entries that it found, with the number of interface markers it expected.
 */
data class GeneratedHarnessLlvmContractVerification(
    val violations: List<String>,
    val generatedLifecycleEntrySymbol: String?,
    val configuredAnalyzerEntrySymbols: List<String>,
    val expectedMarkerCount: Int,
)

/**
 * Checks that the final analyzer input still defines what the generated harness contract names: its lifecycle entry,
 * every configured analyzer entry and every interface marker (compared by demangled name; a function name without
 * parameter list matches any of its overloads). [demangle] maps LLVM symbols to their demangled names.
 */
class GeneratedHarnessLlvmContractVerifier(private val demangle: (Collection<String>) -> Map<String, String>) {
    fun verify(moduleText: String, contract: SourceCodeAnalysisHarnessContract): GeneratedHarnessLlvmContractVerification {
        val defined = LlvmIrText.functions(moduleText).map { it.name }
        val demangled = demangle(defined)
        val byDemangled = defined.groupBy { symbol -> demangled[symbol] ?: demangled["@$symbol"] ?: symbol }
        fun find(name: String): List<String> =
            byDemangled.filterKeys { it == name || ('(' !in name && it.substringBefore('(') == name) || it == "$name()" }.values.flatten()
        val violations = mutableListOf<String>()
        val lifecycle = find(contract.generatedLifecycleEntryPoint).firstOrNull()
        if (lifecycle == null) violations += "lifecycle entry ${contract.generatedLifecycleEntryPoint} is not defined"
        val entries = contract.configuredAnalyzerEntryPoints.map { entry ->
            find(entry).firstOrNull().also { if (it == null) violations += "configured analyzer entry $entry is not defined" }
        }
        contract.markers.filter { find(it).isEmpty() }.forEach { violations += "interface marker $it is not defined" }
        return GeneratedHarnessLlvmContractVerification(violations, lifecycle, entries.filterNotNull(), contract.markers.size)
    }
}
