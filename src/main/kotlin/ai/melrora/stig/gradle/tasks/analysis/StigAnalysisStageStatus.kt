package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

/**
 * The outcome a stage that records its failure instead of failing the build writes (P5's `stage_status.json`):
 * the [stage], the producing [task], the [outcome] and, when it failed, the stage it [failedAt], the exception's
 * class and its [message].
 */
data class StigAnalysisStageStatus(
    val stage: String,
    val task: String,
    val outcome: StigAnalysisStageOutcome,
    val failedAt: String? = null,
    val failureClass: String? = null,
    val message: String? = null,
)

fun writeAnalysisStageStatus(file: File, status: StigAnalysisStageStatus) {
    file.parentFile.mkdirs()
    jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, status)
}

fun readAnalysisStageStatus(file: File): StigAnalysisStageStatus =
    jacksonObjectMapper().readValue(file, StigAnalysisStageStatus::class.java)

/** [readAnalysisStageStatus] of this file. */
@JvmName("readAnalysisStageStatusOf")
fun File.readAnalysisStageStatus(): StigAnalysisStageStatus = readAnalysisStageStatus(this)
