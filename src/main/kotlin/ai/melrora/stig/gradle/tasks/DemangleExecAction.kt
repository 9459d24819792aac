package ai.melrora.stig.gradle.tasks

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import org.gradle.api.Action
import org.gradle.process.ExecSpec

private class DemangleExecAction(
    private val cxxfiltExe: String,
    private val input: String,
    private val stdout: ByteArrayOutputStream,
) : Action<ExecSpec> {
    // Feeds the input through the demangler; stderr is collected into the same buffer as stdout.
    override fun execute(spec: ExecSpec) {
        spec.commandLine(cxxfiltExe, "-n")
        // The input is encoded as UTF-8 before it is piped in.
        spec.setStandardInput(ByteArrayInputStream(input.toByteArray(Charsets.UTF_8)))
        spec.setStandardOutput(stdout)
        spec.setErrorOutput(stdout)
        // A nonzero exit does not fail the build, so the caller has to judge the captured output
        // itself.
        spec.setIgnoreExitValue(true)
    }
}
