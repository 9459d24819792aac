/*
 * Groups one analyzer run-plan entry with its activity, Gradle project path, manifest file count,
 * captured module archive and files, and configuration, as a plain value record.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import java.io.File

internal data class VerifiedReplayEvidence(
    val activity: String,
    val gradleProjectPath: String,
    val manifestFileCount: Int,
    val run: StigAnalyzerRunPlanEntry,
    val capturedSelectedModuleArchivePath: String,
    val capturedSelectedModule: File,
    val module: File,
    val config: File,
    val capturedConfiguration: ReplayCapturedAnalyzerConfiguration,
)
