/*
 * Runs external commands through Gradle's ExecOperations or a plain ProcessBuilder, either
 * collecting their output in memory or writing it to a file. A variant stops the command after a
 * timeout. Every exec call sets ignoreExitValue, so a failing command hands back its exit code
 * instead of throwing. resolveExecutable finds the demangler binary for demangleSymbols.
 * buildSymbolDisplayNames wraps demangleSymbols and falls back to the raw symbol, so every
 * distinct input gets a name.
 */
package ai.melrora.stig.gradle.tasks.support

import ai.melrora.stig.gradle.support.ExecResult
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import org.gradle.api.GradleException
import org.gradle.process.ExecOperations
import org.gradle.process.ExecSpec

/**
 * Being inline with a crossinline lambda, this lets callers write receiver-style ExecSpec blocks
 * inside Gradle's Action-based exec.
 */
internal inline fun ExecOperations.execWithSpec(crossinline configure: ExecSpec.() -> Unit): org.gradle.process.ExecResult {
    return exec { spec ->
        spec.configure()
    }
}

/**
 * An absolute path is accepted only if it exists and is executable. Anything else is looked up in
 * each non-blank PATH entry in order, and the first match wins, so "bin/tool" becomes dir/bin/tool
 * and is never resolved against the working directory.
 */
internal fun resolveExecutable(raw: String): String {
    val value = raw.trim()
    if (value.isEmpty()) throw GradleException("Executable is blank")
    val asFile = File(value)
    if (asFile.isAbsolute) {
        if (asFile.exists() && asFile.canExecute()) return asFile.absolutePath
        throw GradleException("Executable not found or not executable: $value")
    }

    // An unset PATH becomes one blank entry, which is skipped, so the lookup ends in the not-found
    // exception.
    val pathValue = System.getenv("PATH").orEmpty()
    pathValue.split(File.pathSeparator).forEach { dir ->
        if (dir.isBlank()) return@forEach
        val candidate = File(dir, value)
        if (candidate.exists() && candidate.canExecute()) return candidate.absolutePath
    }

    throw GradleException("Executable not found in PATH: $value")
}

internal fun execAndCapture(
    execOperations: ExecOperations,
    command: List<String>,
    workingDir: File? = null,
): ExecResult {
    val stdout = ByteArrayOutputStream()
    val stderr = ByteArrayOutputStream()
    val result =
        execOperations.exec { spec ->
            spec.commandLine(command)
            if (workingDir != null) spec.workingDir = workingDir
            spec.standardOutput = stdout
            spec.errorOutput = stderr
            spec.isIgnoreExitValue = true
        }

    // All of stdout comes first, then stderr, with a newline only when both are non-empty. For
    // example, stdout "a" and stderr "b" give "a\nb", and any interleaving between the two streams
    // is lost.
    val combined =
        buildString {
            append(stdout.toString(Charsets.UTF_8))
            if (stderr.size() > 0) {
                if (isNotEmpty()) append('\n')
                append(stderr.toString(Charsets.UTF_8))
            }
        }
    return ExecResult(exitCode = result.exitValue, output = combined)
}

internal fun execToFile(
    execOperations: ExecOperations,
    command: List<String>,
    workingDir: File? = null,
    outputFile: File,
): Int {
    outputFile.parentFile?.mkdirs()
    // outputStream truncates the file, and both process streams share it; use closes it after exec
    // returns.
    val out = outputFile.outputStream()
    out.use { stream ->
        val result =
            execOperations.exec { spec ->
                spec.commandLine(command)
                if (workingDir != null) spec.workingDir = workingDir
                spec.standardOutput = stream
                spec.errorOutput = stream
                spec.isIgnoreExitValue = true
            }
        return result.exitValue
    }
}

/**
 * Runs outside Gradle so it can bound the wait. It returns the real exit code if the process
 * finishes in time, or 124 after stopping it.
 */
internal fun execToFileWithTimeout(
    command: List<String>,
    workingDir: File? = null,
    outputFile: File,
    timeoutSeconds: Long,
): Int {
    require(timeoutSeconds > 0L) { "timeoutSeconds must be > 0" }
    outputFile.parentFile?.mkdirs()
    // Deleted first because the redirect below appends, and old content would otherwise remain
    // above the new output.
    if (outputFile.exists()) {
        outputFile.delete()
    }

    val process =
        ProcessBuilder(command).run {
            if (workingDir != null) directory(workingDir)
            redirectErrorStream(true)
            redirectOutput(ProcessBuilder.Redirect.appendTo(outputFile))
            start()
        }

    val completed = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
    if (completed) return process.exitValue()

    // Asks politely first, then forces termination, waiting up to 2 seconds each time.
    process.destroy()
    if (!process.waitFor(2, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        process.waitFor(2, TimeUnit.SECONDS)
    }

    // Written after the process has stopped, so the note follows its output.
    outputFile.appendText(
        "\n[STIG] Process timed out after ${timeoutSeconds}s\n[STIG] Command: ${command.joinToString(" ")}\n",
        Charsets.UTF_8,
    )
    // Exit code reported when the process had to be stopped after the timeout
    return 124
}

/**
 * Any failure yields an empty map and never a partial one. Failures include no usable symbols, a
 * missing binary, a nonzero exit, or a line-count mismatch.
 */
internal fun demangleSymbols(
    execOperations: ExecOperations,
    symbols: List<String>,
    cxxfiltBinary: String = "c++filt",
): Map<String, String> {
    val uniqueSymbols = symbols.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    if (uniqueSymbols.isEmpty()) return emptyMap()

    val executable = runCatching { resolveExecutable(cxxfiltBinary) }.getOrElse { return emptyMap() }
    // The trailing newline terminates the last symbol so it is read like the others.
    val input = uniqueSymbols.joinToString(separator = "\n", postfix = "\n")

    val stdout = ByteArrayOutputStream()
    val stderr = ByteArrayOutputStream()
    val result =
        execOperations.exec { spec ->
            spec.commandLine(executable, "-n")
            spec.standardInput = ByteArrayInputStream(input.toByteArray(Charsets.UTF_8))
            spec.standardOutput = stdout
            spec.errorOutput = stderr
            spec.isIgnoreExitValue = true
        }

    if (result.exitValue != 0) return emptyMap()

    val demangledLines =
        stdout.toString(Charsets.UTF_8).lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .toList()

    // Results are paired by position, which needs exactly one non-blank output line per input. A
    // dropped or blank line would shift every pairing after it.
    if (demangledLines.size != uniqueSymbols.size) {
        return emptyMap()
    }

    return uniqueSymbols.zip(demangledLines).toMap()
}

internal fun buildSymbolDisplayNames(
    execOperations: ExecOperations,
    symbols: List<String>,
    cxxfiltBinary: String = "c++filt",
): Map<String, String> {
    val uniqueSymbols = symbols.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    if (uniqueSymbols.isEmpty()) return emptyMap()

    val demangledBySymbol = demangleSymbols(execOperations, uniqueSymbols, cxxfiltBinary)
    // An input missing from the map, or mapped to a blank string, keeps the raw symbol as its
    // display name.
    return uniqueSymbols.associateWith { symbol ->
        demangledBySymbol[symbol]?.trim().takeIf { !it.isNullOrBlank() } ?: symbol
    }
}
