package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.types.StigLlvmToolchain
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.gradle.api.GradleException
import org.gradle.process.ExecOperations
import org.gradle.process.ExecSpec

/**
 * Runs [ExecOperations.exec] with [configure] applied to the spec.
 */
internal inline fun ExecOperations.execWithSpec(
    crossinline configure: ExecSpec.() -> Unit
): org.gradle.process.ExecResult {
    // The configure lambda runs inside the Action passed to exec, which is why it is crossinline.
    return exec { spec -> spec.configure() }
}

/**
 * Resolves [raw] to the absolute path of an executable, either directly (absolute path)
 * or by searching the directories listed in `PATH`.
 */
internal fun resolveExecutable(raw: String): String {
    val value = raw.trim()
    if (value.isEmpty()) {
        throw GradleException("Executable is blank")
    }
    val file = File(value)
    if (file.isAbsolute) {
        if (file.exists() && file.canExecute()) {
            return file.absolutePath
        }
        throw GradleException("Executable not found or not executable: $value")
    }
    val path = System.getenv("PATH") ?: ""
    // Relative names, including ones that contain a separator, are looked up under each PATH entry
    // and never against the working directory. Blank entries are skipped.
    for (dir in path.split(File.pathSeparator)) {
        if (!dir.isBlank()) {
            val candidate = File(dir, value)
            if (candidate.exists() && candidate.canExecute()) {
                return candidate.absolutePath
            }
        }
    }
    throw GradleException("Executable not found in PATH: $value")
}

/**
 * Checks that `[tool] --version` reports the LLVM major version [expectedMajor].
 */
internal fun verifyLlvmToolMajor(
    execOperations: ExecOperations,
    tool: String,
    expectedMajor: String = "18"
) {
    val resolved = resolveExecutable(tool)
    val result = execAndCapture(execOperations, listOf(resolved, "--version"))
    if (result.exitCode != 0) {
        throw GradleException(
            "verifyLlvmToolMajor($tool): `$resolved --version` exited ${result.exitCode}. Output:\n" +
                result.output.trim()
        )
    }
    // For "clang version 18.1.8" or "LLVM version 18.1.8", the captured group is "18". It is
    // compared as a string.
    val majorRegex = Regex("""(?:clang|LLVM) version (\d+)\.""")
    val major = majorRegex.find(result.output)?.groupValues?.getOrNull(1)
        ?: throw GradleException(
            "verifyLlvmToolMajor($tool): can't parse '<\u2026> version <N>.<M>.<P>' from `$resolved --version` output:\n" +
                result.output.trim()
        )
    if (major != expectedMajor) {
        throw GradleException(
            "verifyLlvmToolMajor($tool): expected LLVM major=$expectedMajor, got major=$major (resolved to $resolved). " +
                "Likely cause: PATH symlink for `$tool` is pointing at the wrong LLVM install. " +
                "Check `which $tool` + `$tool --version` manually, or reinstall the matching LLVM-$expectedMajor package."
        )
    }
}

/**
 * Executes one process and captures stdout/stderr as a single combined string.
 */
internal fun execAndCapture(
    execOperations: ExecOperations,
    command: List<String>,
    workingDir: File? = null
): ExecResult {
    val stdout = ByteArrayOutputStream()
    val stderr = ByteArrayOutputStream()
    val result = execOperations.execWithSpec {
        commandLine(command)
        workingDir?.let { this.workingDir = it }
        standardOutput = stdout
        errorOutput = stderr
        // A non-zero exit is returned to the caller instead of being thrown by Gradle.
        isIgnoreExitValue = true
    }
    // Stdout comes first, then stderr, not interleaved. A newline separates them only when both
    // are non-empty.
    val combined = buildString {
        append(stdout.toString(Charsets.UTF_8))
        if (stderr.size() > 0) {
            if (isNotEmpty()) {
                append('\n')
            }
            append(stderr.toString(Charsets.UTF_8))
        }
    }
    return ExecResult(result.exitValue, combined)
}

/**
 * Executes one process and streams combined stdout/stderr to [outputFile].
 */
internal fun execToFile(
    execOperations: ExecOperations,
    command: List<String>,
    workingDir: File? = null,
    outputFile: File
): Int {
    outputFile.parentFile?.mkdirs()
    outputFile.outputStream().use { out ->
        val result = execOperations.execWithSpec {
            commandLine(command)
            workingDir?.let { this.workingDir = it }
            standardOutput = out
            errorOutput = out
            isIgnoreExitValue = true
        }
        // Returning from inside use still closes the file, after exec has finished writing to it.
        return result.exitValue
    }
}

/**
 * Executes one process, streams combined stdout/stderr to [outputFile], and forcibly
 * terminates the process if it exceeds [timeoutSeconds].
 *
 * Returns the process exit code, or 124 if the process timed out.
 */
internal fun execToFileWithTimeout(
    command: List<String>,
    workingDir: File? = null,
    outputFile: File,
    timeoutSeconds: Long,
    onOutputLine: ((String) -> Unit)? = null
): Int {
    // The watchdog flags a timeout only if the process is still alive when the delay expires. It
    // sets the flag before destroying the process, so a process killed here is always reported as
    // timed out, whatever exit code the kill produces.
    require(timeoutSeconds > 0) { "timeoutSeconds must be > 0" }
    outputFile.parentFile?.mkdirs()
    if (outputFile.exists()) {
        outputFile.delete()
    }

    val processBuilder = ProcessBuilder(command).apply {
        if (workingDir != null) {
            directory(workingDir)
        }
        redirectErrorStream(true)
    }
    val process = processBuilder.start()
    val timedOut = AtomicBoolean(false)
    // The daemon thread keeps a pending watchdog from holding the JVM open. shutdownNow in the
    // finally block stops the executor even if reading the output throws.
    val watchdog = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "stig-process-timeout").apply { isDaemon = true }
    }
    val watchdogTask = watchdog.schedule(
        {
            if (process.isAlive) {
                timedOut.set(true)
                process.destroy()
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    process.waitFor(2, TimeUnit.SECONDS)
                }
            }
        },
        timeoutSeconds,
        TimeUnit.SECONDS
    )

    try {
        // Reading ends when the process closes its output. A kill from the watchdog closes it too,
        // so this loop also ends on timeout. Stderr is merged into this stream by
        // redirectErrorStream.
        outputFile.bufferedWriter(Charsets.UTF_8).use { writer ->
            process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { line ->
                    writer.appendLine(line)
                    // Flushing each line keeps the file current while the process runs, so partial
                    // output survives a kill.
                    writer.flush()
                    onOutputLine?.invoke(line)
                }
            }
        }
        process.waitFor()
    } finally {
        watchdogTask.cancel(false)
        watchdog.shutdownNow()
    }

    if (!timedOut.get()) {
        return process.exitValue()
    }

    outputFile.appendText(
        "\n[STIG] Process timed out after ${timeoutSeconds}s\n" +
            "[STIG] Command: ${command.joinToString(" ")}\n",
        Charsets.UTF_8
    )
    // 124 is a fixed sentinel for a timeout. The note above is appended after the writer is
    // closed.
    return 124
}

/**
 * Demangles symbols via `llvm-cxxfilt`.
 *
 * Returns a map mangled-name -> demangled-name.
 * If demangling is unavailable or fails, returns an empty map.
 */
internal fun demangleSymbols(
    execOperations: ExecOperations,
    symbols: List<String>,
    cxxfiltBinary: String = StigLlvmToolchain.tool("llvm-cxxfilt")
): Map<String, String> {
    val unique = symbols.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    if (unique.isEmpty()) {
        return emptyMap()
    }

    val cxxfilt = runCatching { resolveExecutable(cxxfiltBinary) }.getOrElse { return emptyMap() }
    val stdin = unique.joinToString("\n", postfix = "\n")
    val stdout = ByteArrayOutputStream()
    val stderr = ByteArrayOutputStream()
    val result = execOperations.execWithSpec {
        // -n passes names through without stripping a leading underscore. Input is one symbol per
        // line, and one output line is expected for each.
        commandLine(cxxfilt, "-n")
        standardInput = stdin.byteInputStream()
        standardOutput = stdout
        errorOutput = stderr
        isIgnoreExitValue = true
    }
    if (result.exitValue != 0) {
        return emptyMap()
    }

    val outputLines = stdout.toString(Charsets.UTF_8)
        .lineSequence()
        .map { it.trimEnd() }
        .filter { it.isNotBlank() }
        .toList()
    // Results are paired with inputs by position, so any difference in line count would misalign
    // every pair. In that case nothing is returned rather than wrong names.
    if (outputLines.size != unique.size) {
        return emptyMap()
    }
    return unique.zip(outputLines).toMap()
}

/**
 * Builds a best-effort demangled-name -> mangled-name map.  Includes several
 * variant keys per symbol to maximize the chance that a given demangled name
 * matches one of our keys:
 *
 *   1. Full demangled name from llvm-cxxfilt
 *   2. Full name with trailing qualifiers (const, volatile, noexcept, override, final) stripped
 *   3. Name with leading return type stripped (only if not already present)
 *
 * @return a [DemangledToMangledResult] whose [DemangledToMangledResult.map]
 *         contains demangled-name -> mangled-name, and whose
 *         [DemangledToMangledResult.collisions] lists any demangled keys that
 *         were claimed by more than one mangled symbol.
 */
internal fun buildDemangledToMangledMap(
    execOperations: ExecOperations,
    mangledSymbols: Collection<String>,
    cxxfiltBinary: String = "llvm-cxxfilt-18"
): DemangledToMangledResult {
    val demangledByMangled = demangleSymbols(execOperations, mangledSymbols.toList(), cxxfiltBinary)
    val map = linkedMapOf<String, String>()
    val collisions = mutableMapOf<String, MutableList<String>>()

    fun put(key: String, mangled: String) {
        val existing = map[key]
        if (existing != null) {
            // The first mangled name keeps the key in the map. The collision list starts with that
            // name, followed by each later claimant.
            collisions.getOrPut(key) { mutableListOf(existing) }.add(mangled)
        } else {
            map[key] = mangled
        }
    }

    fun stripConstVolatile(name: String): String {
        // Removes trailing qualifiers only after the final ')'. For example, "ns::A::f(int) const"
        // becomes "ns::A::f(int)".
        val pattern = Regex("""\)\s*(const|volatile|noexcept|override|final|\s)+$""")
        return pattern.replace(name, ")")
    }

    for ((mangled, demangled) in demangledByMangled) {
        put(demangled, mangled)
        val stripped = stripConstVolatile(demangled)
        if (stripped != demangled) {
            put(stripped, mangled)
        }
        // Also register without a leading return type:
        // "void ns::foo<int>(int)" -> "ns::foo<int>(int)"
        val stripReturn = stripReturnType(demangled)
        // Return-type-less keys never overwrite an existing key and are never recorded as
        // collisions. The first symbol to reach such a key wins.
        if (stripReturn != demangled && !map.containsKey(stripReturn)) {
            map[stripReturn] = mangled
        }
    }
    return DemangledToMangledResult(map, collisions)
}

/**
 * Strips the return type from a demangled function name, if present and the
 * remaining name is qualified (contains "::") or an operator.
 *
 * E.g. "void ns::foo<int>(int)" -> "ns::foo<int>(int)"
 *      "foo(int)"               -> "foo(int)"  (unchanged)
 */
internal fun stripReturnType(demangled: String): String {
    val trimmed = demangled.trim()
    // Scan for a space that is not inside angle brackets. Angle brackets depth counter:
    var depth = 0
    // A space counts only at angle-bracket depth 0 and not directly before '(', so spaces inside
    // template arguments are skipped. Scanning returns at the first space whose remainder is
    // qualified or starts with "operator".
    for (i in trimmed.indices) {
        when (trimmed[i]) {
            '<' -> depth++
            '>' -> depth--
            ' ' -> if (depth == 0 && i + 1 < trimmed.length && trimmed[i + 1] != '(') {
                // Remaining portion after the return type
                val rest = trimmed.substring(i + 1)
                if (rest.contains("::") || rest.startsWith("operator")) {
                    return rest
                }
            }
        }
    }
    // A name with no qualifying split comes back trimmed.
    return trimmed
}

internal data class DemangledToMangledResult(
    val map: Map<String, String>,
    val collisions: Map<String, List<String>>
)

internal fun buildSymbolDisplayNames(
    execOperations: ExecOperations,
    symbols: List<String>,
    cxxfiltBinary: String = "llvm-cxxfilt-18"
): Map<String, String> {
    val unique = symbols.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    if (unique.isEmpty()) {
        return emptyMap()
    }
    val demangled = demangleSymbols(execOperations, unique, cxxfiltBinary)
    /**
     * Any symbol without a usable demangled form maps to itself, so every trimmed, non-blank input
     * gets a key.
     */
    return unique.associateWith { sym ->
        demangled[sym]?.trim()?.takeIf { it.isNotBlank() } ?: sym
    }
}
