package ai.melrora.stig.engine.types

/**
 * The compile-flag policy of the LLVM toolchain the source analysis builds its bitcode with.
 */
object StigLlvmToolchain {
    /** The system property naming the LLVM major the analysis tools are of (e.g. `systemProp.ai.melrora.stig.llvm.major=19`). */
    const val LLVM_MAJOR_PROPERTY = "ai.melrora.stig.llvm.major"

    /**
     * Flags every analysis compile command carries: no optimisation, so the IR keeps the source's calls, debug
     * information for source locations, value names for readable IR, and no vectorization, so no SIMD stores.
     */
    fun analysisFlags(): List<String> =
        listOf("-O0", "-g", "-fno-discard-value-names", "-fno-vectorize", "-fno-slp-vectorize")

    /** The LLVM major of the analysis tools: the [LLVM_MAJOR_PROPERTY] system property, else 18. */
    fun llvmMajor(): String = System.getProperty(LLVM_MAJOR_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: "18"

    /** The versioned name of the LLVM tool [name] (`clang++`, `llvm-link`, …), e.g. `llvm-link-18`. */
    fun tool(name: String): String = "$name-${llvmMajor()}"
}
