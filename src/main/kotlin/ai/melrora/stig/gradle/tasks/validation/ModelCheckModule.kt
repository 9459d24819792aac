package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.problems.ProblemSeverity
import org.gradle.api.tasks.Input

/**
 * One model module that a stigCheckModel run checks, with its own policy: its Gradle [path] and project
 * [directory], the viewpoints it enables, the element id it is configured with (blank for none), the severity
 * at which its problems fail the build, and whether classification differences are reported.
 */
data class ModelCheckModule(
    @get:Input val path: String,
    @get:Input val directory: String,
    @get:Input val enabledViewpoints: List<String>,
    @get:Input val configuredElementId: String,
    @get:Input val failAt: ProblemSeverity,
    @get:Input val reportClassificationDifferences: Boolean,
)
