package ai.melrora.stig.engine.types

/**
 * The compile-flag policy of the LLVM toolchain the source analysis builds its bitcode with.
 */
object StigLlvmToolchain {
    /**
     * Flags every analysis compile command carries: no optimisation, so the IR keeps the source's calls, debug
     * information for source locations, and value names for readable IR.
     */
    fun analysisFlags(): List<String> = listOf("-O0", "-g", "-fno-discard-value-names")
}
