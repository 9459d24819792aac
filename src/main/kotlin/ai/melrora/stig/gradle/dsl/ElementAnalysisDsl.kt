package ai.melrora.stig.gradle.dsl

/**
 * DSL for element filtering configuration.
 */
open class ElementAnalysisDsl {
    /** Topic mode (default: true) */
    var topicModeEnabled: Boolean = true

    /** Field mode (default: false) */
    var fieldModeEnabled: Boolean = false

    /** Enum values (default: false) */
    var enumValuesEnabled: Boolean = false

    /**
     * Entry points of the element analysis (default: empty).
     */
    var entryPoints: List<String> = emptyList()
}
