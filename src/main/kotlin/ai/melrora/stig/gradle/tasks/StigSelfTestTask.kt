package ai.melrora.stig.gradle.tasks

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * `stigSelfTest`: smoke test of a STIG module through Gradle. It runs after the module's STIG analysis (the source
 * analysis pipeline to its analyzer runs, which builds the module's native library first) and passes when the
 * analyzer's run log holds finished runs, none of them failed.
 */
@DisableCachingByDefault(because = "A smoke test runs every time it is asked for.")
abstract class StigSelfTestTask : DefaultTask() {
    /** The run log of the module's analyzer runs (`stig_analyzer_run_log.json` of `stigAnalysisP6RunAnalyzer`). */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val analyzerRunLog: RegularFileProperty

    @TaskAction
    fun selfTest() {
        val log = analyzerRunLog.get().asFile
        val finished = jacksonObjectMapper().readTree(log).filter { it["status"]?.asText() != "STARTED" }
        val failed = finished.filter { it["status"]?.asText() == "FAILED" }
        if (finished.isEmpty() || failed.isNotEmpty()) {
            throw GradleException("$path: the STIG analysis has ${failed.size} failed of ${finished.size} finished runs ($log).")
        }
        logger.lifecycle("{}: the STIG analysis passed ({} runs, {}).", path, finished.size, log)
    }
}
