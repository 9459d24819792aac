/*
 * Reads the analysis inputs JSON into StigAnalysisInputs with Jackson and fails the build when the
 * file is absent. The helpers clean values before use: entry points are trimmed, blanks dropped
 * and repeats removed in first-seen order, and stems are reduced to filename-safe text.
 */
@file:JvmName("StigAnalysisInputsKt")

package ai.melrora.stig.gradle.support

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import org.gradle.api.GradleException

fun readStigAnalysisInputs(file: File): StigAnalysisInputs {
    if (!file.exists()) {
        throw GradleException("Analysis inputs file not found: ${file.absolutePath}")
    }
    return jacksonObjectMapper().readValue(file)
}

fun normalizeEntryPoints(raw: List<String>?): List<String> =
    (raw ?: emptyList())
        .asSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .toList()

/**
 * Characters other than letters, digits, dot, underscore and hyphen become underscores, and edge
 * underscores are then trimmed. For example, "///" becomes "___", trims to an empty string and so
 * yields the fallback.
 */
fun sanitizeFileStem(raw: String, fallback: String): String =
    raw
        .trim()
        .ifBlank { fallback }
        .replace(Regex("[^A-Za-z0-9._-]"), "_")
        .trim('_')
        .ifBlank { fallback }

/** [stem], or the first of "<stem>_2", "<stem>_3", … that [used] does not hold yet; the result joins [used]. */
internal fun uniqueStem(stem: String, used: MutableSet<String>): String {
    var candidate = stem
    var n = 2
    // A false result from add means the name is taken. With "a" and "a_2" in used, this tries "a",
    // then "a_2", and returns "a_3".
    while (!used.add(candidate)) {
        candidate = "${stem}_${n++}"
    }
    return candidate
}
