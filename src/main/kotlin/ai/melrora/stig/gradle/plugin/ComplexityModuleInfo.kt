package ai.melrora.stig.gradle.plugin

import java.io.File

/**
 * A module of the root's complexity overview: its name, Gradle path, element type ("Component", "Activity"),
 * the `complexity_summary.json` the diagram appendix writes, and whether its complexity metrics are enabled.
 */
data class ComplexityModuleInfo(
    val name: String,
    val gradlePath: String,
    val elementTypeName: String,
    val summaryFile: File,
    val complexityMetricsEnabled: Boolean,
)
