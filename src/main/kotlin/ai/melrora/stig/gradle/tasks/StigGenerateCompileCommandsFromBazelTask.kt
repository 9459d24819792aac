/*
 * Turns a set of Bazel C/C++ targets into two compile-command JSON files by running the Bazel CLI
 * from a Gradle task. run finds the workspace and execroot, then picks targets: either the
 * explicit compdbTargets, or a context target plus packages inferred from call-site lines, with
 * interface targets added in both cases. It expands packages with bazel query, filters the result,
 * may build it in chunks, and runs one aquery per target into JSON files. buildCompileCommands
 * parses those files into entries, mapping sources back into the workspace and pointing include
 * paths at existing directories. One list keeps @param arguments as they are and the other inlines
 * them. All processes ignore their exit value, so each caller decides whether a failure is fatal
 * or only skipped.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.gradle.tasks.support.CompileCommandEntry
import ai.melrora.stig.gradle.support.firstNonBlank
import ai.melrora.stig.gradle.tasks.support.readStigCompileContext
import ai.melrora.stig.gradle.tasks.support.execWithSpec
import ai.melrora.stig.gradle.support.resolveWorkspaceDir
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.shellSplit

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Path

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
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
 * The build cache key comes from the annotated input properties below. Context and call-site files
 * count only by their content and relative path.
 */
@CacheableTask
abstract class StigGenerateCompileCommandsFromBazelTask : DefaultTask() {
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Inject
    abstract val projectLayout: ProjectLayout

    /**
     * A properties file read by readStigCompileContext. run reads only the keys user.repo.dir,
     * user.working.dir, bazel.execroot and element.target from it.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val contextFile: RegularFileProperty

    /**
     * Takes precedence over userWorkingDir and over both workspace keys in the context file when
     * run picks the workspace.
     */
    @get:Input
    abstract val userRepoDir: Property<String>

    @get:Input
    abstract val userWorkingDir: Property<String>

    @get:Input
    abstract val bazelBinary: Property<String>

    /**
     * Passed as given, without trimming, to both bazel build and bazel aquery. The two runs
     * therefore share one set of flags.
     */
    @get:Input
    abstract val bazelBuildOptions: ListProperty<String>

    /**
     * Trimmed, and blank entries dropped, before use. They always sit between the bazel binary and
     * the command word.
     */
    @get:Input
    @get:Optional
    abstract val bazelStartupOptions: ListProperty<String>

    /**
     * When this holds any non-blank entry, it replaces the context target and the call-site
     * inference entirely.
     */
    @get:Input
    abstract val compdbTargets: ListProperty<String>

    /**
     * Appended to the candidate list whether or not explicit targets were given. Setting an empty
     * list is the only way to leave them out.
     */
    @get:Input
    abstract val interfaceTargets: ListProperty<String>

    /**
     * Lines starting with "path:number:" whose path lies under one of three roots become packages.
     * A missing or unset file yields no packages.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val callSitesFile: RegularFileProperty

    /**
     * Affects both the rule kinds bazel query returns and the "/test:" filter applied to the
     * expanded targets.
     */
    @get:Input
    abstract val includeTests: Property<Boolean>

    @get:Input
    abstract val prebuildTargets: Property<Boolean>

    @get:Input
    abstract val aqueryCompilationMode: Property<String>

    /**
     * Used twice: in the aquery expression and again to drop JSON actions whose mnemonic is not in
     * this list.
     */
    @get:Input
    abstract val aqueryMnemonics: ListProperty<String>

    @get:Input
    abstract val normalizeIncludePaths: Property<Boolean>

    @get:OutputFile
    abstract val compileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val compileCommandsExpandedFile: RegularFileProperty

    @get:OutputFile
    abstract val targetsFile: RegularFileProperty

    @get:OutputDirectory
    abstract val aqueryOutputDir: DirectoryProperty

    @get:OutputFile
    abstract val aqueryInputsFile: RegularFileProperty

    /**
     * Checked by the onlyIf predicate set in init. When false, Gradle skips the task and no Bazel
     * process runs.
     */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /**
     * Conventions apply only when the build script sets no value for the property.
     */
    init {
        bazelBinary.convention("bazel")
        bazelBuildOptions.convention(
            listOf(
                "--cxxopt=-std=gnu++17",
                "--host_cxxopt=-std=gnu++17",
            )
        )
        bazelStartupOptions.convention(listOf("--batch_cpu_scheduling"))
        compdbTargets.convention(emptyList())
        interfaceTargets.convention(
            listOf(
                "//interfaces/aeb:AebDriverIntent_qpb_cpp_library",
                "//interfaces/topics:aeb_driver_intent",
            )
        )
        includeTests.convention(false)
        prebuildTargets.convention(true)
        aqueryCompilationMode.convention("fastbuild")
        aqueryMnemonics.convention(listOf("CppCompile"))
        normalizeIncludePaths.convention(true)
        codePresent.convention(true)
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        // startedAt is in nanoseconds, while the step timings below use milliseconds. Both are
        // reported in seconds.
        logger.lifecycle("stigGenerateRawCompileCommandsFromBazel: start")
        val startedAt = System.nanoTime()
        val context = readStigCompileContext(contextFile.get().asFile)
        // The first non-blank value wins, in this order: the two task properties, then the two
        // context keys. When all four are blank or missing, the task fails.
        val workingDirInput = firstNonBlank(
            userRepoDir.orNull,
            userWorkingDir.orNull,
            context["user.repo.dir"],
            context["user.working.dir"],
        )
            ?: throw GradleException(
                "Missing workspace directory. Run via the wrapper or pass -PuserRepoDir/-PuserWorkingDir."
            )
        val workspaceDir = resolveWorkspaceDir(projectLayout, workingDirInput)
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: workspaceDir={}",
            workspaceDir.absolutePath,
        )

        // Trimmed because the binary becomes the first element of every command. A blank binary
        // fails before any process starts.
        val bazel = bazelBinary.get().trim()
        if (bazel.isBlank()) {
            throw GradleException("bazelBinary is blank")
        }
        val startupOpts = bazelStartupOptions.get()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val buildOptions = bazelBuildOptions.get()
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: bazel={} " +
                "startupOptsCount={} startupOptsPreview={} buildOptsCount={} buildOptsPreview={}",
            bazel,
            startupOpts.size,
            previewList(startupOpts),
            buildOptions.size,
            previewList(buildOptions),
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: includePathNormalization enabled={}",
            normalizeIncludePaths.get(),
        )

        val execrootFromContext = context["bazel.execroot"]
        // A non-blank bazel.execroot in the context saves a separate bazel info run. A blank value
        // counts as missing.
        val execroot = if (execrootFromContext.isNullOrBlank()) {
            readExecroot(bazel, startupOpts, workspaceDir)
        } else {
            execrootFromContext
        }
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: execroot={} (source={})",
            execroot,
            if (execrootFromContext.isNullOrBlank()) "bazel info execution_root" else "context.properties",
        )

        val explicitTargets = compdbTargets.get()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val selectedItems = mutableListOf<String>()
        // Explicit targets bypass element.target and the call-site inference. Only the interface
        // targets are added to them.
        if (explicitTargets.isNotEmpty()) {
            selectedItems.addAll(explicitTargets)
            logger.lifecycle(
                "stigGenerateRawCompileCommandsFromBazel: using explicit compdb targets (count={})",
                explicitTargets.size,
            )
        } else {
            // element.target is added only when the key exists. It comes before the inferred
            // packages, so the candidate order is context target, then packages, then interfaces.
            context["element.target"]?.let { selectedItems.add(it) }
            val inferredCallSitePackages = inferPackagesFromCallSites()
            if (inferredCallSitePackages.isNotEmpty()) {
                logger.lifecycle(
                    "stigGenerateRawCompileCommandsFromBazel: inferred packages from call sites (count={})",
                    inferredCallSitePackages.size,
                )
            } else {
                logger.lifecycle(
                    "stigGenerateRawCompileCommandsFromBazel: no inferred packages from call sites",
                )
            }
            selectedItems.addAll(inferredCallSitePackages)
        }
        selectedItems.addAll(
            interfaceTargets.get()
                .map { it.trim() }
                .filter { it.isNotBlank() },
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: candidate items count={} preview={}",
            selectedItems.size,
            previewList(selectedItems),
        )

        // Candidates may mix targets and packages. Each package costs one bazel query, and
        // duplicates collapse during expansion.
        val resolvedTargets = expandTargets(bazel, startupOpts, workspaceDir, selectedItems)
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: expanded to targets count={}",
            resolvedTargets.size,
        )
        val includeTestTargets = includeTests.get()
        // A plain substring test. "//a/test:t" is dropped unless includeTests is set, while
        // "//a/tests:t" always stays. toSortedSet also removes duplicates and sorts, so the order
        // of aquery files is stable between runs.
        val filteredTargets = resolvedTargets.filter {
            includeTestTargets || !it.contains("/test:")
        }.toSortedSet().toList()
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: filtered targets count={} (includeTests={})",
            filteredTargets.size,
            includeTestTargets,
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: selected targets:\n{}",
            filteredTargets.joinToString(System.lineSeparator()),
        )

        // The targets file is written before the empty check. A run that fails at the check still
        // leaves an empty file behind.
        targetsFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(filteredTargets.joinToString("\n"))
        }
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: wrote targets file {}",
            targetsFile.get().asFile.absolutePath,
        )

        if (filteredTargets.isEmpty()) {
            throw GradleException("No Bazel targets selected for aquery.")
        }

        // The property of this name holds the flag. The private method of the same name is the
        // call with arguments on the next line.
        if (prebuildTargets.get()) {
            val prebuildStartMs = System.currentTimeMillis()
            prebuildTargets(bazel, startupOpts, workspaceDir, filteredTargets)
            val prebuildDurationMs = System.currentTimeMillis() - prebuildStartMs
            logger.lifecycle(
                "stigGenerateRawCompileCommandsFromBazel: prebuild finished in {} s",
                prebuildDurationMs / 1000.0,
            )
        } else {
            logger.lifecycle("stigGenerateRawCompileCommandsFromBazel: prebuild skipped")
        }

        // aquery runs even when prebuild is skipped. Files of targets whose aquery fails or prints
        // nothing are left out, not treated as errors.
        val aqueryStartMs = System.currentTimeMillis()
        val aqueryJsonFiles = runAquery(bazel, startupOpts, workspaceDir, filteredTargets)
        val aqueryDurationMs = System.currentTimeMillis() - aqueryStartMs
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: aquery finished in {} s (files={})",
            aqueryDurationMs / 1000.0,
            aqueryJsonFiles.size,
        )
        // The task fails only when every per-target aquery failed or printed nothing.
        if (aqueryJsonFiles.isEmpty()) {
            throw GradleException("No aquery JSON produced; compile_commands.json not generated.")
        }
        // Lists the absolute path of each kept JSON file, one per line, in target order.
        aqueryInputsFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(aqueryJsonFiles.joinToString("\n") { it.absolutePath })
        }

        val mapper = jacksonObjectMapper()
        val compileCommandsBuildStartMs = System.currentTimeMillis()
        // Returns the entries with raw arguments first and the entries with @param files inlined
        // second. Both lists always have the same size, since entries are added in pairs.
        val compileCommands = buildCompileCommands(
            mapper = mapper,
            aqueryFiles = aqueryJsonFiles,
            execroot = execroot,
            workspaceDir = workspaceDir,
        )
        val compileCommandsBuildDurationMs = System.currentTimeMillis() - compileCommandsBuildStartMs
        val rawOutputFile = compileCommandsFile.get().asFile
        val expandedOutputFile = compileCommandsExpandedFile.get().asFile
        rawOutputFile.apply {
            parentFile.mkdirs()
        }
        // The raw list goes to compileCommandsFile and the expanded list to
        // compileCommandsExpandedFile, both pretty-printed by Jackson.
        mapper.writerWithDefaultPrettyPrinter()
            .writeValue(rawOutputFile, compileCommands.first)
        mapper.writerWithDefaultPrettyPrinter()
            .writeValue(expandedOutputFile, compileCommands.second)
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: buildCompileCommands completed in {} s",
            compileCommandsBuildDurationMs / 1000.0,
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: compile_commands written (rawEntries={}, canonicalEntries={})",
            compileCommands.first.size,
            compileCommands.second.size,
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: created {}",
            rawOutputFile.absolutePath,
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: created {}",
            expandedOutputFile.absolutePath,
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: created {}",
            targetsFile.get().asFile.absolutePath,
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: created {}",
            aqueryInputsFile.get().asFile.absolutePath,
        )
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: done ({} s)",
            (System.nanoTime() - startedAt) / 1_000_000 / 1000.0,
        )
    }

    /**
     * Runs "bazel <startup opts> info execution_root" in the workspace. A nonzero exit code or
     * empty stdout fails the task, and the trimmed stdout is the execroot path.
     */
    private fun readExecroot(bazel: String, startupOpts: List<String>, workspaceDir: File): String {
        val result = execAndCapture(
            buildBazelCommand(bazel, startupOpts, listOf("info", "execution_root")),
            workspaceDir,
        )
        if (result.exitCode != 0) {
            throw GradleException(
                "bazel info execution_root failed: ${result.stderr.trim()}"
            )
        }
        val output = result.stdout.trim()
        if (output.isBlank()) {
            throw GradleException("bazel info execution_root returned empty output")
        }
        return output
    }

    private fun inferPackagesFromCallSites(): List<String> {
        // A missing property or a missing file both mean no inference. This is not an error.
        val file = callSitesFile.orNull?.asFile ?: return emptyList()
        if (!file.exists()) {
            return emptyList()
        }
        // linkedSetOf drops duplicate packages from many call sites in one package and keeps their
        // first-seen order.
        val packages = linkedSetOf<String>()
        // Captures everything before the first colon that is followed by digits and another colon.
        // "activities/a/b/c.cc:12: x" yields "activities/a/b/c.cc", and a line with no such prefix
        // is ignored.
        val pattern = Regex("^([^:]+):\\d+:")
        file.forEachLine { line ->
            val match = pattern.find(line) ?: return@forEachLine
            val path = match.groupValues[1]
            if (!path.startsWith("activities/") &&
                !path.startsWith("autonomus_driving/") &&
                !path.startsWith("verification/")
            ) {
                return@forEachLine
            }
            val parts = path.split('/')
            // activities and autonomus_driving paths yield a three-segment package, e.g.
            // "activities/a/b/c.cc" -> "//activities/a/b". verification paths yield two segments,
            // e.g. "verification/x/y.cc" -> "//verification/x".
            if (parts.size >= 3 && (parts[0] == "activities" || parts[0] == "autonomus_driving")) {
                // A path that is exactly three segments, such as "activities/a/f.cc", yields only
                // the two directories, "//activities/a". That is because the file name is dropped
                // before take(3).
                packages.add("//${parts.dropLast(1).take(3).joinToString("/")}")
            } else if (parts.size >= 2 && parts[0] == "verification") {
                packages.add("//${parts.dropLast(1).take(2).joinToString("/")}")
            }
        }
        return packages.toList()
    }

    private fun expandTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceDir: File,
        items: List<String>,
    ): List<String> {
        // mutableSetOf keeps insertion order and drops a target that comes both explicitly and
        // from a package query.
        val targets = mutableSetOf<String>()
        items.map { it.trim() }.filter { it.isNotBlank() }.forEach { item ->
            when {
                // The target test must run first, because every target also passes the package
                // test. "//a:b" is kept as is, "//a" is queried, and "a/b" is only logged and
                // skipped.
                looksLikeTarget(item) -> targets.add(item)
                looksLikePackage(item) -> targets.addAll(
                    queryTargets(bazel, startupOpts, workspaceDir, item)
                )
                else -> logger.warn("Skipping invalid Bazel package/target: {}", item)
            }
        }
        return targets.toList()
    }

    private fun looksLikeTarget(value: String): Boolean =
        (value.startsWith("//") || value.startsWith("@")) && value.contains(":")

    private fun looksLikePackage(value: String): Boolean =
        value.startsWith("//") || value.startsWith("@")

    private fun queryTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceDir: File,
        pkg: String,
    ): List<String> {
        // Builds a query like "kind('cc_(binary|library)', //pkg:*)", which lists the rules
        // directly in that package. Subpackages are not included.
        val kinds = if (includeTests.get()) {
            "kind('cc_(binary|library|test)', $pkg:*)"
        } else {
            "kind('cc_(binary|library)', $pkg:*)"
        }
        logger.lifecycle("stigGenerateRawCompileCommandsFromBazel: bazel query {}", pkg)
        val result = execAndCapture(
            buildBazelCommand(bazel, startupOpts, listOf("query", kinds)),
            workspaceDir,
        )
        // A failed query is only logged, so one bad package does not stop the others. If every
        // candidate fails, run stops at the empty-target check.
        if (result.exitCode != 0) {
            logger.warn("bazel query failed for {}: {}", pkg, result.stderr.trim())
            return emptyList()
        }
        val targets = result.stdout
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: bazel query {} -> {} targets",
            pkg,
            targets.size,
        )
        return targets
    }

    private fun prebuildTargets(
        bazel: String,
        startupOpts: List<String>,
        workspaceDir: File,
        targets: List<String>,
    ) {
        val buildOpts = bazelBuildOptions.get()
        // Builds at most 100 targets per bazel build. For example, 250 targets run as three builds
        // of 100, 100 and 50.
        val chunks = targets.chunked(100)
        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: prebuild {} targets in {} chunks",
            targets.size,
            chunks.size,
        )
        for ((idx, chunk) in chunks.withIndex()) {
            val cmd = buildList {
                add(bazel)
                addAll(startupOpts)
                add("build")
                addAll(buildOpts)
                addAll(chunk)
            }
            logger.lifecycle(
                "stigGenerateRawCompileCommandsFromBazel: prebuild chunk {}/{} (targets={}, preview={})",
                idx + 1,
                chunks.size,
                chunk.size,
                previewList(chunk),
            )
            val result = execAndCapture(cmd, workspaceDir)
            // The first failing chunk ends the task. Chunks built before it stay built.
            if (result.exitCode != 0) {
                throw GradleException("bazel build failed: ${result.stderr.trim()}")
            }
        }
    }

    private fun runAquery(
        bazel: String,
        startupOpts: List<String>,
        workspaceDir: File,
        targets: List<String>,
    ): List<File> {
        val outDir = aqueryOutputDir.get().asFile
        outDir.mkdirs()

        val aqueryOpts = bazelBuildOptions.get()
        val mnemonicsFilter = aqueryMnemonics.get()
        val jsonFiles = mutableListOf<File>()

        logger.lifecycle(
            "stigGenerateRawCompileCommandsFromBazel: aquery targets count={} " +
                "mode={} mnemonics={}",
            targets.size,
            aqueryCompilationMode.get(),
            mnemonicsFilter.joinToString(","),
        )

        // The index counts every target, including failed ones. Kept files can therefore skip
        // numbers, such as aquery_1.json and aquery_3.json.
        var index = 0
        for (target in targets) {
            index += 1
            val output = File(outDir, "aquery_$index.json")
            // One mnemonic gives "mnemonic('CppCompile', deps(//a:b))". Several, such as A and B,
            // give a regex "mnemonic('(A|B)', deps(//a:b))". Either way, actions come from the
            // target and all its dependencies.
            val mnemonicsExpr = if (mnemonicsFilter.size == 1) {
                "mnemonic('${mnemonicsFilter[0]}', deps($target))"
            } else {
                "mnemonic('(${mnemonicsFilter.joinToString("|")})', deps($target))"
            }
            val cmd = buildList {
                add(bazel)
                addAll(startupOpts)
                // The "-c" here is aquery's compilation mode flag, taken from
                // aqueryCompilationMode. It is not a compiler argument.
                addAll(listOf("aquery", "-c", aqueryCompilationMode.get()))
                addAll(aqueryOpts)
                addAll(
                    listOf(
                        "--include_commandline",
                        "--include_artifacts",
                        "--output=jsonproto",
                        mnemonicsExpr,
                    )
                )
            }
            logger.lifecycle(
                "stigGenerateRawCompileCommandsFromBazel: aquery [{}/{}] target={}",
                index,
                targets.size,
                target,
            )
            val result = execToFile(cmd, workspaceDir, output)
            // Only a zero exit code with a non-empty file counts. Any other result deletes the
            // file so it is not listed or parsed.
            if (result.exitCode == 0 && output.length() > 0) {
                jsonFiles.add(output)
                continue
            }
            output.delete()
        }

        return jsonFiles
    }

    private fun buildCompileCommands(
        mapper: ObjectMapper,
        aqueryFiles: List<File>,
        execroot: String,
        workspaceDir: File,
    ): Pair<List<CompileCommandEntry>, List<CompileCommandEntry>> {
        val execrootDir = File(execroot)
        val workspacePath = workspaceDir.toPath().toAbsolutePath().normalize()
        val entries = mutableListOf<CompileCommandEntry>()
        val canonicalEntries = mutableListOf<CompileCommandEntry>()
        // The dedup key is the mapped source path plus the raw arguments. It spans all aquery
        // files, so a source compiled the same way under many targets gives one entry. The same
        // source compiled with different arguments gives several.
        val seen = HashSet<Pair<String, List<String>>>()

        for (file in aqueryFiles) {
            val root = mapper.readTree(file)
            val actions = mutableListOf<JsonNode>()
            // Uses a top-level "actions" array when there is one. Otherwise it walks the whole
            // tree for objects that look like actions.
            val actionsNode = root.path("actions")
            if (actionsNode.isArray) {
                actionsNode.forEach { actions.add(it) }
            } else {
                collectActions(root, actions)
            }

            for (action in actions) {
                val mnemonic = action.path("mnemonic").asText()
                // aquery already filters by mnemonic, but actions found by the tree walk may have
                // other mnemonics. They are dropped here.
                if (!aqueryMnemonics.get().contains(mnemonic)) {
                    continue
                }
                // Prefers "arguments" and falls back to "argv". A missing or non-array node skips
                // the action.
                val argsNode = (action["arguments"] ?: action["argv"]) ?: continue
                if (!argsNode.isArray) {
                    continue
                }
                val args = argsNode.map { it.asText() }.filter { it.isNotBlank() }
                if (args.isEmpty()) {
                    continue
                }
                val source = findSource(args) ?: continue
                // Sources under external/ belong to external repositories and get no entry. Only
                // sources from the main repository and absolute paths remain.
                if (source.startsWith("external/")) {
                    continue
                }
                // Every entry uses the execroot as its working directory, so relative arguments
                // resolve against the execroot, not the workspace.
                val directory = execrootDir.absolutePath
                val fileAbsolute = if (File(source).isAbsolute) {
                    source
                } else {
                    File(execrootDir, source).absolutePath
                }
                val mappedFileAbsolute = mapSourcePathForWorkspace(
                    sourcePath = fileAbsolute,
                    execrootDir = execrootDir,
                    workspaceRoot = workspacePath,
                )
                val key = mappedFileAbsolute to args
                if (key in seen) {
                    continue
                }
                seen.add(key)
                // Raw entries keep @param arguments as they are. Only their include paths are
                // normalized.
                val normalizedArgs = normalizeIncludePathArgs(args, execrootDir)
                entries.add(
                    CompileCommandEntry(
                        directory = directory,
                        file = mappedFileAbsolute,
                        arguments = normalizedArgs,
                        command = shellJoin(normalizedArgs),
                    )
                )
                // Param expansion reads the original arguments, not the normalized ones. Include
                // paths taken from param files are then normalized along with the rest.
                val expandedArgs = expandParams(args, execrootDir)
                val normalizedExpandedArgs = normalizeIncludePathArgs(expandedArgs, execrootDir)
                canonicalEntries.add(
                    CompileCommandEntry(
                        directory = directory,
                        file = mappedFileAbsolute,
                        arguments = normalizedExpandedArgs,
                        command = shellJoin(normalizedExpandedArgs),
                    )
                )
            }
        }

        return entries to canonicalEntries
    }

    // Maps a source under the execroot back to the same relative path in the workspace, if it exists there.
    private fun mapSourcePathForWorkspace(
        sourcePath: String,
        execrootDir: File,
        workspaceRoot: Path,
    ): String {
        // Path.startsWith compares whole path components, so /w/repo2/a.cc is not treated as
        // inside /w/repo. A source already inside the workspace is returned normalized.
        val normalizedSourcePath = File(sourcePath).toPath().toAbsolutePath().normalize()
        if (normalizedSourcePath.startsWith(workspaceRoot)) {
            return normalizedSourcePath.toString()
        }

        val execrootPath = execrootDir.toPath().toAbsolutePath().normalize()
        if (!normalizedSourcePath.startsWith(execrootPath)) {
            return normalizedSourcePath.toString()
        }

        // The workspace directory name is stripped when it leads the execroot-relative path. With
        // workspace /w/repo, "repo/src/a.cc" and "src/a.cc" both map to /w/repo/src/a.cc.
        val workspaceName = workspaceRoot.fileName?.toString().orEmpty()
        val relativeText = execrootPath
            .relativize(normalizedSourcePath)
            .toString()
            .replace('\\', '/')
        val candidateRelative = when {
            workspaceName.isBlank() -> relativeText
            relativeText.startsWith("$workspaceName/") -> relativeText.removePrefix("$workspaceName/")
            relativeText == workspaceName -> ""
            else -> relativeText
        }
        // A source that is the workspace-named directory itself has nothing left to map, so it is
        // kept as is.
        if (candidateRelative.isBlank()) {
            return normalizedSourcePath.toString()
        }

        val workspaceCandidate = workspaceRoot.resolve(candidateRelative).normalize()
        // The mapped path is used only when a file exists there. Otherwise the execroot path
        // stays, so entries never point at a missing workspace file.
        if (
            workspaceCandidate.startsWith(workspaceRoot) &&
                workspaceCandidate.toFile().exists()
        ) {
            return workspaceCandidate.toString()
        }
        return normalizedSourcePath.toString()
    }

    /**
     * Depth-first. A matching object is added and its children are still searched, so nested
     * action-like objects are also collected.
     */
    private fun collectActions(node: JsonNode, out: MutableList<JsonNode>) {
        if (node.isObject) {
            if (node.has("mnemonic") && (node.has("arguments") || node.has("argv"))) {
                out.add(node)
            }
            node.fields().forEachRemaining { entry -> collectActions(entry.value, out) }
        } else if (node.isArray) {
            node.forEach { child -> collectActions(child, out) }
        }
    }

    private fun findSource(args: List<String>): String? {
        // The argument right after the first "-c" wins. For ["cc", "-c", "src/a.cc", "-o", "a.o"]
        // that is "src/a.cc". If "-c" is missing or comes last, the first argument ending in a
        // listed C/C++ extension is used instead.
        val index = args.indexOf("-c")
        if (index >= 0 && index + 1 < args.size) {
            return args[index + 1]
        }
        return args.firstOrNull { arg ->
            arg.endsWith(".cc") || arg.endsWith(".cpp") || arg.endsWith(".cxx") || arg.endsWith(".c")
        }
    }

    // Replaces @param-file arguments with the arguments read from the referenced file.
    private fun expandParams(args: List<String>, execroot: File): List<String> {
        val out = mutableListOf<String>()
        for (arg in args) {
            // A lone "@" and any argument without a leading "@" pass through unchanged.
            if (!arg.startsWith("@") || arg.length <= 1) {
                out.add(arg)
                continue
            }
            val raw = arg.substring(1)
            // Relative param paths resolve against the execroot, the same directory the entries
            // use.
            val file = if (File(raw).isAbsolute) File(raw) else File(execroot, raw)
            // A missing or unreadable param file leaves the @argument in place rather than failing
            // the task.
            if (!file.exists()) {
                out.add(arg)
                continue
            }
            val text = try {
                file.readText(Charsets.UTF_8)
            } catch (_: Exception) {
                out.add(arg)
                continue
            }
            val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
            // Several non-blank lines with no "#" line are read one argument per line, so spaces
            // inside a line stay in one argument. A single line, or any "#" line, makes shellSplit
            // parse the whole text instead. Nested @ arguments inside the file are not expanded
            // again.
            val useLines = lines.size > 1 && lines.all { !it.startsWith("#") }
            if (useLines) {
                out.addAll(lines)
            } else {
                out.addAll(shellSplit(text))
            }
        }
        return out
    }

    private fun normalizeIncludePathArgs(args: List<String>, execrootDir: File): List<String> {
        if (!normalizeIncludePaths.get()) {
            return args
        }
        // The Bazel output base lies two levels above the execroot.
        val outputBase = execrootDir.parentFile?.parentFile ?: return args
        val externalRoot = File(outputBase, "external")
        if (!externalRoot.isDirectory) {
            return args
        }
        // The "=" forms are tried before the bare forms. Otherwise "-I=inc" would match "-I" and
        // give the value "=inc" instead of "inc".
        val includePrefixes = listOf(
            "-I=",
            "-iquote=",
            "-isystem=",
            "-idirafter=",
        )
        val directPrefixes = listOf(
            "-I",
            "-iquote",
            "-isystem",
            "-idirafter",
        )
        // A flag in this set on its own takes the next argument as its path. -isysroot is handled
        // only in this separate form.
        val twoArgFlags = setOf(
            "-I",
            "-iquote",
            "-isystem",
            "-idirafter",
            "-isysroot",
        )
        val out = args.toMutableList()
        var index = 0
        while (index < out.size) {
            val arg = out[index]
            if (arg in twoArgFlags && index + 1 < out.size) {
                out[index + 1] = normalizeIncludePathToken(
                    token = out[index + 1],
                    execrootDir = execrootDir,
                    externalRoot = externalRoot,
                )
                // Skips the path argument so it is not checked again as a flag.
                index += 2
                continue
            }

            var prefix: String? = null
            for (candidate in includePrefixes) {
                if (arg.startsWith(candidate) && arg.length != candidate.length) {
                    prefix = candidate
                    break
                }
            }
            if (prefix == null) {
                for (candidate in directPrefixes) {
                    if (
                        arg.startsWith(candidate) &&
                        arg.length != candidate.length &&
                        arg[candidate.length] != '-'
                    ) {
                        prefix = candidate
                        break
                    }
                }
            }
            if (prefix == null) {
                index += 1
                continue
            }
            val value = arg.substring(prefix.length)
            val normalizedValue = normalizeIncludePathToken(
                token = value,
                execrootDir = execrootDir,
                externalRoot = externalRoot,
            )
            // The argument is rewritten only when the path changed, so unmatched values keep their
            // exact text.
            if (normalizedValue != value) {
                out[index] = prefix + normalizedValue
            }
            index += 1
        }
        return out
    }

    private fun normalizeIncludePathToken(
        token: String,
        execrootDir: File,
        externalRoot: File,
    ): String {
        if (token.isBlank()) {
            return token
        }
        val tokenPath = File(token)
        // An absolute path that exists is kept. A missing one is remapped into the external root
        // when possible, and otherwise left as is.
        if (tokenPath.isAbsolute) {
            if (tokenPath.exists()) {
                return token
            }
            return remapAbsoluteExternalToken(token, externalRoot) ?: token
        }

        val relativeToken = token.removePrefix("./")
        // Only external/ and bazel-out/ paths are rewritten. Other relative paths stay relative to
        // the entry's execroot directory.
        if (
            !relativeToken.startsWith("external/") &&
                !relativeToken.startsWith("bazel-out/")
        ) {
            return token
        }

        // The execroot location is tried first, and an existing path there becomes absolute.
        val executionRootRelative = File(execrootDir, relativeToken)
        if (executionRootRelative.exists()) {
            return executionRootRelative.absolutePath
        }

        if (relativeToken.startsWith("external/")) {
            val externalCandidate = File(externalRoot, relativeToken.removePrefix("external/"))
            if (externalCandidate.exists()) {
                return externalCandidate.absolutePath
            }
        }

        // Generated external paths fall back to the external root.
        // "bazel-out/cfg/bin/external/r/inc" becomes <external root>/r/inc, but only if that path
        // exists.
        if (relativeToken.startsWith("bazel-out/") && relativeToken.contains("/external/")) {
            val marker = "/external/"
            val markerIndex = relativeToken.indexOf(marker)
            if (markerIndex >= 0) {
                val suffix = relativeToken.substring(markerIndex + marker.length)
                val slash = suffix.indexOf('/')
                val repo = if (slash >= 0) suffix.substring(0, slash) else suffix
                val path = if (slash >= 0) suffix.substring(slash) else ""
                if (repo.isNotBlank()) {
                    val repoCandidate = File(externalRoot, "$repo$path")
                    if (repoCandidate.exists()) {
                        return repoCandidate.absolutePath
                    }
                }
            }
        }

        return token
    }

    private fun remapAbsoluteExternalToken(token: String, externalRoot: File): String? {
        val normalized = token.replace('\\', '/')
        // Backslashes become slashes first. Only paths containing /execroot/ or /bazel-out/
        // qualify.
        if (!normalized.contains("/execroot/") && !normalized.contains("/bazel-out/")) {
            return null
        }
        val marker = "/external/"
        val markerIndex = normalized.indexOf(marker)
        if (markerIndex < 0) {
            return null
        }
        // Everything after the first "/external/" is resolved under the external root.
        // "/ob/execroot/ws/external/r/inc" maps to <external root>/r/inc, and null is returned
        // when that path is missing.
        val suffix = normalized.substring(markerIndex + marker.length)
        if (suffix.isBlank()) {
            return null
        }
        val candidate = File(externalRoot, suffix)
        return candidate.absolutePath.takeIf { candidate.exists() }
    }

    private fun execAndCapture(command: List<String>, workingDir: File): ExecResult {
        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        // Exit values are ignored so a failed command returns its code instead of throwing.
        // JAVA_TOOL_OPTIONS is removed from the child's environment. Both streams are buffered in
        // memory and decoded as UTF-8.
        val result = execOperations.execWithSpec {
            commandLine(command)
            setWorkingDir(workingDir)
            environment.remove("JAVA_TOOL_OPTIONS")
            standardOutput = stdout
            errorOutput = stderr
            isIgnoreExitValue = true
        }
        return ExecResult(
            exitCode = result.exitValue,
            stdout = stdout.toString(Charsets.UTF_8),
            stderr = stderr.toString(Charsets.UTF_8),
        )
    }

    private fun execToFile(command: List<String>, workingDir: File, outputFile: File): ExecResult {
        outputFile.parentFile.mkdirs()
        // FileOutputStream truncates any earlier file of this name. Stdout streams straight to it,
        // so the result's stdout is always empty. The use block closes the file before the result
        // reaches the caller.
        FileOutputStream(outputFile).use { out ->
            val stderr = ByteArrayOutputStream()
            val result = execOperations.execWithSpec {
                commandLine(command)
                setWorkingDir(workingDir)
                environment.remove("JAVA_TOOL_OPTIONS")
                standardOutput = out
                errorOutput = stderr
                isIgnoreExitValue = true
            }
            return ExecResult(
                exitCode = result.exitValue,
                stdout = "",
                stderr = stderr.toString(Charsets.UTF_8),
            )
        }
    }

    /**
     * Startup options must come before the command word on a Bazel command line. That fixes the
     * order here: binary, startup options, then arguments.
     */
    private fun buildBazelCommand(
        bazel: String,
        startupOpts: List<String>,
        args: List<String>,
    ): List<String> = buildList {
        add(bazel)
        addAll(startupOpts)
        addAll(args)
    }

    /**
     * Shows at most limit items and adds ", ..." when more exist. Eight items print the first six
     * followed by ", ...", and an empty list prints "<empty>".
     */
    private fun previewList(items: List<String>, limit: Int = 6): String {
        if (items.isEmpty()) {
            return "<empty>"
        }
        val preview = items.take(limit).joinToString(", ")
        return if (items.size > limit) {
            "$preview, ..."
        } else {
            preview
        }
    }

    /**
     * The stdout field is empty for results from execToFile, whose output goes to a file instead.
     */
    private data class ExecResult(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
    )
}
