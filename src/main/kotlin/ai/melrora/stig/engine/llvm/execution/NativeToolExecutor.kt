package ai.melrora.stig.engine.llvm.execution

import java.io.File

/** The exit code of a native tool run and its output (standard output, then standard error). */
data class NativeToolResult(val exitCode: Int, val output: String)

/** Runs a native tool: [command] (the tool, then its arguments) in [directory], with [input] on its standard input. */
fun interface NativeToolExecutor {
    fun run(command: List<String>, directory: File?, input: String?): NativeToolResult
}
