/*
 * Derives a source-code-analysis configuration proposal from LLVM bitcode inventories and writes
 * it as JSON, as a Markdown report, as a Kotlin comment block and as three effective-input JSON
 * files. The single task action first maps every compiled source to a workspace-relative logical
 * path and checks the requested software-under-analysis selection, collecting every mapping
 * problem and failing once if there are any. Only after that check passes does it run llvm-nm on
 * each unit, demangle the names, compute the application boundary and match the configured bitcode
 * transform rules against it. Symbol ownership always comes from the full ownership inventory,
 * while the boundary comes from the configured analyzer-input inventory, so the two indexes and
 * their bitcode directories must describe the same workspace.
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
import ai.melrora.stig.engine.config.bitcodeTransformConfirmationFingerprint
import ai.melrora.stig.engine.config.bitcodeTransformInventoryFingerprint
import ai.melrora.stig.engine.config.provenanceCompileUnit
import ai.melrora.stig.engine.llvm.LlvmFunctionBehaviorAnalyzer
import ai.melrora.stig.engine.llvm.LlvmFunctionBehaviorRequest
import ai.melrora.stig.engine.llvm.LlvmFunctionDebugMetadata
import ai.melrora.stig.engine.llvm.SourceCodeAnalysisFunctionInventoryEntry
import ai.melrora.stig.engine.llvm.SourceCodeAnalysisOverloadConflictAnalyzer
import ai.melrora.stig.gradle.support.LlvmSymbolKind
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.loadLlvmSymbolKinds
import ai.melrora.stig.gradle.support.llvmReferencedUndefinedSymbols
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction
import ai.melrora.stig.engine.analysis.CompiledBitcodeIndexFile
import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.gradle.support.classifySymbol
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationUnit

@CacheableTask
abstract class StigDeriveSourceCodeAnalysisConfigurationProposalTask : DefaultTask() {


    /**
     * Gradle injects this service, and every llvm-nm, opt and demangler process in this task runs
     * through it.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * This file holds a JSON array of CompileCommandEntry. The entries are grouped by logical path
     * to fill in a missing target, selected target or action key on index entries, and all of
     * their selected targets are copied into the manifest.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * The entries of this index define the native unit universe. readIndex rejects it unless its
     * schemaVersion is 1 and it has at least one entry.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipIndexFile: RegularFileProperty

    /**
     * Each native entry's bitcodeFileName is resolved against this directory, and that file is run
     * through llvm-nm to learn which unit defines which symbol.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipBitcodeDirectory: DirectoryProperty

    /**
     * This textual module of the full ownership build supplies symbol kinds, declaring-source
     * debug locations, function behaviours and the overload-conflict analysis.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val fullLlvmOwnershipModuleLlFile: RegularFileProperty

    /**
     * Each entry of this index becomes one boundary unit. It must pass the same schema and
     * non-empty check as the full ownership index.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputIndexFile: RegularFileProperty

    /**
     * Bitcode files named by the analyzer-input index entries are resolved against this directory.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputBitcodeDirectory: DirectoryProperty

    /**
     * This module supplies symbol kinds, which override the full ownership kinds on a name
     * collision. It also supplies the caller debug metadata for boundary functions.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputModuleLlFile: RegularFileProperty

    /**
     * The defined symbols of this module join the candidates for rules that do not provide a
     * source. Its undefined symbols are the starting set for the referenced-undefined-symbol
     * computation.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val configuredAnalyzerInputModuleBcFile: RegularFileProperty

    /**
     * Only the "fingerprint" field of this JSON is read. A missing or blank field becomes
     * "unavailable" in the manifest.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val nativeActionFingerprintFile: RegularFileProperty

    /**
     * The root is canonicalized before use. logicalPath strips it as a prefix and also uses its
     * directory name to find the execroot marker.
     */
    @get:Input
    abstract val workspaceRoot: Property<String>

    /**
     * This name fills declaringRepo only for symbols that have an owner unit. It also keys the
     * repos[...] lines of the Kotlin proposal.
     */
    @get:Input
    abstract val workspaceRepoName: Property<String>

    /**
     * Custom-source display paths are made relative to this directory, and a rule's provenance
     * compile unit is resolved against it.
     */
    @get:Input
    abstract val projectDirectory: Property<String>

    /**
     * Copied verbatim into the manifest's targetConstraint.
     */
    @get:Input
    abstract val nativeTarget: Property<String>

    /**
     * A JSON-encoded BitcodeTransformsConfig. Its rules are matched against boundary symbols, and
     * only the rules that matched are written to effectiveTransformsFile.
     */
    @get:Input
    abstract val bitcodeTransformsJson: Property<String>

    /**
     * These are the only non-native sources allowed in the analyzer-input build. Any other source
     * there that is not a selected native unit is reported as UNEXPECTED_BOUNDARY_SOURCE.
     */
    @get:Input
    abstract val customSources: ListProperty<String>

    /**
     * Boundary units built from these files count as always included, so they seed the
     * replacement-source closure even when no rule pulls them in.
     */
    @get:Input
    abstract val baseCustomSources: ListProperty<String>

    /**
     * Compared with the derived closed selection to report P3 additions and omissions. Pattern
     * entries here are dropped without an error.
     */
    @get:Input
    abstract val manualP3Units: ListProperty<String>

    /**
     * Exact include paths for the software under analysis. A single pattern entry makes derive
     * throw before any other check runs.
     */
    @get:Input
    abstract val manualP4Units: ListProperty<String>

    /**
     * Target-scoped source-tree selectors. Each tree must cover at least one final selected unit,
     * or it is reported as TARGET_SOURCE_TREE_MATCHED_NO_UNITS.
     */
    @get:Input
    abstract val targetSourceTrees: ListProperty<String>

    /**
     * Copied into the manifest unchanged, like originProposal below.
     */
    @get:Input
    abstract val generatedBy: Property<String>

    @get:Input
    abstract val originProposal: Property<String>

    /**
     * Resolved with resolveExecutable on every llvm-nm call. The same binary is also handed to
     * llvmReferencedUndefinedSymbols.
     */
    @get:Input
    abstract val nmBinary: Property<String>

    @get:Input
    abstract val optBinary: Property<String>

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * Gives the list and tool properties the value they take when the build script sets none, so
     * derive can call get() on them without a separate absence check.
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
     * Receives the full proposal as pretty-printed JSON. Parent directories are created on write.
     */
    @get:OutputFile
    abstract val proposalFile: RegularFileProperty

    /**
     * Receives the Markdown boundary report, whose path is also the last thing derive logs.
     */
    @get:OutputFile
    abstract val configuredAnalyzerInputReportFile: RegularFileProperty

    /**
     * Receives a text made only of // comment lines. Its file name is quoted at the end of the
     * Markdown report.
     */
    @get:OutputFile
    abstract val kotlinProposalFile: RegularFileProperty

    /**
     * Receives the configured transforms with every rule that matched no symbol removed.
     */
    @get:OutputFile
    abstract val effectiveTransformsFile: RegularFileProperty

    /**
     * Receives a sorted, distinct list of the non-blank source paths named by effective
     * source-providing rules.
     */
    @get:OutputFile
    abstract val effectiveAdditionalSourcesFile: RegularFileProperty

    /**
     * Receives the closed P3 selection, which is the selected units plus the provenance owner
     * units.
     */
    @get:OutputFile
    abstract val effectiveProvenanceUnitsFile: RegularFileProperty



    /**
     * The steps run in a fixed order: read the inputs, map and validate units, throw on collected
     * problems, load symbols, close over replacement sources, compute the boundary, match rules,
     * build the proposal and write every output. Every problem detected before the symbol phase is
     * reported in one exception.
     */
    @TaskAction
    fun derive() {
        val mapper = jacksonObjectMapper()
        // Both directories are canonicalized so the prefix checks in logicalPath and
        // displayCustomPath compare resolved paths; a symlinked workspace would otherwise never
        // match an absolute source path.
        val workspace = File(workspaceRoot.get()).canonicalFile
        val projectDir = File(projectDirectory.get()).canonicalFile

        // An entry with a null file is grouped under the empty path, which no native unit can
        // have, because blank paths are dropped below.
        val compileEntries: List<CompileCommandEntry> =
            mapper.readValue(compileCommandsFile.get().asFile, object : TypeReference<List<CompileCommandEntry>>() {})
        val nativeIndex = readIndex(
            fullLlvmOwnershipIndexFile.get().asFile,
            "Full LLVM ownership",
        )
        val analyzerIndex = readIndex(
            configuredAnalyzerInputIndexFile.get().asFile,
            "Configured analyzer-input inventory",
        )
        // Problems are collected rather than thrown one by one so that a single failing run lists
        // every mapping problem; the throw comes after the boundary units are built.
        val problems = mutableListOf<SourceCodeAnalysisConfigurationMappingProblem>()

        // Keys are logical paths, so an absolute workspace path and an execroot path for the same
        // source land in the same group.
        val compileIndex = compileEntries.groupBy { entry -> logicalPath(entry.file.orEmpty(), workspace) }
        // An index entry whose logical path is blank is dropped without a problem. Every other
        // entry must end up with both a target and a selected target, or it is reported and
        // skipped.
        val nativeUnits = nativeIndex.entries.mapNotNull { entry ->
            val path = logicalPath(entry.sourceFile, workspace).takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val compilations = compileIndex[path].orEmpty()
            // The compile-command fallback is used only when the distinct non-null targets number
            // exactly one; two entries for the same file naming two different targets give null,
            // and the unit is then reported as MISSING_ACTION_OWNERSHIP.
            val target = entry.target ?: compilations.mapNotNull { it.target }.distinct().singleOrNull()
            val selectedTarget = entry.selectedTarget ?: compilations.mapNotNull { it.selectedTarget }.distinct().singleOrNull()
            if (target.isNullOrBlank() || selectedTarget.isNullOrBlank()) {
                problems += SourceCodeAnalysisConfigurationMappingProblem(
                    code = "MISSING_ACTION_OWNERSHIP",
                    path = path,
                    message = "Bazel aquery did not provide both action owner and selected-target provenance.",
                )
                return@mapNotNull null
            }
            // Unlike the targets, the action key falls back to the first non-null compile entry
            // without a uniqueness check, and it may stay null. When two index entries share a
            // path, distinctBy keeps the first.
            NativeUnit(
                path = path,
                sourceFile = entry.sourceFile,
                bitcodeFile = File(fullLlvmOwnershipBitcodeDirectory.get().asFile, entry.bitcodeFileName),
                target = target,
                selectedTarget = selectedTarget,
                actionKey = entry.actionKey ?: compilations.mapNotNull { it.actionKey }.firstOrNull(),
            )
        }.distinctBy { it.path }.sortedBy { it.path }
        // This lookup is the native universe that every later membership check runs against.
        val nativeByPath = nativeUnits.associateBy { it.path }

        val requestedP4Selections = manualP4Units.get()
        // A selection counts as a pattern when it has a regex: prefix or contains one of * ? [ {.
        // Patterns are thrown at once instead of collected, since exact paths are required before
        // any mapping can start.
        val unsupportedPatterns = requestedP4Selections.filter(::isPatternSelection).sorted()
        if (unsupportedPatterns.isNotEmpty()) {
            throw GradleException(
                "stigDeriveSourceCodeAnalysisConfigurationProposal requires exact softwareUnderAnalysis include paths; " +
                    "patterns are not supported: $unsupportedPatterns",
            )
        }
        // A selection that normalizes to the workspace root itself becomes blank and is dropped,
        // as do duplicate spellings of the same path.
        val requestedExactUnits = requestedP4Selections
            .map { logicalPath(it, workspace) }
            .filter(String::isNotBlank)
            .distinct()
            .sorted()
        val requestedTargetTrees = targetSourceTrees.get()
            .map { logicalPath(it, workspace) }
            .filter(String::isNotBlank)
            .distinct()
            .sorted()
        // This check runs after blank selectors are removed, so a list holding only the workspace
        // root still fails here.
        if (requestedExactUnits.isEmpty() && requestedTargetTrees.isEmpty()) {
            throw GradleException(
                "stigDeriveSourceCodeAnalysisConfigurationProposal requires softwareUnderAnalysis include(...) " +
                    "or includeTargetSourceTree(...).",
            )
        }
        // An exact unit outside the native universe also fails the boundary-build check below,
        // because finalRealPaths only holds native paths, so such a unit is reported twice.
        requestedExactUnits.filterNot(nativeByPath::containsKey).forEach { requested ->
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "SELECTED_UNIT_NOT_IN_NATIVE_UNIVERSE",
                path = requested,
                message = "The exact softwareUnderAnalysis unit has no compiled owner in the full LLVM ownership inventory.",
            )
        }
        // Canonical File sets so they compare equal to the canonicalized analyzer-input sources in
        // the boundary unit loop.
        val customFiles = customSources.get().map { File(it).canonicalFile }.toSet()
        val p5Files = baseCustomSources.get().map { File(it).canonicalFile }.toSet()

        // Keeps only analyzer-input entries whose logical path is a native unit; custom sources
        // that live outside the native universe drop out here.
        val analyzerRealPaths = analyzerIndex.entries.mapNotNull { entry ->
            logicalPath(entry.sourceFile, workspace).takeIf(nativeByPath::containsKey)
        }.distinct().sorted()
        // A unit is selected when it is named exactly or falls inside one of the requested target
        // source trees.
        val finalRealPaths = analyzerRealPaths.filter { source ->
            source in requestedExactUnits || requestedTargetTrees.any { compileUnitBelongsToTargetSourceTree(source, it) }
        }.distinct().sorted()
        requestedTargetTrees.filter { tree -> finalRealPaths.none { compileUnitBelongsToTargetSourceTree(it, tree) } }.forEach { tree ->
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "TARGET_SOURCE_TREE_MATCHED_NO_UNITS",
                path = tree,
                message = "The target-scoped source-tree selector matched no compiled unit in the selected native target.",
            )
        }
        // An exact unit that is native but absent from the analyzer-input inventory is caught
        // here, since only analyzer-input paths can reach finalRealPaths.
        requestedExactUnits.filterNot(finalRealPaths::contains).forEach { requested ->
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "SELECTED_UNIT_NOT_IN_BOUNDARY_BUILD",
                path = requested,
                message = "The exact softwareUnderAnalysis unit was not compiled into the configured analyzer-input inventory.",
            )
        }
        if (finalRealPaths.isEmpty()) {
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "EMPTY_ANALYSIS_CODE_SELECTION",
                message = "No configured exact unit or target-scoped source tree entered the boundary build.",
            )
        }
        // Every analyzer-input entry becomes a boundary unit. A native path that is not selected
        // and is not a configured custom source is reported as unexpected, but it is still built
        // into the list so that all problems are collected.
        val boundaryUnits = analyzerIndex.entries.map { entry ->
            val path = logicalPath(entry.sourceFile, workspace)
            val sourceFile = File(entry.sourceFile).canonicalFile
            val nativeUnit = path in finalRealPaths
            val custom = sourceFile in customFiles
            if (!nativeUnit && !custom) {
                problems += SourceCodeAnalysisConfigurationMappingProblem(
                    code = "UNEXPECTED_BOUNDARY_SOURCE",
                    path = sourceFile.path,
                    message = "The boundary build contains neither an exact softwareUnderAnalysis unit nor a configured P5 source.",
                )
            }
            // Native units keep their logical path, while custom sources get a project-relative
            // display path. Only selected native units and base custom (P5) sources seed the
            // closure; other custom sources enter only through a replacement rule.
            BoundaryUnit(
                path = if (nativeUnit) path else displayCustomPath(sourceFile, projectDir),
                sourceFile = sourceFile,
                bitcodeFile = File(configuredAnalyzerInputBitcodeDirectory.get().asFile, entry.bitcodeFileName),
                selectedNative = nativeUnit,
                alwaysIncluded = nativeUnit || sourceFile in p5Files,
                custom = custom,
            )
        }.distinctBy { it.path }.sortedBy { it.path }
        // Each problem becomes one indented line joining its non-null code, path and message with
        // ": ". For example, a problem with no path reads "EMPTY_ANALYSIS_CODE_SELECTION: No
        // configured exact unit ...".
        if (problems.isNotEmpty()) {
            throw GradleException(
                "Cannot derive an authoritative source-code-analysis boundary:\n  ${problems.joinToString("\n  ") { problem ->
                    listOfNotNull(problem.code, problem.path, problem.message).joinToString(": ")
                }}",
            )
        }

        // Symbols are loaded for every native unit in the universe, not only the selected ones,
        // because symbolOwners must name owners anywhere in the native build. Each unit costs two
        // llvm-nm runs.
        val selectedSymbolsByPath = nativeUnits.associate { unit ->
            unit.path to loadUnitSymbols(unit.bitcodeFile, "Full LLVM ownership unit ${unit.path}")
        }
        val boundarySymbolsByPath = boundaryUnits.associate { unit ->
            unit.path to loadUnitSymbols(unit.bitcodeFile, "Configured analyzer-input source ${unit.path}")
        }
        val boundaryModuleSymbols = loadUnitSymbols(
            configuredAnalyzerInputModuleBcFile.get().asFile, "Configured analyzer-input inventory module")
        // All per-unit names are demangled in one batched call. Module-level names outside this
        // set have no entry, so every lookup below falls back to the mangled name.
        val allMangledSymbols = (selectedSymbolsByPath.values + boundarySymbolsByPath.values)
            .flatMap { it.defined + it.undefined }
            .distinct()
            .sorted()
        val displayBySymbol = execOperations.demangleSymbols(allMangledSymbols, cxxfiltBinary.get())
        // With Kotlin's map plus, the right-hand side wins on duplicate keys, so the
        // analyzer-input module decides the kind of any symbol present in both modules.
        val symbolKinds = loadLlvmSymbolKinds(fullLlvmOwnershipModuleLlFile.get().asFile) +
            loadLlvmSymbolKinds(configuredAnalyzerInputModuleLlFile.get().asFile)
        val selectedModuleText = fullLlvmOwnershipModuleLlFile.get().asFile.readText()
        val boundaryModuleText = configuredAnalyzerInputModuleLlFile.get().asFile.readText()
        // Its result is passed to calculateBoundary as the exact set of boundary references. The
        // call receives the module's nm-undefined symbols, the symbol kinds, a scratch bitcode
        // path in this task's temporary directory and the opt and nm binaries.
        val boundaryModuleReferences = execOperations.llvmReferencedUndefinedSymbols(
            configuredAnalyzerInputModuleBcFile.get().asFile,
            boundaryModuleSymbols.undefined,
            symbolKinds,
            temporaryDir.resolve("boundary-strip-dead-prototypes.bc"),
            optBinary.get(),
            nmBinary.get(),
        )
        // Maps each defined mangled symbol to the native unit paths that define it, in insertion
        // order. A symbol defined in two units gets two owners, and both are then reported.
        val symbolOwners = linkedMapOf<String, MutableSet<String>>()
        selectedSymbolsByPath.forEach { (path, symbols) ->
            symbols.defined.forEach { symbolOwners.getOrPut(it) { linkedSetOf() }.add(path) }
        }
        val configuredTransforms: BitcodeTransformsConfig =
            mapper.readValue(bitcodeTransformsJson.get(), BitcodeTransformsConfig::class.java)
        // Keyed by canonical source file so that a rule's provenance compile unit, resolved
        // against projectDirectory, can be mapped back to its boundary path.
        val unitByFile = boundaryUnits.associateBy { it.sourceFile.canonicalFile }
        val baseIncludedFiles = boundaryUnits.filter { it.alwaysIncluded }.mapTo(linkedSetOf()) { it.path }
        // Only source-providing rules are passed in. The candidate lambda uses the same
        // kind-and-name test as the main matching below, and ownerUnits yields an empty set when a
        // rule has no provenance compile unit or that unit was not compiled into the boundary
        // build.
        val replacementClosure = resolveReplacementSourceClosure(
            baseIncludedFiles = baseIncludedFiles,
            boundarySymbolsByPath = boundarySymbolsByPath,
            transforms = configuredTransforms.rules.filter { providesSource(it) },
            display = { displayBySymbol[it] ?: it },
            transformCandidates = { transform, symbol ->
                symbolKinds[symbol] == expectedSymbolKind(transform) && matches(
                    rule = transform,
                    mangled = symbol,
                    demangled = displayBySymbol[symbol] ?: symbol,
                )
            },
            ownerUnits = { rule ->
                setOfNotNull(
                    rule.provenanceCompileUnit()?.let { unitByFile[File(projectDirectory.get(), it).canonicalFile]?.path },
                )
            },
        )
        val includedFiles = replacementClosure.includedPaths
        val replacementsByTransform = replacementClosure.matchesByRule
        // Included paths come from the replacement closure, so units pulled in by replacement
        // rules also contribute their undefined symbols to requiredBySymbol.
        val boundaryState = calculateBoundary(
            includedBoundaryPaths = includedFiles,
            configuredAnalyzerInputSymbolsByUnit = boundarySymbolsByPath,
            effectiveBoundaryReferences = boundaryModuleReferences,
            displayBySymbol = displayBySymbol,
        )
        val requiredBySymbol = boundaryState.requiredBySymbol
        val allowedExternalSymbolCategories = boundaryState.allowedExternalSymbols
        val applicationBoundary = boundaryState.applicationBoundary
        // The symbols a replacement rule matched are added to the boundary names, so they receive
        // transform provenance even when calculateBoundary did not list them.
        val replacementSymbols = replacementsByTransform.values.flatten().toSet()
        val boundaryNames = applicationBoundary + replacementSymbols
        // Source-providing rules only match their replacement closure; all other rules match
        // boundary, replacement and module-defined symbols.
        val transformMatchSymbols = boundaryNames + boundaryModuleSymbols.defined
        // A symbol with no recorded kind never matches, because a null kind cannot equal the
        // rule's expected kind. Results are keyed by rule object and sorted so the provenance and
        // fingerprints below are stable.
        val matchedSymbols = configuredTransforms.rules.associateWith { transform ->
            val candidates = if (providesSource(transform)) {
                replacementsByTransform[transform].orEmpty()
            } else {
                transformMatchSymbols
            }
            candidates.filter { symbol ->
                symbolKinds[symbol] == expectedSymbolKind(transform) && matches(
                    rule = transform,
                    mangled = symbol,
                    demangled = displayBySymbol[symbol] ?: symbol,
                )
            }.sorted()
        }
        // Each rule gets one provenance record, including rules with zero matches; those become
        // the inactive transforms later.
        val discoveredProvenance = configuredTransforms.rules.map { transform ->
            val matches = matchedSymbols.getValue(transform).map { symbol ->
                SourceCodeAnalysisTransformMatch(
                    symbol = displayBySymbol[symbol] ?: symbol,
                    mangledSymbol = symbol.takeIf { it != (displayBySymbol[symbol] ?: symbol) },
                    ownerUnits = symbolOwners[symbol].orEmpty().sorted(),
                )
            }
            // Records are sorted by this identity, and the same identity is what
            // transformsBySymbol and the unit builders store.
            val identity = transformIdentity(transform)
            // Restores the mangled spelling for the fingerprint, because
            // SourceCodeAnalysisTransformMatch keeps only the demangled name in symbol when the
            // two differ.
            val mangledMatches = matches.map { match -> match.mangledSymbol ?: match.symbol }
            SourceCodeAnalysisTransformProvenance(
                identity = identity,
                kind = transform.kind,
                symbol = transform.symbol,
                mangledSymbol = transform.mangledSymbol,
                scope = transform.scope,
                owner = transform.owner,
                compileUnit = transform.provenanceCompileUnit(),
                setBy = transform.setBy,
                llvmDerivedBehavior = transform.llvmDerivedBehavior,
                confirmation = transform.confirmation,
                confirmationFingerprint = transform.confirmationFingerprint,
                bitcodeFingerprint = bitcodeTransformConfirmationFingerprint(
                    rule = transform,
                    matchedSymbols = mangledMatches,
                    ownerUnits = matches.flatMap { it.ownerUnits },
                ),
                ownerUnits = matches.flatMap { it.ownerUnits }.distinct().sorted(),
                matchedSymbols = matches,
            )
        }.sortedBy { it.identity }
        // Keyed by mangled name to line up with the mangled names in applicationBoundary. One
        // symbol matched by two rules lists both identities.
        val transformsBySymbol = mutableMapOf<String, MutableList<String>>()
        discoveredProvenance.forEach { transform ->
            transform.matchedSymbols.forEach { match ->
                val symbol = match.mangledSymbol ?: match.symbol
                transformsBySymbol.getOrPut(symbol) { mutableListOf() }.add(transform.identity)
            }
        }

        // These are the owners of matched symbols that the user did not already select. They are
        // proposed as additional P3 provenance units.
        val provenanceOwners = discoveredProvenance.flatMap { it.ownerUnits }
            .filterNot(finalRealPaths::contains)
            .distinct()
            .sorted()
        // For example, selected units [a.c] and provenance owners [b.c] give the closed selection
        // [a.c, b.c].
        val closedSelection = (finalRealPaths + provenanceOwners).distinct().sorted()
        // Patterns in the manual P3 list are dropped here instead of rejected, so they count as
        // neither addition nor omission.
        val manualP3ScopeUnits = normalizeConfiguredUnits(manualP3Units.get(), workspace)

        // Declaring source locations are read from the full ownership module, while callers of
        // boundary functions are read from the analyzer-input module below.
        val selectedDebugMetadata = LlvmFunctionDebugMetadata.index(selectedModuleText)
        val boundaryDebugMetadata = LlvmFunctionDebugMetadata.index(boundaryModuleText)
        // Only function symbols are analyzed, with an unknown kind treated as a function. The
        // boundary loop below reads the result with getValue, which throws if a requested function
        // is missing from it.
        val boundarySymbolBehaviors = LlvmFunctionBehaviorAnalyzer.analyzeAll(
            moduleText = selectedModuleText,
            symbols = applicationBoundary.mapNotNull { symbol ->
                if ((symbolKinds[symbol] ?: LlvmSymbolKind.FUNCTION) != LlvmSymbolKind.FUNCTION) return@mapNotNull null
                LlvmFunctionBehaviorRequest(
                    symbol = symbol,
                    conciseName = conciseFunctionName(displayBySymbol[symbol] ?: symbol),
                    displayName = displayBySymbol[symbol] ?: symbol,
                )
            },
            displayBySymbol = displayBySymbol,
        )
        // Builds one record per exact boundary symbol, with the demangled name as symbol.
        // Kind-dependent fields stay empty for globals.
        val boundary = applicationBoundary.map { symbol ->
            val display = displayBySymbol[symbol] ?: symbol
            SourceCodeAnalysisBoundarySymbol(
                symbol = display,
                mangledSymbol = symbol.takeIf { it != display },
                kind = when (symbolKinds[symbol] ?: LlvmSymbolKind.FUNCTION) {
                    LlvmSymbolKind.FUNCTION -> SourceCodeAnalysisBoundarySymbolKind.FUNCTION
                    LlvmSymbolKind.GLOBAL -> SourceCodeAnalysisBoundarySymbolKind.GLOBAL
                },
                requiredBySources = requiredBySymbol[symbol].orEmpty().sorted(),
                requiredByFunctions = if (
                    (symbolKinds[symbol] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION
                ) {
                    boundaryDebugMetadata.callers(symbol, displayBySymbol)
                } else {
                    emptyList()
                },
                ownerUnits = symbolOwners[symbol].orEmpty().sorted(),
                declaringRepo = workspaceRepoName.get().takeIf { symbolOwners[symbol].orEmpty().isNotEmpty() },
                declaringSources = if ((symbolKinds[symbol] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION) {
                    // Produces "file:line", such as "src/a.c:42", or just the logical file when
                    // the debug location has no line.
                    selectedDebugMetadata.sourceLocation(symbol)?.let { location ->
                        val file = logicalPath(location.file, workspace)
                        listOf(location.line?.let { "$file:$it" } ?: file)
                    }.orEmpty()
                } else {
                    emptyList()
                },
                transformIdentities = transformsBySymbol[symbol].orEmpty().distinct().sorted(),
                requiredTransformOwners = if (transformsBySymbol[symbol].isNullOrEmpty()) {
                    emptyList()
                } else {
                    symbolOwners[symbol].orEmpty().sorted()
                },
                functionBehavior = if (
                    (symbolKinds[symbol] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION
                ) {
                    boundarySymbolBehaviors.getValue(symbol)
                } else {
                    null
                },
            )
        }

        // Concise names are the demangled name up to the first '(' and are gathered from the
        // boundary functions. The inventory holds every function defined in the native universe.
        // Behaviours are keyed by mangled name, so boundary symbols without a separate
        // mangledSymbol add no behaviour entry.
        val genericOverloadConflicts = SourceCodeAnalysisOverloadConflictAnalyzer.findConflicts(
            conciseNames = boundary
                .filter { it.kind == SourceCodeAnalysisBoundarySymbolKind.FUNCTION }
                .mapTo(linkedSetOf()) { conciseFunctionName(it.symbol) },
            moduleText = selectedModuleText,
            displayBySymbol = displayBySymbol,
            inventory = symbolOwners.keys
                .filter { (symbolKinds[it] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION }
                .map { symbol ->
                    SourceCodeAnalysisFunctionInventoryEntry(
                        mangledSymbol = symbol,
                        symbol = displayBySymbol[symbol] ?: symbol,
                        ownerUnits = symbolOwners[symbol].orEmpty().sorted(),
                    )
                },
            behaviors = boundary.mapNotNull { symbol ->
                symbol.mangledSymbol?.let { mangled ->
                    symbol.functionBehavior?.let { behavior -> mangled to behavior }
                }
            }.toMap(),
        )
        // Every final selected unit gets the ACTIVITY reason. The lookup always succeeds, because
        // finalRealPaths holds only native paths.
        val selectedBuilders = linkedMapOf<String, UnitBuilder>()
        finalRealPaths.forEach { path ->
            nativeByPath[path]?.let { unit ->
                selectedBuilders.getOrPut(unit.path) { UnitBuilder(unit) }.reasons += SourceCodeAnalysisUnitReason.ACTIVITY
            }
        }
        // The resulting records carry effectiveTransforms, which, rather than the raw
        // transformIdentities, decide coverage below.
        val boundarySymbolsWithTransforms = boundary
            .applyNameWideOverloadConflicts(discoveredProvenance, genericOverloadConflicts)
            .sortedBy { it.symbol }
        // A unit can gain both ACTIVITY and TRANSFORM_OWNER reasons. Unselected owners get a new
        // builder here, so selectedUnits also includes provenance owners.
        discoveredProvenance.forEach { transform ->
            (transform.ownerUnits).forEach { path ->
                nativeByPath[path]?.let { unit ->
                    val builder = selectedBuilders.getOrPut(unit.path) { UnitBuilder(unit) }
                    builder.reasons += SourceCodeAnalysisUnitReason.TRANSFORM_OWNER
                    builder.transforms += transform.identity
                }
            }
        }

        // Symbols that no effective transform covers are split by ownership: those with a native
        // owner become external candidates, and those without any owner become unresolved.
        val uncovered = boundarySymbolsWithTransforms.filter { it.effectiveTransforms.isEmpty() }
        val externalCandidates = uncovered
            .filter { it.ownerUnits.isNotEmpty() }
            .map { SourceCodeAnalysisExternalCandidate(it.symbol, it.mangledSymbol, it.ownerUnits) }
        val unresolvedSymbols = uncovered
            .filter { it.ownerUnits.isEmpty() }
            .map { SourceCodeAnalysisUnresolvedSymbol(it.symbol, it.mangledSymbol, it.requiredBySources) }
        // These are the references that classifySymbol placed in a category. They are reported
        // with that category name and are kept out of the application boundary.
        val allowedExternalSymbols = allowedExternalSymbolCategories.map { (symbol, kind) ->
            val display = displayBySymbol[symbol] ?: symbol
            SourceCodeAnalysisAllowedExternalSymbol(display, symbol.takeIf { it != display }, kind)
        }.sortedBy { it.symbol }
        // Identities of rules that matched no symbol; writeEffectiveInputs leaves these same rules
        // out of the effective transforms.
        val inactiveTransforms = discoveredProvenance
            .filter { it.matchedSymbols.isEmpty() }
            .map { it.identity }
            .sorted()
        // Only custom units that the replacement closure included are listed. For example,
        // "src/main/resources/harness/main.c" is a HARNESS source through the startsWith check,
        // since it has no leading slash for "/harness/", while "stubs/io.c" is a MODEL_OR_STUB
        // source.
        val providedSources = boundaryUnits.filter { it.custom && it.path in includedFiles }.map {
            SourceCodeAnalysisCustomSource(
                it.path,
                if (it.path.contains("/harness/") || it.path.startsWith("src/main/resources/harness/")) {
                    "HARNESS"
                } else {
                    "MODEL_OR_STUB"
                },
            )
        }
        // mappingProblems is always empty here, because any problem would already have thrown.
        // selectedTargets is taken from all compile entries, not only the selected units.
        val manifest = SourceCodeAnalysisConfigurationManifest(
            schemaVersion = 2,
            targetConstraint = nativeTarget.get(),
            selectedTargets = compileEntries.mapNotNull { it.selectedTarget }.distinct().sorted(),
            nativeExtractionFingerprint = mapper.readTree(nativeActionFingerprintFile.get().asFile)
                .path("fingerprint").asText().ifBlank { "unavailable" },
            bitcodeInputFingerprint = "",
            selectedUnits = selectedBuilders.values.map { it.build() }.sortedBy { it.path },
            transformProvenance = discoveredProvenance,
            bitcodeTransformInventoryFingerprint = bitcodeTransformInventoryFingerprint(
                transforms = configuredTransforms.rules,
                discoveredMatches = discoveredProvenance.associate { transform ->
                    transform.identity to transform.matchedSymbols.map { match -> match.mangledSymbol ?: match.symbol }
                },
            ),
            providedSources = providedSources,
            unresolvedExternalCandidates = externalCandidates,
            unresolvedSymbols = unresolvedSymbols,
            allowedExternalSymbols = allowedExternalSymbols,
            mappingProblems = emptyList(),
            generatedBy = generatedBy.get(),
            originProposal = originProposal.get(),
        )
        // Mappings cover the whole native universe, so a consumer can resolve targets for units
        // outside the selection.
        val nativeUnitMappings = nativeUnits.map {
            SourceCodeAnalysisNativeUnit(it.path, it.target, it.selectedTarget, it.actionKey)
        }
        // The P3 differences are plain set differences. For example, closed {a, b} and manual {b,
        // c} give additions [a] and omissions [c].
        val proposal = SourceCodeAnalysisConfigurationProposal(
            manifest = manifest,
            nativeUnitMappings = nativeUnitMappings,
            unresolvedExternalCandidates = externalCandidates,
            unresolvedSymbols = unresolvedSymbols,
            allowedExternalSymbols = allowedExternalSymbols,
            mappingProblems = emptyList(),
            p3ScopeAdditions = (closedSelection.toSet() - manualP3ScopeUnits).sorted(),
            p3ScopeOmissions = (manualP3ScopeUnits - closedSelection.toSet()).sorted(),
            unresolvedP4Selections = emptyList(),
            ignoredP4Selections = emptyList(),
            selectedUnits = finalRealPaths,
            requiredBoundaryUnits = boundaryUnits.map { it.path },
            boundarySymbols = boundarySymbolsWithTransforms,
            transformOwnerUnits = provenanceOwners,
            inactiveTransforms = inactiveTransforms,
        )
        // The four writers are independent. The Markdown report only quotes the Kotlin proposal's
        // file name and does not read its contents.
        writeJson(proposal)
        writeBoundaryReport(
            proposal = proposal,
            providedReplacementCount = replacementSymbols.size,
        )
        writeKotlinProposal(proposal)
        writeEffectiveInputs(
            configured = configuredTransforms,
            matches = matchedSymbols,
            proposedP3 = closedSelection,
        )
        // Progress counts are logged after every output is written, so a failed write stops the
        // task before any count is logged.
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "full LLVM ownership inventory units: {}", nativeUnits.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "selected native compile units: {}", finalRealPaths.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "selected P5-provided sources: {}", providedSources.size)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "exact application boundary symbols: {}",
            boundarySymbolsWithTransforms.size,
        )
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "proposed provenance owner units: {}", provenanceOwners.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "uncovered owner-backed symbols: {}", externalCandidates.size)
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "unresolved symbols: {}", unresolvedSymbols.size)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "wrote {}",
            configuredAnalyzerInputReportFile.get().asFile.absolutePath,
        )
    }

    /**
     * Each call builds its own Jackson mapper. The label names the inventory in the error message
     * when the schema is not version 1 or there are no entries.
     */
    private fun readIndex(file: File, label: String): CompiledBitcodeIndexFile {
        val index = jacksonObjectMapper().readValue(file, CompiledBitcodeIndexFile::class.java)
        if (index.schemaVersion != 1 || index.entries.isEmpty()) throw GradleException("$label compiled-bitcode index is empty or unsupported: $file")
        return index
    }

    /**
     * A missing bitcode file fails before llvm-nm runs. Otherwise there are two separate runs, one
     * for defined and one for undefined names.
     */
    private fun loadUnitSymbols(file: File, label: String): SourceCodeAnalysisUnitSymbols {
        if (!file.isFile) throw GradleException("$label bitcode is missing: $file")
        return SourceCodeAnalysisUnitSymbols(
            defined = loadNmSymbols(file, defined=true),
            undefined = loadNmSymbols(file, defined=false),
        )
    }

    /**
     * Asks llvm-nm for bare symbol names only, so each output line is one name with no address or
     * type column.
     */
    private fun loadNmSymbols(file: File, defined: Boolean): Set<String> {
        val mode = if (defined) "--defined-only" else "--undefined-only"
        val result = execOperations.execAndCapture(
            listOf(
                nmBinary.get().resolveExecutable(),
                mode,
                "--just-symbol-name",
                file.absolutePath,
            ),
            null,
        )
        // Any non-zero exit aborts the task, and the trimmed tool output goes into the message.
        if (result.exitCode != 0) {
            throw GradleException("llvm-nm failed for ${file.absolutePath}: ${result.output.trim()}")
        }
        // Lines are trimmed and blanks dropped, and the result is a Set, so a name listed twice
        // counts once.
        return result.output.lineSequence().map(String::trim).filter { it.isNotEmpty() }.toSet()
    }

    /**
     * The JSON is written pretty-printed, and parent directories are created because the output
     * path may not exist yet.
     */
    private fun writeJson(proposal: SourceCodeAnalysisConfigurationProposal) {
        proposalFile.get().asFile.also {
            it.parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(it, proposal)
        }
    }

    private fun writeEffectiveInputs(configured: BitcodeTransformsConfig, matches: Map<BitcodeTransformRule, List<String>>, proposedP3: List<String>) {
        // Only rules that actually matched something stay effective.
        val effective = configured.copy(rules = configured.rules.filter { matches[it].orEmpty().isNotEmpty() })
        val mapper = jacksonObjectMapper()
        effectiveTransformsFile.get().asFile.also {
            it.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(it, effective)
        }
        // Only source-providing kinds name a file: REWRITE_FUNCTION_WITH_IMPLEMENTATION names a
        // replacement source and ADD_FUNCTION_IMPLEMENTATION names a source file. Blank paths are
        // dropped, and the list is deduplicated and sorted.
        effectiveAdditionalSourcesFile.get().asFile.also {
            it.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                it,
                effective.rules.mapNotNull { rule ->
                    when (rule.kind) {
                        BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION -> rule.replacementSource
                        BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> rule.sourceFile
                        else -> null
                    }
                }.filter(String::isNotBlank).distinct().sorted(),
            )
        }
        // Receives the closed P3 selection, so the file also lists provenance owners that were not
        // selected.
        effectiveProvenanceUnitsFile.get().asFile.also {
            it.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(it, proposedP3)
        }
    }

    /**
     * Builds the report entirely in memory and writes it once at the end. The P5 count is the
     * number of selected analysis sources minus the number of selected compile units.
     */
    private fun writeBoundaryReport(proposal: SourceCodeAnalysisConfigurationProposal, providedReplacementCount: Int) {
        val report = buildString {
            appendLine("# Source-code-analysis configuration proposal")
            appendLine()
            appendLine("This report is generated under `build/stig/`; `build.gradle.kts` remains the only persisted configuration.")
            appendLine()
            appendLine("- Full LLVM ownership inventory: ${proposal.nativeUniverse.size} native-target compile units")
            appendLine("- `softwareUnderAnalysis`: ${proposal.selectedAnalysisCompileUnits.size} resolved native-target compile units")
            appendLine("- P5-provided harness/model sources: ${proposal.selectedAnalysisSources.size - proposal.selectedAnalysisCompileUnits.size}")
            appendLine("- Exact application boundary: ${proposal.boundarySymbols.size} symbols")
            appendLine("- Symbols closed by configured replacement sources: $providedReplacementCount")
            appendLine("- Additional P3 provenance owners proposed: ${proposal.provenanceOwnerCompileUnits.size}")
            appendLine("- Uncovered owner-backed symbols: ${proposal.externalCandidates.size}")
            appendLine("- Unresolved application symbols: ${proposal.unresolvedSymbols.size}")
            appendLine()
            appendLine("## Exact boundary")
            appendLine()
            appendLine("| Symbol | Required by software under analysis/harness | Native owner | Current effective transform | Proposed P3 provenance owner |")
            appendLine("|---|---|---|---|---|")
            // Each cell escapes pipes and backticks, joins multiple values with <br> and shows a
            // placeholder when empty. A symbol without an effective transform shows "none — review
            // required".
            proposal.boundarySymbols.forEach { s ->
                append("| `${escapeTable(s.symbol)}` | ")
                append(s.requiredBySources.joinToString("<br>") { escapeTable(it) }.ifEmpty { "—" })
                append(" | ")
                append(s.ownerUnits.joinToString("<br>") { escapeTable(it) }.ifEmpty { "unresolved" })
                append(" | ")
                append(s.effectiveTransforms.joinToString("<br>") { escapeTable(it) }.ifEmpty { "none — review required" })
                append(" | ")
                append(s.proposedProvenanceOwnerUnits.joinToString("<br>") { escapeTable(it) }.ifEmpty { "none" })
                appendLine(" |")
            }
            appendLine()
            appendLine("## Resolved native-target analysis selection")
            appendLine()
            proposal.selectedAnalysisCompileUnits.forEach { appendLine("- `$it`") }
            appendLine()
            appendLine("## Stale activity transform activations")
            appendLine()
            appendLine("These registry definitions remain available, but this activity no longer needs their `use(...)` activation.")
            appendLine()
            if (proposal.staleTransformActivations.isEmpty()) appendLine("None.")
            else proposal.staleTransformActivations.forEach { appendLine("- `$it`") }
            appendLine()
            appendLine("See `${kotlinProposalFile.get().asFile.name}` for the derived P3 explanation and stale activations.")
        }
        // Parent directories are created first because the report may be the first file written
        // under its directory.
        configuredAnalyzerInputReportFile.get().asFile.also { it.parentFile.mkdirs(); it.writeText(report) }
    }

    /**
     * Every line written starts with //, so the output can be pasted into a build script without
     * changing its behaviour. The P3 list merges selected units and provenance owners, sorted and
     * deduplicated.
     */
    private fun writeKotlinProposal(proposal: SourceCodeAnalysisConfigurationProposal) {
        val repoName = workspaceRepoName.get()
        val text =
            buildString {
                appendLine("// Generated review proposal. Apply manually to build.gradle.kts; do not commit this build output.")
                appendLine("// P3 provenanceBuild is derived automatically as:")
                appendLine("// softwareUnderAnalysis + ownerCompileUnit of every active transform.")
                appendLine("// Do not configure provenanceBuild separately for initialized source-code analysis.")
                appendLine("// Current resolved P3 units (informational only):")
                (proposal.selectedAnalysisCompileUnits + proposal.provenanceOwnerCompileUnits).distinct().sorted().forEach { owner ->
                    appendLine("// - repos[\"${escapeKotlin(repoName)}\"] / \"${escapeKotlin(owner)}\"")
                }
                if (proposal.staleTransformActivations.isNotEmpty()) {
                    appendLine()
                    appendLine("// Stale activity use(...) activations; remove them with stigUpdateSourceCodeAnalysisConfiguration:")
                    proposal.staleTransformActivations.forEach { appendLine("// - $it") }
                }
            }
        val output = kotlinProposalFile.get().asFile
        output.parentFile.mkdirs()
        output.writeText(text)
    }

    /**
     * "ns::f(int)" becomes "ns::f", and a name without parentheses such as "main" is returned
     * unchanged. A display that starts with '(' would leave a blank prefix, so the whole display
     * is returned instead.
     */
    private fun conciseFunctionName(display: String): String {
        val parenthesized = display.substringBefore('(').trim()
        return parenthesized.ifBlank { display }
    }

    // An explicit mangled symbol must match exactly; otherwise the rule's symbol pattern is tried.
    private fun matches(rule: BitcodeTransformRule, mangled: String, demangled: String): Boolean =
        rule.mangledSymbol?.let { it == mangled }
            ?: (
                bitcodeTransformSymbolMatches(rule.symbol, mangled) ||
                    bitcodeTransformSymbolMatches(rule.symbol, demangled)
            )

    /**
     * Only the two global rewrite kinds expect a GLOBAL symbol; every other kind, including the
     * source-providing ones, expects a FUNCTION.
     */
    private fun expectedSymbolKind(rule: BitcodeTransformRule): LlvmSymbolKind =
        when (rule.kind) {
            BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO,
            BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN,
            -> LlvmSymbolKind.GLOBAL

            else -> LlvmSymbolKind.FUNCTION
        }

    /**
     * These are the same two kinds for which writeEffectiveInputs lists a source file, and only
     * these rules go to the replacement closure.
     */
    private fun providesSource(rule: BitcodeTransformRule): Boolean =
        rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION ||
            rule.kind == BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION

    private fun providedSource(rule: BitcodeTransformRule): String? =
        when (rule.kind) {
            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION -> rule.replacementSource
            BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> rule.sourceFile
            else -> null
        }

    /**
     * Delegates to analysisTransformIdentity, so the identities used here match those computed
     * elsewhere by that helper.
     */
    private fun transformIdentity(rule: BitcodeTransformRule): String = analysisTransformIdentity(rule)

    // Turns absolute workspace paths and execroot paths into workspace-relative paths.
    private fun logicalPath(raw: String, workspace: File): String {
        // A blank raw path yields the empty string, which every caller filters out as "no path".
        if (raw.isBlank()) return ""
        // Backslashes are normalized before comparing, so Windows-style paths can match the
        // forward-slash prefix.
        val path = raw.replace('\\', '/')
        val prefix = workspace.absolutePath.replace('\\', '/').trimEnd('/')
        // The workspace root itself has no relative path. Returning blank makes callers drop it
        // rather than select the whole workspace.
        if (path == prefix) return ""
        // For a workspace "/w/repo", "/w/repo/src/a.c" becomes "src/a.c". The trailing slash in
        // the check stops "/w/repo2/x.c" from matching.
        if (path.startsWith("$prefix/")) return path.removePrefix("$prefix/")
        // The marker uses the workspace directory's name, so "/cache/execroot/repo/src/a.c"
        // becomes "src/a.c" for a workspace named repo.
        val execrootMarker = "/execroot/${workspace.name}/"
        val markerIndex = path.indexOf(execrootMarker)
        if (markerIndex >= 0) {
            return path.substring(markerIndex + execrootMarker.length).removePrefix("./")
        }
        // Paths that match neither form are kept as given, except for a leading "./"; for example,
        // "./src/a.c" becomes "src/a.c".
        return path.removePrefix("./")
    }

    /**
     * Path.startsWith compares whole name components, so "/p/proj2/x.c" is not treated as being
     * under "/p/proj". Sources outside the project keep their absolute path.
     */
    private fun displayCustomPath(file: File, projectDir: File): String =
        if (file.toPath().startsWith(projectDir.toPath())) {
            projectDir.toPath().relativize(file.toPath()).toString().replace('\\', '/')
        } else {
            file.absolutePath.replace('\\', '/')
        }

    /**
     * Unlike the P4 selection, patterns here are skipped without an error, and blank and duplicate
     * entries collapse in the resulting set.
     */
    private fun normalizeConfiguredUnits(values: List<String>, workspace: File): Set<String> =
        values
            .filterNot(::isPatternSelection)
            .map { logicalPath(it, workspace) }
            .filter(String::isNotBlank)
            .toSet()

    private fun isPatternSelection(value: String): Boolean = value.startsWith("regex:") || value.any { it in "*?[{" }

    /**
     * Escaping pipes keeps a cell from splitting the Markdown table row, and escaping backticks
     * keeps the code span intact.
     */
    private fun escapeTable(value: String): String = value.replace("|", "\\|").replace("`", "\\`")

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
     * For example, a"b becomes a\"b inside the string literal.
     */
    private fun escapeKotlin(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

    private companion object {
        // Required symbols come from each included unit's nm-undefined list, while the boundary
        // itself comes from the module-level reference set. A per-unit reference that is not in
        // that set therefore has requiring sources but never appears in the boundary.
        fun calculateBoundary(
        includedBoundaryPaths: Set<String>,
        configuredAnalyzerInputSymbolsByUnit: Map<String, SourceCodeAnalysisUnitSymbols>,
        effectiveBoundaryReferences: Set<String>,
        displayBySymbol: Map<String, String>,
    ): BoundaryState {
        val includedSymbols =
            includedBoundaryPaths
                .mapNotNull(configuredAnalyzerInputSymbolsByUnit::get)
            val included = includedSymbols.flatMap(SourceCodeAnalysisUnitSymbols::defined).toSet()
            // Maps each undefined symbol to the included boundary paths that need it. Names
            // starting with "llvm." are skipped, since they are LLVM intrinsics rather than
            // application symbols.
            val required = linkedMapOf<String, MutableSet<String>>()
            includedBoundaryPaths.forEach { owner ->
                configuredAnalyzerInputSymbolsByUnit[owner]
                    ?.undefined
                    .orEmpty()
                    .filterNot { symbol -> symbol.startsWith("llvm.") }
                    .forEach { symbol -> required.getOrPut(symbol) { linkedSetOf() }.add(owner) }
            }
            val exactUndefined = effectiveBoundaryReferences
            // Each reference that classifySymbol puts in a category is kept with that category's
            // enum name. classifySymbol receives the mangled name only when it differs from the
            // display name.
            val categories =
                exactUndefined
                    .mapNotNull { mangled ->
                        val display = displayBySymbol[mangled] ?: mangled
                        classifySymbol(display, mangled.takeIf { it != display })?.let { mangled to it.name }
                    }
                    .toMap()
            // The application boundary is the reference set minus the classified names. For
            // example, if the references are {f, g} and only g has a category, the boundary is
            // {f}.
            return BoundaryState(
                required,
                categories,
                exactUndefined - categories.keys,
            )
        }

        fun describeProblem(problem: SourceCodeAnalysisConfigurationMappingProblem): String =
        "${problem.code}: ${problem.path.orEmpty()} — ${problem.details}"

    fun String.isUnclassified(displayBySymbol: Map<String, String>): Boolean =
        !startsWith("llvm.") &&
            classifySymbol((displayBySymbol[this] ?: this), takeIf { it != displayBySymbol[this] ?: this }) == null

    }



    /**
     * All keys and set members are mangled names. requiredBySymbol values are boundary paths, and
     * allowedExternalSymbols values are category names.
     */
    private data class BoundaryState(
        val requiredBySymbol: Map<String, Set<String>>,
        val allowedExternalSymbols: Map<String, String>,
        val applicationBoundary: Set<String>,
    )

    /**
     * path is the logical path for native units and the display path for custom sources.
     * alwaysIncluded marks the units that seed the replacement closure.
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
     * target and selectedTarget are never blank, because units lacking either are rejected during
     * mapping. actionKey may be null.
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
     * Collects reasons and transform identities for one unit across the ACTIVITY and
     * TRANSFORM_OWNER passes. The linked sets drop repeats, and build sorts both lists so the
     * manifest output is stable.
     */
    internal class UnitBuilder(private val unit: NativeUnit) {
        val reasons = linkedSetOf<SourceCodeAnalysisUnitReason>()
        val transforms = linkedSetOf<String>()

        fun build() = SourceCodeAnalysisConfigurationUnit(
            path = unit.path,
            target = unit.target,
            selectedTarget = unit.selectedTarget,
            actionKey = unit.actionKey,
            reasons = reasons.sortedBy { it.name },
            transforms = transforms.sorted(),
        )
    }

    private fun isMatchingSymbol(
        symbolKinds: Map<String, LlvmSymbolKind>,
        displayBySymbol: Map<String, String>,
        rule: BitcodeTransformRule,
        mangled: String,
    ): Boolean {
        return symbolKinds[mangled] == expectedSymbolKind(rule) &&
            matches(rule, mangled, displayBySymbol[mangled] ?: mangled)
    }

    // Maps a source-providing transform to the path of the boundary unit that compiled its replacement source.
    private fun resolveSourcePath(
        boundaryUnitBySource: Map<File, BoundaryUnit>,
        rule: BitcodeTransformRule,
    ): String {
        val source = File(requireNotNull(providedSource(rule)) { "Source-providing transform '${rule.symbol}' has no replacement source." }).canonicalFile
        return boundaryUnitBySource[source]?.path ?: throw GradleException(
            "Source-providing transform '${rule.symbol}' was activated at the boundary, but its source was not compiled by the boundary build: $source",
        )
    }

    private fun isNmSymbolLine(line: String): Boolean {
        return line.isNotBlank() && !line.startsWith("llvm-nm:")
    }

    private fun formatBoundaryReportCell(value: String): CharSequence {
        return "`${escapeTable(value)}`"
    }

}

