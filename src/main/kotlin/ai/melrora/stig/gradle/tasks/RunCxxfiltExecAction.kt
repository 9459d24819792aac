/*
 * Sets up a Gradle exec that runs the cxxfilt command with the input text fed as UTF-8 stdin.
 * Stdout and stderr both go into the caller's buffer. A nonzero exit does not fail the build, so
 * callers must read the buffer to judge the result.
 */
package ai.melrora.stig.gradle.tasks

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.gradle.api.Action
import org.gradle.process.ExecSpec

class RunCxxfiltExecAction<T>(
    private val cxxfilt: String,
    private val input: String,
    private val stdout: ByteArrayOutputStream
) : Action<ExecSpec> {
    override fun execute(spec: ExecSpec) {
        spec.commandLine(cxxfilt)
        spec.standardInput = ByteArrayInputStream(
            input.toByteArray(Charsets.UTF_8)
        )
        spec.standardOutput = stdout
        spec.errorOutput = stdout
        spec.isIgnoreExitValue = true
    }
}
