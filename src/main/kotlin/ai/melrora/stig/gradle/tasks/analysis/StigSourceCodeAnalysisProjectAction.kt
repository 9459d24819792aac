package ai.melrora.stig.gradle.tasks.analysis

/** A boundary action of the activity at [activityProjectPath], listed in the project review. */
internal data class StigSourceCodeAnalysisProjectAction(
    val activityProjectPath: String,
    val action: StigSourceCodeAnalysisActionRecord,
)
