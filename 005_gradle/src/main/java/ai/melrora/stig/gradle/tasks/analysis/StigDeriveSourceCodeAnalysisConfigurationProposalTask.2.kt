package ai.melrora.stig.gradle.tasks.analysis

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
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Derives a source-code-analysis configuration proposal from the compile commands, the full LLVM
 * ownership index and the configured analyzer-input index. All mapping problems are gathered first
 * and raised together, before any bitcode is read.
 */
@CacheableTask
abstract class StigDeriveSourceCodeAnalysisConfigurationProposalTask : DefaultTask() {

    @TaskAction
    fun derive() {
        val mapper = jacksonObjectMapper()
        val workspace = File(workspaceRoot.get()).canonicalFile
        val projectDir = File(projectDirectory.get()).canonicalFile

        val compileEntries: List<CompileCommandEntry> =
            mapper.readValue(compileCommandsFile.get().asFile, object : TypeReference<List<CompileCommandEntry>>() {})
        val nativeIndex = fullLlvmOwnershipIndexFile.get().asFile.readIndex(
            "Full LLVM ownership",
        )
        val analyzerIndex = configuredAnalyzerInputIndexFile.get().asFile.readIndex(
            "Configured analyzer-input inventory",
        )
        val problems = mutableListOf<SourceCodeAnalysisConfigurationMappingProblem>()

        // Compile entries are grouped by workspace-relative path. An entry with a null file falls
        // under the logical path of an empty string.
        val compileIndex = compileEntries.groupBy { entry -> logicalPath(entry.file.orEmpty(), workspace) }
        // Index entries whose logical path is blank are dropped without a problem. When several
        // entries share a path, the first one is kept, and the units are then sorted by path.
        val nativeUnits = nativeIndex.entries.mapNotNull { entry ->
            val path = logicalPath(entry.sourceFile, workspace).takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val compilations = compileIndex[path].orEmpty()
            // A missing target falls back to the compile entries only when they agree on exactly
            // one distinct value. Zero values or conflicting values give null, which is reported
            // below.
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
            NativeUnit(
                path = path,
                sourceFile = entry.sourceFile,
                bitcodeFile = File(fullLlvmOwnershipBitcodeDirectory.get().asFile, entry.bitcodeFileName),
                target = target,
                selectedTarget = selectedTarget,
                actionKey = entry.actionKey ?: compilations.mapNotNull { it.actionKey }.firstOrNull(),
            )
        }.distinctBy { it.path }.sortedBy { it.path }
        val nativeByPath = nativeUnits.associateBy { it.path }

        val requestedP4Selections = manualP4Units.get()
        // Pattern selections fail the task immediately rather than being added to the collected
        // problems.
        val unsupportedPatterns = requestedP4Selections.filter(::isPatternSelection).sorted()
        if (unsupportedPatterns.isNotEmpty()) {
            throw GradleException(
                "stigDeriveSourceCodeAnalysisConfigurationProposal requires exact softwareUnderAnalysis include paths; " +
                    "patterns are not supported: $unsupportedPatterns",
            )
        }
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
        // At least one exact unit or target source tree is required. Otherwise the selection could
        // never be non-empty.
        if (requestedExactUnits.isEmpty() && requestedTargetTrees.isEmpty()) {
            throw GradleException(
                "stigDeriveSourceCodeAnalysisConfigurationProposal requires softwareUnderAnalysis include(...) " +
                    "or includeTargetSourceTree(...).",
            )
        }
        // Problems are only collected here, so a single failure can list every mapping problem at
        // once.
        requestedExactUnits.filterNot(nativeByPath::containsKey).forEach { requested ->
            problems += SourceCodeAnalysisConfigurationMappingProblem(
                code = "SELECTED_UNIT_NOT_IN_NATIVE_UNIVERSE",
                path = requested,
                message = "The exact softwareUnderAnalysis unit has no compiled owner in the full LLVM ownership inventory.",
            )
        }
        val customFiles = customSources.get().map { File(it).canonicalFile }.toSet()
        val p5Files = baseCustomSources.get().map { File(it).canonicalFile }.toSet()

        // Only analyzer-input sources that also have a native owner count as real units. Custom
        // sources never appear in this list.
        val analyzerRealPaths = analyzerIndex.entries.mapNotNull { entry ->
            logicalPath(entry.sourceFile, workspace).takeIf(nativeByPath::containsKey)
        }.distinct().sorted()
        // The final selection is analyzer-input units that are either requested exactly or lie
        // under a requested target source tree.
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
        // Every analyzer-input entry becomes a boundary unit. Native units keep their workspace
        // path, and other sources use a path relative to the project directory. Only native units
        // and base custom sources are always included. Other custom sources enter only through the
        // replacement closure.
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
            BoundaryUnit(
                path = if (nativeUnit) path else sourceFile.displayCustomPath(projectDir),
                sourceFile = sourceFile,
                bitcodeFile = File(configuredAnalyzerInputBitcodeDirectory.get().asFile, entry.bitcodeFileName),
                selectedNative = nativeUnit,
                alwaysIncluded = nativeUnit || sourceFile in p5Files,
                custom = custom,
            )
        }.distinctBy { it.path }.sortedBy { it.path }
        // Each problem is rendered as "code: path: message", with null parts skipped. Because any
        // problem throws here, the manifest and proposal below always carry an empty
        // mapping-problem list.
        if (problems.isNotEmpty()) {
            throw GradleException(
                "Cannot derive an authoritative source-code-analysis boundary:\n  ${problems.joinToString("\n  ") { problem ->
                    listOfNotNull(problem.code, problem.path, problem.message).joinToString(": ")
                }}",
            )
        }

        val selectedSymbolsByPath = nativeUnits.associate { unit ->
            unit.path to unit.bitcodeFile.loadUnitSymbols("Full LLVM ownership unit ${unit.path}")
        }
        val boundarySymbolsByPath = boundaryUnits.associate { unit ->
            unit.path to unit.bitcodeFile.loadUnitSymbols("Configured analyzer-input source ${unit.path}")
        }
        val boundaryModuleSymbols = configuredAnalyzerInputModuleBcFile.get().asFile
            .loadUnitSymbols("Configured analyzer-input inventory module")
        // Demangling runs once over every defined and undefined name from both unit sets. Lookups
        // elsewhere fall back to the mangled name when no display form exists.
        val allMangledSymbols = (selectedSymbolsByPath.values + boundarySymbolsByPath.values)
            .flatMap { it.defined + it.undefined }
            .distinct()
            .sorted()
        val displayBySymbol = execOperations.demangleSymbols(allMangledSymbols, cxxfiltBinary.get())
        // With map `+`, the analyzer-input module's kind wins when both modules know the same
        // symbol.
        val symbolKinds = loadLlvmSymbolKinds(fullLlvmOwnershipModuleLlFile.get().asFile) +
            loadLlvmSymbolKinds(configuredAnalyzerInputModuleLlFile.get().asFile)
        val selectedModuleText = fullLlvmOwnershipModuleLlFile.get().asFile.readText()
        val boundaryModuleText = configuredAnalyzerInputModuleLlFile.get().asFile.readText()
        val boundaryModuleReferences = execOperations.llvmReferencedUndefinedSymbols(
            configuredAnalyzerInputModuleBcFile.get().asFile,
            boundaryModuleSymbols.undefined,
            symbolKinds,
            temporaryDir.resolve("boundary-strip-dead-prototypes.bc"),
            optBinary.get(),
            nmBinary.get(),
        )
        // Owners come only from symbols defined in full-ownership units. A symbol defined in
        // several units records all of them in insertion order. A symbol with no owner ends up
        // unresolved.
        val symbolOwners = linkedMapOf<String, MutableSet<String>>()
        selectedSymbolsByPath.forEach { (path, symbols) ->
            symbols.defined.forEach { symbolOwners.getOrPut(it) { linkedSetOf() }.add(path) }
        }
        val configuredTransforms: BitcodeTransformsConfig =
            mapper.readValue(bitcodeTransformsJson.get(), BitcodeTransformsConfig::class.java)
        // Keyed by canonical file, so a rule's compile unit resolved against the project directory
        // finds the same unit.
        val unitByFile = boundaryUnits.associateBy { it.sourceFile.canonicalFile }
        val baseIncludedFiles = boundaryUnits.filter { it.alwaysIncluded }.mapTo(linkedSetOf()) { it.path }
        // The closure starts from the always-included paths. Source-providing rules can only add
        // sources whose symbol matches both the rule's pattern and its expected symbol kind.
        val replacementClosure = resolveReplacementSourceClosure(
            baseIncludedFiles = baseIncludedFiles,
            boundarySymbolsByPath = boundarySymbolsByPath,
            transforms = configuredTransforms.rules.filter { it.providesSource() },
            display = { displayBySymbol[it] ?: it },
            transformCandidates = { transform, symbol ->
                symbolKinds[symbol] == transform.expectedSymbolKind() && transform.matches(
                    symbol = symbol,
                    display = displayBySymbol[symbol] ?: symbol,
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
        val boundaryState = calculateBoundary(
            includedFiles = includedFiles,
            symbolsByPath = boundarySymbolsByPath,
            moduleReferences = boundaryModuleReferences,
            displayBySymbol = displayBySymbol,
        )
        val requiredBySymbol = boundaryState.requiredBySymbol
        val allowedExternalSymbolCategories = boundaryState.allowedExternalSymbols
        val applicationBoundary = boundaryState.applicationBoundary
        val replacementSymbols = replacementsByTransform.values.flatten().toSet()
        val boundaryNames = applicationBoundary + replacementSymbols
        // Source-providing rules only match their replacement closure; all other rules match
        // boundary, replacement and module-defined symbols.
        val transformMatchSymbols = boundaryNames + boundaryModuleSymbols.defined
        // Every rule gets an entry, even an empty one, so the `getValue` lookup below cannot fail.
        val matchedSymbols = configuredTransforms.rules.associateWith { transform ->
            val candidates = if (transform.providesSource()) {
                replacementsByTransform[transform].orEmpty()
            } else {
                transformMatchSymbols
            }
            candidates.filter { symbol ->
                symbolKinds[symbol] == transform.expectedSymbolKind() && transform.matches(
                    symbol = symbol,
                    display = displayBySymbol[symbol] ?: symbol,
                )
            }.sorted()
        }
        // Provenance is sorted by identity, so the identities recorded on units and symbols keep a
        // stable order.
        val discoveredProvenance = configuredTransforms.rules.map { transform ->
            val matches = matchedSymbols.getValue(transform).map { symbol ->
                SourceCodeAnalysisTransformMatch(
                    symbol = displayBySymbol[symbol] ?: symbol,
                    mangledSymbol = symbol.takeIf { it != (displayBySymbol[symbol] ?: symbol) },
                    ownerUnits = symbolOwners[symbol].orEmpty().sorted(),
                )
            }
            val identity = transformIdentity(transform)
            // `mangledSymbol` is set only when demangling changed the name, so `mangledSymbol ?:
            // symbol` always yields the mangled name used as a key elsewhere.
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
        // Keyed by mangled name, the same key the boundary symbols use when they look up their
        // transform identities.
        val transformsBySymbol = mutableMapOf<String, MutableList<String>>()
        discoveredProvenance.forEach { transform ->
            transform.matchedSymbols.forEach { match ->
                val symbol = match.mangledSymbol ?: match.symbol
                transformsBySymbol.getOrPut(symbol) { mutableListOf() }.add(transform.identity)
            }
        }

        // Owner units of matched transforms that lie outside the final selection. Adding them
        // closes the selection used for the P3 comparison.
        val provenanceOwners = discoveredProvenance.flatMap { it.ownerUnits }
            .filterNot(finalRealPaths::contains)
            .distinct()
            .sorted()
        val closedSelection = (finalRealPaths + provenanceOwners).distinct().sorted()
        // Normalized with the same workspace logic, so the set differences below compare like
        // paths.
        val manualP3ScopeUnits = normalizeConfiguredUnits(manualP3Units.get(), workspace)

        val selectedDebugMetadata = LlvmFunctionDebugMetadata.index(selectedModuleText)
        val boundaryDebugMetadata = LlvmFunctionDebugMetadata.index(boundaryModuleText)
        // Behavior is derived from the full-ownership module text. Only boundary functions are
        // analyzed, and a symbol of unknown kind is treated as a function throughout.
        val boundarySymbolBehaviors = LlvmFunctionBehaviorAnalyzer.analyzeAll(
            moduleText = selectedModuleText,
            symbols = applicationBoundary.mapNotNull { symbol ->
                if ((symbolKinds[symbol] ?: LlvmSymbolKind.FUNCTION) != LlvmSymbolKind.FUNCTION) return@mapNotNull null
                LlvmFunctionBehaviorRequest(
                    symbol = symbol,
                    conciseName = (displayBySymbol[symbol] ?: symbol).conciseFunctionName(),
                    displayName = displayBySymbol[symbol] ?: symbol,
                )
            },
            displayBySymbol = displayBySymbol,
        )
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
                    // Callers are taken from the analyzer-input module's debug metadata, whereas
                    // declaring sources come from the full-ownership module.
                    boundaryDebugMetadata.callers(symbol, displayBySymbol)
                } else {
                    emptyList()
                },
                ownerUnits = symbolOwners[symbol].orEmpty().sorted(),
                declaringRepo = workspaceRepoName.get().takeIf { symbolOwners[symbol].orEmpty().isNotEmpty() },
                declaringSources = if ((symbolKinds[symbol] ?: LlvmSymbolKind.FUNCTION) == LlvmSymbolKind.FUNCTION) {
                    selectedDebugMetadata.sourceLocation(symbol)?.let { location ->
                        val file = logicalPath(location.file, workspace)
                        // Gives "file:line" when debug info has a line, else just the
                        // workspace-relative file, e.g. "src/a.c:42" or "src/a.c".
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
                    // `getValue` throws if the analyzer returned nothing for a function that was
                    // requested above.
                    boundarySymbolBehaviors.getValue(symbol)
                } else {
                    null
                },
            )
        }

        // Behaviors are keyed by mangled name, so symbols whose demangled form equals the mangled
        // one have a null `mangledSymbol` and contribute no behavior here.
        val genericOverloadConflicts = SourceCodeAnalysisOverloadConflictAnalyzer.findConflicts(
            conciseNames = boundary
                .filter { it.kind == SourceCodeAnalysisBoundarySymbolKind.FUNCTION }
                .mapTo(linkedSetOf()) { it.symbol.conciseFunctionName() },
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
        // Units selected for activity are registered first, then transform owners join them or add
        // new builders. The built list is sorted by path regardless.
        val selectedBuilders = linkedMapOf<String, UnitBuilder>()
        finalRealPaths.forEach { path ->
            nativeByPath[path]?.let { unit ->
                selectedBuilders.getOrPut(unit.path) { UnitBuilder(unit) }.reasons += SourceCodeAnalysisUnitReason.ACTIVITY
            }
        }
        // Name-wide overload conflicts are applied before coverage is checked, so they affect
        // which symbols count as uncovered.
        val boundarySymbolsWithTransforms = boundary
            .applyNameWideOverloadConflicts(discoveredProvenance, genericOverloadConflicts)
            .sortedBy { it.symbol }
        discoveredProvenance.forEach { transform ->
            (transform.ownerUnits).forEach { path ->
                nativeByPath[path]?.let { unit ->
                    val builder = selectedBuilders.getOrPut(unit.path) { UnitBuilder(unit) }
                    builder.reasons += SourceCodeAnalysisUnitReason.TRANSFORM_OWNER
                    builder.transforms += transform.identity
                }
            }
        }

        // Uncovered symbols split by ownership. Those with an owner unit become external
        // candidates, and those with none become unresolved symbols.
        val uncovered = boundarySymbolsWithTransforms.filter { it.effectiveTransforms.isEmpty() }
        val externalCandidates = uncovered
            .filter { it.ownerUnits.isNotEmpty() }
            .map { SourceCodeAnalysisExternalCandidate(it.symbol, it.mangledSymbol, it.ownerUnits) }
        val unresolvedSymbols = uncovered
            .filter { it.ownerUnits.isEmpty() }
            .map { SourceCodeAnalysisUnresolvedSymbol(it.symbol, it.mangledSymbol, it.requiredBySources) }
        val allowedExternalSymbols = allowedExternalSymbolCategories.map { (symbol, kind) ->
            val display = displayBySymbol[symbol] ?: symbol
            SourceCodeAnalysisAllowedExternalSymbol(display, symbol.takeIf { it != display }, kind)
        }.sortedBy { it.symbol }
        // Rules that matched no symbol, reported so they can be reviewed or removed.
        val inactiveTransforms = discoveredProvenance
            .filter { it.matchedSymbols.isEmpty() }
            .map { it.identity }
            .sorted()
        // Only custom sources that actually entered the included closure are reported. Any path
        // containing "/harness/" is classed HARNESS, e.g. "tests/harness/main.c". Everything else
        // is MODEL_OR_STUB.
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
        // A missing or blank "fingerprint" field gives "unavailable", because `path` yields a node
        // whose text is empty.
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
        val nativeUnitMappings = nativeUnits.map {
            SourceCodeAnalysisNativeUnit(it.path, it.target, it.selectedTarget, it.actionKey)
        }
        // P3 additions are closed-selection units absent from the manual P3 scope, and omissions
        // are the reverse. For example, a closed selection of {a, b} against a manual scope of {b,
        // c} gives additions [a] and omissions [c].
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
        writeJson(proposal)
        writeBoundaryReport(
            proposal = proposal,
            p3OnlyReplacementSourceCount = replacementSymbols.size,
        )
        writeKotlinProposal(proposal)
        writeEffectiveInputs(
            config = configuredTransforms,
            matches = matchedSymbols,
            proposedP3 = closedSelection,
        )
        // Counts are logged only after every output has been written.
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

}
