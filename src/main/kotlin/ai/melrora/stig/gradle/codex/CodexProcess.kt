/*
 * Runs an external command with an optional CODEX_HOME, working directory and timeout. Two daemon
 * threads drain stdout and stderr into bounded buffers, echoing each line to liveOutput if given,
 * so a full pipe does not stall the child; run returns a Result whose requireSuccess throws on a
 * nonzero exit.
 */
package ai.melrora.stig.gradle.codex

import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal object CodexProcess {
    fun run(
        command: List<String>,
        home: Path? = null,
        workingDirectory: Path? = null,
        timeoutSeconds: Int = 120,
        liveOutput: ((String) -> Unit)? = null,
    ): Result {
        require(timeoutSeconds > 0) { "Codex timeout must be positive." }
        val process = ProcessBuilder(command).apply {
            if (home != null) environment()["CODEX_HOME"] = home.toString()
            if (workingDirectory != null) directory(workingDirectory.toFile())
        }.start()
        // Closing stdin up front signals end of input, so a child that reads it does not wait
        // forever.
        process.outputStream.close()
        val stdout = StringBuilder()
        val stderr = StringBuilder()
        val stdoutReader = reader(liveOutput, process.inputStream, stdout)
        val stderrReader = reader(liveOutput, process.errorStream, stderr)
        try {
            // On timeout check throws, and the finally block still tears the process down.
            check(process.waitFor(timeoutSeconds.toLong(), TimeUnit.SECONDS)) {
                "Codex command timed out after $timeoutSeconds seconds."
            }
            // Joins are bounded, so text still unread after 5 seconds is left out of the Result.
            stdoutReader.join(5_000)
            stderrReader.join(5_000)
            return Result(process.exitValue(), synchronized(stdout) { stdout.toString() }, synchronized(stderr) { stderr.toString() })
        } finally {
            // Descendants are killed before the process itself.
            process.descendants().use { descendants -> descendants.forEach { it.destroyForcibly() } }
            if (process.isAlive) {
                process.destroyForcibly()
                process.waitFor(5, TimeUnit.SECONDS)
            }
            process.inputStream.close()
            process.errorStream.close()
        }
    }

    private fun reader(
        liveOutput: ((String) -> Unit)?,
        stream: InputStream,
        target: StringBuilder,
    ): Thread = thread(isDaemon = true) {
        stream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                liveOutput?.invoke(line)
                // The lock pairs with the synchronized reads in run; trimming keeps the newest 1
                // MiB, so 1,048,600 characters drop their first 24.
                synchronized(target) {
                    target.appendLine(line)
                    // Keep only the last 1 MiB of captured output.
                    if (target.length > 1 shl 20) target.delete(0, target.length - (1 shl 20))
                }
            }
        }
    }

    data class Result(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
    ) {
        fun requireSuccess(action: String): Result {
            check(exitCode == 0) {
                "$action failed (exit $exitCode):\n$stderr\n$stdout"
            }
            return this
        }
    }
}
