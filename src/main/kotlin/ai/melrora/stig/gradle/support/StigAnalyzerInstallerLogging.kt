/*
 * Turns a StigTaskReporter into an analyzer-installer event sink: progress and summary events
 * become lifecycle logs and warnings become warn logs, each carrying the event's fields.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.gradle.analyzer.StigAnalyzerInstallerEventKind
import ai.melrora.stig.gradle.analyzer.StigAnalyzerInstallerEventSink

internal fun StigTaskReporter.analyzerInstallerEventSink(): StigAnalyzerInstallerEventSink =
    StigAnalyzerInstallerEventSink { event ->
        val fields = event.fields.map { (key, value) -> key to value }.toTypedArray()
        when (event.kind) {
            StigAnalyzerInstallerEventKind.PROGRESS -> lifecycle(StigLogEvent.PROGRESS, *fields)
            StigAnalyzerInstallerEventKind.SUMMARY -> lifecycle(StigLogEvent.SUMMARY, *fields)
            StigAnalyzerInstallerEventKind.WARNING -> warn(StigLogEvent.WARNING, *fields)
        }
    }
