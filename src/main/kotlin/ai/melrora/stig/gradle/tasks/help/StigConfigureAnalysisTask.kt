/*
 * Configures source-code analysis for one STIG element: the task picks an element from a JSON list
 * of element snapshots, lays command-line overrides over the configured values, and passes both to
 * StigEngine.initSourceCodeAnalysis, then reports what the engine created, overwrote or kept.
 * snapshotSourceCodeAnalysisElements builds that JSON. For every project with a stig element it
 * resolves repositories, sources, header, transforms and depth into the same
 * SourceAnalysisElementSnapshot type that the task decodes, so the two sides must stay in step.
 * Before the engine runs, the task needs a non-blank element directory, exactly one matching
 * snapshot and an existing compile_commands.json. It also needs the authoritative proposal file
 * whenever that file is configured.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.InitSourceCodeAnalysisConfigurationRequest
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisAuthoritativeInventory
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisCompileValidation
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisFile
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisInputs
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.metamodels.highway.ASIL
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
import ai.melrora.stig.gradle.dsl.ResolvedAnalyzerExecutionConfig
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.support.sourceCodeAnalysisActivityFiles
import org.gradle.api.Project

/**
 * Writes the selected element's source-code-analysis configuration.
 */
@DisableCachingByDefault(because = "Explicitly edits Gradle configuration; --preview writes only build candidates.")
abstract class StigConfigureAnalysisTask : DefaultTask() {

    /**
     * Marked Internal, so it takes no part in up-to-date checks. It is canonicalized at execution
     * and is the base for a relative elementDir or compileCommandsFile.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Blank by convention; resolveSelectedDir rejects a blank value, so the task fails unless this
     * is bound to an element directory.
     */
    @get:Input
    abstract val elementDir: Property<String>

    /**
     * This and the string overrides below default to blank, which means "not given".
     * writeConfiguration trims them and passes null for blank, so the engine falls back to the
     * configured value.
     */
    @get:Input @get:Optional
    abstract val nativeTarget: Property<String>

    /**
     * Plain class name, passed through trimmed; unlike the header and root options it is not a
     * repo:path coordinate.
     */
    @get:Input @get:Optional
    abstract val implementationClass: Property<String>

    @get:Input @get:Optional
    abstract val implementationNamespace: Property<String>

    /**
     * Given as repo:path and resolved by parseCoordinate against the selected element's repository
     * roots.
     */
    @get:Input @get:Optional
    abstract val implementationHeader: Property<String>

    /**
     * Also a repo:path coordinate. The engine receives it as the logical activity directory that
     * source selection and coverage diagnostics work from.
     */
    @get:Input @get:Optional
    abstract val activitySourceRoot: Property<String>

    @get:Input
    @get:Option(
        option = "analysisSource",
        description = "Optional, repeatable exact override (repo:path). When both source options are omitted, reuses configured target source trees or selects nativeTarget actions under activitySourceRoot.",
    )
    /**
     * Each entry must be a repo:path coordinate. An empty list is sent as null, and a non-empty
     * list also lets the task go on despite the snapshot's configurationProblems.
     */
    abstract val analysisSources: ListProperty<String>

    @get:Input
    @get:Option(
        option = "analysisSourceTree",
        description = "Optional, repeatable repo:path tree. Selects only compile actions owned by nativeTarget whose logical source path is beneath the tree; may be combined with exact --analysisSource values.",
    )
    /**
     * Parsed like analysisSources; either list being non-empty counts as explicit source selection
     * in writeConfiguration.
     */
    abstract val analysisSourceTrees: ListProperty<String>

    /**
     * Coordinate parsed only when non-blank; a bad coordinate fails before the engine is called.
     */
    @get:Input @get:Optional
    abstract val topicsFile: Property<String>

    @get:Input @get:Optional
    abstract val interfacePointsAnnotationFile: Property<String>

    /**
     * Has no convention, so isPresent is true only after the option sets it; that keeps
     * hasInputOverrides and getOrNull accurate.
     */
    @get:Input @get:Optional
    abstract val analysisDepth: Property<AnalysisDepth>

    /**
     * Like analysisDepth, it is absent unless given and reaches the engine as null in that case.
     */
    @get:Input @get:Optional
    abstract val lifecycleProfile: Property<SourceCodeAnalysisLifecycleProfile>

    /**
     * Defaults to false. It is forwarded to the engine and switches the reported wording to "would
     * create", "would overwrite" and "would-be-required".
     */
    @get:Input
    abstract val preview: Property<Boolean>

    /**
     * Has no convention, so writeConfiguration fails at get() if the build does not set it.
     */
    @get:Input
    abstract val stigVersion: Property<String>

    /**
     * Optional; null reaches the engine request when unset.
     */
    @get:Input @get:Optional
    abstract val elementAsil: Property<ASIL>

    /**
     * Blank means resolveCompileCommandsFile uses the snapshot's default P1 extraction path.
     */
    @get:Input @get:Optional
    abstract val compileCommandsFile: Property<String>

    /** JSON list of element snapshots; the one whose project directory matches [elementDir] is selected. */
    @get:Input
    abstract val elementConfigurationsJson: Property<String>

    /** Proposal written by the selected element's stigDeriveAnalysisConfiguration task. */
    @get:InputFile @get:Optional @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeProposalFile: RegularFileProperty

    /**
     * Its presence alone decides whether an authoritative inventory is built; once it is set, the
     * index file, bitcode directory and workspace root become mandatory.
     */
    @get:InputFile @get:Optional @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryModuleLlFile: RegularFileProperty

    /**
     * Only read when the module file is set; it is missing then, writeConfiguration throws.
     */
    @get:InputFile @get:Optional @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryIndexFile: RegularFileProperty

    /**
     * Same rule as the index file: it is required only together with the module file.
     */
    @get:InputDirectory @get:Optional @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val authoritativeInventoryBitcodeDir: DirectoryProperty

    /**
     * Read with get() when the module file is present; it has no convention, so an unset value
     * fails at that point.
     */
    @get:Input @get:Optional
    abstract val authoritativeInventoryWorkspaceRoot: Property<String>

    /**
     * The option setters only store the raw text. Trimming, blank checks and coordinate parsing
     * happen later in writeConfiguration.
     */
    @Option(
        option = "nativeTarget",
        description = "Conditionally required. Native target label; reuses the configured target when omitted.",
    )
    fun optNativeTarget(raw: String) { nativeTarget.set(raw) }

    @Option(
        option = "implementationClass",
        description = "Conditionally required. C++ implementation class; reuses implementationClassName when omitted.",
    )
    fun optImplementationClass(raw: String) { implementationClass.set(raw) }

    @Option(
        option = "implementationNamespace",
        description = "Conditionally required. C++ namespace; reuses implementationNamespace when omitted.",
    )
    fun optImplementationNamespace(raw: String) { implementationNamespace.set(raw) }

    @Option(
        option = "implementationHeader",
        description = "Optional repo:path override. Defaults to <implementationDir>/<moduleName>_activity.h in the owning repository.",
    )
    fun optImplementationHeader(raw: String) { implementationHeader.set(raw) }

    @Option(
        option = "activitySourceRoot",
        description = "Conditionally required. Logical native activity directory as repo:path; reuses element configuration.",
    )
    fun optActivitySourceRoot(raw: String) { activitySourceRoot.set(raw) }

    @Option(
        option = "topicsFile",
        description = "Conditionally required. Topics metadata coordinate repo:path; reuses interfacePoints.topicsFile.",
    )
    fun optTopicsFile(raw: String) { topicsFile.set(raw) }

    @Option(
        option = "interfacePointsAnnotationFile",
        description = "Required for LEAF/BOTH, optional for GROUP. Coordinate repo:path; reuses the configured file.",
    )
    fun optInterfacePointsAnnotationFile(raw: String) {
        interfacePointsAnnotationFile.set(raw)
    }

    @Option(
        option = "analysisDepth",
        description = "Optional. Marker depth GROUP, LEAF, or BOTH. Reuses enabled analyzerExecution modes; default LEAF.",
    )
    /**
     * Parsed as soon as the option is applied, so an unknown depth fails before the action runs.
     */
    fun optAnalysisDepth(raw: String) {
        analysisDepth.set(AnalysisDepth.parse(raw))
    }

    @Option(
        option = "lifecycleProfile",
        description = "Optional. Values: EXECUTE_INIT_THEN_EXPLICIT_CYCLE or EXPLICIT_CYCLE_ONLY. Default EXECUTE_INIT_THEN_EXPLICIT_CYCLE.",
    )
    /**
     * Like analysisDepth, an invalid profile is rejected while the options are parsed.
     */
    fun optLifecycleProfile(raw: String) {
        lifecycleProfile.set(SourceCodeAnalysisLifecycleProfile.parse(raw))
    }

    @Option(
        option = "preview",
        description = "Write configuration candidates and review findings under build/ without editing project sources.",
    )
    /**
     * Takes no value; the flag's presence sets preview to true.
     */
    fun enablePreview() = preview.set(true)

    /** True when any command-line option overrides the configured inputs. */
    @get:Internal
    val hasInputOverrides: Boolean
        get() = listOf(
            nativeTarget,
            implementationClass,
            implementationNamespace,
            implementationHeader,
            activitySourceRoot,
            topicsFile,
            interfacePointsAnnotationFile,
            compileCommandsFile,
        ).any { it.get().isNotBlank() } ||
            analysisSources.get().isNotEmpty() ||
            analysisSourceTrees.get().isNotEmpty() ||
            analysisDepth.isPresent ||
            lifecycleProfile.isPresent

    /**
     * Counted among the overrides in hasInputOverrides; its value is resolved and checked by
     * resolveCompileCommandsFile.
     */
    @Option(
        option = "compileCommandsFile",
        description = "Optional path to compile_commands.json. Defaults to the selected element's P1 extraction output.",
    )
    fun optCompileCommandsFile(raw: String) { compileCommandsFile.set(raw) }

    /**
     * These conventions let get() succeed on every overridable property, which hasInputOverrides
     * relies on. With the "[]" JSON, no element can match, so selection fails with a
     * GradleException unless snapshots are supplied.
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
        preview.convention(false)
        compileCommandsFile.convention("")
        elementConfigurationsJson.convention("[]")
    }

    /**
     * The action runs in order: select the snapshot, check that configuration can be reused, build
     * the override inputs, call the engine once, then log files, review state, manual steps,
     * diagnostics and a summary.
     */
    @TaskAction
    fun writeConfiguration() {
        val events = stigReporter
        events.lifecycle(StigLogEvent.START)
        // Canonical form makes the comparison with the snapshots' canonical projectDir values
        // exact, even with symlinks or "..".
        val root = projectRoot.get().asFile.canonicalFile
        // A relative elementDir such as "elements/brake" with root /ws becomes /ws/elements/brake.
        val selectedDir = resolveSelectedDir(root, elementDir.get())
        // singleOrNull returns null both when no snapshot matches and when two snapshots share the
        // directory; either case raises the "must select one" error.
        val selected = jacksonObjectMapper()
            .readValue(
                elementConfigurationsJson.get(),
                object : TypeReference<List<SourceAnalysisElementSnapshot>>() {},
            )
            .singleOrNull { File(it.projectDir).canonicalFile == selectedDir }
            ?: throw GradleException("$path must select one existing STIG element project; no element uses ${selectedDir.path}")
        // Explicit sources replace the configured selection, which is why they may bypass
        // configuration problems that come from that selection.
        val selectingExplicitSources = analysisSources.get().isNotEmpty() ||
            analysisSourceTrees.get().isNotEmpty()
        // configurationProblems lists configured sources that could not be mapped to a repo.
        // Reusing them would silently drop sources, so the task stops unless the caller names
        // sources directly.
        if (selected.configurationProblems.isNotEmpty() && !selectingExplicitSources) {
            throw GradleException(
                "Cannot reuse the selected element's source-code-analysis configuration:\n  " +
                    selected.configurationProblems.joinToString("\n  "),
            )
        }
        // These are the build's configured values; the engine receives them separately from the
        // override inputs built next.
        val configured = selected.configured.toEngineInputs()
        // Override inputs: each blank option becomes null and each empty list becomes null, so
        // only what was actually given overrides configuration. Coordinates are parsed here, so an
        // unknown repo fails before any file is written.
        val options = SourceCodeAnalysisInputs(
            nativeTarget = nativeTarget.get().trim().takeIf(String::isNotBlank),
            implementationClassName = implementationClass.get().trim().takeIf(String::isNotBlank),
            implementationNamespace = implementationNamespace.get().trim().takeIf(String::isNotBlank),
            implementationHeader = implementationHeader.get().trim().takeIf(String::isNotBlank)
                ?.let { parseCoordinate(it, selected) },
            activitySourceRoot = activitySourceRoot.get().trim().takeIf(String::isNotBlank)
                ?.let { parseCoordinate(it, selected) },
            analysisSources = analysisSources.get().map { parseCoordinate(it, selected) }
                .takeIf(List<SourceCodeAnalysisFile>::isNotEmpty),
            analysisSourceTrees =
                analysisSourceTrees.get().map { parseCoordinate(it, selected) }
                    .takeIf(List<SourceCodeAnalysisFile>::isNotEmpty),
            topicsFile = topicsFile.get().trim().takeIf(String::isNotBlank)
                ?.let { parseCoordinate(it, selected) },
            interfacePointsAnnotationFile =
                interfacePointsAnnotationFile.get().trim().takeIf(String::isNotBlank)
                    ?.let { parseCoordinate(it, selected) },
            analysisDepth = analysisDepth.getOrNull(),
            lifecycleProfile = lifecycleProfile.getOrNull(),
        )
        // The engine call both decides and writes (or, in preview, only reports) the
        // configuration. resolveCompileCommandsFile and the proposal and inventory checks inside
        // the request run before the call and can throw first.
        val result = StigEngine.initSourceCodeAnalysis(
            InitSourceCodeAnalysisConfigurationRequest(
                rootDir = root.toPath(),
                selectedElementDir = selectedDir.toPath(),
                stigVersion = stigVersion.get(),
                elementProjectPath = selected.projectPath,
                elementBuildFile = File(selected.buildFile).toPath(),
                elementAsil = elementAsil.getOrNull(),
                inputs = configured,
                sourceCodeAnalysisInputs = options,
                compileValidation = SourceCodeAnalysisCompileValidation(
                    compileCommandsFile = resolveCompileCommandsFile(root, selected),
                    quoteIncludePaths =
                        selected.validationQuoteIncludePaths.map { File(it).toPath() },
                    boundaryAdditionalSourceFiles =
                        selected.boundaryAdditionalSourceFiles.map { File(it).toPath() },
                    activeTransforms = selected.activeTransforms,
                ),
                bitcodeTransformRegistry = selected.bitcodeTransformRegistry,
                authoritativeProposal = authoritativeProposalFile.getOrNull()?.asFile?.let { file ->
                    if (!file.isFile) {
                        // A configured but absent proposal is an error rather than being treated
                        // as no proposal, because the derive task is expected to have produced it.
                        throw GradleException(
                            "Authoritative source-code-analysis proposal is missing: ${file.path}. " +
                                "Run the selected element's stigDeriveAnalysisConfiguration task first.",
                        )
                    }
                    // Decoded with the same Jackson Kotlin mapper used for the snapshots.
                    jacksonObjectMapper().readValue(file, SourceCodeAnalysisConfigurationProposal::class.java)
                },
                authoritativeInventory = authoritativeInventoryModuleLlFile.getOrNull()?.asFile?.let { moduleLlFile ->
                    val indexFile = authoritativeInventoryIndexFile.getOrNull()?.asFile
                        ?: throw GradleException("Authoritative inventory index is not configured.")
                    // The index and bitcode directory checks happen only after the module file is
                    // known to be set.
                    val bitcodeDirectory = authoritativeInventoryBitcodeDir.getOrNull()?.asFile
                        ?: throw GradleException("Authoritative inventory bitcode directory is not configured.")
                    // The workspace root is taken as given and not canonicalized, unlike most
                    // other paths here.
                    SourceCodeAnalysisAuthoritativeInventory(
                        workspaceRoot = File(authoritativeInventoryWorkspaceRoot.get()).toPath(),
                        moduleLlFile = moduleLlFile.toPath(),
                        indexFile = indexFile.toPath(),
                        bitcodeDirectory = bitcodeDirectory.toPath(),
                    )
                },
                preview = preview.get(),
            ),
        )
        // Read once and reused for every message below.
        val previewMode = preview.get()
        // Created files come first, then overwritten, then skipped. The when checks created before
        // overwritten, so a path in both lists is labelled with the created wording.
        result.createdFiles
            .plus(result.overwrittenFiles)
            .plus(result.skippedFiles)
            .forEach { file ->
                val action = when (file) {
                    in result.createdFiles -> if (previewMode) "would create" else "created"
                    in result.overwrittenFiles -> if (previewMode) "would overwrite" else "overwrote"
                    else -> "kept existing"
                }
                // One ARTIFACT event per file, keyed by action and path.
                events.lifecycle(StigLogEvent.ARTIFACT, "action" to action, "path" to file.toString())
            }
        // Reports the engine's decisions for the element configuration and the shared transform
        // registry.
        events.lifecycle(
            StigLogEvent.PROGRESS,
            "configuration" to result.configurationDecision,
            "sharedTransformRegistry" to result.sharedTransformRegistryDecision,
        )
        // Any model needing review raises a high-severity warning that points at the structured
        // review file.
        if (result.reviewActionCount > 0) {
            events.warn(
                StigLogEvent.WARNING,
                "severity" to "high",
                "review" to if (previewMode) "would-be-required" else "required",
                "models" to result.reviewActionCount,
                "structuredReview" to result.reviewFile.toString(),
            )
        } else if (previewMode) {
            // In preview with nothing to review, the review file is still reported as a progress
            // event.
            events.lifecycle(
                StigLogEvent.PROGRESS,
                "modelActions" to 0,
                "previewReview" to result.reviewFile.toString(),
            )
        } else {
            // A real run with nothing to review reports the review file as the result artifact.
            events.lifecycle(
                StigLogEvent.ARTIFACT,
                "kind" to "sourceCodeAnalysisConfigurationResult",
                "path" to result.reviewFile.toString(),
            )
        }
        // The review file is pointed out in every outcome.
        events.lifecycle(
            StigLogEvent.PROGRESS,
            "Use `\$stig:source-analysis` to review {}.",
            result.reviewFile,
        )
        // When the engine could not apply the configuration itself, the DSL text to paste into the
        // element block is printed.
        if (result.configurationRequiresManualApplication) {
            events.lifecycle(
                StigLogEvent.PROGRESS,
                "apply the following inside `stig { element { ... } }` and review it:\n{}",
                result.manualConfiguration,
            )
        }
        // Annotation diagnostics are only informational here and are logged at lifecycle level.
        if (result.annotationDiagnostics.isNotEmpty()) {
            events.lifecycle(
                StigLogEvent.PROGRESS,
                "reported {} annotation diagnostic(s):\n  {}",
                result.annotationDiagnostics.size,
                result.annotationDiagnostics.joinToString("\n  "),
            )
        }
        // Source diagnostics warn that the chosen analysisSource set leaves some .cpp files under
        // activitySourceRoot uncovered.
        if (result.sourceDiagnostics.isNotEmpty()) {
            events.warn(
                StigLogEvent.WARNING,
                "selected analysisSource does not cover every .cpp file under activitySourceRoot:\n  {}",
                result.sourceDiagnostics.joinToString("\n  "),
            )
        }
        // Any provisional transform or pending manual application marks the result as exploratory;
        // only a clean reconciliation says it is ready for P5/P6/P7 verification.
        events.lifecycle(
            StigLogEvent.SUMMARY,
            "created" to result.createdFiles.size,
            "overwritten" to result.overwrittenFiles.size,
            "skipped" to result.skippedFiles.size,
            "provisionalTransforms" to result.provisionalTransformCount,
            "result" to if (
                result.provisionalTransformCount != 0 ||
                result.configurationRequiresManualApplication
            ) {
                "P6/P7 enabled for exploratory analysis"
            } else {
                "source-code-analysis reconciliation ready for P5/P6/P7 verification"
            },
        )
    }

    /**
     * Example: "--compileCommandsFile out/cc.json" with root /ws gives /ws/out/cc.json. An
     * absolute path is kept, and a blank value falls back to the snapshot's default under
     * build/stig.
     */
    private fun resolveCompileCommandsFile(root: File, selected: SourceAnalysisElementSnapshot): Path {
        val configured = compileCommandsFile.get().trim()
        val supplied = configured.takeIf(String::isNotBlank)?.let { raw ->
            val candidate = File(raw)
            if (candidate.isAbsolute) candidate else File(root, raw)
        } ?: File(selected.compileCommandsFile)
        // Canonicalized before the existence check so the error message and the engine both see
        // the resolved path.
        val commandsFile = supplied.canonicalFile
        // A missing file is fatal because the engine's initializer validation needs compile
        // commands; the message names the P1 task that produces it.
        if (!commandsFile.isFile) {
            throw GradleException(
                "Compile-resolved initializer validation requires ${commandsFile.path}. " +
                    "Generate it first with `./gradlew ${selected.projectPath}:stigAnalysisP1ExtractNativeCompileCommands`, " +
                    "or pass --compileCommandsFile <path>. P6 may remain disabled.",
            )
        }
        return commandsFile.toPath()
    }

    /**
     * Relative values resolve against the canonical project root; the result is canonical so it
     * can be compared with snapshot directories.
     */
    private fun resolveSelectedDir(root: File, raw: String): File {
        val value = raw.trim()
        require(value.isNotBlank()) { "The task must be bound to an element directory" }
        val candidate = File(value)
        return (if (candidate.isAbsolute) candidate else File(root, value)).canonicalFile
    }

    // Parses a "repo:path" coordinate against the selected element's repository roots.
    private fun parseCoordinate(raw: String, selected: SourceAnalysisElementSnapshot): SourceCodeAnalysisFile {
        // The first colon splits repo from path. "core:/src/a.cpp" gives repo "core" and path
        // "src/a.cpp" once the leading slash is removed.
        val separator = raw.indexOf(':')
        // ":src" fails because separator is 0, and "core:" fails because the colon is the last
        // character.
        require(separator > 0 && separator < raw.lastIndex) { "Expected repo:path coordinate, got '$raw'." }
        val repoName = raw.substring(0, separator).trim()
        val relativePath = raw.substring(separator + 1).trim().removePrefix("/")
        StigRepoFile.validateRelativePath(relativePath)
        // The repo name must be a key of the selected element's repoRoots; the error lists the
        // keys sorted.
        val root = selected.repoRoots[repoName]
            ?: throw GradleException("Unknown repo '$repoName'. Available repos: ${selected.repoRoots.keys.sorted()}")
        // The absolute path joins the repo root with the relative path; the repo and relative path
        // are kept for coordinates in generated configuration.
        return SourceCodeAnalysisFile(repoName, relativePath, File(root, relativePath).toPath())
    }

}

/**
 * Serializes the resolved source-code analysis inputs of every project that configures a `stig`
 * element into a JSON array.
 */
internal fun snapshotSourceCodeAnalysisElements(rootProject: Project): String {
    // Canonical root used for repo resolution and for relative implementation directories.
    val rootDir = rootProject.projectDir.canonicalFile
    // Projects without the stig extension, or whose extension has no elementConfig, are left out
    // of the array.
    val elements = rootProject.allprojects.mapNotNull { candidate ->
        val stig = candidate.extensions.findByType(StigExtension::class.java) ?: return@mapNotNull null
        val elementConfig = stig.elementConfig ?: return@mapNotNull null
        // Repo roots are canonicalized so they compare equal to canonical files below.
        val configuredRepos = stig.resolveAnalyzerRepoMap(rootProject.name, rootDir)
            .mapValues { File(it.value).canonicalPath }
        val selectedRepoRoot = stig.resolveRepoRootDir(rootDir).canonicalFile
        // The primary repo is the first configured repo whose root equals the element's repo root.
        // If none matches it is null, and relative sources, the header and the implementation root
        // cannot be resolved.
        val primaryRepoName = configuredRepos.entries.firstOrNull { File(it.value) == selectedRepoRoot }?.key

        val analyzerInput = stig.resolveAnalyzerInputDsl()
        val harnessConfig = analyzerInput.harness
        val interfacePointsConfig = analyzerInput.interfacePoints
        val softwareUnderAnalysisConfig = stig.resolveSoftwareUnderAnalysisConfig()
        // Empty lists are treated as not configured, so the snapshot carries null rather than an
        // empty selection.
        val explicitIncludes = softwareUnderAnalysisConfig.includes?.takeIf { it.isNotEmpty() }
        val explicitTargetSourceTrees = softwareUnderAnalysisConfig.targetSourceTrees?.takeIf { it.isNotEmpty() }
        // Each raw entry maps to its snapshot or to null; nulls are kept here so unresolved
        // entries can be reported.
        val explicitIncludeSnapshots = explicitIncludes?.associateWith { raw ->
            snapshotConfiguredSource(raw, primaryRepoName, configuredRepos)
        }
        // Every entry that maps to no repo becomes a configuration problem, which makes the task
        // refuse reuse unless explicit sources are passed.
        val softwareUnderAnalysisUnresolved = explicitIncludeSnapshots
            ?.filterValues { null == it }
            ?.keys
            ?.map { raw ->
                "softwareUnderAnalysis entry '$raw' cannot be mapped to a configured repo; use an explicit repo:path --analysisSource option"
            } ?: emptyList()
        // Same resolution as the includes, but for target source trees.
        val explicitTargetSourceTreeSnapshots = explicitTargetSourceTrees?.associateWith { raw ->
            snapshotConfiguredSource(raw, primaryRepoName, configuredRepos)
        }
        // The message points to --analysisSourceTree rather than --analysisSource.
        val targetSourceTreeUnresolved = explicitTargetSourceTreeSnapshots
            ?.filterValues { null == it }
            ?.keys
            ?.map { raw ->
                "softwareUnderAnalysis target source tree '$raw' cannot be mapped to a configured repo; use an explicit repo:path --analysisSourceTree option"
            } ?: emptyList()

        // Without an explicit implementationDir, the project directory relative to the root is
        // used with forward slashes, e.g. /ws/elements/brake gives "elements/brake".
        val implementationDir = elementConfig.implementationDir?.trim()?.takeIf { it.isNotBlank() }
            ?: candidate.projectDir.toRelativeString(rootDir).replace('\\', '/').trimEnd('/')
        // Supplies the header path derived from the project name and implementation directory.
        val activityFiles = sourceCodeAnalysisActivityFiles(candidate.name, implementationDir)
        // The header exists only when the primary repo resolves to a configured root.
        val implementationHeader = primaryRepoName?.let { repoName ->
            configuredRepos[repoName]?.let { repoRoot ->
                SourceAnalysisFileSnapshot(
                    repoName = repoName,
                    relativePath = activityFiles.headerRelativePath,
                    file = File(repoRoot, activityFiles.headerRelativePath).canonicalPath,
                )
            }
        }
        // The implementation source root uses the header's repo; requireNotNull holds because the
        // header was built from that same map entry.
        val implementationSourceRoot = implementationHeader?.let {
            val repoRoot = requireNotNull(configuredRepos[it.repoName])
            SourceAnalysisFileSnapshot(
                repoName = it.repoName,
                relativePath = implementationDir,
                file = File(repoRoot, implementationDir).canonicalPath,
            )
        }
        // Fallback source root: the only non-pattern source selection that resolves to a directory.
        val reportSourceRoot = stig.resolveSourceCodeSelectionConfig().includes.orEmpty().asSequence()
            .filterNot(::isPatternSelection)
            .mapNotNull { path -> snapshotConfiguredSource(path, primaryRepoName, configuredRepos) }
            .singleOrNull { File(it.file).isDirectory }
        // The implementation directory wins, so the source-selection fallback applies only when no
        // primary repo could be resolved.
        val sourceRoot = implementationSourceRoot ?: reportSourceRoot
        // Disabled stubs contribute neither include paths nor source files.
        val stubs = stig.resolveStubsConfig()?.takeIf { it.enabled }
        // Paths in the snapshot are canonical and resolved against the element project. Include
        // paths and boundary files are de-duplicated and sorted; harness includes count only when
        // the harness is enabled.
        SourceAnalysisElementSnapshot(
            projectPath = candidate.path,
            projectDir = candidate.projectDir.canonicalPath,
            buildFile = candidate.buildFile.canonicalPath,
            repoRoots = configuredRepos,
            compileCommandsFile = File(
                candidate.projectDir,
                "build/stig/stigAnalysisP1ExtractNativeCompileCommands/compile_commands.json",
            ).canonicalPath,
            validationQuoteIncludePaths = stubs?.iQuotePaths.orEmpty()
                .map { candidate.file(it).canonicalPath }
                .distinct()
                .sorted(),
            boundaryAdditionalSourceFiles = (harnessConfig.includes.takeIf { harnessConfig.enabled }.orEmpty() + stubs?.stubSourceFiles.orEmpty())
                .filter(String::isNotBlank)
                .map { candidate.file(it).canonicalPath }
                .distinct()
                .sorted(),
            activeTransforms = stig.resolveBitcodeTransformsConfig().let { transforms ->
                transforms.copy(
                    rules = transforms.rules.map { rule ->
                        rule.copy(
                            replacementSource = rule.replacementSource?.let { candidate.file(it).canonicalPath },
                            sourceFile = rule.sourceFile?.let { candidate.file(it).canonicalPath },
                        )
                    },
                )
            },
            configurationProblems =
                softwareUnderAnalysisUnresolved + targetSourceTreeUnresolved,
            bitcodeTransformRegistry = stig.resolveBitcodeTransformRegistryConfig(),
            configured = SourceCodeAnalysisInputsSnapshot(
                nativeTarget = stig.resolveBazelConfig()?.target,
                nativeCompileTargets = stig.resolveBazelConfig()?.compdbTargets.orEmpty(),
                nativeInterfaceTargets = stig.resolveBazelConfig()?.interfaceTargets.orEmpty(),
                implementationClassName = elementConfig.implementationClassName,
                implementationNamespace = elementConfig.implementationNamespace,
                activityContextType = harnessConfig.activityContextType,
                implementationHeader = implementationHeader,
                activitySourceRoot = sourceRoot,
                analysisSources = explicitIncludeSnapshots?.values?.filterNotNull(),
                analysisSourceTrees = explicitTargetSourceTreeSnapshots?.values?.filterNotNull(),
                topicsFile = interfacePointsConfig.topicsFile?.toSnapshot(),
                topicNamespace = interfacePointsConfig.topicNamespace,
                interfacePointsAnnotationFile = interfacePointsConfig.interfacePointsAnnotationFile?.toSnapshot(),
                analysisDepth = canonicalHarnessAnalysisDepth(stig.resolveAnalyzerExecutionDsl()),
                lifecycleProfile = harnessConfig.lifecycleProfile,
            ),
        )
    }
    // Serialized as a JSON array, the form that writeConfiguration decodes into a list of
    // snapshots.
    return jacksonObjectMapper().writeValueAsString(elements)
}

/**
 * Combines the modes of the enabled analyses into one depth; GROUP together with LEAF means BOTH.
 */
private fun canonicalHarnessAnalysisDepth(execution: ResolvedAnalyzerExecutionConfig): AnalysisDepth? {
    // Only enabled analyses contribute their modes; with neither enabled the list stays empty.
    val enabledModes = buildList {
        execution.dataAndControlFlowAnalysis.takeIf { it.enabled }?.let { add(it.mode) }
        execution.cascadingFailuresAnalysis.takeIf { it.enabled }?.let { add(it.mode) }
    }
    // Examples: GROUP and LEAF give BOTH; LEAF and LEAF give LEAF through distinct().single(); no
    // enabled analysis gives null, which leaves the depth unconfigured.
    return when {
        enabledModes.isEmpty() -> null
        // An explicit BOTH in either analysis wins over everything else.
        AnalysisDepth.BOTH in enabledModes -> AnalysisDepth.BOTH
        AnalysisDepth.GROUP in enabledModes && AnalysisDepth.LEAF in enabledModes -> AnalysisDepth.BOTH
        else -> enabledModes.distinct().single()
    }
}

/** True for `regex:` selections and for values containing glob characters. */
private fun isPatternSelection(value: String): Boolean =
    value.startsWith("regex:") || value.any { it in "*?[{" }

/**
 * Relative paths resolve against the primary repo; absolute paths are attributed to the configured
 * repo with the longest root that contains them.
 */
private fun snapshotConfiguredSource(
    raw: String,
    primaryRepoName: String?,
    repoRoots: Map<String, String>,
): SourceAnalysisFileSnapshot? =
    File(raw).let { file ->
        if (!file.isAbsolute) {
            // A relative path needs the primary repo. The stored relative path uses forward
            // slashes while the file is built from the raw text, and the result is null if that
            // repo has no root.
            return@let primaryRepoName?.let { repoName ->
                val repoRoot = repoRoots[repoName] ?: return@let null
                val normalized = raw.replace('\\', '/')
                SourceAnalysisFileSnapshot(repoName, normalized, File(repoRoot, raw).canonicalPath)
            }
        }
        // An absolute path is canonicalized before ownership is checked.
        val canonical = file.canonicalFile
        // Path.startsWith compares whole components, so /ws2/a.cpp is not under /ws. With roots
        // /ws and /ws/sub, /ws/sub/x.cpp goes to the longer root, giving relative path "x.cpp".
        val owner = repoRoots.entries
            .filter { canonical.toPath().startsWith(File(it.value).toPath()) }
            .maxByOrNull { it.value.length } ?: return@let null
        val ownerRoot = File(owner.value).canonicalFile
        // The relative path uses forward slashes whatever the platform separator is.
        val relativePath = ownerRoot.toPath().relativize(canonical.toPath()).toString().replace('\\', '/')
        SourceAnalysisFileSnapshot(owner.key, relativePath, canonical.path)
    }

/**
 * Converts a configured StigRepoFile into the snapshot form with its file canonicalized.
 */
private fun StigRepoFile.toSnapshot(): SourceAnalysisFileSnapshot =
    SourceAnalysisFileSnapshot(repoName, relativePath, file.canonicalPath)

