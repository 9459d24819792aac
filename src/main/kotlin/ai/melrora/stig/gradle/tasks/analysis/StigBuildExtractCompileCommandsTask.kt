/*
 * Builds a clang compilation database from Bazel's action graph for a set of selected targets.
 * run() collects candidate labels: explicit compdb targets, or else the optional bazelTarget plus
 * packages inferred from a call-sites file, and always the interface targets after those. It
 * expands packages through `bazel query`, can prebuild the targets in chunks, then runs one `bazel
 * aquery` per target into numbered JSON files. buildCompileCommands reads those files, keeps the
 * matching compile actions, expands parameter files, rewrites include paths and maps sources back
 * into the workspace before it drops duplicates and sorts. Problems go through the reporter: fail
 * where the run cannot go on, report where it can.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.shellSplit
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigBazelExecrootAccessCoordinator
import ai.melrora.stig.gradle.support.firstNonBlank
import ai.melrora.stig.gradle.support.resolveWorkspaceDir
import ai.melrora.stig.problems.ExternalToolFailure
import ai.melrora.stig.problems.InvalidConfiguration
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path

import javax.inject.Inject

import kotlin.system.measureTimeMillis

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.ServiceReference
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Extract C/C++ compile commands from Bazel and write `compile_commands.json`.
 *
 * This task runs `bazel aquery` against the configured targets (derived from explicit `compdbTargets`,
 * inferred from analysis call sites, or from package queries) and produces a compilation database that
 * clang-based tools can use.
 *
 * Inputs:
 * - [bazelTarget], [compdbTargets], [interfaceTargets], [callSitesFile], [includeTests].
 * - Bazel execution settings like [bazelStartupOptions] and [bazelBuildOptions].
 *
 * Outputs:
 * - [compileCommandsFile] (`compile_commands.json`), plus helper artifacts (targets list and aquery index).
 */
@CacheableTask
abstract class StigBuildExtractCompileCommandsTask : DefaultTask() {
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Inject
    abstract val projectLayout: ProjectLayout

    @get:ServiceReference("stigBazelExecrootAccessCoordinator")
    abstract val bazelExecrootAccessCoordinator: Property<StigBazelExecrootAccessCoordinator>

    @get:Input
    abstract val userRepoDir: Property<String>

    @get:Input
    abstract val userWorkingDir: Property<String>

    @get:Input
    @get:Optional
    abstract val bazelTarget: Property<String>

    @get:Input
    abstract val bazelBinary: Property<String>

    @get:Input
    abstract val bazelBuildOptions: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val bazelStartupOptions: ListProperty<String>

    @get:Input
    abstract val compdbTargets: ListProperty<String>

    @get:Input
    abstract val interfaceTargets: ListProperty<String>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val callSitesFile: RegularFileProperty

    @get:Input
    abstract val includeTests: Property<Boolean>

    @get:Input
    abstract val prebuildTargets: Property<Boolean>

    @get:Input
    abstract val aqueryCompilationMode: Property<String>

    @get:Input
    abstract val aqueryMnemonics: ListProperty<String>

    @get:Input
    abstract val normalizeIncludePaths: Property<Boolean>

    @get:OutputFile
    abstract val compileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val targetsFile: RegularFileProperty

    @get:OutputDirectory
    abstract val aqueryOutputDir: DirectoryProperty

    @get:OutputFile
    abstract val aqueryInputsFile: RegularFileProperty

    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:OutputFile
    abstract val executionProblemsFile: RegularFileProperty

    /**
     * Result of one child process; execToFile leaves stdout empty because the output went to a
     * file.
     */
    private data class ExecResult(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
    )

    /**
     * Pairs an aquery JSON file with the label it was queried for; that label becomes
     * selectedTarget in each entry read from the file and is written to the aquery index.
     */
    private data class AqueryOutput(
        val file: File,
        val selectedTarget: String,
    )

    /**
     * Defaults apply only when the build script sets nothing; a build script that sets
     * bazelBuildOptions replaces the two C++17 flags rather than adding to them.
     */
    init {
        bazelBinary.convention("bazel")
        bazelBuildOptions.convention(
            listOf(
                // Compile target and host code as GNU C++17.
                "--cxxopt=-std=gnu++17",
                "--host_cxxopt=-std=gnu++17",
            ),
        )
        bazelStartupOptions.convention(listOf("--batch_cpu_scheduling"))
        compdbTargets.convention(emptyList())
        interfaceTargets.convention(emptyList())
        includeTests.convention(false)
        prebuildTargets.convention(true)
        aqueryCompilationMode.convention("fastbuild")
        aqueryMnemonics.convention(listOf("CppCompile"))
        normalizeIncludePaths.convention(true)
        codePresent.convention(true)
        /**
         * Checked at execution time, so the task is skipped, with no outputs written, when
         * codePresent is false.
         */
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigExtractNativeCompileCommands: start")
        val startedAt = System.nanoTime()
        // The reporter appends, so a problems file left by an earlier run is removed first.
        executionProblemsFile.get().asFile.delete()
        // The problems file is opened only after the delete above, so this run's problems are the
        // only ones it holds.
        val reporter =
            GradleStigProblemReporter(
                projectPath = project.path,
                taskName = name,
                logger = logger,
                problemsFile = executionProblemsFile.get().asFile,
                failAt = failAt.orNull,
            )
        // userRepoDir is tried before userWorkingDir; if neither gives a usable value the run
        // fails as CRITICAL before any Bazel command runs.
        val workspacePath =
            firstNonBlank(userRepoDir.orNull, userWorkingDir.orNull)
                ?: reporter.fail(
                    InvalidConfiguration(
                        message = "Missing workspace directory.",
                        details = "Run via the wrapper or pass -PuserRepoDir/-PuserWorkingDir.",
                        severity = ProblemSeverity.CRITICAL,
                    ),
                )
        val workspaceDir = resolveWorkspaceDir(projectLayout, workspacePath)
        logger.lifecycle("stigExtractNativeCompileCommands: workspaceDir=${workspaceDir.absolutePath}")

        // Trimmed before use, so a value of only spaces counts as blank and fails as CRITICAL.
        val bazel = bazelBinary.get().trim()
        if (bazel.isBlank()) {
            reporter.fail(
                InvalidConfiguration(
                    message = "bazelBinary is blank",
                    severity = ProblemSeverity.CRITICAL,
                ),
            )
        }

        // Startup options are trimmed and blank ones are dropped; build options are passed exactly
        // as configured, to build and aquery alike.
        val startupOpts = bazelStartupOptions.get().map { it.trim() }.filter { it.isNotBlank() }
        val buildOpts = bazelBuildOptions.get()
        logger.lifecycle(
            "stigExtractNativeCompileCommands: bazel=$bazel " +
                "startupOptsCount=${startupOpts.size} startupOptsPreview=${previewList(startupOpts)} " +
                "buildOptsCount=${buildOpts.size} buildOptsPreview=${previewList(buildOpts)}",
        )
        logger.lifecycle("stigExtractNativeCompileCommands: includePathNormalization enabled=${normalizeIncludePaths.get()}")
        // The execroot comes from the shared coordinator service, and this run passes it the same
        // startup options its own Bazel calls use. It is the directory of every entry and the base
        // for relative sources and parameter files.
        val execroot = bazelExecrootAccessCoordinator.get().execroot(workspaceDir, startupOpts)
        logger.lifecycle("stigExtractNativeCompileCommands: execroot=$execroot")

        // A non-empty explicit list replaces bazelTarget and call-site inference entirely;
        // interface targets are added in either case.
        val explicitTargets = compdbTargets.get().map { it.trim() }.filter { it.isNotBlank() }
        val candidateItems = mutableListOf<String>()

        if (explicitTargets.isNotEmpty()) {
            candidateItems.addAll(explicitTargets)
            logger.lifecycle("stigExtractNativeCompileCommands: using explicit compdb targets (count=${explicitTargets.size})")
        } else {
            // bazelTarget is trimmed and used only when non-blank. It may be a package or a full
            // label, since expandTargets handles both.
            bazelTarget.orNull?.trim()?.takeIf { it.isNotBlank() }?.let { candidateItems.add(it) }
            val inferredPackages = inferPackagesFromCallSites()
            if (inferredPackages.isNotEmpty()) {
                logger.lifecycle("stigExtractNativeCompileCommands: inferred packages from call sites (count=${inferredPackages.size})")
            } else {
                logger.lifecycle("stigExtractNativeCompileCommands: no inferred packages from call sites")
            }
            candidateItems.addAll(inferredPackages)
        }
        // Interface targets come last, so duplicates of earlier items are merged by the linked set
        // in expandTargets.
        candidateItems.addAll(interfaceTargets.get().map { it.trim() }.filter { it.isNotBlank() })
        logger.lifecycle(
            "stigExtractNativeCompileCommands: candidate items count=${candidateItems.size} preview=${previewList(candidateItems)}",
        )

        val selectedTargets = expandTargets(bazel, startupOpts, workspaceDir, candidateItems, reporter)
        logger.lifecycle("stigExtractNativeCompileCommands: expanded to targets count=${selectedTargets.size}")
        // Without includeTests, any label containing "/test:" is dropped: `//a/test:x` goes, but
        // `//a:x_test` stays. The sorted set also removes duplicates and orders the labels
        // lexicographically.
        val filteredTargets =
            if (includeTests.get()) {
                selectedTargets
            } else {
                selectedTargets.filterNot { it.contains("/test:") }
            }.toSortedSet().toList()
        logger.lifecycle(
            "stigExtractNativeCompileCommands: filtered targets count=${filteredTargets.size} (includeTests=${includeTests.get()})",
        )
        logger.lifecycle("stigExtractNativeCompileCommands: selected targets:\n" + filteredTargets.joinToString(separator = System.lineSeparator()))

        // The targets file is written before the empty check, so a run that fails for lack of
        // targets still leaves an empty targets file behind.
        val targetsOut = targetsFile.get().asFile
        targetsOut.parentFile.mkdirs()
        targetsOut.writeText(filteredTargets.joinToString("\n"))
        logger.lifecycle("stigExtractNativeCompileCommands: wrote targets file ${targetsOut.absolutePath}")

        if (filteredTargets.isEmpty()) {
            reporter.fail(
                InvalidConfiguration(
                    message = "No Bazel targets selected for aquery.",
                    details = "candidateItems=${candidateItems.joinToString(", ")}",
                    severity = ProblemSeverity.CRITICAL,
                ),
            )
        }

        // Building first puts files on disk. Parameter-file expansion and include-path rewriting
        // change an argument only when the file they check exists.
        if (prebuildTargets.get()) {
            val elapsed =
                measureTimeMillis {
                    prebuildTargets(bazel, startupOpts, workspaceDir, filteredTargets, reporter)
                }
            logger.lifecycle("stigExtractNativeCompileCommands: prebuild finished in ${elapsed / 1000.0} s")
        } else {
            logger.lifecycle("stigExtractNativeCompileCommands: prebuild skipped")
        }

        // These vars are assigned inside the timing lambdas, so their values can be read after
        // measureTimeMillis returns.
        var aqueryFiles: List<AqueryOutput> = emptyList()
        val aqueryElapsed =
            measureTimeMillis {
                aqueryFiles = runAquery(bazel, startupOpts, workspaceDir, filteredTargets)
            }
        logger.lifecycle("stigExtractNativeCompileCommands: aquery finished in ${aqueryElapsed / 1000.0} s (files=${aqueryFiles.size})")
        // runAquery drops failed or empty outputs without reporting them, so this check catches
        // the case where every target failed.
        if (aqueryFiles.isEmpty()) {
            reporter.fail(
                PostconditionViolated(
                    message = "No aquery JSON produced; compile_commands.json was not generated.",
                    details = "targets=${filteredTargets.joinToString(", ")}",
                ),
            )
        }
        // The index has one line per kept aquery file: the selected label, a tab, then the file's
        // absolute path.
        val aqueryIndex = aqueryInputsFile.get().asFile
        aqueryIndex.parentFile.mkdirs()
        aqueryIndex.writeText(aqueryFiles.joinToString("\n") { it.selectedTarget + "\t" + it.file.absolutePath })

        val mapper = jacksonObjectMapper()
        var entries: List<CompileCommandEntry> = emptyList()
        val compileCommandsElapsed =
            measureTimeMillis {
                entries = buildCompileCommands(mapper, aqueryFiles, execroot, workspaceDir)
            }
        // Entries can be empty even with aquery files present, for example when every action's
        // source is under external/ or no action matches the mnemonics.
        if (entries.isEmpty()) {
            reporter.fail(
                PostconditionViolated(
                    message = "Bazel aquery produced no compile-command entries.",
                    details = "aqueryFiles=${aqueryFiles.joinToString(", ") { it.file.absolutePath }}",
                ),
            )
        }
        val compdbFile = compileCommandsFile.get().asFile
        compdbFile.parentFile.mkdirs()
        // The whole list is serialized with Jackson's pretty printer, so field names and order
        // follow how CompileCommandEntry serializes.
        mapper.writerWithDefaultPrettyPrinter().writeValue(compdbFile, entries)
        logger.lifecycle(
            "stigExtractNativeCompileCommands: buildCompileCommands completed in ${compileCommandsElapsed / 1000.0} s",
        )
        logger.lifecycle("stigExtractNativeCompileCommands: compile_commands written (entries=${entries.size})")
        logger.lifecycle("stigExtractNativeCompileCommands: created ${compdbFile.absolutePath}")
        logger.lifecycle("stigExtractNativeCompileCommands: created ${targetsFile.get().asFile.absolutePath}")
        logger.lifecycle("stigExtractNativeCompileCommands: created ${aqueryIndex.absolutePath}")

        // The total time includes configuration checks and logging as well as the three timed
        // phases.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigExtractNativeCompileCommands: done (${elapsedMs / 1000.0} s)")
    }

    /**
     * Returns an empty list when no call-sites file is set or the file is missing. Inference is
     * then skipped, with no problem reported.
     */
    private fun inferPackagesFromCallSites(): List<String> {
        val path = callSitesFile.orNull?.asFile ?: return emptyList()
        if (!path.exists()) {
            return emptyList()
        }
        val packages = linkedSetOf<String>()
        // Reads grep-style `path:line:` lines. Example: `activities/a/b/c.cc:12: x` gives
        // `//activities/a/b`, `autonomus_driving/a/b/c.cc:12: x` gives `//autonomus_driving/a/b`,
        // and `verification/x/y.cc:3: x` gives `//verification/x`. A linked set keeps first-seen
        // order without duplicates.
        val regex = Regex("^([^:]+):\\d+:")
        path.forEachLine { line ->
            val match = regex.find(line) ?: return@forEachLine
            val file = match.groupValues[1]
            // Lines for other top-level directories are ignored. A line like `activities/a.cc:1:`
            // passes this check but gives no package, because it splits into only two parts.
            if (!file.startsWith("activities/") && !file.startsWith("autonomus_driving/") && !file.startsWith("verification/")) {
                return@forEachLine
            }
            val parts = file.split('/')
            // Directory parts are cut to three levels for activities and autonomus_driving:
            // `activities/a/b/c/d.cc` gives `//activities/a/b`. verification paths keep two
            // levels.
            if (parts.size >= 3 && (parts[0] == "activities" || parts[0] == "autonomus_driving")) {
                packages.add("//" + parts.dropLast(1).take(3).joinToString("/"))
            } else if (parts.size >= 2 && parts[0] == "verification") {
                packages.add("//" + parts.dropLast(1).take(2).joinToString("/"))
            }
        }
        return packages.toList()
    }

    /**
     * Turns mixed items into concrete labels in first-seen order. Full labels are kept as given,
     * packages are replaced by their queried rule targets, and anything else is reported at LOW
     * severity and skipped.
     */
    private fun expandTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceDir: File,
        items: List<String>,
        reporter: StigProblemReporter,
    ): List<String> {
        val selected = linkedSetOf<String>()

        items.map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { raw ->
                when {
                    // The target check comes first because every target also passes the package
                    // test. `//a:b` and `@r//x:y` are kept as they are, `//a/b` is queried, and
                    // `a/b` is skipped.
                    looksLikeTarget(raw) -> selected.add(raw)
                    looksLikePackage(raw) -> {
                        selected.addAll(queryTargets(bazel, startupOpts, workspaceDir, raw, reporter))
                    }
                    else -> {
                        reporter.report(
                            InvalidConfiguration(
                                message = "Skipping invalid Bazel package/target.",
                                details = raw,
                                severity = ProblemSeverity.LOW,
                            ),
                        )
                    }
                }
            }

        return selected.toList()
    }

    /**
     * Any label starting with `//` or `@` that has a colon counts as a target; the text after the
     * colon is not checked.
     */
    private fun looksLikeTarget(value: String): Boolean = (value.startsWith("//") || value.startsWith("@")) && value.contains(":")

    /**
     * Used only after looksLikeTarget has failed, so here it matches prefixed labels without a
     * colon.
     */
    private fun looksLikePackage(value: String): Boolean = value.startsWith("//") || value.startsWith("@")

    /**
     * Lists the C/C++ rules directly in one package: `//a/b` becomes `kind('cc_(binary|library)',
     * //a/b:*)`, with cc_test added when includeTests is set. A failed query is reported at LOW
     * severity and contributes no targets, so one bad package does not stop the run.
     */
    private fun queryTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceDir: File,
        pkg: String,
        reporter: StigProblemReporter,
    ): List<String> {
        val query =
            if (includeTests.get()) {
                "kind('cc_(binary|library|test)', $pkg:*)"
            } else {
                "kind('cc_(binary|library)', $pkg:*)"
            }
        logger.lifecycle("stigExtractNativeCompileCommands: bazel query ${pkg}")
        val result = execAndCapture(buildBazelCommand(bazel, startupOpts, listOf("query", query)), workspaceDir)
        if (result.exitCode != 0) {
            reporter.report(
                ExternalToolFailure(
                    message = "Bazel query failed for $pkg.",
                    details = result.stderr.trim(),
                    severity = ProblemSeverity.LOW,
                ),
            )
            return emptyList()
        }
        // bazel query prints one label per line; blank lines are dropped and the order is kept as
        // printed.
        val targets = result.stdout.lines().map { it.trim() }.filter { it.isNotBlank() }
        logger.lifecycle("stigExtractNativeCompileCommands: bazel query ${pkg} -> ${targets.size} targets")
        return targets
    }

    /**
     * Builds the targets in chunks of up to 100 labels; 250 targets give chunks of 100, 100 and
     * 50. The first chunk that exits non-zero fails the run as CRITICAL, and later chunks are not
     * built.
     */
    private fun prebuildTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceDir: File,
        targets: List<String>,
        reporter: StigProblemReporter,
    ) {
        val opts = bazelBuildOptions.get()
        val batches = targets.chunked(100)
        logger.lifecycle("stigExtractNativeCompileCommands: prebuild ${targets.size} targets in ${batches.size} chunks")
        batches.forEachIndexed { index, chunk ->
            val command = mutableListOf<String>()
            command.add(bazel)
            command.addAll(startupOpts)
            command.add("build")
            command.addAll(opts)
            command.addAll(chunk)
            logger.lifecycle(
                "stigExtractNativeCompileCommands: prebuild chunk ${index + 1}/${batches.size} " +
                    "(targets=${chunk.size}, preview=${previewList(chunk)})",
            )
            val result = execAndCapture(command, workspaceDir)
            if (result.exitCode != 0) {
                reporter.fail(
                    ExternalToolFailure(
                        message = "Bazel build failed.",
                        details = result.stderr.trim(),
                        severity = ProblemSeverity.CRITICAL,
                    ),
                )
            }
        }
    }

    /**
     * Runs one aquery per target and numbers the files from 1 in target order. With mnemonics [A]
     * the query is `mnemonic('A', deps(//p:t))`; with [A, B] it is `mnemonic('(A|B)',
     * deps(//p:t))`. A non-zero exit or an empty file leads to the file being deleted and skipped
     * without a report, and its stderr is discarded.
     */
    private fun runAquery(
        bazel: String,
        startupOpts: List<String>,
        workspaceDir: File,
        targets: List<String>,
    ): List<AqueryOutput> {
        val outputDir = aqueryOutputDir.get().asFile
        outputDir.mkdirs()
        val opts = bazelBuildOptions.get()
        val mnemonics = aqueryMnemonics.get()
        val outFiles = mutableListOf<AqueryOutput>()
        var index = 0
        logger.lifecycle(
            "stigExtractNativeCompileCommands: aquery targets count=${targets.size} " +
                "mode=${aqueryCompilationMode.get()} mnemonics=${mnemonics.joinToString(",")}",
        )

        targets.forEach { target ->
            index += 1
            // Files are named by position, not by label, so a file from an earlier run with the
            // same number is overwritten.
            val outFile = File(outputDir, "aquery_${index}.json")
            val mnemonicsExpr =
                if (mnemonics.size == 1) {
                    "mnemonic('${mnemonics[0]}', deps($target))"
                } else {
                    "mnemonic('(${mnemonics.joinToString("|")})', deps($target))"
                }
            val command = mutableListOf<String>()
            command.add(bazel)
            command.addAll(startupOpts)
            // `-c` sets the compilation mode, so the recorded command lines match that mode and
            // the build options that follow.
            command.addAll(listOf("aquery", "-c", aqueryCompilationMode.get()))
            command.addAll(opts)
            command.addAll(
                listOf(
                    "--include_commandline",
                    "--include_artifacts",
                    "--output=jsonproto",
                    mnemonicsExpr,
                ),
            )
            logger.lifecycle(
                "stigExtractNativeCompileCommands: aquery [$index/${targets.size}] target=$target",
            )
            // stdout goes straight to the file, which avoids holding a large jsonproto result in
            // memory.
            val result = execToFile(command, workspaceDir, outFile)
            if (result.exitCode == 0 && outFile.length() > 0L) {
                outFiles.add(AqueryOutput(outFile, target))
            } else {
                outFile.delete()
            }
        }

        return outFiles
    }

    /**
     * Turns aquery JSON into compile-command entries. Target ids are mapped to labels for each
     * file separately. Then each compile action is reduced to a source path and a final argument
     * list, and duplicates across all files are dropped.
     */
    private fun buildCompileCommands(
        mapper: ObjectMapper,
        aqueryFiles: List<AqueryOutput>,
        execroot: String,
        workspaceDir: File,
    ): List<CompileCommandEntry> {
        val execrootDir = File(execroot)
        val workspaceRoot = workspaceDir.toPath().toAbsolutePath().normalize()
        val entries = mutableListOf<CompileCommandEntry>()
        val seen = mutableSetOf<Pair<String, List<String>>>()

        aqueryFiles.forEach { aqueryOutput ->
            val root = mapper.readTree(aqueryOutput.file)
            // Ids are local to one aquery file, so this map is rebuilt for every file. If a label
            // repeats an id, the later one wins.
            val targets = root.path("targets")
            val targetLabels =
                targets
                    .filter { it.isObject }
                    .associate { target ->
                        val id = target.path("id").asInt()
                        val label = target.path("label").asText()
                        id to label
                    }
            val actions = mutableListOf<JsonNode>()
            // jsonproto output normally has a top-level actions array. The recursive search is the
            // fallback for any other shape.
            val directActions = root.path("actions")
            if (directActions.isArray) {
                actions.addAll(directActions)
            } else {
                collectActions(root, actions)
            }
            for (action in actions) {
                val mnemonic = action.path("mnemonic").asText()
                // The mnemonic is checked again because the recursive fallback collects any object
                // that has a mnemonic and arguments.
                if (!aqueryMnemonics.get().contains(mnemonic)) {
                    continue
                }
                // `arguments` is preferred; `argv` is used only when `arguments` is absent.
                val argsNode = action.get("arguments") ?: action.get("argv")
                if (argsNode == null || !argsNode.isArray) {
                    continue
                }
                val args = argsNode.map { it.asText() }.filter { it.isNotBlank() }
                if (args.isEmpty()) {
                    continue
                }
                // Actions with no identifiable source, or with sources under external/, produce no
                // entry, so third-party code stays out of the database.
                val src = findSource(args) ?: continue
                if (src.startsWith("external/")) {
                    continue
                }
                // Relative sources are resolved against the execroot, which is where Bazel runs
                // the compile.
                val fileAbs = if (File(src).isAbsolute) src else File(execrootDir, src).absolutePath
                val mappedFileAbs = mapSourcePathForWorkspace(fileAbs, execrootDir, workspaceRoot)
                val expandedArgs = expandParams(args, execrootDir)
                val normalizedArgs = normalizeIncludePathArgs(expandedArgs, execrootDir)
                // Overlapping deps make the same action appear in several aquery files. The key
                // keeps only the first copy, so its selectedTarget comes from the earliest file.
                val key = Pair(mappedFileAbs, normalizedArgs)
                if (!seen.add(key)) {
                    continue
                }
                val commandJoined = shellJoin(normalizedArgs)
                // targetLabel is null when targetId is absent, not an integer, unknown in this
                // file's map, or mapped to a blank label.
                val targetLabel =
                    action.path("targetId")
                        .takeIf { it.isIntegralNumber }
                        ?.asInt()
                        ?.let { targetLabels[it] }
                        ?.takeIf { it.isNotBlank() }
                entries.add(
                    CompileCommandEntry(
                        directory = execrootDir.absolutePath,
                        file = mappedFileAbs,
                        arguments = normalizedArgs,
                        command = commandJoined,
                        target = targetLabel,
                        selectedTarget = aqueryOutput.selectedTarget,
                        actionKey = action.path("actionKey").asText().takeIf { it.isNotBlank() },
                    ),
                )
            }
        }

        // sortedBy is stable, so entries for the same file keep the order in which they were read.
        return entries.sortedBy { it.file }
    }

    /**
     * Prefers the workspace copy of a source. Example: with workspace `/w/repo` and source
     * `<execroot>/a/b.cc`, the relative path `a/b.cc` becomes `/w/repo/a/b.cc` if that file
     * exists. A relative path `repo/a/b.cc` first loses the `repo/` prefix. Otherwise the
     * normalized original path is returned.
     */
    private fun mapSourcePathForWorkspace(
        sourcePath: String,
        execrootDir: File,
        workspaceRoot: Path,
    ): String {
        val normalizedSourcePath = File(sourcePath).toPath().toAbsolutePath().normalize()
        // Sources already inside the workspace, and sources outside the execroot, are returned
        // only normalized.
        if (normalizedSourcePath.startsWith(workspaceRoot)) {
            return normalizedSourcePath.toString()
        }

        val execrootPath = execrootDir.toPath().toAbsolutePath().normalize()
        if (!normalizedSourcePath.startsWith(execrootPath)) {
            return normalizedSourcePath.toString()
        }

        val workspaceName = workspaceRoot.fileName?.toString().orEmpty()
        val relativeToExecroot = execrootPath.relativize(normalizedSourcePath).toString().replace('\\', '/')
        val candidateRelative =
            when {
                workspaceName.isBlank() -> relativeToExecroot
                relativeToExecroot.startsWith("$workspaceName/") -> relativeToExecroot.removePrefix("$workspaceName/")
                relativeToExecroot == workspaceName -> ""
                else -> relativeToExecroot
            }

        // A blank relative path means the source is the execroot itself or a directory named like
        // the workspace, which has no useful workspace counterpart.
        if (candidateRelative.isBlank()) {
            return normalizedSourcePath.toString()
        }

        val workspaceCandidate = workspaceRoot.resolve(candidateRelative).normalize()
        // The startsWith check rejects a resolved path that `..` segments have moved out of the
        // workspace; the exists check avoids pointing at a file that is not there.
        if (workspaceCandidate.startsWith(workspaceRoot) && workspaceCandidate.toFile().exists()) {
            return workspaceCandidate.toString()
        }

        return normalizedSourcePath.toString()
    }

    /**
     * Depth-first walk that collects every object with a mnemonic and arguments or argv. It keeps
     * walking inside matched objects, so nested matches are collected as well.
     */
    private fun collectActions(
        node: JsonNode,
        out: MutableList<JsonNode>,
    ) {
        if (node.isObject) {
            if (node.has("mnemonic") && (node.has("arguments") || node.has("argv"))) {
                out.add(node)
            }
            node.properties().forEach { entry -> collectActions(entry.value, out) }
        } else if (node.isArray) {
            node.forEach { collectActions(it, out) }
        }
    }

    /**
     * Takes the value after the first `-c`: for `[cc, -c, a/b.cc, -o, x.o]` that is `a/b.cc`. If
     * `-c` is missing or is the last argument, it falls back to the first argument ending in .cc,
     * .cpp, .cxx or .c, and returns null when none does.
     */
    private fun findSource(args: List<String>): String? {
        val idx = args.indexOf("-c")
        if (idx >= 0 && idx + 1 < args.size) {
            return args[idx + 1]
        }
        return args.firstOrNull { it.endsWith(".cc") || it.endsWith(".cpp") || it.endsWith(".cxx") || it.endsWith(".c") }
    }

    private fun expandParams(
        args: List<String>,
        execroot: File,
    ): List<String> {
        val expanded = mutableListOf<String>()
        args.forEach { arg ->
            if (arg.startsWith("@") && arg.length > 1) {
                val raw = arg.substring(1)
                val paramFile =
                    if (File(raw).isAbsolute) {
                        File(raw)
                    } else {
                        File(execroot, raw)
                    }
                if (paramFile.exists()) {
                    val text =
                        try {
                            paramFile.readText(Charsets.UTF_8)
                        } catch (ex: Exception) {
                            expanded.add(arg)
                            return@forEach
                        }
                    val lines =
                        text.lines()
                            .map { it.trim() }
                            .filter { it.isNotBlank() }
                    val simpleLines =
                        lines.size > 1 && lines.none { it.startsWith("#") }
                    if (simpleLines) {
                        expanded.addAll(lines)
                    } else {
                        expanded.addAll(shellSplit(text))
                    }
                } else {
                    expanded.add(arg)
                }
            } else {
                expanded.add(arg)
            }
        }
        return expanded
    }

    private fun normalizeIncludePathArgs(
        args: List<String>,
        execrootDir: File,
    ): List<String> {
        if (!normalizeIncludePaths.get()) {
            return args
        }
        // The output base is the execroot's grandparent: `/ob/execroot/ws` gives `/ob`, and
        // external repositories are looked up in `/ob/external`. If that directory is absent, no
        // rewriting is done.
        val outputBase = execrootDir.parentFile?.parentFile ?: return args
        val externalRoot = File(outputBase, "external")
        if (!externalRoot.isDirectory) {
            return args
        }

        val out = args.toMutableList()
        // For these flags the path is the next argument, which is rewritten while the flag is
        // skipped. `-isysroot` is handled only in this separate form, not in the joined forms.
        val twoArgFlags = setOf("-I", "-iquote", "-isystem", "-idirafter", "-isysroot")
        var i = 0
        while (i < out.size) {
            val arg = out[i]
            if (arg in twoArgFlags && i + 1 < out.size) {
                out[i + 1] = normalizeIncludePathToken(out[i + 1], execrootDir, externalRoot)
                i += 2
                continue
            }
            // Every other argument is checked for a joined include form such as `-Ipath` or
            // `-I=path`.
            out[i] = normalizeCombinedIncludeArg(arg, execrootDir, externalRoot)
            i += 1
        }
        return out
    }

    /**
     * The `=` forms are checked first, so `-I=foo` maps `foo` and not `=foo`. A joined value
     * starting with `-` is left alone. When the path does not change, the original string is
     * returned as it was.
     */
    private fun normalizeCombinedIncludeArg(
        arg: String,
        execrootDir: File,
        externalRoot: File,
    ): String {
        val equalsPrefixes = listOf("-I=", "-iquote=", "-isystem=", "-idirafter=")
        equalsPrefixes.forEach { prefix ->
            if (arg.startsWith(prefix) && arg.length != prefix.length) {
                val value = arg.substring(prefix.length)
                val mapped = normalizeIncludePathToken(value, execrootDir, externalRoot)
                return if (mapped == value) arg else prefix + mapped
            }
        }

        val directPrefixes = listOf("-I", "-iquote", "-isystem", "-idirafter")
        directPrefixes.forEach { prefix ->
            if (arg.startsWith(prefix) && arg.length != prefix.length && arg[prefix.length] != '-') {
                val value = arg.substring(prefix.length)
                val mapped = normalizeIncludePathToken(value, execrootDir, externalRoot)
                return if (mapped == value) arg else prefix + mapped
            }
        }

        return arg
    }

    /**
     * Maps one include path: `./external/r/inc` becomes `<execroot>/external/r/inc` if that
     * exists, else `<outputBase>/external/r/inc`. `bazel-out/cfg/bin/external/r/inc` becomes
     * `<outputBase>/external/r/inc`. Absolute paths that exist are kept, and missing ones are
     * tried through remapAbsoluteExternalToken. Any token that cannot be mapped is returned
     * unchanged.
     */
    private fun normalizeIncludePathToken(
        token: String,
        execrootDir: File,
        externalRoot: File,
    ): String {
        if (token.isBlank()) {
            return token
        }

        val tokenFile = File(token)
        if (tokenFile.isAbsolute) {
            if (tokenFile.exists()) {
                return token
            }
            return remapAbsoluteExternalToken(token, externalRoot) ?: token
        }

        // Only one leading `./` is removed, and only for the checks; a token that cannot be mapped
        // comes back with its `./`.
        val normalized = token.removePrefix("./")
        if (!normalized.startsWith("external/") && !normalized.startsWith("bazel-out/")) {
            return token
        }

        val execrootRelative = File(execrootDir, normalized)
        if (execrootRelative.exists()) {
            return execrootRelative.absolutePath
        }

        if (normalized.startsWith("external/")) {
            val candidate = File(externalRoot, normalized.removePrefix("external/"))
            if (candidate.exists()) {
                return candidate.absolutePath
            }
        }

        // Only the first `/external/` segment counts. The repository name and the rest of the path
        // are joined again under the output base's external directory.
        if (normalized.startsWith("bazel-out/") && normalized.contains("/external/")) {
            val marker = "/external/"
            val idx = normalized.indexOf(marker)
            if (idx >= 0) {
                val tail = normalized.substring(idx + marker.length)
                val slash = tail.indexOf('/')
                val repo = if (slash >= 0) tail.substring(0, slash) else tail
                val rest = if (slash >= 0) tail.substring(slash) else ""
                if (repo.isNotBlank()) {
                    val candidate = File(externalRoot, repo + rest)
                    if (candidate.exists()) {
                        return candidate.absolutePath
                    }
                }
            }
        }

        return token
    }

    /**
     * Handles absolute paths into an execroot or bazel-out that no longer exist:
     * `/x/execroot/ws/external/r/inc` becomes `<outputBase>/external/r/inc` when that exists.
     * Backslashes are treated as slashes for matching, and null means no mapping was found.
     */
    private fun remapAbsoluteExternalToken(
        token: String,
        externalRoot: File,
    ): String? {
        val normalized = token.replace('\\', '/')
        if (!normalized.contains("/execroot/") && !normalized.contains("/bazel-out/")) {
            return null
        }
        val marker = "/external/"
        val idx = normalized.indexOf(marker)
        if (idx < 0) {
            return null
        }
        val tail = normalized.substring(idx + marker.length)
        if (tail.isBlank()) {
            return null
        }
        val candidate = File(externalRoot, tail)
        return if (candidate.exists()) candidate.absolutePath else null
    }

    /**
     * Runs a command and captures both streams in memory, decoding them as UTF-8 once the process
     * ends. Exit codes do not throw, so callers decide between report and fail. The child runs
     * without JAVA_TOOL_OPTIONS from this environment.
     */
    private fun execAndCapture(
        command: List<String>,
        workingDir: File,
    ): ExecResult {
        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        val result =
            execOperations.exec { spec ->
                spec.commandLine(command)
                spec.workingDir = workingDir
                spec.environment.remove("JAVA_TOOL_OPTIONS")
                spec.standardOutput = stdout
                spec.errorOutput = stderr
                spec.isIgnoreExitValue = true
            }
        return ExecResult(result.exitValue, stdout.toString(Charsets.UTF_8), stderr.toString(Charsets.UTF_8))
    }

    /**
     * Streams stdout into the file, replacing any old content. `use` closes the stream even if
     * exec throws, and stderr is captured in memory as in execAndCapture.
     */
    private fun execToFile(
        command: List<String>,
        workingDir: File,
        outputFile: File,
    ): ExecResult {
        outputFile.parentFile.mkdirs()
        val result =
            outputFile.outputStream().use { out ->
                val stderr = ByteArrayOutputStream()
                val execResult =
                    execOperations.exec { spec ->
                        spec.commandLine(command)
                        spec.workingDir = workingDir
                        spec.environment.remove("JAVA_TOOL_OPTIONS")
                        spec.standardOutput = out
                        spec.errorOutput = stderr
                        spec.isIgnoreExitValue = true
                    }
                ExecResult(execResult.exitValue, "", stderr.toString(Charsets.UTF_8))
            }
        return result
    }

    /**
     * Bazel's command layout: binary, then startup options, then the command and its arguments.
     */
    private fun buildBazelCommand(
        bazel: String,
        startupOpts: List<String>,
        args: List<String>,
    ): List<String> = listOf(bazel) + startupOpts + args

    /**
     * For log lines only: 8 items with the limit of 6 show the first six followed by ", ...", and
     * an empty list shows `<empty>`.
     */
    private fun previewList(
        items: List<String>,
        limit: Int = 6,
    ): String {
        if (items.isEmpty()) {
            return "<empty>"
        }
        val shown = items.take(limit).joinToString(", ")
        return if (items.size > limit) "$shown, ..." else shown
    }
}
