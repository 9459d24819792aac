/*
 * Writes each configured Highway JSON export and each Markdown export from one set of model
 * bindings, then saves the page links that the Markdown exports return as a pretty-printed JSON
 * report. The task action reads both export lists and stops with a progress message when both are
 * empty. Otherwise all writing happens inside one withBindings block, so the JSON and Markdown
 * outputs come from the same bindings. Each Markdown export is first turned into a whole-model
 * Highway JSON export over its own modules, then rendered with the project root.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.engine.model.HighwayJson
import ai.melrora.stig.engine.model.MarkdownExport
import ai.melrora.stig.engine.model.ModelExport
import ai.melrora.stig.engine.model.ModelExportSubject
import ai.melrora.stig.engine.model.ModelFormat
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectories
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.OutputFiles
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Exports the compiled model: each configured Highway JSON export (`model { exports { highwayJson { } } }`) and each
 * Markdown export (`mkdocs { }`), whose entities' page links go to [markdownLinkReport].
 */
@DisableCachingByDefault(because = "Writes exports into the project sources and MkDocs configuration.")
abstract class StigExportModelTask : StigModelTask() {
    init {
        // With these conventions an unconfigured list reads as empty, so exportModel reaches its
        // early return instead of failing on an absent value.
        configuredExports.convention(emptyList())
        configuredMarkdownExports.convention(emptyList())
    }

    @get:Input abstract val configuredExports: ListProperty<ModelExport>
    @get:OutputFiles abstract val exportFiles: ConfigurableFileCollection
    @get:Input abstract val configuredMarkdownExports: ListProperty<MarkdownExport>
    @get:OutputDirectories abstract val markdownExportDirectories: ConfigurableFileCollection
    @get:InputFiles @get:PathSensitive(PathSensitivity.RELATIVE) abstract val markdownConfigurationFiles: ConfigurableFileCollection
    @get:OutputFiles abstract val markdownNavigationFiles: ConfigurableFileCollection
    @get:OutputFile abstract val markdownLinkReport: RegularFileProperty

    /** The configured Highway JSON exports. */
    fun selectedExports(): List<ModelExport> = configuredExports.get()

    @TaskAction
    fun exportModel() {
        val exports = selectedExports()
        val markdownExports = configuredMarkdownExports.get()
        // The report location is read before the empty check, so it must be set even when nothing
        // is exported; on that early return no report is written.
        val report = markdownLinkReport.get().asFile
        if (exports.isEmpty() && markdownExports.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "No configured model exports; configure model.exports in the root build.gradle.kts.")
            return
        }
        val root = projectRoot.get().asFile
        val links = withBindings { bindings ->
            exports.forEach { export ->
                HighwayJson.write(export.output, HighwayJson.export(bindings, export))
                stigReporter.lifecycle(StigLogEvent.ARTIFACT, "{}", export.output)
            }
            // flatMap joins each Markdown export's links in configuration order; this list is the
            // block's result and becomes links.
            markdownExports.flatMap { markdown ->
                val model = ModelExport(ModelExportSubject.MODEL, ModelFormat.HIGHWAY_JSON, markdown.modules, emptySet(), emptySet(), markdown.output)
                // also logs the output path and passes the write result through unchanged.
                markdown.write(HighwayJson.export(bindings, model), root).also {
                    stigReporter.lifecycle(StigLogEvent.ARTIFACT, "{}", markdown.output)
                }
            }
        }
        // The parent directory may not exist yet, and writeValue would fail without it.
        report.parentFile.mkdirs()
        HighwayJson.mapper.writerWithDefaultPrettyPrinter().writeValue(report, mapOf("links" to links))
        // Only Highway JSON files are counted; Markdown exports show up only through their links,
        // so 2 JSON exports plus Markdown returning 5 links logs "2 … 5".
        stigReporter.lifecycle(StigLogEvent.SUMMARY, "Model export: {} Highway JSON file(s), {} Markdown link(s). Links: {}", exports.size, links.size, report)
    }
}
