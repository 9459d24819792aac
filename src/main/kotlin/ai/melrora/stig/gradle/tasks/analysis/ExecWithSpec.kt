package ai.melrora.stig.gradle.tasks.analysis

import java.io.ByteArrayOutputStream

import org.gradle.api.Action
import org.gradle.process.ExecSpec

/**
 * Configures an [ExecSpec] with the given command line, capturing stdout and stderr into
 * separate buffers.
 */
internal class ExecWithSpec(
    private val command: List<*>,
    private val stdout: ByteArrayOutputStream,
    private val stderr: ByteArrayOutputStream,
) : Action<ExecSpec> {
    override fun execute(spec: ExecSpec) {
        // The first element is the executable; the remaining elements are passed as its arguments.
        spec.commandLine(command)
        // Separate buffers keep stderr text out of the parsed stdout.
        spec.standardOutput = stdout
        spec.errorOutput = stderr
        // A non-zero exit code does not fail the exec; the caller inspects the captured output.
        spec.isIgnoreExitValue = true
    }
}
