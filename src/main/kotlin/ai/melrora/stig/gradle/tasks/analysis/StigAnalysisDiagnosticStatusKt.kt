/*
 * Writes and reads StigAnalysisDiagnosticStatus as pretty-printed JSON with Jackson, accepting on
 * read only files whose schemaId and schemaVersion match the constants here.
 */
@file:JvmName("StigAnalysisDiagnosticStatusKt")

package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

const val ANALYSIS_DIAGNOSTIC_STATUS_SCHEMA = "ai.melrora.stig/analysis-diagnostic-status"

const val ANALYSIS_DIAGNOSTIC_STATUS_SCHEMA_VERSION = 1

fun writeAnalysisDiagnosticStatus(file: File, status: StigAnalysisDiagnosticStatus) {
    // Creates any missing parent directories, then writes the file, overwriting any existing one.
    file.parentFile.mkdirs()
    jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, status)
}

fun readAnalysisDiagnosticStatus(file: File): StigAnalysisDiagnosticStatus {
    // Malformed JSON throws from Jackson here, before the schema checks run.
    val status = jacksonObjectMapper().readValue(file, StigAnalysisDiagnosticStatus::class.java)
    // For example, a file with schemaVersion 2 passes this check but fails the next one with
    // IllegalArgumentException naming the file's path.
    require(status.schemaId == ANALYSIS_DIAGNOSTIC_STATUS_SCHEMA) {
        "Unsupported analysis diagnostic status schema '${status.schemaId}' in " +
            "${file.absolutePath}."
    }
    require(status.schemaVersion == ANALYSIS_DIAGNOSTIC_STATUS_SCHEMA_VERSION) {
        "Unsupported analysis diagnostic status schema version " +
            "${status.schemaVersion} in ${file.absolutePath}."
    }
    return status
}
