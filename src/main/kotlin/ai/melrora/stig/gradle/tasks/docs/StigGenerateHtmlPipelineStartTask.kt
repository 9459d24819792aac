/*
 * Guards the HTML pipeline's start: when clean sources are required, it runs `git status
 * --porcelain` in each listed directory and fails the build if any reports changes.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.execAndCapture
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * `stigGenerateHtmlPipelineStart`: the first task of the HTML pipeline. With [requireCleanSourceRepositories]
 * it fails when one of the [sourceRepoDirectories] has uncommitted changes; the registration's action then
 * logs the pipeline's start.
 */
@DisableCachingByDefault(because = "Marks the start of this build's HTML pipeline.")
abstract class StigGenerateHtmlPipelineStartTask : DefaultTask() {
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Input
    abstract val sourceRepoDirectories: ListProperty<String>

    @get:Input
    abstract val requireCleanSourceRepositories: Property<Boolean>

    init {
        requireCleanSourceRepositories.convention(false)
        // Never up to date, so the check reruns on every build even with unchanged inputs.
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun checkSourceRepositories() {
        // With the default of false, no git command runs.
        if (!requireCleanSourceRepositories.get()) return
        val dirty = sourceRepoDirectories.get().map(::File).filter { repository ->
            val status = execAndCapture(execOperations, listOf("git", "status", "--porcelain"), repository)
            // A non-zero git exit counts as dirty, just like any porcelain output.
            status.exitCode != 0 || status.output.isNotBlank()
        }
        if (dirty.isNotEmpty()) {
            // Every dirty directory is named in one message, not only the first found.
            throw GradleException("Source repositories have uncommitted changes: ${dirty.joinToString()}")
        }
    }
}
