/*
 * Configures a Gradle exec spec to run a command in a given directory, writing stdout to a file
 * stream and collecting stderr in memory.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import org.gradle.api.Action
import org.gradle.process.ExecSpec

class ExecToFileAction(
    private val command: List<String>,
    private val workingDir: File,
    private val out: FileOutputStream,
    private val stderr: ByteArrayOutputStream,
) : Action<ExecSpec> {
    override fun execute(spec: ExecSpec) {
        spec.commandLine(command)
        spec.workingDir = workingDir
        spec.environment.remove("JAVA_TOOL_OPTIONS")
        // Output goes straight to the file stream, and this action never closes it, so the caller
        // must close it after the exec.
        spec.standardOutput = out
        spec.errorOutput = stderr
        // Failures are not raised here, so the caller must read the exit value.
        spec.isIgnoreExitValue = true
    }
}
