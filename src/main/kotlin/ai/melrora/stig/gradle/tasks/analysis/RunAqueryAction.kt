/*
 * Configures an exec spec to run a command from the workspace directory, capturing both output
 * streams into in-memory buffers for the caller to parse.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.ByteArrayOutputStream
import java.io.File

import org.gradle.api.Action
import org.gradle.process.ExecSpec

class RunAqueryAction(
    private val command: List<String>,
    private val workspaceDir: File,
    private val stdout: ByteArrayOutputStream,
    private val stderr: ByteArrayOutputStream,
) : Action<ExecSpec> {
    override fun execute(spec: ExecSpec) {
        spec.commandLine(command)
        spec.setWorkingDir(workspaceDir)
        // Removing the variable stops the child process from inheriting JVM tool options.
        spec.getEnvironment().remove("JAVA_TOOL_OPTIONS")
        spec.setStandardOutput(stdout)
        spec.setErrorOutput(stderr)
        // A nonzero exit leaves the build running, so callers must check the result and stderr
        // themselves.
        spec.isIgnoreExitValue = true
    }
}
