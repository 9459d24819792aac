/*
 * Captures Gradle's standard output and error for one analysis invocation into a live log file,
 * and copies that file with JSON metadata into an evidence directory on request. Construction
 * creates the file's directory, opens a writer, writes a header line, registers this object on
 * both streams and applies the log level. close unregisters it and closes the writer. One lock
 * covers every write, snapshot and the final close, so a snapshot never copies the file in the
 * middle of an append.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.time.Instant
import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.LoggingManager
import org.gradle.api.logging.StandardOutputListener
import org.gradle.internal.logging.LoggingManagerInternal

class StigAnalysisBuildLog(
    private val manager: LoggingManagerInternal,
    private val file: File,
    private val invocationId: String,
    private val level: LogLevel
) : StandardOutputListener, AutoCloseable {
    /**
     * Stored as an ISO-8601 string and used both in the header line and in every snapshot's
     * metadata.
     */
    private val startedAt = Instant.now().toString()
    /**
     * Guards the single writer, which onOutput, snapshot and close all use.
     */
    private val lock = Any()

    init {
        // The log directory must exist before the writer opens the file.
        file.parentFile.mkdirs()
    }

    /**
     * Kotlin runs initializers in source order, so this must stay below the mkdirs block.
     */
    private val writer = file.bufferedWriter()

    init {
        // Written before the listeners are added, so the header is always the file's first line.
        // It relies on lock and writer already being initialized above.
        onOutput(
            "STIG analysis build log; invocationId=$invocationId; level=$level; " +
            "startedAt=$startedAt\n"
        )
        manager.enableUserStandardOutputListeners()
        manager.addStandardOutputListener(this)
        manager.addStandardErrorListener(this)
        // Applies the chosen level to this logging manager.
        manager.setLevelInternal(level)
    }

    override fun onOutput(output: CharSequence) {
        synchronized(lock) {
            writer.append(output)
            // Flushing after each append keeps the file on disk current for the liveLog path and
            // for snapshot's copy.
            writer.flush()
        }
    }

    fun configureTaskLogging(logging: LoggingManager) {
        (logging as LoggingManagerInternal).setLevelInternal(level)
    }

    /**
     * Once close has run, the flush below throws because the writer is closed. Calling this again
     * for the same directory overwrites both files and gives a later snapshotAt.
     */
    fun snapshot(directory: File): List<AnalysisEvidenceArchiveItem> = synchronized(lock) {
        writer.flush()
        val log = directory.resolve("logs/gradle.log").also {
            // Also creates the logs/ folder that the metadata file below relies on.
            it.parentFile.mkdirs()
            file.copyTo(it, overwrite = true)
        }
        val metadata = directory.resolve("logs/gradle-log.json")
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(
            metadata,
            buildMap<String, Any> {
                put("schemaId", "ai.melrora.stig/analysis-build-log")
                put("schemaVersion", 1)
                put("invocationId", invocationId)
                put("level", level.name)
                put("startedAt", startedAt)
                put("snapshotAt", Instant.now().toString())
                put("liveLog", file.absolutePath)
                put("streams", listOf("stdout", "stderr"))
                put(
                    "scope",
                    "From analysis attempt start through this collector snapshot. " +
                        "Gradle startup, configuration, and the later final build " +
                        "summary are outside this interval. Task failures include " +
                        "their nested causes."
                )
            }
        )
        // These relative names match the paths resolved above.
        listOf(
            AnalysisEvidenceArchiveItem(
                log,
                "logs/gradle.log",
                "INFO build stdout and stderr snapshot for this invocation"
            ),
            AnalysisEvidenceArchiveItem(
                metadata,
                "logs/gradle-log.json",
                "build-log invocation identity and capture interval"
            )
        )
    }

    override fun close() {
        // Both listeners are removed before the writer is closed under the lock, so the close
        // cannot cut into an append that has already started.
        manager.removeStandardOutputListener(this)
        manager.removeStandardErrorListener(this)
        synchronized(lock) { writer.close() }
    }
}
