package ai.melrora.stig.gradle.tasks.analysis

/**
 * `(List<String>) -> Map<String, String>` binding that forwards to
 * [StigAnalysisP5ProduceBitcodeTransformsTask.demangleLlvmSymbols] on the given receiver.
 */
internal class DemangleLlvmSymbolsFunction(
    private val receiver: StigAnalysisP5ProduceBitcodeTransformsTask,
) : (List<String>) -> Map<String, String> {
    /**
     * Returns the receiver's map as is, with no filtering or fallback added here.
     */
    override fun invoke(symbols: List<String>): Map<String, String> =
        receiver.demangleLlvmSymbols(symbols)
}
