/*
 * Configures an exec spec to run the given command from the workspace directory, leaving output
 * streams at Gradle's defaults and stripping JAVA_TOOL_OPTIONS.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File

import org.gradle.api.Action
import org.gradle.process.ExecSpec

class RunBazelCommandAction(
    private val bazelCommand: List<String>,
    private val workspaceDirFile: File,
) : Action<ExecSpec> {
    override fun execute(spec: ExecSpec) {
        spec.commandLine(bazelCommand)
        spec.setWorkingDir(workspaceDirFile)
        spec.getEnvironment().remove("JAVA_TOOL_OPTIONS")
        // The exit code is left for the caller to inspect rather than failing the build.
        spec.isIgnoreExitValue = true
    }
}
