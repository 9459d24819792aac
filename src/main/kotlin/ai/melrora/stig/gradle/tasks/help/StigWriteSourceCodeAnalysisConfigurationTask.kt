/*
 * Turns command-line options and a JSON list of element snapshots into one source-code-analysis
 * request for StigEngine, then reports what the engine decided. The action picks the single
 * snapshot whose directory matches --elementDir. It combines that element's configured inputs with
 * the option overrides, a compile-commands validation bundle, and an optional authoritative
 * proposal and inventory. Options live in Gradle properties whose conventions are blank or empty,
 * so a blank value means "not given" and the engine reuses the configured value.
 * validateUpdateOptions runs first, so the update variant accepts only --dryRun. After the engine
 * returns, the action logs each file action, any review requirement, diagnostics and a summary.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.InitSourceCodeAnalysisConfigurationRequest
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisAuthoritativeInventory
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisCompileValidation
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisFile
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisInputs
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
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
 * The task declares no outputs, so Gradle never treats it as up to date and reruns the edit on
 * every invocation.
 */
@DisableCachingByDefault(
    because = "Writes reviewable source files outside build/ as an explicit edit operation.",
)
/**
 * Abstract so Gradle supplies the property implementations; every option setter below only writes
 * into these properties, and the task action reads them.
 */
abstract class StigWriteSourceCodeAnalysisConfigurationTask : DefaultTask() {

    /**
     * Internal, so it stays out of the input fingerprint; its canonical form anchors relative
     * --elementDir and --compileCommandsFile paths.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Defaults to blank; resolveSelectedDir rejects a blank value with an
     * IllegalArgumentException, so the action cannot run without it.
     */
    @get:Input
    abstract val elementDir: Property<String>

    /**
     * This and the other optional string inputs are trimmed in the action, and a blank value is
     * turned into null.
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

    @get:Input
    @get:Optional
    abstract val activitySourceRoot: Property<String>

    @get:Input
    @get:Option(
        option = "analysisSource",
        description = "Optional, repeatable exact override (repo:path). When both source options are omitted, " +
            "reuses configured target source trees or selects nativeTarget actions under activitySourceRoot.",
    )
    /**
     * Each entry must be a repo:path coordinate; an empty list becomes null, so only a non-empty
     * list overrides the configured sources.
     */
    abstract val analysisSources: ListProperty<String>

    @get:Input
    @get:Option(
        option = "analysisSourceTree",
        description = "Optional, repeatable repo:path tree. Selects only compile actions owned by nativeTarget whose " +
            "logical source path is beneath the tree; may be combined with exact --analysisSource values.",
    )
    abstract val analysisSourceTrees: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val topicsFile: Property<String>

    @get:Input
    @get:Optional
    abstract val interfacePointsAnnotationFile: Property<String>

    /**
     * This property and lifecycleProfile have no convention, so orNull yields null unless the
     * option or the build sets them.
     */
    @get:Input
    @get:Optional
    abstract val analysisDepth: Property<AnalysisDepth>

    @get:Input
    @get:Optional
    abstract val lifecycleProfile: Property<SourceCodeAnalysisLifecycleProfile>

    /**
     * Only validateUpdateOptions reads this property, and only through the flag set by optMode.
     */
    @get:Input
    abstract val mode: Property<WriteMode>

    @get:Input
    abstract val dryRun: Property<Boolean>

    @get:Input
    abstract val stigVersion: Property<String>

    /**
     * A blank value makes resolveCompileCommandsFile use the selected snapshot's
     * compileCommandsFile.
     */
    @get:Input
    @get:Optional
    abstract val compileCommandsFile: Property<String>

    /**
     * A JSON array of SourceAnalysisElementSnapshot; the "[]" default selects nothing, so the
     * action then fails with the --elementDir message.
     */
    @get:Input
    abstract val elementConfigurationsJson: Property<String>

    /**
     * When set, the file must exist as a regular file or the action throws; it is read with
     * Jackson into a SourceCodeAnalysisConfigurationProposal.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeProposalFile: RegularFileProperty

    /**
     * Setting this file turns on the inventory. The index file and bitcode directory must then
     * also be set, and the workspace root is read with get(), so it must be present as well.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryModuleLlFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryIndexFile: RegularFileProperty

    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryBitcodeDir: DirectoryProperty

    @get:Input
    @get:Optional
    abstract val authoritativeInventoryWorkspaceRoot: Property<String>

    /**
     * Set only by optElementDir. A value assigned by the build script therefore does not count as
     * supplied, which checking the property alone could not tell apart.
     */
    private var elementDirOptionSupplied: Boolean = false
    /**
     * Needed because mode always has a value through its convention, so only this flag shows that
     * --mode was passed.
     */
    private var modeOptionSupplied: Boolean = false

    /**
     * Conventions give each string property a value, so get() never fails on an unset option and
     * the blank and empty checks below work.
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
        // analysisDepth and lifecycleProfile stay unset unless supplied, so the
        // configured values are reused.
        mode.convention(WriteMode.CREATE_MISSING)
        dryRun.convention(false)
        // An empty value falls back to the selected element's compile commands file.
        compileCommandsFile.convention("")
        elementConfigurationsJson.convention("[]")
    }

    @Option(
        option = "elementDir",
        description = "Required for root stigInitSourceCodeAnalysisConfiguration. Existing consumer element " +
            "directory relative to the root project; never creates an element. Activity-scoped " +
            "stigUpdateSourceCodeAnalysisConfiguration rejects it.",
    )
    /**
     * Raises the flag before storing, so even a blank --elementDir counts as supplied for the
     * update check.
     */
    fun optElementDir(raw: String) {
        elementDirOptionSupplied = true
        elementDir.set(raw)
    }

    @Option(
        option = "nativeTarget",
        description = "Conditionally required. Native target label; reuses the configured target when omitted.",
    )
    fun optNativeTarget(raw: String) {
        nativeTarget.set(raw)
    }

    @Option(
        option = "implementationClass",
        description = "Conditionally required. C++ implementation class; reuses implementationClassName when omitted.",
    )
    fun optImplementationClass(raw: String) {
        implementationClass.set(raw)
    }

    @Option(
        option = "implementationNamespace",
        description = "Conditionally required. C++ namespace; reuses implementationNamespace when omitted.",
    )
    fun optImplementationNamespace(raw: String) {
        implementationNamespace.set(raw)
    }

    @Option(
        option = "implementationHeader",
        description = "Optional repo:path override. Defaults to <implementationDir>/<moduleName>_activity.h in the " +
            "owning repository.",
    )
    fun optImplementationHeader(raw: String) {
        implementationHeader.set(raw)
    }

    @Option(
        option = "activitySourceRoot",
        description = "Conditionally required. Logical native activity directory as repo:path; reuses element " +
            "configuration.",
    )
    fun optActivitySourceRoot(raw: String) {
        activitySourceRoot.set(raw)
    }

    @Option(
        option = "topicsFile",
        description = "Conditionally required. Topics metadata coordinate repo:path; reuses " +
            "interfacePoints.topicsFile.",
    )
    fun optTopicsFile(raw: String) {
        topicsFile.set(raw)
    }

    @Option(
        option = "interfacePointsAnnotationFile",
        description = "Required for LEAF/BOTH, optional for GROUP. Coordinate repo:path; reuses the configured file.",
    )
    fun optInterfacePointsAnnotationFile(raw: String) {
        interfacePointsAnnotationFile.set(raw)
    }

    @Option(
        option = "analysisDepth",
        description = "Optional. Marker depth GROUP, LEAF, or BOTH. Reuses enabled analyzerExecution modes; " +
            "default LEAF.",
    )
    /**
     * Parsed when the option is applied, before the task action runs.
     */
    fun optAnalysisDepth(raw: String) {
        analysisDepth.set(AnalysisDepth.parse(raw))
    }

    @Option(
        option = "lifecycleProfile",
        description = "Optional. Values: EXECUTE_INIT_THEN_EXPLICIT_CYCLE or EXPLICIT_CYCLE_ONLY. Default " +
            "EXECUTE_INIT_THEN_EXPLICIT_CYCLE.",
    )
    fun optLifecycleProfile(raw: String) {
        lifecycleProfile.set(SourceCodeAnalysisLifecycleProfile.parse(raw))
    }

    @Option(
        option = "mode",
        description = "Optional. Harness file policy CREATE_MISSING, OVERWRITE, or FAIL_IF_EXISTS. Default " +
            "CREATE_MISSING for stigInitSourceCodeAnalysisConfiguration and OVERWRITE for " +
            "stigUpdateSourceCodeAnalysisConfiguration.",
    )
    fun optMode(raw: String) {
        modeOptionSupplied = true
        mode.set(WriteMode.parse(raw))
    }

    @Option(
        option = "dryRun",
        description = "Optional. Preview every file/configuration decision without writing. Values true/false/1/0; " +
            "default false.",
    )
    fun optDryRun(raw: String) {
        dryRun.set(parseBooleanOption(raw, "--dryRun"))
    }

    @Option(
        option = "compileCommandsFile",
        description = "Optional path to compile_commands.json. Defaults to the selected element's P1 extraction " +
            "output.",
    )
    fun optCompileCommandsFile(raw: String) {
        compileCommandsFile.set(raw)
    }

    @TaskAction
    fun writeConfiguration() {
        val ev = getStigReporter()
        ev.lifecycle(StigLogEvent.START)

        // Runs before any file is read, so a misused update invocation fails before any other
        // work.
        validateUpdateOptions()

        // Canonical, so the comparison with each snapshot's canonical projectDir at the selection
        // step matches despite symlinks or "..".
        val rootDir = projectRoot.get().asFile.canonicalFile
        val selectedDir = resolveSelectedDir(rootDir, elementDir.get())
        val elementSnapshots = jacksonObjectMapper().readValue(
            elementConfigurationsJson.get(),
            object : TypeReference<List<SourceAnalysisElementSnapshot>>() {},
        )
        // Both zero matches and more than one match end in the exception. For example, two
        // snapshots whose project dirs canonicalize to the same folder also fail.
        val selected = elementSnapshots.singleOrNull { project ->
            project.projectDir.let(::File).canonicalFile == selectedDir
        } ?: throw GradleException(
            "--elementDir must select exactly one existing Gradle element project; no project uses ${selectedDir.path}",
        )
        // Any recorded configuration problem stops the run before the engine is called, and the
        // message lists every problem on its own indented line.
        if (selected.configurationProblems.isNotEmpty()) {
            throw GradleException(
                "Cannot reuse the selected element's source-code-analysis configuration:\n  " +
                    selected.configurationProblems.joinToString("\n  "),
            )
        }
        val configured = selected.configured.toEngineInputs()
        // Null in any field means "reuse configured". Strings are trimmed, and blanks and empty
        // lists become null. Each coordinate is resolved against the selected element's repoRoots,
        // so an unknown repo fails here before the engine runs.
        val cliOptions = SourceCodeAnalysisInputs(
            nativeTarget = nativeTarget.get().trim().ifBlank { null },
            implementationClassName = implementationClass.get().trim().ifBlank { null },
            implementationNamespace = implementationNamespace.get().trim().ifBlank { null },
            implementationHeader = implementationHeader.get().trim().ifBlank { null }
                ?.let { parseCoordinate(it, selected) },
            activitySourceRoot = activitySourceRoot.get().trim().ifBlank { null }?.let { parseCoordinate(it, selected) },
            analysisSources = analysisSources.get().map { parseCoordinate(it, selected) }.takeIf { it.isNotEmpty() },
            analysisSourceTrees = analysisSourceTrees.get().map { parseCoordinate(it, selected) }
                .takeIf { it.isNotEmpty() },
            topicsFile = topicsFile.get().trim().ifBlank { null }?.let { parseCoordinate(it, selected) },
            interfacePointsAnnotationFile = interfacePointsAnnotationFile.get().trim().ifBlank { null }
                ?.let { parseCoordinate(it, selected) },
            analysisDepth = analysisDepth.orNull,
            lifecycleProfile = lifecycleProfile.orNull,
        )
        // Throws if the compile commands file does not exist, so validation always gets a real
        // file.
        val compileCommands = resolveCompileCommandsFile(rootDir, selected)
        // The snapshot's path strings are wrapped as Files and converted to Paths without
        // canonicalizing.
        val validation = SourceCodeAnalysisCompileValidation(
            compileCommandsFile = compileCommands,
            quoteIncludePaths = selected.validationQuoteIncludePaths.map(::File).map { it.toPath() },
            boundaryAdditionalSourceFiles = selected.boundaryAdditionalSourceFiles.map(::File).map { it.toPath() },
            activeTransforms = selected.activeTransforms,
        )
        val proposalFile = authoritativeProposalFile.orNull?.asFile
        // The missing-file check gives a pointed message naming the task that derives the
        // proposal, instead of a Jackson read error.
        val proposal = proposalFile?.let { file ->
            if (!file.isFile) {
                throw GradleException(
                    "Authoritative source-code-analysis proposal is missing: ${file.path}. " +
                        "Run the selected element's stigDeriveSourceCodeAnalysisConfigurationProposal task first.",
                )
            }
            jacksonObjectMapper().readValue(file, SourceCodeAnalysisConfigurationProposal::class.java)
        }
        val inventoryFile = authoritativeInventoryModuleLlFile.orNull?.asFile
        // Only the module .ll file decides whether an inventory is built; the other three settings
        // are then mandatory.
        val inventory = inventoryFile?.let { moduleFile ->
            val indexFile = authoritativeInventoryIndexFile.orNull?.asFile
                ?: throw GradleException("Authoritative inventory index is not configured.")
            val bitcodeDirectory = authoritativeInventoryBitcodeDir.orNull?.asFile
                ?: throw GradleException("Authoritative inventory bitcode directory is not configured.")
            SourceCodeAnalysisAuthoritativeInventory(
                workspaceRoot = File(authoritativeInventoryWorkspaceRoot.get()).toPath(),
                moduleLlFile = moduleFile.toPath(),
                indexFile = indexFile.toPath(),
                bitcodeDirectory = bitcodeDirectory.toPath(),
            )
        }

        // dryRun is passed as preview, and the label and review wording below depend on it.
        val result = StigEngine.initSourceCodeAnalysis(
            InitSourceCodeAnalysisConfigurationRequest(
                rootDir = rootDir.toPath(),
                selectedElementDir = selectedDir.toPath(),
                stigVersion = stigVersion.get(),
                elementProjectPath = selected.projectPath,
                elementBuildFile = File(selected.buildFile).toPath(),
                inputs = configured,
                sourceCodeAnalysisInputs = cliOptions,
                compileValidation = validation,
                bitcodeTransformRegistry = selected.bitcodeTransformRegistry,
                authoritativeProposal = proposal,
                authoritativeInventory = inventory,
                preview = dryRun.get(),
            ),
        )

        (result.createdFiles + result.overwrittenFiles + result.skippedFiles).forEach { file ->
            val action = when {
                file in result.createdFiles -> if (dryRun.get()) "would create" else "created"
                file in result.overwrittenFiles -> if (dryRun.get()) "would overwrite" else "overwrote"
                else -> "kept existing"
            }
            ev.lifecycle(StigLogEvent.ARTIFACT, "action" to action, "path" to file.toString())
        }
        ev.lifecycle(
            StigLogEvent.PROGRESS,
            "configuration" to result.configurationDecision,
            "sharedTransformRegistry" to result.sharedTransformRegistryDecision,
        )
        // Exactly one of three messages: a high-severity warning when review actions exist, the
        // dry-run review path when there are none in preview, or the result file as an artifact
        // otherwise.
        if (result.reviewActionCount > 0) {
            ev.warn(
                StigLogEvent.WARNING,
                "severity" to "high",
                "review" to if (dryRun.get()) "would-be-required" else "required",
                "models" to result.reviewActionCount,
                "structuredReview" to result.reviewFile.toString(),
            )
        } else if (dryRun.get()) {
            ev.lifecycle(
                StigLogEvent.PROGRESS,
                "modelActions" to 0,
                "dryRunReview" to result.reviewFile.toString(),
            )
        } else {
            ev.lifecycle(
                StigLogEvent.ARTIFACT,
                "kind" to "sourceCodeAnalysisConfigurationResult",
                "path" to result.reviewFile.toString(),
            )
        }
        // The {} placeholder is filled with the review file argument.
        ev.lifecycle(StigLogEvent.PROGRESS, "Use `\$stig` to review {}.", result.reviewFile)
        // When the engine cannot apply the configuration itself, the snippet is printed for manual
        // copying into the stig element block.
        if (result.configurationRequiresManualApplication) {
            ev.lifecycle(
                StigLogEvent.PROGRESS,
                "apply the following inside `stig { element { ... } }` and review it:\n{}",
                result.manualConfiguration,
            )
        }
        // Annotation diagnostics are informational and logged at lifecycle level.
        if (result.annotationDiagnostics.isNotEmpty()) {
            ev.lifecycle(
                StigLogEvent.PROGRESS,
                "reported {} annotation diagnostic(s):\n  {}",
                result.annotationDiagnostics.size,
                result.annotationDiagnostics.joinToString("\n  "),
            )
        }
        // Source diagnostics are raised as a warning, since they mean the chosen sources leave
        // some .cpp files under activitySourceRoot uncovered.
        if (result.sourceDiagnostics.isNotEmpty()) {
            ev.warn(
                StigLogEvent.WARNING,
                "selected analysisSource does not cover every .cpp file under activitySourceRoot:\n  {}",
                result.sourceDiagnostics.joinToString("\n  "),
            )
        }
        // The result text reads "ready" only when the provisional transform count is zero and no
        // manual application is required. For example, one provisional transform yields the
        // exploratory text.
        ev.lifecycle(
            StigLogEvent.SUMMARY,
            "created" to result.createdFiles.size,
            "overwritten" to result.overwrittenFiles.size,
            "skipped" to result.skippedFiles.size,
            "provisionalTransforms" to result.provisionalTransformCount,
            "result" to if (
                result.provisionalTransformCount == 0 && !result.configurationRequiresManualApplication
            ) {
                "source-code-analysis reconciliation ready for P5/P6/P7 verification"
            } else {
                "P6/P7 enabled for exploratory analysis"
            },
        )
    }

    /**
     * A no-op except when this task is a StigUpdateSourceCodeAnalysisConfigurationTask. Strings
     * count as supplied when non-blank, lists when non-empty, and the two optional enums when
     * present. --elementDir and --mode count only through their flags, and --dryRun is never
     * checked.
     */
    private fun validateUpdateOptions() {
        if (this !is StigUpdateSourceCodeAnalysisConfigurationTask) {
            return
        }

        val supplied = buildList {
            if (elementDirOptionSupplied) {
                add("--elementDir")
            }
            if (nativeTarget.get().isNotBlank()) {
                add("--nativeTarget")
            }
            if (implementationClass.get().isNotBlank()) {
                add("--implementationClass")
            }
            if (implementationNamespace.get().isNotBlank()) {
                add("--implementationNamespace")
            }
            if (implementationHeader.get().isNotBlank()) {
                add("--implementationHeader")
            }
            if (activitySourceRoot.get().isNotBlank()) {
                add("--activitySourceRoot")
            }
            if (analysisSources.get().isNotEmpty()) {
                add("--analysisSource")
            }
            if (analysisSourceTrees.get().isNotEmpty()) {
                add("--analysisSourceTree")
            }
            if (topicsFile.get().isNotBlank()) {
                add("--topicsFile")
            }
            if (interfacePointsAnnotationFile.get().isNotBlank()) {
                add("--interfacePointsAnnotationFile")
            }
            if (analysisDepth.isPresent) {
                add("--analysisDepth")
            }
            if (lifecycleProfile.isPresent) {
                add("--lifecycleProfile")
            }
            if (compileCommandsFile.get().isNotBlank()) {
                add("--compileCommandsFile")
            }
            if (modeOptionSupplied) {
                add("--mode")
            }
        }

        // All offending options are reported together, separated by commas, so one rerun can
        // remove them all.
        if (supplied.isNotEmpty()) {
            throw GradleException(
                "stigUpdateSourceCodeAnalysisConfiguration selects the current Gradle element and reuses its " +
                    "existing configuration; only the operational --dryRun flag may be supplied. Remove: " +
                    supplied.joinToString(),
            )
        }
    }

    /**
     * An explicit path is trimmed and resolved against rootDir when relative. For example,
     * "build/cc.json" becomes rootDir/build/cc.json. Otherwise the snapshot's path is used as
     * given.
     */
    private fun resolveCompileCommandsFile(
        rootDir: File,
        selected: SourceAnalysisElementSnapshot,
    ): Path {
        val explicit = compileCommandsFile.get().trim()
        val file = if (explicit.isBlank()) {
            File(selected.compileCommandsFile)
        } else {
            File(explicit).let { if (it.isAbsolute) it else File(rootDir, explicit) }
        }.canonicalFile
        if (!file.isFile) {
            throw GradleException(
                "Compile-resolved initializer validation requires ${file.path}. Generate it first with " +
                    "`./gradlew ${selected.projectPath}:stigAnalysisP1ExtractNativeCompileCommands`, or pass " +
                    "--compileCommandsFile <path>. P6 may remain disabled.",
            )
        }
        return file.toPath()
    }

    private fun resolveSelectedDir(rootDir: File, raw: String): File {
        val value = raw.trim()
        // require throws IllegalArgumentException rather than GradleException, unlike the other
        // checks in this class.
        require(value.isNotBlank()) { "--elementDir is required" }
        val candidate = File(value)
        // Absolute values are used as they are; relative ones resolve under rootDir before
        // canonicalizing.
        return (if (candidate.isAbsolute) candidate else File(rootDir, value)).canonicalFile
    }

    private fun parseCoordinate(raw: String, selected: SourceAnalysisElementSnapshot): SourceCodeAnalysisFile {
        // Only the first colon splits the value, so later colons stay in the path.
        val separator = raw.indexOf(':')
        // The index rules reject an empty repo (":x") and an empty remainder ("core:"). Whitespace
        // after the colon still passes and is trimmed away only afterwards.
        require(separator > 0 && separator < raw.lastIndex) {
            "Expected repo:path coordinate, got '$raw'."
        }
        val repoName = raw.substring(0, separator).trim()
        // For example, "core:/include/a.h" gives repo "core" and relativePath "include/a.h",
        // because one leading slash is removed after trimming.
        val relativePath = raw.substring(separator + 1).trim().removePrefix("/")
        // The path is checked before the repo lookup, so a bad path fails even when the repo name
        // is also unknown.
        StigRepoFile.validateRelativePath(relativePath)
        // The error lists the repo names in sorted order, so the message is the same on every run.
        val root = selected.repoRoots[repoName] ?: throw GradleException(
            "Unknown repo '$repoName'. Available repos: ${selected.repoRoots.keys.sorted()}",
        )
        return SourceCodeAnalysisFile(
            repoName = repoName,
            relativePath = relativePath,
            file = File(root, relativePath).toPath(),
        )
    }
}
