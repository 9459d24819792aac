/*
 * Derives a source-code-analysis configuration proposal from compile commands, two
 * compiled-bitcode indexes (the full LLVM ownership build and the configured analyzer-input build)
 * and several LLVM modules. The task action maps every source to a workspace-relative logical path
 * and validates the exact-unit and source-tree selections, collecting every mapping problem and
 * failing once before any bitcode is inspected. It then reads per-unit symbols with llvm-nm,
 * demangles them in one batch, closes the included sources over source-providing transform rules,
 * and splits the analyzer-input module's undefined references into classified externals and the
 * application boundary. Transform rules are matched against the P3 and P5 input modules to record
 * owners and behaviors. The result is written as a JSON proposal, a Markdown report, a
 * comment-only Kotlin snippet and three effective-input JSON files. Top-level helpers do rule
 * matching, the overload-conflict overlay and the fixed-point source closure.
 */
package ai.melrora.stig.gradle.tasks.analysis

import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.process.ExecOperations
import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.LlvmDerivedBehavior
import ai.melrora.stig.engine.config.SourceCodeAnalysisAllowedExternalSymbol
import ai.melrora.stig.engine.config.SourceCodeAnalysisBoundarySymbol
import ai.melrora.stig.engine.config.SourceCodeAnalysisBoundarySymbolKind
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationManifest
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationMappingProblem
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.SourceCodeAnalysisCustomSource
import ai.melrora.stig.engine.config.SourceCodeAnalysisExternalCandidate
import ai.melrora.stig.engine.config.SourceCodeAnalysisNativeUnit
import ai.melrora.stig.engine.config.SourceCodeAnalysisTransformMatch
import ai.melrora.stig.engine.config.SourceCodeAnalysisTransformProvenance
import ai.melrora.stig.engine.config.SourceCodeAnalysisUnitReason
import ai.melrora.stig.engine.config.SourceCodeAnalysisUnresolvedSymbol
import ai.melrora.stig.engine.config.provenanceCompileUnit
import ai.melrora.stig.engine.llvm.LlvmFunctionBehaviorAnalyzer
import ai.melrora.stig.engine.llvm.LlvmFunctionBehaviorRequest
import ai.melrora.stig.engine.llvm.LlvmFunctionDebugMetadata
import ai.melrora.stig.engine.llvm.SourceCodeAnalysisFunctionInventoryEntry
import ai.melrora.stig.engine.llvm.SourceCodeAnalysisOverloadConflictAnalyzer
import ai.melrora.stig.gradle.support.LlvmSymbolKind
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.support.llvmReferencedUndefinedSymbols
import ai.melrora.stig.gradle.support.loadLlvmSymbolKinds
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.asNativeToolExecutor
import ai.melrora.stig.engine.config.canonicalLlvmSymbol
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction
import ai.melrora.stig.engine.analysis.CompiledBitcodeIndexFile
import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.gradle.support.classifySymbol
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationUnit
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.tasks.IgnoreEmptyDirectories
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import ai.melrora.stig.engine.config.SourceCodeAnalysisFunctionBehavior

/**
 * Declares the task's inputs and outputs as Gradle properties and sets
 * their default values.
 */
@CacheableTask
abstract class StigDeriveAnalysisConfigurationTask : DefaultTask() {
    /**
     * Conventions make unset list inputs read as empty lists, so derive() can call get() on them
     * without a presence check; the three tool names are defaults that a build script can
     * override.
     */
    init {
        customSources.convention(emptyList())
        baseCustomSources.convention(emptyList())
        manualP3Units.convention(emptyList())
        manualP4Units.convention(emptyList())
        targetSourceTrees.convention(emptyList())
        nmBinary.convention("llvm-nm-18")
        optBinary.convention("opt-18")
        cxxfiltBinary.convention("llvm-cxxfilt-18")
    }

    /**
     * Injected by Gradle and used to run llvm-nm, opt and llvm-cxxfilt as external processes.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * JSON array of compile commands, grouped by logical path in derive(); the groups fill in
     * missing target, selectedTarget and actionKey values and resolve a rule's nativeCompileUnit
     * to its recorded source file.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * Its entries define the native universe; readIndex rejects the file unless schemaVersion is 1
     * and it has at least one entry.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipIndexFile: RegularFileProperty

    /**
     * Each ownership index entry names its bitcode file relative to this directory; the file is
     * handed to llvm-nm.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipBitcodeDirectory: DirectoryProperty

    /**
     * Read both for symbol kinds and as text for debug-metadata source locations, function
     * behavior analysis and overload-conflict detection.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipModuleLlFile: RegularFileProperty

    /**
     * Its symbol kinds are matched against every transform rule; those matches decide provenance
     * owners, stale activations and which rules reach the effective transforms file.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val p3ModuleLlFile: RegularFileProperty

    /**
     * Matched against the same rules, but only reported per rule as p5InputMatchedSymbols.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val p5InputModuleLlFile: RegularFileProperty

    /**
     * Every entry here becomes a BoundaryUnit; an entry that is neither a selected native unit nor
     * a configured custom source is reported as UNEXPECTED_BOUNDARY_SOURCE.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputIndexFile: RegularFileProperty

    /**
     * Bitcode file names in the analyzer-input index are resolved against this directory.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputBitcodeDirectory: DirectoryProperty

    /**
     * Supplies symbol kinds that override the ownership module's kinds for the same symbol, plus
     * the debug metadata used to find callers of boundary functions.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputModuleLlFile: RegularFileProperty

    /**
     * Passed through opt and llvm-nm to get the undefined symbols the module still references;
     * those references become the application boundary and the allowed externals.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputModuleBcFile: RegularFileProperty

    /**
     * Only its top-level "fingerprint" string is read; a missing or blank value is written to the
     * manifest as "unavailable".
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val nativeActionFingerprintFile: RegularFileProperty

    /**
     * Canonicalized before use; logicalPath strips this prefix, or the execroot segment named
     * after its last directory, from raw paths.
     */
    @get:Input
    abstract val workspaceRoot: Property<String>

    /**
     * Only used to build the repos["..."] references in the Kotlin proposal snippet.
     */
    @get:Input
    abstract val workspaceRepoName: Property<String>

    /**
     * Custom sources under this directory are reported relative to it; others keep their absolute
     * path.
     */
    @get:Input
    abstract val projectDirectory: Property<String>

    /**
     * Copied into the manifest unchanged.
     */
    @get:Input
    abstract val nativeTarget: Property<String>

    /**
     * Copied into the manifest unchanged.
     */
    @get:Input
    abstract val activitySourceRoot: Property<String>

    /**
     * Parsed as BitcodeTransformsConfig; its rules drive source closure, matching, provenance and
     * the effective outputs.
     */
    @get:Input
    abstract val bitcodeTransformsJson: Property<String>

    /**
     * Canonicalized into a set; boundary sources found in it count as custom rather than
     * unexpected.
     */
    @get:Input
    abstract val customSources: ListProperty<String>

    /**
     * Canonicalized; boundary sources in this set are included from the start instead of waiting
     * for a transform rule to pull them in.
     */
    @get:Input
    abstract val baseCustomSources: ListProperty<String>

    /**
     * Normalized to logical paths with pattern entries dropped, through normalizeConfiguredUnits.
     */
    @get:Input
    abstract val manualP3Units: ListProperty<String>

    /**
     * The exact softwareUnderAnalysis include paths; any entry that looks like a pattern makes
     * derive() fail before other checks run.
     */
    @get:Input
    abstract val manualP4Units: ListProperty<String>

    /**
     * Source-tree selectors; a compile unit is selected when compileUnitBelongsToTargetSourceTree
     * accepts it for any tree, and a tree that selects nothing is a mapping problem.
     */
    @get:Input
    abstract val targetSourceTrees: ListProperty<String>

    /**
     * Copied into the manifest unchanged.
     */
    @get:Input
    abstract val generatedBy: Property<String>

    /**
     * Copied into the manifest unchanged.
     */
    @get:Input
    abstract val originProposal: Property<String>

    /**
     * Resolved through resolveExecutable and run once with --defined-only and once with
     * --undefined-only per bitcode file.
     */
    @get:Input
    abstract val nmBinary: Property<String>

    /**
     * Used together with nmBinary to list the analyzer-input module's remaining undefined
     * references.
     */
    @get:Input
    abstract val optBinary: Property<String>

    /**
     * Demangles the whole sorted symbol set in a single call.
     */
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * Pretty-printed JSON of the full proposal; parent directories are created before writing.
     */
    @get:OutputFile
    abstract val proposalFile: RegularFileProperty

    /**
     * Markdown summary of the proposal; its absolute path is logged as the last progress line.
     */
    @get:OutputFile
    abstract val configuredAnalyzerInputReportFile: RegularFileProperty

    /**
     * Comment-only Kotlin text for manual review; the Markdown report refers to it by file name.
     */
    @get:OutputFile
    abstract val kotlinProposalFile: RegularFileProperty

    /**
     * The configured transforms config reduced to rules with at least one P3 match.
     */
    @get:OutputFile
    abstract val effectiveTransformsFile: RegularFileProperty

    /**
     * Sorted, distinct, non-blank source paths provided by the rules kept in the effective
     * transforms.
     */
    @get:OutputFile
    abstract val effectiveAdditionalSourcesFile: RegularFileProperty

    /**
     * JSON list of proposed P3 units: selected compile units plus unselected owners of
     * transform-matched symbols.
     */
    @get:OutputFile
    abstract val effectiveProvenanceUnitsFile: RegularFileProperty



    /**
     * Runs the whole derivation in a fixed order: validate all mappings first, load symbols only
     * once validation passes, then compute boundary, provenance and behaviors, and write all
     * outputs together. Any problem found before symbol loading aborts the task with one
     * GradleException that lists every problem.
     */
    @TaskAction
    fun derive() {
        val mapper = jacksonObjectMapper()
        val workspace = File(workspaceRoot.get()).canonicalFile
        val projectDir = File(projectDirectory.get()).canonicalFile
        // Entries keep their raw file paths; logicalPath is applied later wherever they are
        // grouped or compared.
        val compileEntries = mapper.readValue<List<CompileCommandEntry>>(compileCommandsFile.get().asFile)
        // Both indexes fail fast here if empty or of an unsupported schema, before any selection
        // logic runs.
        val fullLlvmOwnershipIndex = readIndex(fullLlvmOwnershipIndexFile.get().asFile, "Full LLVM ownership")
        val configuredAnalyzerInputIndex = readIndex(
            configuredAnalyzerInputIndexFile.get().asFile,
            "Configured analyzer-input inventory",
        )
        // Shared by all the validation checks below and drained once before symbol loading.
        val problems = mutableListOf<SourceCodeAnalysisConfigurationMappingProblem>()

        // Group compile commands by the logical path of their source file.
        val canonicalByPath = compileEntries
            .groupBy { logicalPath(it.file.orEmpty(), workspace) }

        // Builds one NativeUnit per ownership entry whose source has a non-blank logical path;
        // entries that cannot be attributed to both an owner and a selected target are recorded as
        // problems and dropped.
        val nativeUnits = fullLlvmOwnershipIndex.entries.mapNotNull { compiled ->
            val path = logicalPath(compiled.sourceFile, workspace).ifBlank { return@mapNotNull null }
            val canonical = canonicalByPath[path].orEmpty()
            // The fallback only succeeds when the compile commands for this path agree on exactly
            // one value; commands with targets //a and //b give singleOrNull() == null, which
            // leads to MISSING_ACTION_OWNERSHIP.
            val target = compiled.target ?: canonical.mapNotNull(CompileCommandEntry::target)
                .distinct().singleOrNull()
            val selectedTarget = compiled.selectedTarget
                ?: canonical.mapNotNull(CompileCommandEntry::selectedTarget)
                .distinct().singleOrNull()
            // A blank value is treated like a missing one.
            if (target.isNullOrBlank() || selectedTarget.isNullOrBlank()) {
                problems += SourceCodeAnalysisConfigurationMappingProblem(
                    code = "MISSING_ACTION_OWNERSHIP",
                    path = path,
                    details = "Bazel aquery did not provide both action owner and selected-target provenance.",
                )
                // A dropped unit is absent from nativeByPath, so an exact selection of it is also
                // reported as SELECTED_UNIT_NOT_IN_NATIVE_UNIVERSE.
                return@mapNotNull null
            }
            // The bitcode file name comes from the index, resolved against the ownership bitcode directory.
            NativeUnit(
                path = path,
                sourceFile = compiled.sourceFile,
                bitcodeFile = File(fullLlvmOwnershipBitcodeDirectory.get().asFile, compiled.bitcodeFile),
                target = target,
                selectedTarget = selectedTarget,
                actionKey = compiled.actionKey ?: canonical.firstNotNullOfOrNull(CompileCommandEntry::actionKey),
            )
        }.distinctBy(NativeUnit::path).sortedBy(NativeUnit::path)
        // Units are deduplicated by path, keeping the first index entry, and sorted, so this
        // lookup has one unit per logical path.
        val nativeByPath = nativeUnits.associateBy(NativeUnit::path)

        val configuredSelection = manualP4Units.get()
        val patternSelections = configuredSelection.filter { it.isPatternSelection() }
        if (patternSelections.isNotEmpty()) {
            throw GradleException(
                "stigDeriveAnalysisConfiguration requires exact softwareUnderAnalysis include paths; " +
                    "patterns are not supported: ${patternSelections.sorted()}",
            )
        }
        // Exact paths are normalized, blanks dropped and duplicates removed, so "./src/a.c" and
        // "<workspace>/src/a.c" become the same "src/a.c".
        val configuredExactPaths = configuredSelection
            .map { logicalPath(it, workspace) }
            .filter(String::isNotBlank)
            .distinct()
            .sorted()
        val configuredTargetSourceTrees = targetSourceTrees.get()
            .map { logicalPath(it, workspace) }
            .filter(String::isNotBlank)
            .distinct()
            .sorted()
        // Having no selector at all is thrown immediately rather than collected, because every
        // later check would then be empty.
        if (configuredExactPaths.isEmpty() && configuredTargetSourceTrees.isEmpty()) {
            throw GradleException(
                "stigDeriveAnalysisConfiguration requires softwareUnderAnalysis include(...) or includeTargetSourceTree(...).",
            )
        }

        // Every exact selection needs a compiled owner in the full LLVM ownership inventory.
        configuredExactPaths.filterNot(nativeByPath::containsKey).forEach { unit ->
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "SELECTED_UNIT_NOT_IN_NATIVE_UNIVERSE",
                path = unit,
                details = "The exact softwareUnderAnalysis unit has no compiled owner in the full LLVM ownership inventory.",
            )
        }

        // Map each native compile unit named by a transform rule to the source file its compile action records.
        val transformConfig = mapper.readValue(bitcodeTransformsJson.get(), BitcodeTransformsConfig::class.java)
        // Only rules bound to a nativeCompileUnit take part, once per distinct relative path.
        val uniqueRelativePaths = transformConfig.rules.mapNotNull { it.nativeCompileUnit?.relativePath }.distinct()
        // single() makes the task fail unless exactly one implementation command is selected for a
        // path; the recorded source files found here also count as custom boundary sources below.
        val nativeImplementationFiles = uniqueRelativePaths.associateWith { relativePath ->
            selectNativeImplementationCommands(compileEntries, listOf(relativePath)).single().recordedSourceFile()
        }
        // Canonical files make the set comparisons below independent of relative segments and
        // symbolic links in the configured paths.
        val customFiles = customSources.get().map { File(it).canonicalFile }.toSet()
        val baseCustomFiles = baseCustomSources.get().map { File(it).canonicalFile }.toSet()

        // Exact units and target-scoped source trees together select the analysis code.
        val configuredAnalyzerInputNativePaths = configuredAnalyzerInputIndex.entries.mapNotNull { compiled ->
            val path = logicalPath(compiled.sourceFile, workspace).takeIf(nativeByPath::containsKey)
                ?: return@mapNotNull null
            path
        }.distinct().sorted()
        // A path is selected only if it is compiled into the analyzer-input build, is in the
        // native universe, and is either an exact selection or under a configured source tree.
        val selectedRealPaths = configuredAnalyzerInputNativePaths.filter { path ->
            path in configuredExactPaths ||
                configuredTargetSourceTrees.any { sourceTree -> compileUnitBelongsToTargetSourceTree(path, sourceTree) }
        }.distinct().sorted()
        // Each tree is checked against the final selection, so a tree whose units all fell outside
        // the analyzer-input build is reported here.
        configuredTargetSourceTrees.filterNot { sourceTree ->
            selectedRealPaths.any { compileUnitBelongsToTargetSourceTree(it, sourceTree) }
        }.forEach { sourceTree ->
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "TARGET_SOURCE_TREE_MATCHED_NO_UNITS",
                path = sourceTree,
                details = "The target-scoped source-tree selector matched no compiled unit in the selected native target.",
            )
        }
        // An exact path missing from the native universe is never selected, so it is reported both
        // here and as SELECTED_UNIT_NOT_IN_NATIVE_UNIVERSE.
        configuredExactPaths.filterNot(selectedRealPaths::contains).forEach { unit ->
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "SELECTED_UNIT_NOT_IN_BOUNDARY_BUILD",
                path = unit,
                details = "The exact softwareUnderAnalysis unit was not compiled into the configured analyzer-input inventory.",
            )
        }
        // Recorded even when other problems exist, so the message states that nothing at all was
        // selected.
        if (selectedRealPaths.isEmpty()) {
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "EMPTY_ANALYSIS_CODE_SELECTION",
                details = "No configured exact unit or target-scoped source tree entered the boundary build.",
            )
        }

        // Every analyzer-input entry becomes a BoundaryUnit, including unexpected ones, so one run
        // can report every unexpected source.
        val configuredAnalyzerInputUnits = configuredAnalyzerInputIndex.entries.map { compiled ->
            val logicalNativePath = logicalPath(compiled.sourceFile, workspace)
            val source = File(compiled.sourceFile).canonicalFile
            // Membership is by logical path, while the custom check on the next line compares
            // canonical files.
            val selectedNative = logicalNativePath in selectedRealPaths
            val custom = source in customFiles || source in nativeImplementationFiles.values
            // A source that is both selected and custom is accepted; only sources that are neither
            // are reported.
            if (!selectedNative && !custom) {
                problems += SourceCodeAnalysisConfigurationMappingProblem(
                    code = "UNEXPECTED_BOUNDARY_SOURCE",
                    path = source.path,
                    details = "The boundary build contains neither an exact softwareUnderAnalysis unit nor a configured P5 source.",
                )
            }
            // Selected units keep their logical path so they line up with ownership keys; other
            // sources use a project-relative or absolute path. alwaysIncluded is false for custom
            // sources outside baseCustomSources, which are included only if the replacement
            // closure pulls them in.
            BoundaryUnit(
                path = if (selectedNative) logicalNativePath else source.displayCustomPath(projectDir),
                sourceFile = source,
                bitcodeFile = File(configuredAnalyzerInputBitcodeDirectory.get().asFile, compiled.bitcodeFile),
                selectedNative = selectedNative,
                custom = custom,
                alwaysIncluded = selectedNative || source in baseCustomFiles,
            )
        }.distinctBy(BoundaryUnit::path).sortedBy(BoundaryUnit::path)
        // Problems are collected across all checks and thrown together, so one run lists every
        // mapping issue, each with its unit and reason. This runs before any bitcode
        // symbols are loaded.
        if (problems.isNotEmpty()) {
            // Each problem is rendered as "CODE: path — details" on its own indented line.
            throw GradleException(
                "Cannot derive an authoritative source-code-analysis boundary:\n  " +
                    problems.joinToString("\n  ") { it.describeMappingProblem() },
            )
        }

        // Each unit costs two llvm-nm runs (defined and undefined); a missing bitcode file fails
        // the task with the unit's label.
        val ownershipSymbolsByUnit = nativeUnits.associate { unit ->
            unit.path to loadUnitSymbols(unit.bitcodeFile, "Full LLVM ownership unit ${unit.path}")
        }
        val configuredAnalyzerInputSymbolsByUnit = configuredAnalyzerInputUnits.associate { unit ->
            unit.path to loadUnitSymbols(unit.bitcodeFile, "Configured analyzer-input source ${unit.path}")
        }
        val effectiveBoundarySymbols = loadUnitSymbols(
            configuredAnalyzerInputModuleBcFile.get().asFile,
            "Configured analyzer-input inventory module",
        )
        // The P3 and P5 input kinds are kept separate because each module is matched against the
        // rules independently.
        val p3SymbolKinds = loadLlvmSymbolKinds(p3ModuleLlFile.get().asFile)
        val p5InputSymbolKinds = loadLlvmSymbolKinds(p5InputModuleLlFile.get().asFile)
        // Collects every symbol that any later lookup may need and demangles them in one batch, so
        // every display lookup below has a single source.
        val allSymbols = (ownershipSymbolsByUnit.values + configuredAnalyzerInputSymbolsByUnit.values)
            .flatMap { it.defined + it.undefined }
            .plus(p3SymbolKinds.keys)
            .plus(p5InputSymbolKinds.keys)
            .distinct()
            .sorted()
        // Lookups elsewhere fall back to the mangled name; the getValue call in the review filter
        // works because that filter iterates this map's own keys.
        val displayBySymbol = demangleSymbols(execOperations, allSymbols, cxxfiltBinary.get())
        // Map addition lets the analyzer-input module's kind win when both modules declare the
        // same symbol.
        val symbolKinds = loadLlvmSymbolKinds(fullLlvmOwnershipModuleLlFile.get().asFile) +
            loadLlvmSymbolKinds(configuredAnalyzerInputModuleLlFile.get().asFile)
        // Each module's text is read once and reused by the debug-metadata indexes, the behavior
        // analyzer and the overload-conflict analyzer.
        val fullLlvmOwnershipModuleText = fullLlvmOwnershipModuleLlFile.get().asFile.readText()
        val configuredAnalyzerInputModuleText = configuredAnalyzerInputModuleLlFile.get().asFile.readText()
        // Undefined symbols the configured analyzer-input module still references.
        val effectiveBoundaryReferences = llvmReferencedUndefinedSymbols(
            execOperations.asNativeToolExecutor(),
            configuredAnalyzerInputModuleBcFile.get().asFile,
            temporaryDir.resolve("boundary-strip-dead-prototypes.bc"),
            optBinary.get(),
            nmBinary.get(),
        )

        // Maps each defined symbol to every ownership unit that defines it; a linked set keeps
        // first-seen order and drops repeats, and a symbol can have several owners.
        val ownersBySymbol = mutableMapOf<String, MutableSet<String>>()
        ownershipSymbolsByUnit.forEach { (path, symbols) ->
            symbols.defined.forEach { ownersBySymbol.getOrPut(it) { linkedSetOf() } += path }
        }

        // Keyed by canonical source file so deriveSourcePath can map a rule's source file to its
        // boundary path.
        val boundaryUnitBySource = configuredAnalyzerInputUnits.associateBy { it.sourceFile.canonicalFile }
        // The starting set for the closure: selected native units plus base custom sources.
        val initiallyIncludedBoundaryPaths = configuredAnalyzerInputUnits
            .filter { it.alwaysIncluded }
            .map { it.path }
            .toCollection(linkedSetOf<String>())
        // Close the included boundary over the sources that transform rules provide.
        val replacementClosure = resolveReplacementSourceClosure(
            initiallyIncludedBoundaryPaths,
            configuredAnalyzerInputSymbolsByUnit,
            transformConfig.rules.filter { it.providesSource() },
            { isUnclassifiedSymbol(displayBySymbol, it) },
            { rule, symbol ->
                (symbolKinds[symbol] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION &&
                    bitcodeTransformSymbolMatches(rule.symbol, conciseFunctionName(displayBySymbol[symbol] ?: symbol))
            },
            { rule -> deriveSourcePath(boundaryUnitBySource, nativeImplementationFiles, rule) },
        )
        // The initial paths plus every replacement source the closure added.
        val includedBoundaryPaths = replacementClosure.includedPaths
        // Each rule maps to the boundary symbols that pulled its source in; the report counts
        // distinct symbols across all rules.
        val sourceInclusionTriggers = replacementClosure.inclusionTriggersByRule
        // Required sources use per-unit undefined symbols of the included paths, while the
        // boundary itself comes from the module-level references computed above.
        val boundaryState = calculateBoundary(
            includedBoundaryPaths,
            effectiveBoundaryReferences,
            configuredAnalyzerInputSymbolsByUnit,
            displayBySymbol,
        )
        val requiredBySymbol = boundaryState.requiredBySymbol
        val allowedExternalSymbolCategories = boundaryState.allowedExternalSymbols
        val applicationBoundary = boundaryState.applicationBoundary
        // Transform rules are matched separately against the P3 module and the P5 input module.
        val transformMatches = resolveLlvmTransformMatches(transformConfig.rules, p3SymbolKinds, displayBySymbol)
        // The P5 input matches are reported per rule as p5InputMatchedSymbols.
        val p5InputTransformMatches = resolveLlvmTransformMatches(transformConfig.rules, p5InputSymbolKinds, displayBySymbol)
        // One provenance record per rule, including rules with no matches; getValue works because
        // resolveLlvmTransformMatches has an entry for every rule.
        val transformProvenance = transformConfig.rules.map { rule ->
            val matches = transformMatches.getValue(rule).map { mangled ->
                val display = displayBySymbol[mangled] ?: mangled
                // mangledSymbol is set only when demangling changed the name, so a C symbol such
                // as "foo" keeps just symbol = "foo".
                SourceCodeAnalysisTransformMatch(
                    symbol = display,
                    mangledSymbol = mangled.takeIf { it != display },
                    ownerUnits = ownersBySymbol[mangled].orEmpty().sorted(),
                )
            }
            SourceCodeAnalysisTransformProvenance(
                identity = rule.transformIdentity(),
                kind = rule.kind,
                symbol = rule.symbol,
                mangledSymbol = rule.mangledSymbol,
                scope = rule.scope,
                owner = rule.owner,
                ownerCompileUnit = rule.provenanceCompileUnit(),
                reviewStatus = rule.reviewStatus,
                ownerUnits = matches.flatMap(SourceCodeAnalysisTransformMatch::ownerUnits).distinct().sorted(),
                matchedSymbols = matches,
                p5InputMatchedSymbols = p5InputTransformMatches.getValue(rule),
            )
        }.sortedBy(SourceCodeAnalysisTransformProvenance::identity)
        // Keyed by mangledSymbol ?: symbol, which restores the original mangled key in both cases,
        // so lookups by mangled name below find the transforms.
        val transformsBySymbol = buildMap<String, MutableList<String>> {
            transformProvenance.forEach { transform ->
                transform.matchedSymbols.forEach { match ->
                    val identity = match.mangledSymbol ?: match.symbol
                    getOrPut(identity) { mutableListOf() } += transform.identity
                }
            }
        }
        // The P3 proposal is the selected units plus the unselected native owners of transform-matched symbols.
        val provenanceOwnerPaths = transformProvenance
            .flatMap(SourceCodeAnalysisTransformProvenance::ownerUnits)
            .filterNot(selectedRealPaths::contains)
            .distinct()
            .sorted()
        // selectedRealPaths and provenanceOwnerPaths are disjoint, so distinct() only guards the
        // combined list.
        val proposedP3 = (selectedRealPaths + provenanceOwnerPaths)
            .distinct()
            .sorted()
        val manualP3 = normalizeConfiguredUnits(manualP3Units.get(), workspace)

        // The ownership index supplies owner source locations; the analyzer-input index supplies
        // callers inside the boundary build.
        val ownershipDebugMetadata = LlvmFunctionDebugMetadata.index(fullLlvmOwnershipModuleText)
        val configuredAnalyzerInputDebugMetadata =
            LlvmFunctionDebugMetadata.index(configuredAnalyzerInputModuleText)

        // Review the application boundary plus every symbol that a transform rule names.
        val originalReviewSymbols = applicationBoundary + displayBySymbol.keys.filter { symbol ->
            transformConfig.rules.any { rule ->
                val mangledSymbol = rule.mangledSymbol
                // A rule with an exact mangled name is compared after canonicalLlvmSymbol on both
                // sides; other rules match the rule's symbol against either the demangled or the
                // raw name.
                if (mangledSymbol != null) {
                    canonicalLlvmSymbol(mangledSymbol) == canonicalLlvmSymbol(symbol)
                } else {
                    bitcodeTransformSymbolMatches(rule.symbol, displayBySymbol.getValue(symbol)) ||
                        bitcodeTransformSymbolMatches(rule.symbol, symbol)
                }
            }
        }
        val analyzer = LlvmFunctionBehaviorAnalyzer
        // Behaviors are requested only for function-kind symbols (an unknown kind counts as a
        // function), so globals get no entry.
        val boundaryBehaviors = analyzer.analyzeAll(
            fullLlvmOwnershipModuleText,
            originalReviewSymbols.distinct().mapNotNull { mangled ->
                val kind = symbolKinds[mangled] ?: LlvmSymbolKind.FUNCTION
                if (kind != LlvmSymbolKind.FUNCTION) return@mapNotNull null
                val display = displayBySymbol[mangled] ?: mangled
                LlvmFunctionBehaviorRequest(
                    symbol = mangled,
                    function = conciseFunctionName(display),
                    displaySignature = display,
                )
            },
            displayBySymbol,
        )

        // One record per application boundary symbol; an unknown symbol kind is treated as
        // FUNCTION throughout.
        val boundaries = applicationBoundary.map { mangled ->
            val display = displayBySymbol[mangled] ?: mangled
            val owners = ownersBySymbol[mangled].orEmpty().sorted()
            SourceCodeAnalysisBoundarySymbol(
                symbol = display,
                mangledSymbol = mangled.takeIf { it != display },
                kind = when (symbolKinds[mangled] ?: LlvmSymbolKind.FUNCTION) {
                    LlvmSymbolKind.FUNCTION -> SourceCodeAnalysisBoundarySymbolKind.FUNCTION
                    LlvmSymbolKind.GLOBAL -> SourceCodeAnalysisBoundarySymbolKind.GLOBAL
                },
                requiredBySources = requiredBySymbol[mangled].orEmpty().sorted(),
                requiredByFunctions =
                    if ((symbolKinds[mangled] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION) {
                        // Only functions get callers, taken from the analyzer-input debug
                        // metadata.
                        configuredAnalyzerInputDebugMetadata.callers(mangled, displayBySymbol)
                    } else {
                        emptyList()
                    },
                ownerUnits = owners,
                ownerSourceLocations = if ((symbolKinds[mangled] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION) {
                    // The first source location recorded for the symbol becomes "path:line", for
                    // example "src/a.c:42", or just the logical path when no line is known; no
                    // location gives an empty list.
                    ownershipDebugMetadata.sourceLocation(mangled)
                        ?.let { location ->
                            val path = logicalPath(location.file, workspace)
                            listOf(location.line?.let { "$path:$it" } ?: path)
                        }.orEmpty()
                } else {
                    emptyList()
                },
                effectiveTransforms = transformsBySymbol[mangled].orEmpty().distinct().sorted(),
                proposedProvenanceOwnerUnits = if (transformsBySymbol[mangled].isNullOrEmpty()) emptyList() else owners,
                functionBehavior = if ((symbolKinds[mangled] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION) {
                    // getValue makes the task fail if analyzeAll returned no behavior for a
                    // boundary function.
                    boundaryBehaviors.getValue(mangled)
                } else {
                    null
                },
            )
        }

        // Apply name-wide overload conflicts to the boundary records.
        val boundaryOverloadQueries = boundaries
            .filter { it.kind == SourceCodeAnalysisBoundarySymbolKind.FUNCTION }
            .map { conciseFunctionName(it.symbol) }
            .toSet()
        // Queries are the concise names of boundary functions, so all overloads sharing a name,
        // such as "ns::f(int)" and "ns::f(long)", are examined together against every owned
        // function.
        val overloadConflicts = SourceCodeAnalysisOverloadConflictAnalyzer.findConflicts(
            boundaryOverloadQueries = boundaryOverloadQueries,
            ownershipLlvm = fullLlvmOwnershipModuleText,
            displayBySymbol = displayBySymbol,
            functionSymbols = ownersBySymbol.keys
                .filter { (symbolKinds[it] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION }
                .map { mangled ->
                    SourceCodeAnalysisFunctionInventoryEntry(
                        symbol = mangled,
                        displaySignature = displayBySymbol[mangled] ?: mangled,
                        ownerUnits = ownersBySymbol[mangled].orEmpty().sorted(),
                    )
                },
            ownershipBehaviors = boundaryBehaviors,
        )
        // Conflicting behaviors replace per-symbol behaviors unless an exact mangled-name
        // transform covers the symbol; the records are then sorted by display symbol.
        val boundaryRecords = applyNameWideOverloadConflicts(
            boundaries = boundaries,
            transforms = transformProvenance,
            conflicts = overloadConflicts,
        ).sortedBy(SourceCodeAnalysisBoundarySymbol::symbol)

        // Symbols without an effective transform are owner-backed candidates or unresolved.
        val uncovered = boundaryRecords.filter { it.effectiveTransforms.isEmpty() }
        // An uncovered symbol with at least one native owner is a candidate for a new transform or
        // provenance owner.
        val externalCandidates = uncovered.filter { it.ownerUnits.isNotEmpty() }.map { record ->
            SourceCodeAnalysisExternalCandidate(
                symbol = record.symbol,
                mangledSymbol = record.mangledSymbol,
                ownerUnits = record.ownerUnits,
            )
        }
        // An uncovered symbol with no owner in the native universe is unresolved and lists the
        // boundary sources that require it.
        val unresolvedSymbols = uncovered.filter { it.ownerUnits.isEmpty() }.map { record ->
            SourceCodeAnalysisUnresolvedSymbol(
                symbol = record.symbol,
                mangledSymbol = record.mangledSymbol,
                requiredByUnits = record.requiredBySources,
            )
        }

        // Only references that classifySymbol put in a category appear here, each with that
        // category's name.
        val allowedExternalSymbols = allowedExternalSymbolCategories.map { (mangled, category) ->
            val display = displayBySymbol[mangled] ?: mangled
            SourceCodeAnalysisAllowedExternalSymbol(
                symbol = display,
                mangledSymbol = mangled.takeIf { it != display },
                category = category,
            )
        }.sortedBy(SourceCodeAnalysisAllowedExternalSymbol::symbol)

        // A rule with no P3 match is reported as a stale activity use(...) entry.
        val inactiveSharedTransforms = transformProvenance
            .filter { it.matchedSymbols.isEmpty() }
            .map(SourceCodeAnalysisTransformProvenance::identity)
            .sorted()

        // Insertion order is irrelevant to the output because units are sorted by path when the
        // manifest is built.
        val unitBuilders = linkedMapOf<String, UnitBuilder>()
        selectedRealPaths.mapNotNull(nativeByPath::get).forEach { unit ->
            unitBuilders.getOrPut(unit.path) { UnitBuilder(unit) }.reasons +=
                SourceCodeAnalysisUnitReason.ACTIVITY
        }
        // A transform owner already present as an activity unit keeps both reasons and also
        // records the transform identity.
        for (transform in transformProvenance) {
            for (ownerPath in transform.ownerUnits) {
                val unit = nativeByPath[ownerPath] ?: continue
                val builder = unitBuilders.getOrPut(ownerPath) { UnitBuilder(unit) }
                builder.reasons += SourceCodeAnalysisUnitReason.TRANSFORM_OWNER
                builder.transforms += transform.identity
            }
        }
        // Only custom sources that actually entered the closure are listed; a custom source never
        // pulled in is left out.
        val manifestCustomSources = configuredAnalyzerInputUnits
            .filter { it.custom && it.path in includedBoundaryPaths }
            .map { unit ->
                SourceCodeAnalysisCustomSource(
                    path = unit.path,
                    role = if (
                        "/harness/" in unit.path || unit.path.startsWith("src/main/resources/harness/")
                    ) "HARNESS" else "MODEL_OR_STUB",
                )
            }

        // path() yields a missing node when the field is absent, whose asText() is empty, so the
        // manifest falls back to "unavailable".
        val fingerprint = mapper.readTree(nativeActionFingerprintFile.get().asFile).path("fingerprint").asText()
        val proposal = SourceCodeAnalysisConfigurationProposal(
            manifest = SourceCodeAnalysisConfigurationManifest(
                schemaVersion = 4,
                nativeTarget = nativeTarget.get(),
                selectedTargets = compileEntries.mapNotNull(CompileCommandEntry::selectedTarget).distinct().sorted(),
                nativeActionFingerprint = fingerprint.ifBlank { "unavailable" },
                activitySourceRoot = activitySourceRoot.get(),
                units = unitBuilders.values.map(UnitBuilder::build).sortedBy(SourceCodeAnalysisConfigurationUnit::path),
                activeTransforms = transformProvenance.map { transform ->
                    // Combine the behaviors observed on the boundary symbols that this transform covers.
                    val observations = boundaryRecords
                        .filter { transform.identity in it.effectiveTransforms }
                        .mapNotNull { it.functionBehavior?.kind }
                        .distinct()
                    // Several observations resolve to CONFLICT when CONFLICT is among them,
                    // otherwise to UNKNOWN when that is present, otherwise to CONFLICT; so
                    // [UNKNOWN, CONFLICT] gives CONFLICT and two distinct non-UNKNOWN kinds also
                    // give CONFLICT.
                    transform.copy(
                        llvmDerivedBehavior = when {
                            observations.isEmpty() -> null
                            observations.size == 1 -> observations.single()
                            LlvmDerivedBehavior.CONFLICT in observations -> LlvmDerivedBehavior.CONFLICT
                            LlvmDerivedBehavior.UNKNOWN in observations -> LlvmDerivedBehavior.UNKNOWN
                            else -> LlvmDerivedBehavior.CONFLICT
                        },
                    )
                },
                customSources = manifestCustomSources,
                externalCandidates = externalCandidates,
                unresolvedSymbols = unresolvedSymbols,
                generatedBy = generatedBy.get(),
                originProposal = originProposal.get(),
            ),
            nativeUniverse = nativeUnits.map { unit ->
                SourceCodeAnalysisNativeUnit(
                    path = unit.path,
                    target = unit.target,
                    selectedTarget = unit.selectedTarget,
                    actionKey = unit.actionKey,
                )
            },
            externalCandidates = externalCandidates,
            unresolvedSymbols = unresolvedSymbols,
            selectedAnalysisCompileUnits = selectedRealPaths,
            selectedAnalysisSources = configuredAnalyzerInputUnits.map(BoundaryUnit::path),
            provenanceOwnerCompileUnits = provenanceOwnerPaths,
            boundarySymbols = boundaryRecords,
            staleTransformActivations = inactiveSharedTransforms,
        )
        // All outputs are written only after the whole proposal is built, so a failure earlier
        // leaves none of them rewritten.
        writeJson(proposal)
        writeBoundaryReport(proposal, sourceInclusionTriggers.values.flatten().toSet().size)
        writeKotlinProposal(proposal)
        writeEffectiveInputs(transformConfig, transformMatches, proposedP3)

        stigReporter.lifecycle(StigLogEvent.PROGRESS, "full LLVM ownership inventory units: {}", nativeUnits.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "selected native compile units: {}", selectedRealPaths.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "selected P5-provided sources: {}", manifestCustomSources.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "exact application boundary symbols: {}", boundaryRecords.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "proposed provenance owner units: {}", provenanceOwnerPaths.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "uncovered owner-backed symbols: {}", externalCandidates.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "unresolved symbols: {}", unresolvedSymbols.size)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "wrote {}",
            configuredAnalyzerInputReportFile.get().asFile.absolutePath,
        )
    }

    /**
     * Reads a compiled-bitcode index and fails with the given label unless its schemaVersion is 1
     * and it lists at least one entry.
     */
    private fun readIndex(
        file: File,
        label: String,
    ): CompiledBitcodeIndexFile {
        val index = jacksonObjectMapper().readValue(file, CompiledBitcodeIndexFile::class.java)
        if (index.schemaVersion != 1 || index.entries.isEmpty()) {
            throw GradleException("$label compiled-bitcode index is empty or unsupported: $file")
        }
        return index
    }

    /**
     * Fails early when the bitcode file is missing, otherwise returns its defined and undefined
     * symbol sets from two llvm-nm runs.
     */
    private fun loadUnitSymbols(file: File, label: String): SourceCodeAnalysisUnitSymbols {
        if (!file.isFile) {
            throw GradleException("$label bitcode is missing: $file")
        }
        return SourceCodeAnalysisUnitSymbols(
            loadNmSymbols(file = file, defined = true),
            loadNmSymbols(file = file, defined = false),
        )
    }

    /**
     * Runs llvm-nm on one file with names only, one per line, and returns the trimmed non-empty
     * lines as a set; a non-zero exit fails the task with the tool's output.
     */
    private fun loadNmSymbols(
        file: File,
        defined: Boolean,
    ): Set<String> {
        val mode = if (defined) "--defined-only" else "--undefined-only"
        val result = execAndCapture(
            execOperations,
            listOf(
                resolveExecutable(nmBinary.get()),
                mode,
                "--just-symbol-name",
                file.absolutePath,
            ),
            null,
        )
        if (result.exitCode != 0) {
            throw GradleException("llvm-nm failed for ${file.absolutePath}: ${result.output.trim()}")
        }
        return result.output
            .lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .toSet()
    }

    /**
     * Writes the whole proposal as pretty-printed JSON, creating parent directories first.
     */
    private fun writeJson(proposal: SourceCodeAnalysisConfigurationProposal) {
        val output = proposalFile.get().asFile
        output.parentFile.mkdirs()
        jacksonObjectMapper()
            .writerWithDefaultPrettyPrinter()
            .writeValue(output, proposal)
    }

    /**
     * Writes the three effective-input files: the config keeping only rules with a P3 match, the
     * sources those rules provide, and the proposed P3 unit list.
     */
    private fun writeEffectiveInputs(
        configured: BitcodeTransformsConfig,
        matches: Map<BitcodeTransformRule, List<String>>,
        proposedP3: List<String>,
    ) {
        // matches[it].orEmpty() treats a rule absent from the map like one with no matches.
        val effective = configured.copy(
            rules = configured.rules.filter { (matches[it].orEmpty()).isNotEmpty() },
        )
        val mapper = jacksonObjectMapper()
        effectiveTransformsFile.get().asFile.apply {
            parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(this, effective)
        }
        effectiveAdditionalSourcesFile.get().asFile.apply {
            parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                this,
                effective.rules
                    .mapNotNull { rule ->
                        when (rule.kind) {
                            // Only the two source-providing kinds contribute a path; blank paths
                            // are dropped and the rest are sorted and deduplicated.
                            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION -> rule.replacementSource
                            BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> rule.sourceFile
                            else -> null
                        }
                    }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sorted(),
            )
        }
        effectiveProvenanceUnitsFile.get().asFile.apply {
            parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(this, proposedP3)
        }
    }

    /**
     * Builds a Markdown report with summary counts, the exact boundary table, the selected units
     * and the stale activations, then writes it to configuredAnalyzerInputReportFile.
     */
    private fun writeBoundaryReport(
        proposal: SourceCodeAnalysisConfigurationProposal,
        sourceInclusionTriggerCount: Int,
    ) {
        val report = buildString {
            appendLine("# Source-code-analysis configuration proposal")
            appendLine()
            appendLine("This report is generated under `build/stig/`; `build.gradle.kts` remains the only persisted configuration.")
            appendLine()
            appendLine("- Full LLVM ownership inventory: ${proposal.nativeUniverse.size} native-target compile units")
            appendLine("- `softwareUnderAnalysis`: ${proposal.selectedAnalysisCompileUnits.size} resolved native-target compile units")
            // selectedAnalysisSources lists every boundary unit, and the selected compile units
            // are exactly its selected-native units, so the difference counts every other boundary
            // source.
            appendLine("- P5-provided harness/model sources: ${proposal.selectedAnalysisSources.size - proposal.selectedAnalysisCompileUnits.size}")
            appendLine("- Exact application boundary: ${proposal.boundarySymbols.size} symbols")
            appendLine("- Source inclusion triggers: $sourceInclusionTriggerCount exact LLVM symbols")
            appendLine("- Additional P3 provenance owners proposed: ${proposal.provenanceOwnerCompileUnits.size}")
            appendLine("- Uncovered owner-backed symbols: ${proposal.externalCandidates.size}")
            appendLine("- Unresolved application symbols: ${proposal.unresolvedSymbols.size}")
            appendLine()
            appendLine("## Exact boundary")
            appendLine()
            appendLine("| Symbol | Required by software under analysis/harness | Native owner | Current effective transform | Proposed P3 provenance owner |")
            appendLine("|---|---|---|---|---|")
            // Each list cell joins values with <br> and falls back to a placeholder when empty;
            // "unresolved" marks a symbol with no native owner.
            proposal.boundarySymbols.forEach { boundary ->
                appendLine(
                    "| `${escapeTable(boundary.symbol)}` | " +
                        "${boundary.requiredBySources.joinToString("<br>") { "`${escapeTable(it)}`" }.ifEmpty { "—" }} | " +
                        "${boundary.ownerUnits.joinToString("<br>") { "`${escapeTable(it)}`" }.ifEmpty { "unresolved" }} | " +
                        "${boundary.effectiveTransforms.joinToString("<br>") { "`${escapeTable(it)}`" }.ifEmpty { "none — review required" }} | " +
                        "${boundary.proposedProvenanceOwnerUnits.joinToString("<br>") { "`${escapeTable(it)}`" }.ifEmpty { "none" }} |",
                )
            }
            appendLine()
            appendLine("## Resolved native-target analysis selection")
            appendLine()
            proposal.selectedAnalysisCompileUnits.forEach { unit ->
                appendLine("- `$unit`")
            }
            appendLine()
            appendLine("## Activity transform-rule use(...) entries without P3 matches")
            appendLine()
            appendLine(
                "These active activity transform rules have no P3 exact matched LLVM symbols. " +
                    "Inspect the P3 bitcode, selected inputs, and intended rule use before removing an activity `use(...)` entry.",
            )
            appendLine()
            // An empty stale list is written as "None." so the section is never blank.
            if (proposal.staleTransformActivations.isEmpty()) {
                appendLine("None.")
            } else {
                proposal.staleTransformActivations.forEach { unit ->
                    appendLine("- `$unit`")
                }
            }
            appendLine()
            appendLine("See `${kotlinProposalFile.get().asFile.name}` for the derived P3 explanation and activity `use(...)` entries without P3 matches.")
        }
        configuredAnalyzerInputReportFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(report)
        }
    }



  /**
   * Writes comment-only Kotlin text listing the resolved P3 units as repos["name"] / "path"
   * expressions and the stale activations, for manual copying into the build script.
   */
  private fun writeKotlinProposal(proposal: SourceCodeAnalysisConfigurationProposal) {
    val repoName = workspaceRepoName.get()
    val text = buildString {
      appendLine("// Generated review proposal. Apply manually to build.gradle.kts; do not commit this build output.")
      appendLine("// P3 provenanceBuild is derived automatically as:")
      appendLine("// softwareUnderAnalysis + originalCompileUnit of every active transform.")
      appendLine("// Do not configure provenanceBuild separately for initialized source-code analysis.")
      appendLine("// Current resolved P3 units (informational only):")
      (proposal.selectedAnalysisCompileUnits + proposal.provenanceOwnerCompileUnits)
          .distinct()
          .sorted()
          .forEach { path ->
            appendLine("// - repos[\"${repoName.escapeKotlin()}\"] / \"${path.escapeKotlin()}\"")
          }
      if (proposal.staleTransformActivations.isNotEmpty()) {
        appendLine()
        appendLine("// Activity use(...) entries without P3 matches; inspect P3 bitcode and intended rule use before removal:")
        proposal.staleTransformActivations.forEach { appendLine("// - $it") }
      }
    }
    kotlinProposalFile.get().asFile.apply {
      parentFile.mkdirs()
      writeText(text)
    }
  }

  /**
   * Keeps the text before the first '(', so "ns::f(int) const" becomes "ns::f"; if that part is
   * blank, as in "(anon)", the whole string is kept.
   */
  private fun conciseFunctionName(display: String): String =
    display.substringBefore('(').trim().ifBlank { display }

  /**
   * A rule with an exact mangled name matches only that name; otherwise its symbol pattern may
   * match either the mangled or the demangled form.
   */
  private fun BitcodeTransformRule.matches(mangled: String, demangled: String): Boolean {
    if (mangledSymbol != null) return mangledSymbol == mangled
    return bitcodeTransformSymbolMatches(symbol, mangled) ||
        bitcodeTransformSymbolMatches(symbol, demangled)
  }

  /**
   * The two global-rewrite kinds target globals; every other kind targets functions.
   */
  private fun BitcodeTransformRule.expectedSymbolKind(): LlvmSymbolKind =
    if (kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO || kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN)
      LlvmSymbolKind.GLOBAL
    else LlvmSymbolKind.FUNCTION

  /**
   * True for the two kinds that bring their own implementation source, which are the rules that
   * can extend the included boundary.
   */
  private fun BitcodeTransformRule.providesSource(): Boolean =
    kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION ||
        kind == BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION

  /**
   * Returns the replacement source for rewrites, the source file for added implementations, and
   * null for every other kind.
   */
  private fun BitcodeTransformRule.providedSource(): String? {
    return when (kind) {
      BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION -> replacementSource
      BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> sourceFile
      else -> null
    }
  }

  /**
   * Delegates to analysisTransformIdentity; the resulting string keys transforms in provenance,
   * boundary records and unit builders.
   */
  private fun BitcodeTransformRule.transformIdentity(): String = analysisTransformIdentity(this)

  /**
   * Turns a raw path into a workspace-relative one: with workspace /w/repo, "/w/repo/src/a.c" and
   * "/cache/execroot/repo/src/a.c" both give "src/a.c", "./src/a.c" gives "src/a.c", and "/w/repo"
   * itself gives "". Backslashes are turned into forward slashes first, and other absolute paths
   * come back unchanged.
   */
  private fun logicalPath(raw: String, workspace: File): String {
    if (raw.isBlank()) return ""
    val normalized = raw.replace('\\', '/')
    val workspacePath = workspace.absolutePath.replace('\\', '/').trimEnd('/')
    if (normalized == workspacePath) return ""
    if (normalized.startsWith("$workspacePath/")) return normalized.removePrefix("$workspacePath/")
    // Paths inside the workspace's execroot are taken relative to that execroot.
    val marker = "/execroot/${workspace.name}/"
    val index = normalized.indexOf(marker)
    return if (index >= 0) normalized.substring(index + marker.length).removePrefix("./") else normalized.removePrefix("./")
  }

  /**
   * Path.startsWith compares whole path segments, so /proj-other is not treated as inside /proj.
   */
  private fun File.displayCustomPath(projectDir: File): String =
    if (toPath().startsWith(projectDir.toPath())) projectDir.toPath().relativize(toPath()).toString().replace('\\', '/')
    else absolutePath.replace('\\', '/')

  /**
   * Pattern entries are dropped here rather than rejected, and blank results are removed.
   */
  private fun normalizeConfiguredUnits(values: List<String>, workspace: File): Set<String> =
    values
        .filterNot { it.isPatternSelection() }
        .map { logicalPath(it, workspace) }
        .filter { it.isNotBlank() }
        .toSet()

  /**
   * Any occurrence of *, ?, [ or { counts, even in a file name that really contains one of them.
   */
  private fun String.isPatternSelection(): Boolean =
    startsWith("regex:") || any { it in "*?[{" }

  /**
   * The JvmName gives this extension a JVM signature distinct from the one-argument escapeTable
   * member, which would otherwise compile to the same signature.
   */
  @JvmName("escapeTableCode")
  private fun String.escapeTable(): String =
    replace("|", "\\|").replace("`", "\\`")

  /**
   * Backslashes are escaped before quotes so that the backslashes added for quotes are not doubled
   * again.
   */
  private fun String.escapeKotlin(): String =
    replace("\\", "\\\\").replace("\"", "\\\"")

  private fun symbolMatchesRule(
    symbolKinds: Map<String, LlvmSymbolKind>,
    displayBySymbol: Map<String, String>,
    rule: BitcodeTransformRule,
    mangled: String,
  ): Boolean =
    symbolKinds[mangled] == rule.expectedSymbolKind() &&
        rule.matches(mangled, displayBySymbol[mangled] ?: mangled)

  private companion object {
    // Maps each undefined non-intrinsic symbol of an included unit to the included paths needing
    // it, keeps the referenced symbols that classifySymbol categorizes as allowed externals, and
    // returns the remaining references as the application boundary.
    private fun calculateBoundary(
  includedBoundaryPaths: Set<String>,
  effectiveBoundaryReferences: Set<String>,
  configuredAnalyzerInputSymbolsByUnit: Map<String, SourceCodeAnalysisUnitSymbols>,
  displayBySymbol: Map<String, String>,
): BoundaryState {
  val required =
    includedBoundaryPaths.flatMap { path ->
      configuredAnalyzerInputSymbolsByUnit[path]
          ?.undefined
          .orEmpty()
          .filterNot { it.startsWith("llvm.") }
          .map { symbol -> symbol to path }
    }
        .groupBy({ it.first }, { it.second })
        .mapValues { it.value.toSet() }
  val allowedExternalSymbols =
    effectiveBoundaryReferences.mapNotNull { mangled ->
      val display = displayBySymbol[mangled] ?: mangled
      val category = classifySymbol(display, mangled.takeIf { it != display })
      category?.let { mangled to it.name }
    }
        .toMap()
  return BoundaryState(
    required,
    allowedExternalSymbols,
    effectiveBoundaryReferences - allowedExternalSymbols.keys,
  )
}

    // Renders "CODE: path — details", leaving the path empty when the problem has none.
    private fun SourceCodeAnalysisConfigurationMappingProblem.describeMappingProblem(): CharSequence =
  "$code: ${path.orEmpty()} — $details"

    // A symbol counts as an application symbol when it is not an intrinsic and classifySymbol
    // gives it no category, judged on the demangled name with the mangled one as a hint.
    private fun isUnclassifiedSymbol(
  displayBySymbol: Map<String, String>,
  mangled: String,
): Boolean {
  if (mangled.startsWith("llvm.")) return false
  val display = displayBySymbol[mangled] ?: mangled
  return classifySymbol(display, mangled.takeIf { it != display }) == null
}

    }



    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val progressionBitcodeFiles: ConfigurableFileCollection

    @get:InputFiles
    @get:IgnoreEmptyDirectories
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val boundaryBitcodeFiles: ConfigurableFileCollection

    @get:Internal
    abstract val nmCommand: Property<String>

    @get:Internal
    abstract val outputDirectory: DirectoryProperty

    /**
     * A rule bound to a native compile unit resolves through the implementation file found for its
     * relative path; any other rule resolves through its provided source file. Either way the file
     * must be a boundary unit, or the task fails naming the rule's symbol.
     */
    private fun deriveSourcePath(
        boundaryUnitBySource: Map<File, BoundaryUnit>,
        nativeImplementationFiles: Map<String, File>,
        rule: BitcodeTransformRule,
    ): String =
        rule.nativeCompileUnit
            ?.let { nativeUnit ->
                boundaryUnitBySource[nativeImplementationFiles.getValue(nativeUnit.relativePath)]?.path
                    ?: throw GradleException(
                        "Native implementation '${rule.symbol}' was not compiled from ${nativeUnit.relativePath}.",
                    )
            } ?: run {
            // requireNotNull throws IllegalArgumentException when a source-providing rule has no
            // source path.
            val source = requireNotNull(rule.providedSource()) {
                "Source-providing transform '${rule.symbol}' has no replacement source."
            }
            val file = File(source).canonicalFile
            boundaryUnitBySource[file]?.path ?: throw GradleException(
                "Source-providing transform '${rule.symbol}' was activated at the boundary, but its source was not " +
                    "compiled by the boundary build: $file",
            )
        }

    private fun String.codeCell(): String =
        "`${escapeTable(this)}`"

    /**
     * Escapes only pipe characters; the report's table cells call this form.
     */
    private fun escapeTable(value: String): String =

        value.replace("|", "\\|")

    /**
     * The three results of calculateBoundary: required-by sources per symbol, allowed external
     * categories by name, and the application boundary.
     */
    private data class BoundaryState(
        val requiredBySymbol: Map<String, Set<String>>,
        val allowedExternalSymbols: Map<String, String>,
        val applicationBoundary: Set<String>,
    )

    /**
     * One analyzer-input source: its display path, canonical source and bitcode file, and whether
     * it is a selected native unit, a custom source, or included from the start.
     */
    internal data class BoundaryUnit(
        val path: String,
        val sourceFile: File,
        val bitcodeFile: File,
        val selectedNative: Boolean,
        val custom: Boolean,
        val alwaysIncluded: Boolean,
    )

    /**
     * One compile unit of the native universe with the owning target, selected target and optional
     * action key taken from the index or the compile commands.
     */
    internal data class NativeUnit(
        val path: String,
        val sourceFile: String,
        val bitcodeFile: File,
        val target: String,
        val selectedTarget: String,
        val actionKey: String?,
    )

    /**
     * Accumulates the reasons and transform identities for one native unit; build() sorts reasons
     * by enum name and transforms alphabetically, so the manifest does not depend on the order
     * they were added.
     */
    internal class UnitBuilder(private val unit: NativeUnit) {
        val reasons = linkedSetOf<SourceCodeAnalysisUnitReason>()
        val transforms = linkedSetOf<String>()

        fun build(): SourceCodeAnalysisConfigurationUnit =
            SourceCodeAnalysisConfigurationUnit(
                path = unit.path,
                target = unit.target,
                selectedTarget = unit.selectedTarget,
                actionKey = unit.actionKey,
                reasons = reasons.sortedBy { it.name },
                transforms = transforms.sorted(),
            )
    }

}

/**
 * Every rule gets an entry, possibly empty, listing the sorted symbols of the expected kind that
 * match it: an exact mangled name when the rule has one, otherwise its pattern against the raw or
 * demangled name.
 */
internal fun resolveLlvmTransformMatches(
    rules: List<BitcodeTransformRule>,
    symbolKinds: Map<String, LlvmSymbolKind>,
    demangledNames: Map<String, String>,
): Map<BitcodeTransformRule, List<String>> =
    rules.associateWith { rule ->
        val expectedKind =
            if (rule.kind in setOf(BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO, BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN)) {
                LlvmSymbolKind.GLOBAL
            } else {
                LlvmSymbolKind.FUNCTION
            }
        symbolKinds.filter { (symbol, kind) ->
            kind == expectedKind &&
                if (rule.mangledSymbol != null) {
                    rule.mangledSymbol == symbol
                } else {
                    bitcodeTransformSymbolMatches(rule.symbol, symbol) ||
                        bitcodeTransformSymbolMatches(rule.symbol, demangledNames[symbol] ?: symbol)
                }
        }.keys.sorted()
    }

/**
 * Replaces a boundary function's behavior with the name-wide conflict found for its concise name,
 * unless one of its effective transforms has an exact mangled-name selector; records without a
 * conflict are returned as they are.
 */
internal fun applyNameWideOverloadConflicts(
    boundaries: List<SourceCodeAnalysisBoundarySymbol>,
    transforms: List<SourceCodeAnalysisTransformProvenance>,
    conflicts: Map<String, SourceCodeAnalysisFunctionBehavior>,
): List<SourceCodeAnalysisBoundarySymbol> {
    val exactTransformIdentities = transforms
        .filter { it.mangledSymbol != null }
        .mapTo(hashSetOf()) { it.identity }
    return boundaries.map { boundary ->
        val coveredByExactSelector = boundary.effectiveTransforms.any(exactTransformIdentities::contains)
        if (coveredByExactSelector) {
            boundary
        } else {
            conflicts[boundary.symbol.substringBefore('(').trim()]?.let { conflict ->
                boundary.copy(functionBehavior = conflict)
            } ?: boundary
        }
    }
}

/**
 * Grows the included set to a fixed point: each pass takes the undefined application symbols not
 * defined by any included path, and every source-providing rule that matches one adds its
 * replacement path. For example, with {a.c} needing foo and a rule for foo providing stub.c, the
 * first pass adds stub.c; the next pass no longer sees foo, because stub.c defines it, and stops
 * unless stub.c introduced new matches.
 */
internal fun resolveReplacementSourceClosure(
    initiallyIncludedPaths: Set<String>,
    symbolsByPath: Map<String, SourceCodeAnalysisUnitSymbols>,
    sourceProvidingRules: List<BitcodeTransformRule>,
    isApplicationSymbol: (String) -> Boolean,
    matchesRule: (BitcodeTransformRule, String) -> Boolean,
    replacementPath: (BitcodeTransformRule) -> String,
): ReplacementSourceClosure {
    val included = initiallyIncludedPaths.toMutableSet()
    val inclusionTriggersByRule = linkedMapOf<BitcodeTransformRule, MutableSet<String>>()
    // Keep pulling in replacement sources until no rule matches a new unresolved application symbol.
    do {
        val includedSymbols = included.mapNotNull(symbolsByPath::get)
        val defined = includedSymbols.flatMap { it.defined }.toSet()
        val boundary = includedSymbols
            .flatMap { it.undefined }
            .filterNot(defined::contains)
            .filter(isApplicationSymbol)
            .toSet()
        val changed = sourceProvidingRules.fold(false) { changedSoFar, rule ->
            val matches = boundary.filter { symbol -> matchesRule(rule, symbol) }
            if (matches.isEmpty()) return@fold changedSoFar
            // Triggers are recorded on every pass a rule matches, even when its path is already
            // included, so the sets gather every symbol that ever matched.
            inclusionTriggersByRule.getOrPut(rule, ::mutableSetOf).addAll(matches)
            val path = replacementPath(rule)
            // The loop ends because included only grows and every added path must be a key of
            // symbolsByPath; require throws IllegalArgumentException otherwise.
            require(path in symbolsByPath) {
                "Replacement source '$path' for '${rule.symbol}' has no compiled symbol inventory."
            }
            // changed becomes true only when a path is newly added, so a pass that adds nothing
            // ends the loop.
            included.add(path) || changedSoFar
        }
    } while (changed)
    return ReplacementSourceClosure(
        includedPaths = included.toSet(),
        inclusionTriggersByRule = inclusionTriggersByRule.mapValues { (_, symbols) -> symbols.toSet() },
    )
}

