package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import java.util.UUID
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.LoggingManager
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.internal.logging.LoggingOutputInternal
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.events.OutputEvent
import org.gradle.internal.logging.events.OutputEventListener
import org.gradle.internal.logging.events.StyledTextOutputEvent
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskFinishEvent
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * One analysis attempt of a build: the outcome of every task that finished, the state of each producer's evidence
 * files before it ran (so that a failed producer's unchanged outputs are told apart from what it wrote now), and the
 * build log `gradle.log`.
 */
abstract class StigAnalysisAttemptTracker :
    BuildService<StigAnalysisAttemptTracker.Parameters>, OperationCompletionListener, AutoCloseable {

    interface Parameters : BuildServiceParameters {
        val logFile: RegularFileProperty
        val logLevel: Property<LogLevel>
    }

    /** Names this build's attempt in every `pipeline_status.json` it writes. */
    val invocationId: String = UUID.randomUUID().toString()

    private val lock = Object()
    private val results = linkedMapOf<String, AnalysisAttemptTaskResult>()
    private val filesBefore = mutableMapOf<String, Map<String, Pair<Long, Long>>>()
    private val activities = mutableListOf<String>()
    private var loggingOutput: LoggingOutputInternal? = null
    private var logListener: OutputEventListener? = null

    override fun onFinish(event: FinishEvent) {
        if (event !is TaskFinishEvent) return
        val result = event.result
        val outcome = when {
            result is TaskFailureResult -> "FAILED"
            result is TaskSkippedResult -> "SKIPPED"
            result is TaskSuccessResult && result.isFromCache -> "FROM_CACHE"
            result is TaskSuccessResult && result.isUpToDate -> "UP_TO_DATE"
            result is TaskSuccessResult -> "SUCCESS"
            else -> "UNKNOWN"
        }
        val failures = (result as? TaskFailureResult)?.failures.orEmpty().map { it.message ?: it.description ?: "failed" }
        synchronized(lock) {
            results[event.descriptor.taskPath] = AnalysisAttemptTaskResult(event.descriptor.taskPath, outcome, failures)
            lock.notifyAll()
        }
    }

    /** Writes the build's log events at or above the configured level to the log file, from now on. */
    fun startLogging(output: LoggingOutputInternal) = synchronized(lock) {
        if (logListener != null) return@synchronized
        val file = parameters.logFile.get().asFile
        file.parentFile.mkdirs()
        file.writeText("STIG analysis attempt $invocationId\n")
        val level = parameters.logLevel.get()
        val listener = OutputEventListener { event: OutputEvent ->
            val text = when (event) {
                is LogEvent -> event.message + (event.throwable?.let { "\n" + it.stackTraceToString() } ?: "")
                is StyledTextOutputEvent -> event.spans.joinToString("") { it.text }.trimEnd('\n')
                else -> null
            }
            if (text != null && event.logLevel?.let { it >= level } == true) {
                synchronized(file) { file.appendText(text + "\n") }
            }
        }
        output.addOutputEventListener(listener)
        loggingOutput = output
        logListener = listener
    }

    /** Task output printed to the standard streams reaches the log at the tracker's level too. */
    fun configureTaskLogging(logging: LoggingManager) {
        if (logListener != null) {
            logging.captureStandardOutput(LogLevel.LIFECYCLE)
            logging.captureStandardError(LogLevel.ERROR)
        }
    }

    fun begin(activityPath: String) = synchronized(lock) { activities += activityPath }

    /** Records size and modification time of each file under [roots] before the task [taskPath] runs. */
    internal fun beforeTask(taskPath: String, roots: List<AnalysisAttemptEvidenceRoot>) {
        val state = roots.flatMap { it.filesForAttribution() }
            .associate { it.canonicalPath to (it.length() to it.lastModified()) }
        synchronized(lock) { filesBefore[taskPath] = state }
    }

    /**
     * The results of this build's tasks once [completionTaskPath] has finished (task outcomes reach the tracker
     * after the task itself ends).
     */
    internal fun afterCompletion(completionTaskPath: String): Map<String, AnalysisAttemptTaskResult> = synchronized(lock) {
        val deadline = System.currentTimeMillis() + 60_000
        while (completionTaskPath !in results && System.currentTimeMillis() < deadline) {
            lock.wait(200)
        }
        LinkedHashMap(results)
    }

    /**
     * Whether [file] is evidence of this invocation: its producer completed (ran, was up to date or came from the
     * cache), or failed after writing the file anew. An owner that did not run gives none.
     */
    internal fun isCurrent(file: File, result: AnalysisAttemptTaskResult?): Boolean {
        if (result == null || !file.isFile) return false
        if (result.completed) return true
        if (result.outcome != "FAILED") return false
        val before = synchronized(lock) { filesBefore[result.taskPath] } ?: return false
        return before[file.canonicalPath] != (file.length() to file.lastModified())
    }

    fun currentBuildLogFile(): File? = parameters.logFile.get().asFile.takeIf { logListener != null && it.isFile }

    /** A copy of the build log so far in [directory], as the archive entry `gradle.log`. */
    internal fun snapshotBuildLog(directory: File): List<AnalysisEvidenceArchiveItem> {
        val log = currentBuildLogFile() ?: return emptyList()
        directory.mkdirs()
        val copy = synchronized(log) { log.copyTo(directory.resolve("gradle.log"), overwrite = true) }
        return listOf(AnalysisEvidenceArchiveItem(copy.canonicalFile, "gradle.log", "STIG analysis build log"))
    }

    override fun close() {
        val listener = logListener ?: return
        loggingOutput?.removeOutputEventListener(listener)
        logListener = null
    }
}
