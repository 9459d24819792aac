/*
 * Runs the source-analysis setup for one existing element as a Gradle task. Command-line options
 * and build configuration fill the task's properties. The task first checks them, then selects the
 * element by matching its directory against a JSON list of element snapshots. It turns the inputs
 * into an InitSourceAnalysisRequest for StigEngine.initSourceAnalysis and logs the returned file
 * decisions, configuration decisions, handoff and diagnostics. The same class also backs a task
 * named stigUpdateSourceAnalysis, which accepts only --dryRun and reuses the element's existing
 * configuration.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.initsourceanalysis.InitSourceAnalysisRequest
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisAuthoritativeInventory
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisCompileValidation
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisFile
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisInputs
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.references.StigRepoFile

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File
import java.nio.file.Path

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Caching is disabled because the engine call can create or overwrite files in the source tree,
 * and restoring outputs from a cache would skip those edits.
 */
@DisableCachingByDefault(because = "Writes reviewable source files outside build/ as an explicit edit operation.")
abstract class StigInitSourceAnalysisTask : DefaultTask() {
    /**
     * Set only by optElementDir; elementDir's value alone cannot show whether the option was
     * passed, and validateUpdateOptions needs to know.
     */
    private var elementDirOptionSupplied = false
    /**
     * Set only by optMode, because mode always has a non-blank convention value, so checking its
     * value cannot detect an explicit --mode.
     */
    private var modeOptionSupplied = false

    /**
     * Marked internal, so Gradle does not track it as an input; runInit canonicalizes it and uses
     * it to resolve relative paths.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Defaults to an empty string, but resolveSelectedDir rejects a blank value, so every run
     * needs a non-blank value from the option or the build.
     */
    @get:Input
    abstract val elementDir: Property<String>

    /**
     * For this and the next string options, a blank value after trimming becomes null in the
     * request, which leaves the engine to reuse the configured value.
     */
    @get:Input
    @get:Optional
    abstract val nativeTarget: Property<String>

    @get:Input
    @get:Optional
    abstract val implementationClass: Property<String>

    @get:Input
    @get:Optional
    abstract val implementationNamespace: Property<String>

    @get:Input
    @get:Optional
    abstract val implementationHeader: Property<String>

    /**
     * Parsed as a repo:path coordinate by parseCoordinate against the selected element's repo
     * roots.
     */
    @get:Input
    @get:Optional
    abstract val activitySourceRoot: Property<String>

    @get:Option(
        option = "analysisSource",
        description =
            "Optional, repeatable exact override (repo:path). When both source options are omitted, reuses " +
                "configured target source trees or selects nativeTarget actions under activitySourceRoot.",
    )
    /**
     * Each entry is parsed as repo:path; an empty list is sent as null rather than as an empty
     * selection.
     */
    @get:Input
    abstract val analysisSources: ListProperty<String>

    @get:Option(
        option = "analysisSourceTree",
        description =
            "Optional, repeatable repo:path tree. Selects only compile actions owned by nativeTarget whose " +
                "logical source path is beneath the tree; may be combined with exact --analysisSource values.",
    )
    /**
     * Same handling as analysisSources: each entry is a repo:path coordinate, and an empty list
     * becomes null.
     */
    @get:Input
    abstract val analysisSourceTrees: ListProperty<String>

    /**
     * Blank means not supplied; otherwise it is parsed as repo:path.
     */
    @get:Input
    @get:Optional
    abstract val topicsFile: Property<String>

    @get:Input
    @get:Optional
    abstract val interfacePointsAnnotationFile: Property<String>

    /**
     * Has no convention, so an unset value reaches the request as null through orNull.
     */
    @get:Input
    @get:Optional
    abstract val analysisDepth: Property<AnalysisDepth>

    /**
     * Like analysisDepth, it has no convention and is passed as null when unset.
     */
    @get:Input
    @get:Optional
    abstract val lifecycleProfile: Property<SourceCodeAnalysisLifecycleProfile>

    /**
     * Defaults to CREATE_MISSING; modeOptionSupplied records whether the command line overrode it.
     */
    @get:Input
    abstract val mode: Property<WriteMode>

    /**
     * Also sets the log wording: with true, file actions read "would create" or "would overwrite".
     */
    @get:Input
    abstract val dryRun: Property<Boolean>

    /**
     * Blank means the snapshot's compileCommandsFile is used; see resolveCompileCommandsFile.
     */
    @get:Input
    @get:Optional
    abstract val compileCommandsFile: Property<String>

    /**
     * Holds a JSON array of SourceAnalysisElementSnapshot. With the default "[]" no element can
     * match, so runInit fails when selecting the element.
     */
    @get:Input
    abstract val elementConfigurationsJson: Property<String>

    /**
     * Optional source-analysis scope proposal; when set, the file must exist.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeProposalFile: RegularFileProperty

    /**
     * Setting this file turns on the authoritative inventory. The index file, the bitcode
     * directory and the workspace root must then be set as well.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryModuleLlFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryIndexFile: RegularFileProperty

    /**
     * Declared as an input directory, so when set, its contents take part in Gradle's up-to-date
     * checks.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryBitcodeDir: DirectoryProperty

    /**
     * Has no convention and is read with get() whenever the module file is set, so it must have a
     * value in that case.
     */
    @get:Input
    @get:Optional
    abstract val authoritativeInventoryWorkspaceRoot: Property<String>

    /**
     * Empty strings and lists act as "not supplied" markers, which lets runInit and
     * validateUpdateOptions test them with isNotBlank or isNotEmpty instead of presence checks.
     */
    init {
        elementDir.convention("")
        nativeTarget.convention("")
        implementationClass.convention("")
        implementationNamespace.convention("")
        implementationHeader.convention("")
        activitySourceRoot.convention("")
        analysisSources.convention(emptyList())
        analysisSourceTrees.convention(emptyList())
        topicsFile.convention("")
        interfacePointsAnnotationFile.convention("")
        mode.convention(WriteMode.CREATE_MISSING)
        dryRun.convention(false)
        compileCommandsFile.convention("")
        elementConfigurationsJson.convention("[]")
    }

    @Option(
        option = "elementDir",
        description =
            "Required for root stigInitSourceAnalysis. Existing consumer element directory relative to the " +
                "root project; never creates an element. Activity-scoped stigUpdateSourceAnalysis rejects it.",
    )
    /**
     * Besides storing the value, it sets elementDirOptionSupplied.
     */
    fun optElementDir(raw: String) {
        elementDirOptionSupplied = true
        elementDir.set(raw)
    }

    @Option(
        option = "nativeTarget",
        description = "Conditionally required. Native target label; reuses the configured target when omitted."
    )
    fun optNativeTarget(raw: String) {
        nativeTarget.set(raw)
    }

    @Option(
        option = "implementationClass",
        description =
            "Conditionally required. C++ implementation class; reuses implementationClassName when omitted."
    )
    fun optImplementationClass(raw: String) {
        implementationClass.set(raw)
    }

    @Option(
        option = "implementationNamespace",
        description = "Conditionally required. C++ namespace; reuses implementationNamespace when omitted."
    )
    fun optImplementationNamespace(raw: String) {
        implementationNamespace.set(raw)
    }

    @Option(
        option = "implementationHeader",
        description =
            "Optional repo:path override. Defaults to <implementationDir>/<moduleName>_activity.h in the owning repository."
    )
    fun optImplementationHeader(raw: String) {
        implementationHeader.set(raw)
    }

    @Option(
        option = "activitySourceRoot",
        description =
            "Conditionally required. Logical native activity directory as repo:path; reuses element configuration."
    )
    fun optActivitySourceRoot(raw: String) {
        activitySourceRoot.set(raw)
    }

    @Option(
        option = "topicsFile",
        description =
            "Conditionally required. Topics metadata coordinate repo:path; reuses interfacePoints.topicsFile."
    )
    fun optTopicsFile(raw: String) {
        topicsFile.set(raw)
    }

    @Option(
        option = "interfacePointsAnnotationFile",
        description =
            "Required for LEAF/BOTH, optional for GROUP. Coordinate repo:path; reuses the configured file."
    )
    fun optInterfacePointsAnnotationFile(raw: String) {
        interfacePointsAnnotationFile.set(raw)
    }

    @Option(
        option = "analysisDepth",
        description =
            "Optional. Marker depth GROUP, LEAF, or BOTH. Reuses enabled analyzerExecution modes; default LEAF."
    )
    /**
     * The text is converted when the option is applied, so an invalid value is handled by
     * AnalysisDepth.parse before the task action runs.
     */
    fun optAnalysisDepth(raw: String) {
        analysisDepth.set(AnalysisDepth.parse(raw))
    }

    @Option(
        option = "lifecycleProfile",
        description =
            "Optional. Values: EXECUTE_INIT_THEN_EXPLICIT_CYCLE or EXPLICIT_CYCLE_ONLY. Default EXECUTE_INIT_THEN_EXPLICIT_CYCLE."
    )
    fun optLifecycleProfile(raw: String) {
        lifecycleProfile.set(SourceCodeAnalysisLifecycleProfile.parse(raw))
    }

    @Option(
        option = "mode",
        description =
            "Optional. Harness file policy CREATE_MISSING, OVERWRITE, or FAIL_IF_EXISTS. Default " +
                "CREATE_MISSING for stigInitSourceAnalysis and OVERWRITE for stigUpdateSourceAnalysis.",
    )
    /**
     * Records that --mode was given, because the converted value cannot be told apart from the
     * convention.
     */
    fun optMode(raw: String) {
        modeOptionSupplied = true
        mode.set(WriteMode.parse(raw))
    }

    @Option(
        option = "dryRun",
        description =
            "Optional. Preview every file/configuration decision without writing. Values true/false/1/0; default false."
    )
    fun optDryRun(raw: String) {
        // The option name is passed along, presumably so that a parse failure can name the flag.
        dryRun.set(parseBooleanOption(raw, "--dryRun"))
    }

    @Option(
        option = "compileCommandsFile",
        description =
            "Optional path to compile_commands.json. Defaults to the selected element's P1 extraction output."
    )
    fun optCompileCommandsFile(raw: String) {
        compileCommandsFile.set(raw)
    }

    /**
     * Steps run in order: option check, element selection, request building, the engine call, then
     * reporting. Any GradleException stops the run before the engine is called, because every
     * input is resolved while the request is built.
     */
    @TaskAction
    fun runInit() {
        logger.lifecycle("{}: start", name)
        // Runs first, so an update run with forbidden options fails before any configuration JSON
        // or file is read.
        validateUpdateOptions()

        // Canonical form lets relative paths resolve consistently and makes the directory
        // comparison in the element lookup reliable.
        val rootDir = projectRoot.get().asFile.canonicalFile
        val selectedDir = resolveSelectedDir(rootDir, elementDir.get())
        val mapper = jacksonObjectMapper()
        val elements =
            mapper.readValue(
                elementConfigurationsJson.get(),
                object : TypeReference<List<SourceAnalysisElementSnapshot>>() {},
            )
        // Both sides are canonicalized before comparing. Zero matches and more than one match both
        // end in the same exception, because singleOrNull returns null in either case.
        val selected =
            elements.singleOrNull { File(it.projectDir).canonicalFile == selectedDir }
                ?: throw GradleException(
                    "--elementDir must select exactly one existing Gradle element project; no project uses " +
                        selectedDir.path
                )
        // The engine is never called for an element whose snapshot already reports configuration
        // problems; all of them are listed together, one per line.
        if (selected.configurationProblems.isNotEmpty()) {
            throw GradleException(
                "Cannot reuse the selected element's source-analysis configuration:\n  " +
                    selected.configurationProblems.joinToString("\n  ")
            )
        }

        // Building the request may itself throw: parseCoordinate, resolveCompileCommandsFile and
        // the proposal and inventory checks all run while the request is being constructed.
        val result =
            StigEngine.initSourceAnalysis(
                request =
                    InitSourceAnalysisRequest(
                        projectRootDir = rootDir.toPath(),
                        elementDir = selectedDir.toPath(),
                        projectPath = selected.projectPath,
                        sidecarFile = File(selected.buildFile).toPath(),
                        configured = selected.configured.toEngineInputs(),
                        options =
                            SourceCodeAnalysisInputs(
                                nativeTarget = nativeTarget.get().trim().ifBlank { null },
                                implementationClassName =
                                    implementationClass.get().trim().ifBlank { null },
                                implementationNamespace =
                                    implementationNamespace.get().trim().ifBlank { null },
                                implementationHeader =
                                    implementationHeader.get().trim().ifBlank { null }
                                        ?.let { raw -> parseCoordinate(raw, selected) },
                                activitySourceRoot =
                                    activitySourceRoot.get().trim().ifBlank { null }
                                        ?.let { raw -> parseCoordinate(raw, selected) },
                                analysisSources =
                                    analysisSources.get().map { raw -> parseCoordinate(raw, selected) }
                                        .takeIf { it.isNotEmpty() },
                                analysisSourceTrees =
                                    analysisSourceTrees.get()
                                        .map { raw -> parseCoordinate(raw, selected) }
                                        .takeIf { it.isNotEmpty() },
                                topicsFile =
                                    topicsFile.get().trim().ifBlank { null }
                                        ?.let { raw -> parseCoordinate(raw, selected) },
                                interfacePointsAnnotationFile =
                                    interfacePointsAnnotationFile.get().trim().ifBlank { null }
                                        ?.let { raw -> parseCoordinate(raw, selected) },
                                analysisDepth = analysisDepth.orNull,
                                lifecycleProfile = lifecycleProfile.orNull,
                            ),
                        compileValidation =
                            SourceCodeAnalysisCompileValidation(
                                compileCommandsFile =
                                    resolveCompileCommandsFile(rootDir, selected),
                                quoteIncludePaths =
                                    selected.validationQuoteIncludePaths.map { File(it).toPath() },
                                boundaryAdditionalSourceFiles =
                                    selected.boundaryAdditionalSourceFiles.map { File(it).toPath() },
                                activeTransforms = selected.activeTransforms,
                            ),
                        bitcodeTransformRegistry = selected.bitcodeTransformRegistry,
                        authoritativeProposal =
                            authoritativeProposalFile.orNull?.asFile?.let { proposalFile ->
                                if (!proposalFile.isFile) {
                                    // An optional proposal file that is configured but absent
                                    // stops the run instead of being ignored.
                                    throw GradleException(
                                        "Authoritative source-analysis proposal is missing: ${proposalFile.path}. " +
                                            "Run the selected element's stigDeriveSourceAnalysisScope task first."
                                    )
                                }
                                // Reuses the same Kotlin-aware mapper that read the element
                                // snapshots.
                                mapper.readValue(
                                    proposalFile,
                                    SourceCodeAnalysisConfigurationProposal::class.java,
                                )
                            },
                        authoritativeInventory =
                            authoritativeInventoryModuleLlFile.orNull?.asFile?.let { moduleFile ->
                                val indexFile =
                                    authoritativeInventoryIndexFile.orNull?.asFile
                                        ?: throw GradleException("Authoritative inventory index is not configured.")
                                // Like the index file, the bitcode directory is required only once
                                // the module .ll file is set; otherwise no inventory is built.
                                val bitcodeDirectory =
                                    authoritativeInventoryBitcodeDir.orNull?.asFile
                                        ?: throw GradleException(
                                            "Authoritative inventory bitcode directory is not configured."
                                        )
                                SourceCodeAnalysisAuthoritativeInventory(
                                    workspaceRoot = File(authoritativeInventoryWorkspaceRoot.get()).toPath(),
                                    moduleLlFile = moduleFile.toPath(),
                                    indexFile = indexFile.toPath(),
                                    bitcodeDirectory = bitcodeDirectory.toPath(),
                                )
                            },
                        mode = mode.get(),
                        dryRun = dryRun.get(),
                    )
            )

        // Each file is labelled by the first list that contains it. For example, a file that
        // appears in both createdFiles and overwrittenFiles is logged only as created, although
        // the concatenation visits it twice and logs it twice.
        for (file in result.createdFiles + result.overwrittenFiles + result.skippedFiles) {
            val action =
                when (file) {
                    in result.createdFiles ->
                        if (dryRun.get()) "would create" else "created"
                    in result.overwrittenFiles ->
                        if (dryRun.get()) "would overwrite" else "overwrote"
                    else -> "kept existing"
                }
            logger.lifecycle("{}: {} {}", name, action, file)
        }
        // Both decisions are logged for every run, whatever the file results were.
        logger.lifecycle("{}: configuration: {}", name, result.configurationDecision)
        logger.lifecycle("{}: shared transform registry: {}", name, result.sharedTransformRegistryDecision)
        // A positive handoff action count is logged as a warning. The handoff file is named in all
        // four branches; in a dry run it is described as what a writing run would create.
        if (result.handoffActionCount > 0) {
            if (dryRun.get()) {
                logger.warn(
                    "{}: HIGH review would be required for {} model(s). A writing run would create: {}",
                    name,
                    result.handoffActionCount,
                    result.handoffFile,
                )
            } else {
                logger.warn(
                    "{}: HIGH review is required for {} model(s). Give this handoff to an AI coding agent: {}",
                    name,
                    result.handoffActionCount,
                    result.handoffFile,
                )
            }
        } else {
            if (dryRun.get()) {
                logger.lifecycle(
                    "{}: no model action remains; a writing run would create: {}",
                    name,
                    result.handoffFile,
                )
            } else {
                logger.lifecycle("{}: source-analysis handoff: {}", name, result.handoffFile)
            }
        }
        // When the engine cannot apply the configuration itself, it returns the text to paste, and
        // this branch prints it.
        if (result.configurationRequiresManualApplication) {
            logger.lifecycle(
                "$name: apply the following inside `stig { element { ... } }` and review it:\n{}",
                result.manualConfiguration,
            )
        }
        if (result.annotationDiagnostics.isNotEmpty()) {
            logger.lifecycle(
                "$name: reported {} annotation diagnostic(s):\n  {}",
                result.annotationDiagnostics.size,
                result.annotationDiagnostics.joinToString("\n  "),
            )
        }
        // These diagnostics are only warnings; the task still completes.
        if (result.sourceDiagnostics.isNotEmpty()) {
            logger.warn(
                "$name: selected analysisSource does not cover every .cpp file under activitySourceRoot:\n  {}",
                result.sourceDiagnostics.joinToString("\n  "),
            )
        }
        // The closing status reads "ready" only when there are no provisional transforms and no
        // configuration waiting for manual application; otherwise it reports the exploratory
        // status.
        logger.lifecycle(
            "$name: done (created={}, overwritten={}, skipped={}, provisionalTransforms={}, {})",
            result.createdFiles.size,
            result.overwrittenFiles.size,
            result.skippedFiles.size,
            result.provisionalTransformCount,
            if (
                result.provisionalTransformCount == 0 &&
                    !result.configurationRequiresManualApplication
            ) {
                "source-analysis reconciliation ready for P5/P6/P7 verification"
            } else {
                "P6/P7 enabled for exploratory analysis"
            },
        )
    }

    /**
     * Applies only when the task is named stigUpdateSourceAnalysis. Any non-blank string,
     * non-empty list or present value counts, even one set by the build rather than on the command
     * line. Because --elementDir is rejected here but resolveSelectedDir requires a value, the
     * update task needs elementDir set by build configuration.
     */
    private fun validateUpdateOptions() {
        if (name != "stigUpdateSourceAnalysis") return
        val supplied = mutableListOf<String>()
        if (elementDirOptionSupplied) supplied += "--elementDir"
        if (nativeTarget.get().isNotBlank()) supplied += "--nativeTarget"
        if (implementationClass.get().isNotBlank()) supplied += "--implementationClass"
        if (implementationNamespace.get().isNotBlank()) supplied += "--implementationNamespace"
        if (implementationHeader.get().isNotBlank()) supplied += "--implementationHeader"
        if (activitySourceRoot.get().isNotBlank()) supplied += "--activitySourceRoot"
        if (analysisSources.get().isNotEmpty()) supplied += "--analysisSource"
        if (analysisSourceTrees.get().isNotEmpty()) supplied += "--analysisSourceTree"
        if (topicsFile.get().isNotBlank()) supplied += "--topicsFile"
        if (interfacePointsAnnotationFile.get().isNotBlank()) {
            supplied += "--interfacePointsAnnotationFile"
        }
        if (analysisDepth.isPresent) supplied += "--analysisDepth"
        if (lifecycleProfile.isPresent) supplied += "--lifecycleProfile"
        if (compileCommandsFile.get().isNotBlank()) supplied += "--compileCommandsFile"
        // Mode is checked through its flag, because its convention value is never blank.
        if (modeOptionSupplied) supplied += "--mode"
        // All forbidden options are gathered first and reported together in one message.
        if (supplied.isNotEmpty()) {
            throw GradleException(
                "stigUpdateSourceAnalysis selects the current Gradle element and reuses its existing " +
                    "configuration; only the operational --dryRun flag may be supplied. Remove: " +
                    supplied.joinToString()
            )
        }
    }

    /**
     * Returns the canonical path of an existing regular file. A missing file fails the run instead
     * of being passed on to the engine.
     */
    private fun resolveCompileCommandsFile(
        rootDir: File,
        selected: SourceAnalysisElementSnapshot,
    ): Path {
        val explicit = compileCommandsFile.get().trim()
        // An explicit path that is relative resolves against the project root, not the working
        // directory. Without an explicit path, the snapshot's path is used as given.
        val file =
            if (explicit.isNotBlank()) File(explicit)
                .let { if (it.isAbsolute) it else File(rootDir, explicit) }
            else File(selected.compileCommandsFile)
        val canonicalFile = file.canonicalFile
        if (!canonicalFile.isFile) {
            throw GradleException(
                "Compile-resolved initializer validation requires ${canonicalFile.path}. Generate it first with " +
                    "`./gradlew ${selected.projectPath}:stigBuildExtractCompileCommands`, or pass " +
                    "--compileCommandsFile <path>. P6 may remain disabled."
            )
        }
        return canonicalFile.toPath()
    }

    /**
     * A blank value fails through require with an IllegalArgumentException rather than a
     * GradleException. Relative values resolve against rootDir; for example, "elements/foo" under
     * root "/r" becomes "/r/elements/foo" after canonicalization.
     */
    private fun resolveSelectedDir(rootDir: File, raw: String): File {
        val value = raw.trim()
        require(value.isNotBlank()) { "--elementDir is required" }
        val candidate = File(value)
        return (if (candidate.isAbsolute) candidate else File(rootDir, value)).canonicalFile
    }

    /**
     * Splits at the first colon. For example, "core: /src/a.cpp" gives repo "core" and path
     * "src/a.cpp": the parts are trimmed and one leading slash is removed. The resolved file is
     * that path under the repo root mapped to "core".
     */
    private fun parseCoordinate(
        raw: String,
        selected: SourceAnalysisElementSnapshot,
    ): SourceCodeAnalysisFile {
        val separator = raw.indexOf(':')
        // The bounds reject a leading colon (an empty repo name) and a trailing colon (an empty
        // path), as well as input with no colon at all.
        require(separator > 0 && separator < raw.lastIndex) {
            "Expected repo:path coordinate, got '$raw'."
        }
        val repoName = raw.substring(0, separator).trim()
        val relativePath = raw.substring(separator + 1).trim().removePrefix("/")
        // The path is checked only after the leading slash is removed, so "repo:/x" is accepted as
        // "x".
        StigRepoFile.validateRelativePath(relativePath)
        // Repo names must match the keys of the snapshot's repoRoots map exactly after trimming;
        // the error lists the known names in sorted order.
        val root =
            selected.repoRoots[repoName]
                ?: throw GradleException(
                    "Unknown repo '$repoName'. Available repos: ${selected.repoRoots.keys.sorted()}"
                )
        return SourceCodeAnalysisFile(
            repoName = repoName,
            relativePath = relativePath,
            file = File(root, relativePath).toPath(),
        )
    }
}
