package ai.melrora.stig.gradle.tasks.analysis

/** The root project a project review covers: its [name] and Gradle [path]. */
internal data class StigSourceCodeAnalysisRootProject(
    val name: String = "",
    val path: String = "",
)
