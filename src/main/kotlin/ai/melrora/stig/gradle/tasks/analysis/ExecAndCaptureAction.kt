/*
 * Configures a Gradle exec spec to run a command in a given directory, capturing stdout and stderr
 * into caller-supplied in-memory buffers.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.ByteArrayOutputStream
import java.io.File

import org.gradle.api.Action
import org.gradle.process.ExecSpec

class ExecAndCaptureAction(
    private val command: List<String>,
    private val workingDir: File,
    private val stdout: ByteArrayOutputStream,
    private val stderr: ByteArrayOutputStream,
) : Action<ExecSpec> {
    override fun execute(spec: ExecSpec) {
        spec.commandLine(command)
        spec.workingDir = workingDir
        // Removing this variable keeps the child process from inheriting the current environment's
        // JVM tool options.
        spec.environment.remove("JAVA_TOOL_OPTIONS")
        spec.standardOutput = stdout
        spec.errorOutput = stderr
        // A nonzero exit does not fail the build, so the caller must check the exec result itself.
        spec.isIgnoreExitValue = true
    }
}
