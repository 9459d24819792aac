/*
 * Builds the evidence archive for one analysis attempt from the task outcomes the attempt tracker
 * records. The extension function first classifies the attempt as PASSED, FAILED or INCOMPLETE. A
 * complete full-mode attempt hands the current outputs of the evidence roots to the full-evidence
 * collector and returns. Otherwise it assembles a partial archive in one map keyed by archive
 * path, then writes status, exclusion, README and manifest files and publishes. Files are
 * generally admitted when the tracker reports them current for their owning task, and ownership
 * resolves to the deepest evidence root that contains the file.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

/**
 * Each step below reads and writes the shared `collected` map, so order decides which archive path
 * wins. When two sources claim one path, the earlier insertion stays and a different file for that
 * path throws.
 */
internal fun StigCheckAnalysisTask.collectAttemptResults() {
    val tracker = attemptTracker.get()
    // Task results are keyed by full Gradle task path, and each result carries an outcome string
    // and a completed flag. Every later currency check passes one of these results to the tracker.
    val results = tracker.afterCompletion(completionTaskPath.get())
    val activity = gradleProjectPath.get()
    val configurationOnlyAttempt = configurationOnly.get()
    val allEvidenceRoots = attemptEvidenceRoots.get()
    // Configuration-only attempts drop roots marked fullModeOnly. Their outputs are neither
    // collected nor listed as excluded.
    val evidenceRoots = allEvidenceRoots.filterNot { configurationOnlyAttempt && it.fullModeOnly }
    // This task must complete for the attempt to count as complete, and it always appears in the
    // displayed task list even if it never ran.
    val terminalTask = if (configurationOnlyAttempt) {
        "$activity:stigCollectAnalysisConfigurationEvidence"
    } else {
        "$activity:stigGenerateHtml"
    }
    // Keeps only tasks directly in this project. For activity ":app", ":app:stigGenerateHtml"
    // matches, but ":app:sub:x" does not, because the part before its last colon is ":app:sub".
    val activityResults = results.filterKeys { it.substringBeforeLast(':') == activity }
    val activityFailures = activityResults.values.filter { it.outcome == "FAILED" }
    // Failures reported by the producers' own status files, as opposed to Gradle task failures.
    val stageFailures = mutableListOf<String>()
    // A status file that cannot be read is treated as a failure rather than a pass.
    val statusCollectionErrors = mutableListOf<String>()
    val configurationCollectionTask = "$activity:stigCollectAnalysisConfigurationEvidence"
    try {
        val p5TransformResult = results["$activity:stigAnalysisP5ApplyBitcodeTransforms"]
        // Status files are read only when their producing task completed in this invocation. A
        // retained file from an earlier run is never consulted.
        if (p5TransformResult?.completed == true) {
            val stageStatus = readAnalysisStageStatus(p5StageStatusFile.get().asFile)
            if (stageStatus.outcome != StigAnalysisStageOutcome.PASSED) {
                // A missing failedAt falls back to "P5", and a null message becomes empty text.
                stageFailures += "${stageStatus.failedAt ?: "P5"}: ${stageStatus.message.orEmpty()}"
            }
        }
        val configurationDiagnosticResult = results[configurationCollectionTask]
        if (configurationDiagnosticResult?.completed == true) {
            val diagnosticStatus =
                readAnalysisDiagnosticStatus(configurationDiagnosticStatusFile.get().asFile)
            if (diagnosticStatus.outcome == StigAnalysisDiagnosticOutcome.FAIL) {
                stageFailures += "$configurationCollectionTask: ${diagnosticStatus.message.orEmpty()}"
            }
        }
    } catch (error: Exception) {
        statusCollectionErrors += "Cannot read the producer's current stage status: " +
            (error.message ?: error::class.java.name)
    }
    // Both the mode's terminal task and the configuration collection task must have completed,
    // even in full mode.
    val complete = activityFailures.isEmpty() && stageFailures.isEmpty() &&
        statusCollectionErrors.isEmpty() &&
        results[terminalTask]?.completed == true &&
        results[configurationCollectionTask]?.completed == true
    // Lists every root owner, the terminal task and all executed project tasks once each, in
    // sorted order, so the report is stable between runs.
    val displayedTasks = (evidenceRoots.map { it.taskPath } + terminalTask + activityResults.keys)
        .distinct()
        .sorted()
    // Takes collection errors as a parameter so the same outcome logic serves both the initial
    // status and later copies. A FAILED or INCOMPLETE outcome always means the chain can only be
    // PARTIAL.
    fun statusFor(collectionErrors: List<String>): AnalysisAttemptReport {
        // FAILED outranks INCOMPLETE. For example, with no failures and a terminal task that never
        // ran, the outcome is INCOMPLETE and completeness is PARTIAL.
        val outcome = when {
            activityFailures.isNotEmpty() || stageFailures.isNotEmpty() || statusCollectionErrors.isNotEmpty() -> "FAILED"
            complete -> "PASSED"
            else -> "INCOMPLETE"
        }
        val completeness = when {
            complete && collectionErrors.isEmpty() -> "COMPLETE"
            else -> "PARTIAL"
        }
        // Tasks absent from the results are reported with outcome NOT_EXECUTED instead of being
        // left out.
        return AnalysisAttemptReport(
            tracker.invocationId,
            if (configurationOnlyAttempt) "CONFIGURATION" else "FULL",
            outcome,
            completeness,
            displayedTasks.map { results[it] ?: AnalysisAttemptTaskResult(it, "NOT_EXECUTED") },
            stageFailures,
            collectionErrors,
        )
    }
    var configurationOnlyStatus = statusFor(statusCollectionErrors)
    if (complete && !configurationOnlyAttempt) {
        // The status is published before full collection starts. A failure below overwrites it
        // with a FAILED copy.
        attemptStatusJson.set(jacksonObjectMapper().writeValueAsString(configurationOnlyStatus))
        try {
            val p6InputResult = results["$activity:stigAnalysisP6SliceAnalyzerInput"]
            // A failed require throws, which lands in the catch below and diverts to partial
            // collection.
            require(p6InputResult?.completed == true) { "Exact P6 input selection did not complete in this invocation." }
            val fullEvidence = evidenceRoots.flatMap { root ->
                root.files()
                    .filter { tracker.isCurrent(it, results[root.taskPath]) }
                    .map { file ->
                        AnalysisEvidenceArchiveItem(
                            file = file.canonicalFile,
                            path = "${root.archivePath}/${file.relativeTo(File(root.directory)).invariantSeparatorsPath}",
                            role = "output of ${root.taskPath} (${results.getValue(root.taskPath).outcome})",
                        )
                    }
            }
            // Sorting by path depth, deepest first, makes firstOrNull pick the innermost root.
            // With roots /out and /out/p6, the file /out/p6/x.bc is checked against the owner of
            // /out/p6.
            val currentRoots = evidenceRoots
                .map { it to File(it.directory).canonicalFile.toPath() }
                .sortedByDescending { it.second.nameCount }
            collectFullAnalysisEvidence(fullEvidence) { file ->
                val path = file.canonicalFile.toPath()
                // A file outside every evidence root has no owning task to check, so the predicate
                // accepts it.
                currentRoots.firstOrNull { path.startsWith(it.second) }
                    ?.let { tracker.isCurrent(file, results[it.first.taskPath]) }
                    ?: true
            }
            // A successful full collection ends here, and nothing below runs.
            return
        } catch (error: Exception) {
            // The full-path error replaces any earlier collection errors in the copied status. It
            // is then carried into the partial archive through collectionErrors.
            configurationOnlyStatus = configurationOnlyStatus.copy(
                status = "FAILED",
                completeness = "PARTIAL",
                collectionErrors = listOf(error.message ?: error::class.java.name),
            )
            attemptStatusJson.set(jacksonObjectMapper().writeValueAsString(configurationOnlyStatus))
        }
    }

    // Everything below is the partial path. It runs for configuration-only attempts, incomplete
    // attempts, and full attempts whose full collection threw.
    val outputDirectory = prepareOutputDirectory()
    val mapper = jacksonObjectMapper()
    // A LinkedHashMap keeps insertion order, and addEvidenceItem relies on that first-writer-wins
    // order when paths collide.
    val collected = LinkedHashMap<String, AnalysisEvidenceArchiveItem>()
    val excluded = mutableListOf<Map<String, String>>()
    // Mutable from here on. Later steps append errors, and currentReport folds them into the
    // status.
    val collectionErrors = configurationOnlyStatus.collectionErrors.toMutableList()
    // Recomputed at each point where the status is written, so status files reflect every error
    // recorded so far.
    fun currentReport() = when {
        collectionErrors.isEmpty() -> configurationOnlyStatus
        else -> configurationOnlyStatus.copy(
            status = "FAILED",
            completeness = "PARTIAL",
            collectionErrors = collectionErrors,
        )
    }

    // Build and interface files are mapped to fixed archive paths, so the index can match entries
    // against them by path.
    val registeredConfiguration = listOfNotNull(
        rootBuildFile.orNull?.asFile?.let {
            AnalysisEvidenceArchiveItem(it.canonicalFile, "configuration/root-build.gradle.kts", "current Gradle configuration")
        },
        activityBuildFile.orNull?.asFile?.let {
            AnalysisEvidenceArchiveItem(it.canonicalFile, "configuration/activity-build.gradle.kts", "current Gradle configuration")
        },
        topicsFile.orNull?.asFile?.let {
            AnalysisEvidenceArchiveItem(
                it.canonicalFile,
                "interface/topics/${it.name}",
                "configured topic schema",
            )
        },
        interfacePointsAnnotationFile.orNull?.asFile?.let {
            AnalysisEvidenceArchiveItem(
                it.canonicalFile,
                "interface/annotations/${it.name}",
                "configured safety/interface annotations",
            )
        },
    )
    // Lets an index entry confirm that its source is exactly the registered file for the same
    // archive path.
    val configurationByArchivePath = registeredConfiguration.associateBy { it.path }
    // Paths and sources are recorded before an entry is validated. A rejected entry is therefore
    // not re-added later from the roots or the registered fallback.
    val collectedConfigurationPaths = mutableSetOf<String>()
    val collectedConfigurationSources = mutableSetOf<File>()

    // Configuration evidence is taken from the index written by the configuration collection task.
    val configurationIndexFile = configurationEvidenceIndexFile.get().asFile
    // The index is ignored entirely unless the configuration collection task produced it, or the
    // tracker otherwise reports it current, in this invocation.
    if (configurationIndexFile.isFile &&
        isEvidenceCurrent(tracker, results, configurationIndexFile, configurationCollectionTask)
    ) {
        try {
            val index = readAnalysisEvidenceIndexMetadata(configurationIndexFile)
            // Entries are validated one at a time, so one bad entry excludes only itself.
            index.entries.forEach { entry ->
                var producerTask = "UNREGISTERED"
                try {
                    val path = safeAnalysisArchivePath(entry.path)
                    collectedConfigurationPaths += path
                    val source = File(entry.sourcePath).canonicalFile
                    collectedConfigurationSources += source
                    val producer = findEvidenceOwner(evidenceRoots, source)
                    // Compares canonical files, so different spellings of the same path still
                    // match.
                    val configuredSameSource = configurationByArchivePath[path]?.file == source
                    // A producer root wins. Without one, a registered file at the same archive
                    // path is credited to the configuration collection task, and anything else
                    // stays UNREGISTERED.
                    producerTask = producer?.taskPath
                        ?: "UNREGISTERED".takeUnless { configuredSameSource }
                        ?: configurationCollectionTask
                    // An unowned source is accepted only when it is the registered configuration
                    // file for that path.
                    val current = source.isFile && (producer?.let {
                        isEvidenceCurrent(tracker, results, source, it.taskPath)
                    } ?: configuredSameSource)
                    require(current) { "Indexed evidence is unavailable or was not produced or validated in this invocation." }
                    // Size and hash are checked against the index so that edits made after
                    // collection are rejected.
                    require(source.length() == entry.bytes && analysisSha256(source) == entry.sha256) {
                        "Indexed evidence changed after collection: ${entry.path}"
                    }
                    collected.addEvidenceItem(source, path, entry.role)
                } catch (error: Exception) {
                    val reason = error.message ?: error::class.java.name
                    // Entries that fail to parse keep producerTask as UNREGISTERED, because the
                    // assignment above had not yet run.
                    excluded += mapOf("path" to entry.path, "producerTask" to producerTask, "reason" to reason)
                    collectionErrors += "Configuration evidence ${entry.path}: $reason"
                }
            }
        } catch (error: Exception) {
            collectionErrors += "Configuration evidence index: ${error.message ?: error::class.java.name}"
        }
    }

    // Sorting by path fixes the insertion order, which keeps conflict resolution and the archive
    // layout repeatable.
    evidenceRoots.forEach { root ->
        val base = File(root.directory)
        root.files()
            .sortedBy { it.path }
            .forEach { file ->
                val archivePath = "${root.archivePath}/${file.relativeTo(base).invariantSeparatorsPath}"
                if (isEvidenceCurrent(tracker, results, file, root.taskPath)) {
                    // A file the index already supplied is skipped, so it is not stored a second
                    // time under its root path.
                    if (file.canonicalFile !in collectedConfigurationSources) {
                        collected.addEvidenceItem(
                            file,
                            archivePath,
                            "output of ${root.taskPath} (${results.getValue(root.taskPath).outcome})",
                        )
                    }
                } else {
                    // Stale outputs go to excluded_evidence.json and do not count as collection
                    // errors.
                    excluded += mapOf(
                        "path" to archivePath,
                        "producerTask" to root.taskPath,
                        "reason" to "Not produced or validated in this invocation; unchanged outputs of failed tasks are excluded.",
                    )
                }
            }
    }

    // Configured inputs missing from the index are added when their owner, if any, is current.
    registeredConfiguration.forEach { item ->
        if (item.path !in collectedConfigurationPaths && item.file !in collectedConfigurationSources && item.file.isFile) {
            val owner = findEvidenceOwner(evidenceRoots, item.file)
            // A registered file outside every root is added without a tracker check.
            if (owner == null || isEvidenceCurrent(tracker, results, item.file, owner.taskPath)) {
                collected.addEvidenceItem(item.file, item.path, item.role)
            }
        }
    }

    if (!configurationOnlyAttempt) {
        val p6InputResult = results["$activity:stigAnalysisP6SliceAnalyzerInput"]
        if (p6InputResult?.completed == true) {
            try {
                // P6 modules are added only when the slicing task completed, and failures are
                // recorded as collection errors without stopping collection.
                val selectedModules = addP6Modules(collected)
                val selectionFile = outputDirectory.resolve("selected_p6_modules.json")
                mapper.writerWithDefaultPrettyPrinter().writeValue(selectionFile, selectedModules)
                collected.addEvidenceItem(
                    selectionFile,
                    selectionFile.name,
                    "exact P6 input modules from the completed slicing task",
                )
            } catch (error: Exception) {
                collectionErrors += "P6 input evidence: ${error.message ?: error::class.java.name}"
            }
        }
    }

    listOf(
        Triple(
            "$activity:stigAnalysisP5GenerateAnalyzerRunPlan",
            analyzerRunPlanDirectory,
            "stig_analyzer_runs.json",
        ),
        Triple(
            "$activity:stigAnalysisP6SliceAnalyzerInput",
            slicedRunPlanDirectory,
            "stig_analyzer_runs.sliced.json",
        ),
    ).forEach { (owner, directory, fileName) ->
        val source = directory.orNull?.asFile?.resolve(fileName)
        // The negated clause admits only the unsliced plan in configuration-only mode, which
        // leaves out the P6 sliced plan there.
        if (
            source?.isFile == true &&
            !(configurationOnlyAttempt && fileName != "stig_analyzer_runs.json") &&
            isEvidenceCurrent(tracker, results, source, owner)
        ) {
            collected.addEvidenceItem(source, "run-plan/$fileName", "captured analyzer run plan")
        }
    }

    val htmlResult = results["$activity:stigGenerateHtml"]
    if (!configurationOnlyAttempt && htmlResult?.completed == true) {
        try {
            addHtmlEvidence(collected)
        } catch (error: Exception) {
            collectionErrors += "Rendered HTML evidence: ${error.message ?: error::class.java.name}"
        }
    }

    // The status file is written before review generation, so the review step can include it.
    var status = currentReport()
    val statusFile = outputDirectory.resolve("pipeline_status.json")
    mapper.writerWithDefaultPrettyPrinter().writeValue(statusFile, status)
    collected.addEvidenceItem(statusFile, statusFile.name, "per-activity pipeline completeness and task outcomes for this invocation")
    val excludedFile = outputDirectory.resolve("excluded_evidence.json")
    mapper.writerWithDefaultPrettyPrinter().writeValue(excludedFile, excluded)
    collected.addEvidenceItem(excludedFile, excludedFile.name, "retained files excluded because their producer did not complete this invocation")
    addBuildLogEvidence(collected, outputDirectory)

    // Review runs on a copy, so a failure partway through leaves `collected` without half-added
    // review entries.
    val reviewWorkingSet = LinkedHashMap(collected)
    try {
        addReviewEvidence(reviewWorkingSet, outputDirectory)
        // The map is replaced only on success, with clear and putAll keeping the same map
        // instance.
        collected.clear()
        collected.putAll(reviewWorkingSet)
    } catch (reviewError: Exception) {
        collectionErrors += "Analysis review generation: ${reviewError.message ?: reviewError::class.java.name}"
        // The status file is already in `collected` and is rewritten in place. The manifest hashes
        // it later, so its listed hash matches the new content.
        status = currentReport()
        mapper.writerWithDefaultPrettyPrinter().writeValue(statusFile, status)
        val staleReviewInput = outputDirectory.resolve("analysis_alignment_input.json")
        // A partially written review input is deleted so that incomplete output is not left
        // behind. If the delete fails, check throws and collection stops.
        check(!staleReviewInput.exists() || staleReviewInput.delete()) {
            "Cannot remove incomplete review input: $staleReviewInput"
        }
        val taskName = activityName.get()
        // The error text passes through reviewMarkdownText before it is embedded in the Markdown.
        val unavailablePrompt = """
            # Analysis review — $taskName

            UNAVAILABLE: review generation failed for `$activity`.

            ${reviewMarkdownText(reviewError.message ?: reviewError::class.java.name)}

            Raw producer evidence is retained. Read `pipeline_status.json` for collection errors and task outcomes.
            No configuration or sink-alignment conclusion is established by this document.
        """.trimIndent() + "\n"
        outputDirectory.resolve("analysis_review.template.md").writeText(unavailablePrompt)
        // Only this copy under review/ is added to the archive. The top-level template is written
        // to the output directory but not collected.
        outputDirectory.resolve("review/analysis_review.template.md")
            .apply { parentFile.mkdirs(); writeText(unavailablePrompt) }
        collected.addEvidenceItem(
            outputDirectory.resolve("review/analysis_review.template.md"),
            "review/analysis_review.template.md",
            "review unavailable because generation failed",
        )
        // Indexes the evidence gathered so far in place of the index review generation would have
        // produced.
        writeAnalysisEvidenceIndex(
            outputDirectory.resolve("review_evidence_index.json"),
            collected.values,
            activityName.get(),
            activity,
            stigVersion.get(),
        )
    }
    // Recomputed once more so the README and manifest include a review failure.
    status = currentReport()

    val readmeFile = outputDirectory.resolve("README.md")
    // The `${'$'}` escape emits a literal dollar sign, so `$stig` is not treated as a string
    // template.
    readmeFile.writeText(
        """
        # STIG analysis evidence

        STIG ${stigVersion.get()} collected this archive for `$activity`.
        Requested mode: ${status.mode}. Chain completeness: ${status.completeness}. Pipeline status: ${status.status}.

        Read `pipeline_status.json` for failed and unexecuted tasks. Missing stages supply no analysis conclusion.
        `excluded_evidence.json` lists retained artifacts excluded from this attempt. Cache hits are validated reuse;
        unchanged artifacts from a failed producer are conservatively excluded. Available native libraries and
        fingerprinted external product source/header snapshots are included under `compilation/libraries/`.
        `evidence_manifest.json` records every payload, its size, and its SHA-256 hash.

        Ask the installed `${'$'}stig:source-analysis` skill to inspect the available LLVM checkpoints and the recorded failure.
        Partial collection does not make the failed build successful.
    """.trimIndent() + "\n"
    )
    collected.addEvidenceItem(readmeFile, readmeFile.name, "archive completeness and review entry point")

    val isConfigurationChecking = configurationOnlyAttempt
    val manifestFile = outputDirectory.resolve("evidence_manifest.json")
    // The manifest reports whether any archive path falls under the library source directory.
    val sourceIncluded = collected.keys.any { it.startsWith("compilation/libraries/sources/") }
    // The manifest is written after every payload, so sizes and hashes describe final contents. It
    // does not list itself, because it is added to `collected` only afterwards.
    mapper.writerWithDefaultPrettyPrinter().writeValue(
        manifestFile,
        linkedMapOf<String, Any?>(
            "schemaId" to if (isConfigurationChecking) {
                "ai.melrora.stig/analysis-configuration-evidence"
            } else {
                "ai.melrora.stig/analysis-evidence"
            },
            "schemaVersion" to if (isConfigurationChecking) 2 else 1,
            "producer" to analysisEvidenceProducer(stigVersion.get()),
            "workflowContract" to mapOf(
                "plugin" to "stig",
                "minimumPluginVersion" to "2.1.2",
                "skill" to "source-analysis",
                "workflow" to if (isConfigurationChecking) "checking-analysis-configuration"
                    else "checking-analysis",
            ),
            "activity" to activityName.get(),
            "gradleProjectPath" to activity,
            "sourceIncluded" to sourceIncluded,
            "evidenceMode" to evidenceMode.get().name,
            "completeness" to status.completeness,
            "pipeline" to status,
            "gapCount" to null,
            "archiveProtection" to mapOf(
                "encrypted" to archivePassword.isPresent,
                "method" to if (archivePassword.isPresent) "AES-256" else "NONE",
                "entryNamesEncrypted" to false,
            ),
            "files" to collected.values.sortedBy { it.path }.map {
                // Size and hash are read from disk at this moment, through each item's canonical
                // file.
                mapOf(
                    "path" to it.path,
                    "role" to it.role,
                    "category" to analysisEvidenceCategory(it),
                    "bytes" to it.file.length(),
                    "sha256" to analysisSha256(it.file),
                )
            },
        ),
    )
    collected.addEvidenceItem(manifestFile, manifestFile.name, "archive content manifest")
    stigReporter.lifecycle(
        StigLogEvent.PROGRESS,
        "${status.completeness} ${status.mode} evidence for $activity; status=${status.status}; ${statusFile.absolutePath}",
    )
    // Entries are passed in path order, independent of the order they were collected in.
    publishEvidenceArchive(collected.values.sortedBy { it.path })
    // Collection errors are only logged as a warning here. The archive is still published with
    // whatever evidence was saved.
    if (collectionErrors.isNotEmpty()) {
        stigReporter.warn(
            StigLogEvent.WARNING,
            "Saved available evidence with collection errors: {}. See {}.",
            collectionErrors.joinToString("; "),
            statusFile.absolutePath,
        )
    }
}

private fun MutableMap<String, AnalysisEvidenceArchiveItem>.addEvidenceItem(
    file: File,
    path: String,
    role: String,
) {
    // The sanitized path is the map key, so two spellings that sanitize to the same path collide.
    val safePath = safeAnalysisArchivePath(path)
    val item = AnalysisEvidenceArchiveItem(file.canonicalFile, safePath, role)
    // Adding the same canonical file twice is a no-op that keeps the first role. A different file
    // at the same path fails require with IllegalArgumentException.
    val previous = putIfAbsent(safePath, item)
    require(previous == null || previous.file == item.file) {
        "Conflicting analysis evidence path '$safePath'."
    }
}

/**
 * Passes null to the tracker when the owner task has no recorded result.
 */
private fun isEvidenceCurrent(
    tracker: StigAnalysisAttemptTracker,
    results: Map<String, AnalysisAttemptTaskResult>,
    file: File,
    owner: String,
): Boolean = tracker.isCurrent(file, results[owner])

/**
 * Returns the matching root with the longest directory string. With roots /a and /a/b, the file
 * /a/b/c resolves to /a/b, and null means no root contains the file.
 */
private fun findEvidenceOwner(
    evidenceRoots: List<AnalysisAttemptEvidenceRoot>,
    file: File,
): AnalysisAttemptEvidenceRoot? =
    evidenceRoots
        .filter { file.toPath().startsWith(File(it.directory).canonicalFile.toPath()) }
        .maxByOrNull { it.directory.length }
