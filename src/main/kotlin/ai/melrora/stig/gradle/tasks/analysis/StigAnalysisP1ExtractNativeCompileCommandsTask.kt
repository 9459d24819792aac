/*
 * Gradle task that collects compile commands for the C/C++ sources of selected Bazel targets and
 * writes them as JSON, along with side files that record what was queried. run() resolves the
 * workspace and execroot and builds a candidate list. That list is either the explicit compdb
 * targets, or the bazelTarget hint plus packages inferred from a call-sites file, and interface
 * targets are appended in both cases. Packages are expanded through bazel query, the targets are
 * optionally built in chunks, and then one bazel aquery per target writes a numbered JSON file.
 * buildCompileCommands parses those files, expands @param files, normalizes include paths and
 * drops duplicate actions, and run attaches one shared compilation-inputs snapshot to every entry
 * before writing them. All process launches go through execAndCapture or execToFile, which set
 * Gradle to ignore the exit value, so each caller checks exitCode itself.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandConfiguration
import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.shellSplit
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigBazelExecrootAccessCoordinator
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.captureNativeCompilationInputs
import ai.melrora.stig.gradle.support.execWithSpec
import ai.melrora.stig.gradle.support.firstNonBlank
import ai.melrora.stig.gradle.support.formatStigDuration
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.gradle.support.queryBazelCompilationHeaders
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
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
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

@CacheableTask
abstract class StigAnalysisP1ExtractNativeCompileCommandsTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Injected by Gradle and used by execAndCapture and execToFile. It is also passed directly to
     * queryBazelCompilationHeaders.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Inject
    abstract val projectLayout: ProjectLayout

    @get:Input
    abstract val projectPath: Property<String>

    /**
     * Shared build service looked up by name. run asks it for the execroot of the workspace for a
     * given binary and set of startup options, and treats the result as a directory path string.
     */
    @get:ServiceReference("stigBazelExecrootAccessCoordinator")
    abstract val bazelExecrootAccessCoordinator: Property<StigBazelExecrootAccessCoordinator>

    @get:Input
    abstract val userRepoDir: Property<String>

    @get:Input
    abstract val userWorkingDir: Property<String>

    /**
     * Consulted only when compdbTargets is empty after trimming. It then becomes the first
     * candidate, ahead of the packages inferred from call sites.
     */
    @get:Optional
    @get:Input
    abstract val bazelTarget: Property<String>

    @get:Input
    abstract val bazelBinary: Property<String>

    /**
     * Passed to bazel build, bazel aquery and the declared-header query alike, so all three see
     * the same build configuration.
     */
    @get:Input
    abstract val bazelBuildOptions: ListProperty<String>

    @get:Optional
    @get:Input
    abstract val bazelStartupOptions: ListProperty<String>

    /**
     * When this holds at least one non-blank entry, it replaces both bazelTarget and call-site
     * inference.
     */
    @get:Input
    abstract val compdbTargets: ListProperty<String>

    /**
     * Appended to the candidates in every case, after either the explicit targets or the inferred
     * ones.
     */
    @get:Input
    abstract val interfaceTargets: ListProperty<String>

    /**
     * Read line by line by inferPackagesFromCallSites. A missing or nonexistent file yields no
     * inferred packages rather than an error.
     */
    @get:Optional
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val callSitesFile: RegularFileProperty

    /**
     * Controls two filters: whether queryTargets asks for cc_test rules, and whether run drops
     * labels that contain "/test:".
     */
    @get:Input
    abstract val includeTests: Property<Boolean>

    /**
     * This property shares its name with the private prebuildTargets method. Kotlin resolves
     * prebuildTargets.get() to the property and prebuildTargets(...) to the method.
     */
    @get:Input
    abstract val prebuildTargets: Property<Boolean>

    /**
     * Sent as the -c value to every aquery and to the declared-header query.
     */
    @get:Input
    abstract val aqueryCompilationMode: Property<String>

    /**
     * Decides which aquery actions become compile entries. runAquery adds CppLink and CppArchive
     * to the query itself, and the set is also handed to captureNativeCompilationInputs.
     */
    @get:Input
    abstract val aqueryMnemonics: ListProperty<String>

    @get:Input
    abstract val normalizeIncludePaths: Property<Boolean>

    @get:OutputFile
    abstract val compileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val targetsFile: RegularFileProperty

    /**
     * Holds the aquery_N.json files from runAquery and the declared_headers.json written by run.
     */
    @get:OutputDirectory
    abstract val aqueryOutputDir: DirectoryProperty

    /**
     * Contains one line per aquery file that was kept, written as the selected target, a tab, and
     * the absolute file path.
     */
    @get:OutputFile
    abstract val aqueryInputsFile: RegularFileProperty

    @get:OutputDirectory
    abstract val compilationInputsDirectory: DirectoryProperty

    /**
     * Marked as an input so that the absolute path of the inputs directory becomes part of the
     * cache key. Moving the build directory therefore changes the key even when the contents are
     * the same.
     */
    @get:Input
    val compilationInputsLocation: String
        get() = compilationInputsDirectory.get().asFile.absolutePath

    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Optional
    @get:Input
    abstract val failAt: Property<ProblemSeverity>

    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    /**
     * The defaults apply only where the build script leaves a property unset. With them, a run
     * queries CppCompile in fastbuild mode, prebuilds, excludes tests and normalizes include
     * paths.
     */
    init {
        bazelBinary.convention("bazel")
        bazelBuildOptions.convention(listOf("--cxxopt=-std=gnu++17", "--host_cxxopt=-std=gnu++17"))
        bazelStartupOptions.convention(listOf("--batch_cpu_scheduling"))
        compdbTargets.convention(emptyList())
        interfaceTargets.convention(emptyList())
        includeTests.convention(false)
        prebuildTargets.convention(true)
        aqueryCompilationMode.convention("fastbuild")
        aqueryMnemonics.convention(listOf("CppCompile"))
        normalizeIncludePaths.convention(true)
        codePresent.convention(true)
        compilationInputsDirectory.convention(
            project.layout.buildDirectory.dir("stig/$name/compilation_inputs")
        )
        // When codePresent is false, Gradle skips the task without calling run, so no outputs are
        // written.
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        getStigReporter().lifecycle(StigLogEvent.START)
        val totalStart = System.nanoTime()
        val reporter = GradleStigProblemReporter(
            projectPath.get(),
            name,
            logger,
            problemsFile.get().asFile,
            failAt.orNull,
            getStigReporter()
        )
        // userRepoDir takes precedence over userWorkingDir. If neither has a non-blank value, the
        // missing directory is reported as a critical configuration problem through reporter.fail.
        val workspaceRootOverride = firstNonBlank(userRepoDir.orNull, userWorkingDir.orNull)
            ?: reporter.fail(
                InvalidConfiguration(
                    "Missing workspace directory.",
                    ProblemSeverity.CRITICAL,
                    "Run via the wrapper or pass -PuserRepoDir/-PuserWorkingDir."
                )
            )

        val workspaceRootDir = resolveWorkspaceDir(projectLayout, workspaceRootOverride)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "workspaceDir={}", workspaceRootDir.absolutePath)
        val bazel = bazelBinary.get().trim()
        if (bazel.isBlank()) reporter.fail(InvalidConfiguration("bazelBinary is blank", ProblemSeverity.CRITICAL))

        // Blank and padded startup options are cleaned here because they are placed verbatim
        // before every Bazel subcommand. Build options are passed through unchanged.
        val startupOpts = bazelStartupOptions.get().map { it.trim() }.filter { it.isNotBlank() }
        val buildOpts = bazelBuildOptions.get()
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "bazel={} startupOptsCount={} startupOptsPreview={} buildOptsCount={} buildOptsPreview={}",
            bazel, startupOpts.size, previewList(startupOpts), buildOpts.size, previewList(buildOpts)
        )
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "includePathNormalization enabled={}",
            normalizeIncludePaths.get()
        )
        // The execroot is fetched once, before any query, and the same value is reused for @param
        // expansion, source mapping, include normalization and the inputs snapshot.
        val execroot = bazelExecrootAccessCoordinator.get().execroot(workspaceRootDir, bazel, startupOpts)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "execroot={}", execroot)

        // Explicit targets are trimmed and stripped of blanks before the emptiness check. A list
        // containing only spaces therefore falls through to the hint-and-inference branch.
        val explicitTargets = compdbTargets.get().map { it.trim() }.filter { it.isNotBlank() }
        val candidateItems = mutableListOf<String>()
        if (explicitTargets.isNotEmpty()) {
            candidateItems.addAll(explicitTargets)
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "using explicit compdb targets (count={})",
                explicitTargets.size
            )
        } else {
            val targetHint = bazelTarget.orNull?.trim()
            if (!targetHint.isNullOrBlank()) {
                candidateItems.add(targetHint)
            }
            // Call-site inference runs even when a bazelTarget hint is present. Both contribute
            // candidates, with the hint first.
            val derived = inferPackagesFromCallSites()
            if (derived.isNotEmpty()) {
                getStigReporter().lifecycle(
                    StigLogEvent.PROGRESS,
                    "inferred packages from call sites (count={})",
                    derived.size
                )
            } else {
                getStigReporter().lifecycle(StigLogEvent.PROGRESS, "no inferred packages from call sites")
            }
            candidateItems.addAll(derived)
        }
        candidateItems.addAll(interfaceTargets.get().map { it.trim() }.filter { it.isNotBlank() })
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "candidate items count={} preview={}",
            candidateItems.size, previewList(candidateItems)
        )

        // Candidates may still contain duplicates here. expandTargets collapses them while keeping
        // the order in which they were first seen.
        val targets = expandTargets(bazel, startupOpts, workspaceRootDir, candidateItems, reporter)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "expanded to targets count={}", targets.size)
        // The text filter also removes explicit targets, not only queried ones. For example,
        // //a/test:t is dropped, while //a/tests:t is kept because it lacks the exact "/test:"
        // segment.
        val filteredTargets = if (includeTests.get()) targets else targets.filterNot { it.contains("/test:") }
        // Sorting into a set removes duplicates and fixes the lexicographic order. That order
        // drives the aquery_N numbering and the contents of the targets file.
        val selectedTargets = filteredTargets
            .toSortedSet()
            .toList()
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "filtered targets count={} (includeTests={})",
            selectedTargets.size, includeTests.get()
        )
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "selected targets:\n{}",
            selectedTargets.joinToString(System.lineSeparator())
        )
        // The targets file is written before the empty check, so it exists, possibly empty, even
        // when selection fails just below.
        targetsFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(selectedTargets.joinToString("\n"))
        }
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "wrote targets file {}",
            targetsFile.get().asFile.absolutePath
        )

        if (selectedTargets.isEmpty()) {
            reporter.fail(
                InvalidConfiguration(
                    "No Bazel targets selected for aquery.",
                    ProblemSeverity.CRITICAL,
                    "candidateItems=${candidateItems.joinToString(", ")}"
                )
            )
        }

        // Prebuilding lets aquery see generated files and @param files that only exist after a
        // build. When it is skipped, expandParams keeps any @file argument whose file is absent.
        if (prebuildTargets.get()) {
            val prebuildStart = System.currentTimeMillis()
            prebuildTargets(bazel, startupOpts, workspaceRootDir, selectedTargets, reporter)
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "prebuild finished in {}",
                formatStigDuration(System.currentTimeMillis() - prebuildStart)
            )
        } else {
            getStigReporter().lifecycle(StigLogEvent.PROGRESS, "prebuild skipped")
        }

        val aqueryStart = System.currentTimeMillis()
        // runAquery returns only the targets whose aquery exited with 0 and produced a non-empty
        // file. Failed targets are dropped without a problem report, so the empty check below
        // covers only the case where every target failed.
        val aqueryFiles = runAquery(bazel, startupOpts, workspaceRootDir, selectedTargets)
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "aquery finished in {} (files={})",
            formatStigDuration(System.currentTimeMillis() - aqueryStart), aqueryFiles.size
        )

        if (aqueryFiles.isEmpty()) {
            reporter.fail(
                PostconditionViolated(
                    "No aquery JSON produced; compile_commands.json was not generated.",
                    details = "targets=${selectedTargets.joinToString(", ")}"
                )
            )
        }
        // Each line pairs a selected target with its aquery JSON file, separated by a tab, in the
        // same order as aqueryFiles.
        aqueryInputsFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(aqueryFiles.joinToString("\n") { "${it.selectedTarget}\t${it.file.absolutePath}" })
        }

        val mapper = jacksonObjectMapper()
        // buildElapsed covers only JSON parsing and entry building. It excludes the header query
        // and the snapshot capture that follow.
        val buildStart = System.currentTimeMillis()
        var entries = buildCompileCommands(mapper, aqueryFiles, execroot, workspaceRootDir)
        val buildElapsed = System.currentTimeMillis() - buildStart
        if (entries.isEmpty()) {
            reporter.fail(
                PostconditionViolated(
                    "Bazel aquery produced no compile-command entries.",
                    details = "aqueryFiles=${aqueryFiles.joinToString(", ") { it.file.absolutePath }}"
                )
            )
        }

        // Query the headers declared by the selected targets.
        val declaredHeadersRoot = queryBazelCompilationHeaders(
            execOperations,
            getStigReporter(),
            bazel,
            workspaceRootDir,
            startupOpts,
            buildOpts,
            aqueryCompilationMode.get(),
            selectedTargets
        )
        // This relies on aqueryOutputDir already existing, which runAquery ensures through mkdirs.
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            aqueryOutputDir.get().asFile.resolve("declared_headers.json"),
            declaredHeadersRoot
        )

        // The snapshot receives every aquery file, including actions for CppLink and CppArchive,
        // while the entries passed alongside contain only actions matching aqueryMnemonics.
        val inputsSnapshot = captureNativeCompilationInputs(
            aqueryFiles.map { it.file },
            entries,
            workspaceRootDir,
            File(execroot),
            compilationInputsDirectory.get().asFile,
            aqueryMnemonics.get().toSet(),
            declaredHeadersRoot
        )
        // Every entry receives the same snapshot object, so the compile-commands JSON repeats it
        // once per entry.
        entries = entries.map {
            it.copy(inputSnapshot = inputsSnapshot)
        }

        compileCommandsFile.get().asFile.apply {
            parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(this, entries)
        }
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "buildCompileCommands completed in {} s",
            buildElapsed / 1000.0
        )
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "compile_commands written (entries={})", entries.size)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "created {}", compileCommandsFile.get().asFile.absolutePath)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "created {}", targetsFile.get().asFile.absolutePath)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "created {}", aqueryInputsFile.get().asFile.absolutePath)
        // The total is measured with nanoTime from the start of run, while the individual phases
        // use currentTimeMillis.
        val totalMs = (System.nanoTime() - totalStart) / 1_000_000
        getStigReporter().lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to (totalMs / 1000.0))
    }

    /**
     * Turns a call-site listing into Bazel package labels. Only lines that begin with
     * "path:digits:" and whose path lies under one of three top-level directories contribute. The
     * linked set keeps the first-seen order and drops repeats.
     */
    private fun inferPackagesFromCallSites(): List<String> {
        val file = callSitesFile.orNull?.asFile
            ?: return emptyList()
        if (!file.exists()) return emptyList()
        val packages = linkedSetOf<String>()
        // The capture stops at the first colon, so a path containing a colon is cut short at that
        // point.
        val pattern = Regex("""^([^:]+):\d+:""")
        file.forEachLine(Charsets.UTF_8) { line ->
            val match = pattern.find(line) ?: return@forEachLine
            val path = match.groupValues[1]
            if (!(path.startsWith("activities/") || path.startsWith("autonomus_driving/") || path.startsWith("verification/"))) return@forEachLine
            val parts = path.split('/')
            // "activities/a/b/src/x.cc:12:" gives "//activities/a/b", "autonomus_driving/a/b/src/x.cc:12:"
            // gives "//autonomus_driving/a/b", and "verification/v/x.cc:3:" gives "//verification/v".
            when {
                // dropLast(1) removes the file name before take keeps the leading directories. For
                // example, "activities/a/x.cc" gives the parts [activities, a, x.cc], which become
                // "//activities/a", and a path of only two parts is ignored.
                parts.size >= 3 && (parts[0] == "activities" || parts[0] == "autonomus_driving") -> packages.add("//${parts.dropLast(1).take(3).joinToString("/")}")
                parts.size >= 2 && parts[0] == "verification" -> packages.add("//${parts.dropLast(1).take(2).joinToString("/")}")
            }
        }
        return packages.toList()
    }

    /**
     * Resolves each candidate into concrete labels. Items with a colon are kept as they are, bare
     * packages are expanded by bazel query, and anything else is reported at LOW severity and
     * skipped. The linked set removes duplicates across all items.
     */
    private fun expandTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceRootDir: File,
        items: List<String>,
        reporter: StigProblemReporter
    ): List<String> {
        val targets = linkedSetOf<String>()
        items.map { it.trim() }.filter { it.isNotBlank() }.forEach { item ->
            when {
                // The target check must come first because every target label also passes
                // looksLikePackage. For example, "//a:b" is kept, "//a" is queried, and "a/b" is
                // skipped.
                looksLikeTarget(item) -> targets.add(item)
                looksLikePackage(item) -> targets.addAll(
                    queryTargets(bazel, startupOpts, workspaceRootDir, item, reporter)
                )
                else -> reporter.report(
                    InvalidConfiguration(
                        "Skipping invalid Bazel package/target.",
                        ProblemSeverity.LOW,
                        item
                    )
                )
            }
        }
        return targets.toList()
    }

    private fun looksLikeTarget(value: String): Boolean {
        return (value.startsWith("//") || value.startsWith("@")) && value.contains(":")
    }

    private fun looksLikePackage(value: String): Boolean {
        return value.startsWith("//") || value.startsWith("@")
    }

    /**
     * Lists the cc rules directly inside one package. A failing query is reported at LOW severity
     * and contributes nothing, so one bad package does not stop the others.
     */
    private fun queryTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceRootDir: File,
        pkg: String,
        reporter: StigProblemReporter
    ): List<String> {
        // For pkg "//a/b" without tests, the query becomes kind('cc_(binary|library)', //a/b:*),
        // and it matches rules only, not files.
        val query = if (includeTests.get()) {
            "kind('cc_(binary|library|test)', $pkg:*)"
        } else {
            "kind('cc_(binary|library)', $pkg:*)"
        }
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "bazel query {}", pkg)
        val result = execAndCapture(buildBazelCommand(bazel, startupOpts, listOf("query", query)), workspaceRootDir)
        if (result.exitCode != 0) {
            reporter.report(
                ExternalToolFailure("Bazel query failed for $pkg.", ProblemSeverity.LOW, result.stderr.trim())
            )
            return emptyList()
        }
        val targets = result.stdout.lines().map { it.trim() }.filter { it.isNotBlank() }
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "bazel query {} -> {} targets", pkg, targets.size)
        return targets
    }

    /**
     * Builds the selected targets in batches of 100 before aquery runs. For example, 250 targets
     * become three bazel build calls of 100, 100 and 50 targets. A failure in any batch is
     * reported as critical, and the remaining batches are not attempted.
     */
    private fun prebuildTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceRootDir: File,
        targets: List<String>,
        reporter: StigProblemReporter
    ) {
        val buildOptions = bazelBuildOptions.get()
        val batches = targets.chunked(100)
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "prebuild {} targets in {} chunks",
            targets.size, batches.size
        )
        batches.forEachIndexed { index, batch ->
            val cmd = mutableListOf(bazel)
            cmd.addAll(startupOpts)
            cmd.add("build")
            cmd.addAll(buildOptions)
            cmd.addAll(batch)
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "prebuild chunk {}/{} (targets={}, preview={})",
                index + 1, batches.size, batch.size, previewList(batch)
            )
            val result = execAndCapture(cmd, workspaceRootDir)
            if (result.exitCode != 0) {
                reporter.fail(
                    ExternalToolFailure("Bazel build failed.", ProblemSeverity.CRITICAL, result.stderr.trim())
                )
            }
        }
    }

    /**
     * Links an aquery JSON file to the selected target it was queried for. The pair is carried
     * into the aquery inputs file and into each entry's selectedTarget.
     */
    data class AqueryOutput(val file: File, val selectedTarget: String)

    /**
     * Runs one aquery per target into aqueryOutputDir/aquery_N.json. N is one-based and follows
     * the order of targets, so a dropped target leaves a gap in the numbering.
     */
    private fun runAquery(
        bazel: String,
        startupOpts: List<String>,
        workspaceRootDir: File,
        targets: List<String>
    ): List<AqueryOutput> {
        val out = aqueryOutputDir.get().asFile
        out.mkdirs()
        val buildOptions = bazelBuildOptions.get()
        /**
         * Link and archive actions are always queried in addition to the configured mnemonics, and
         * distinct removes repeats. With the defaults, the list is CppCompile, CppLink and
         * CppArchive.
         */
        val mnemonics = (aqueryMnemonics.get() + listOf("CppLink", "CppArchive")).distinct()
        val outputs = mutableListOf<AqueryOutput>()

        var index = 0
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "aquery targets count={} mode={} mnemonics={}",
            targets.size,
            aqueryCompilationMode.get(),
            mnemonics.joinToString(",")
        )
        for (target in targets) {
            index++
            val outFile = File(out, "aquery_$index.json")

            // For a target //p:t with the default mnemonics, the expression is
            // mnemonic('(CppCompile|CppLink|CppArchive)', deps(//p:t)).
            val mnemonicsExpr = if (mnemonics.size == 1) {
                "mnemonic('${mnemonics[0]}', deps($target))"
            } else {
                "mnemonic('(${mnemonics.joinToString("|")})', deps($target))"
            }
            val cmd = mutableListOf(bazel).apply {
                addAll(startupOpts)
                addAll(listOf("aquery", "-c", aqueryCompilationMode.get()))
                addAll(buildOptions)
                addAll(
                    listOf(
                        "--include_commandline",
                        "--include_artifacts",
                        "--output=jsonproto",
                        mnemonicsExpr
                    )
                )
            }

            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "aquery [{}/{}] target={}",
                index, targets.size, target
            )
            // stdout streams straight into the file, so a large aquery result is never held in
            // memory.
            val result = execToFile(cmd, workspaceRootDir, outFile)
            // A file is kept only if the exit code is 0 and the output is non-empty. Otherwise the
            // partial file is deleted, so later steps never parse it.
            if (result.exitCode == 0 && outFile.length() > 0) {
                outputs.add(AqueryOutput(outFile, target))
            } else {
                outFile.delete()
            }
        }

        return outputs
    }

    /**
     * Converts aquery JSON files into sorted compile entries. For each file it indexes the
     * configurations and target labels, then keeps only actions whose mnemonic is in
     * aqueryMnemonics, whose argument list is non-empty, and for which a source can be found.
     * Duplicates across all files are dropped.
     */
    internal fun buildCompileCommands(
        mapper: ObjectMapper,
        aqueryFiles: List<AqueryOutput>,
        execroot: String,
        workspaceDir: File
    ): List<CompileCommandEntry> {
        val execrootDir = File(execroot)
        val workspaceRootAbs = workspaceDir.toPath().toAbsolutePath().normalize()
        val out = mutableListOf<CompileCommandEntry>()
        // The key combines the mapped source path, the normalized arguments, the configuration and
        // the execution platform. The same source compiled with different flags or configurations
        // therefore yields separate entries.
        val seen = HashSet<List<Any?>>()

        for ((aqueryFile, selectedTarget) in aqueryFiles) {
            val root = mapper.readTree(aqueryFile)
            // Blank checksum, mnemonic and platform values are stored as null. If ids repeat, the
            // last configuration with that id wins.
            val configurations = root.path("configuration").associate { node ->
                val id = node.path("id").asText()
                id to CompileCommandConfiguration(
                    id = id,
                    checksum = node.path("checksum").asText().takeIf { it.isNotBlank() },
                    mnemonic = node.path("mnemonic").asText().takeIf { it.isNotBlank() },
                    platformName = node.path("platformName").asText().takeIf { it.isNotBlank() },
                    isTool = node.path("isTool").asBoolean(false)
                )
            }
            // Maps each numeric target id to its label. Later, an action's targetId is resolved
            // through this map, and a missing or blank label leaves target as null.
            val targetsById = root.path("targets")
                .filter { it.isObject }
                .associate { it.path("id").asInt() to it.path("label").asText() }
            val actions = mutableListOf<JsonNode>()
            val actionsNode = root.path("actions")
            // The top-level actions array is preferred. If it is absent, the recursive scan
            // collects every object that has both a mnemonic and an argument list, wherever it
            // appears in the tree.
            if (actionsNode.isArray) {
                actions.addAll(actionsNode.filterIsInstance<JsonNode>())
            } else {
                collectActions(root, actions)
            }

            actions.forEach { action ->
                val mnemonic = action.path("mnemonic").asText()
                if (!aqueryMnemonics.get().contains(mnemonic)) return@forEach

                // Both "arguments" and "argv" are accepted. Blank arguments are dropped before
                // @param expansion.
                val argv = action.get("arguments") ?: action.get("argv")
                if (argv == null || !argv.isArray) return@forEach
                val args = argv.map { it.asText() }.filter { it.isNotBlank() }
                if (args.isEmpty()) return@forEach

                val expandedArgs = expandParams(args, execrootDir)
                val source = findSource(expandedArgs) ?: return@forEach
                // An action without a configurationId gets a null configuration. An action whose
                // id is not among the configurations aborts the whole task with a GradleException.
                val sourceId = action.get("configurationId")?.let { idNode ->
                    val id = idNode.asText()
                    configurations[id] ?: throw GradleException(
                        "Bazel action ${action.path("actionKey").asText()} references missing configuration $id in ${aqueryFile.absolutePath}"
                    )
                }
                val executionPlatform = action.path("executionPlatform").asText().takeIf { it.isNotBlank() }

                // Every entry uses the execroot as its directory, so the sort below orders entries
                // by file and then by command.
                val directory = execrootDir.absolutePath
                // Relative sources are resolved against the execroot before being mapped back into
                // the workspace.
                val sourceFile = if (File(source).isAbsolute) source else File(execrootDir, source).absolutePath
                val workspaceMappedSourceFile = mapSourcePathForWorkspace(sourceFile, execrootDir, workspaceRootAbs)
                val normalizedArgs = normalizeIncludePathArgs(expandedArgs, execrootDir)
                val key = listOf(workspaceMappedSourceFile, normalizedArgs, sourceId, executionPlatform)
                if (!seen.add(key)) return@forEach

                val command = shellJoin(normalizedArgs)
                val targetId = action.path("targetId")
                    .takeIf { it.isIntegralNumber }
                    ?.asInt()
                    ?.let(targetsById::get)
                    ?.takeIf { it.isNotBlank() }
                out.add(
                    CompileCommandEntry(
                        directory = directory,
                        file = workspaceMappedSourceFile,
                        arguments = normalizedArgs,
                        command = command,
                        target = targetId,
                        selectedTarget = selectedTarget,
                        actionKey = action.path("actionKey").asText().takeIf { it.isNotBlank() },
                        configuration = sourceId,
                        executionPlatform = executionPlatform
                    )
                )
            }
        }

        return out.sortedWith(
            compareBy<CompileCommandEntry> { it.directory }
                .thenBy { it.file }
                .thenBy { it.command }
        )
    }

    /**
     * Maps an execroot path to the matching workspace file when one exists. Paths already inside
     * the workspace, or outside the execroot, are returned as normalized absolute paths. For
     * example, with workspace /w/ws and execroot /x/ws, /x/ws/p/a.cc gives relative "p/a.cc",
     * which becomes /w/ws/p/a.cc if that file exists.
     */
    private fun mapSourcePathForWorkspace(sourcePath: String, execrootDir: File, workspaceRootAbs: Path): String {
        val sourceAbs = File(sourcePath).toPath().toAbsolutePath().normalize()
        if (sourceAbs.startsWith(workspaceRootAbs)) return sourceAbs.toString()

        val execrootAbs = execrootDir.toPath().toAbsolutePath().normalize()
        if (!sourceAbs.startsWith(execrootAbs)) return sourceAbs.toString()

        val workspaceName = workspaceRootAbs.fileName?.toString().orEmpty()
        val relativeToExecroot = execrootAbs.relativize(sourceAbs).toString().replace('\\', '/')
        val workspacePrefix = "$workspaceName/"
        // When the execroot sits one level above a directory named like the workspace, that
        // leading name is stripped. For example, with workspace /w/ws and execroot /x, "ws/p/a.cc"
        // becomes "p/a.cc".
        val relativeInWorkspace = when {
            workspaceName.isBlank() -> relativeToExecroot
            relativeToExecroot.startsWith(workspacePrefix) -> relativeToExecroot.removePrefix(workspacePrefix)
            relativeToExecroot == workspaceName -> ""
            else -> relativeToExecroot
        }
        if (relativeInWorkspace.isBlank()) return sourceAbs.toString()

        val workspaceCandidate = workspaceRootAbs.resolve(relativeInWorkspace).normalize()
        // The candidate must stay inside the workspace after normalization and must exist on disk.
        // Otherwise the execroot path is kept, so generated sources keep their bazel-out location.
        if (workspaceCandidate.startsWith(workspaceRootAbs) && workspaceCandidate.toFile().exists()) {
            return workspaceCandidate.toString()
        }
        return sourceAbs.toString()
    }

    /**
     * Walks every object and array depth-first and keeps matching nodes in document order. Nested
     * action nodes are also visited after their parent has been added.
     */
    private fun collectActions(node: JsonNode, out: MutableList<JsonNode>) {
        when {
            node.isObject -> {
                if (node.has("mnemonic") && (node.has("arguments") || node.has("argv"))) {
                    out.add(node)
                }
                node.properties().forEach { collectActions(it.value, out) }
            }
            node.isArray -> node.forEach { collectActions(it, out) }
        }
    }

    /**
     * The argument after the first "-c" is taken as the source. Only when no such argument exists
     * does it fall back to the first argument ending in .cc, .cpp, .cxx or .c.
     */
    private fun findSource(args: List<String>): String? {
        val cIndex = args.indexOf("-c")
        if (cIndex >= 0 && cIndex + 1 < args.size) {
            return args[cIndex + 1]
        }
        return args.firstOrNull { it.endsWith(".cc") || it.endsWith(".cpp") || it.endsWith(".cxx") || it.endsWith(".c") }
    }

    private fun expandParams(args: List<String>, execroot: File): List<String> {
        val out = mutableListOf<String>()
        args.forEach { arg ->
            if (!arg.startsWith("@") || arg.length <= 1) {
                out.add(arg)
                return@forEach
            }
            val path = arg.substring(1)
            val file = if (File(path).isAbsolute) File(path) else File(execroot, path)
            if (!file.exists()) {
                out.add(arg)
                return@forEach
            }
            val content = try {
                file.readText()
            } catch (e: Exception) {
                out.add(arg)
                return@forEach
            }
            val lines = content.lines().map { it.trim() }.filter { it.isNotBlank() }
            // A file of several lines with no line starting with "#" is taken as one argument per
            // line, without shell parsing. A single-line file, or one that contains a "#" line, is
            // shell-split as a whole.
            val isSimpleList = lines.size > 1 && lines.all { !it.startsWith("#") }
            if (isSimpleList) {
                out.addAll(lines)
            } else {
                out.addAll(shellSplit(content))
            }
        }
        return out
    }

    /**
     * Rewrites include-path values that point into Bazel's output tree so that they become
     * existing absolute paths. The external root is taken as the execroot's grandparent plus
     * "external". If that directory is missing, or normalization is turned off, the arguments are
     * returned unchanged.
     */
    private fun normalizeIncludePathArgs(args: List<String>, execrootDir: File): List<String> {
        if (!normalizeIncludePaths.get()) return args
        val outputBaseDir = execrootDir.parentFile?.parentFile ?: return args
        val externalRoot = File(outputBaseDir, "external")
        if (!externalRoot.isDirectory) return args

        val out = args.toMutableList()
        val twoArgFlags = setOf("-I", "-iquote", "-isystem", "-idirafter", "-isysroot")
        var i = 0
        while (i < out.size) {
            val arg = out[i]
            // A separate flag rewrites the following argument and then skips it, so that value is
            // never examined again as a possible combined flag. A trailing flag with no value is
            // passed on to the combined check instead.
            if (arg in twoArgFlags && i + 1 < out.size) {
                out[i + 1] = normalizeIncludePathToken(out[i + 1], execrootDir, externalRoot)
                i += 2
                continue
            }
            out[i] = normalizeCombinedIncludeArg(arg, execrootDir, externalRoot)
            i += 1
        }
        return out
    }

    /**
     * Handles flags whose value is attached in the same argument. The return inside forEach exits
     * this whole function, because forEach is inlined. The forms with "=" are checked first, since
     * "-I=x" also starts with "-I".
     */
    private fun normalizeCombinedIncludeArg(arg: String, execrootDir: File, externalRoot: File): String {
        val equalPrefixes = listOf("-I=", "-iquote=", "-isystem=", "-idirafter=")
        equalPrefixes.forEach { prefix ->
            if (arg.startsWith(prefix) && arg.length != prefix.length) {
                val value = arg.substring(prefix.length)
                val normalized = normalizeIncludePathToken(value, execrootDir, externalRoot)
                return if (normalized == value) arg else "$prefix$normalized"
            }
        }

        val directPrefixes = listOf("-I", "-iquote", "-isystem", "-idirafter")
        directPrefixes.forEach { prefix ->
            if (arg.startsWith(prefix) && arg.length != prefix.length) {
                val next = arg[prefix.length]
                // A dash directly after the prefix means a different flag that happens to share
                // the prefix, so the next prefix is tried instead.
                if (next == '-') return@forEach
                val value = arg.substring(prefix.length)
                val normalized = normalizeIncludePathToken(value, execrootDir, externalRoot)
                return if (normalized == value) arg else "$prefix$normalized"
            }
        }
        return arg
    }

    /**
     * An absolute path that exists is kept. A missing absolute path is remapped into external when
     * possible. Relative values are rewritten only if they begin with external/ or bazel-out/,
     * after an optional "./" is removed. Any value that cannot be resolved to an existing path is
     * returned unchanged.
     */
    private fun normalizeIncludePathToken(token: String, execrootDir: File, externalRoot: File): String {
        if (token.isBlank()) return token

        val absolute = File(token)
        if (absolute.isAbsolute) {
            if (absolute.exists()) return token
            return remapAbsoluteExternalToken(token, externalRoot) ?: token
        }

        val normalized = token.removePrefix("./")
        if (!(normalized.startsWith("external/") || normalized.startsWith("bazel-out/"))) {
            return token
        }

        // The execroot copy is tried before the external root, so a path that exists under both
        // resolves to the execroot.
        val execrootCandidate = File(execrootDir, normalized)
        if (execrootCandidate.exists()) return execrootCandidate.absolutePath

        if (normalized.startsWith("external/")) {
            val relative = normalized.removePrefix("external/")
            val candidate = File(externalRoot, relative)
            if (candidate.exists()) return candidate.absolutePath
        }

        // For example, "bazel-out/k8-fastbuild/bin/external/zlib/include" gives the repository
        // "zlib" and the rest "/include". The candidate is therefore externalRoot/zlib/include.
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
                    if (candidate.exists()) return candidate.absolutePath
                }
            }
        }

        return token
    }

    /**
     * Applies only to absolute paths that contain /execroot/ or /bazel-out/. The text after the
     * first "/external/" is resolved under the external root. For example,
     * /o/execroot/ws/external/r/inc becomes externalRoot/r/inc if it exists, and otherwise null is
     * returned.
     */
    private fun remapAbsoluteExternalToken(token: String, externalRoot: File): String? {
        val normalized = token.replace('\\', '/')
        if (!(normalized.contains("/execroot/") || normalized.contains("/bazel-out/"))) return null
        val marker = "/external/"
        val idx = normalized.indexOf(marker)
        if (idx < 0) return null
        val tail = normalized.substring(idx + marker.length)
        if (tail.isBlank()) return null
        val candidate = File(externalRoot, tail)
        return if (candidate.exists()) candidate.absolutePath else null
    }

    /**
     * Runs a command with stdout and stderr captured in memory. The logged action is the first
     * argument that does not start with a dash, such as "query" for bazel --batch_cpu_scheduling
     * query. A launch failure is logged as tool exit -1 and then rethrown.
     */
    private fun execAndCapture(command: List<String>, workingDir: File): ExecResult {
        val tool = File(command.first()).name
        val action = command.drop(1).firstOrNull { !it.startsWith("-") } ?: "execute"
        getStigReporter().info(StigLogEvent.DETAIL, "command" to shellJoin(command))
        val toolExecution = getStigReporter().toolStart(tool, "action" to action)
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val result = try {
            execOperations.execWithSpec {
                executable = command.first()
                args(command.drop(1))
                this.workingDir = workingDir
                standardOutput = out
                errorOutput = err
                isIgnoreExitValue = true
            }
        } catch (e: Throwable) {
            getStigReporter().toolDone(toolExecution, -1, "result" to "launch-failed")
            throw e
        }
        getStigReporter().toolDone(toolExecution, result.exitValue)
        return ExecResult(
            exitCode = result.exitValue,
            stdout = out.toString(Charsets.UTF_8),
            stderr = err.toString(Charsets.UTF_8)
        )
    }

    /**
     * Works like execAndCapture, except that stdout is streamed into outputFile and only stderr is
     * kept in memory. The returned stdout is always empty, and the file is created or overwritten
     * even when the command fails.
     */
    private fun execToFile(command: List<String>, workingDir: File, outputFile: File): ExecResult {
        val tool = File(command.first()).name
        val action = command.drop(1).firstOrNull { !it.startsWith("-") } ?: "execute"
        getStigReporter().info(StigLogEvent.DETAIL, "command" to shellJoin(command))
        val toolExecution = getStigReporter().toolStart(tool, "action" to action, "output" to outputFile.absolutePath)
        outputFile.parentFile.mkdirs()
        val captured = try {
            outputFile.outputStream().use { output ->
                val err = ByteArrayOutputStream()
                val result = execOperations.execWithSpec {
                    executable = command.first()
                    args(command.drop(1))
                    this.workingDir = workingDir
                    standardOutput = output
                    errorOutput = err
                    isIgnoreExitValue = true
                }
                ExecResult(
                    exitCode = result.exitValue,
                    stdout = "",
                    stderr = err.toString(Charsets.UTF_8)
                )
            }
        } catch (e: Throwable) {
            getStigReporter().toolDone(toolExecution, -1, "result" to "launch-failed")
            throw e
        }
        getStigReporter().toolDone(toolExecution, captured.exitCode)
        return captured
    }

    /**
     * Startup options must come before the subcommand, so args are appended after them.
     */
    private fun buildBazelCommand(bazel: String, startupOpts: List<String>, args: List<String>): List<String> =
        buildList {
            add(bazel)
            addAll(startupOpts)
            addAll(args)
        }

    /**
     * For example, eight items with the default limit give the first six items joined by commas,
     * followed by ", ...". An empty list gives "<empty>".
     */
    private fun previewList(items: List<String>, limit: Int = 6): String {
        if (items.isEmpty()) return "<empty>"
        val preview = items.take(limit).joinToString(", ")
        return if (items.size > limit) "$preview, ..." else preview
    }

    /**
     * Holds the exit status and the decoded output of one process run. Output is decoded as UTF-8.
     */
    private data class ExecResult(val exitCode: Int, val stdout: String, val stderr: String)
}
