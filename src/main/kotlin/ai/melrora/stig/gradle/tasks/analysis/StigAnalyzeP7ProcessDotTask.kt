/*
 * Copies every .dot file under the input roots into the output directory and rewrites each one on
 * the way. Mangled symbols can be demangled through an external LLVM demangler, and const
 * qualifiers and parameter lists can be stripped. Call graphs found under control-flow-analysis
 * phasar folders are also pruned, filtered and ASIL-coloured, and configured namespace prefixes
 * are replaced last. run handles discovery and file I/O and calls transformDot, which applies
 * these steps in a fixed order; pruneCallgraph parses numbered node and edge lines, walks
 * breadth-first from the chosen roots and re-emits only the lines it reached. Every written file
 * must then pass validateDotOutput, or the build fails.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.metamodels.highway.ASIL
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

@CacheableTask
@Deprecated(
    message = "Replaced by StigAnalyzeP7GenerateDiagramsTask.",
    level = DeprecationLevel.WARNING,
)
/**
 * Each setting is an abstract Gradle property, and init gives it a convention. The build can
 * override any of them before run executes, and every value is read only at execution time.
 */
abstract class StigAnalyzeP7ProcessDotTask : DefaultTask() {

    /**
     * Gradle injects this service; it is used both for the one-time LLVM tool check and, through
     * demangleSymbols, for running the demangler.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Entries may be directories or single files; for a file, its parent directory becomes the
     * walk base. Relative path sensitivity makes the cache key depend on paths relative to each
     * root, not on absolute locations.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val inputDirs: ConfigurableFileCollection

    /**
     * Each input root gets a subfolder here named after the root, and that subfolder mirrors the
     * relative layout of the .dot files below the walk base.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Toggle to disable or enable mangled symbol demangling via LLVM c++filt.
     */
    @get:Input
    abstract val demangle: Property<Boolean>

    /**
     * Name or full path of the LLVM demangler binary (e.g., `llvm-cxxfilt-18`).
     */
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * When enabled, removes all argument details inside parentheses from function-like labels.
     */
    @get:Input
    abstract val stripParams: Property<Boolean>

    /**
     * When enabled, removes `const` qualifiers emitted directly after function signatures.
     */
    @get:Input
    abstract val stripConst: Property<Boolean>

    /**
     * If true, remove existing outputDir before processing.
     */
    @get:Input
    abstract val cleanOutputDir: Property<Boolean>

    /**
     * When enabled, replaces configured namespace prefixes in labels with [defaultNamespaceAlias] (or empty alias).
     */
    @get:Input
    abstract val replaceDefaultNamespace: Property<Boolean>

    /**
     * Comma/whitespace/semicolon-separated namespaces matched against label qualifiers.
     */
    @get:Input
    abstract val defaultNamespace: Property<String>

    /**
     * Replacement prefix for matched namespaces, e.g. `na::` for `logging`.
     * An empty value removes the namespace prefix.
     */
    @get:Input
    abstract val defaultNamespaceAlias: Property<String>

    /**
     * Parsed by parseCallgraphPruneMode; besides the canonical names it accepts aliases such as
     * "std" and "outside-default-namespace", and case and underscores are ignored.
     */
    @get:Input
    abstract val callgraphPruneMode: Property<String>

    /**
     * Only remove-subtree is usable: parseCallgraphHideMode fails the build for "bypass" and falls
     * back to remove-subtree for unknown text.
     */
    @get:Input
    abstract val callgraphHideMode: Property<String>

    /**
     * One of none, outside-default-namespace (or its aliases "external-namespace" and "external")
     * or all; it decides which operator functions shouldHideCallgraphNode hides.
     */
    @get:Input
    abstract val callgraphHideOperators: Property<String>

    /**
     * When true, the nodes matched by CALLGRAPH_CONTAINER_ACCESSOR_REGEX (the std vector, array,
     * span and basic_string accessors) are hidden from call graphs.
     */
    @get:Input
    abstract val callgraphHideContainerAccessors: Property<Boolean>

    /**
     * Patterns are separated by newlines or semicolons, so commas stay inside a pattern; a pattern
     * that fails to compile is logged and ignored.
     */
    @get:Input
    abstract val callgraphHideFunctionRegexes: Property<String>

    /**
     * Same format as the hide list; a node that matches any keep pattern is never hidden by any
     * hide rule.
     */
    @get:Input
    abstract val callgraphKeepFunctionRegexes: Property<String>

    /**
     * When true, only the first edge line for a given source and target pair survives in a pruned
     * call graph.
     */
    @get:Input
    abstract val callgraphDeduplicateEdges: Property<Boolean>

    /**
     * When true, nodes whose function head ends in a ~Name segment are hidden.
     */
    @get:Input
    abstract val callgraphHideDestructors: Property<Boolean>

    /**
     * When true, every kept call-graph node gets style "filled" and a fill colour chosen by
     * resolveViewCallGraphNodeFillColor.
     */
    @get:Input
    abstract val enableAsilColoring: Property<Boolean>

    /**
     * Parsed by ASILPalette.Style.parse; unlike the other settings, an unrecognised value fails
     * the build instead of falling back.
     */
    @get:Input
    abstract val asilPaletteStyle: Property<String>

    /**
     * ASIL level used for every node whose label does not contain "qm"; accepts forms such as "B",
     * "asil-b" or "ASIL B".
     */
    @get:Input
    abstract val callgraphEntryPointAsil: Property<String>

    /**
     * When true, keep full namespace qualifiers in callgraph labels.
     * When false (default), emit compact `<enclosing-namespace>::function` labels.
     */
    @get:Input
    abstract val preserveFullNamespaces: Property<Boolean>

    /**
     * With these defaults replaceDefaultNamespace is false, so configuredNamespaces is empty. The
     * default stop-outside-default-namespace prune mode is then downgraded to none at run time,
     * and outside-default-namespace operator hiding hides nothing.
     */
    init {
        demangle.convention(true)
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        stripParams.convention(false)
        stripConst.convention(false)
        cleanOutputDir.convention(true)
        replaceDefaultNamespace.convention(false)
        defaultNamespace.convention("")
        defaultNamespaceAlias.convention("")
        callgraphPruneMode.convention("stop-outside-default-namespace")
        callgraphHideMode.convention("remove-subtree")
        callgraphHideOperators.convention("outside-default-namespace")
        callgraphHideContainerAccessors.convention(true)
        callgraphHideFunctionRegexes.convention(DEFAULT_CALLGRAPH_HIDE_FUNCTION_REGEX)
        callgraphKeepFunctionRegexes.convention("")
        callgraphDeduplicateEdges.convention(true)
        callgraphHideDestructors.convention(true)
        enableAsilColoring.convention(true)
        asilPaletteStyle.convention(ASILPalette.defaultStyle.configValue)
        callgraphEntryPointAsil.convention("B")
        preserveFullNamespaces.convention(false)
    }

    @TaskAction
    fun run() {
        // The LLVM tool check runs before any file is touched.
        LlvmToolChecker.verifyAllOnce(execOperations)

        logger.lifecycle("stigProcessDot: start")
        // Elapsed time is measured in nanoseconds, converted to milliseconds and logged as seconds
        // with a fraction.
        val startedAt = System.nanoTime()
        // Configured inputs that do not exist are dropped silently; only the surviving ones count
        // as roots.
        val roots = inputDirs.files.filter { it.exists() }
        // Returning here leaves the output directory untouched, so cleanOutputDir is not applied
        // when there is nothing to process.
        if (roots.isEmpty()) {
            logger.lifecycle("stigProcessDot: no inputs; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigProcessDot: done ({} s)", elapsedMs / 1000.0)
            return
        }

        val outRoot = outputDir.get().asFile
        // Without cleaning, files from earlier runs that no longer have an input stay in the
        // output tree.
        if (cleanOutputDir.get() && outRoot.exists()) {
            outRoot.deleteRecursively()
            logger.lifecycle("stigProcessDot: cleaned output directory {}", outRoot.absolutePath)
        }
        outRoot.mkdirs()

        logger.lifecycle("stigProcessDot: inputs={}", roots.joinToString { it.absolutePath })

        val doDemangle = demangle.get()
        // A demangler that cannot be resolved does not fail the task; the empty string marks
        // demangling as off for every file.
        val cxxfilt = if (doDemangle) {
            runCatching { resolveExecutable(cxxfiltBinary.get()) }
                .getOrElse {
                    logger.lifecycle("stigProcessDot: configured LLVM demangler not found; demangling disabled")
                    ""
                }
        } else {
            ""
        }
        // True only when demangling was requested and a demangler path was actually resolved; the
        // settings log shows both values.
        val effectiveDemangle = doDemangle && cxxfilt.isNotBlank()

        logger.lifecycle(
            "stigProcessDot: settings demangle={} (effective={}), stripParams={}, stripConst={}, replaceDefaultNamespace={}, defaultNamespace='{}', defaultNamespaceAlias='{}', callgraphPruneMode='{}', callgraphHideMode='{}', callgraphHideOperators='{}', callgraphHideContainerAccessors={}, callgraphHideFunctionRegexes='{}', callgraphKeepFunctionRegexes='{}', callgraphDeduplicateEdges={}, callgraphHideDestructors={}, enableAsilColoring={}, asilPaletteStyle='{}', callgraphEntryPointAsil='{}', preserveFullNamespaces={}",
            doDemangle,
            effectiveDemangle,
            stripParams.get(),
            stripConst.get(),
            replaceDefaultNamespace.get(),
            defaultNamespace.get(),
            defaultNamespaceAlias.get(),
            callgraphPruneMode.get(),
            callgraphHideMode.get(),
            callgraphHideOperators.get(),
            callgraphHideContainerAccessors.get(),
            callgraphHideFunctionRegexes.get(),
            callgraphKeepFunctionRegexes.get(),
            callgraphDeduplicateEdges.get(),
            callgraphHideDestructors.get(),
            enableAsilColoring.get(),
            asilPaletteStyle.get(),
            callgraphEntryPointAsil.get(),
            preserveFullNamespaces.get(),
        )
        // The first pass lists the files per root so that totals are known before any work starts.
        // Paths are normalised to forward slashes, so the "/latest/" exclusion matches on Windows
        // as well.
        val rootAndDots = roots.map { root ->
            val rootDir = if (root.isDirectory) root else root.parentFile
            // parentFile is null for a file root that has no parent; such a root contributes no
            // files.
            val dots = if (rootDir == null || !rootDir.exists()) emptyList() else {
                rootDir.walkTopDown()
                    .filter { it.isFile && it.extension == "dot" }
                    .filterNot { it.toPath().toString().replace('\\', '/').contains("/latest/") }
                    .filterNot { shouldSkipDot(it) }
                    .toList()
            }
            root to dots
        }
        // Both totals come from the first pass; totalInputDots is the denominator of the progress
        // lines below.
        val totalInputDots = rootAndDots.sumOf { (_, dots) -> dots.size }
        val totalInputBytes = rootAndDots.sumOf { (_, dots) -> dots.sumOf(File::length) }
        logger.lifecycle(
            "stigProcessDot: input dot files count={} totalBytes={}",
            totalInputDots,
            totalInputBytes,
        )
        rootAndDots.forEach { (root, dots) ->
            logger.lifecycle(
                "stigProcessDot: root '{}' dotCount={} totalBytes={}",
                root.absolutePath,
                dots.size,
                dots.sumOf(File::length),
            )
        }

        var processed = 0
        var inputBytes = 0L
        var outputBytes = 0L

        // The second pass transforms the files and writes them out.
        rootAndDots.forEach { (root, dots) ->
            val baseOut = outRoot.resolve(root.name)
            // The walk base is recomputed exactly as in the first pass, so each relative path
            // below is taken against the same directory the file was found in.
            val rootDir = if (root.isDirectory) root else root.parentFile
            if (rootDir == null || !rootDir.exists()) {
                return@forEach
            }

            dots.forEach { dot ->
                val rel = rootDir.toPath().relativize(dot.toPath()).toString()
                // The parent folders are created before writing, because the relative path may
                // contain subfolders that do not exist in the output tree yet.
                val outFile = baseOut.resolve(rel).also { it.parentFile.mkdirs() }
                val raw = dot.readText()
                // Passing an empty demangler path makes transformDot skip step 1 while still
                // running every other step.
                val transformed = if (effectiveDemangle) transformDot(raw, cxxfilt, dot) else transformDot(raw, "", dot)
                outFile.writeText(transformed)
                // Validation runs after the write, so a file that fails the check is already on
                // disk when the exception stops the build.
                validateDotOutput(outFile, transformed)
                processed++
                inputBytes += dot.length()
                outputBytes += outFile.length()
                // A progress line is logged every tenth file and once more for the last file; with
                // 25 files, lines appear at 10, 20 and 25.
                if (processed % 10 == 0 || processed == totalInputDots) {
                    logger.lifecycle(
                        "stigProcessDot: progress {}/{} (last='{}', in={} B, out={} B)",
                        processed,
                        totalInputDots,
                        dot.absolutePath,
                        dot.length(),
                        outFile.length(),
                    )
                }
            }
        }

        logger.lifecycle(
            "stigProcessDot: processed {} .dot file(s) into {} (inputBytes={}, outputBytes={})",
            processed,
            outRoot.absolutePath,
            inputBytes,
            outputBytes,
        )
        // After processing, the whole output tree is listed from disk, which includes any files
        // left from earlier runs when cleaning is off.
        logDotArtifacts("stigAnalyzeP7ProcessDot", outRoot)
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigProcessDot: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Applies the steps in a fixed order: demangle, strip const, strip parameters, then prune and
     * clean phasar call graphs, and finally replace namespaces. Pruning runs before namespace
     * replacement, so its namespace checks see the original qualified names.
     */
    private fun transformDot(raw: String, cxxfilt: String, dotFile: File): String {
        var working = raw

        // 1) Demangle Itanium mangled symbols wherever they occur
        if (cxxfilt.isNotBlank()) {
            // Pattern to locate Itanium mangled symbols
            val mangledSymbolRegex = Regex("_Z[A-Za-z0-9_$.]+")

            // Matches are taken from the original text and made distinct, so each symbol goes to
            // the demangler once per file, however often it occurs.
            val matches = mangledSymbolRegex.findAll(raw).map { it.value }.distinct().toList()

            if (matches.isNotEmpty()) {
                val demangled = runCxxfilt(cxxfilt, matches)
                // An empty map means nothing was demangled, and the text is left as it is.
                if (demangled.isNotEmpty()) {
                    // Demangled names can contain quotes and backslashes; they are escaped before
                    // they are put back, because they often land inside quoted DOT labels.
                    val escapedDemangled = demangled.mapValues { (_, v) -> escapeDotLabel(v) }
                    // A symbol the demangler did not return is kept in its mangled form.
                    working = mangledSymbolRegex.replace(working) { match ->
                        escapedDemangled[match.value] ?: match.value
                    }
                }
            }
        }

        // 2) Remove 'const' keyword if requested
        if (stripConst.get()) {
            // Removes "const" together with the whitespace before it. "f() const" becomes "f()",
            // and "f(int, const char*)" becomes "f(int, char*)", but "(const" after a bracket is
            // kept because no whitespace precedes it.
            working = working.replace(Regex("\\s+const\\b"), "")
        }

        // 3) Remove parameter list details while keeping parentheses
        if (stripParams.get()) {
            // One pass replaces only the innermost parentheses: "f(std::function<void(int)>)"
            // becomes "f(std::function<void()>)", and the outer argument list stays.
            working = working.replace(Regex("\\([^()]*\\)"), "()")
        }

        // 4) Prune and clean up phasar call graphs before namespace prefixes are replaced
        val normalizedPath = dotFile.toPath().toString().replace('\\', '/')
        // Only files whose path has both the control-flow-analysis folder and a phasar segment are
        // treated as call graphs.
        if (isPhasarCallgraphDot(normalizedPath)) {
            // Pruning reads function names from the labels as phasar wrote them, so it has to run
            // before cleanupPhasarCallgraph rewrites those labels.
            working = pruneCallgraph(working, dotFile, "callgraph", cxxfilt)
            working = cleanupPhasarCallgraph(working)
        }

        // 5) Replace configured namespace prefixes with alias (or remove when alias is empty)
        working = applyConfiguredNamespaceReplacement(working)

        return working
    }

    private fun applyConfiguredNamespaceReplacement(raw: String): String {
        val namespaces = configuredNamespaces()
        if (namespaces.isEmpty()) {
            return raw
        }
        val replacement = configuredNamespaceReplacementPrefix()

        var value = raw
        // Longer namespaces are replaced first. With "a" and "a::b" and alias "x", "a::b::f"
        // becomes "x::f"; replacing "a" first would give "x::b::f".
        namespaces
            .sortedByDescending { it.length }
            .forEach { namespace ->
                val prefix = "$namespace::"
                value = value.replace("@$prefix", "@$replacement")
                value = value.replace(prefix, replacement)
            }
        return value
    }

    /**
     * Both namespace replacement and every namespace-based call-graph rule depend on
     * replaceDefaultNamespace; with it off, no default namespace exists anywhere.
     */
    private fun configuredNamespaces(): List<String> {
        if (!replaceDefaultNamespace.get()) {
            return emptyList()
        }
        val raw = defaultNamespace.orNull?.trim().orEmpty()
        return parseNamespaceList(raw)
    }

    /**
     * Replacement prefix for namespace replacement. Empty alias removes matched prefixes.
     */
    private fun configuredNamespaceReplacementPrefix(): String {
        // Leading and trailing "::" are removed, so "::na::" and "na" both give the prefix "na::";
        // a blank alias removes the matched prefix instead.
        val alias = defaultNamespaceAlias.orNull
            ?.trim()
            .orEmpty()
            .removePrefix("::")
            .removeSuffix("::")
        return if (alias.isBlank()) "" else "$alias::"
    }

    /**
     * A path-based test: the folder names decide what counts as a call graph, and the file content
     * is not inspected.
     */
    private fun isPhasarCallgraphDot(normalizedPath: String): Boolean {
        return normalizedPath.contains("/${AnalysisType.CONTROL_FLOW_ANALYSIS.folderName()}/") &&
            normalizedPath.contains("/phasar/")
    }

    /**
     * Parses the numbered node lines and "a -> b" edge lines and finds the root nodes, which have
     * no incoming edge. It narrows the roots by entry point and namespace and computes the hidden
     * node set, then walks breadth-first from the roots. Only reached node lines and traversed
     * edge lines are re-emitted, and all other lines are kept unchanged. Whenever it cannot find a
     * usable structure, it returns the input unchanged.
     */
    private fun pruneCallgraph(raw: String, dotFile: File, viewLabel: String, cxxfilt: String): String {
        val pruneMode = parseCallgraphPruneMode()
        val hideMode = parseCallgraphHideMode()
        val hideOperatorsMode = parseCallgraphHideOperatorsMode()
        val hideContainerAccessors = callgraphHideContainerAccessors.get()
        val hideDestructors = callgraphHideDestructors.get()
        val deduplicateEdges = callgraphDeduplicateEdges.get()
        val asilColoringEnabled = enableAsilColoring.get()
        val entryPointAsil = parseCallgraphEntryPointAsil()
        val paletteStyle = parseAsilPaletteStyle()
        // The regex lists are parsed again for every call-graph file, so an invalid pattern is
        // logged once per file.
        val hideFunctionRegexes = parseCallgraphFunctionRegexes(
            raw = callgraphHideFunctionRegexes.orNull,
            propertyName = "stigDotCallgraphHideFunctionRegexes",
        )
        val keepFunctionRegexes = parseCallgraphFunctionRegexes(
            raw = callgraphKeepFunctionRegexes.orNull,
            propertyName = "stigDotCallgraphKeepFunctionRegexes",
        )
        // If every option is off, pruning would keep everything, so the text is returned before
        // any parsing.
        if (
            pruneMode == CallgraphPruneMode.NONE &&
            hideOperatorsMode == CallgraphHideOperatorsMode.NONE &&
            !hideContainerAccessors &&
            !hideDestructors &&
            hideFunctionRegexes.isEmpty() &&
            !deduplicateEdges &&
            !asilColoringEnabled
        ) {
            return raw
        }

        val defaultNamespaces = configuredNamespaces()
        // stop-outside-default-namespace needs configured namespaces; without them the mode falls
        // back to none for this file, and a log line says so.
        val effectivePruneMode = if (
            pruneMode == CallgraphPruneMode.STOP_OUTSIDE_DEFAULT_NAMESPACE &&
            defaultNamespaces.isEmpty()
        ) {
            logger.lifecycle(
                "stigProcessDot:{} prune skipped for '{}': mode='{}' requires stigDotReplaceDefaultNamespace=1 and stigDotDefaultNamespace",
                viewLabel,
                dotFile.absolutePath,
                pruneMode.configValue,
            )
            CallgraphPruneMode.NONE
        } else {
            pruneMode
        }
        // Checked again after the downgrade, because the fallback to none can leave nothing to do.
        if (
            effectivePruneMode == CallgraphPruneMode.NONE &&
            hideOperatorsMode == CallgraphHideOperatorsMode.NONE &&
            !hideContainerAccessors &&
            !hideDestructors &&
            hideFunctionRegexes.isEmpty() &&
            !deduplicateEdges &&
            !asilColoringEnabled
        ) {
            return raw
        }
        // Only a log line: shouldHideCallgraphNode already hides no operators when the namespace
        // list is empty in this mode.
        if (
            hideOperatorsMode == CallgraphHideOperatorsMode.OUTSIDE_DEFAULT_NAMESPACE &&
            defaultNamespaces.isEmpty()
        ) {
            logger.lifecycle(
                "stigProcessDot:{} filter note for '{}': hideOperators='{}' requires default namespace; operator filtering disabled",
                viewLabel,
                dotFile.absolutePath,
                hideOperatorsMode.configValue,
            )
        }

        // The final newline is removed before splitting so that no empty last line is produced,
        // and it is added back when the result is joined.
        val keepTrailingNewline = raw.endsWith('\n')
        val content = if (keepTrailingNewline) raw.dropLast(1) else raw
        if (content.isBlank()) {
            return raw
        }

        // The parser works line by line, so it relies on each node or edge statement sitting on a
        // line of its own.
        val lines = content.split('\n')
        val nodes = LinkedHashMap<String, CallgraphNodeLine>()
        val nodeLineIndex = LinkedHashMap<Int, String>()
        val edges = mutableListOf<CallgraphEdgeLine>()
        val edgeLineIndex = LinkedHashMap<Int, CallgraphEdgeLine>()

        // The node pattern is tried first; a line that matches neither pattern is kept unchanged
        // in the output pass.
        lines.forEachIndexed { index, line ->
            val nodeMatch = PHASAR_NODE_ID_LINE_REGEX.find(line)
            if (nodeMatch != null) {
                val nodeId = nodeMatch.groupValues[1]
                // A repeated node id replaces the map entry, but nodeLineIndex keeps both line
                // indexes, so both lines follow the fate of that id.
                nodes[nodeId] = CallgraphNodeLine(
                    id = nodeId,
                    lineIndex = index,
                    function = extractCallgraphNodeFunction(line),
                )
                nodeLineIndex[index] = nodeId
                return@forEachIndexed
            }
            val edgeMatch = PHASAR_EDGE_LINE_REGEX.find(line)
            if (edgeMatch != null) {
                val edge = CallgraphEdgeLine(
                    source = edgeMatch.groupValues[1],
                    target = edgeMatch.groupValues[2],
                    lineIndex = index,
                )
                edges += edge
                edgeLineIndex[index] = edge
            }
        }

        // With no nodes or no edges there is no graph to prune.
        if (nodes.isEmpty() || edges.isEmpty()) {
            return raw
        }

        // Edges whose target has no node line still get an incoming count; roots, however, are
        // taken only from declared nodes.
        val incomingCount = LinkedHashMap<String, Int>()
        nodes.keys.forEach { id -> incomingCount[id] = 0 }
        val outgoingBySource = LinkedHashMap<String, MutableList<CallgraphEdgeLine>>()
        edges.forEach { edge ->
            incomingCount[edge.target] = (incomingCount[edge.target] ?: 0) + 1
            outgoingBySource.getOrPut(edge.source) { mutableListOf() } += edge
            incomingCount.putIfAbsent(edge.source, incomingCount[edge.source] ?: 0)
        }
        // A graph in which every node has an incoming edge, for example a pure cycle, has no roots
        // and is left unchanged.
        val roots = nodes.keys.filter { (incomingCount[it] ?: 0) == 0 }
        if (roots.isEmpty()) {
            return raw
        }
        val entrypointRoots = selectRootsByEntrypoint(roots, nodes, dotFile, cxxfilt)
        // Roots that have outgoing edges are preferred; if none of them has any, all the
        // entry-point roots are used.
        val activeRoots = entrypointRoots
            .filter { (outgoingBySource[it]?.isNotEmpty() == true) }
            .ifEmpty { entrypointRoots }

        val selectedRoots = selectCallgraphPruneRoots(activeRoots, nodes, effectivePruneMode, defaultNamespaces)
        if (selectedRoots.isEmpty()) {
            return raw
        }

        // Hidden seeds are computed over all declared nodes, not just the reachable ones.
        val hiddenSeedNodes = nodes.values
            .filter { node ->
                shouldHideCallgraphNode(
                    function = node.function,
                    defaultNamespaces = defaultNamespaces,
                    hideOperatorsMode = hideOperatorsMode,
                    hideContainerAccessors = hideContainerAccessors,
                    hideDestructors = hideDestructors,
                    hideFunctionRegexes = hideFunctionRegexes,
                    keepFunctionRegexes = keepFunctionRegexes,
                )
            }
            .map { it.id }
            .toSet()
        // In remove-subtree mode, everything reachable from a seed is hidden too. Bypass is
        // rejected earlier, in parseCallgraphHideMode.
        val hiddenNodes = when (hideMode) {
            CallgraphHideMode.BYPASS -> hiddenSeedNodes
            CallgraphHideMode.REMOVE_SUBTREE -> expandCallgraphHiddenSubtree(hiddenSeedNodes, outgoingBySource)
        }

        // A node can be visited twice, once before and once after the walk has entered a default
        // namespace. This is needed because the stop rule depends on that flag.
        data class CallgraphTraversalState(
            val nodeId: String,
            val enteredDefaultNamespace: Boolean,
        )

        val visited = mutableSetOf<CallgraphTraversalState>()
        val includedNodes = mutableSetOf<String>()
        val includedEdgeLines = mutableSetOf<Int>()
        val queue = ArrayDeque<CallgraphTraversalState>()
        // Each root starts with the flag set if the root itself belongs to a default namespace.
        selectedRoots.forEach { root ->
            val rootInDefaultNamespace = belongsToDefaultNamespace(
                function = nodes[root]?.function,
                defaultNamespaces = defaultNamespaces,
            )
            queue += CallgraphTraversalState(
                nodeId = root,
                enteredDefaultNamespace = rootInDefaultNamespace,
            )
        }

        while (queue.isNotEmpty()) {
            val state = queue.removeFirst()
            val nodeId = state.nodeId
            // Hidden nodes are skipped even when they are roots, so a hidden root contributes
            // nothing.
            if (nodeId in hiddenNodes) {
                continue
            }
            if (!visited.add(state)) {
                continue
            }
            includedNodes += nodeId
            val function = nodes[nodeId]?.function
            val nodeInDefaultNamespace = belongsToDefaultNamespace(function, defaultNamespaces)
            // Once the walk has been inside a default namespace, the flag stays set for all deeper
            // states on that path.
            val enteredDefaultNamespace = state.enteredDefaultNamespace || nodeInDefaultNamespace

            // A stopping node is still kept, but its callees are not expanded from this state.
            if (shouldStopCallgraphExpansion(effectivePruneMode, function, defaultNamespaces, enteredDefaultNamespace)) {
                continue
            }

            // Edges into hidden nodes are dropped. An edge to an id without a node line is still
            // kept, but the walk cannot go further through it.
            outgoingBySource[nodeId].orEmpty().forEach { edge ->
                if (edge.target in hiddenNodes) {
                    return@forEach
                }
                includedEdgeLines += edge.lineIndex
                // The target is included as soon as an edge reaches it, even if its own expansion
                // later stops or its state was already visited.
                includedNodes += edge.target
                if (edge.target in nodes.keys) {
                    val targetInDefaultNamespace = belongsToDefaultNamespace(
                        function = nodes[edge.target]?.function,
                        defaultNamespaces = defaultNamespaces,
                    )
                    val nextState = CallgraphTraversalState(
                        nodeId = edge.target,
                        enteredDefaultNamespace = enteredDefaultNamespace || targetInDefaultNamespace,
                    )
                    if (nextState !in visited) {
                        queue += nextState
                    }
                }
            }
        }

        if (includedNodes.isEmpty()) {
            return raw
        }

        val keptLines = ArrayList<String>(lines.size)
        val keptEdgePairs = linkedSetOf<Pair<String, String>>()
        var deduplicatedEdgeCount = 0
        // The second pass rebuilds the text in its original order; header, brace and attribute
        // lines pass through untouched.
        lines.forEachIndexed { index, line ->
            val nodeId = nodeLineIndex[index]
            if (nodeId != null) {
                if (nodeId in includedNodes && nodeId !in hiddenNodes) {
                    val renderedLine = if (asilColoringEnabled) {
                        val fillColor = resolveViewCallGraphNodeFillColor(
                            functionLabel = nodes[nodeId]?.function,
                            defaultAsil = entryPointAsil,
                            paletteStyle = paletteStyle,
                        )
                        applyCallgraphNodeBackgroundColor(line, fillColor)
                    } else {
                        line
                    }
                    keptLines += renderedLine
                }
                return@forEachIndexed
            }

            val edge = edgeLineIndex[index]
            if (edge != null) {
                val edgePair = edge.source to edge.target
                // An edge is kept only if the walk traversed its own line and both endpoints were
                // included.
                if (index in includedEdgeLines && edge.source in includedNodes && edge.target in includedNodes) {
                    // The pair is recorded even when deduplication is off; when it is on, every
                    // later line with the same pair is skipped and counted.
                    val isFirstEdgeForPair = keptEdgePairs.add(edgePair)
                    if (deduplicateEdges && !isFirstEdgeForPair) {
                        deduplicatedEdgeCount++
                        return@forEachIndexed
                    }
                    keptLines += line
                }
                return@forEachIndexed
            }
            keptLines += line
        }

        // Counts only declared node ids, since includedNodes can also contain edge targets that
        // have no node line.
        val droppedNodes = nodes.size - includedNodes.count { it in nodes.keys }
        val droppedEdges = edges.size - includedEdgeLines.size
        val syntheticEdges = 0
        val keptNodes = includedNodes.count { it in nodes.keys }
        logger.lifecycle(
            "stigProcessDot:{} prune mode='{}' hideMode='{}' file='{}' roots={} hiddenSeedNodes={} hiddenNodes={} keptNodes={}/{} keptEdges={}/{} syntheticEdges={} droppedNodes={} droppedEdges={} deduplicateEdges={} deduplicatedEdges={} hideDestructors={} enableAsilColoring={} entryPointAsil='{}'",
            viewLabel,
            effectivePruneMode.configValue,
            hideMode.configValue,
            dotFile.absolutePath,
            selectedRoots.size,
            hiddenSeedNodes.size,
            hiddenNodes.size,
            keptNodes,
            nodes.size,
            includedEdgeLines.size,
            edges.size,
            syntheticEdges,
            droppedNodes,
            droppedEdges,
            deduplicateEdges,
            deduplicatedEdgeCount,
            hideDestructors,
            asilColoringEnabled,
            entryPointAsil.configValue,
        )

        val transformed = keptLines.joinToString("\n")
        return if (keepTrailingNewline) "$transformed\n" else transformed
    }

    private data class CallgraphNodeLine(
        val id: String,
        val lineIndex: Int,
        val function: String?,
    )

    private data class CallgraphEdgeLine(
        val source: String,
        val target: String,
        val lineIndex: Int,
    )

    /**
     * Checks run in a fixed order: keep patterns win first, then the hide patterns, container
     * accessors, destructors and operators. Each check tests both the normalised label and its
     * template-free compact form, so a pattern can match either one.
     */
    private fun shouldHideCallgraphNode(
        function: String?,
        defaultNamespaces: List<String>,
        hideOperatorsMode: CallgraphHideOperatorsMode,
        hideContainerAccessors: Boolean,
        hideDestructors: Boolean,
        hideFunctionRegexes: List<Regex>,
        keepFunctionRegexes: List<Regex>,
    ): Boolean {
        /**
         * Nodes without a recognisable function are never hidden.
         */
        if (function.isNullOrBlank()) {
            return false
        }

        val normalized = normalizeCallgraphLabelText(function).trim()
        if (normalized.isBlank()) {
            return false
        }

        val compact = compactPlainCallgraphLabel(normalized)
        if (keepFunctionRegexes.any { it.containsMatchIn(normalized) || it.containsMatchIn(compact) }) {
            return false
        }

        if (hideFunctionRegexes.any { it.containsMatchIn(normalized) || it.containsMatchIn(compact) }) {
            return true
        }

        if (hideContainerAccessors && (
                CALLGRAPH_CONTAINER_ACCESSOR_REGEX.containsMatchIn(normalized) ||
                    CALLGRAPH_CONTAINER_ACCESSOR_REGEX.containsMatchIn(compact)
                )
        ) {
            return true
        }

        if (hideDestructors && (
                isCallgraphDestructorFunction(normalized) ||
                    isCallgraphDestructorFunction(compact)
                )
        ) {
            return true
        }

        /**
         * The compact form is preferred for the operator test; the normalised text is used only if
         * compacting leaves nothing.
         */
        val operatorCheckValue = compact.ifBlank { normalized }
        if (hideOperatorsMode != CallgraphHideOperatorsMode.NONE &&
            isCallgraphOperatorFunction(operatorCheckValue)
        ) {
            return when (hideOperatorsMode) {
                CallgraphHideOperatorsMode.NONE -> false
                CallgraphHideOperatorsMode.ALL -> true
                CallgraphHideOperatorsMode.OUTSIDE_DEFAULT_NAMESPACE -> {
                    // In outside-default-namespace mode an operator is hidden only if namespaces
                    // are configured and its owner is outside all of them.
                    defaultNamespaces.isNotEmpty() &&
                        !belongsToDefaultNamespace(operatorCheckValue, defaultNamespaces)
                }
            }
        }

        return false
    }

    private fun isCallgraphOperatorFunction(function: String): Boolean {
        // Only the part before the first top-level "(" is inspected, so an "operator" appearing
        // inside the argument list does not count.
        val head = extractTopLevelFunctionHead(function)
        return head.contains("operator")
    }

    private fun isCallgraphDestructorFunction(function: String): Boolean {
        // Example: the head "ns::Foo::~Foo" matches because the pattern is anchored at the end,
        // while "~Foo" appearing inside the arguments does not reach the test.
        val head = extractTopLevelFunctionHead(function)
        return CALLGRAPH_DESTRUCTOR_REGEX.containsMatchIn(head)
    }

    /**
     * Computes the breadth-first closure over outgoing edges: the result holds the seeds and every
     * node reachable from them, and includes edge targets that have no node line.
     */
    private fun expandCallgraphHiddenSubtree(
        hiddenSeeds: Set<String>,
        outgoingBySource: Map<String, List<CallgraphEdgeLine>>,
    ): Set<String> {
        if (hiddenSeeds.isEmpty()) {
            return emptySet()
        }

        val hidden = hiddenSeeds.toMutableSet()
        val queue = ArrayDeque<String>()
        hiddenSeeds.forEach { queue += it }

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            outgoingBySource[current].orEmpty().forEach { edge ->
                if (hidden.add(edge.target)) {
                    queue += edge.target
                }
            }
        }
        return hidden
    }

    private fun parseCallgraphFunctionRegexes(
        raw: String?,
        propertyName: String,
    ): List<Regex> {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) {
            return emptyList()
        }
        // Splitting on newlines and semicolons, not on commas, keeps quantifiers such as {1,3}
        // intact inside a pattern.
        val patterns = text.split(Regex("[\\r\\n;]+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (patterns.isEmpty()) {
            return emptyList()
        }
        return patterns.mapNotNull { pattern ->
            runCatching { Regex(pattern) }
                .onFailure { error ->
                    logger.lifecycle(
                        "stigProcessDot:callgraph filter regex '{}' from {} is invalid ({}); ignored",
                        pattern,
                        propertyName,
                        error.message ?: error.javaClass.simpleName,
                    )
                }
                .getOrNull()
        }
    }

    /**
     * A blank value means the default. A recognised "bypass" throws, which fails the build, while
     * unrecognised text only logs and falls back.
     */
    private fun parseCallgraphHideMode(): CallgraphHideMode {
        val raw = callgraphHideMode.orNull?.trim().orEmpty()
        if (raw.isBlank()) {
            return CallgraphHideMode.REMOVE_SUBTREE
        }
        val parsed = CallgraphHideMode.from(raw)
        if (parsed != null) {
            if (parsed == CallgraphHideMode.BYPASS) {
                throw GradleException(
                    "stigDotCallgraphHideMode='bypass' is unsupported because it requires synthetic edge generation; use '${CallgraphHideMode.REMOVE_SUBTREE.configValue}'",
                )
            }
            return parsed
        }
        logger.lifecycle(
            "stigProcessDot:callgraph hide mode '{}' is invalid; using '{}'",
            raw,
            CallgraphHideMode.REMOVE_SUBTREE.configValue,
        )
        return CallgraphHideMode.REMOVE_SUBTREE
    }

    /**
     * A blank or unrecognised value gives outside-default-namespace; only unrecognised text is
     * logged.
     */
    private fun parseCallgraphHideOperatorsMode(): CallgraphHideOperatorsMode {
        val raw = callgraphHideOperators.orNull?.trim().orEmpty()
        if (raw.isBlank()) {
            return CallgraphHideOperatorsMode.OUTSIDE_DEFAULT_NAMESPACE
        }
        val parsed = CallgraphHideOperatorsMode.from(raw)
        if (parsed != null) {
            return parsed
        }
        logger.lifecycle(
            "stigProcessDot:callgraph hide operators mode '{}' is invalid; using '{}'",
            raw,
            CallgraphHideOperatorsMode.OUTSIDE_DEFAULT_NAMESPACE.configValue,
        )
        return CallgraphHideOperatorsMode.OUTSIDE_DEFAULT_NAMESPACE
    }

    /**
     * A blank or unrecognised value gives stop-outside-default-namespace, which run-time logic may
     * still downgrade to none.
     */
    private fun parseCallgraphPruneMode(): CallgraphPruneMode {
        val raw = callgraphPruneMode.orNull?.trim().orEmpty()
        if (raw.isBlank()) {
            return CallgraphPruneMode.STOP_OUTSIDE_DEFAULT_NAMESPACE
        }
        val parsed = CallgraphPruneMode.from(raw)
        if (parsed != null) {
            return parsed
        }
        logger.lifecycle(
            "stigProcessDot:callgraph prune mode '{}' is invalid; using '{}'",
            raw,
            CallgraphPruneMode.STOP_OUTSIDE_DEFAULT_NAMESPACE.configValue,
        )
        return CallgraphPruneMode.STOP_OUTSIDE_DEFAULT_NAMESPACE
    }

    /**
     * A blank or unrecognised value gives ASIL B, the same as the convention.
     */
    private fun parseCallgraphEntryPointAsil(): CallgraphAsil {
        val raw = callgraphEntryPointAsil.orNull?.trim().orEmpty()
        if (raw.isBlank()) {
            return CallgraphAsil.B
        }
        val parsed = CallgraphAsil.from(raw)
        if (parsed != null) {
            return parsed
        }
        logger.lifecycle(
            "stigProcessDot:callgraph entry-point ASIL '{}' is invalid; using '{}'",
            raw,
            CallgraphAsil.B.configValue,
        )
        return CallgraphAsil.B
    }

    /**
     * Blank means ASILPalette.defaultStyle; anything else must parse, or the build fails.
     */
    private fun parseAsilPaletteStyle(): ASILPalette.Style {
        val raw = asilPaletteStyle.orNull?.trim().orEmpty()
        if (raw.isBlank()) {
            return ASILPalette.defaultStyle
        }
        return ASILPalette.Style.parse(raw)
            ?: throw GradleException("Invalid stigAsilPaletteStyle='$raw'. Supported values: vivid, soft")
    }

    /**
     * When there are several roots, the folder after "phasar" in the file path is taken as the
     * entry-point name, and roots whose label mentions that name, in mangled or demangled form,
     * are preferred. With no match, or a single root, the roots are returned unchanged.
     */
    private fun selectRootsByEntrypoint(
        roots: List<String>,
        nodes: Map<String, CallgraphNodeLine>,
        dotFile: File,
        cxxfilt: String,
    ): List<String> {
        if (roots.size <= 1) {
            return roots
        }

        val slug = extractEntrypointSlug(dotFile) ?: return roots
        // For the slug "main" the candidates are "main" and "_main"; a slug that already starts
        // with an underscore is used alone.
        val mangledCandidates = buildList {
            add(slug)
            if (!slug.startsWith("_")) {
                add("_$slug")
            }
        }.distinct()
        // Only candidates starting with "_Z" are demangled; a demangler failure gives an empty
        // list, and the roots can still be matched by their mangled text.
        val demangledCandidates = if (cxxfilt.isNotBlank()) {
            runCatching {
                runCxxfilt(
                    cxxfilt,
                    mangledCandidates.filter { it.startsWith("_Z") },
                ).values.toList()
            }.getOrDefault(emptyList())
        } else {
            emptyList()
        }

        // A mangled candidate matches as a substring of the raw label or of its compact head, each
        // with or without the leading underscore.
        val matchedRoots = roots.filter { rootId ->
            val function = nodes[rootId]?.function.orEmpty()
            val normalizedRaw = normalizeCallgraphLabelText(function)
                .removePrefix("@")
                .removeSuffix("\\")
                .trim()
            val functionHead = extractTopLevelFunctionHead(normalizedRaw)
            val functionHeadCompact = compactPlainCallgraphLabel(functionHead)
            val mangledMatch = mangledCandidates.any { candidate ->
                normalizedRaw.contains(candidate) ||
                    normalizedRaw.contains(candidate.removePrefix("_")) ||
                    functionHeadCompact.contains(candidate) ||
                    functionHeadCompact.contains(candidate.removePrefix("_"))
            }
            // A demangled candidate is reduced to its head and matches by equality, by "head("
            // prefix or by substring; a blank head matches nothing.
            mangledMatch || demangledCandidates.any { candidate ->
                val candidateHead = extractTopLevelFunctionHead(candidate.removePrefix("@").trim())
                    .trim()
                candidateHead.isNotBlank() && (
                    functionHead == candidateHead ||
                        functionHead.startsWith("$candidateHead(") ||
                        functionHead.contains(candidateHead)
                    )
            }
        }

        return matchedRoots.ifEmpty { roots }
    }

    /**
     * Example: ".../phasar/main/cg.dot" gives "main". The last "phasar" segment is used, and a
     * path ending at "phasar" gives null.
     */
    private fun extractEntrypointSlug(dotFile: File): String? {
        val parts = dotFile.toPath().toString().replace('\\', '/').split('/')
        val toolIndex = parts.indexOfLast { it == "phasar" }
        if (toolIndex < 0 || toolIndex + 1 >= parts.size) {
            return null
        }
        val slug = parts[toolIndex + 1].trim()
        return slug.takeIf { it.isNotBlank() }
    }

    /**
     * Roots inside a default namespace win regardless of mode. Otherwise stop-at-std drops the
     * roots owned by std, and if every root is in std, all of them are kept.
     */
    private fun selectCallgraphPruneRoots(
        roots: List<String>,
        nodes: Map<String, CallgraphNodeLine>,
        mode: CallgraphPruneMode,
        defaultNamespaces: List<String>,
    ): List<String> {
        if (defaultNamespaces.isNotEmpty()) {
            val inDefaultNamespace = roots.filter { root ->
                belongsToDefaultNamespace(nodes[root]?.function, defaultNamespaces)
            }
            if (inDefaultNamespace.isNotEmpty()) {
                return inDefaultNamespace
            }
        }

        if (mode == CallgraphPruneMode.STOP_AT_STD) {
            val nonStdRoots = roots.filterNot { root -> isStdFunction(nodes[root]?.function) }
            if (nonStdRoots.isNotEmpty()) {
                return nonStdRoots
            }
        }
        return roots
    }

    /**
     * In stop-outside mode, expansion stops only after the walk has been inside a default
     * namespace and only at a node with a known owner outside every namespace; nodes without a
     * qualifier keep expanding.
     */
    private fun shouldStopCallgraphExpansion(
        mode: CallgraphPruneMode,
        function: String?,
        defaultNamespaces: List<String>,
        enteredDefaultNamespace: Boolean,
    ): Boolean {
        val owner = extractFunctionOwnerQualifier(function)
        return when (mode) {
            CallgraphPruneMode.NONE -> false
            CallgraphPruneMode.STOP_AT_STD -> owner?.startsWith("std::") == true
            CallgraphPruneMode.STOP_OUTSIDE_DEFAULT_NAMESPACE -> {
                defaultNamespaces.isNotEmpty() &&
                    enteredDefaultNamespace &&
                    owner != null &&
                    defaultNamespaces.none { namespace ->
                        owner == namespace || owner.startsWith("$namespace::")
                    }
            }
        }
    }

    /**
     * A namespace matches on whole segments: "ns" matches the owner "ns" or "ns::X", but not
     * "nsx".
     */
    private fun belongsToDefaultNamespace(function: String?, defaultNamespaces: List<String>): Boolean {
        if (defaultNamespaces.isEmpty()) {
            return false
        }
        val owner = extractFunctionOwnerQualifier(function)
        if (owner == null) {
            return false
        }
        return defaultNamespaces.any { namespace ->
            owner == namespace || owner.startsWith("$namespace::")
        }
    }

    private fun parseNamespaceList(raw: String): List<String> {
        if (raw.isBlank()) {
            return emptyList()
        }
        // Example: " ::a::, b;c a " gives ["a", "b", "c"]; leading and trailing "::" are removed
        // and duplicates collapse.
        return raw.split(Regex("[\\s,;\\r\\n]+"))
            .map { item -> item.trim().removePrefix("::").removeSuffix("::") }
            .filter { item -> item.isNotBlank() }
            .distinct()
    }

    private fun isStdFunction(function: String?): Boolean {
        val owner = extractFunctionOwnerQualifier(function)
        // Only the owner is tested, so a free function in the global namespace never counts as
        // std.
        return owner?.startsWith("std::") == true
    }

    /**
     * Example: "void ns::Foo<int>::bar(int)" has the head "void ns::Foo<int>::bar", which becomes
     * "void ns::Foo::bar" without templates. The qualifier is then "void ns::Foo", and the text
     * after its last space gives "ns::Foo".
     */
    private fun extractFunctionOwnerQualifier(function: String?): String? {
        if (function.isNullOrBlank()) {
            return null
        }
        val normalized = normalizeCallgraphLabelText(function)
            .removePrefix("@")
            .removeSuffix("\\")
            .trim()
        if (normalized.isBlank()) {
            return null
        }

        val head = extractTopLevelFunctionHead(normalized)
        if (!head.contains("::")) {
            return null
        }
        val noTemplates = stripTemplateArguments(head)
        val qualifier = noTemplates.substringBeforeLast("::", "").trim()
        if (qualifier.isBlank()) {
            return null
        }
        return qualifier.substringAfterLast(' ').trim().ifBlank { null }
    }

    /**
     * The text after a "fun:" marker is preferred; otherwise the first pipe-separated part that
     * looks like a function is used, or failing that the first part.
     */
    private fun extractCallgraphNodeFunction(nodeLine: String): String? {
        val label = extractDotLabelValue(nodeLine) ?: return null
        val normalized = normalizeCallgraphLabelText(label)
        val fromCallgraph = extractCallgraphFunction(normalized).trim()
        if (fromCallgraph.isNotBlank()) {
            return fromCallgraph
        }

        val candidates = extractCallgraphLabelCandidates(normalized)
        val preferred = candidates.firstOrNull { looksLikeFunctionLabel(it) } ?: candidates.firstOrNull()
        val trimmed = preferred?.trim()
        return trimmed?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns the raw text between the quotes of the whole-word label attribute, escapes included;
     * null if the attribute is not followed by an equals sign and a quoted value.
     */
    private fun extractDotLabelValue(line: String): String? {
        val labelStart = findStandaloneLabelStart(line) ?: return null
        var cursor = labelStart + LABEL_ATTRIBUTE.length
        while (cursor < line.length && line[cursor].isWhitespace()) {
            cursor++
        }
        if (cursor >= line.length || line[cursor] != '=') {
            return null
        }
        cursor++
        while (cursor < line.length && line[cursor].isWhitespace()) {
            cursor++
        }
        if (cursor >= line.length || line[cursor] != '"') {
            return null
        }
        val valueStart = cursor + 1
        val valueEnd = findQuotedValueEnd(line, valueStart) ?: return null
        return line.substring(valueStart, valueEnd)
    }

    private enum class CallgraphHideMode(val configValue: String) {
        REMOVE_SUBTREE("remove-subtree"),
        BYPASS("bypass"),
        ;

        companion object {
            fun from(raw: String): CallgraphHideMode? {
                // Matching ignores case and treats underscores as hyphens, so "REMOVE_SUBTREE" and
                // "remove-subtree" are the same.
                val normalized = raw.trim().lowercase().replace('_', '-')
                return when (normalized) {
                    "remove-subtree", "subtree", "remove-tree", "hide-subtree" -> REMOVE_SUBTREE
                    "bypass" -> BYPASS
                    else -> null
                }
            }
        }
    }

    private enum class CallgraphHideOperatorsMode(val configValue: String) {
        NONE("none"),
        OUTSIDE_DEFAULT_NAMESPACE("outside-default-namespace"),
        ALL("all"),
        ;

        companion object {
            fun from(raw: String): CallgraphHideOperatorsMode? {
                val normalized = raw.trim().lowercase().replace('_', '-')
                return when (normalized) {
                    "none" -> NONE
                    "outside-default-namespace", "external-namespace", "external" -> OUTSIDE_DEFAULT_NAMESPACE
                    "all" -> ALL
                    else -> null
                }
            }
        }
    }

    private enum class CallgraphPruneMode(val configValue: String) {
        NONE("none"),
        STOP_AT_STD("stop-at-std"),
        STOP_OUTSIDE_DEFAULT_NAMESPACE("stop-outside-default-namespace"),
        ;

        companion object {
            fun from(raw: String): CallgraphPruneMode? {
                val normalized = raw.trim().lowercase().replace('_', '-')
                return when (normalized) {
                    "none" -> NONE
                    "stop-at-std", "std" -> STOP_AT_STD
                    "stop-outside-default-namespace", "outside-default-namespace" -> STOP_OUTSIDE_DEFAULT_NAMESPACE
                    else -> null
                }
            }
        }
    }

    /**
     * Maps the configured level to the shared ASIL type so that the palette can look up a fill
     * colour.
     */
    private enum class CallgraphAsil(
        val configValue: String,
        val asil: ASIL,
    ) {
        QM("QM", ASIL.QM),
        A("A", ASIL.A),
        B("B", ASIL.B),
        C("C", ASIL.C),
        D("D", ASIL.D),
        ;

        fun fillHex(style: ASILPalette.Style): String = ASILPalette.fillHex(asil, style)

        companion object {
            fun from(raw: String): CallgraphAsil? {
                // Whitespace and hyphen runs become underscores after upper-casing, so "asil-b"
                // and "asil b" both become "ASIL_B".
                val normalized = raw.trim().uppercase().replace(Regex("[\\s-]+"), "_")
                return when (normalized) {
                    "QM" -> QM
                    "A", "ASIL_A" -> A
                    "B", "ASIL_B" -> B
                    "C", "ASIL_C" -> C
                    "D", "ASIL_D" -> D
                    else -> null
                }
            }
        }
    }

    private fun dropEdgeLabels(raw: String): String {
        return transformLinesPreserveTrailingNewline(raw) { line ->
            if (!line.contains("->")) {
                return@transformLinesPreserveTrailingNewline line
            }
            removeEdgeLabelAttributes(line)
        }
    }

    private fun removeEdgeLabelAttributes(line: String): String {
        val attrStart = line.indexOf('[')
        val attrEnd = line.lastIndexOf(']')
        if (attrStart < 0 || attrEnd <= attrStart) {
            return line
        }
        val beforeAttrs = line.substring(0, attrStart)
        if (!beforeAttrs.contains("->")) {
            return line
        }

        val attrs = splitDotAttributes(line.substring(attrStart + 1, attrEnd))
        val filtered = attrs.filterNot { attribute ->
            val key = attribute.substringBefore('=').trim().lowercase()
            key == "label" || key == "headlabel" || key == "taillabel" || key == "xlabel"
        }
        val suffix = line.substring(attrEnd + 1)
        return if (filtered.isEmpty()) {
            beforeAttrs.trimEnd() + suffix
        } else {
            beforeAttrs + "[" + filtered.joinToString(", ") + "]" + suffix
        }
    }

    /**
     * Splits an attribute list on commas only at the top level. Commas inside quoted strings or
     * inside <...> and {...} stay within the current attribute, and a backslash escapes the next
     * character only inside quotes.
     */
    private fun splitDotAttributes(raw: String): List<String> {
        val attributes = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var escaped = false
        var angleDepth = 0
        var braceDepth = 0

        for (ch in raw) {
            when {
                escaped -> {
                    current.append(ch)
                    escaped = false
                }
                inQuotes && ch == '\\' -> {
                    current.append(ch)
                    escaped = true
                }
                ch == '"' -> {
                    inQuotes = !inQuotes
                    current.append(ch)
                }
                !inQuotes && ch == '<' -> {
                    angleDepth++
                    current.append(ch)
                }
                // A ">" with no open "<" is an ordinary character, so the depth never goes below
                // zero.
                !inQuotes && ch == '>' && angleDepth > 0 -> {
                    angleDepth--
                    current.append(ch)
                }
                !inQuotes && ch == '{' -> {
                    braceDepth++
                    current.append(ch)
                }
                !inQuotes && ch == '}' && braceDepth > 0 -> {
                    braceDepth--
                    current.append(ch)
                }
                !inQuotes && angleDepth == 0 && braceDepth == 0 && ch == ',' -> {
                    val attribute = current.toString().trim()
                    if (attribute.isNotEmpty()) {
                        attributes += attribute
                    }
                    current.setLength(0)
                }
                else -> current.append(ch)
            }
        }

        val tail = current.toString().trim()
        if (tail.isNotEmpty()) {
            attributes += tail
        }
        return attributes
    }

    /**
     * Edge lines and non-node lines are left as they are. Numbered node lines get a cleaned label,
     * if they have one, and shape=box unless a shape is already set.
     */
    private fun cleanupPhasarCallgraph(raw: String): String {
        return transformLinesPreserveTrailingNewline(raw) { line ->
            when {
                line.contains("->") -> line
                line.contains('[') && line.contains(']') -> {
                    if (!PHASAR_NODE_LINE_REGEX.containsMatchIn(line)) {
                        line
                    } else {
                        var updated = line
                        if (findStandaloneLabelStart(updated) != null) {
                            updated = rewriteCallgraphLabel(updated)
                        }
                        ensureShapeAttribute(updated, "box")
                    }
                }
                else -> line
            }
        }
    }

    private fun shouldRewriteCallgraphLabel(line: String): Boolean {
        if (isDotEdgeLine(line)) {
            return false
        }
        if (line.contains('[') && line.contains(']')) {
            return findStandaloneLabelStart(line) != null
        }
        return false
    }

    private fun isDotEdgeLine(line: String): Boolean {
        return PHASAR_EDGE_LINE_REGEX.containsMatchIn(line)
    }

    private fun removePortSuffixes(line: String): String {
        val result = StringBuilder(line.length)
        var index = 0
        while (index < line.length) {
            val ch = line[index]
            if (ch == ':' && index + 2 < line.length && line[index + 1] == 's' && line[index + 2].isDigit()) {
                var cursor = index + 2
                while (cursor < line.length && line[cursor].isDigit()) {
                    cursor++
                }
                index = cursor
                continue
            }
            result.append(ch)
            index++
        }
        return result.toString()
    }

    private fun removeRecordShapeAttributes(line: String): String {
        val attrStart = line.indexOf('[')
        val attrEnd = line.lastIndexOf(']')
        if (attrStart < 0 || attrEnd <= attrStart) {
            return line
        }
        val attributes = splitDotAttributes(line.substring(attrStart + 1, attrEnd))
        val filtered = attributes.filterNot { attribute ->
            val key = attribute.substringBefore('=').trim().lowercase()
            if (key != "shape") {
                return@filterNot false
            }
            val value = attribute.substringAfter('=', "")
                .trim()
                .removePrefix("\"")
                .removeSuffix("\"")
                .lowercase()
            value == "record"
        }
        val prefix = line.substring(0, attrStart)
        val suffix = line.substring(attrEnd + 1)
        return if (filtered.isEmpty()) {
            prefix.trimEnd() + suffix
        } else {
            prefix + "[" + filtered.joinToString(", ") + "]" + suffix
        }
    }

    /**
     * An existing shape of any value is kept; otherwise the new shape is placed before the other
     * attributes.
     */
    private fun ensureShapeAttribute(line: String, shape: String): String {
        val attrStart = line.indexOf('[')
        val attrEnd = line.lastIndexOf(']')
        if (attrStart < 0 || attrEnd <= attrStart) {
            return line
        }

        val attributes = splitDotAttributes(line.substring(attrStart + 1, attrEnd))
        val hasShape = attributes.any { attribute ->
            attribute.substringBefore('=').trim().equals("shape", ignoreCase = true)
        }
        if (hasShape) {
            return line
        }

        val prefix = line.substring(0, attrStart)
        val suffix = line.substring(attrEnd + 1)
        val rewritten = buildList {
            add("shape=$shape")
            addAll(attributes)
        }.joinToString(", ")
        return prefix + "[" + rewritten + "]" + suffix
    }

    /**
     * Any fillcolor is dropped and the style tokens are merged with "filled"; both attributes are
     * then appended. Example: [style="rounded", fillcolor="red"] becomes [style="rounded,filled",
     * fillcolor="<hex>"].
     */
    private fun applyCallgraphNodeBackgroundColor(line: String, fillHex: String): String {
        val attrStart = line.indexOf('[')
        val attrEnd = line.lastIndexOf(']')
        if (attrStart < 0 || attrEnd <= attrStart) {
            return line
        }

        val attributes = splitDotAttributes(line.substring(attrStart + 1, attrEnd))
        val passthrough = mutableListOf<String>()
        val styleTokens = linkedSetOf<String>()
        attributes.forEach { attribute ->
            val key = attribute.substringBefore('=').trim().lowercase()
            when (key) {
                "fillcolor" -> return@forEach
                "style" -> {
                    attribute.substringAfter('=', "")
                        .trim()
                        .removePrefix("\"")
                        .removeSuffix("\"")
                        .split(',')
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                        .forEach(styleTokens::add)
                }
                else -> passthrough += attribute
            }
        }
        styleTokens += "filled"

        val updated = passthrough.toMutableList()
        updated += "style=\"${styleTokens.joinToString(",")}\""
        updated += "fillcolor=\"$fillHex\""

        val prefix = line.substring(0, attrStart)
        val suffix = line.substring(attrEnd + 1)
        return prefix + "[" + updated.joinToString(", ") + "]" + suffix
    }

    /**
     * The test is a case-insensitive substring search: any label containing "qm", for example
     * "QmHandler::run()", is coloured as QM, and every other label gets the configured level.
     */
    private fun resolveViewCallGraphNodeFillColor(
        functionLabel: String?,
        defaultAsil: CallgraphAsil,
        paletteStyle: ASILPalette.Style,
    ): String {
        val inferredAsil = when {
            functionLabel.isNullOrBlank() -> defaultAsil
            functionLabel.contains("qm", ignoreCase = true) -> CallgraphAsil.QM
            else -> defaultAsil
        }
        return inferredAsil.fillHex(paletteStyle)
    }

    /**
     * Only the value of the whole-word label attribute is replaced; text before and after it,
     * including the closing quote's position, is preserved, and the cleaned value is escaped
     * again.
     */
    private fun rewriteCallgraphLabel(line: String): String {
        val labelStart = findStandaloneLabelStart(line) ?: return line
        var cursor = labelStart + LABEL_ATTRIBUTE.length
        while (cursor < line.length && line[cursor].isWhitespace()) {
            cursor++
        }
        if (cursor >= line.length || line[cursor] != '=') {
            return line
        }
        cursor++
        while (cursor < line.length && line[cursor].isWhitespace()) {
            cursor++
        }
        if (cursor >= line.length || line[cursor] != '"') {
            return line
        }

        val labelValueStart = cursor + 1
        val labelValueEnd = findQuotedValueEnd(line, labelValueStart) ?: return line
        val rawLabel = line.substring(labelValueStart, labelValueEnd)
        val cleaned = cleanupCallgraphLabel(rawLabel)
        val replacement = "$LABEL_ATTRIBUTE=\"${escapeDotLabel(cleaned)}\""
        return line.substring(0, labelStart) + replacement + line.substring(labelValueEnd + 1)
    }

    /**
     * Labels with a phasar "fun:" or node-id marker go through extractCallgraphNodeLabel.
     * Otherwise the best pipe-separated candidate is cleaned as a function, or compacted as plain
     * text, and every result is truncated.
     */
    private fun cleanupCallgraphLabel(rawLabel: String): String {
        val normalized = normalizeCallgraphLabelText(rawLabel)
        val callgraphLabel = extractCallgraphNodeLabel(normalized)
        if (callgraphLabel != normalized) {
            return truncateCallgraphLabel(callgraphLabel)
        }

        val candidates = extractCallgraphLabelCandidates(normalized)
        val preferred = candidates.firstOrNull { looksLikeFunctionLabel(it) } ?: candidates.firstOrNull()
        if (preferred == null) {
            return truncateCallgraphLabel(normalized)
        }

        val cleaned = if (looksLikeFunctionLabel(preferred)) {
            cleanupCallgraphFunction(preferred)
        } else {
            compactPlainCallgraphLabel(preferred)
        }
        return if (cleaned.isBlank()) truncateCallgraphLabel(normalized) else truncateCallgraphLabel(cleaned)
    }

    /**
     * Finds "label" only as a whole word, so "headlabel" or "label_x" are skipped, because a
     * letter, digit or underscore touches them.
     */
    private fun findStandaloneLabelStart(line: String): Int? {
        var searchFrom = 0
        while (searchFrom < line.length) {
            val index = line.indexOf(LABEL_ATTRIBUTE, startIndex = searchFrom)
            if (index < 0) {
                return null
            }
            val prev = line.getOrNull(index - 1)
            val next = line.getOrNull(index + LABEL_ATTRIBUTE.length)
            val prevIsWord = prev != null && (prev.isLetterOrDigit() || prev == '_')
            val nextIsWord = next != null && (next.isLetterOrDigit() || next == '_')
            if (!prevIsWord && !nextIsWord) {
                return index
            }
            searchFrom = index + LABEL_ATTRIBUTE.length
        }
        return null
    }

    /**
     * Returns the index of the closing quote, skipping characters escaped with a backslash; an
     * unterminated value gives null.
     */
    private fun findQuotedValueEnd(line: String, start: Int): Int? {
        var escaped = false
        for (cursor in start until line.length) {
            val ch = line[cursor]
            when {
                escaped -> escaped = false
                ch == '\\' -> escaped = true
                ch == '"' -> return cursor
            }
        }
        return null
    }

    private fun extractCallgraphNodeLabel(rawLabel: String): String {
        if (!rawLabel.contains("CallGraphNode ID") && !rawLabel.contains("fun:")) {
            return rawLabel
        }

        val normalized = normalizeCallgraphLabelText(rawLabel)
        val function = extractCallgraphFunction(normalized)
        if (function.isBlank()) {
            return compactPlainCallgraphLabel(removeCallGraphNodeId(normalized).trim('{', '}', ' '))
        }
        return cleanupCallgraphFunction(function)
    }

    /**
     * The function is the text after "fun:" up to the first "\l", "\n", "|" or "}", whichever
     * comes first; without the marker the result is empty.
     */
    private fun extractCallgraphFunction(label: String): String {
        val marker = "fun:"
        val markerIndex = label.indexOf(marker)
        if (markerIndex < 0) {
            return ""
        }
        var start = markerIndex + marker.length
        while (start < label.length && label[start].isWhitespace()) {
            start++
        }
        if (start >= label.length) {
            return ""
        }

        val remainder = label.substring(start)
        return remainder
            .substringBefore("\\l")
            .substringBefore("\\n")
            .substringBefore("|")
            .substringBefore("}")
            .trim()
    }

    /**
     * Removes every "CallGraphNode ID:" marker together with the number after it and the
     * surrounding whitespace.
     */
    private fun removeCallGraphNodeId(label: String): String {
        var working = label
        val marker = "CallGraphNode ID:"
        while (true) {
            val markerIndex = working.indexOf(marker)
            if (markerIndex < 0) {
                return working
            }

            var end = markerIndex + marker.length
            while (end < working.length && working[end].isWhitespace()) {
                end++
            }
            while (end < working.length && working[end].isDigit()) {
                end++
            }
            while (end < working.length && working[end].isWhitespace()) {
                end++
            }
            working = working.substring(0, markerIndex) + working.substring(end)
        }
    }

    /**
     * Strips a leading "@" and a trailing backslash, replaces configured namespaces and drops a
     * trailing " const". It then keeps the head before the top-level "(" and either keeps the full
     * name or shortens it to the last two segments. "()" is always appended and the result is
     * truncated.
     */
    private fun cleanupCallgraphFunction(function: String): String {
        var cleaned = normalizeCallgraphLabelText(function)
            .removePrefix("@")
            .removeSuffix("\\")
        val replacement = configuredNamespaceReplacementPrefix()
        configuredNamespaces()
            .sortedByDescending { it.length }
            .forEach { namespace ->
                cleaned = cleaned.replace("$namespace::", replacement)
            }
        cleaned = cleaned.removeSuffix(" const").trimEnd()
        val head = extractTopLevelFunctionHead(cleaned)
        val compactHead = head.replace(Regex("\\s+"), " ").trim()
        val normalizedSymbol = compactHead.trim().trimStart('*', '&').trimEnd('*', '&')
        val displaySymbol = if (preserveFullNamespaces.get()) {
            normalizedSymbol
        } else {
            compactQualifiedFunctionSymbol(normalizedSymbol)
        }
        val withParens = if (displaySymbol.endsWith("()")) displaySymbol else "$displaySymbol()"
        return truncateCallgraphLabel(withParens)
    }

    /**
     * Example: "a::b::C::run" becomes "C::run", and "void a::f" becomes "a::f", because each
     * segment keeps only the text after its last space. A blank input gives "<unknown>".
     */
    private fun compactQualifiedFunctionSymbol(symbol: String): String {
        val trimmed = symbol.trim()
        if (trimmed.isBlank()) {
            return "<unknown>"
        }

        // First remove template arguments so namespace separators inside template args
        // do not influence namespace compaction (e.g. std::vector<library::container::...>).
        val withoutTemplates = stripTemplateArguments(trimmed)
        val callableHead = extractTopLevelFunctionHead(withoutTemplates)
            .trim()
            .removePrefix("@")
            .trim()
            .trimStart('*', '&')
            .trimEnd('*', '&')
        if (callableHead.isBlank()) {
            return "<unknown>"
        }

        val segments = callableHead.split("::")
            .map { segment ->
                segment.trim()
                    .substringAfterLast(' ')
                    .trim()
                    .trimStart('*', '&')
                    .trimEnd('*', '&')
            }
            .filter { it.isNotBlank() }
        if (segments.isEmpty()) {
            return callableHead
        }

        return if (segments.size >= 2) {
            "${segments[segments.size - 2]}::${segments.last()}"
        } else {
            segments.last()
        }
    }

    /**
     * The label is split into pipe-separated record fields after the node-id markers are removed;
     * a field loses any "fun:" prefix, and blank fields are discarded.
     */
    private fun extractCallgraphLabelCandidates(normalizedLabel: String): List<String> {
        val bodyStripped = removeCallGraphNodeId(normalizedLabel).trim('{', '}', ' ')
        if (bodyStripped.isBlank()) {
            return emptyList()
        }

        val parts = bodyStripped.split('|')
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (parts.isEmpty()) {
            return listOf(bodyStripped)
        }

        return parts
            .map { part ->
                part.substringAfter("fun:", missingDelimiterValue = part)
                    .substringBefore("CallGraphNode ID:")
                    .trim()
            }
            .filter { it.isNotBlank() }
    }

    private fun looksLikeFunctionLabel(label: String): Boolean {
        val trimmed = label.trim()
        // A heuristic: a qualifier, an open parenthesis, a leading "@" or the word operator marks
        // text as a function.
        return trimmed.contains("::") || trimmed.contains('(') || trimmed.startsWith("@") || trimmed.contains("operator")
    }

    /**
     * Example: "std::vector<int>  size" becomes "std::vector size"; template arguments are removed
     * and runs of whitespace collapse to one space.
     */
    private fun compactPlainCallgraphLabel(label: String): String {
        val normalized = normalizeCallgraphLabelText(label)
        val noTemplates = stripTemplateArguments(normalized)
        return noTemplates.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Example: "std::function<void(int)> f(int)" gives "std::function<void(int)> f", because the
     * "(" inside the template brackets is not at the top level.
     */
    private fun extractTopLevelFunctionHead(function: String): String {
        val normalized = normalizeCallgraphLabelText(function).trim()
        if (normalized.isBlank()) {
            return normalized
        }

        val openParen = findTopLevelFunctionOpenParen(normalized)
        return if (openParen >= 0) {
            normalized.substring(0, openParen).trimEnd()
        } else {
            normalized
        }
    }

    /**
     * Angle brackets that belong to an operator name are not counted, so "operator<(int)" still
     * finds its "(" at depth 0.
     */
    private fun findTopLevelFunctionOpenParen(text: String): Int {
        var angleDepth = 0
        text.forEachIndexed { index, ch ->
            when (ch) {
                '(' -> {
                    if (angleDepth == 0) {
                        return index
                    }
                }
                '<' -> {
                    if (!isOperatorAngleBracket(text, index)) {
                        angleDepth++
                    }
                }
                '>' -> {
                    if (!isOperatorAngleBracket(text, index) && angleDepth > 0) {
                        angleDepth--
                    }
                }
            }
        }
        return -1
    }

    /**
     * The DOT escapes \{ and \} are unescaped, \l and \n become spaces, and "(anonymous
     * namespace)" becomes a single token, so its parentheses are not taken for an argument list.
     */
    private fun normalizeCallgraphLabelText(raw: String): String {
        return raw
            .replace("\\{", "{")
            .replace("\\}", "}")
            .replace("\\l", " ")
            .replace("\\n", " ")
            .replace(ANONYMOUS_NAMESPACE_REGEX, "anonymous_namespace")
            .trim()
    }

    /**
     * Everything at nesting depth above zero is removed; angle brackets that belong to an operator
     * name are kept as ordinary characters.
     */
    private fun stripTemplateArguments(raw: String): String {
        if (!raw.contains('<') || !raw.contains('>')) {
            return raw
        }

        val output = StringBuilder(raw.length)
        var depth = 0
        raw.forEachIndexed { index, ch ->
            when {
                ch == '<' && !isOperatorAngleBracket(raw, index) -> depth++
                ch == '>' && !isOperatorAngleBracket(raw, index) && depth > 0 -> depth--
                depth == 0 -> output.append(ch)
            }
        }
        return output.toString()
    }

    /**
     * A bracket counts as part of an operator name when the text before it, with trailing spaces
     * removed, ends in operator, operator<, operator<<, operator> or operator>>. This covers both
     * characters of "<<" and ">>".
     */
    private fun isOperatorAngleBracket(text: String, index: Int): Boolean {
        if (index !in text.indices) {
            return false
        }
        if (text[index] != '<' && text[index] != '>') {
            return false
        }
        val prefix = text.substring(0, index).trimEnd()
        return prefix.endsWith("operator") ||
            prefix.endsWith("operator<") ||
            prefix.endsWith("operator<<") ||
            prefix.endsWith("operator>") ||
            prefix.endsWith("operator>>")
    }

    /**
     * Example: a 200-character label keeps its first 177 characters, loses trailing spaces and
     * gets "..." appended, so the result is at most 180 characters.
     */
    private fun truncateCallgraphLabel(label: String): String {
        val trimmed = label.trim()
        if (trimmed.length <= MAX_CALLGRAPH_LABEL_LENGTH) {
            return trimmed
        }
        return trimmed.take(MAX_CALLGRAPH_LABEL_LENGTH - 3).trimEnd() + "..."
    }

    /**
     * Escaped quotes are unescaped first and then turned into apostrophes, with a double quote
     * becoming two apostrophes, so no quote is left to end the DOT string. Backslashes are doubled
     * last, so the earlier steps add nothing that needs escaping.
     */
    private fun escapeDotLabel(raw: String): String {
        return raw
            .replace("\\\"", "\"")
            .replace("\"\"", "''")
            .replace("\"", "'")
            .replace("\\", "\\\\")
    }

    /**
     * The text is split with lineSequence and joined with "\n", so CRLF line endings come out as
     * LF.
     */
    private fun transformLinesPreserveTrailingNewline(raw: String, transform: (String) -> String): String {
        val keepTrailingNewline = raw.endsWith('\n')
        val transformed = raw
            .lineSequence()
            .map(transform)
            .joinToString("\n")
        return if (keepTrailingNewline) "$transformed\n" else transformed
    }

    /**
     * Returns a map from each mangled name to its demangled form; names missing from the map are
     * kept as they are by the callers.
     */
    private fun runCxxfilt(cxxfilt: String, names: List<String>): Map<String, String> =
        demangleSymbols(execOperations, names, cxxfilt)

    private companion object {
        const val LABEL_ATTRIBUTE = "label"
        // The default hide list covers qualified calls to a few named logging helpers, plus the
        // llvm memset intrinsic names.
        const val DEFAULT_CALLGRAPH_HIDE_FUNCTION_REGEX =
            "(?:^|::)(?:LogData|LogStaticCalibrationParameters|LogConditions.*|PrepareLog.*|GetLoggerFor)[(]|" +
                "llvm\\.memset(?:\\.p[0-9]+)?\\.i64(?:\\(\\))?"
        // Maximum label length in characters, including the "..." added by truncateCallgraphLabel.
        const val MAX_CALLGRAPH_LABEL_LENGTH = 180
        // Matches accessor calls such as "std::vector::size(" only after template arguments are
        // gone, which is why the compact form is also checked.
        val CALLGRAPH_CONTAINER_ACCESSOR_REGEX = Regex(
            "(?:^|::)std::(?:vector|array|span|basic_string)::" +
                "(?:begin|end|cbegin|cend|rbegin|rend|crbegin|crend|at|operator\\[\\]|data|size|empty)\\(",
        )
        val CALLGRAPH_DESTRUCTOR_REGEX = Regex(
            "(?:^|::)~[A-Za-z_][A-Za-z0-9_]*$",
        )
        val ANONYMOUS_NAMESPACE_REGEX = Regex("""\(\s*anonymous namespace\s*\)""")
        // A node line is any line that begins with a number followed by "["; 1750 also captures
        // that number as the node id.
        val PHASAR_NODE_LINE_REGEX = Regex("""^\s*[0-9]+\s*\[""")
        val PHASAR_NODE_ID_LINE_REGEX = Regex("""^\s*([0-9]+)\s*\[""")
        // Only numeric ids are recognised, so edges between quoted or named nodes are not parsed
        // as edges.
        val PHASAR_EDGE_LINE_REGEX = Regex("""^\s*([0-9]+)\s*->\s*([0-9]+)""")
        val DOT_HEADER_REGEX = Regex("""(?s)^\s*(?:digraph|graph)\b""")
    }

    /**
     * Checks run in order: the content is not blank, it starts with graph or digraph, its braces
     * are balanced outside quotes, and it contains at least one opening and one closing brace.
     */
    private fun validateDotOutput(dotFile: File, content: String) {
        if (content.isBlank()) {
            throw GradleException("stigProcessDot postcondition failed: empty DOT output '${dotFile.absolutePath}'")
        }
        if (!DOT_HEADER_REGEX.containsMatchIn(content)) {
            throw GradleException(
                "stigProcessDot postcondition failed: DOT output does not start with graph/digraph header '${dotFile.absolutePath}'",
            )
        }
        if (!isDotBraceStructureValid(content)) {
            throw GradleException("stigProcessDot postcondition failed: unbalanced braces in DOT output '${dotFile.absolutePath}'")
        }
        if ('{' !in content || '}' !in content) {
            throw GradleException(
                "stigProcessDot postcondition failed: DOT output missing graph braces '${dotFile.absolutePath}'",
            )
        }
    }

    /**
     * Braces inside quoted strings are ignored, with backslash escapes honoured; a closing brace
     * with no open one fails at once, and an unterminated quote also fails.
     */
    private fun isDotBraceStructureValid(content: String): Boolean {
        var depth = 0
        var inQuote = false
        var escaped = false
        for (ch in content) {
            if (inQuote) {
                when {
                    escaped -> escaped = false
                    ch == '\\' -> escaped = true
                    ch == '"' -> inQuote = false
                }
                continue
            }

            when (ch) {
                '"' -> inQuote = true
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth < 0) {
                        return false
                    }
                }
            }
        }
        return !inQuote && depth == 0
    }

    /**
     * Lists every .dot file under the output root in path order, with sizes; at most 40 names are
     * logged, and a count of the rest follows.
     */
    private fun logDotArtifacts(scope: String, root: File) {
        if (!root.exists()) {
            logger.lifecycle("{}: artifact root missing: {}", scope, root.absolutePath)
            return
        }

        val dots = root.walkTopDown()
            .filter { it.isFile && it.extension.equals("dot", ignoreCase = true) }
            .sortedBy { it.absolutePath }
            .toList()
        if (dots.isEmpty()) {
            logger.lifecycle("{}: dot artifacts: <none> under {}", scope, root.absolutePath)
            return
        }

        val totalBytes = dots.sumOf(File::length)
        logger.lifecycle(
            "{}: output dot artifacts count={} totalBytes={} under {}",
            scope,
            dots.size,
            totalBytes,
            root.absolutePath,
        )

        val preview = dots.take(40)
        logger.lifecycle(
            "{}: output dot files: {}",
            scope,
            preview.joinToString(", ") { file ->
                val relative = file.relativeTo(root).invariantSeparatorsPath
                "$relative (${file.length()} B)"
            },
        )
        if (dots.size > preview.size) {
            logger.lifecycle("{}: output dot list truncated ({} more)", scope, dots.size - preview.size)
        }
    }

    private fun shouldSkipDot(dot: File): Boolean {
        // No DOT file is currently excluded.
        return false
    }
}
