/*
 * Serves a folder of generated HTML through the JDK's jwebserver, as a blocking Gradle task.
 * Before starting, it checks four things in order: that index.html exists, that the bind address
 * is not blank, that the port is in range, and that the launcher is present. The launcher is
 * looked up under the Java home running Gradle. Gradle then runs the server and waits for it to
 * exit.
 */
package ai.melrora.stig.gradle.tasks.docs

import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * Serves a generated HTML tree with the JDK's jwebserver.
 *
 * The served path is a static preview of the resolved output directory only.
 * It is not watched and does not reload the browser; regenerating the HTML
 * remains a separate build step whose files are then served by this preview.
 */
@DisableCachingByDefault(
    because = "Runs a blocking local HTTP server; it has no cacheable outputs.",
)
abstract class StigServeHtmlTask : DefaultTask() {
    /**
     * Gradle injects this, so the task must be created by Gradle rather than constructed directly.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val htmlDirectory: DirectoryProperty

    @get:Input
    abstract val bindAddress: Property<String>

    @get:Input
    abstract val port: Property<Int>

    @TaskAction
    fun serve() {
        val root = htmlDirectory.get().asFile
        val index = File(root, "index.html")
        // isFile is false both when index.html is missing and when it is a directory, so either
        // case fails.
        if (!index.isFile) {
            throw GradleException(
                "stigServeHtml: generated index.html not found under ${root.absolutePath}",
            )
        }

        // The value is trimmed, so an address of only spaces is rejected, and the trimmed form is
        // what reaches -b.
        val address = bindAddress.get().trim()
        if (address.isEmpty()) {
            throw GradleException("stigServeHtml: bindAddress must not be blank")
        }

        val selectedPort = port.get()
        // The range is inclusive: 0 and 65535 pass, while -1 or 70000 throw.
        if (selectedPort !in 0..65535) {
            throw GradleException(
                "stigServeHtml: port must be between 0 and 65535, but was $selectedPort",
            )
        }

        // Called with its defaults, so it uses the Java home and OS running Gradle.
        val executable = jwebserverExecutable()
        if (!executable.isFile) {
            throw GradleException(
                "stigServeHtml: JDK jwebserver was not found at ${executable.absolutePath}. " +
                    "Run STIG with its supported JDK 21 toolchain.",
            )
        }

        logger.lifecycle("stigServeHtml: serving ${root.absolutePath}")
        logger.lifecycle(
            "stigServeHtml: static preview only; regenerate HTML separately and refresh the browser",
        )
        // exec blocks until the server process ends; assertNormalExitValue then throws if its exit
        // code was non-zero.
        execOperations.exec { spec ->
            spec.commandLine(
                executable.absolutePath,
                "-b", address,
                "-p", selectedPort.toString(),
                "-d", root.absolutePath,
                "-o", "info",
            )
        }.assertNormalExitValue()
    }
}
