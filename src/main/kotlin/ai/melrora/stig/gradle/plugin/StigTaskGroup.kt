package ai.melrora.stig.gradle.plugin

/**
 * Gradle task group names for STIG tasks. Register a task with
 * `group = StigTaskGroup.X` to list it under that category.
 */
object StigTaskGroup {
    /**
     * These strings are the group headings Gradle prints when it lists tasks.
     */
    const val HELP = "stig - help (introspection)"

    const val EDIT = "stig - edit"

    const val CHECK = "stig - check"

    const val ANALYSIS = "stig - analysis"

    const val DOCS = "stig - docs"
}
