package ai.melrora.stig.gradle.tasks.analysis

import java.io.Serializable

/**
 * Every field must stay Serializable, because the record itself is.
 */
data class StigAnalysisEvidenceModule(
    val projectPath: String,
    val projectDirectory: String,
    val outputDirectory: String,
    val diagnosticStatusPath: String,
) : Serializable
