/*
 * Reads analysis inputs from a JSON file with Jackson, and provides helpers that clean entry-point
 * lists, sanitize file stems and rank ASIL levels.
 */
@file:JvmName("StigAnalysisInputsKt")

package ai.melrora.stig.gradle.tasks.support

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.GradleException
import java.io.File

internal fun readStigAnalysisInputs(file: File): StigAnalysisInputs {
    // Checked first so a missing file fails with its absolute path.
    if (!file.exists()) {
        throw GradleException("Analysis inputs file not found: ${file.absolutePath}")
    }
    val mapper = jacksonObjectMapper()
    return mapper.readValue(file, object : TypeReference<StigAnalysisInputs>() {})
}

internal fun normalizeEntryPoints(raw: List<String>?): List<String> {
    // Null gives an empty list; for example [" a", "a", " "] becomes ["a"].
    return (raw ?: emptyList())
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

internal fun sanitizeFileStem(raw: String, fallback: String): String {
    val base = raw.trim().ifBlank { fallback }
    // For example "my entry()" becomes "my_entry__" and then "my_entry"; a name made only of
    // unsafe characters falls back.
    return base.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('_').ifBlank { fallback }
}

// Maps an ASIL level (e.g. "D", "asil-b", "QM") to its rank, QM = 0 up to D = 4; null if unknown.
internal fun asilRank(raw: String?): Int? {
    if (raw.isNullOrBlank()) return null
    // Runs of whitespace or hyphens become underscores, so "asil b" matches ASIL_B.
    val norm = raw.trim().uppercase().replace(Regex("[\\s-]+"), "_")
    return when (norm) {
        "QM" -> 0
        "A", "ASIL_A" -> 1
        "B", "ASIL_B" -> 2
        "C", "ASIL_C" -> 3
        "D", "ASIL_D" -> 4
        else -> null
    }
}
