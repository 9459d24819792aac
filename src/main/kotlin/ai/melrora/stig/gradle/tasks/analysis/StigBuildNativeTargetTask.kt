/*
 * Builds one Bazel target and then writes a SHA-256 fingerprint of the inputs of its compile
 * actions, so other tasks can tell whether the native build inputs changed. run() checks the
 * configured paths through the problem reporter and turns the element path into a Bazel label. It
 * runs `bazel build`, then asks the shared execroot coordinator service for the execroot. It then
 * runs `bazel aquery` and hashes each selected action's arguments, environment, outputs and input
 * files. The marker and fingerprint report are written only when their text differs. With
 * trackActionInputs off, Bazel is never run and a placeholder report with fingerprint "disabled"
 * is written instead.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.config.normalizeElementPath
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigBazelExecrootAccessCoordinator
import ai.melrora.stig.gradle.support.execWithSpec
import ai.melrora.stig.gradle.support.firstNonBlank
import ai.melrora.stig.problems.ExternalToolFailure
import ai.melrora.stig.problems.InvalidConfiguration
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.ServiceReference
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * Gradle caching is disabled, and the init block marks outputs as never up to date, so every run
 * reaches Bazel unless onlyIf skips it.
 */
@DisableCachingByDefault(because = "Runs Bazel build; caching belongs to Bazel.")
abstract class StigBuildNativeTargetTask : DefaultTask() {
    /**
     * Supplied by Gradle injection and used for both the `bazel build` and the `bazel aquery`
     * processes.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Used only to resolve a relative workspace directory against the project directory.
     */
    @get:Inject
    abstract val projectLayout: ProjectLayout

    /**
     * Build service looked up by the registered name; it gives the execroot that relative aquery
     * artifact paths are also looked up under.
     */
    @get:ServiceReference("stigBazelExecrootAccessCoordinator")
    abstract val bazelExecrootAccessCoordinator: Property<StigBazelExecrootAccessCoordinator>

    /**
     * Preferred workspace source: it is passed to firstNonBlank before userWorkingDir.
     */
    @get:Input
    abstract val userRepoDir: Property<String>

    @get:Input
    abstract val userWorkingDir: Property<String>

    /**
     * Element path or Bazel label; a value like "activities/aeb/x" becomes the label
     * "//activities/aeb/x:x" in run().
     */
    @get:Input
    abstract val elementDir: Property<String>

    /**
     * When false, the onlyIf check in init skips the task entirely.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val bazelBuildOptions: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val bazelStartupOptions: ListProperty<String>

    /**
     * Optional explicit label that overrides the one derived from elementDir; a missing "//" or
     * "@" prefix gets "//" added.
     */
    @get:Input
    @get:Optional
    abstract val bazelTarget: Property<String>

    /**
     * When false, run() writes placeholder outputs and skips both the build and the aquery.
     */
    @get:Input
    abstract val trackActionInputs: Property<Boolean>

    /**
     * Passed to aquery as the value of "-c"; it does not change the `bazel build` command.
     */
    @get:Input
    abstract val aqueryCompilationMode: Property<String>

    /**
     * Mnemonics kept from the aquery output; each is both part of the aquery query and the filter
     * applied to the returned actions.
     */
    @get:Input
    abstract val aqueryMnemonics: ListProperty<String>

    /**
     * Optional severity threshold passed to the problem reporter.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    /**
     * One-line text naming the target, rewritten only when that text changes.
     */
    @get:OutputFile
    abstract val markerFile: RegularFileProperty

    /**
     * Problems file fed by the reporter; run() deletes it at start so each run begins empty.
     */
    @get:OutputFile
    abstract val executionProblemsFile: RegularFileProperty

    /**
     * Pretty-printed JSON report produced by renderFingerprintReport.
     */
    @get:OutputFile
    abstract val nativeActionInputsFingerprintFile: RegularFileProperty

    init {
        // Defaults apply only when the build script sets no value; the blank-entry filters in
        // run() still apply afterwards.
        bazelBuildOptions.convention(listOf("--cxxopt=-std=gnu++17", "--host_cxxopt=-std=gnu++17"))
        bazelStartupOptions.convention(listOf("--batch_cpu_scheduling"))
        aqueryCompilationMode.convention("fastbuild")
        aqueryMnemonics.convention(listOf("CppCompile"))
        codePresent.convention(true)
        trackActionInputs.convention(true)
        // The condition is read at execution time, so a later change to codePresent is still
        // honoured.
        onlyIf("code present") { codePresent.get() }
        // Never considered up to date; the task always runs.
        outputs.upToDateWhen { false }
    }

    /**
     * A path counts as a label when it starts with "//" or "@"; a single leading "/" marks an
     * absolute filesystem path instead.
     */
    private fun isBazelLabel(path: String): Boolean {
        return path.startsWith("//") || path.startsWith("@")
    }

    /**
     * Absolute paths are kept as given; relative ones resolve against the project directory, not
     * the process working directory.
     */
    private fun resolveWorkspaceDir(path: String): File {
        val dir = File(path)
        return if (dir.isAbsolute) dir else projectLayout.projectDirectory.file(path).asFile
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigBuildNativeTarget: start")
        val tStart = System.nanoTime()
        // The marker's parent directory is created up front; writeIfChanged creates parent
        // directories again for each file.
        markerFile.get().asFile.parentFile.mkdirs()
        // The reporter appends, so a problems file left by an earlier run is removed first.
        executionProblemsFile.get().asFile.delete()

        // The project path is the task path minus ":name": ":lib:task" becomes ":lib", and a root
        // ":task" becomes "" and then ":".
        val reporter = GradleStigProblemReporter(
            projectPath = path.removeSuffix(":$name").ifEmpty { ":" },
            taskName = name,
            logger = logger,
            problemsFile = executionProblemsFile.get().asFile,
            failAt = failAt.orNull,
        )
        // Missing and whitespace-only values both become "", which the blank checks and
        // firstNonBlank treat as unset.
        val userRepoDirValue = userRepoDir.orNull?.trim().orEmpty()
        val userWorkingDirValue = userWorkingDir.orNull?.trim().orEmpty()
        logger.lifecycle("userRepoDir={}", userRepoDirValue.ifBlank { "<unset>" })
        logger.lifecycle("userWorkingDir={}", userWorkingDirValue.ifBlank { "<unset>" })

        // A blank element path is reported as a critical configuration problem before any label is
        // derived.
        val dir = elementDir.orNull?.trim().orEmpty()
        if (dir.isBlank()) {
            reporter.fail(
                InvalidConfiguration(
                    message = "stigBuildNativeTarget requires a target path.",
                    severity = ProblemSeverity.CRITICAL,
                    details = "Set -Pelement=<elementId> or -PimplementationDir=<path> (or pass --element/--implementationDir in the wrapper).",
                )
            )
        }

        // A result of "." (the workspace root itself) is rejected the same way as a blank one.
        val normalized = normalizeElementPath(dir)
        if (normalized.isBlank() || normalized == ".") {
            reporter.fail(
                InvalidConfiguration(
                    message = "stigBuildNativeTarget needs a relative element path.",
                    severity = ProblemSeverity.CRITICAL,
                    details =
                        "Expected a path like 'activities/aeb/activation_decision_activity'. Run from a target directory or pass --element/--implementationDir (got '$dir').",
                )
            )
        }
        val explicitTarget = bazelTarget.orNull?.trim()?.takeIf { it.isNotBlank() }
        // Paths that are already labels are kept as they are; plain paths get "//" in front, so
        // "a/b" becomes "//a/b".
        val bazelPkg = if (isBazelLabel(normalized)) normalized else "//$normalized"
        val target =
            explicitTarget?.let { raw ->
                if (raw.startsWith("//") || raw.startsWith("@")) raw else "//$raw"
            } ?: if (bazelPkg.contains(":")) {
                bazelPkg
            } else {
                val targetName = bazelPkg.substringAfterLast("/")
                "$bazelPkg:$targetName"
            }
        // The check runs after the label is derived, but only plain paths starting with "/" are
        // refused; "//…" labels pass.
        if (!isBazelLabel(normalized) && normalized.startsWith("/")) {
            reporter.fail(
                InvalidConfiguration(
                    message = "stigBuildNativeTarget expects a Bazel package or a workspace-relative path.",
                    severity = ProblemSeverity.CRITICAL,
                    details = "Absolute paths are not accepted here: '$dir'.",
                )
            )
        }

        // Picks between userRepoDir and userWorkingDir, in that argument order; when neither
        // yields a value, a critical problem is reported.
        val workspaceDir =
            firstNonBlank(userRepoDirValue, userWorkingDirValue)
                ?: reporter.fail(
                    InvalidConfiguration(
                        message = "Missing workspace directory.",
                        severity = ProblemSeverity.CRITICAL,
                        details = "Run via the wrapper (BUILD_WORKSPACE_DIRECTORY/BUILD_WORKING_DIRECTORY) or pass -PuserRepoDir/-PuserWorkingDir.",
                    )
                )
        val workspaceDirFile = resolveWorkspaceDir(workspaceDir)

        // Blank entries are dropped so they never reach the command line or the fingerprint.
        val options = bazelBuildOptions.orNull.orEmpty().filter { it.isNotBlank() }
        val startupOptions = bazelStartupOptions.orNull.orEmpty().filter { it.isNotBlank() }
        logger.lifecycle(
            "stigBuildNativeTarget: startupOptsCount={} startupOptsPreview={}",
            startupOptions.size,
            if (startupOptions.isEmpty()) "<none>" else startupOptions.joinToString(", "),
        )

        // With tracking off the report still records the target and options, but all counts are 0
        // and the inputs list is empty.
        if (!trackActionInputs.get()) {
            logger.lifecycle("stigBuildNativeTarget: trackActionInputs=false; skipping Bazel build")
            writeIfChanged(markerFile.get().asFile, "native action-input tracking disabled: $target\n")
            writeIfChanged(
                nativeActionInputsFingerprintFile.get().asFile,
                renderFingerprintReport(
                    trackActionInputs = false,
                    target = target,
                    startupOptions = startupOptions,
                    buildOptions = options,
                    aqueryCompilationMode = aqueryCompilationMode.get(),
                    aqueryMnemonics = aqueryMnemonics.get(),
                    actionCount = 0,
                    inputCount = 0,
                    resolvedInputFileCount = 0,
                    missingInputCount = 0,
                    fingerprint = "disabled",
                    inputs = emptyList(),
                ),
            )
            // Nanoseconds are converted to whole milliseconds, and then logged as seconds with a
            // fractional part.
            val elapsedMs = (System.nanoTime() - tStart) / 1_000_000
            logger.lifecycle("stigBuildNativeTarget: done ({} s)", elapsedMs / 1000.0)
            return
        }

        // Startup options must come before the "build" command word, and build options come after
        // it; the target goes last.
        val cmd = mutableListOf("bazel")
        cmd.addAll(startupOptions)
        cmd.add("build")
        cmd.addAll(options)
        cmd.add(target)

        logger.lifecycle("stigBuildNativeTarget: running {}", cmd.joinToString(" "))
        val result =
            execOperations.execWithSpec {
                commandLine(cmd)
                workingDir = workspaceDirFile
                // The child process does not inherit JAVA_TOOL_OPTIONS from the Gradle
                // environment; aquery does the same.
                environment.remove("JAVA_TOOL_OPTIONS")
                // A non-zero exit does not throw inside exec; it reaches the check below, which
                // reports the exit code and the target.
                isIgnoreExitValue = true
            }
        val exit = result.exitValue
        if (exit != 0) {
            reporter.fail(
                ExternalToolFailure(
                    message = "Bazel build failed.",
                    severity = ProblemSeverity.CRITICAL,
                    details = "exitCode=$exit, target=$target",
                )
            )
        }

        // The marker is written only after the exit-code check, so it records a build that
        // returned 0.
        writeIfChanged(markerFile.get().asFile, "native build ok: $target\n")
        // The execroot depends on the workspace and the startup options, so it is asked for with
        // the same startup options the build used.
        val execroot = bazelExecrootAccessCoordinator.get().execroot(workspaceDirFile, startupOptions)
        writeIfChanged(
            nativeActionInputsFingerprintFile.get().asFile,
            buildNativeActionInputsFingerprint(
                workspaceDir = workspaceDirFile,
                execrootDir = java.io.File(execroot),
                target = target,
                startupOptions = startupOptions,
                buildOptions = options,
                aqueryCompilationMode = aqueryCompilationMode.get(),
                aqueryMnemonics = aqueryMnemonics.get(),
            ),
        )
        val elapsedMs = (System.nanoTime() - tStart) / 1_000_000
        logger.lifecycle("stigBuildNativeTarget: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Returns the report text, whose fingerprint covers the configuration and every selected
     * action with its inputs.
     */
    private fun buildNativeActionInputsFingerprint(
        workspaceDir: java.io.File,
        execrootDir: java.io.File,
        target: String,
        startupOptions: List<String>,
        buildOptions: List<String>,
        aqueryCompilationMode: String,
        aqueryMnemonics: List<String>,
    ): String {
        val root = runAquery(workspaceDir, target, startupOptions, buildOptions, aqueryCompilationMode, aqueryMnemonics)
        val artifactPaths = artifactPaths(root)
        // Dependency sets are indexed by id so collectDepSetArtifactIds can follow transitive
        // links without scanning the list again.
        val depSets = root.path("depSetOfFiles").associateBy { it.path("id").asInt() }
        val actions = mutableListOf<JsonNode>()
        val directActions = root.path("actions")
        // Uses the top-level "actions" array when aquery provides one; otherwise it searches the
        // whole tree for action-shaped objects.
        if (directActions.isArray) {
            directActions.forEach { actions.add(it) }
        } else {
            collectActions(root, actions)
        }
        val selectedMnemonics = aqueryMnemonics.toSet()
        // Sorting by actionKey, then by source path, makes the digest independent of the order
        // aquery lists actions in.
        val selectedActions =
            actions
                .filter { selectedMnemonics.contains(it.path("mnemonic").asText()) }
                .sortedWith(compareBy<JsonNode> { it.path("actionKey").asText() }.thenBy { actionSourcePath(it) })

        // Header lines come first, so changing the target, options, compilation mode or mnemonics
        // changes the fingerprint even when no actions match.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.updateLine("schemaVersion=2")
        digest.updateLine("target=$target")
        // List entries are joined with NUL, so ["a b"] and ["a","b"] hash differently.
        digest.updateLine("startupOptions=${startupOptions.joinToString("\u0000")}")
        digest.updateLine("buildOptions=${buildOptions.joinToString("\u0000")}")
        digest.updateLine("aqueryCompilationMode=$aqueryCompilationMode")
        digest.updateLine("aqueryMnemonics=${aqueryMnemonics.joinToString("\u0000")}")

        // The linked sets count each distinct input path once, even when several actions share it;
        // their sizes become the report counts.
        val allInputs = linkedSetOf<String>()
        val resolvedInputs = linkedSetOf<String>()
        val missingInputs = linkedSetOf<String>()
        // Keyed by artifact path with putIfAbsent, so an input shared by several actions keeps the
        // record from its first action.
        val inputRecords = linkedMapOf<String, NativeActionInputFingerprint>()
        for (action in selectedActions) {
            val actionKey = action.path("actionKey").asText()
            val mnemonic = action.path("mnemonic").asText()
            val arguments = actionArguments(action)
            // Environment entries become sorted "key=value" strings so their order in the aquery
            // output does not matter.
            val environment =
                action.path("environmentVariables")
                    .map { "${it.path("key").asText()}=${it.path("value").asText()}" }
                    .sorted()
            val outputs =
                action.path("outputIds")
                    .mapNotNull { artifactPaths[it.asInt()] }
                    .sorted()
            val inputIds = linkedSetOf<Int>()
            // Each top-level depset starts with a fresh seen set, while inputIds collects artifact
            // ids across all of them without repeats.
            action.path("inputDepSetIds").forEach { depSetId ->
                collectDepSetArtifactIds(depSetId.asInt(), depSets, mutableSetOf(), inputIds)
            }
            val inputs =
                inputIds
                    .mapNotNull { artifactPaths[it] }
                    .sorted()

            digest.updateLine("action.key=$actionKey")
            digest.updateLine("action.mnemonic=$mnemonic")
            digest.updateLine("action.source=${actionSourcePath(action)}")
            digest.updateLine("action.arguments=${arguments.joinToString("\u0000")}")
            digest.updateLine("action.environment=${environment.joinToString("\u0000")}")
            digest.updateLine("action.outputs=${outputs.joinToString("\u0000")}")
            // The digest gets a line for every input of every action, so a shared input is hashed
            // once per action that uses it.
            for (input in inputs) {
                allInputs.add(input)
                // For a relative input the workspace candidate comes first, so it wins over the
                // execroot one when both exist.
                val candidates = artifactCandidates(input, workspaceDir, execrootDir)
                val existing = candidates.firstOrNull { it.exists() }
                if (existing == null) {
                    missingInputs.add(input)
                    digest.updateLine("input.missing=$input")
                    inputRecords.putIfAbsent(
                        input,
                        NativeActionInputFingerprint(
                            artifactPath = input,
                            canonicalPath = null,
                            candidatePaths = candidates.map { it.absolutePath },
                            kind = "missing",
                            bytes = null,
                            sha256 = null,
                        ),
                    )
                } else if (existing.isFile) {
                    resolvedInputs.add(input)
                    // The canonical file follows symlinks, so the size and hash are those of the
                    // real file target.
                    val canonical = existing.canonicalFile
                    val fileSha256 = sha256(canonical)
                    // A file line holds path, byte length and content hash, e.g.
                    // "input.file=pkg/a.h:120:<hex>".
                    digest.updateLine("input.file=$input:${canonical.length()}:$fileSha256")
                    inputRecords.putIfAbsent(
                        input,
                        NativeActionInputFingerprint(
                            artifactPath = input,
                            canonicalPath = canonical.absolutePath,
                            candidatePaths = candidates.map { it.absolutePath },
                            kind = "file",
                            bytes = canonical.length(),
                            sha256 = fileSha256,
                        ),
                    )
                } else if (existing.isDirectory) {
                    val canonical = existing.canonicalFile
                    // Only the canonical location of a directory is hashed, not its contents.
                    digest.updateLine("input.directory=$input:${canonical.absolutePath}")
                    inputRecords.putIfAbsent(
                        input,
                        NativeActionInputFingerprint(
                            artifactPath = input,
                            canonicalPath = canonical.absolutePath,
                            candidatePaths = candidates.map { it.absolutePath },
                            kind = "directory",
                            bytes = null,
                            sha256 = null,
                        ),
                    )
                } else {
                    // Something exists at the path but is neither a regular file nor a directory;
                    // it is counted with the missing inputs.
                    missingInputs.add(input)
                    digest.updateLine("input.unresolved=$input")
                    inputRecords.putIfAbsent(
                        input,
                        NativeActionInputFingerprint(
                            artifactPath = input,
                            canonicalPath = existing.absolutePath,
                            candidatePaths = candidates.map { it.absolutePath },
                            kind = "unresolved",
                            bytes = null,
                            sha256 = null,
                        ),
                    )
                }
            }
        }

        return renderFingerprintReport(
            trackActionInputs = true,
            target = target,
            startupOptions = startupOptions,
            buildOptions = buildOptions,
            aqueryCompilationMode = aqueryCompilationMode,
            aqueryMnemonics = aqueryMnemonics,
            actionCount = selectedActions.size,
            inputCount = allInputs.size,
            resolvedInputFileCount = resolvedInputs.size,
            missingInputCount = missingInputs.size,
            fingerprint = digest.digest().toHex(),
            inputs = inputRecords.values.sortedBy { it.artifactPath },
        )
    }

    /**
     * Runs the query and returns the parsed JSON tree; a non-zero exit throws a GradleException
     * carrying the stderr text.
     */
    private fun runAquery(
        workspaceDir: java.io.File,
        target: String,
        startupOptions: List<String>,
        buildOptions: List<String>,
        aqueryCompilationMode: String,
        aqueryMnemonics: List<String>,
    ): JsonNode {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        // One mnemonic gives "mnemonic('CppCompile', deps(//a:b))"; several are joined as a regex
        // alternation, e.g. '(CppCompile|CppModuleMap)'.
        val mnemonicPredicate =
            if (aqueryMnemonics.size == 1) {
                "mnemonic('${aqueryMnemonics[0]}', deps($target))"
            } else {
                "mnemonic('(${aqueryMnemonics.joinToString("|")})', deps($target))"
            }
        val cmd =
            buildList {
                add("bazel")
                addAll(startupOptions)
                add("aquery")
                add("-c")
                add(aqueryCompilationMode)
                addAll(buildOptions)
                // Command lines and artifacts must be included, or the arguments, artifacts and
                // path fragments read later would be absent.
                add("--include_commandline")
                add("--include_artifacts")
                add("--output=jsonproto")
                add(mnemonicPredicate)
            }
        logger.lifecycle("stigBuildNativeTarget: fingerprint aquery {}", cmd.joinToString(" "))
        val result =
            execOperations.execWithSpec {
                commandLine(cmd)
                workingDir = workspaceDir
                environment.remove("JAVA_TOOL_OPTIONS")
                // Both streams are captured in memory: stdout holds the JSON to parse, and stderr
                // is used only for the failure message.
                standardOutput = out
                errorOutput = err
                isIgnoreExitValue = true
            }
        if (result.exitValue != 0) {
            val stderr = err.toString(Charsets.UTF_8).trim()
            throw GradleException("Bazel aquery failed while fingerprinting native action inputs: $stderr")
        }
        return jacksonObjectMapper().readTree(out.toByteArray())
    }

    /**
     * Depth-first search that keeps every object having "mnemonic" plus "arguments" or "argv"; it
     * keeps descending into matched objects too.
     */
    private fun collectActions(node: JsonNode, out: MutableList<JsonNode>) {
        if (node.isObject) {
            val hasCommand = node.has("arguments") || node.has("argv")
            if (node.has("mnemonic") && hasCommand) {
                out.add(node)
            }
            node.properties().forEach { (_, value) -> collectActions(value, out) }
        } else if (node.isArray) {
            node.forEach { collectActions(it, out) }
        }
    }

    /**
     * Maps each artifact id to its full path; one fragment cache is shared by all artifacts, so
     * common parent directories are joined once.
     */
    private fun artifactPaths(root: JsonNode): Map<Int, String> {
        val fragments = root.path("pathFragments").associateBy { it.path("id").asInt() }
        val fragmentMemo = mutableMapOf<Int, String>()
        return root.path("artifacts").associate { artifact ->
            artifact.path("id").asInt() to pathFragmentText(artifact.path("pathFragmentId").asInt(), fragments, fragmentMemo)
        }
    }

    /**
     * Fragments form a parent chain: "a.cc" with parent "src", whose parent "pkg" has no parentId,
     * gives "pkg/src/a.cc".
     */
    private fun pathFragmentText(id: Int, fragments: Map<Int, JsonNode>, memo: MutableMap<Int, String>): String {
        return memo.getOrPut(id) {
            // An unknown fragment id is turned into the id as text, rather than failing.
            val fragment = fragments[id] ?: return@getOrPut id.toString()
            val label = fragment.path("label").asText()
            if (!fragment.has("parentId")) {
                label
            } else {
                val parent = pathFragmentText(fragment.path("parentId").asInt(), fragments, memo)
                // A blank parent adds no leading "/".
                if (parent.isBlank()) label else "$parent/$label"
            }
        }
    }

    /**
     * Adds every artifact id reachable from a depset, following its transitive depsets
     * recursively.
     */
    private fun collectDepSetArtifactIds(
        depSetId: Int,
        depSets: Map<Int, JsonNode>,
        seenDepSets: MutableSet<Int>,
        out: MutableSet<Int>,
    ) {
        // A depset already visited, or one with an unknown id, adds nothing, so shared sub-sets
        // are expanded once per call tree.
        if (!seenDepSets.add(depSetId)) return
        val depSet = depSets[depSetId] ?: return
        depSet.path("directArtifactIds").forEach { out.add(it.asInt()) }
        depSet.path("transitiveDepSetIds").forEach { collectDepSetArtifactIds(it.asInt(), depSets, seenDepSets, out) }
    }

    /**
     * Gives the source file of a compile action: "-c pkg/a.cc" gives "pkg/a.cc"; without "-c", the
     * first .cc/.cpp/.cxx/.c argument; otherwise "".
     */
    private fun actionSourcePath(action: JsonNode): String {
        val args = actionArguments(action)
        val cIndex = args.indexOf("-c")
        if (cIndex >= 0 && cIndex + 1 < args.size) return args[cIndex + 1]
        return args.firstOrNull { it.endsWith(".cc") || it.endsWith(".cpp") || it.endsWith(".cxx") || it.endsWith(".c") }
            ?: ""
    }

    /**
     * "arguments" is used before "argv"; a missing or non-array value gives an empty list, and
     * blank entries are dropped.
     */
    private fun actionArguments(action: JsonNode): List<String> {
        val args = action.get("arguments") ?: action.get("argv") ?: return emptyList()
        if (!args.isArray) return emptyList()
        return args.map { it.asText() }.filter { it.isNotBlank() }
    }

    /**
     * An absolute path is its only candidate; a relative one is tried under the workspace, then
     * under the execroot.
     */
    private fun artifactCandidates(path: String, workspaceDir: java.io.File, execrootDir: java.io.File): List<java.io.File> {
        val artifact = File(path)
        val candidates =
            if (artifact.isAbsolute) {
                listOf(artifact)
            } else {
                listOf(
                    File(workspaceDir, path),
                    File(execrootDir, path),
                )
            }
        // The paths are normalized before distinct(), so when the workspace and execroot are the
        // same place only one candidate remains.
        return candidates.map { it.absoluteFile.normalize() }.distinct()
    }

    /**
     * Streams the file through a buffer, so large inputs are never read into memory whole.
     */
    private fun sha256(file: java.io.File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A zero-length read adds nothing; only a negative result ends the loop.
                if (read > 0) {
                    digest.update(buffer, 0, read)
                }
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Builds the JSON report; the linked map fixes the key order, so unchanged data renders to
     * identical text.
     */
    private fun renderFingerprintReport(
        trackActionInputs: Boolean,
        target: String,
        startupOptions: List<String>,
        buildOptions: List<String>,
        aqueryCompilationMode: String,
        aqueryMnemonics: List<String>,
        actionCount: Int,
        inputCount: Int,
        resolvedInputFileCount: Int,
        missingInputCount: Int,
        fingerprint: String,
        inputs: List<NativeActionInputFingerprint>,
    ): String {
        val report =
            linkedMapOf<String, Any>(
                "schemaVersion" to 2,
                "trackActionInputs" to trackActionInputs,
                "target" to target,
                "startupOptions" to startupOptions,
                "buildOptions" to buildOptions,
                "aqueryCompilationMode" to aqueryCompilationMode,
                "aqueryMnemonics" to aqueryMnemonics,
                "actionCount" to actionCount,
                "inputCount" to inputCount,
                "resolvedInputFileCount" to resolvedInputFileCount,
                "missingInputCount" to missingInputCount,
                "fingerprint" to fingerprint,
                "inputs" to inputs.map { it.manifestValue() },
            )
        // The trailing newline is part of the text that writeIfChanged compares.
        return jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(report) + "\n"
    }

    /**
     * An identical existing file is left untouched, so its modification time changes only when the
     * content does.
     */
    private fun writeIfChanged(file: java.io.File, text: String) {
        file.parentFile.mkdirs()
        if (file.exists() && file.readText(Charsets.UTF_8) == text) return
        file.writeText(text, Charsets.UTF_8)
    }

    /**
     * Masking with 0xff turns signed bytes into 0–255, so byte -1 gives "ff", never a sign.
     */
    private fun ByteArray.toHex(): String {
        return joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * Ending each entry with a newline keeps "ab"+"c" and "a"+"bc" from hashing the same.
     */
    private fun MessageDigest.updateLine(value: String) {
        update(value.toByteArray(Charsets.UTF_8))
        update('\n'.code.toByte())
    }

    /**
     * One report entry per distinct input; kind is "missing", "file", "directory" or "unresolved",
     * and only "file" entries carry bytes and sha256.
     */
    internal data class NativeActionInputFingerprint(
        val artifactPath: String,
        val canonicalPath: String?,
        val candidatePaths: List<String>,
        val kind: String,
        val bytes: Long?,
        val sha256: String?,
    ) {
        /**
         * Ordered map with null values kept, so every entry lists the same keys in the same order.
         */
        fun manifestValue(): Map<String, Any?> =
            linkedMapOf(
                "artifactPath" to artifactPath,
                "canonicalPath" to canonicalPath,
                "candidatePaths" to candidatePaths,
                "kind" to kind,
                "bytes" to bytes,
                "sha256" to sha256,
            )
    }
}
