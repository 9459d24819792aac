package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.types.StigLlvmToolchain
import java.util.concurrent.ConcurrentHashMap
import org.gradle.process.ExecOperations

/**
 * Checks, once per tool and build JVM, that the LLVM tools of the analysis ([StigLlvmToolchain.tool]) are of the
 * LLVM major the build is configured for ([StigLlvmToolchain.llvmMajor]).
 */
object LlvmToolChecker {
    private val TOOLS = listOf(
        "clang", "clang++", "llvm-link", "llvm-dis", "llvm-as", "opt", "llvm-nm", "llvm-extract", "llvm-cxxfilt",
    )
    private val verified = ConcurrentHashMap.newKeySet<String>()

    /** Fails the task when a tool is missing or of another major; tools already verified are not run again. */
    fun verifyAllOnce(execOperations: ExecOperations) {
        val major = StigLlvmToolchain.llvmMajor()
        TOOLS.map(StigLlvmToolchain::tool).filterNot(verified::contains).forEach { tool ->
            verifyLlvmToolMajor(execOperations, tool, major)
            verified += tool
        }
    }
}
