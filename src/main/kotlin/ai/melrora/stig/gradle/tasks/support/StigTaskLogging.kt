/*
 * Extension functions on a Gradle Logger that write task diagnostics at lifecycle level, each line
 * prefixed with the task name: input and output file maps, option values, and a validation
 * outcome.
 */
package ai.melrora.stig.gradle.tasks.support

import java.io.File
import org.gradle.api.logging.Logger

fun Logger.stigLogInputPaths(taskName: String, paths: Map<String, File?>) {
    lifecycle("{}: input paths ({})", taskName, paths.size)
    // Each entry gets its own line after the count header, and a null file prints as "<unset>".
    paths.forEach { (label, file) ->
        lifecycle("{}: input.{}={}", taskName, label, file?.absolutePath ?: "<unset>")
    }
}

fun Logger.stigLogOptionValues(taskName: String, options: Map<String, Any?>) {
    val rendered = options.entries.joinToString { "${it.key}=${it.value}" }.ifBlank { "<none>" }
    lifecycle("{}: options {}", taskName, rendered)
}

fun Logger.stigLogValidationResult(
    taskName: String,
    phase: String,
    passed: Boolean,
    checks: Int,
    summary: String? = null
) {
    val state = if (passed) "passed" else "failed"
    // A null, empty or whitespace-only summary adds nothing, while " ok " becomes " summary=ok".
    val summarySuffix = summary
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { " summary=$it" }
        .orEmpty()
    lifecycle("{}: {} {} checks={}{}", taskName, phase, state, checks, summarySuffix)
}

fun Logger.stigLogOutputPaths(taskName: String, paths: Map<String, File?>) {
    lifecycle("{}: output paths ({})", taskName, paths.size)
    paths.forEach { (label, file) ->
        lifecycle("{}: output.{}={}", taskName, label, file?.absolutePath ?: "<unset>")
    }
}
