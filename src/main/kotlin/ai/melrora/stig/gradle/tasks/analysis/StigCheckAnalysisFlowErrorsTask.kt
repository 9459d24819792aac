/*
 * Builds a ZIP bundle of flow-gap evidence for one activity. It finds the single generated
 * diagrams.md and resolves its gaps against the analyzer run plan and the interface-point
 * inventory. It then gathers named build artifacts, JSON trees, per-gap analyzer output and the P6
 * modules those runs used into a map of archive items keyed by path. Generated JSON indexes are
 * written to the output directory first and added last, followed by a temporary README and a
 * manifest that hashes every other entry. The ZIP is written in path order, encrypted with AES-256
 * only when a password is given, and the finished archive can be force-staged in Git.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.flowgap.FlowGap
import ai.melrora.stig.engine.flowgap.FlowGapEvidenceDiscovery
import ai.melrora.stig.gradle.dsl.AnalysisEvidenceMode
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.SortedSet
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The Gradle inputs are the configured name, project path, mode, version and repository roots. The
 * many directories and files the task reads are internal, so Gradle neither fingerprints them nor
 * restores outputs from cache.
 */
@DisableCachingByDefault(because = "Always-current diagnostic bundle; may explicitly stage outputs in Git.")
abstract class StigCheckAnalysisFlowErrorsTask : StigCheckAnalysisFlowErrorsOptionsTask() {
    @get:Input abstract val activityName: Property<String>
    @get:Input abstract val gradleProjectPath: Property<String>
    @get:Input abstract val evidenceMode: Property<AnalysisEvidenceMode>
    @get:Input abstract val stigVersion: Property<String>
    /**
     * Maps a repository name to a root path. Only entries that resolve to existing directories are
     * used, and the names choose the folder under source/ in the archive.
     */
    @get:Input abstract val repositoryRoots: MapProperty<String, String>

    /**
     * These are read through get() during the action, so each must be set when collect runs. The
     * exceptions are topicsFile, interfacePointsAnnotationFile and specificationDirectory, which
     * are read with orNull.
     */
    @get:Internal abstract val rootProjectDirectory: DirectoryProperty
    @get:Internal abstract val docsDirectory: DirectoryProperty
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
    @get:Internal abstract val harnessDirectory: DirectoryProperty
    @get:Internal abstract val specificationDirectory: DirectoryProperty
    @get:Internal abstract val nativeBuildEvidenceDirectory: DirectoryProperty
    @get:Internal abstract val rootBuildFile: RegularFileProperty
    @get:Internal abstract val activityBuildFile: RegularFileProperty
    @get:Internal abstract val topicsFile: RegularFileProperty
    @get:Internal abstract val interfacePointsAnnotationFile: RegularFileProperty
    /**
     * The task owns this directory: collect deletes it recursively and then writes the JSON
     * indexes, the manifest and the ZIP into it.
     */
    @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

    // The bundle is always rebuilt from the current evidence.
    init { outputs.upToDateWhen { false } }

    @TaskAction
    fun collect() {
        // This is checked before the output directory is deleted, so a blank --password fails the
        // task without removing the previous bundle. A null password means an unencrypted archive.
        val password = archivePassword.orNull?.also {
            if (it.isBlank()) {
                throw GradleException("stigCheckAnalysisFlowErrors --password must not be blank.")
            }
        }
        val output = outputDirectory.get().asFile
        // deleteRecursively returns false when any file could not be removed. A partial cleanup
        // would mix old and new outputs, so the task stops instead.
        if (output.exists() && !output.deleteRecursively()) {
            throw GradleException("Cannot clean task-owned output directory ${output.absolutePath}")
        }
        output.mkdirs()
        val docs = docsDirectory.get().asFile
        // Searches the whole docs tree at any depth. Zero matches fail, and so do several matches,
        // such as diagrams.md in two subfolders, because the gaps must come from one report.
        val reports = docs.walkTopDown().filter { it.isFile && it.name == "diagrams.md" }.toList()
        if (reports.size != 1) {
            throw GradleException(
                "Expected exactly one generated diagrams.md under ${docsDirectory.get().asFile}, " +
                    "found ${reports.size} after the HTML/report dependency completed. Inspect " +
                    "${gradleProjectPath.get()}:stigGenerateHtml (or :stigGenerateHtml for a root " +
                    "collection) and its generated docs output."
            )
        }
        val report = reports.single()
        val runPlan = requiredFile(analyzerRunPlanDirectory.get().asFile, "stig_analyzer_runs.json")
        val interfacePoints = requiredFile(
            interfacePointsDirectory.get().asFile,
            "component_interface_points_llvm_symbols.json",
        )
        // Resolves each report gap to an analyzer run from the three texts. An
        // IllegalArgumentException from discovery is rewrapped as a GradleException that keeps the
        // cause.
        val discovery = try {
            FlowGapEvidenceDiscovery.discover(report.readText(), runPlan.readText(), interfacePoints.readText())
        } catch (error: IllegalArgumentException) {
            throw GradleException(
                "Cannot resolve report gaps to exact analyzer runs: ${error.message}",
                error,
            )
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "${discovery.gaps.size} gap(s) from ${discovery.tables.sumOf { it.rows.size }} safety-sink table row(s).",
        )
        // generated writes a value as pretty-printed JSON into the output directory and remembers
        // it by name. These files join the archive only after every evidence helper has run,
        // because one of them produces selected_p6_modules.json.
        val mapper = jacksonObjectMapper()
        val generatedFiles = linkedMapOf<String, File>()
        fun generated(name: String, value: Any): File {
            val file = output.resolve(name)
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, value)
            generatedFiles[name] = file
            return file
        }
        generated("tabulator_tables.json", discovery.tables)
        generated("flow_gaps.json", mapOf("count" to discovery.gaps.size, "gaps" to discovery.gaps))
        // Keeps only canonical, existing directories, sorted by name. The same map drives
        // source-path resolution and the Git revision report.
        val roots = canonicalRepositoryRoots(repositoryRoots.get())
        val p5CompileCommands = requiredFile(
            p5CompileCommandsDirectory.get().asFile,
            "compile_commands.llvm.json",
        )
        val p5ModuleLl = requiredFile(p5BitcodeDirectory.get().asFile, "module.ll")
        // Built before any evidence is collected, because the references feed both
        // source_references.json and, when sources are included, the archive entries added further
        // down.
        val sourceReferences = buildSourceReferences(
            compileCommands = p5CompileCommands,
            p5ModuleLl = p5ModuleLl,
            nativeActionInputsFingerprint = nativeBuildEvidenceDirectory.get().asFile
                .resolve("native_action_inputs_fingerprint.json"),
            repositoryRoots = roots,
        )
        generated("source_references.json", sourceReferences.map { it.manifestValue() })
        generated("repository_revisions.json", repositoryRevisions(roots))
        // Keyed by normalized archive path, so a second file for one path is either rejected or
        // replaced, depending on the helper that adds it.
        val items = linkedMapOf<String, ArchiveItem>()
        // Adds a file under a sanitized archive path. A missing file fails when required and is
        // skipped otherwise. A second add for the same path keeps the first entry and role, and
        // throws IllegalArgumentException through require if the canonical files differ.
        fun add(file: File, path: String, role: String, required: Boolean = true) {
            if (!file.isFile) if (required) throw GradleException("Required evidence is missing: ${file.absolutePath}") else return
            val normalized = safeArchivePath(path)
            items.putIfAbsent(normalized, ArchiveItem(file.canonicalFile, normalized, role))?.let {
                require(it.file == file.canonicalFile) { "Archive path '$normalized' maps to both ${it.file} and $file" }
            }
        }
        add(report, "report/diagrams.md", "generated report containing the complete safety-sink tabulator tables")
        add(rootBuildFile.get().asFile, "configuration/root-build.gradle.kts", "root STIG consumer configuration")
        add(activityBuildFile.get().asFile, "configuration/activity-build.gradle.kts", "activity STIG configuration")
        // Optional single files: an absent property and a missing file are both skipped, and each
        // file keeps its own name under its folder.
        topicsFile.orNull?.asFile?.let { add(it, "interface/topics/${it.name}", "configured topic schema", false) }
        interfacePointsAnnotationFile.orNull?.asFile?.let {
            add(it, "interface/annotations/${it.name}", "configured safety/interface annotation", false)
        }
        // Named evidence goes in before the JSON trees and the gap evidence. Later putIfAbsent
        // calls keep these entries, while direct assignments in the gap helpers replace entries at
        // the same path.
        addNamedEvidence(items)
        addJsonEvidenceTree(analyzerRunPlanDirectory.get().asFile, "run-plan/all", "complete existing P5 analyzer run-plan JSON", items)
        addJsonEvidenceTree(slicedRunPlanDirectory.get().asFile, "intermediate/p6-slicing", "existing P6 slicing/run-plan intermediate JSON", items)
        // Every JSON or JSONL file of the analyzer output goes under analysis/ with a generic
        // role. addGapEvidence then reuses the same paths for the selected runs, replacing those
        // entries with gap-numbered roles and adding the runs' non-JSON files.
        addJsonEvidenceTree(analyzerOutputDirectory.get().asFile, "analysis", "complete P6 analyzer JSON output", items)
        addGapEvidence(discovery.gaps, items)
        // Returns one record per selected run and also adds each run's module to the items, so its
        // JSON is written before the generated files are added.
        generated("selected_p6_modules.json", addSelectedP6Modules(discovery.gaps, items))
        // Adding the same path with the same file twice is tolerated by add, so no collision check
        // is needed here.
        generatedFiles.forEach { (name, file) -> add(file, name, "generated evidence index") }
        // Only references whose file existed when the references were built are archived, at the
        // path computed in buildSourceReferences.
        if (includeSource.get()) {
            sourceReferences.filter(SourceReference::exists).forEach { reference ->
                add(
                    File(reference.absolutePath),
                    reference.archivePath,
                    "${reference.kind} dependency snapshot from ${reference.provenance.joinToString(", ")}",
                )
            }
        }
        val archiveName = "${activityName.get()}-flow-gap-evidence.zip"
        // The README lives in the task's temporary directory rather than the output directory.
        // After it is zipped and deleted, only the manifest, the generated JSON and the ZIP remain
        // in the output.
        val readme = temporaryDir.resolve("README.md")
        readme.parentFile.mkdirs()
        readme.writeText(
            renderFlowGapArchiveReadme(
                activityName.get(),
                gradleProjectPath.get(),
                stigVersion.get(),
                evidenceMode.get().name,
                password != null,
                includeSource.get(),
            ),
        )
        // Added before the manifest is built, so the manifest records the README's size and hash.
        add(readme, "README.md", "archive provenance and STIG skill entry point")
        // The file list is taken from items before the manifest itself is added, so the manifest
        // never lists its own entry. Entries are sorted by archive path, which matches the ZIP
        // order.
        val manifest = output.resolve("evidence_manifest.json")
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            manifest,
            mapOf(
                "schemaId" to "ai.melrora.stig/flow-gap-evidence",
                "schemaVersion" to 4,
                "producer" to mapOf("name" to "STIG", "version" to stigVersion.get()),
                "workflowContract" to mapOf(
                    "plugin" to "stig",
                    "minimumPluginVersion" to "2.0.0",
                    "skill" to "stig",
                    "workflow" to "investigating-flow-gaps",
                ),
                "activity" to activityName.get(),
                "gradleProjectPath" to gradleProjectPath.get(),
                "gapCount" to discovery.gaps.size,
                "evidenceMode" to evidenceMode.get().name,
                "sourceIncluded" to includeSource.get(),
                "archiveProtection" to mapOf(
                    "encrypted" to (password != null),
                    "method" to if (password != null) "AES-256" else "NONE",
                    "entryNamesEncrypted" to false,
                ),
                "files" to items.values.sortedBy(ArchiveItem::path).map {
                    // bytes and sha256 are read from each file as it is at this moment. category
                    // is derived from path and role by evidenceCategory.
                    mapOf(
                        "path" to it.path,
                        "role" to it.role,
                        "category" to evidenceCategory(it),
                        "bytes" to it.file.length(),
                        "sha256" to sha256(it.file),
                    )
                },
            ),
        )
        add(manifest, "evidence_manifest.json", "archive content manifest")
        val archive = output.resolve(archiveName)
        // Sorting by archive path gives the same entry order for the same set of items, whatever
        // order the helpers added them in.
        val sortedItems = items.values.sortedBy(ArchiveItem::path)
        if (password == null) {
            writeDeterministicZip(archive, sortedItems)
            stigReporter.warn(
                StigLogEvent.WARNING,
                "archive contents are unencrypted; rerun with --password for AES-256 protection.",
            )
        } else {
            // toCharArray makes a fresh copy, which writeEncryptedZip overwrites with zero
            // characters once writing ends.
            writeEncryptedZip(archive, sortedItems, password.toCharArray())
        }
        // Deletion happens only after zipping. If it fails, the task fails even though the archive
        // has been written.
        if (!readme.delete()) {
            throw GradleException("Cannot remove temporary archive README ${readme.absolutePath}")
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "created ${archive.absolutePath} (${archive.length()} bytes, " +
                "${if (password == null) "unencrypted" else "AES-256 encrypted"}) " +
                "with structured evidence and README.md",
        )
        // Stages only the archive file; nothing is committed or pushed.
        if (forceAdd.get()) {
            forceAdd(rootProjectDirectory.get().asFile, listOf(archive))
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "force-added ZIP; no commit or push was run.")
        }
    }

    /**
     * Adds fixed file names from the configured directories under fixed archive paths, then the
     * whole harness and specification trees. Unlike add, entries are assigned directly, so a later
     * call for the same archive path replaces an earlier one without any check.
     */
    private fun addNamedEvidence(items: MutableMap<String, ArchiveItem>) {
        // A missing file fails when required and is skipped otherwise, mirroring add but resolving
        // the file name inside the given directory first.
        fun addFrom(directory: DirectoryProperty, fileName: String, archivePath: String, role: String, required: Boolean = true) {
            val file = directory.get().asFile.resolve(fileName)
            if (!file.isFile) {
                if (required) {
                    throw GradleException("Required evidence is missing: ${file.absolutePath}")
                }
                return
            }
            val path = safeArchivePath(archivePath)
            items[path] = ArchiveItem(file.canonicalFile, path, role)
        }
        addFrom(p3BitcodeDirectory, "module.bc", "llvm/p3/module.bc", "P3 provenance LLVM bitcode")
        addFrom(p3BitcodeDirectory, "module.ll", "llvm/p3/module.ll", "textual P3 provenance LLVM module")
        addFrom(p3BitcodeDirectory, "ir_function_metrics.json", "llvm/p3/ir_function_metrics.json", "P3 LLVM inventory", false)
        addFrom(p3CompileCommandsDirectory, "compile_commands.llvm.json", "compilation/p3/compile_commands.llvm.json", "P3 compiler inputs")
        addFrom(p3CompileCommandsDirectory, "compilation_units.txt", "compilation/p3/compilation_units.txt", "P3 compilation-unit inventory")
        addFrom(p4CompilationUnitsDirectory, "compilation_units.txt", "compilation/p4/compilation_units.txt", "softwareUnderAnalysis compilation units")
        addFrom(p5CompileCommandsDirectory, "compile_commands.llvm.json", "compilation/p5/compile_commands.llvm.json", "P5 compiler inputs")
        addFrom(p5CompileCommandsDirectory, "compilation_units.txt", "compilation/p5/compilation_units.txt", "P5 total compiler-input inventory")
        addFrom(p5BitcodeDirectory, "module.bc", "llvm/p5/module.bc", "exact final LLVM bitcode supplied to P6")
        addFrom(p5BitcodeDirectory, "module.ll", "llvm/p5/module.ll", "textual final P5 LLVM module")
        // All optional: each listed name found in the P5 bitcode directory is archived under
        // llvm/p5 with the same name.
        listOf(
            "bitcode_rewrites.json",
            "bitcode_transform_log.json",
            "bitcode_transform_prelink.json",
            "bitcode_transform_validation.json",
            "function_size_report.json",
            "ir_function_metrics.json",
            "allowed_external_symbols.json",
            "unresolved_application_symbols.json",
        ).forEach { addFrom(p5BitcodeDirectory, it, "llvm/p5/$it", "P5 rewrite, validation, or module provenance", false) }
        addFrom(interfacePointsDirectory, "component_interface_points_llvm_symbols.json", "interface/component_interface_points_llvm_symbols.json", "exact P5 source/sink LLVM inventory")
        addFrom(interfacePointsDirectory, "discovery_symbols.json", "interface/discovery_symbols.json", "interface discovery provenance", false)
        addFrom(analyzerRunPlanDirectory, "stig_analyzer_runs.json", "run-plan/stig_analyzer_runs.json", "complete P5 analyzer run plan")
        addFrom(slicedRunPlanDirectory, "stig_analyzer_runs.sliced.json", "run-plan/stig_analyzer_runs.sliced.json", "actual P6 sliced run plan", false)
        addFrom(slicedRunPlanDirectory, "ir_diagnostics.json", "run-plan/ir_diagnostics.json", "P6 module-slicing diagnostics", false)
        // Read one level down in sliced/, but stored directly under run-plan/.
        addFrom(slicedRunPlanDirectory, "sliced/module_profiles.json", "run-plan/module_profiles.json", "P6 module identity/profile mapping", false)
        addFrom(appliedTransformationsDirectory, "applied_transformations.json", "transforms/applied_transformations.json", "transform-to-function/source provenance", false)
        // Every file of the harness tree is archived with its path relative to the harness
        // directory, so <harness>/src/main.c becomes harness/src/main.c. The property must be set,
        // because get() is used.
        harnessDirectory.get().asFile.walkTopDown().filter(File::isFile).forEach { file ->
            val path = safeArchivePath(
                "harness/" + file.relativeTo(harnessDirectory.get().asFile).invariantSeparatorsPath,
            )
            items[path] = ArchiveItem(
                file.canonicalFile,
                path,
                "generated source-code-analysis harness contract or source",
            )
        }
        // The specification tree is optional; when the property is absent nothing is added.
        specificationDirectory.orNull?.asFile?.walkTopDown()?.filter(File::isFile)?.forEach { file ->
            val path = safeArchivePath(
                "specification/" + file.relativeTo(specificationDirectory.get().asFile).invariantSeparatorsPath,
            )
            items[path] = ArchiveItem(
                file.canonicalFile,
                path,
                "generated source-code-analysis harness contract or source",
            )
        }
        addFrom(nativeBuildEvidenceDirectory, "native_action_inputs_fingerprint.json", "compilation/native_action_inputs_fingerprint.json", "Bazel native-action input fingerprint", false)
    }

    /**
     * Archives the analyzer configuration, its endpoints sidecar and the full run output directory
     * for each distinct run stem. Gaps sharing a stem are handled once, and gap numbers in roles
     * count distinct runs in first-seen order, so three gaps over two runs give gap 1 and gap 2. A
     * configuration path with no directory part is looked up in the run-plan directory.
     */
    private fun addGapEvidence(gaps: List<FlowGap>, items: MutableMap<String, ArchiveItem>) {
        val runPlanDirectory = analyzerRunPlanDirectory.get().asFile
        val analyzerRunDirectory = analyzerOutputDirectory.get().asFile
        gaps.distinctBy { it.runStem }.forEachIndexed { index, gap ->
            val configFile = File(gap.runConfigPath).name
            // The configuration the run plan names, with its sidecar beside it.
            val config = requiredFile(File(gap.runConfigPath).parentFile ?: runPlanDirectory, configFile)
            // The sidecar shares the configuration's stem: run_a.json needs run_a.endpoints.json
            // in the same directory.
            val endpoints = requiredFile(
                config.parentFile,
                configFile.removeSuffix(".json") + ".endpoints.json",
            )
            // Selected configurations are flattened to their file names under run-plan/selected.
            items["run-plan/selected/$configFile"] = ArchiveItem(config.canonicalFile, "run-plan/selected/$configFile", "analyzer configuration for gap ${index + 1}")
            items["run-plan/selected/${endpoints.name}"] = ArchiveItem(endpoints.canonicalFile, "run-plan/selected/${endpoints.name}", "source/sink ASIL sidecar for gap ${index + 1}")
            val runDirectory = analyzerRunDirectory.resolve(gap.runStem)
            // A run with no output directory, or with no analysis-*.json file in it, fails the
            // task rather than shipping an incomplete bundle.
            if (!runDirectory.isDirectory) {
                throw GradleException("Analyzer output for gap '${gap.sinkKey}' is missing: ${runDirectory.absolutePath}")
            }
            val files = runDirectory.walkTopDown().filter(File::isFile).toList()
            if (files.none { it.name.startsWith("analysis-") && it.extension == "json" }) {
                throw GradleException("Analyzer JSON for gap '${gap.sinkKey}' is missing under ${runDirectory.absolutePath}")
            }
            // The total size is used only in the progress message.
            val bytes = files.sumOf { it.length() }
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "selecting ${gap.runStem} (${bytes} bytes)")
            // Files at any depth go under analysis/<runStem>/. These paths coincide with the
            // generic analysis/ tree entries, which are replaced here with the gap role.
            files.forEach { file ->
                val path = safeArchivePath(
                    "analysis/${gap.runStem}/" +
                        file.relativeTo(runDirectory).invariantSeparatorsPath,
                )
                items[path] = ArchiveItem(file.canonicalFile, path, "P6 analyzer output for gap ${index + 1}")
            }
        }
    }

    /**
     * Accepts files with a json or jsonl extension in any letter case, such as RUNS.JSON and
     * log.jsonl. Directories and other extensions are rejected.
     */
    private fun jsonFilter(file: File): Boolean =
        file.isFile && (
            file.extension.equals("json", ignoreCase = true) ||
                file.extension.equals("jsonl", ignoreCase = true)
            )

    /**
     * One archive entry: the canonical file on disk, its normalized archive path, and a readable
     * role that also feeds evidenceCategory.
     */
    private data class ArchiveItem(
        val file: File,
        val path: String,
        val role: String,
    )

    /**
     * A resolved source or header file for the manifest. bytes and sha256 are null when the file
     * does not exist, and archivePath is reported even when sources are not included.
     */
    private data class SourceReference(
        val absolutePath: String,
        val repository: String?,
        val relativePath: String?,
        val kind: String,
        val provenance: List<String>,
        val artifactPaths: List<String>,
        val candidatePaths: List<String>,
        val exists: Boolean,
        val bytes: Long?,
        val sha256: String?,
        val archivePath: String,
    ) {
        // Field order here is the JSON key order in source_references.json. The path is named
        // archivePathWhenIncluded because the file is archived only when sources are included and
        // it exists.
        fun manifestValue(): Map<String, Any?> = mapOf(
            "absolutePath" to absolutePath,
            "repository" to repository,
            "relativePath" to relativePath,
            "kind" to kind,
            "provenance" to provenance,
            "artifactPaths" to artifactPaths,
            "candidatePaths" to candidatePaths,
            "exists" to exists,
            "bytes" to bytes,
            "sha256" to sha256,
            "archivePathWhenIncluded" to archivePath,
        )
    }

    /**
     * Accumulates data per canonical path while references are gathered. The sorted sets drop
     * repeated labels and paths and keep them in alphabetical order, so the output is stable.
     */
    private data class MutableSourceReference(
        val file: File,
        val kind: String,
        val provenance: SortedSet<String> = sortedSetOf(),
        val artifactPaths: SortedSet<String> = sortedSetOf(),
        val candidatePaths: SortedSet<String> = sortedSetOf(),
    )

    /**
     * Adds every JSON or JSONL file below root under archiveRoot, keeping its relative path. A
     * missing root adds nothing. An existing entry at the same path is kept when it is the same
     * canonical file and rejected through require otherwise.
     */
    private fun addJsonEvidenceTree(
        root: File,
        archiveRoot: String,
        role: String,
        archiveItems: MutableMap<String, ArchiveItem>,
    ) {
        if (!root.isDirectory) {
            return
        }
        /**
         * Sorting by relative path makes the insertion order independent of directory listing
         * order.
         */
        val files = root.walkTopDown()
            .filter(::jsonFilter)
            .sortedBy { it.relativeTo(root).invariantSeparatorsPath }
        files.forEach { file ->
            val path = safeArchivePath("$archiveRoot/" + file.relativeTo(root).invariantSeparatorsPath)
            val canonical = file.canonicalFile
            archiveItems.putIfAbsent(path, ArchiveItem(canonical, path, role))?.let {
                require(it.file == canonical) { "Archive path '$path' maps to both ${it.file} and $canonical" }
            }
        }
    }

    /**
     * For each distinct run stem, finds its single run in the P6 sliced run plan, resolves the
     * LLVM module that run reads, archives it and returns a record of it. The records come back
     * sorted by run stem.
     */
    private fun addSelectedP6Modules(
        gaps: List<FlowGap>,
        archiveItems: MutableMap<String, ArchiveItem>,
    ): List<Map<String, Any?>> {
        val slicedRunPlan = requiredFile(
            slicedRunPlanDirectory.get().asFile,
            "stig_analyzer_runs.sliced.json",
        )
        val runs = jacksonObjectMapper().readTree(slicedRunPlan)
        // A plan that is not an array throws IllegalArgumentException, not GradleException.
        if (!runs.isArray) {
            throw IllegalArgumentException("P6 sliced run plan must be a JSON array: ${slicedRunPlan.absolutePath}")
        }
        val p5Module = requiredFile(p5BitcodeDirectory.get().asFile, "module.bc").canonicalFile
        val p6Root = slicedRunPlanDirectory.get().asFile.canonicalFile
        // A run matches by the last name of its outDir or by its config file name without
        // extension. For stem run_a, outDir build/runs/run_a and config cfg/run_a.json both match,
        // and blank fields never match. Zero or several matches fail.
        val selected = gaps.distinctBy(FlowGap::runStem).map { gap ->
            val matches = runs.filter { run ->
                val outDirStem = run.path("outDir").asText().trim().takeIf { it.isNotBlank() }
                    ?.let { File(it).name }
                val configStem = run.path("config").asText().trim().takeIf { it.isNotBlank() }
                    ?.let { File(it).nameWithoutExtension }
                outDirStem == gap.runStem || configStem == gap.runStem
            }
            if (matches.size != 1) {
                throw GradleException(
                    "Expected exactly one P6 sliced run for '${gap.runStem}' in " +
                        "${slicedRunPlan.absolutePath}, found ${matches.size}.",
                )
            }
            val run = matches.single()
            // moduleBc takes precedence. Otherwise the first args entry starting with --module=
            // supplies the module, so ["--module=sliced/a.bc"] gives sliced/a.bc. Blank values
            // count as missing.
            val configuredModule = run.path("moduleBc").asText().trim().takeIf(String::isNotBlank)
                ?: run.path("args").takeIf(JsonNode::isArray)
                    ?.map(JsonNode::asText)
                    ?.firstOrNull { it.startsWith("--module=") }
                    ?.substringAfter("--module=")
                    ?.trim()
                    ?.takeIf(String::isNotBlank)
                ?: throw GradleException(
                    "P6 sliced run '${gap.runStem}' does not declare its moduleBc input.",
                )
            // Relative module paths resolve against the sliced run plan's directory and are then
            // canonicalized, so the path comparisons below work on real paths.
            val moduleFile = File(configuredModule).let { configured ->
                if (configured.isAbsolute) configured else slicedRunPlan.parentFile.resolve(configured)
            }.canonicalFile
            if (!moduleFile.isFile) {
                throw GradleException(
                    "P6 module for '${gap.runStem}' is missing: configured='$configuredModule', " +
                        "resolved='${moduleFile.absolutePath}'",
                )
            }
            // The P5 module reuses the llvm/p5/module.bc entry added earlier. Modules under the
            // sliced run-plan directory keep their relative path under llvm/p6. Anything else goes
            // under llvm/p6/external/ with a 16-hex-digit hash of its parent directory, so
            // same-named modules from different directories get separate paths.
            val archivePath = when {
                moduleFile == p5Module -> "llvm/p5/module.bc"
                moduleFile.toPath().startsWith(p6Root.toPath()) ->
                    safeArchivePath("llvm/p6/" + moduleFile.relativeTo(p6Root).invariantSeparatorsPath)
                else -> safeArchivePath(
                    "llvm/p6/external/${sha256Text(moduleFile.parentFile?.absolutePath.orEmpty())}/${moduleFile.name}",
                )
            }
            // Several runs may share one module. The same file at the same path is accepted once;
            // a different file fails.
            archiveItems.putIfAbsent(
                archivePath,
                ArchiveItem(moduleFile, archivePath, "exact LLVM bitcode module supplied to P6 selected run"),
            )?.let {
                if (it.file != moduleFile) {
                    throw GradleException(
                        "P6 archive path '$archivePath' maps to both ${it.file} and ${moduleFile.absolutePath}",
                    )
                }
            }
            linkedMapOf(
                "runStem" to gap.runStem,
                "configuredModuleBc" to configuredModule,
                "canonicalPath" to moduleFile.absolutePath,
                "moduleProfile" to run["moduleProfile"]?.takeUnless(JsonNode::isNull)?.asText()
                    ?.trim()?.takeIf(String::isNotBlank),
                "archivePath" to archivePath,
                "bytes" to moduleFile.length(),
                "sha256" to sha256(moduleFile),
            )
        }
        return selected.sortedBy { it["runStem"].toString() }
    }

    /**
     * Collects the source and header files the P5 build touched from compile-command entries, the
     * optional native-action input fingerprint, and DIFile debug metadata in module.ll. Each file
     * is keyed by its canonical path, so repeated sightings merge their provenance, artifact and
     * candidate paths. Results map each file to its longest enclosing repository root and an
     * archive path, sorted by absolute path.
     */
    private fun buildSourceReferences(
        compileCommands: File,
        p5ModuleLl: File,
        nativeActionInputsFingerprint: File,
        repositoryRoots: Map<String, File>,
    ): List<SourceReference> {
        val references = linkedMapOf<String, MutableSourceReference>()
        // The kind comes from the extension; otherwise it is header for an extensionless file
        // under include/ or headers/, and source for anything else. The first sighting fixes the
        // kind, and later calls only add to the sets.
        fun record(
            file: File,
            provenance: String,
            artifactPath: String? = null,
            candidates: List<String> = emptyList(),
        ) {
            val canonical = file.absoluteFile.normalize().canonicalFile
            val reference = references.getOrPut(canonical.absolutePath) {
                MutableSourceReference(canonical, sourceDependencyKind(canonical.path) ?: if (looksLikeExtensionlessHeader(canonical.path)) "header" else "source")
            }
            reference.provenance += provenance
            if (!artifactPath.isNullOrBlank()) reference.artifactPaths += artifactPath
            reference.candidatePaths += candidates.map { File(it).absoluteFile.normalize().path }
        }
        val commands = jacksonObjectMapper().readTree(compileCommands)
        require(commands.isArray) { "P5 compile commands must be a JSON array: ${compileCommands.absolutePath}" }
        // Entries without a file are skipped. A relative file resolves against the entry's
        // directory, or against the compile-commands file's own directory when that field is
        // blank.
        commands.forEach { command ->
            val artifactPath = command.path("file").asText().trim().takeIf(String::isNotBlank) ?: return@forEach
            val raw = File(artifactPath)
            val directory = command.path("directory").asText().trim().takeIf(String::isNotBlank)
                ?.let(::File) ?: compileCommands.parentFile
            record(if (raw.isAbsolute) raw else directory.resolve(artifactPath), P5_TRANSLATION_UNIT, artifactPath)
        }
        // The fingerprint is optional; a missing file or an inputs field that is not an array adds
        // nothing.
        if (nativeActionInputsFingerprint.isFile) {
            val fingerprint = jacksonObjectMapper().readTree(nativeActionInputsFingerprint)
            val inputs = fingerprint.path("inputs")
            if (inputs.isArray) {
                inputs.forEach { input ->
                    val artifactPath = input.path("artifactPath").asText().trim()
                    val canonicalPath = input["canonicalPath"]?.takeUnless(JsonNode::isNull)
                        ?.asText()?.trim()?.takeIf(String::isNotBlank)
                    val candidates = if (input.path("candidatePaths").isArray) {
                        input.path("candidatePaths").map { it.asText().trim() }.filter(String::isNotBlank)
                    } else {
                        emptyList()
                    }
                    // Candidates are tried in order: the declared canonical path, the recorded
                    // candidate paths, the artifact path under each repository root, and an
                    // absolute artifact path.
                    val kindProbe = canonicalPath ?: artifactPath
                    // Inputs whose path has neither a known source or header extension nor the
                    // extensionless-header shape are ignored, so other action inputs are not
                    // recorded.
                    if (sourceDependencyKind(kindProbe) == null && !looksLikeExtensionlessHeader(kindProbe)) return@forEach
                    // With artifactPath lib/x.h and roots a=/r/a and b=/r/b, this yields
                    // /r/a/lib/x.h and then /r/b/lib/x.h, in root-name order.
                    val artifactCandidates = if (artifactPath.isNotBlank() && !File(artifactPath).isAbsolute) {
                        repositoryRoots.values.map { root -> root.resolve(artifactPath).absoluteFile.normalize().path }
                    } else {
                        emptyList()
                    }
                    val orderedCandidates = (
                        listOfNotNull(canonicalPath) + candidates + artifactCandidates +
                            if (artifactPath.isNotBlank() && File(artifactPath).isAbsolute) listOf(artifactPath) else emptyList()
                        ).distinct()
                    // The first candidate that exists as a file wins. If none exists, the first
                    // candidate is still recorded, so the manifest shows where the file was
                    // expected. With no candidates at all, nothing is recorded.
                    val selected = orderedCandidates.firstOrNull { File(it).isFile } ?: orderedCandidates.firstOrNull()
                    if (selected != null) {
                        record(File(selected), NATIVE_ACTION_INPUT, artifactPath, orderedCandidates)
                    }
                }
            }
        }
        // Reads the filename and directory of every DIFile record in the textual P5 module.
        val diFile = Regex("""!DIFile\(filename: \"((?:\\[0-9A-Fa-f]{2}|\\.|[^\"])*)\", directory: \"((?:\\[0-9A-Fa-f]{2}|\\.|[^\"])*)\"""")
        // Read line by line; several DIFile records on one line are all handled.
        p5ModuleLl.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                diFile.findAll(line).forEach { match ->
                    val filename = decodeLlvmMetadataString(match.groupValues[1]).trim()
                    // Blank names and names beginning with < are skipped.
                    if (filename.isBlank() || filename.startsWith("<")) return@forEach
                    val directory = decodeLlvmMetadataString(match.groupValues[2]).trim()
                    val rawFile = File(filename)
                    // An absolute filename is used as is, and an absolute directory is joined with
                    // the filename. A relative directory is tried under module.ll's directory and
                    // then under each repository root; with no directory, the filename alone is
                    // tried in those same places. Candidates are normalized and deduplicated.
                    val candidates = when {
                        rawFile.isAbsolute -> listOf(rawFile)
                        directory.isNotBlank() && File(directory).isAbsolute -> listOf(File(directory).resolve(filename))
                        directory.isNotBlank() -> listOf(p5ModuleLl.parentFile.resolve(directory).resolve(filename)) + repositoryRoots.values.map { it.resolve(directory).resolve(filename) }
                        else -> listOf(p5ModuleLl.parentFile.resolve(filename)) + repositoryRoots.values.map { it.resolve(filename) }
                    }.map { it.absoluteFile.normalize() }.distinct()
                    // first() cannot fail, because every branch yields at least one candidate.
                    val selected = candidates.firstOrNull { it.isFile } ?: candidates.first()
                    // Records the metadata as written: directory src and filename a.c give
                    // src/a.c.
                    val artifactPath = if (directory.isBlank()) filename else "$directory/$filename"
                    record(selected, P5_LLVM_DEBUG_METADATA, artifactPath, candidates.map(File::getAbsolutePath))
                }
            }
        }
        return references.values.map { reference ->
            val file = reference.file
            // Roots match on whole path components, and the longest root wins when roots are
            // nested. With core=/w and sub=/w/lib, /w/lib/a.c maps to sub with relative path a.c.
            val root = repositoryRoots.entries
                .filter { file.toPath().startsWith(it.value.toPath()) }
                .maxByOrNull { it.value.absolutePath.length }
            val repository = root?.key
            val relative = root?.value?.let { file.relativeTo(it).invariantSeparatorsPath }
            // Characters other than letters, digits, underscore, dot and hyphen become _, so a
            // repository named my repo maps to source/my_repo/.
            val safeRepository = repository?.replace(Regex("[^A-Za-z0-9_.-]"), "_") ?: "unmapped"
            val archivePath = if (relative != null) {
                safeArchivePath("source/$safeRepository/$relative")
            } else {
                // Files outside every root go under source/unmapped/ with a 16-hex-digit hash of
                // their parent directory, which keeps same-named files from different directories
                // apart.
                safeArchivePath("source/unmapped/${sha256Text(file.parent.orEmpty())}/${file.name}")
            }
            SourceReference(
                absolutePath = file.absolutePath, repository = repository, relativePath = relative,
                kind = reference.kind, provenance = reference.provenance.toList(),
                artifactPaths = reference.artifactPaths.toList(), candidatePaths = reference.candidatePaths.toList(),
                exists = file.isFile, bytes = if (file.isFile) file.length() else null,
                sha256 = if (file.isFile) sha256(file) else null, archivePath = archivePath,
            )
        }.sortedBy { it.absolutePath }
    }

    // Decodes two-digit hexadecimal escapes (\HH) as UTF-8 bytes; any other escaped character is
    // kept as is.
    private fun decodeLlvmMetadataString(encoded: String): String {
        val decoded = StringBuilder()
        // Collects consecutive escaped bytes so that a multi-byte UTF-8 character is decoded in
        // one piece; decoding each byte alone would split the sequence.
        val pending = ByteArrayOutputStream()
        fun flush() {
            if (pending.size() > 0) {
                decoded.append(pending.toString(Charsets.UTF_8.name()))
                pending.reset()
            }
        }
        var index = 0
        // For example, caf\C3\A9.c collects bytes C3 and A9, flushes them together as UTF-8 and
        // yields café.c. An escaped quote yields a plain quote.
        while (index < encoded.length) {
            // A hex escape needs two characters after the backslash. A backslash in the
            // second-to-last position is an ordinary escape, and one in the last position is kept
            // literally.
            if (encoded[index] == '\\' && index + 2 < encoded.length) {
                val hex = encoded.substring(index + 1, index + 3)
                val value = hex.toIntOrNull(16)
                if (value != null) {
                    pending.write(value)
                    index += 3
                    continue
                }
            }
            // Pending bytes are flushed before any non-hex character, so they keep their place in
            // the output.
            flush()
            if (encoded[index] == '\\' && index + 1 < encoded.length) {
                decoded.append(encoded[index + 1])
                index += 2
                continue
            }
            decoded.append(encoded[index])
            index += 1
        }
        flush()
        return decoded.toString()
    }

    /**
     * Extensions are compared case-insensitively, so A.CPP is source and x.hpp is header. Any
     * other extension, or none, gives null.
     */
    private fun sourceDependencyKind(path: String): String? = when (File(path).extension.lowercase()) {
        "c", "m", "s", "cc", "mm", "asm", "cpp", "cxx", "proto" -> "source"
        "h", "hh", "def", "hpp", "hxx", "inc", "inl", "ipp", "tcc" -> "header"
        else -> null
    }

    // Extensionless files under an include or headers directory count as headers.
    private fun looksLikeExtensionlessHeader(path: String): Boolean {
        // Backslashes become slashes first, so Windows-style paths match too. The directory name
        // needs a slash on both sides, so a relative path that begins with include/ does not
        // match.
        val normalized = path.replace('\\', '/')
        return File(normalized).extension.isBlank() &&
            (normalized.contains("/include/") || normalized.contains("/headers/"))
    }

    /**
     * Non-directory roots are dropped. The sorted map gives stable iteration in name order for
     * candidate lists and revision records.
     */
    private fun canonicalRepositoryRoots(configured: Map<String, String>): Map<String, File> =
        configured.mapValues { (_, path) -> File(path).canonicalFile }
            .filterValues(File::isDirectory)
            .toSortedMap()

    /**
     * One record per root. commit, branch and status come from git, and each is null, or an empty
     * list for status, when git fails or prints nothing, as branch --show-current does on a
     * detached HEAD.
     */
    private fun repositoryRevisions(roots: Map<String, File>): List<Map<String, Any?>> =
        roots.map { (name, root) ->
            mapOf(
                "name" to name,
                "root" to root.absolutePath,
                "commit" to gitOutput(root, "rev-parse", "HEAD"),
                "branch" to gitOutput(root, "branch", "--show-current"),
                "status" to (gitOutput(root, "status", "--short")?.lines()?.filter(String::isNotBlank) ?: emptyList()),
            )
        }

    /**
     * Runs git in root with stderr merged into stdout and returns the trimmed output. It returns
     * null on a non-zero exit, blank output or any exception, such as git not being runnable. The
     * output is read to the end before waitFor, so the child never blocks on a full pipe.
     */
    private fun gitOutput(root: File, vararg arguments: String): String? = runCatching {
        ProcessBuilder(listOf("git", "-C", root.absolutePath) + arguments)
            .redirectErrorStream(true).start().let { process ->
                process.inputStream.bufferedReader().readText().trim()
                    .takeIf { process.waitFor() == 0 && it.isNotBlank() }
            }
    }.getOrNull()

    /**
     * Stages the files with git add -f from the repository top level; -f also stages ignored
     * files. Each file must lie inside that top level, and -- keeps the paths from being read as
     * options.
     */
    private fun forceAdd(projectRoot: File, files: List<File>) {
        val gitRoot = File(
            gitOutput(projectRoot, "rev-parse", "--show-toplevel")
                ?: throw GradleException("Cannot resolve Git root from ${projectRoot.absolutePath}"),
        ).canonicalFile
        val relative = files.map {
            val canonical = it.canonicalFile
            if (!canonical.toPath().startsWith(gitRoot.toPath())) {
                throw GradleException("Cannot git-add evidence outside $gitRoot: $canonical")
            }
            canonical.relativeTo(gitRoot).invariantSeparatorsPath
        }
        val process = ProcessBuilder(listOf("git", "-C", gitRoot.absolutePath, "add", "-f", "--") + relative)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText().trim()
        if (process.waitFor() != 0) throw GradleException("git add -f failed: $output")
    }

    /**
     * Resolves name in the directory and fails, pointing at the report-generation task, when the
     * file is absent.
     */
    private fun requiredFile(directory: File, name: String): File {
        val file = directory.resolve(name)
        if (!file.isFile) {
            throw GradleException(
                "Required generated evidence is missing after the HTML/report dependency completed: " +
                    "${file.absolutePath}. Inspect ${gradleProjectPath.get()}:stigGenerateHtml " +
                    "(or :stigGenerateHtml for a root collection) and its producing task."
            )
        }
        return file
    }

    /**
     * Writes a plain ZIP at compression level 6 with every entry time set to 0, so entry order and
     * timestamps depend only on the sorted items.
     */
    private fun writeDeterministicZip(archive: File, items: List<ArchiveItem>) {
        ZipOutputStream(BufferedOutputStream(archive.outputStream())).use { zip ->
            zip.setLevel(6)
            items.forEach { item ->
                zip.putNextEntry(ZipEntry(item.path).apply { time = 0 })
                item.file.inputStream().buffered().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    /**
     * Encrypts every entry with AES-256 and deflate through zip4j; entry names stay readable, as
     * the manifest records. The password array is zeroed in finally, even when writing fails.
     */
    private fun writeEncryptedZip(archive: File, items: List<ArchiveItem>, password: CharArray) {
        try {
            net.lingala.zip4j.io.outputstream.ZipOutputStream(
                BufferedOutputStream(archive.outputStream()),
                password,
            ).use { zip ->
                items.forEach { item ->
                    zip.putNextEntry(
                        ZipParameters().apply {
                            fileNameInZip = item.path
                            isEncryptFiles = true
                            encryptionMethod = EncryptionMethod.AES
                            aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                            compressionMethod = CompressionMethod.DEFLATE
                            compressionLevel = CompressionLevel.NORMAL
                        },
                    )
                    item.file.inputStream().buffered().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        } finally {
            password.fill('\u0000')
        }
    }

    /**
     * Turns backslashes into slashes and drops leading slashes, then rejects empty paths and any
     * empty, . or .. segment. \harness\a.c becomes harness/a.c, while a//b, a/ and a/../b all
     * throw IllegalArgumentException.
     */
    private fun safeArchivePath(raw: String): String {
        val path = raw.replace('\\', '/').trimStart('/')
        require(path.isNotBlank() && path.split('/').all { it.isNotBlank() && it != "." && it != ".." }) {
            "Unsafe archive path: '$raw'"
        }
        return path
    }

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex characters.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Hashes the UTF-8 bytes of value and keeps only the first 8 bytes, which gives 16 hex
     * characters used as a directory name.
     */
    private fun sha256Text(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    /**
     * The checks run in order and the first match wins. source/ entries are header when the role
     * starts with the header kind and source otherwise. A .bc or .ll file anywhere else counts as
     * LLVM before the folder rules apply. Harness files with a source or header extension are
     * generated source, and other harness files are configuration. README.md and the generated
     * indexes fall through to evidence-index.
     */
    private fun evidenceCategory(item: ArchiveItem): String = when {
        item.path.startsWith("source/") -> if (item.role.startsWith("header ")) "header" else "source"
        item.path.endsWith(".bc") -> "llvm-bitcode"
        item.path.endsWith(".ll") -> "llvm-ir"
        item.path.startsWith("analysis/") -> "analyzer-result"
        item.path.startsWith("intermediate/") -> "intermediate-analysis"
        item.path.startsWith("configuration/") ||
            item.path.startsWith("interface/") ||
            item.path.startsWith("run-plan/") -> "configuration"
        item.path.startsWith("compilation/") ||
            item.path.startsWith("transforms/") -> "provenance"
        item.path.startsWith("specification/") -> "generated-source"
        item.path.startsWith("harness/") && sourceDependencyKind(item.path) != null -> "generated-source"
        item.path.startsWith("harness/") -> "configuration"
        item.path.startsWith("report/") -> "generated-report"
        else -> "evidence-index"
    }

    /**
     * Provenance labels stored on source references; they appear in source_references.json and in
     * the archive role text.
     */
    private companion object {
        const val P5_TRANSLATION_UNIT = "P5 translation unit"
        const val NATIVE_ACTION_INPUT = "native Bazel C++ action input"
        const val P5_LLVM_DEBUG_METADATA = "P5 LLVM debug metadata"
    }
}
