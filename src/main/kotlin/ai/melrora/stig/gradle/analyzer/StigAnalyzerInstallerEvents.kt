package ai.melrora.stig.gradle.analyzer

/** How an installer event is reported: progress and summary at lifecycle level, warnings as warnings. */
internal enum class StigAnalyzerInstallerEventKind {
    PROGRESS,
    SUMMARY,
    WARNING,
}

/** One installer event: its [kind] and its fields in report order. */
internal data class StigAnalyzerInstallerEvent(
    val kind: StigAnalyzerInstallerEventKind,
    val fields: Map<String, Any?>,
)

/** Receives the installer's events; a task hands in its reporter's sink (`analyzerInstallerEventSink`). */
internal fun interface StigAnalyzerInstallerEventSink {
    fun emit(event: StigAnalyzerInstallerEvent)
}

/** Drops every event, for callers that report nothing. */
internal val NO_ANALYZER_INSTALLER_EVENTS = StigAnalyzerInstallerEventSink { }
