/*
 * Builds structured event records for one task and writes each to the console and, when a JSONL
 * file is given, to that file as one JSON line. Every public logging method ends in emit, which
 * stamps the record with the clock's instant and the milliseconds since this reporter was built.
 * Pair overloads keep fields in call order; message overloads store one "message" field. toolDone
 * needs the handle returned by toolStart.
 */
package ai.melrora.stig.gradle.support

import java.io.File
import java.time.Clock
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.gradle.api.logging.Logger

/**
 * Small helper for consistent task-level event logs.
 */
class StigTaskReporter(
    private val logger: Logger,
    private val area: StigEventArea,
    private val operation: String,
    private val taskPath: String?,
    private val projectPath: String?,
    private val activity: String?,
    private val jsonlFile: File?,
    private val clock: Clock = Clock.systemUTC(),
    private val nanoTime: () -> Long = System::nanoTime,
    private val consoleRenderer: StigConsoleRenderer? = null,
) {
    /**
     * Taken at construction, so every record's durationMillis counts from when this reporter was
     * created.
     */
    private val startedAt: Long = nanoTime()
    /**
     * Guards the one-time truncation in appendJsonl and is only read or written under that
     * method's lock.
     */
    private var initializedJsonl: Boolean = false

    /**
     * With duplicate keys the last value wins but keeps the first key's position, e.g. ("a" to 1,
     * "a" to 2) gives {a=2}.
     */
    fun lifecycle(event: StigLogEvent, vararg fields: Pair<String, Any?>) {
        emit(StigLogLevel.LIFECYCLE, event, fields.toMap(linkedMapOf()))
    }

    fun lifecycle(event: StigLogEvent, message: String, vararg arguments: Any?) {
        emit(
            StigLogLevel.LIFECYCLE,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    fun info(event: StigLogEvent, vararg fields: Pair<String, Any?>) {
        emit(StigLogLevel.INFO, event, fields.toMap(linkedMapOf()))
    }

    fun info(event: StigLogEvent, message: String, vararg arguments: Any?) {
        emit(
            StigLogLevel.INFO,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    fun debug(event: StigLogEvent, vararg fields: Pair<String, Any?>) {
        emit(StigLogLevel.DEBUG, event, fields.toMap(linkedMapOf()))
    }

    fun debug(event: StigLogEvent, message: String, vararg arguments: Any?) {
        emit(
            StigLogLevel.DEBUG,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    /**
     * Because event has a default, warn() with no arguments logs a WARNING event with no fields.
     */
    fun warn(event: StigLogEvent = StigLogEvent.WARNING, vararg fields: Pair<String, Any?>) {
        emit(StigLogLevel.WARN, event, fields.toMap(linkedMapOf()))
    }

    fun warn(event: StigLogEvent, message: String, vararg arguments: Any?) {
        emit(
            StigLogLevel.WARN,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    fun error(event: StigLogEvent, vararg fields: Pair<String, Any?>) {
        emit(StigLogLevel.ERROR, event, fields.toMap(linkedMapOf()))
    }

    fun error(event: StigLogEvent, message: String, vararg arguments: Any?) {
        emit(
            StigLogLevel.ERROR,
            event,
            linkedMapOf("message" to formatMessage(message, arguments)),
        )
    }

    /**
     * Logs a count record first, then one record per entry, so an empty map logs only count 0; a
     * null file logs a null path.
     */
    fun inputPaths(paths: Map<String, File?>) {
        lifecycle(StigLogEvent.INPUT, "count" to paths.size)
        paths.forEach { (kind, file) ->
            lifecycle(
                StigLogEvent.INPUT,
                "kind" to kind,
                "path" to file?.absolutePath,
            )
        }
    }

    /**
     * Unlike inputPaths, a count record appears only for an empty map.
     */
    fun optionValues(options: Map<String, Any?>) {
        if (options.isEmpty()) {
            lifecycle(StigLogEvent.OPTION, "count" to 0)
        } else {
            options.forEach { (name, value) ->
                lifecycle(
                    StigLogEvent.OPTION,
                    "name" to name,
                    "value" to value,
                )
            }
        }
    }

    fun validationResult(phase: String, passed: Boolean, checks: Int, summary: String? = null) {
        val fields = linkedMapOf<String, Any?>(
            "phase" to phase,
            "result" to if (passed) "passed" else "failed",
            "checks" to checks,
        )
        // A null or blank summary is dropped, and any other summary is trimmed, e.g. "  3 skipped
        // " becomes "3 skipped".
        summary?.trim()?.takeIf(String::isNotEmpty)?.let { fields["summary"] = it }
        lifecycle(StigLogEvent.VALIDATION, *fields.toList().toTypedArray())
    }

    fun outputPaths(paths: Map<String, File?>) {
        paths.forEach { (kind, file) ->
            lifecycle(
                StigLogEvent.ARTIFACT,
                "kind" to kind,
                "path" to file?.absolutePath,
            )
        }
    }

    fun toolStart(tool: String, vararg fields: Pair<String, Any?>): StigToolExecution {
        lifecycle(
            StigLogEvent.TOOL_START,
            "tool" to tool,
            *fields,
        )
        // The start time is read after the log call, so logging time is left out of the tool's
        // duration.
        return StigToolExecution(tool, nanoTime())
    }

    fun toolDone(execution: StigToolExecution, exitCode: Int, vararg fields: Pair<String, Any?>) {
        // A negative difference is clamped to zero, and toMillis truncates, e.g. 2,900,000 ns
        // gives 2 ms.
        val durationMillis = TimeUnit.NANOSECONDS.toMillis(
            (nanoTime() - execution.startedAtNanos).coerceAtLeast(0L),
        )
        lifecycle(
            StigLogEvent.TOOL_DONE,
            "tool" to execution.tool,
            "exitCode" to exitCode,
            "durationMillis" to durationMillis,
            *fields,
        )
    }

    private fun emit(level: StigLogLevel, event: StigLogEvent, fields: Map<String, Any?>) {
        val instant = Instant.now(clock)
        val record = StigEventRecord(
            timestamp = instant,
            durationMillis = TimeUnit.NANOSECONDS.toMillis(
                (nanoTime() - startedAt).coerceAtLeast(0L),
            ),
            level = level,
            area = area,
            operation = operation,
            event = event,
            taskPath = taskPath,
            projectPath = projectPath,
            activity = activity,
            fields = fields,
        )
        // With a renderer, the Gradle logger is never called, and the level reaches the renderer
        // only inside the record.
        if (consoleRenderer != null) {
            consoleRenderer.write(record)
        } else {
            val console = StigEventRenderer.console(record)
            when (level) {
                StigLogLevel.LIFECYCLE -> logger.lifecycle(console)
                StigLogLevel.INFO -> logger.info(console)
                StigLogLevel.DEBUG -> logger.debug(console)
                StigLogLevel.WARN -> logger.warn(console)
                StigLogLevel.ERROR -> logger.error(console)
            }
        }
        // Runs for every level, including DEBUG records that the Gradle logger may hide.
        appendJsonl(StigEventRenderer.jsonLine(record))
    }

    @Synchronized
    private fun appendJsonl(line: String) {
        val output = jsonlFile ?: return
        // The file is truncated once on first write, then appended to.
        if (!initializedJsonl) {
            output.parentFile.mkdirs()
            // Truncation is tracked per instance, so a second reporter using the same file clears
            // what the first one wrote.
            output.writeText(text = "", charset = Charsets.UTF_8)
            initializedJsonl = true
        }
        output.appendText(line + "\n", Charsets.UTF_8)
    }
}
