/*
 * Configures an element's source analysis by turning merged settings into a managed Kotlin DSL
 * block and a review handoff. Both entry points pack their request into one Configuration and pass
 * it to configure. configure merges option values over configured ones, requires a native target
 * and some sources, and selects compile actions from the compile-commands database. It then
 * gathers diagnostics and review actions, splices the block between the marker lines of
 * build.gradle.kts and writes the handoff through writeFileWithMode. The write mode decides
 * whether an existing block fails, stays or is replaced; dry run and preview keep the real files
 * unwritten, and preview writes candidate copies instead.
 */
package ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.CompiledBitcodeIndexFile
import ai.melrora.stig.engine.commands.common.WriteAction
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.common.writeFileWithMode
import ai.melrora.stig.engine.commands.initsourceanalysis.InitSourceAnalysisRequest
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHandoffAction
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHandoffRequest
import ai.melrora.stig.engine.commands.initsourceanalysis.renderSourceAnalysisHandoff
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.isProvisionalAnalysisTransform
import ai.melrora.stig.engine.config.requiresConcreteModel
import ai.melrora.stig.engine.types.AnalysisDepth
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Configures an element's source analysis: selects the native target's compile actions that make up the software
 * under analysis, writes the element's settings as a managed `stig { element { } }` block into its Kotlin DSL build
 * file (`build.gradle.kts`, beside a Groovy build file) and writes the review handoff of what remains open
 * (`source_analysis_handoff.md` in the element directory).
 */
object InitSourceCodeAnalysisConfigurationCommand {
    /**
     * configure pairs the first occurrence of this marker with the first BLOCK_END after it;
     * renderBlock appends a generator note to the begin line, so only this prefix is ever matched.
     */
    const val BLOCK_BEGIN = "// STIG source analysis: begin"
    /**
     * Everything from BLOCK_BEGIN through this marker is replaced on update, so text a user puts
     * between the two markers is lost.
     */
    const val BLOCK_END = "// STIG source analysis: end"
    /**
     * Written into the element directory and, when previewing, also copied into the preview
     * directory.
     */
    const val HANDOFF_FILE = "source_analysis_handoff.md"
    /**
     * Compared against File.extension by uncoveredSources, so the match is case-sensitive: a file
     * ending in .C or .CPP is not reported.
     */
    private val SOURCE_EXTENSIONS = setOf("c", "cc", "cpp", "cxx")

    /** `stigConfigureAnalysis`: rewrites the block and the handoff; with preview, writes them as candidates under build/. */
    fun initSourceCodeAnalysis(request: InitSourceCodeAnalysisConfigurationRequest): InitSourceCodeAnalysisConfigurationResult =
        configure(
            Configuration(
                "stigConfigureAnalysis", "stigConfigureAnalysis (STIG ${request.stigVersion})", request.rootDir,
                request.selectedElementDir, request.elementProjectPath, request.elementBuildFile, request.inputs,
                request.sourceCodeAnalysisInputs, request.compileValidation, request.bitcodeTransformRegistry,
                request.authoritativeProposal, request.authoritativeInventory, WriteMode.OVERWRITE, request.preview,
                request.selectedElementDir.resolve("build/stig/stigConfigureAnalysis").takeIf { request.preview },
            ),
        )

    /** `stigInitSourceAnalysis` and `stigUpdateSourceAnalysis`: writes as [InitSourceAnalysisRequest.mode] says. */
    fun initSourceAnalysis(request: InitSourceAnalysisRequest): InitSourceCodeAnalysisConfigurationResult =
        configure(
            Configuration(
                "stigUpdateSourceAnalysis", "stigInitSourceAnalysis", request.projectRootDir, request.elementDir,
                request.projectPath, request.sidecarFile, request.configured, request.options, request.compileValidation,
                request.bitcodeTransformRegistry, request.authoritativeProposal, request.authoritativeInventory,
                request.mode, request.dryRun, null,
            ),
        )

    /**
     * Carries both entry points' requests in one shape. updateTask names the task in the handoff's
     * update command, while generator is written into the block header and the handoff's task.
     * previewDir is non-null only for a stigConfigureAnalysis preview, and that entry point then
     * also sets dryRun.
     */
    private class Configuration(
        val updateTask: String,
        val generator: String,
        val rootDir: Path,
        val elementDir: Path,
        val projectPath: String,
        val buildFile: Path,
        val configured: SourceCodeAnalysisInputs,
        val options: SourceCodeAnalysisInputs,
        val validation: SourceCodeAnalysisCompileValidation,
        val registry: BitcodeTransformRegistryConfig,
        val proposal: SourceCodeAnalysisConfigurationProposal?,
        val inventory: SourceCodeAnalysisAuthoritativeInventory?,
        val mode: WriteMode,
        val dryRun: Boolean,
        val previewDir: Path?,
    )

    /**
     * All input checks and the compile selection run before anything is written, so a
     * StigInputException from them leaves the build file and the handoff untouched.
     */
    private fun configure(c: Configuration): InitSourceCodeAnalysisConfigurationResult {
        // effectiveInputs leaves analysisSources and analysisSourceTrees out; they are chosen as a
        // pair just below.
        val settings = effectiveInputs(c.options, c.configured)
        // A blank target counts as absent, so renderBlock can rely on a non-blank value.
        val nativeTarget = settings.nativeTarget?.takeIf { it.isNotBlank() }
            ?: throw StigInputException("No native target for ${c.projectPath}: pass --nativeTarget or configure nativeBuild { bazel { target } }.")
        // If the options name either list, even an empty one, both option lists replace both
        // configured lists. For example, options with sources [a.c] and trees null give trees [],
        // and the configured trees are ignored.
        val sources = if (c.options.analysisSources != null || c.options.analysisSourceTrees != null) {
            c.options.analysisSources.orEmpty() to c.options.analysisSourceTrees.orEmpty()
        } else {
            c.configured.analysisSources.orEmpty() to c.configured.analysisSourceTrees.orEmpty()
        }
        // Without exact sources or trees, the activity source root is the one tree.
        val trees = sources.second.ifEmpty { if (sources.first.isEmpty()) listOfNotNull(settings.activitySourceRoot) else emptyList() }
        // Reached only when no exact sources, no trees and no activity source root are given.
        if (sources.first.isEmpty() && trees.isEmpty()) {
            throw StigInputException(
                "No software under analysis for ${c.projectPath}: pass --activitySourceRoot, --analysisSource or --analysisSourceTree.",
            )
        }
        // Throws if any exact source or tree has no compile action of the target, so every later
        // step sees a non-empty selection.
        val selected = selectCompileActions(c.validation.compileCommandsFile, nativeTarget, sources.first, trees)
        // These diagnostics do not stop the run; they go into the handoff status and the result.
        val sourceDiagnostics = uncoveredSources(settings.activitySourceRoot, selected) + notInInventory(c.inventory, selected)
        // The LEAF default is used only for the checks and the handoff; renderBlock writes a depth
        // only when one was given.
        val depth = settings.analysisDepth ?: AnalysisDepth.LEAF
        val annotationDiagnostics = buildList {
            // Every depth except GROUP, the default included, needs an annotation file.
            if (depth != AnalysisDepth.GROUP && settings.interfacePointsAnnotationFile == null) {
                add("analysisDepth=$depth needs an interface-points annotation file: pass --interfacePointsAnnotationFile.")
            }
            // Only files that were given are checked, and a directory fails the regular-file test.
            listOfNotNull(settings.implementationHeader, settings.topicsFile, settings.interfacePointsAnnotationFile)
                .filterNot { Files.isRegularFile(it.file) }
                .forEach { add("${it.repoName}:${it.relativePath} does not exist (${it.file}).") }
        }
        // Computed before any write so the handoff can say whether work remains.
        val actions = reviewActions(c)
        // Counts only UNKNOWN and CONFLICT classifications; EXTERNAL and UNRESOLVED actions are in
        // the action count but not here.
        val provisional = actions.count { it.machineLlvmDerivedClassification == "UNKNOWN" || it.machineLlvmDerivedClassification == "CONFLICT" }

        // exact is true once any exact source is given; trees then holds only explicitly given
        // trees, never the activity-root fallback.
        val block = renderBlock(c, settings, sources.first.isNotEmpty(), trees)
        val created = mutableListOf<Path>()
        val overwritten = mutableListOf<Path>()
        val skipped = mutableListOf<Path>()
        // A Groovy build file is not edited; its sibling build.gradle.kts is used.
        val kts = if (c.buildFile.fileName.toString().endsWith(".kts")) c.buildFile else c.buildFile.resolveSibling("build.gradle.kts")
        // When the Kotlin build file is absent nothing is spliced; the block is returned as
        // manualConfiguration and the handoff is still written.
        val manual = !kts.exists()
        val configurationDecision = if (manual) {
            "apply by hand: ${kts.fileName} does not exist beside ${c.buildFile}"
        } else {
            val text = kts.readText()
            val begin = text.indexOf(BLOCK_BEGIN)
            // Searching from begin (or 0 when begin is -1) keeps an end marker placed before the
            // begin marker from being paired with it.
            val end = text.indexOf(BLOCK_END, begin.coerceAtLeast(0))
            // Both markers, in order, are needed; a lone begin marker leads to appending a second
            // block.
            val existing = begin >= 0 && end > begin
            // FAIL_IF_EXISTS throws before either file is written.
            if (existing && c.mode == WriteMode.FAIL_IF_EXISTS) {
                throw StigInputException("$kts already holds a source-analysis configuration block.")
            }
            val updated = when {
                existing && c.mode == WriteMode.CREATE_MISSING -> text
                // The begin line's leading text on its line is kept, and one newline after the end
                // marker is dropped because the rendered block already ends with one. For example,
                // "a\n<begin>…<end>\nb" becomes "a\n" + block + "b".
                existing -> text.substring(0, begin) + block + text.substring(end + BLOCK_END.length).removePrefix("\n")
                else -> text.trimEnd() + "\n\n" + block
            }
            // The preview copy is written whatever the decision, even when the text is unchanged.
            c.previewDir?.let { Files.createDirectories(it); it.resolve("build.gradle.kts").writeText(updated) }
            when {
                // A rerun with the same settings renders the same block, so the file is skipped
                // and reported as unchanged.
                updated == text -> { skipped.add(kts); if (existing && c.mode == WriteMode.CREATE_MISSING) "kept the existing block" else "unchanged" }
                else -> {
                    overwritten.add(kts)
                    // Under dry run the path is still listed as overwritten; only the decision
                    // text says "would".
                    if (!c.dryRun) kts.writeText(updated)
                    if (c.dryRun) "would ${if (existing) "update" else "add"} the block in $kts"
                    else "${if (existing) "updated" else "added"} the block in $kts"
                }
            }
        }

        // The real handoff path, kept even in preview so the result can report what would be
        // written there.
        val handoffPath = c.elementDir.resolve(HANDOFF_FILE)
        // The status lines, decisions and commands all come from values computed above;
        // actionRequired and noFurtherWorkRequired are always opposites.
        val handoff = renderSourceAnalysisHandoff(
            SourceAnalysisHandoffRequest(
                task = c.generator,
                elementGoal = "Configure the source analysis of ${c.projectPath} so that P5/P6/P7 analyze native target $nativeTarget with reviewed models.",
                status = listOf(
                    "Native target: $nativeTarget",
                    "Selected compile units: ${selected.size}",
                    "Analysis depth: $depth",
                    "Configuration: $configurationDecision",
                ) + sourceDiagnostics + annotationDiagnostics,
                contextFilePaths = listOf(c.rootDir.resolve("build.gradle.kts"), kts, c.validation.compileCommandsFile).map { it.toString() },
                decisions = selected.map { "Analyzed unit: ${it.repoName}:${it.relativePath}" },
                noFurtherWorkRequired = actions.isEmpty(),
                actionRequired = actions.isNotEmpty(),
                updateCommand = "./gradlew ${c.projectPath}:${c.updateTask}",
                checkCommand = "./gradlew ${c.projectPath}:stigCheckSourceAnalysis",
                htmlCommand = "./gradlew ${c.projectPath}:stigGenerateHtml",
                gapAnalysisCommand = "./gradlew ${c.projectPath}:stigAnalyzeGap",
                actionItems = actions,
            ),
        ).content
        // The reported review file is the preview copy when previewing, otherwise the handoff path
        // in the element directory.
        val reviewFile = c.previewDir?.also { Files.createDirectories(it) }?.resolve(HANDOFF_FILE)?.also { it.writeText(handoff) } ?: handoffPath
        // Preview forces a dry-run write, and the action the helper returns is recorded in the
        // lists either way.
        val outcome = writeFileWithMode(handoffPath, handoff, c.mode, dryRun = c.dryRun || c.previewDir != null)
        when (outcome.action) {
            WriteAction.CREATED -> created.add(handoffPath)
            WriteAction.OVERWRITTEN -> overwritten.add(handoffPath)
            WriteAction.SKIPPED -> skipped.add(handoffPath)
        }
        // The shared registry is only counted here; this command never rewrites it.
        return InitSourceCodeAnalysisConfigurationResult(
            createdFiles = created,
            overwrittenFiles = overwritten,
            skippedFiles = skipped,
            configurationDecision = configurationDecision,
            sharedTransformRegistryDecision =
                "unchanged (${c.registry.rules.size} shared rule(s), ${c.validation.activeTransforms.rules.size} active for ${c.projectPath})",
            reviewActionCount = actions.size,
            reviewFile = reviewFile,
            configurationRequiresManualApplication = manual,
            manualConfiguration = if (manual) block else "",
            annotationDiagnostics = annotationDiagnostics,
            sourceDiagnostics = sourceDiagnostics,
            provisionalTransformCount = provisional,
        )
    }

    /** Each option's value, else the configured one. */
    private fun effectiveInputs(options: SourceCodeAnalysisInputs, configured: SourceCodeAnalysisInputs) = SourceCodeAnalysisInputs(
        nativeTarget = options.nativeTarget ?: configured.nativeTarget,
        implementationClassName = options.implementationClassName ?: configured.implementationClassName,
        implementationNamespace = options.implementationNamespace ?: configured.implementationNamespace,
        activityContextType = options.activityContextType ?: configured.activityContextType,
        implementationHeader = options.implementationHeader ?: configured.implementationHeader,
        activitySourceRoot = options.activitySourceRoot ?: configured.activitySourceRoot,
        topicsFile = options.topicsFile ?: configured.topicsFile,
        topicNamespace = options.topicNamespace ?: configured.topicNamespace,
        interfacePointsAnnotationFile = options.interfacePointsAnnotationFile ?: configured.interfacePointsAnnotationFile,
        analysisDepth = options.analysisDepth ?: configured.analysisDepth,
        lifecycleProfile = options.lifecycleProfile ?: configured.lifecycleProfile,
    )

    /**
     * The compile actions of [nativeTarget] (owned or selected by it; a database without Bazel provenance counts whole)
     * whose source is one of [exact] or lies under one of [trees], as repository files. An exact source or a tree
     * without such an action fails, as does an empty selection.
     */
    private fun selectCompileActions(
        compileCommandsFile: Path,
        nativeTarget: String,
        exact: List<SourceCodeAnalysisFile>,
        trees: List<SourceCodeAnalysisFile>,
    ): List<SourceCodeAnalysisFile> {
        // The whole database is read as CompileCommandEntry values on each call.
        val entries: List<CompileCommandEntry> = jacksonObjectMapper().readValue(compileCommandsFile.toFile())
        // An entry with neither target nor selectedTarget has no Bazel provenance and counts for
        // whatever target is asked for.
        val owned = entries
            .filter { it.target == nativeTarget || it.selectedTarget == nativeTarget || (it.target == null && it.selectedTarget == null) }
            .mapNotNull { entry ->
                val raw = entry.file?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // A relative file is resolved against the entry's directory, then canonicalized so
                // it compares equal to the canonicalized sources below.
                File(raw).let { if (it.isAbsolute) it else File(entry.directory.orEmpty(), raw) }.canonicalFile.toPath()
            }
            .distinct()
        // Every unmatched source and tree is collected before throwing, so one error lists them
        // all.
        val missing = mutableListOf<String>()
        // Exact sources keep the coordinates they were given; only membership in owned is checked.
        val selected = exact.filter { source ->
            (source.file.toFile().canonicalFile.toPath() in owned).also { if (!it) missing += "${source.repoName}:${source.relativePath}" }
        } + trees.flatMap { tree ->
            val root = tree.file.toFile().canonicalFile.toPath()
            // Sorted for a stable order. For example, a tree "src/" at /ws/src owning
            // /ws/src/a/b.c yields the coordinate "src/a/b.c".
            owned.filter { it.startsWith(root) }.sorted()
                .also { if (it.isEmpty()) missing += "${tree.repoName}:${tree.relativePath}/" }
                .map { SourceCodeAnalysisFile(tree.repoName, "${tree.relativePath.trimEnd('/')}/${root.relativize(it).joinToString("/")}", it) }
        }
        // Only a source or tree that matches nothing fails; a tree that matches at least one file
        // passes.
        if (missing.isNotEmpty()) {
            throw StigInputException("No compile action of $nativeTarget in $compileCommandsFile for: ${missing.joinToString()}")
        }
        // A file selected both exactly and under a tree appears once; the exact entry comes first
        // and is kept.
        return selected.distinctBy { it.file }
    }

    /** The C and C++ sources under the activity source root that the selection leaves out. */
    private fun uncoveredSources(root: SourceCodeAnalysisFile?, selected: List<SourceCodeAnalysisFile>): List<String> {
        // With no activity source root, or one that is not a directory, nothing is reported.
        val dir = root?.file?.toFile()?.takeIf { it.isDirectory } ?: return emptyList()
        // Canonical paths match the canonicalization used in selectCompileActions.
        val chosen = selected.map { it.file.toFile().canonicalPath }.toSet()
        // The whole tree is walked, so sources in nested folders and in other targets' folders are
        // reported too.
        return dir.walkTopDown().filter { it.isFile && it.extension in SOURCE_EXTENSIONS && it.canonicalPath !in chosen }
            .map { "${root.repoName}:${root.relativePath.trimEnd('/')}/${it.relativeTo(dir).invariantSeparatorsPath}" }
            .sorted().toList()
    }

    /** The selected units the authoritative LLVM inventory's compiled-unit index does not hold. */
    private fun notInInventory(inventory: SourceCodeAnalysisAuthoritativeInventory?, selected: List<SourceCodeAnalysisFile>): List<String> {
        // Without an inventory there is nothing to compare against and no diagnostics.
        inventory ?: return emptyList()
        val index: CompiledBitcodeIndexFile = jacksonObjectMapper().readValue(inventory.indexFile.toFile())
        // Index source paths are resolved against the workspace root before comparison.
        val compiled = index.entries.map { inventory.workspaceRoot.resolve(it.sourceFile).toFile().canonicalPath }.toSet()
        // Each selected unit missing from the index yields one diagnostic naming the index file.
        return selected.filterNot { it.file.toFile().canonicalPath in compiled }
            .map { "${it.repoName}:${it.relativePath} is not in the authoritative LLVM inventory ${inventory.indexFile}" }
    }

    /**
     * The model actions left: every active transform with an unknown model and, from an authoritative proposal, its
     * provisional transforms, the owner-backed boundary symbols without a transform and the unresolved ones.
     */
    private fun reviewActions(c: Configuration): List<SourceAnalysisHandoffAction> {
        // Active transforms that requiresConcreteModel flags come first, and their ids feed the
        // duplicate check below.
        val unknown = c.validation.activeTransforms.rules.filter(::requiresConcreteModel).map { rule ->
            SourceAnalysisHandoffAction(
                id = analysisTransformIdentity(rule),
                symbols = listOf(rule.symbol),
                mangledSymbols = listOfNotNull(rule.mangledSymbol),
                currentTransform = rule,
                machineLlvmDerivedClassification = "UNKNOWN",
                machineReasoning = rule.reason ?: "The active transform has no evidence-ready semantic model.",
                requiredAction = "The active unknown model is exploratory closure and must be replaced by a source-reviewed model.",
            )
        }
        // Without an authoritative proposal only the unknown-model actions are returned.
        val proposal = c.proposal ?: return unknown
        // Keeps a provisional transform already listed as an unknown active rule from being listed
        // twice under the same identity.
        val listed = unknown.map { it.id }.toSet()
        // Only provisional transforms that matched at least one symbol are added; currentTransform
        // is looked up in the shared registry by identity and may be null.
        return unknown + proposal.manifest.activeTransforms
            .filter { it.matchedSymbols.isNotEmpty() && isProvisionalAnalysisTransform(it) && it.identity !in listed }
            .map { transform ->
                SourceAnalysisHandoffAction(
                    id = transform.identity,
                    mangledSymbols = transform.matchedSymbols.mapNotNull { it.mangledSymbol },
                    ownerCompileUnits = transform.ownerUnits,
                    currentTransform = c.registry.rules.firstOrNull { analysisTransformIdentity(it) == transform.identity },
                    machineLlvmDerivedClassification = transform.llvmDerivedBehavior?.name ?: "UNKNOWN",
                    machineReasoning = "The active transform has no evidence-ready semantic model.",
                    requiredAction = "Replace the provisional model by a source-reviewed one.",
                )
            } + proposal.externalCandidates.map { candidate ->
            SourceAnalysisHandoffAction(
                id = candidate.symbol,
                mangledSymbols = listOfNotNull(candidate.mangledSymbol),
                ownerCompileUnits = candidate.ownerUnits,
                machineLlvmDerivedClassification = "EXTERNAL",
                machineReasoning = "The owner-backed boundary symbol has no effective transform.",
                requiredAction = "Choose a semantic model or explicitly include the reviewed real owner.",
            )
        } + proposal.unresolvedSymbols.map { unresolved ->
            SourceAnalysisHandoffAction(
                id = unresolved.symbol,
                mangledSymbols = listOfNotNull(unresolved.mangledSymbol),
                requiredBySourceCompileUnits = unresolved.requiredByUnits,
                machineLlvmDerivedClassification = "UNRESOLVED",
                machineReasoning = "The boundary symbol is unresolved in the native inventory.",
                requiredAction = "Fix the producing inventory, selection, or explicit boundary model.",
            )
        }
    }

    /** The element's settings as the managed Kotlin DSL block. */
    private fun renderBlock(c: Configuration, s: SourceCodeAnalysisInputs, exact: Boolean, trees: List<SourceCodeAnalysisFile>): String {
        // Escapes backslash, quote and dollar so the value reads back literally in Kotlin source,
        // with no string template expanded.
        fun quote(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""
        fun repoFile(f: SourceCodeAnalysisFile): String {
            // Only the file is normalized; a file under rootDir becomes a root-relative path
            // joined with "/", otherwise its full path is written.
            val underRoot = f.file.toAbsolutePath().normalize().let { if (it.startsWith(c.rootDir)) c.rootDir.relativize(it).joinToString("/") else null }
            val file = underRoot?.let { "rootProject.file(${quote(it)})" } ?: "file(${quote(f.file.toString())})"
            // The repository coordinate is written as given, and the on-disk file follows it.
            return "ai.melrora.stig.references.StigRepoFile(${quote(f.repoName)}, ${quote(f.relativePath)}, $file)"
        }
        val lines = buildList {
            // The activity source root is written by its repository-relative path only.
            s.activitySourceRoot?.let { add("implementationDir = ${quote(it.relativePath)}") }
            s.implementationClassName?.let { add("implementationClassName = ${quote(it)}") }
            s.implementationNamespace?.let { add("implementationNamespace = ${quote(it)}") }
            // configure has already thrown when this target is null or blank.
            add("nativeBuild { bazel { target = ${quote(s.nativeTarget!!)} } }")
            // Exact mode repeats configure's choice of options over configured sources. Otherwise
            // the trees are written, which may be the activity-root fallback, so that root then
            // becomes the single targetSourceTrees entry.
            val paths = (if (exact) c.options.analysisSources ?: c.configured.analysisSources else trees).orEmpty()
                .joinToString { quote(it.relativePath) }
            // When exact sources and explicit trees are both given, the trees follow the includes
            // in the same block.
            val treePaths = if (exact && trees.isNotEmpty()) "; targetSourceTrees = listOf(${trees.joinToString { quote(it.relativePath) }})" else ""
            // Exactly one of includes or targetSourceTrees leads the block, picked by the exact
            // flag.
            add("softwareUnderAnalysis { ${if (exact) "includes" else "targetSourceTrees"} = listOf($paths)$treePaths }")
            // Only an explicitly given depth is written, never the LEAF default used for checks.
            s.analysisDepth?.let {
                add("analyzerExecution { dataAndControlFlowAnalysis { mode = ai.melrora.stig.engine.types.AnalysisDepth.$it } }")
            }
            // Each given input becomes its own one-line nested block; missing ones are left out.
            val input = listOfNotNull(
                s.lifecycleProfile?.let { "harness { lifecycleProfile = ${it.javaClass.name}.$it }" },
                s.activityContextType?.let { "harness { activityContextType = ${quote(it)} }" },
                s.topicsFile?.let { "interfacePoints { topicsFile = ${repoFile(it)} }" },
                s.topicNamespace?.let { "interfacePoints { topicNamespace = ${quote(it)} }" },
                s.interfacePointsAnnotationFile?.let { "interfacePoints { interfacePointsAnnotationFile = ${repoFile(it)} }" },
            )
            // The twelve-space indent nests these lines one level inside the element's eight-space
            // lines.
            if (input.isNotEmpty()) add("analyzerInput {\n" + input.joinToString("\n") { "            $it" } + "\n        }")
        }
        return buildString {
            // The header extends BLOCK_BEGIN, which configure finds by prefix when it replaces the
            // block.
            appendLine("$BLOCK_BEGIN (written by ${c.generator}; review it before committing)")
            appendLine("stig {")
            appendLine("    element {")
            lines.forEach { appendLine("        $it") }
            appendLine("    }")
            appendLine("}")
            // The end marker closes the block, and the newline appendLine adds is why configure
            // strips one newline after it.
            appendLine(BLOCK_END)
        }
    }
}
