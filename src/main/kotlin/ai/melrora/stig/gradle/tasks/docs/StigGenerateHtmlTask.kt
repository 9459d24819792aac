package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * `stigGenerateHtml`: Dokka builds the HTML (the task depends on the Dokka generation); the actions that the
 * registration adds validate it, write the output manifest and, with `--serve`, start the managed preview
 * server.
 */
@DisableCachingByDefault(because = "Validates and serves the Dokka output of this run.")
abstract class StigGenerateHtmlTask : DefaultTask() {
    /** Whether model issues are listed inline on the entity pages; the modules follow the root. */
    @get:Input
    abstract val inlineIssues: Property<Boolean>

    @get:Input
    @get:Option(
        option = "exclude",
        description = "Exclude one STIG module from the generated aggregate. Use an absolute Gradle project path and repeat the option for multiple modules.",
    )
    abstract val excludedModules: ListProperty<String>

    @get:Input
    @get:Option(option = "serve", description = "Serve the generated HTML with the managed JDK jwebserver preview server.")
    abstract val serve: Property<Boolean>

    @get:Internal
    abstract val htmlDirectory: DirectoryProperty

    @get:OutputFile
    abstract val outputManifestFile: RegularFileProperty

    @get:Internal
    abstract val serverStateDirectory: DirectoryProperty

    @get:Input
    abstract val previewServerEnabled: Property<Boolean>

    @get:Input
    abstract val bindAddress: Property<String>

    @get:Input
    abstract val configuredPort: Property<Int>

    @get:Input
    abstract val continuousMode: Property<Boolean>

    @get:Input
    abstract val stopTaskPath: Property<String>

    init {
        inlineIssues.convention(false)
        excludedModules.convention(emptyList())
        serve.convention(false)
        continuousMode.convention(false)
    }

    /** Writes the inventory of the generated HTML (path, size, SHA-256, publishable) and reports its size. */
    fun writeOutputManifestAndReportSizes() {
        val manifest = StigHtmlOutputManifestSupport.create(htmlDirectory.get().asFile)
        val file = outputManifestFile.get().asFile
        file.parentFile.mkdirs()
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, manifest)
        val total = manifest.files.sumOf { it.size }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "HTML output: files={}, total={} bytes, local-only={} → {}",
            manifest.files.size,
            total,
            manifest.files.count { !it.publishable },
            file.absolutePath,
        )
        manifest.files.filter { it.size >= 10L * 1024L * 1024L }.sortedByDescending { it.size }.forEach {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "large HTML file: {} ({} bytes)", it.path, it.size)
        }
    }

    /** Starts the managed preview server for [htmlDirectory], or reuses the one already serving it. */
    internal fun ensurePreviewServer(): StigHtmlPreviewServerResult =
        StigHtmlPreviewServerManager.ensureRunning(
            htmlDirectory = htmlDirectory.get().asFile,
            stateDirectory = serverStateDirectory.get().asFile,
            bindAddress = bindAddress.get(),
            requestedPort = configuredPort.get(),
        )
}
