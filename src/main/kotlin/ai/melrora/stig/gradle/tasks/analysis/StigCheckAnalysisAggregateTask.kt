/*
 * Aggregates the per-module analysis evidence into one Markdown review template, an optional
 * evidence collection ZIP and progress reports. Modules are selected from the requested paths,
 * then filtered to those whose pipeline status belongs to the current invocation. Their alignment
 * inputs are rendered into the review, and their archive indexes are bundled into the collection.
 * A single insertion-ordered map, unavailableModules, gathers failures from both the invocation
 * check and the archive-index read. That map drives the per-module warnings and the final
 * GradleException, which is thrown only after every output has been written.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Aggregate lifecycle task; child collectors own the evidence outputs.")
abstract class StigCheckAnalysisAggregateTask : StigAnalysisEvidenceArchiveOptionsTask() {
    @get:Input
    abstract val configurationOnly: Property<Boolean>
    @get:Input
    abstract val acceptPartialResults: Property<Boolean>
    @get:Input
    abstract val syncEvidenceRepositories: Property<Boolean>

    /**
     * Keys are Gradle project paths. The archive naming step compares the set of requested paths
     * against these keys to decide whether the whole set was selected.
     */
    @get:Internal
    abstract val availableModules: MapProperty<String, StigAnalysisEvidenceModule>

    @get:Input
    @get:Option(
        option = "modules",
        description = "Comma-separated absolute Gradle project paths; repeatable. Defaults to all eligible source-analysis modules."
    )
    abstract val modules: ListProperty<String>

    @get:Input
    abstract val stigVersion: Property<String>

    @get:Input
    abstract val finalizerExport: Property<Boolean>

    /**
     * When present, the tracker supplies the invocation id used to filter modules, the build-log
     * snapshot stored in the collection and the log path shown in the suggested prompt. When
     * absent, the invocation filter is skipped entirely.
     */
    @get:Internal
    abstract val attemptTracker: Property<StigAnalysisAttemptTracker>

    @get:OutputFile
    abstract val reviewTemplateFile: RegularFileProperty

    @get:Internal
    abstract val gitWorkingDirectory: DirectoryProperty

    init {
        syncEvidenceRepositories.convention(false)
        configurationOnly.convention(false)
        // Because this defaults to true, the accept-partial-results option only matters when a
        // build script has set it to false first.
        acceptPartialResults.convention(true)
        availableModules.convention(emptyMap())
        modules.convention(emptyList())
        // This placeholder is what gets written into the collection when no version is configured.
        stigVersion.convention("UNAVAILABLE")
        finalizerExport.convention(false)
        reviewTemplateFile.convention(
            project.layout.buildDirectory.file("stig/stigCheckAnalysis/analysis_review.template.md")
        )
        // The task always runs so that the review and export reflect the current invocation.
        outputs.upToDateWhen { false }
    }

    @Option(
        option = "configuration-only",
        description = "Stop after P5 and collect configuration evidence and Markdown review tables without running P6, P7, or HTML generation."
    )
    fun enableConfigurationOnly() {
        configurationOnly.set(true)
    }

    @Option(
        option = "accept-partial-results",
        description = "Retain available evidence after pipeline failures (enabled by default). " +
            "Use --continue to attempt other activities."
    )
    fun enablePartialResults() {
        acceptPartialResults.set(true)
    }

    @Option(
        option = "sync-evidence-repositories",
        description = "Synchronize evidence repositories before running the selected activity analysis chains."
    )
    fun enableEvidenceRepositorySynchronization() {
        syncEvidenceRepositories.set(true)
    }

    internal fun selectedModules(): List<StigAnalysisEvidenceModule> =
        selectAnalysisEvidenceModules(modules.get(), availableModules.get())

    @TaskAction
    fun reportCompletion() {
        validateArchiveOptions("stigCheckAnalysis")
        // With partial results on and a tracker attached, the body runs only when finalizerExport
        // is set. Otherwise nothing is read, written or reported and the task finishes
        // successfully.
        if (acceptPartialResults.get() && attemptTracker.isPresent && !finalizerExport.get()) return
        val modules = selectedModules()
        // The map is linked, so warnings and the exception message list modules in selection
        // order.
        val unavailableModules = linkedMapOf<String, String>()
        // With partial results, a module only counts when its pipeline status was written by this invocation.
        val currentModules = modules.filter { module ->
            val invocationId = attemptTracker.orNull?.invocationId
            val status = File(module.outputDirectory, "pipeline_status.json")
            // With partial results off or no invocation id, every selected module counts.
            // Otherwise the module counts only if pipeline_status.json exists, parses, and its
            // invocationId text equals the current id. A missing file, a parse error or a stale id
            // (for example "a1" in the file against a current "b2") all mark the module
            // unavailable.
            val completed = !acceptPartialResults.get() || invocationId == null ||
                (status.isFile && runCatching {
                    jacksonObjectMapper().readTree(status).path("invocationId").asText() == invocationId
                }.getOrDefault(false))
            if (!completed) unavailableModules[module.projectPath] = "No evidence collector completed in this invocation."
            completed
        }
        val inputFiles = currentModules.map { File(it.outputDirectory, "analysis_alignment_input.json") }
        val moduleSections = mutableListOf<String>()
        // A missing or unparsable alignment input only adds an UNAVAILABLE line to the review and
        // a warning. It does not enter unavailableModules and so never fails the task by itself.
        val reviewInputs = inputFiles.mapNotNull { inputFile ->
            if (!inputFile.isFile) {
                moduleSections.add("UNAVAILABLE activity review input: `${inputFile.absolutePath}`")
                return@mapNotNull null
            }
            try {
                jacksonObjectMapper().readValue(inputFile, StigAnalysisReviewInput::class.java)
            } catch (exception: Exception) {
                moduleSections.add(
                    "UNAVAILABLE activity review input: `${inputFile.absolutePath}`: " +
                        "${reviewMarkdownText(exception.message ?: exception.javaClass.name)}"
                )
                null
            }
        }
        val reviewTemplateFile = this.reviewTemplateFile.get().asFile
        reviewTemplateFile.parentFile.mkdirs()
        // The rendered tables come first, followed by one line per unavailable input. With no such
        // lines, joinToString still appends the lone "\n" prefix.
        reviewTemplateFile.writeText(renderCombinedAnalysisReview(reviewInputs) +
            moduleSections.joinToString(prefix = "\n", separator = "\n"))
        moduleSections.forEach {
            stigReporter.warn(StigLogEvent.WARNING, "{}", it)
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "combined analysis review tables: {}",
            reviewTemplateFile.absolutePath,
        )
        val configurationOnly = configurationOnly.get()
        // A module whose archive_index.json cannot be read is left out of the ZIP and recorded
        // with the exception message. The module was already in currentModules, so no reason from
        // the invocation check is overwritten.
        val moduleArchives = currentModules.mapNotNull { module ->
            try {
                AnalysisEvidenceModuleArchive(
                    module.projectPath,
                    module.projectDirectory,
                    readAnalysisEvidenceIndex(File(module.outputDirectory, "archive_index.json")),
                )
            } catch (exception: Exception) {
                unavailableModules[module.projectPath] = exception.message ?: exception.javaClass.name
                null
            }
        }
        val archives = mutableListOf<String>()
        // When no ZIP is requested, or no module archive could be built, archives stays empty and
        // the summary and prompt are rendered without a ZIP path.
        if (zipRequested.get() && moduleArchives.isNotEmpty()) {
            val outputDir = zipDirectory.get().asFile
            val projectName = evidenceProjectName.get()
            // These paths come from the full selection, including modules dropped by the
            // invocation check. The collection therefore lists what was requested alongside
            // unavailableModules. For example, selecting :a and :b when :a and :b are available
            // passes true as the last name argument.
            val requestedModules = modules.map { it.projectPath }
            val outputFile = outputDir.resolve(
                analysisEvidenceArchiveName(
                    projectName,
                    configurationOnly,
                    requestedModules,
                    requestedModules.toSet() == availableModules.get().keys,
                )
            )
            writeAnalysisEvidenceCollection(
                outputFile,
                moduleArchives,
                projectName,
                stigVersion.get(),
                configurationOnly,
                archivePassword.orNull,
                temporaryDir.resolve("collection"),
                requestedModules,
                unavailableModules,
                attemptTracker.orNull?.snapshotBuildLog(temporaryDir.resolve("build-log")).orEmpty(),
            )
            archives.add(outputFile.absolutePath)
        }
        unavailableModules.forEach { (module, reason) ->
            stigReporter.warn(
                StigLogEvent.WARNING,
                "UNAVAILABLE module export {}: {}",
                module,
                reason,
            )
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            renderAnalysisEvidenceArchiveSummary(
                "Analysis evidence ZIPs:",
                archives,
                zipRequested.get(),
                archivePassword.isPresent,
                gitWorkingDirectory.orNull?.asFile,
                if (configurationOnly) {
                    "Add analysis configuration evidence"
                } else {
                    "Add analysis evidence"
                },
            )
        )
        // Diagnostic status files are consulted only in configuration-only mode, and their
        // failures produce warnings, not task failure.
        if (configurationOnly) {
            // Missing status files are skipped, unreadable ones are warned about and skipped, and
            // only FAIL outcomes are kept, sorted by producing task.
            val failedDiagnostics = currentModules.map { File(it.diagnosticStatusPath) }.asSequence()
                .filter(File::isFile)
                .mapNotNull { file ->
                    try {
                        readAnalysisDiagnosticStatus(file)
                    } catch (exception: Exception) {
                        stigReporter.warn(
                            StigLogEvent.WARNING,
                            "UNAVAILABLE diagnostic summary: {}: {}",
                            file.absolutePath,
                            exception.message ?: exception.javaClass.name,
                        )
                        null
                    }
                }
                .filter { it.outcome == StigAnalysisDiagnosticOutcome.FAIL }
                .sortedBy { it.producingTask }
                .toList()
            if (failedDiagnostics.isNotEmpty()) {
                // Each entry reads like "task failedAt=activity: message". A null or blank message
                // becomes "review required", and failedAt is omitted when null.
                val details = failedDiagnostics.joinToString("; ") {
                    "${it.producingTask}${it.failedAt?.let { activity -> " failedAt=$activity" }.orEmpty()}: " +
                        it.message.orEmpty().ifBlank { "review required" }
                }
                stigReporter.warn(
                    StigLogEvent.WARNING,
                    "Collected evidence records {} failing activity diagnostic(s): {}",
                    failedDiagnostics.size,
                    details,
                )
            }
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            renderAnalysisEvidenceSuggestedPrompt(
                archives,
                inputFiles.map { it.parentFile },
                modules.map { it.projectPath },
                configurationOnly,
                listOfNotNull(attemptTracker.orNull?.currentBuildLogFile()?.absolutePath),
            ),
        )
        // The throw comes last so the review template, ZIP and reports are already in place. Only
        // failed invocation checks and failed archive reads trigger it.
        if (unavailableModules.isNotEmpty()) {
            throw GradleException(
                buildString {
                    append("stigCheckAnalysis retained available evidence; ")
                    append(unavailableModules.size)
                    append(" selected module(s) could not be exported: ")
                    append(unavailableModules.keys.joinToString())
                    append(".")
                }
            )
        }
    }
}
