/*
 * Builds structured event records for one task's log output and delivers each to a caller-supplied
 * sink and, when a file is given, to a JSON Lines file. Every level helper, in either its
 * field-pair or its {}-template form, funnels into emit. emit stamps a wall-clock time from the
 * clock and an elapsed time since construction from nanoTime, then hands the record to the sink
 * before appending its rendered line. The input, option, validation and tool helpers are thin
 * wrappers over lifecycle. toolStart returns a StigToolExecution that toolDone needs in order to
 * measure the tool's duration.
 */
package ai.melrora.stig.gradle.support

import java.io.File
import java.time.Clock
import java.time.Instant
import java.util.concurrent.TimeUnit

class StigTaskReporter(
    private val sink: (StigEventRecord) -> Unit,
    private val area: StigEventArea,
    private val operation: String,
    private val taskPath: String?,
    private val projectPath: String?,
    private val activity: String?,
    private val jsonlFile: File?,
    private val clock: Clock = Clock.systemUTC(),
    private val nanoTime: () -> Long = System::nanoTime,
) {
    /**
     * Read once at construction, so every record's elapsedMillis counts from when this reporter
     * was created, not from its first event.
     */
    private val startedAt = nanoTime()
    /**
     * Read and set only inside the synchronized appendJsonl; stays false until the first write
     * empties the file.
     */
    private var initializedJsonl = false

    fun lifecycle(
        event: StigLogEvent,
        vararg fields: Pair<String, Any?>,
    ) {
        // linkedMapOf keeps the caller's field order; a duplicate key keeps its last value but its
        // first position.
        emit(StigLogLevel.LIFECYCLE, event, linkedMapOf(*fields))
    }

    fun lifecycle(
        event: StigLogEvent,
        message: String,
        vararg arguments: Any,
    ) {
        // In the template form the formatted text becomes the single "message" field, so no other
        // fields can be attached this way.
        emit(
            StigLogLevel.LIFECYCLE,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    fun info(
        event: StigLogEvent,
        vararg fields: Pair<String, Any?>,
    ) {
        emit(StigLogLevel.INFO, event, linkedMapOf(*fields))
    }

    fun info(
        event: StigLogEvent,
        message: String,
        vararg arguments: Any,
    ) {
        emit(
            StigLogLevel.INFO,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    fun debug(
        event: StigLogEvent,
        vararg fields: Pair<String, Any?>,
    ) {
        emit(StigLogLevel.DEBUG, event, linkedMapOf(*fields))
    }

    fun debug(
        event: StigLogEvent,
        message: String,
        vararg arguments: Any,
    ) {
        emit(
            StigLogLevel.DEBUG,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    /**
     * Unlike the other levels, the event can be omitted and then falls back to WARNING.
     */
    fun warn(
        event: StigLogEvent = StigLogEvent.WARNING,
        vararg fields: Pair<String, Any?>,
    ) {
        emit(StigLogLevel.WARN, event, linkedMapOf(*fields))
    }

    fun warn(
        event: StigLogEvent,
        message: String,
        vararg arguments: Any,
    ) {
        emit(
            StigLogLevel.WARN,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    fun error(
        event: StigLogEvent,
        vararg fields: Pair<String, Any?>,
    ) {
        emit(StigLogLevel.ERROR, event, linkedMapOf(*fields))
    }

    fun error(
        event: StigLogEvent,
        message: String,
        vararg arguments: Any,
    ) {
        emit(
            StigLogLevel.ERROR,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    fun inputPaths(paths: Map<String, File?>) {
        // The count comes first, then one INPUT event per entry; a null file gives a null path
        // field rather than being skipped.
        lifecycle(StigLogEvent.INPUT, "count" to paths.size)
        paths.forEach { (kind, file) ->
            lifecycle(StigLogEvent.INPUT, "kind" to kind, "path" to file?.absolutePath)
        }
    }

    fun optionValues(options: Map<String, Any?>) {
        // An empty map still yields one OPTION event with count 0, while a non-empty map yields
        // one event per option and no count.
        if (options.isEmpty()) {
            lifecycle(StigLogEvent.OPTION, "count" to 0)
            return
        }
        options.forEach { (name, value) ->
            lifecycle(StigLogEvent.OPTION, "name" to name, "value" to value)
        }
    }

    fun validationResult(
        phase: String,
        passed: Boolean,
        checks: Int,
        summary: String? = null,
    ) {
        val fields = linkedMapOf<String, Any?>(
            "phase" to phase,
            "result" to if (passed) "passed" else "failed",
            "checks" to checks,
        )
        // A null, empty or whitespace-only summary adds no field; "  ok " is stored as "ok".
        summary?.trim()?.takeIf { it.isNotEmpty() }?.let { fields["summary"] = it }
        // Re-spreads the map as pairs to reuse the vararg lifecycle, keeping the order phase,
        // result, checks, summary.
        lifecycle(StigLogEvent.VALIDATION, *fields.entries.map { it.key to it.value }.toTypedArray())
    }

    fun outputPaths(paths: Map<String, File?>) {
        // Unlike inputPaths, no count event is emitted first.
        paths.forEach { (kind, file) ->
            lifecycle(StigLogEvent.ARTIFACT, "kind" to kind, "path" to file?.absolutePath)
        }
    }

    fun toolStart(tool: String, vararg fields: Pair<String, Any?>): StigToolExecution {
        lifecycle(StigLogEvent.TOOL_START, "tool" to tool, *fields)
        // The start reading is taken after the TOOL_START event is logged, so that logging is not
        // counted in the tool's duration.
        return StigToolExecution(tool = tool, startedAtNanos = nanoTime())
    }

    fun toolDone(
        execution: StigToolExecution,
        exitCode: Int,
        vararg fields: Pair<String, Any?>,
    ) {
        // Negative differences are clamped to 0; a start at 1,500,000,000 ns and a now of
        // 4,250,700,000 ns give 2,750 ms, since toMillis truncates.
        val durationMillis =
            TimeUnit.NANOSECONDS.toMillis((nanoTime() - execution.startedAtNanos).coerceAtLeast(0L))
        // Built-in keys come first, so a caller field with the same key, such as "exitCode",
        // replaces the value but keeps this position.
        lifecycle(
            StigLogEvent.TOOL_DONE,
            "tool" to execution.tool,
            "exitCode" to exitCode,
            "durationMillis" to durationMillis,
            *fields,
        )
    }

    private fun emit(
        level: StigLogLevel,
        event: StigLogEvent,
        fields: Map<String, Any?>,
    ) {
        val record =
            StigEventRecord(
                timestamp = Instant.now(clock),
                elapsedMillis =
                    TimeUnit.NANOSECONDS.toMillis((nanoTime() - startedAt).coerceAtLeast(0L)),
                level = level,
                area = area,
                operation = operation,
                event = event,
                taskPath = taskPath,
                projectPath = projectPath,
                activity = activity,
                fields = fields,
            )
        // The sink sees the record before the file write; if the sink throws, nothing is appended.
        sink(record)
        appendJsonl(StigEventRenderer.jsonLine(record))
    }

    // The file is truncated on the first write of this reporter, then appended to.
    @Synchronized
    private fun appendJsonl(line: String) {
        // Without a file, records reach only the sink.
        val output = jsonlFile ?: return
        if (!initializedJsonl) {
            output.parentFile?.mkdirs()
            // Emptying is tracked per reporter instance, so each new reporter on the same file
            // starts it empty again.
            output.writeText("")
            initializedJsonl = true
        }
        output.appendText(line + "\n")
    }
}

/**
 * Replaces each `{}` in [template] with the next argument; arguments left over are appended in brackets.
 */
internal fun formatMessage(
    template: String,
    arguments: Array<out Any>,
): String {
    // With no arguments the template is returned untouched, literal {} included.
    if (arguments.isEmpty()) {
        return template
    }
    var argumentIndex = 0
    val result = StringBuilder()
    var cursor = 0
    while (cursor < template.length) {
        val placeholder = template.indexOf("{}", startIndex = cursor)
        // Once the arguments run out, the rest of the template is copied as is; ("a {} b {}", [1])
        // gives "a 1 b {}".
        if (placeholder < 0 || argumentIndex >= arguments.size) {
            result.append(template, cursor, template.length)
            break
        }
        result.append(template, cursor, placeholder)
        result.append(arguments[argumentIndex++])
        // Moves past both placeholder characters so the next search starts after them.
        cursor = placeholder + 2
    }
    val rendered = result.toString()
    if (argumentIndex >= arguments.size) {
        return rendered
    }
    // Surplus arguments are joined with ", "; ("x={}", [1, 2, 3]) renders "x=1 [2, 3]".
    return rendered + arguments.drop(argumentIndex).joinToString(prefix = " [", postfix = "]")
}
