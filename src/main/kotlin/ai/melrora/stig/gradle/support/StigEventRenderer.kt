/*
 * Turns a STIG event record into a console tone, a pipe-separated console line, or a one-line JSON
 * object. Both console and jsonLine check each field key against STIG_EVENT_FIELD_NAME and throw
 * IllegalArgumentException on the first bad key. The JSON path writes the fixed record properties,
 * then the optional ones, then a nested fields object, and escapes strings itself. The console
 * path shortens known duration fields and quotes values that could be misread. Calls share no
 * state.
 */
package ai.melrora.stig.gradle.support

import java.nio.file.Path
import java.util.Locale

internal object StigEventRenderer {
    /**
     * Rules are checked top down, so any error condition beats a warning and any warning beats
     * success. For example, a VALIDATION event with result "passed" and severity "low" gets
     * WARNING.
     */
    fun consoleTone(record: StigEventRecord): StigConsoleTone {
        val severity = record.fields["severity"]?.toString()?.uppercase()
        val result = record.fields["result"]?.toString()?.lowercase()
        // exitCode counts only when it is stored as a Number, so a string "1" yields null and
        // cannot make a TOOL_DONE event an ERROR.
        val exitCode = (record.fields["exitCode"] as? Number)?.toInt()

        return when {
            record.level == StigLogLevel.ERROR -> StigConsoleTone.ERROR
            severity == "CRITICAL" || severity == "HIGH" -> StigConsoleTone.ERROR
            (record.event == StigLogEvent.VALIDATION || record.event == StigLogEvent.SUMMARY) && result == "failed" -> StigConsoleTone.ERROR
            record.event == StigLogEvent.TOOL_DONE && exitCode != null && exitCode != 0 -> StigConsoleTone.ERROR
            record.level == StigLogLevel.WARN || record.event == StigLogEvent.WARNING -> StigConsoleTone.WARNING
            severity == "MODERATE" || severity == "LOW" -> StigConsoleTone.WARNING
            record.event == StigLogEvent.VALIDATION && result == "passed" -> StigConsoleTone.SUCCESS
            record.event == StigLogEvent.SUMMARY && (result == "passed" || result == "success") -> StigConsoleTone.SUCCESS
            else -> StigConsoleTone.NORMAL
        }
    }

    fun console(record: StigEventRecord): String {
        // All keys are checked before any text is built, so a bad key throws before any output is
        // produced.
        record.fields.keys.forEach { key ->
            require(STIG_EVENT_FIELD_NAME.matches(key)) { "Invalid STIG event field name: $key" }
        }

        val message = record.fields["message"] as? String
        val remainingFields = record.fields.entries
            .filterNot { (key, _) -> key == "message" && message != null }
        val fields = remainingFields.joinToString(" ") { (key, value) -> renderConsoleField(key, value) }

        return buildString {
            append("STIG | ")
            append(record.area.wireName)
            append(" | ")
            append(record.operation)
            append(" | ")
            append(record.event.name)
            append(" |")
            if (fields.isNotEmpty()) {
                append(' ')
                append(fields)
            }
            if (message != null) {
                // A message with line breaks starts on a new line, so its first line is not run
                // into the field list.
                append(if (message.contains('\n') || message.contains('\r')) '\n' else ' ')
                append(message)
            }
        }
    }

    private fun renderConsoleField(key: String, value: Any?): String {
        val humanizedValue = when {
            value == null -> null
            // Values are parsed from their toString form, so a non-numeric value here throws
            // NumberFormatException.
            key in setOf("planningSeconds", "estimatedSeconds", "durationSeconds", "elapsedSeconds") ->
                formatStigDurationSeconds(value.toString().toDouble())
            key in setOf("durationMillis", "elapsedMillis") ->
                formatStigDuration(value.toString().toLong())
            else -> null
        }
        // The unit suffix is dropped only when the value was humanized, so "elapsedMillis" becomes
        // "elapsed". A null value keeps the full key and prints as <unset>.
        val displayKey = if (humanizedValue != null) {
            key.removeSuffix("Millis").removeSuffix("Seconds")
        } else {
            key
        }
        return "$displayKey=${renderConsoleValue(humanizedValue ?: value)}"
    }

    fun jsonLine(record: StigEventRecord): String {
        val builder = StringBuilder()
        builder.append('{')

        // The first call sees only '{' in the builder (length 1), so it adds no comma. Each later
        // call sees a longer builder and writes a comma first.
        appendJsonField(builder, "schemaVersion", record.schemaVersion)
        appendJsonField(builder, "timestamp", record.timestamp.toString())
        appendJsonField(builder, "durationMillis", record.durationMillis)
        appendJsonField(builder, "level", record.level.name.lowercase())
        appendJsonField(builder, "eventId", record.eventId)
        appendJsonField(builder, "area", record.area.wireName)
        appendJsonField(builder, "operation", record.operation)
        appendJsonField(builder, "event", record.event.name)

        record.taskPath?.let { appendJsonField(builder, "taskPath", it) }
        record.projectPath?.let { appendJsonField(builder, "projectPath", it) }
        record.activity?.let { appendJsonField(builder, "activity", it) }

        builder.append(",\"fields\":{")

        // Keys are checked while writing here, so a bad key throws partway through and the partly
        // built string is dropped with the exception.
        record.fields.entries.forEachIndexed { index, (key, value) ->
            require(STIG_EVENT_FIELD_NAME.matches(key)) { "Invalid STIG event field name: $key" }
            if (index > 0) {
                builder.append(',')
            }
            appendJsonString(builder, key)
            builder.append(':')
            appendJsonValue(builder, value)
        }

        // One brace closes fields and the other closes the record.
        builder.append("}}")
        return builder.toString()
    }

    private fun appendJsonField(sb: StringBuilder, name: String, value: Any?) {
        if (sb.length > 1) {
            sb.append(',')
        }
        appendJsonString(sb, name)
        sb.append(':')
        appendJsonValue(sb, value)
    }

    /**
     * Booleans and numbers are written bare. Iterables and arrays recurse item by item, so nested
     * lists become nested JSON arrays. Every other value, maps included, becomes a JSON string of
     * its toString.
     */
    private fun appendJsonValue(sb: StringBuilder, value: Any?) {
        when (value) {
            null -> sb.append("null")
            is Boolean, is Byte, is Short, is Int, is Long, is Float, is Double -> sb.append(value)
            is Path -> appendJsonString(sb, value.toString())
            is Iterable<*> -> {
                sb.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) sb.append(',')
                    appendJsonValue(sb, item)
                }
                sb.append(']')
            }
            is Array<*> -> appendJsonValue(sb, value.asIterable())
            else -> appendJsonString(sb, value.toString())
        }
    }

    private fun appendJsonString(sb: StringBuilder, value: String) {
        sb.append('"')
        value.forEach { char ->
            when (char) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> {
                    if (char.code < 0x20) {
                        sb.append("\\u")
                        sb.append(char.code.toString(16).padStart(4, '0'))
                    } else {
                        sb.append(char)
                    }
                }
            }
        }
        sb.append('"')
    }

    private fun renderConsoleValue(value: Any?): String {
        val raw = when (value) {
            null -> "<unset>"
            is Path -> value.toString()
            is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]", separator = ",")
            is Array<*> -> value.joinToString(prefix = "[", postfix = "]", separator = ",")
            else -> value.toString()
        }

        // Values are quoted when empty or when they contain whitespace, a pipe, a quote or a
        // backslash. This keeps a value from splitting on spaces or being read as a " | "
        // separator: a b renders as "a b", and an empty string renders as "".
        if (raw.isEmpty() || raw.any { it.isWhitespace() || it == '|' || it == '"' || it == '\\' }) {
            return buildString {
                append('"')
                raw.forEach { char ->
                    when (char) {
                        '\\' -> append("\\\\")
                        '"' -> append("\\\"")
                        '\n' -> append("\\n")
                        '\r' -> append("\\r")
                        '\t' -> append("\\t")
                        else -> append(char)
                    }
                }
                append('"')
            }
        }

        return raw
    }
}
