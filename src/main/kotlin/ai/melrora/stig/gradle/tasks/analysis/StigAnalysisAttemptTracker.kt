package ai.melrora.stig.gradle.tasks.analysis

import java.io.File
import java.util.UUID
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.LoggingManager
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.internal.Factory
import org.gradle.internal.logging.LoggingManagerInternal
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskFinishEvent
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * One analysis attempt of a build: the outcome of every task that finished, the state of each producer's evidence
 * files before it ran (so that a failed producer's unchanged outputs are told apart from what it wrote now), and the
 * build log ([StigAnalysisBuildLog]).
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
    private var loggingManager: LoggingManagerInternal? = null
    private var buildLog: StigAnalysisBuildLog? = null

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

    /** Copies the build's output at the configured level to the log file, from now on. */
    fun startLogging(loggingManagerFactory: Factory<LoggingManagerInternal>) = synchronized(lock) {
        if (buildLog != null) return@synchronized
        val manager = loggingManagerFactory.create()!!
        buildLog = StigAnalysisBuildLog(manager, parameters.logFile.get().asFile, invocationId, parameters.logLevel.get())
        // The listeners that the build log added reach the build's output once its manager starts.
        loggingManager = manager.start()
    }

    /** Each task logs at the build log's level too. */
    fun configureTaskLogging(logging: LoggingManager) {
        buildLog?.configureTaskLogging(logging)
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

    fun currentBuildLogFile(): File? = parameters.logFile.get().asFile.takeIf { buildLog != null && it.isFile }

    /** A copy of the build log so far in [directory], as the archive entries `logs/gradle.log` and `logs/gradle-log.json`. */
    internal fun snapshotBuildLog(directory: File): List<AnalysisEvidenceArchiveItem> = buildLog?.snapshot(directory).orEmpty()

    override fun close() {
        buildLog?.close()
        loggingManager?.stop()
        buildLog = null
        loggingManager = null
    }
}
