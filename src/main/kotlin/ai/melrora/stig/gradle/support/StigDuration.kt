package ai.melrora.stig.gradle.support

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Formats a timing measurement for user-facing STIG output.
 *
 * Durations under ten seconds keep millisecond precision. Longer durations are
 * rounded to whole seconds and shown in hours, minutes and seconds.
 */
internal fun formatStigDuration(durationMillis: Long): String {
    // Negative durations are clamped, so -5 gives "0 s".
    val millis = durationMillis.coerceAtLeast(0L)
    if (millis < 10_000L) {
        // Trailing zeros are dropped: 1234 gives "1.234 s", 1500 gives "1.5 s" and 2000 gives "2
        // s".
        val fraction = (millis % 1_000L).toString().padStart(3, '0').trimEnd('0')
        return "${millis / 1_000L}${if (fraction.isEmpty()) "" else ".$fraction"} s"
    }

    // Rounds half up: 59500 ms becomes 60 s and prints "1 min 00 s".
    val totalSeconds = millis / 1_000L + if (millis % 1_000L >= 500L) 1L else 0L
    val seconds = (totalSeconds % 60L).toString().padStart(2, '0')
    val minutes = totalSeconds / 60L % 60L
    val hours = totalSeconds / 3_600L
    return when {
        hours > 0L -> "$hours h ${minutes.toString().padStart(2, '0')} min $seconds s"
        totalSeconds >= 60L -> "$minutes min $seconds s"
        else -> "$totalSeconds s"
    }
}

/** Converts an elapsed seconds value into [formatStigDuration]. */
internal fun formatStigDurationSeconds(seconds: Double): String {
    // NaN fails this check and so do both infinities, so the failure is a clear message.
    require(abs(seconds) <= Double.MAX_VALUE) { "STIG duration must be finite: $seconds" }
    return formatStigDuration((seconds * 1_000.0).roundToLong())
}
