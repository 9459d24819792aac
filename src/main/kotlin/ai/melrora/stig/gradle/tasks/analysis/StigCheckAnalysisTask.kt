/*
 * Gathers the evidence an analysis pipeline leaves behind into a task-owned output directory,
 * indexes it, and can pack it into a ZIP archive. The task action takes one of three paths:
 * attempt results for the finalizer-collection instance when partial results are accepted, a
 * configuration-only collection built from P5 status, review and evidence-index files, or a full
 * collection that first resolves flow gaps from the generated diagrams.md, the run plan and the
 * interface points. Each path fills a map from archive path to AnalysisEvidenceArchiveItem. It
 * then writes a README and a JSON manifest that records each file's size and SHA-256, and hands
 * the items to publishEvidenceArchive. The output directory is wiped before each collection, and
 * Gradle never treats the task as up to date.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.flowgap.FlowGap
import ai.melrora.stig.engine.flowgap.FlowGapEvidenceDiscovery
import ai.melrora.stig.gradle.dsl.AnalysisEvidenceMode
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import javax.inject.Inject
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectories
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * Collects configuration-only or full analysis evidence into a task-owned
 * output directory and, when requested, an evidence archive.
 */
@DisableCachingByDefault(
    because = "Always-current diagnostic check with optional evidence export.",
)
abstract class StigCheckAnalysisTask : StigAnalysisEvidenceArchiveOptionsTask() {
    /**
     * Gradle injects this service. The only use in this class is passing it to
     * writeAnalysisReviewArtifacts.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * When acceptPartialResults is false, this selects configuration collection over full
     * collection. It also picks which archive file publishEvidenceArchive writes.
     */
    @get:Input abstract val configurationOnly: Property<Boolean>
    /**
     * Defaults to true. Together with finalizerCollection it decides whether the task action does
     * any work and whether an output directory is declared.
     */
    @get:Input abstract val acceptPartialResults: Property<Boolean>
    @get:Internal abstract val finalizerCollection: Property<Boolean>
    /**
     * When true, this task writes no ZIP of its own, and the unencrypted-archive warning and the
     * suggested-prompt message are not emitted.
     */
    @get:Input abstract val exportedByRoot: Property<Boolean>
    /**
     * Optional. It supplies the build-log snapshot added as evidence and the current log path
     * shown in the suggested prompt.
     */
    @get:Internal abstract val attemptTracker: Property<StigAnalysisAttemptTracker>
    @get:Internal abstract val completionTaskPath: Property<String>
    @get:Internal abstract val attemptEvidenceRoots: ListProperty<AnalysisAttemptEvidenceRoot>
    /**
     * Raw JSON text. When present it is parsed and replaces the default PASSED/COMPLETE pipeline
     * status in the full-analysis manifest.
     */
    @get:Internal abstract val attemptStatusJson: Property<String>
    @get:Input abstract val activityName: Property<String>
    @get:Input abstract val gradleProjectPath: Property<String>
    @get:Input abstract val moduleProjectDirectory: Property<String>
    @get:Input abstract val evidenceMode: Property<AnalysisEvidenceMode>
    @get:Input abstract val stigVersion: Property<String>
    @get:Input abstract val repositoryRoots: MapProperty<String, String>

    /**
     * Besides driving configuration collection, the evidence index is reread by full collection,
     * which adds its entries and records its hash and entry count.
     */
    @get:Internal abstract val configurationEvidenceIndexFile: RegularFileProperty
    @get:Internal abstract val configurationDiagnosticStatusFile: RegularFileProperty
    @get:Internal abstract val configurationReviewReportFile: RegularFileProperty
    @get:Internal abstract val configurationProblemsFile: RegularFileProperty
    @get:Internal abstract val p5StageStatusFile: RegularFileProperty

    /**
     * publishEvidenceArchive writes to one of these two targets, choosing by configurationOnly.
     */
    @get:Internal abstract val configurationArchiveFile: RegularFileProperty
    @get:Internal abstract val fullArchiveFile: RegularFileProperty
    @get:Internal abstract val gitWorkingDirectory: DirectoryProperty
    @get:Internal abstract val docsDirectory: DirectoryProperty
    @get:Internal abstract val htmlDirectory: DirectoryProperty
    /**
     * Optional. When unset or not an existing file, addHtmlEvidence adds nothing.
     */
    @get:Internal abstract val htmlOutputManifestFile: RegularFileProperty
    @get:Internal abstract val p3CompileCommandsDirectory: DirectoryProperty
    @get:Internal abstract val p3BitcodeDirectory: DirectoryProperty
    @get:Internal abstract val p4CompilationUnitsDirectory: DirectoryProperty
    @get:Internal abstract val p5CompileCommandsDirectory: DirectoryProperty
    @get:Internal abstract val p5BitcodeDirectory: DirectoryProperty
    @get:Internal abstract val interfacePointsDirectory: DirectoryProperty
    @get:Internal abstract val analyzerRunPlanDirectory: DirectoryProperty
    @get:Internal abstract val analyzerOutputDirectory: DirectoryProperty
    @get:Internal abstract val slicedRunPlanDirectory: DirectoryProperty
    @get:Internal abstract val appliedTransformationsDirectory: DirectoryProperty
    @get:Internal abstract val p7SourceSelectionDirectory: DirectoryProperty
    @get:Internal abstract val p7DescriptionsDirectory: DirectoryProperty
    @get:Internal abstract val p7MetricsDirectory: DirectoryProperty
    @get:Internal abstract val p7DiagramsDirectory: DirectoryProperty
    @get:Internal abstract val harnessDirectory: DirectoryProperty
    @get:Internal abstract val specificationDirectory: DirectoryProperty
    @get:Internal abstract val nativeBuildEvidenceDirectory: DirectoryProperty
    @get:Internal abstract val rootBuildFile: RegularFileProperty
    @get:Internal abstract val activityBuildFile: RegularFileProperty
    @get:Internal abstract val topicsFile: RegularFileProperty
    @get:Internal abstract val interfacePointsAnnotationFile: RegularFileProperty
    @get:Internal abstract val outputDirectory: DirectoryProperty

    /**
     * This mirrors the early return in collect. With the defaults (partial results accepted, not a
     * finalizer collection) the action does nothing, so no output directory is declared. Every
     * other combination declares outputDirectory.
     */
    @get:OutputDirectories
    val producedOutputDirectories: List<File>
        get() = if (acceptPartialResults.get() && !finalizerCollection.get()) emptyList()
        else listOf(outputDirectory.get().asFile)

    init {
        configurationOnly.convention(false)
        acceptPartialResults.convention(true)
        finalizerCollection.convention(false)
        exportedByRoot.convention(false)
        // Stored in the module entry of the ZIP collection written by publishEvidenceArchive.
        moduleProjectDirectory.convention(project.projectDir.absolutePath)
        attemptEvidenceRoots.convention(emptyList())
        // Combined with the caching opt-out, this makes the collection run on every invocation
        // instead of being skipped as up to date.
        outputs.upToDateWhen { false }
    }

    /**
     * The flag only sets configurationOnly. It takes effect only when acceptPartialResults is
     * false, because attempt results are checked first in collect.
     */
    @Option(
        option = "configuration-only",
        description = "Stop after P5 and collect configuration evidence and Markdown review tables without running P6, P7, or HTML generation.",
    )
    fun enableConfigurationOnly() = configurationOnly.set(true)

    @Option(
        option = "accept-partial-results",
        description = "Retain available evidence after pipeline failures (enabled by default). Use --continue to attempt other activities.",
    )
    fun enablePartialResults() = acceptPartialResults.set(true)

    /**
     * Holds the ZIP written during the current action so the finally block can list it in the
     * suggested prompt. It stays null when no ZIP was written.
     */
    private var completedArchive: File? = null

    @TaskAction
    fun collect() {
        // The value is reset first so that an archive from an earlier execution of the same task
        // instance is never reported.
        completedArchive = null
        validateArchiveOptions("stigCheckAnalysis")
        // With the defaults this returns at once. Only an instance configured as the finalizer
        // collection goes on when partial results are accepted.
        if (acceptPartialResults.get() && !finalizerCollection.get()) return
        try {
            // Attempt results take precedence. configurationOnly is consulted only when partial
            // results are not accepted.
            if (acceptPartialResults.get()) collectAttemptResults()
            else if (configurationOnly.get()) collectConfigurationEvidence()
            else collectFullAnalysisEvidence()
        } finally {
            // This runs in finally, so the prompt is printed even when collection throws. It then
            // lists the output directory and log without an archive, because completedArchive is
            // set only after a ZIP is written.
            if (!exportedByRoot.get()) {
                stigReporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    renderAnalysisEvidenceSuggestedPrompt(
                        listOfNotNull(completedArchive?.absolutePath),
                        listOfNotNull(outputDirectory.orNull?.asFile),
                        listOf(gradleProjectPath.get()),
                        configurationOnly.get(),
                        listOfNotNull(attemptTracker.orNull?.currentBuildLogFile()?.absolutePath),
                    )
                )
            }
        }
    }

    /**
     * Reads the P5 stage status, the diagnostic status and the review report, copies the available
     * files under configuration/, then builds the archive item map. That map holds the evidence
     * index entries, transformed P5 inputs, the build log, review artifacts, a README and a
     * manifest, and it is published last.
     */
    internal fun collectConfigurationEvidence() {
        // Deletes any earlier contents, so the copies and generated files below always start from
        // an empty directory.
        val output = prepareOutputDirectory()
        val status = configurationDiagnosticStatusFile.get().asFile
        val review = configurationReviewReportFile.get().asFile
        val problems = configurationProblemsFile.get().asFile
        val evidenceIndex = configurationEvidenceIndexFile.get().asFile
        // The outcome, failedAt and message of this status go into the manifest's pipeline
        // section.
        val p5Status = p5StageStatusFile.get().asFile.readAnalysisStageStatus()
        readAnalysisDiagnosticStatus(status)
        // Only the number of transformReviews from this report is used, as transformCount in the
        // manifest.
        val reviewReport = jacksonObjectMapper()
            .readValue(review, StigSourceCodeAnalysisReviewReport::class.java)

        val diagnosticsDirectory = output.resolve("configuration")
        diagnosticsDirectory.mkdirs()
        // Each source is copied under a fixed name. Any source that is not a regular file is
        // skipped instead of failing the task.
        listOf(
            status to "diagnostic_status.json",
            review to "transform_review.json",
            problems to "problems.jsonl",
            evidenceIndex to "evidence_index.json",
            p5StageStatusFile.get().asFile to "p5_stage_status.json",
        ).forEach { (source, name) ->
            if (source.isFile) source.copyTo(diagnosticsDirectory.resolve(name), overwrite = true)
        }

        val archive = configurationArchiveFile.get().asFile
        // Entries are set by plain assignment here, so a later entry with the same archive path
        // replaces an earlier one. Index entries go in first and can be replaced by the
        // transformed P5, build-log or review entries.
        val items = mutableMapOf<String, AnalysisEvidenceArchiveItem>()
        readAnalysisEvidenceIndex(evidenceIndex).forEach { items[it.path] = it }
        addTransformedP5Evidence(items)
        addBuildLogEvidence(items, output)
        addReviewEvidence(items, output)

        // Encryption is decided only by whether a password is configured. The same flag feeds the
        // README text and the manifest's archiveProtection.
        val encrypted = archivePassword.isPresent
        // The README is written under archive/ in the output directory but is archived at the root
        // path README.md.
        val readme = output.resolve("archive/README.md")
        readme.parentFile.mkdirs()
        readme.writeText(
            renderAnalysisConfigurationArchiveReadme(
                activityName.get(),
                gradleProjectPath.get(),
                stigVersion.get(),
                encrypted,
            )
        )
        items["README.md"] = AnalysisEvidenceArchiveItem(
            readme.canonicalFile,
            "README.md",
            "configuration evidence provenance and STIG skill entry point",
        )
        // The manifest is written after all other items are known, so its files list covers every
        // item except the manifest itself, which is added afterwards. sourceIncluded is true if
        // any archive path starts with compilation/libraries/sources/.
        val archiveManifest = output.resolve("archive/evidence_manifest.json")
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(
            archiveManifest,
            mapOf(
                "schemaId" to "ai.melrora.stig/analysis-configuration-evidence",
                "schemaVersion" to 2,
                "producer" to analysisEvidenceProducer(stigVersion.get()),
                "workflowContract" to mapOf(
                    "plugin" to "stig",
                    "minimumPluginVersion" to "2.1.2",
                    "skill" to "source-analysis",
                    "workflow" to "checking-analysis-configuration",
                ),
                "activity" to activityName.get(),
                "gradleProjectPath" to gradleProjectPath.get(),
                "transformCount" to reviewReport.transformReviews.size,
                "sourceIncluded" to items.keys.any { it.startsWith("compilation/libraries/sources/") },
                "pipeline" to mapOf(
                    "status" to p5Status.outcome.name,
                    "failedAt" to p5Status.failedAt,
                    "message" to p5Status.message,
                ),
                "archiveProtection" to mapOf(
                    "encrypted" to encrypted,
                    "method" to if (encrypted) "AES-256" else "NONE",
                    "entryNamesEncrypted" to false,
                ),
                "files" to items.values.sortedBy { it.path }.map { item ->
                    mapOf(
                        "path" to item.path,
                        "role" to item.role,
                        "category" to analysisEvidenceCategory(item),
                        "bytes" to item.file.length(),
                        "sha256" to item.file.analysisSha256(),
                    )
                },
            ),
        )
        // Added after writing, so the manifest is archived but never appears in its own file list.
        items["evidence_manifest.json"] = AnalysisEvidenceArchiveItem(
            file = archiveManifest.canonicalFile,
            path = "evidence_manifest.json",
            role = "archive content manifest",
        )

        // Items are passed in map insertion order. The full-analysis path sorts them by path
        // first.
        publishEvidenceArchive(items.values.toList())
        // The warning applies only when this task itself writes the ZIP and no password is set.
        if (zipRequested.get() && !exportedByRoot.get() && !encrypted) stigReporter.warn(
            StigLogEvent.WARNING,
            "archive contents are unencrypted; rerun with --zip --password for AES-256 protection.",
        )
        // Always logged. It passes the configured archive path together with whether a ZIP was
        // requested for this task, the password presence and the optional git working directory.
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            renderAnalysisEvidenceArchiveSummary(
                "Analysis-configuration evidence ZIP:",
                listOf(archive.absolutePath),
                zipRequested.get() && !exportedByRoot.get(),
                archivePassword.isPresent,
                gitWorkingDirectory.orNull?.asFile,
                "Add analysis configuration evidence",
            )
        )
    }

    /**
     * When currentEvidence is given, the three core inputs must satisfy it or require throws.
     * Every other collected item that fails the predicate is dropped and listed in
     * excluded_evidence.json. additionalEvidence entries are added only if their file is not
     * already collected.
     */
    internal fun collectFullAnalysisEvidence(
        additionalEvidence: List<AnalysisEvidenceArchiveItem> = emptyList(),
        currentEvidence: ((File) -> Boolean)? = null,
    ) {
        // The password is read once, and its presence decides both the README text and the
        // manifest's encryption fields.
        val configuredPassword = archivePassword.orNull
        val encrypted = configuredPassword != null
        val output = prepareOutputDirectory()
        // Exactly one diagrams.md must exist anywhere under the docs directory. For example,
        // finding zero or two copies fails with a GradleException that reports the count.
        val diagramsCandidates = docsDirectory.get().asFile.walkTopDown().filter {
            it.isFile && it.name == "diagrams.md"
        }.toList()
        if (diagramsCandidates.size != 1) throw GradleException(
            "Expected exactly one generated diagrams.md under ${docsDirectory.get().asFile}, " +
                "found ${diagramsCandidates.size} after the HTML/report dependency completed. " +
                "Inspect ${gradleProjectPath.get()}:stigGenerateHtml and its generated docs output."
        )
        val diagrams = diagramsCandidates.single()
        // requiredFile fails with a GradleException when the run plan or the interface points file
        // is absent.
        val runPlan = requiredFile(analyzerRunPlanDirectory.get().asFile, "stig_analyzer_runs.json")
        val pointsFile = requiredFile(
            interfacePointsDirectory.get().asFile,
            "component_interface_points_llvm_symbols.json",
        )
        if (currentEvidence != null) {
            listOf(diagrams, runPlan, pointsFile).forEach {
                require(currentEvidence(it)) {
                    "Required full-analysis evidence was not validated in this invocation: $it"
                }
            }
        }
        // Gap discovery signals unresolvable input with IllegalArgumentException. That exception
        // is wrapped in a GradleException that keeps the original as its cause.
        val discovery = try {
            FlowGapEvidenceDiscovery.discover(
                diagrams.readText(),
                runPlan.readText(),
                pointsFile.readText(),
            )
        } catch (failure: IllegalArgumentException) {
            throw GradleException(
                "Cannot resolve report gaps to exact analyzer runs: ${failure.message}",
                failure,
            )
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "${discovery.gaps.size} gap(s) from ${discovery.tables.sumOf { it.rows.size }} safety-sink table row(s).",
        )

        val mapper = jacksonObjectMapper()
        // Writes a value as pretty-printed JSON directly under the output root and returns the
        // file.
        fun addGenerated(name: String, value: Any): File {
            val file = output.resolve(name)
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, value)
            return file
        }

        // Generated files are only remembered here. They join the items after the currentEvidence
        // filter at the end, so the predicate never removes them.
        val generatedFiles = mutableMapOf<String, File>()
        fun rememberGenerated(name: String, value: Any) {
            generatedFiles[name] = addGenerated(name, value)
        }
        rememberGenerated(
            "tabulator_tables.json",
            discovery.tables,
        )
        rememberGenerated("flow_gaps.json", mapOf("count" to discovery.gaps.size, "gaps" to discovery.gaps))
        // Without an attempt status, the pipeline is recorded as PASSED and COMPLETE.
        val pipeline: JsonNode = attemptStatusJson.orNull?.let { mapper.readTree(it) }
            ?: mapper.valueToTree<JsonNode>(mapOf("status" to "PASSED", "completeness" to "COMPLETE"))
        rememberGenerated(
            "pipeline_status.json",
            pipeline,
        )

        val items = mutableMapOf<String, AnalysisEvidenceArchiveItem>()
        // Missing required files raise a GradleException and missing optional ones are skipped.
        // Paths go through safeAnalysisArchivePath. The first file claiming a path wins: adding
        // the same canonical file again is a no-op, and a different file at that path throws
        // IllegalArgumentException.
        fun add(file: File, path: String, role: String, required: Boolean = true) {
            if (!file.isFile) {
                if (required) throw GradleException("Required evidence is missing: ${file.absolutePath}")
                return
            }
            val archivePath = safeAnalysisArchivePath(path)
            val previous = items.putIfAbsent(
                archivePath,
                AnalysisEvidenceArchiveItem(file.canonicalFile, archivePath, role),
            )
            if (previous != null && previous.file != file.canonicalFile) {
                throw IllegalArgumentException(
                    "Archive path '$archivePath' maps to both ${previous.file} and $file"
                )
            }
        }
        add(diagrams, "report/diagrams.md", "generated report containing the complete safety-sink tabulator tables")
        // addHtmlEvidence stores by plain assignment, so it bypasses the conflict check in add.
        addHtmlEvidence(items)
        add(pointsFile, "interface/component_interface_points_llvm_symbols.json", "exact P5 source/sink LLVM inventory")
        // Every configuration evidence index entry is required, so a missing indexed file fails
        // the full collection.
        readAnalysisEvidenceIndex(configurationEvidenceIndexFile.get().asFile).forEach { item ->
            add(item.file, item.path, item.role)
        }
        // Both build files are optional and are added only when the property is set and the file
        // exists.
        listOf(rootBuildFile to "configuration/root-build.gradle.kts", activityBuildFile to "configuration/activity-build.gradle.kts")
            .forEach { (property, path) ->
                property.orNull?.asFile?.let { add(it, path, "current Gradle configuration", required = false) }
            }
        topicsFile.orNull?.asFile?.let { add(it, "interface/topics/${it.name}", "configured topic schema", required = false) }
        interfacePointsAnnotationFile.orNull?.asFile?.let { add(it, "interface/annotations/${it.name}", "configured safety/interface annotation", required = false) }
        // Named entries use plain assignment and can replace entries already added at the same
        // archive path.
        addNamedEvidence(items)
        // Each tree is skipped when its directory is absent. Conflicting files at one archive path
        // throw inside addJsonEvidenceTree.
        addJsonEvidenceTree(analyzerRunPlanDirectory.get().asFile, "run-plan/all", "complete existing P5 analyzer run-plan JSON", items)
        addJsonEvidenceTree(slicedRunPlanDirectory.get().asFile, "intermediate/p6-slicing", "existing P6 slicing/run-plan intermediate JSON", items)
        addJsonEvidenceTree(analyzerOutputDirectory.get().asFile, "analysis", "complete P6 analyzer JSON output", items)
        addJsonEvidenceTree(p7SourceSelectionDirectory.get().asFile, "p7/source-selection", "P7 source-selection and report mapping evidence", items)
        addJsonEvidenceTree(p7DescriptionsDirectory.get().asFile, "p7/descriptions", "P7 description mapping evidence", items)
        addJsonEvidenceTree(p7MetricsDirectory.get().asFile, "p7/metrics", "P7 metrics mapping evidence", items)
        addJsonEvidenceTree(p7DiagramsDirectory.get().asFile, "p7/diagrams", "P7 diagram mapping evidence", items)
        // One analyzer configuration, endpoints sidecar and output directory is added per distinct
        // gap run.
        addGapEvidence(discovery.gaps, items)
        // Record the exact P6 input modules, including each run's module profile.
        rememberGenerated("selected_p6_modules.json", addP6Modules(items))
        // Files already collected are tracked by File equality. An additional item is added
        // through add only if its file is new, so duplicates of already archived files are
        // skipped.
        val validated = items.values.map { it.file }.toMutableSet()
        for (item in additionalEvidence) {
            if (validated.add(item.file)) add(item.file, item.path, item.role)
        }
        if (currentEvidence != null) {
            // Filtering runs after all evidence trees, gaps and P6 modules are in items, so the
            // predicate sees every collected file at this point.
            val invalid = items.values.filterNot { currentEvidence(it.file) }
            invalid.forEach { items.remove(it.path) }
            rememberGenerated(
                "excluded_evidence.json",
                invalid.map {
                    mapOf(
                        "path" to it.path,
                        "reason" to "The producer did not validate this evidence in this invocation.",
                    )
                },
            )
        }
        // Generated JSON indexes are added after filtering, and so are the build log and review
        // artifacts below, so none of them is checked by currentEvidence.
        generatedFiles.forEach { (name, file) -> add(file, name, "generated evidence index") }
        addBuildLogEvidence(items, output)
        addReviewEvidence(items, output)

        // Unlike the configuration path, the README sits at the output root and records the
        // evidence mode name.
        val readme = output.resolve("README.md")
        readme.writeText(
            renderAnalysisArchiveReadme(
                activityName.get(),
                gradleProjectPath.get(),
                stigVersion.get(),
                evidenceMode.get().name,
                encrypted,
            )
        )
        add(readme, "README.md", "archive provenance and STIG skill entry point")

        // completeness is always written as COMPLETE. configurationEvidence hashes the
        // configuration index and rereads it to count its entries. The files list covers all items
        // except this manifest.
        val analysisManifest = output.resolve("evidence_manifest.json")
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            analysisManifest,
            mapOf(
                "schemaId" to "ai.melrora.stig/analysis-evidence",
                "schemaVersion" to 1,
                "producer" to analysisEvidenceProducer(stigVersion.get()),
                "workflowContract" to mapOf(
                    "plugin" to "stig",
                    "minimumPluginVersion" to "2.1.2",
                    "skill" to "source-analysis",
                    "workflow" to "checking-analysis",
                ),
                "activity" to activityName.get(),
                "gradleProjectPath" to gradleProjectPath.get(),
                "gapCount" to discovery.gaps.size,
                "evidenceMode" to evidenceMode.get().name,
                "sourceIncluded" to items.keys.any { it.startsWith("compilation/libraries/sources/") },
                "completeness" to "COMPLETE",
                "pipeline" to pipeline,
                "configurationEvidence" to mapOf(
                    "indexSha256" to configurationEvidenceIndexFile.get().asFile.analysisSha256(),
                    "fileCount" to readAnalysisEvidenceIndex(configurationEvidenceIndexFile.get().asFile).size,
                ),
                "archiveProtection" to mapOf(
                    "encrypted" to encrypted,
                    "method" to if (encrypted) "AES-256" else "NONE",
                    "entryNamesEncrypted" to false,
                ),
                "files" to items.values.sortedBy { it.path }.map { item ->
                    mapOf(
                        "path" to item.path,
                        "role" to item.role,
                        "category" to analysisEvidenceCategory(item),
                        "bytes" to item.file.length(),
                        "sha256" to item.file.analysisSha256(),
                    )
                },
            ),
        )
        // Added last, so it is archived without being listed in its own file inventory.
        add(analysisManifest, "evidence_manifest.json", "archive content manifest")

        // Sorting by path gives both the index and the ZIP a deterministic item order.
        publishEvidenceArchive(items.values.sortedBy { it.path })
        if (zipRequested.get() && !exportedByRoot.get() && configuredPassword == null) {
            stigReporter.warn(
                StigLogEvent.WARNING,
                "archive contents are unencrypted; rerun with --zip --password for AES-256 protection.",
            )
        }
    }

    /**
     * Always writes archive_index.json into the output directory. A ZIP is written only when it is
     * requested and this task is not exported by the root, using the configuration or full archive
     * file by configurationOnly and temporaryDir/collection as scratch space.
     */
    internal fun publishEvidenceArchive(items: List<AnalysisEvidenceArchiveItem>) {
        val output = outputDirectory.get().asFile
        writeAnalysisEvidenceIndex(
            output.resolve("archive_index.json"),
            items,
            activityName.get(),
            gradleProjectPath.get(),
            stigVersion.get(),
        )
        if (zipRequested.get() && !exportedByRoot.get()) {
            val archive = if (configurationOnly.get()) configurationArchiveFile.get().asFile else fullArchiveFile.get().asFile
            writeAnalysisEvidenceCollection(
                archive,
                listOf(AnalysisEvidenceModuleArchive(gradleProjectPath.get(), moduleProjectDirectory.get(), items)),
                evidenceProjectName.get(),
                stigVersion.get(),
                configurationOnly.get(),
                archivePassword.orNull,
                temporaryDir.resolve("collection"),
            )
            // Set only after the ZIP has been written, so a failed write leaves the suggested
            // prompt without an archive path.
            completedArchive = archive
            reportCreatedAnalysisEvidenceArchive(archive, archivePassword.isPresent)
        }
    }

    /**
     * Delegates artifact generation, which receives the shared item map and the output directory.
     * Each message it reports is logged as progress, followed by the path of the generated review
     * template.
     */
    internal fun addReviewEvidence(items: MutableMap<String, AnalysisEvidenceArchiveItem>, output: File) {
        writeAnalysisReviewArtifacts(
            activityName.get(),
            gradleProjectPath.get(),
            stigVersion.get(),
            items,
            output,
            execOperations = execOperations,
        ) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "{}", it)
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "analysis review template: {}",
            output.resolve("analysis_review.template.md").absolutePath,
        )
    }

    /**
     * Without an attempt tracker no log evidence is added. Snapshot entries replace any existing
     * item with the same archive path.
     */
    internal fun addBuildLogEvidence(items: MutableMap<String, AnalysisEvidenceArchiveItem>, output: File) {
        attemptTracker.orNull?.snapshotBuildLog(output).orEmpty()
            .forEach { item -> items[item.path] = item }
    }

    /**
     * Each .html entry of the HTML output manifest is checked against the rendered file before
     * use, and only pages with at least one table found by parseTables are archived. The manifest
     * itself is archived whenever it exists, even if no page qualifies.
     */
    internal fun addHtmlEvidence(items: MutableMap<String, AnalysisEvidenceArchiveItem>) {
        val manifest = htmlOutputManifestFile.orNull?.asFile ?: return
        if (!manifest.isFile) return
        val root = htmlDirectory.get().asFile.canonicalFile
        val recorded = jacksonObjectMapper().readTree(manifest).path("files")
        // A manifest without a files array is rejected with IllegalArgumentException instead of
        // being treated as empty.
        require(recorded.isArray) { "HTML output manifest has no file inventory: $manifest" }
        recorded.filter { it.path("path").asText().endsWith(".html") }.forEach { item ->
            val relative = item.path("path").asText()
            val safePath = safeAnalysisArchivePath(relative)
            // Resolving against the canonical root and canonicalising the result lets the check
            // below compare real locations.
            val file = root.resolve(safePath).canonicalFile
            // All four conditions must hold: inside the HTML root, an existing file, and the same
            // size and SHA-256 as recorded. For example, a recorded size of 1200 against a
            // 1201-byte file throws.
            val unchanged = file.toPath().startsWith(root.toPath()) && file.isFile &&
                file.length() == item.path("size").asLong() &&
                file.analysisSha256() == item.path("sha256").asText()
            if (!unchanged) throw IllegalArgumentException(
                "Rendered HTML changed after validation: $safePath"
            )
            val tables = FlowGapEvidenceDiscovery.parseTables(file.readText())
            if (tables.isNotEmpty()) {
                val path = "report/html/$safePath"
                items[path] = AnalysisEvidenceArchiveItem(
                    file,
                    path,
                    "actual rendered HTML with complete sink tables",
                )
            }
        }
        items["report/html_output_manifest.json"] = AnalysisEvidenceArchiveItem(
            manifest,
            "report/html_output_manifest.json",
            "validated HTML output identity",
        )
    }

    /**
     * A directory that cannot be fully deleted fails the task, so leftovers from an earlier run
     * never mix into new evidence.
     */
    internal fun prepareOutputDirectory(): File {
        val output = outputDirectory.get().asFile
        if (output.exists() && !output.deleteRecursively()) {
            throw GradleException("Cannot clean task-owned output directory ${output.absolutePath}")
        }
        output.mkdirs()
        return output
    }

    /**
     * The top-level run plan is archived under run-plan/, and the tree walk adds it again under
     * run-plan/all/ with every other run-plan JSON. Both P5 module files are required.
     */
    private fun addTransformedP5Evidence(items: MutableMap<String, AnalysisEvidenceArchiveItem>) {
        val runPlan = requiredFile(analyzerRunPlanDirectory.get().asFile, "stig_analyzer_runs.json")
        items["run-plan/stig_analyzer_runs.json"] = AnalysisEvidenceArchiveItem(
            runPlan.canonicalFile,
            "run-plan/stig_analyzer_runs.json",
            "P5 analyzer run plan without a prior P6 execution",
        )
        addJsonEvidenceTree(
            analyzerRunPlanDirectory.get().asFile,
            "run-plan/all",
            "P5 analyzer configurations and selections",
            items,
        )
        listOf("module.bc", "module.ll").forEach { name ->
            val module = requiredFile(p5BitcodeDirectory.get().asFile, name)
            items["llvm/p5/$name"] = AnalysisEvidenceArchiveItem(
                module.canonicalFile,
                "llvm/p5/$name",
                "final transformed P5 analyzer input",
            )
        }
    }

    /**
     * Only the P5 run plan is required here. The sliced plan, IR diagnostics, module profiles and
     * applied transformations are optional and are skipped when absent.
     */
    private fun addNamedEvidence(items: MutableMap<String, AnalysisEvidenceArchiveItem>) {
        fun add(directory: DirectoryProperty, name: String, destination: String, role: String, required: Boolean = true) {
            val file = directory.get().asFile.resolve(name)
            if (!file.isFile) {
                if (required) throw GradleException("Required evidence is missing: ${file.absolutePath}")
                return
            }
            val path = safeAnalysisArchivePath(destination)
            items[path] = AnalysisEvidenceArchiveItem(file.canonicalFile, path, role)
        }
        add(analyzerRunPlanDirectory, "stig_analyzer_runs.json", "run-plan/stig_analyzer_runs.json", "complete P5 analyzer run plan")
        add(slicedRunPlanDirectory, "stig_analyzer_runs.sliced.json", "run-plan/stig_analyzer_runs.sliced.json", "actual P6 sliced run plan", required = false)
        add(slicedRunPlanDirectory, "ir_diagnostics.json", "run-plan/ir_diagnostics.json", "P6 module-slicing diagnostics", required = false)
        // The nested sliced/module_profiles.json source is archived flat under run-plan/.
        add(slicedRunPlanDirectory, "sliced/module_profiles.json", "run-plan/module_profiles.json", "P6 module identity/profile mapping", required = false)
        add(appliedTransformationsDirectory, "applied_transformations.json", "transforms/applied_transformations.json", "transform-to-function/source provenance", required = false)
    }

    /**
     * Gaps are grouped by runStem, so the gap number in each role counts distinct runs, not
     * individual gaps. Missing configs, sidecars, run directories or analyzer JSON fail with a
     * GradleException.
     */
    private fun addGapEvidence(gaps: List<FlowGap>, items: MutableMap<String, AnalysisEvidenceArchiveItem>) {
        val planDirectory = analyzerRunPlanDirectory.get().asFile
        val analyzerDirectory = analyzerOutputDirectory.get().asFile
        // One selected analyzer run per distinct gap run stem.
        gaps.distinctBy { it.runStem }.forEachIndexed { index, gap ->
            val configName = File(gap.runConfigPath).name
            val config = requiredFile(planDirectory, configName)
            // The sidecar name swaps the .json suffix for .endpoints.json. For example, run_a.json
            // pairs with run_a.endpoints.json.
            val endpoints = requiredFile(planDirectory, configName.removeSuffix(".json") + ".endpoints.json")
            items["run-plan/selected/$configName"] = AnalysisEvidenceArchiveItem(
                config.canonicalFile,
                "run-plan/selected/$configName",
                "analyzer configuration for gap ${index + 1}",
            )
            items["run-plan/selected/${endpoints.name}"] = AnalysisEvidenceArchiveItem(
                endpoints.canonicalFile,
                "run-plan/selected/${endpoints.name}",
                "source/sink ASIL sidecar for gap ${index + 1}",
            )
            val runDirectory = analyzerDirectory.resolve(gap.runStem)
            if (!runDirectory.isDirectory) throw GradleException(
                "Analyzer output for gap '${gap.sinkKey}' is missing: ${runDirectory.absolutePath}"
            )
            val runFiles = runDirectory.walkTopDown().filter { it.isFile }.toList()
            // At least one analysis-*.json must exist anywhere under the run directory. Once that
            // holds, every file beneath it is archived, not only JSON.
            if (runFiles.none { it.name.startsWith("analysis-") && it.extension == "json" }) {
                throw GradleException("Analyzer JSON for gap '${gap.sinkKey}' is missing under ${runDirectory.absolutePath}")
            }
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "selecting ${gap.runStem} (${runFiles.sumOf { it.length() }} bytes)",
            )
            runFiles.forEach { file ->
                val relative = file.relativeTo(runDirectory).invariantSeparatorsPath
                val path = safeAnalysisArchivePath("analysis/${gap.runStem}/$relative")
                items[path] = AnalysisEvidenceArchiveItem(
                    file.canonicalFile,
                    path,
                    "P6 analyzer output for gap ${index + 1}",
                )
            }
        }
    }

    private fun addJsonEvidenceTree(
        root: File,
        archiveRoot: String,
        role: String,
        items: MutableMap<String, AnalysisEvidenceArchiveItem>,
    ) {
        // An absent directory adds nothing. JSON and JSONL files match case-insensitively.
        if (!root.isDirectory) return
        root.walkTopDown()
            .filter {
                it.isFile && (
                    it.extension.equals("json", ignoreCase = true) ||
                        it.extension.equals("jsonl", ignoreCase = true)
                )
            }
            .sortedBy { it.relativeTo(root).invariantSeparatorsPath }
            .forEach { file ->
                val relative = file.relativeTo(root).invariantSeparatorsPath
                val path = safeAnalysisArchivePath("$archiveRoot/$relative")
                val item = AnalysisEvidenceArchiveItem(file.canonicalFile, path, role)
                // Files are visited in relative-path order, so which file claims a path first is
                // deterministic. A different file at an occupied path throws.
                val previous = items.putIfAbsent(path, item)
                if (previous != null && previous.file != item.file) {
                    throw IllegalArgumentException(
                        "Archive path '$path' maps to both ${previous.file} and ${item.file}",
                    )
                }
            }
    }

    /**
     * Adds each distinct P6 input module and its textual LLVM form to the
     * archive once and returns one descriptor per sliced run.
     */
    internal fun addP6Modules(items: MutableMap<String, AnalysisEvidenceArchiveItem>): List<Map<String, Any?>> {
        // The sliced plan is required and must be a JSON array of run objects.
        val slicedPlan = requiredFile(slicedRunPlanDirectory.get().asFile, "stig_analyzer_runs.sliced.json")
        val runs = jacksonObjectMapper().readTree(slicedPlan)
        require(runs.isArray) { "P6 sliced run plan must be a JSON array: ${slicedPlan.absolutePath}" }
        // Canonicalised so it compares equal to resolved run modules that point at the P5 bitcode.
        val p5Module = requiredFile(p5BitcodeDirectory.get().asFile, "module.bc").canonicalFile
        // A non-blank moduleBc wins. Otherwise the first --module= argument is used. For example,
        // args ["--module= out/a.bc"] yield "out/a.bc" after trimming. A run with neither fails.
        val modulesInPlanOrder = runs.map { run ->
            val configured = run.path("moduleBc").asText().trim().takeIf { it.isNotBlank() }
                ?: run.path("args").takeIf { it.isArray }
                    ?.map { it.asText() }
                    ?.firstOrNull { it.startsWith("--module=") }
                    ?.substringAfter("--module=")
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                ?: throw GradleException("A P6 sliced run does not declare its moduleBc input.")
            val rawModule = File(configured)
            // Relative module paths resolve against the sliced plan's directory, and
            // canonicalising lets runs that share a module collapse to one file.
            val resolved = if (rawModule.isAbsolute) rawModule else slicedPlan.parentFile.resolve(rawModule)
            configured to resolved.canonicalFile
        }
        modulesInPlanOrder.forEach { (configured, module) ->
            if (!module.isFile) throw GradleException(
                "P6 input module is missing: configured='$configured', resolved='${module.absolutePath}'"
            )
        }
        // distinct keeps first-appearance order, which is the plan order the textual files are
        // paired against below.
        val distinctModules = modulesInPlanOrder.map { it.second }.distinct()
        // A missing validation directory yields an empty list. Files are sorted by name, and their
        // count must equal the distinct modules, including the P5 module when a run uses it.
        val validationLlFiles: List<File> = slicedRunPlanDirectory.get().asFile
            .resolve("sliced/validation")
            .listFiles { file -> file.isFile && file.name.endsWith(".dis.ll") }
            ?.sortedBy { it.name }
            .orEmpty()
        require(validationLlFiles.size == distinctModules.size) {
            "Expected one llvm-dis module for each exact P6 input in ${slicedPlan.absolutePath}; " +
                "found ${validationLlFiles.size} textual module(s) for ${distinctModules.size} bitcode module(s)."
        }
        // Pairing is purely positional. For example, modules [x, y] and files [a.dis.ll, b.dis.ll]
        // give x to a and y to b.
        val llByModule = distinctModules.zip(validationLlFiles).toMap()

        val archivePathsByModule = mutableMapOf<File, Pair<String, String>>()
        distinctModules.forEach { module ->
            val moduleHash = module.analysisSha256()
            // The P5 module reuses the llvm/p5 paths. Every other module gets a directory named by
            // the first 16 characters of its analysisSha256.
            val base = if (module == p5Module) "llvm/p5" else "llvm/p6/modules/${moduleHash.take(16)}"
            val bcPath = "$base/module.bc"
            val llPath = "$base/module.ll"
            // The P5 module's textual form comes from the P5 bitcode directory, not from its
            // positional validation file.
            val llFile = if (module == p5Module) {
                requiredFile(p5BitcodeDirectory.get().asFile, "module.ll").canonicalFile
            } else requireNotNull(llByModule[module]).canonicalFile
            listOf(
                AnalysisEvidenceArchiveItem(module, bcPath, "exact LLVM bitcode module supplied to P6"),
                AnalysisEvidenceArchiveItem(llFile, llPath, "textual LLVM module matching the exact P6 bitcode input"),
            ).forEach { item ->
                val previous = items.putIfAbsent(item.path, item)
                if (previous != null && previous.file != item.file) {
                    throw IllegalArgumentException(
                        "P6 archive path '${item.path}' maps to both ${previous.file} and ${item.file}."
                    )
                }
            }
            archivePathsByModule[module] = bcPath to llPath
        }

        // Each descriptor's index matches modulesInPlanOrder, because both come from the same runs
        // array in the same order.
        return runs.mapIndexed { index, run ->
            val (_, module) = modulesInPlanOrder[index]
            val (bcPath, llPath) = archivePathsByModule.getValue(module)
            val llFile = if (module == p5Module) {
                requiredFile(p5BitcodeDirectory.get().asFile, "module.ll").canonicalFile
            } else requireNotNull(llByModule[module]).canonicalFile
            // runStem is the outDir base name, else the config name without extension, else run-N.
            // For example, outDir /x/runs/foo gives foo. The list is finally sorted by runStem.
            mapOf(
                "runStem" to (
                    run.path("outDir").asText().trim().takeIf { it.isNotBlank() }?.let { File(it).name }
                        ?: run.path("config").asText().trim().takeIf { it.isNotBlank() }?.let { File(it).nameWithoutExtension }
                        ?: "run-${index + 1}"
                    ),
                "configuredModuleBc" to modulesInPlanOrder[index].first,
                "canonicalPath" to module.absolutePath,
                "moduleProfile" to run.get("moduleProfile")?.takeIf { !it.isNull }?.asText()?.trim()?.takeIf { it.isNotBlank() },
                "archiveBcPath" to bcPath,
                "archiveLlPath" to llPath,
                "bytes" to module.length(),
                "sha256" to module.analysisSha256(),
                "llBytes" to llFile.length(),
                "llSha256" to llFile.analysisSha256(),
            )
        }.sortedBy { it["runStem"].toString() }
    }

    /**
     * Returns the named file only if it is a regular file. Otherwise it throws a GradleException
     * that points to the project's stigGenerateHtml task.
     */
    private fun requiredFile(directory: File, name: String): File =
        directory.resolve(name).takeIf(File::isFile) ?: throw GradleException(
            "Required generated evidence is missing after the HTML/report dependency completed: ${directory.resolve(name).absolutePath}. " +
                "Inspect ${gradleProjectPath.get()}:stigGenerateHtml and its producing task."
        )
}
