/*
 * Adapts Gradle's ExecOperations to NativeToolExecutor. Each call runs the command, in the working
 * directory and with UTF-8 standard input when these are given, and returns the exit code with the
 * captured output.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.llvm.execution.NativeToolExecutor
import ai.melrora.stig.engine.llvm.execution.NativeToolResult
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.gradle.process.ExecOperations

fun ExecOperations.asNativeToolExecutor(): NativeToolExecutor =
    NativeToolExecutor { command, directory, input ->
        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        val result = execWithSpec {
            commandLine(command)
            if (directory != null) workingDir(directory)
            if (input != null) standardInput = ByteArrayInputStream(input.toByteArray(Charsets.UTF_8))
            standardOutput = stdout
            errorOutput = stderr
            // A non-zero exit is passed back as exitCode instead of failing the call.
            isIgnoreExitValue = true
        }
        NativeToolResult(
            exitCode = result.exitValue,
            output = stdout.toString(Charsets.UTF_8) + stderr.toString(Charsets.UTF_8),
        )
    }
