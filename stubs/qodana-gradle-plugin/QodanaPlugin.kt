/*
 * Stand-in for the Qodana Gradle plugin (plugin id org.jetbrains.qodana), which no registry reached here serves: only the
 * members STIG calls (plugin/QodanaTasks.kt, qodana/QodanaToolchain.kt). It adds the extension `qodana` and the task
 * `qodanaScan` (tasks/QodanaScanTask), which runs the Qodana CLI it is given with its arguments; it installs no CLI of
 * its own. Maven builds it into target/classes, the plugin classpath that stubs/gradle and the tests hand to Gradle, and
 * leaves it out of the plugin jar.
 */
package org.jetbrains.qodana

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.jetbrains.qodana.tasks.QodanaScanTask
import java.io.File

class QodanaPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("qodana", QodanaPluginExtension::class.java)
        project.tasks.register("qodanaScan", QodanaScanTask::class.java) { task ->
            task.group = "qodana"
            task.resultsDir.set(extension.resultsPath.map(::File))
            task.cacheDir.set(extension.cachePath.map(::File))
        }
    }
}

/** Where the scan writes its report and keeps its caches. */
abstract class QodanaPluginExtension {
    abstract val resultsPath: Property<String>
    abstract val cachePath: Property<String>
}

/** The Qodana CLI that this plugin release is made for, and the CLI's file name extension on this machine. */
object Installer {
    private const val CLI_VERSION = "2025.1.0"

    fun getLatestVersion(): String = "v$CLI_VERSION"

    fun getExtension(): String = if (System.getProperty("os.name").startsWith("Windows")) ".exe" else ""
}
