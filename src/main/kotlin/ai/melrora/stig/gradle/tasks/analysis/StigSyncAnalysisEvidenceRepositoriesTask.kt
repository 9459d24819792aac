/*
 * Gradle task that runs an external synchronization script from the project directory, but only
 * when a boolean input asks for it. The build fails if the script file is missing or the script
 * exits non-zero. The task is never up to date and is not cached by default, so each requested run
 * executes the script again. The script's output streams are inherited, so its output appears in
 * the build log.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because = "Explicit networked Git synchronization mutates sibling and parent repositories.",
)
abstract class StigSyncAnalysisEvidenceRepositoriesTask : DefaultTask() {
    init {
        // Synchronization must run every time it is requested.
        outputs.upToDateWhen { false }
    }

    @get:Input
    abstract val syncRequested: Property<Boolean>

    /**
     * Optional for input checks, but sync reads it with get() once syncRequested is true, so it
     * must be set whenever sync is requested.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val scriptFile: RegularFileProperty

    /**
     * Working directory for the script; marked Internal so it plays no part in up-to-date checks.
     */
    @get:Internal
    abstract val projectDirectory: DirectoryProperty

    @TaskAction
    fun sync() {
        if (!syncRequested.get()) {
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "subrepo synchronization not requested.",
            )
            return
        }
        val script = scriptFile.get().asFile
        if (!script.isFile) {
            throw GradleException("Subrepo synchronization script is missing: ${script.absolutePath}")
        }

        val command = listOf(script.absolutePath)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "running {}", command.joinToString(" "))
        val process = ProcessBuilder(command)
            .directory(projectDirectory.get().asFile)
            .inheritIO()
            .start()
        // Blocks the task until the script exits; exit code zero is the only success.
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw GradleException(
                "Subrepo synchronization failed with exit code $exitCode: ${script.absolutePath}",
            )
        }
    }
}
