/*
 * Checks the STIG DSL before any pipeline stage runs. At configuration time,
 * `CheckConfigInput.from` copies the DSL and project context into a serializable snapshot held by
 * `checkInput`. At execution, `check()` builds two lists from that snapshot: filesystem path
 * checks from `buildPathChecks` and rule violations from `buildConfigErrors`. It then runs the
 * path checks, including a canonical-path containment test for files that belong to a repo whose
 * root resolved. On success it writes `markerFile`; otherwise it passes every message to the
 * problem reporter. `resolveRepoRoot` is the only place where a configured root string becomes a
 * `File`, using `settingsDir` as the base.
 */
package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.engine.config.ProvenanceBuildConfig
import ai.melrora.stig.engine.config.SoftwareUnderAnalysisConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfig
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.config.StigProjectConfigContext
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.SymbolVerificationMode
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.gradle.support.writeMarker
import ai.melrora.stig.problems.InvalidConfiguration
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.references.StigRepoFile

import java.io.File
import java.io.Serializable
import java.nio.file.FileSystems

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Validates that all user-configured file / directory paths in the STIG DSL point to
 * existing filesystem entries and reports DSL configuration issues, so that broken
 * repo checkouts, typos in paths, or missing patch files are caught before any
 * pipeline stage fails with a confusing error.
 *
 * All inputs are captured eagerly via [CheckConfigInput] during configuration so that
 * the execution phase never needs a live Project.
 */
@DisableCachingByDefault(because = "Validation-only task; <10 ms execution — caching overhead exceeds execution time.")
abstract class StigCheckConfigTask : DefaultTask(), StigProblemProducerTask {

    /**
     * All inputs extracted from the DSL during configuration.
     * Captured eagerly so the execution phase never touches a live Project.
     */
    data class CheckConfigInput(
        val referencedRepoNames: Set<String>,
        val repoImplementationRoots: Map<String, String>,
        val settingsDir: File,
        val topicsFile: StigRepoFile?,
        val interfacePointsAnnotationFile: StigRepoFile?,
        val interfacePointLocation: StigRepoFile?,
        val patchFiles: List<PatchFileRef>,
        // DSL-resolved analysis config (all fallbacks applied)
        val sourceCodeAnalysis: SourceCodeAnalysisConfig,
        val nativeBuildConfigured: Boolean,
        val compilationUnitIncludeCount: Int,
        val softwareUnderAnalysisRequiresIncludes: Boolean,
        val interfacePointMode: InterfacePointMode,
        val hasEntryPoints: Boolean,
        val hasSources: Boolean,
        val hasSinks: Boolean,
        val symbolVerificationMode: SymbolVerificationMode,
        val useStubHeaders: Boolean,
        val stubIQuotePaths: List<String>,
        val provenanceBuildIncludes: List<String>,
        val provenanceBuildExcludes: List<String>,
        val compilationUnitStubSources: List<String>
    ) : Serializable {

        companion object {
            /**
             * With a null context no repo roots are collected, so later repo-root and containment
             * checks are skipped, and `settingsDir` falls back to `File(".")`, which is the
             * process working directory.
             */
            internal fun from(extension: StigExtension, context: StigProjectConfigContext?): CheckConfigInput {
                val elem = extension.elementConfig

                // Resolved analyzer-input DSL blocks
                val resolvedAnalyzerInput = extension.resolveAnalyzerInputDsl()
                // The resolved interface points supply both the two file fields (`topicsFile`,
                // annotation file) and the mode, entry, source and sink flags used by
                // `buildConfigErrors`.
                val resolvedIfDsl = resolvedAnalyzerInput.interfacePoints

                val topicsFile = resolvedIfDsl.topicsFile
                val annotationFile = resolvedIfDsl.interfacePointsAnnotationFile

                // Collect referenced repo names (for error labelling)
                val referencedRepos = mutableSetOf<String>()
                // Referenced repos come only from the topics file, the annotation file and the
                // element group's `sourceProfile`. A set is used, so a repo named twice is checked
                // once.
                topicsFile?.let { referencedRepos.add(it.repoName) }
                annotationFile?.let { referencedRepos.add(it.repoName) }
                // The group name is trimmed before the lookup; a null element, group name or group
                // adds no repo.
                elem?.groupName?.trim()?.let { gn ->
                    context?.groupsByName?.get(gn)?.sourceProfile?.let { referencedRepos.add(it) }
                }

                // Collect repo implementation roots for containment checks
                val repoImplRoots = mutableMapOf<String, String>()
                // A root is recorded only when the repo exists in `reposByName` and has a non-null
                // `implementationRoot`. Any other referenced repo gets no entry, so
                // `resolveRepoRoot` later returns null for it and its files skip the containment
                // test.
                if (context != null) {
                    for (name in referencedRepos) {
                        context.reposByName[name]?.implementationRoot?.let { repoImplRoots[name] = it }
                    }
                    // Also pick up the interfacePointLocation repo name if available
                    elem?.interfacePointLocation?.repoName?.let { rn ->
                        if (!repoImplRoots.containsKey(rn)) {
                            // This repo is added to the roots map but not to `referencedRepos`, so
                            // its root directory check is created in step 4 of `buildPathChecks`,
                            // not in step 1.
                            context.reposByName[rn]?.implementationRoot?.let { repoImplRoots[rn] = it }
                        }
                    }
                }

                val sca: SourceCodeAnalysisConfig = extension.resolveSourceCodeAnalysis()
                val provenanceConfig: ProvenanceBuildConfig = extension.resolveProvenanceBuildConfig()
                val swua: SoftwareUnderAnalysisConfig = extension.resolveSoftwareUnderAnalysisConfig()
                val stubsConfig = extension.resolveStubsConfig()
                // Stubs count as active only when a stubs config exists and `enabled` is true.
                // Disabled stubs contribute no `-iquote` paths and no stub sources, so none of
                // those paths are validated.
                val activeStubs = stubsConfig?.takeIf { it.enabled }
                val svConfig = resolvedAnalyzerInput.symbolVerification
                // `compilationUnitIncludeCount` sums `includes` and `targetSourceTrees`, treating
                // null as empty; 2 includes and 1 source tree give 3. `requireExplicitIncludes`
                // counts only when it is exactly true, and a native build counts as configured
                // whenever a Bazel config resolves.
                return CheckConfigInput(
                    referencedRepoNames = referencedRepos,
                    repoImplementationRoots = repoImplRoots,
                    settingsDir = context?.settingsDir ?: File("."),
                    topicsFile = topicsFile,
                    interfacePointsAnnotationFile = annotationFile,
                    interfacePointLocation = elem?.interfacePointLocation,
                    patchFiles = elem?.patches?.map { PatchFileRef(it.file, it.replaceFromFile) } ?: emptyList(),
                    // DSL-resolved analysis config
                    sourceCodeAnalysis = sca,
                    nativeBuildConfigured = extension.resolveBazelConfig() != null,
                    compilationUnitIncludeCount = (swua.includes ?: emptyList()).size +
                        (swua.targetSourceTrees ?: emptyList()).size,
                    softwareUnderAnalysisRequiresIncludes = swua.requireExplicitIncludes == true,
                    interfacePointMode = resolvedIfDsl.mode,
                    hasEntryPoints = resolvedIfDsl.entryPoints.isNotEmpty(),
                    hasSources = resolvedIfDsl.sources.isNotEmpty(),
                    hasSinks = resolvedIfDsl.sinks.isNotEmpty(),
                    // DSL-configured options
                    symbolVerificationMode = svConfig.mode,
                    useStubHeaders = activeStubs != null,
                    stubIQuotePaths = activeStubs?.iQuotePaths ?: emptyList(),
                    provenanceBuildIncludes = provenanceConfig.includes ?: emptyList(),
                    provenanceBuildExcludes = provenanceConfig.excludes ?: emptyList(),
                    compilationUnitStubSources = activeStubs?.stubSourceFiles ?: emptyList()
                )
            }
        }
    }

    /** Serializable reference to a patch file and its optional replace-from file. */
    data class PatchFileRef(
        val file: File,
        val replaceFromFile: File? = null
    ) : Serializable

    /** Whether the path must point to a regular file or a directory. */
    enum class PathKind { FILE, DIRECTORY }

    /**
     * One pending filesystem assertion; `label` prefixes every error message produced for this
     * path.
     */
    private data class PathCheck(
        val label: String,
        val file: File,
        val kind: PathKind,
        /** Non-null when the [file] must reside under this implementation root. */
        val repoRoot: File? = null
    )

    @get:Input
    abstract val checkInput: Property<CheckConfigInput>

    /**
     * Prefixes every log line and problem context; with the empty default a message reads ": no
     * paths to validate…".
     */
    @get:Input
    abstract val modulePath: Property<String>

    /**
     * Written only on success, so its presence means the last run found no errors.
     */
    @get:OutputFile
    abstract val markerFile: RegularFileProperty

    init {
        modulePath.convention("")
        // The inputs hold paths, not the state of the files on disk, so the task is never
        // considered up to date and reruns each build.
        outputs.upToDateWhen { false }
    }

    @TaskAction
    fun check() {
        val input = checkInput.get()
        val mod = modulePath.get()
        val stigReporter = getStigReporter()
        // The reporter writes to `problemsFile` but is used only on the failure path at the end.
        val reporter = GradleStigProblemReporter(mod, "stigCheckConfig", logger, problemsFile.get().asFile, null, stigReporter)

        val checks = buildPathChecks(input)
        val configErrors = buildConfigErrors(input)
        // With nothing to check, a marker with 0 checks is written at once.
        if (checks.isEmpty() && configErrors.isEmpty()) {
            getStigReporter().lifecycle(StigLogEvent.PROGRESS, "✓ $mod: no paths to validate, no DSL issues")
            writeMarker(markerFile, "status" to "ok", "checks" to 0)
            return
        }

        // Config errors go first, so they lead the failure list, followed by path errors in the
        // order `buildPathChecks` produced them.
        val errors = mutableListOf<String>()
        errors += configErrors
        for (check in checks) {
            val label = check.label
            val f = check.file
            val kind = check.kind
            val repoRoot = check.repoRoot
            // A missing path yields one error and skips the remaining tests. Without `continue`,
            // `isFile` would also be false for a missing file and add a wrong "found a directory"
            // error.
            if (!f.exists()) {
                errors += "$label: does not exist: ${f.absolutePath}"
                continue
            }
            // A kind mismatch does not stop the containment test, so one path can produce two
            // errors.
            when (kind) {
                PathKind.FILE -> if (!f.isFile) errors += "$label: expected a file but found a directory: ${f.absolutePath}"
                PathKind.DIRECTORY -> if (!f.isDirectory) errors += "$label: expected a directory but found a file: ${f.absolutePath}"
            }
            // Validate the resolved (canonical) path stays under the repo root –
            // guards against symlinks or `..` segments that escape the repo boundary.
            if (repoRoot != null) {
                // The separator is appended so a sibling with a shared prefix is rejected. For
                // example, root `/work/repo` gives prefix `/work/repo/`, which rejects
                // `/work/repo2/x`.
                val canonicalRoot = repoRoot.canonicalPath + File.separator
                val canonicalFile = f.canonicalPath
                // The equality test accepts a path that resolves to the root itself, which lacks
                // the trailing separator.
                if (!canonicalFile.startsWith(canonicalRoot) && canonicalFile != repoRoot.canonicalPath) {
                    errors += "$label: resolved path escapes its repo root. " +
                        "File: $canonicalFile, repo root: ${repoRoot.canonicalPath}"
                }
            }
        }

        // On failure no marker is written; each message becomes a CRITICAL `InvalidConfiguration`
        // tagged with the module.
        if (errors.isEmpty()) {
            getStigReporter().lifecycle(StigLogEvent.PROGRESS, "✓ $mod: all ${checks.size} configured path(s) validated, no DSL issues")
            writeMarker(markerFile, "status" to "ok", "checks" to checks.size)
        } else {
            reporter.failAll(
                errors.map { InvalidConfiguration(it, ProblemSeverity.CRITICAL, "Module: $mod") }
            )
        }
    }

    /**
     * `effectiveRepoRoots` holds only repos whose root resolved; files in other repos get a null
     * `repoRoot`, so only existence and kind are checked for them.
     */
    private fun buildPathChecks(input: CheckConfigInput): List<PathCheck> {
        val result = mutableListOf<PathCheck>()

        // 1. Repo implementation roots — track repoName → root mapping for containment checks.
        val effectiveRepoRoots = mutableMapOf<String, File>()
        // Each referenced repo with a resolvable root gets a DIRECTORY check, and its root is
        // registered for the file checks in steps 2 and 3.
        for (repoName in input.referencedRepoNames) {
            val root = resolveRepoRoot(input, repoName)
            if (root != null) {
                effectiveRepoRoots[repoName] = root
                result += PathCheck(
                    label = "repo root '$repoName'",
                    file = root,
                    kind = PathKind.DIRECTORY
                )
            }
        }

        // 2. Topics file — validate the resolved (canonical) path stays within its repo
        input.topicsFile?.let { sf ->
            result += PathCheck(
                label = "topicsFile: $sf",
                file = sf.file,
                kind = PathKind.FILE,
                repoRoot = effectiveRepoRoots[sf.repoName]
            )
        }

        // 3. Interface points annotation file — same containment check
        input.interfacePointsAnnotationFile?.let { sf ->
            result += PathCheck(
                label = "interfacePointsAnnotationFile: $sf",
                file = sf.file,
                kind = PathKind.FILE,
                repoRoot = effectiveRepoRoots[sf.repoName]
            )
        }

        // 4. Interface point location — ensure repo root is registered for containment check
        input.interfacePointLocation?.let { sf ->
            if (sf.repoName !in effectiveRepoRoots) {
                // Repo root might not be referenced by topicsFile/annotations
                val root = resolveRepoRoot(input, sf.repoName)
                // Registering the root before creating the location check lets the location get a
                // containment test. Repos already covered in step 1 are not checked twice.
                if (root != null) {
                    effectiveRepoRoots[sf.repoName] = root
                    result += PathCheck(
                        label = "repo root '${sf.repoName}'",
                        file = root,
                        kind = PathKind.DIRECTORY
                    )
                }
            }
            // Unlike the topics and annotation files, the interface point location must be a
            // directory.
            result += PathCheck(
                label = "interfacePointLocation: $sf",
                file = sf.file,
                kind = PathKind.DIRECTORY,
                repoRoot = effectiveRepoRoots[sf.repoName]
            )
        }

        // 5. Patch files — validate both the main patch file and the optional replaceFromFile
        for (pf in input.patchFiles) {
            // Patch files carry no repo root, so only existence and kind are checked. Labels use
            // just the file name, but the error text includes the absolute path.
            result += PathCheck(label = "patch file: ${pf.file.name}", file = pf.file, kind = PathKind.FILE)
            pf.replaceFromFile?.let {
                result += PathCheck(label = "patch replaceFromFile: ${it.name}", file = it, kind = PathKind.FILE)
            }
        }

        return result
    }

    /**
     * When analysis is enabled without a native build, only that one error is returned and every
     * other rule is skipped.
     */
    private fun buildConfigErrors(input: CheckConfigInput): List<String> {
        val errors = mutableListOf<String>()
        val sca = input.sourceCodeAnalysis
        if (sca.isAnyCodeAnalysisEnabled && !input.nativeBuildConfigured) {
            // Lists the enabled analysis flags for the message. For example, complexity plus
            // cascading-failures analysis give "enableComplexityAnalysis,
            // enableCascadingFailuresAnalysis".
            val enabled = buildList {
                if (sca.enableComplexityAnalysis) add("enableComplexityAnalysis")
                if (sca.enableControlFlowAnalysis) add("enableControlFlowAnalysis")
                if (sca.enableDataAndControlFlowAnalysis) add("enableDataAndControlFlowAnalysis")
                if (sca.enableCascadingFailuresAnalysis) add("enableCascadingFailuresAnalysis")
            }
            errors += "Analysis requires a native build system but none is configured. " +
                "Enabled analyses: ${enabled.joinToString(", ")}. " +
                "Either configure nativeBuild { bazel { ... } } or disable all analyses."
            return errors
        }
        // With no analysis enabled, every later rule is skipped, including the stub path and
        // provenance pattern checks.
        if (!sca.isAnyCodeAnalysisEnabled) return errors

        // The rule fires only when includes are explicitly required and both includes and
        // `targetSourceTrees` are empty.
        if (input.softwareUnderAnalysisRequiresIncludes && input.compilationUnitIncludeCount == 0) {
            errors += "softwareUnderAnalysis requires explicit include(…) paths, but none are declared."
        }
        // Only the two named modes are accepted; any other mode yields a single unsupported-mode
        // error.
        when (input.interfacePointMode) {
            InterfacePointMode.LLVM_HARNESS_DISCOVERY -> {
                if (!input.hasEntryPoints) {
                    errors += "interfacePoints: interfacePointMode = LLVM_HARNESS_DISCOVERY but no " +
                        "entryPoint(s) declared. LLVM_HARNESS_DISCOVERY mode requires at least one " +
                        "entry point for harness symbol discovery in module.ll."
                }
            }
            InterfacePointMode.DSL_DECLARATION -> {
                if (!input.hasEntryPoints) {
                    errors += "interfacePoints: interfacePointMode = DSL_DECLARATION but no " +
                        "entryPoint(s) declared. DSL_DECLARATION mode requires at least one " +
                        "entry point for PhASAR analysis."
                }
                // Checked independently of the entry-point test, so a DSL_DECLARATION block with
                // no entry points, sources or sinks produces two errors.
                if (!input.hasSources && !input.hasSinks) {
                    errors += "interfacePoints: interfacePointMode = DSL_DECLARATION but no " +
                        "source(…) or sink(…) declarations found. DSL_DECLARATION mode requires " +
                        "explicit source/sink symbols. " +
                        "Either add source(…)/sink(…) or switch to LLVM_HARNESS_DISCOVERY."
                }
            }
            else -> errors += "interfacePoints: interfacePointMode = ${input.interfacePointMode.name} " +
                "is not supported by the analysis pipeline. Supported modes are " +
                "LLVM_HARNESS_DISCOVERY (discover from harness symbols in LLVM IR) and " +
                "DSL_DECLARATION (explicit sources/sinks). Either switch to a supported mode or " +
                "update analyzerInput { interfacePoints { ... } }."
        }

        // Under CHECK_ALL_UNDEFINED_SYMBOLS, active stubs need at least one `-iquote` path. Under
        // CHECK_REQUIRED_ANALYZER_SYMBOLS, at least one entry point, source or sink is needed.
        when (input.symbolVerificationMode) {
            SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS -> {
                if (input.useStubHeaders && input.stubIQuotePaths.isEmpty()) {
                    errors += "analyzerInput.stubs: enabled = true but no iQuotePath(...) entries are declared. " +
                        "Provide at least one stub `-iquote` directory."
                }
            }
            SymbolVerificationMode.CHECK_REQUIRED_ANALYZER_SYMBOLS -> {
                if (!input.hasEntryPoints && !input.hasSources && !input.hasSinks) {
                    errors += "analyzerInput.symbolVerification: mode = CHECK_REQUIRED_ANALYZER_SYMBOLS but no " +
                        "entryPoint, source, or sink is declared. CHECK_REQUIRED_ANALYZER_SYMBOLS mode verifies " +
                        "symbols from the run-plan which requires interface points."
                }
            }
        }

        // These `File` objects are built from the raw strings, so a relative path resolves against
        // the process working directory, not `settingsDir`.
        if (input.useStubHeaders) {
            for (path in input.stubIQuotePaths) {
                val dir = File(path)
                if (!dir.isDirectory) {
                    errors += "analyzerInput.stubs: includePath entry does not exist or is not a directory: $path"
                }
            }
        }

        // Include and exclude rules share one validator and append to the same error list, include
        // errors first.
        validateSelectionRules("provenanceBuild include", input.provenanceBuildIncludes, errors)
        validateSelectionRules("provenanceBuild exclude", input.provenanceBuildExcludes, errors)

        // Runs whether or not stubs are active, but `from` leaves this list empty when they are
        // inactive. Each entry must be an existing regular file.
        for (path in input.compilationUnitStubSources) {
            val file = File(path)
            if (!file.isFile) {
                errors += "analyzerInput.stubs: stubSource path does not exist or is not a file: $path"
            }
        }

        return errors
    }

    private fun validateSelectionRules(
        label: String,
        rules: List<String>,
        errors: MutableList<String>
    ) {
        // Each pattern is compiled only to see whether compilation throws; the compiled matcher is
        // discarded.
        for (pattern in rules) {
            // Patterns are normalised before checking: trimmed, backslashes outside a regex become
            // '/', and trailing slashes are dropped. For example, " src\gen\ " becomes "src/gen", and
            // "/" becomes empty.
            val normalized = pattern.trim().let { if (it.startsWith("regex:")) it else it.replace('\\', '/') }.trimEnd('/')
            // Patterns that become blank are skipped, so "/" or whitespace never produce an error.
            if (normalized.isBlank()) continue
            // A `regex:` prefix is compiled as a Kotlin `Regex`; patterns with glob characters go
            // through the default filesystem's glob matcher. For example, "src/[gen" fails on its
            // unclosed bracket, while plain paths pass unchecked.
            try {
                when {
                    normalized.startsWith("regex:") -> Regex(normalized.removePrefix("regex:"))
                    hasGlobSyntax(normalized) -> FileSystems.getDefault().getPathMatcher("glob:$normalized")
                    else -> Unit
                }
            } catch (exception: Exception) {
                // The message quotes the pattern as written, before trimming and slash conversion.
                errors += "$label rule is invalid: \"$pattern\" — ${exception.message}"
            }
        }
    }

    /**
     * Only opening bracket and brace characters count, so a pattern containing just `]` or `}` is
     * treated as a plain path.
     */
    private fun hasGlobSyntax(pattern: String): Boolean = pattern.any { ch ->
        ch == '*' || ch == '?' || ch == '[' || ch == '{'
    }

    /**
     * Declared as an output so Gradle tracks the file the problem reporter writes to.
     */
    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty
    /**
     * Keeps the default behaviour from `StigProblemProducerTask`.
     */
    override fun initializeProblemOutput() = super<StigProblemProducerTask>.initializeProblemOutput()

    companion object {
        /**
         * Resolves the effective repo root for [repoName] from [CheckConfigInput.repoImplementationRoots]:
         * - If the root is absolute, use it directly; otherwise resolve relative to [CheckConfigInput.settingsDir].
         * - If the root is blank, return [CheckConfigInput.settingsDir].
         * - If no root is configured for [repoName], return `null` (skip containment check).
         */
        private fun resolveRepoRoot(input: CheckConfigInput, repoName: String): File? {
            // No configured root means no containment check.
            val root = input.repoImplementationRoots[repoName] ?: return null
            // The root string is trimmed first. For example, " ../core " with `settingsDir` `/ws`
            // becomes `/ws/../core`, which the containment test later canonicalises to `/core`.
            val trimmed = root.trim()
            if (trimmed.isBlank()) return input.settingsDir
            val rootFile = File(trimmed)
            return if (rootFile.isAbsolute) rootFile else File(input.settingsDir, trimmed)
        }
    }
}
