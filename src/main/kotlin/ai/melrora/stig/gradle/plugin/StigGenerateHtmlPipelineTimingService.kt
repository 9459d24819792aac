package ai.melrora.stig.gradle.plugin

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.time.Instant
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskFinishEvent
import org.gradle.tooling.events.task.TaskSkippedResult

/**
 * Times the HTML pipeline of one build (`stigGenerateHtml`, `stigPublishHtml`): `stigGenerateHtmlPipelineStart`
 * marks its start, and every task that finishes after it is appended to the events file as one JSON line
 * with its outcome and the wall-clock time since the start.
 */
internal abstract class StigGenerateHtmlPipelineTimingService :
    BuildService<StigGenerateHtmlPipelineTimingParameters>, OperationCompletionListener {
    private val mapper = jacksonObjectMapper()

    @Volatile
    private var startedAtMillis: Long? = null

    fun start() {
        val now = System.currentTimeMillis()
        startedAtMillis = now
        parameters.eventsFile.get().asFile.apply { parentFile.mkdirs(); writeText("") }
        append(mapOf("event" to "pipelineStart", "projectPath" to parameters.projectPath.get(), "elapsedMillis" to 0L))
    }

    override fun onFinish(event: FinishEvent) {
        val start = startedAtMillis ?: return
        if (event !is TaskFinishEvent) return
        val outcome = when (val result = event.result) {
            is TaskFailureResult -> "FAILED"
            is TaskSkippedResult -> result.skipMessage
            else -> "SUCCESS"
        }
        append(
            mapOf(
                "event" to "taskFinished",
                "taskPath" to event.descriptor.taskPath,
                "outcome" to outcome,
                "durationMillis" to event.result.endTime - event.result.startTime,
                "elapsedMillis" to event.result.endTime - start,
            ),
        )
    }

    @Synchronized
    private fun append(fields: Map<String, Any?>) {
        val line = mapper.writeValueAsString(mapOf("timestamp" to Instant.now().toString()) + fields)
        parameters.eventsFile.get().asFile.appendText(line + "\n")
    }
}

/** The action of `stigGenerateHtmlPipelineStart` that starts the pipeline clock and says where it logs. */
internal fun pipelineStartLogger(timing: Provider<StigGenerateHtmlPipelineTimingService>): Action<Task> =
    Action { task ->
        val service = timing.get()
        service.start()
        task.logger.lifecycle("HTML pipeline started; timings → ${service.parameters.eventsFile.get().asFile}")
    }
