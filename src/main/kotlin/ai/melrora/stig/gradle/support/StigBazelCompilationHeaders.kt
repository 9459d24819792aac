/*
 * Collects header paths from the C++ compilation contexts of the given Bazel targets and their
 * dependencies by running a bazel cquery with a Starlark output expression. The run is logged and
 * reported through the reporter's tool start and done calls. A nonzero exit raises GradleException
 * with stderr. Each output line is parsed as a JSON array of paths.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.analysis.shellJoin
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import org.gradle.api.GradleException
import org.gradle.process.ExecOperations

internal fun queryBazelCompilationHeaders(
    execOperations: ExecOperations,
    reporter: StigTaskReporter,
    bazel: String,
    workspace: File,
    startupOptions: List<String>,
    buildOptions: List<String>,
    compilationMode: String,
    targets: List<String>,
): List<String> {
    // Gives an empty JSON array for targets without CcInfo, so every output line still parses as
    // an array.
    val expression =
        "json.encode([f.path for f in providers(target)[\"CcInfo\"].compilation_context.headers.to_list()] if \"CcInfo\" in providers(target) else [])"
    val command = listOf(bazel) + startupOptions + listOf("cquery", "-c", compilationMode) + buildOptions +
        listOf(
            "--output=starlark",
            "--starlark:expr=$expression",
            "deps(config(set(${targets.joinToString(" ")}), target))",
        )
    reporter.lifecycle(StigLogEvent.DETAIL, "command" to shellJoin(command))
    val execution = reporter.toolStart("bazel", "action" to "cquery", "purpose" to "declared-compilation-headers")
    val stdout = ByteArrayOutputStream()
    val stderr = ByteArrayOutputStream()
    val result = try {
        execOperations.execWithSpec {
            commandLine(command)
            workingDir = workspace
            environment.remove("JAVA_TOOL_OPTIONS")
            standardOutput = stdout
            errorOutput = stderr
            // The exit code is checked below rather than letting exec throw, so stderr can go into
            // the error message.
            isIgnoreExitValue = true
        }
    } catch (failure: Throwable) {
        // Closes the reported execution with -1 before rethrowing.
        reporter.toolDone(execution, -1, "result" to "launch-failed")
        throw failure
    }
    reporter.toolDone(execution, result.exitValue)
    if (result.exitValue != 0) {
        throw GradleException("Bazel cquery failed while collecting declared C++ headers: ${stderr.toString(Charsets.UTF_8).trim()}")
    }
    val mapper = jacksonObjectMapper()
    // Merges all lines into a sorted set, which drops duplicates, so lines ["b.h","a.h"] and
    // ["a.h"] give [a.h, b.h].
    return stdout.toString(Charsets.UTF_8)
        .lineSequence()
        .filter(String::isNotBlank)
        .flatMap { line ->
            val headers = mapper.readTree(line)
            require(headers.isArray && headers.all { it.isTextual && it.asText().isNotBlank() }) {
                "Bazel cquery returned invalid declared C++ headers: $line"
            }
            headers.map { it.asText() }
        }
        .toSortedSet()
        .toList()
}
