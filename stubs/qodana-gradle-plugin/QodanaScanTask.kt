/* Stand-in for the Qodana Gradle plugin's scan task (see QodanaPlugin.kt). */
package org.jetbrains.qodana.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import java.io.File

/** `qodanaScan`: runs `<qodanaPath> scan` on the project with the results and cache folders and [arguments]. */
abstract class QodanaScanTask : DefaultTask() {
    @get:Internal abstract val qodanaPath: Property<File>
    @get:Internal abstract val arguments: ListProperty<String>
    @get:Internal abstract val useNightly: Property<Boolean>
    @get:Internal abstract val resultsDir: Property<File>
    @get:Internal abstract val cacheDir: Property<File>

    /** The CLI's environment: the build's, less what the build removes. */
    @get:Internal val environment: MutableMap<String, String> = System.getenv().toMutableMap()

    private val projectDir = project.projectDir

    init {
        useNightly.convention(false)
    }

    @TaskAction
    fun scan() {
        if (useNightly.get()) throw GradleException("No nightly Qodana build is served here.")
        val command = listOf(
            qodanaPath.get().path, "scan", "--project-dir", projectDir.path,
            "--results-dir", resultsDir.get().path, "--cache-dir", cacheDir.get().path,
        ) + arguments.get()
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .apply { environment().clear(); environment().putAll(this@QodanaScanTask.environment) }
            .start()
        process.inputStream.bufferedReader().useLines { lines -> lines.forEach(logger::lifecycle) }
        val status = process.waitFor()
        // 255 is Qodana's quality-gate exit: the scan completed, and its report holds the findings for the build to judge.
        if (status != 0 && status != 255) throw GradleException("Qodana CLI failed with exit code $status: $command")
    }
}
