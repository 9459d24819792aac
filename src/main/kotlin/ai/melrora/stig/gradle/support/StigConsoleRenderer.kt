/*
 * Maps each STIG event record to a Gradle log level and console style, then prints its rendered
 * text through Gradle's internal styled output, which it reaches by casting SLF4J's logger
 * factory.
 */
package ai.melrora.stig.gradle.support

import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.services.DefaultStyledTextOutputFactory
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.internal.logging.text.StyledTextOutput
import org.gradle.internal.time.Time
import org.slf4j.LoggerFactory

/** Renders STIG events to Gradle's styled console output. */
class StigConsoleRenderer {
    /**
     * The cast succeeds only when SLF4J is bound to Gradle's logger context; otherwise
     * constructing the renderer throws ClassCastException.
     */
    private val outputs = DefaultStyledTextOutputFactory(
        (LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext)
            .outputEventListener,
        Time.clock(),
    )

    fun write(record: StigEventRecord) {
        val level = when (record.level) {
            StigLogLevel.LIFECYCLE -> LogLevel.LIFECYCLE
            StigLogLevel.INFO -> LogLevel.INFO
            StigLogLevel.DEBUG -> LogLevel.DEBUG
            StigLogLevel.WARN -> LogLevel.WARN
            StigLogLevel.ERROR -> LogLevel.ERROR
        }
        // The tone comes from StigEventRenderer and is independent of the level; warnings use the
        // Info style.
        val style = when (StigEventRenderer.consoleTone(record)) {
            StigConsoleTone.NORMAL -> StyledTextOutput.Style.Normal
            StigConsoleTone.ERROR -> StyledTextOutput.Style.Failure
            StigConsoleTone.WARNING -> StyledTextOutput.Style.Info
            StigConsoleTone.SUCCESS -> StyledTextOutput.Style.Success
        }
        // Each call creates a new output under the "ai.melrora.stig" category at the mapped level.
        outputs
            .create("ai.melrora.stig", level)
            .style(style)
            .println(StigEventRenderer.console(record))
            .style(StyledTextOutput.Style.Normal)
    }
}
