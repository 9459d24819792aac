package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.ASILPalette
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    /**
     * OUTSIDE_DEFAULT_NAMESPACE needs at least one configured default namespace. Without one, a
     * lifecycle message is logged for each sink.
     */
    enum class FullGraphSimplifyMode {
        NONE,
        ALL,
        OUTSIDE_DEFAULT_NAMESPACE
    }

    enum class IndirectDispatchResolutionMode {
        STRICT,
        SLOT_SIGNATURE_FALLBACK
    }

    // Converts one sink's phasar raw output into summarized and detailed control-flow or data-flow dot and text files.
    private fun convertOneSink(
        sinkOutputDir: File,
        cfgFile: File,
        rawFile: File,
        runPlanEntryPoints: Set<String>,
        cxxfiltExe: String,
        paletteStyle: ASILPalette.Style,
        controlFlowEntryPointAsil: FullGraphAsil,
        includeControlFlowInFullGraph: Boolean,
        controlFlowOnly: Boolean,
        vtableDispatchIndex: VtableDispatchIndex,
        indirectDispatchMode: IndirectDispatchResolutionMode
    ): ConversionResult {
        // The directory must exist before the early return, which may write placeholder text into
        // it.
        sinkOutputDir.mkdirs()
        // The same four file names are used in both modes, differing only by this prefix.
        // Switching modes therefore leaves the other mode's files untouched.
        val controlFlowPrefix = if (controlFlowOnly) "control_flow" else "data_flow"
        val reducedDotFile = sinkOutputDir.resolve("${controlFlowPrefix}_summarized.dot")
        val reducedTxtFile = sinkOutputDir.resolve("${controlFlowPrefix}_summarized.txt")
        val fullDotFile = sinkOutputDir.resolve("${controlFlowPrefix}_detailed.dot")
        val fullTxtFile = sinkOutputDir.resolve("${controlFlowPrefix}_detailed.txt")
        val taintConfig = parseTaintConfig(cfgFile)
        val configuredEntryPoints = linkedSetOf<String>()
        // Both source and sink lists must be non-empty. If either is empty, no graph is parsed and
        // all counts are returned as zero. A placeholder text is written only when its graph kind
        // and evidence text are both enabled.
        val hasTaintEndpoints = taintConfig.sourceFunctions.isNotEmpty() && taintConfig.sinkFunctions.isNotEmpty()
        if (!hasTaintEndpoints) {
            if (enableReducedDataFlowGraph.get()) {
                if (writeEvidenceText.get()) {
                    reducedTxtFile.writeText("No sources or sinks found in config; reduced taint flow not computed.\n")
                } else {
                    deleteIfExists(reducedTxtFile)
                }
            } else {
                deleteIfExists(reducedTxtFile)
            }
            if (enableFullDataFlowGraph.get()) {
                if (writeEvidenceText.get()) {
                    fullTxtFile.writeText("No sources or sinks found in config; full taint flow not computed.\n")
                } else {
                    deleteIfExists(fullTxtFile)
                }
            } else {
                deleteIfExists(fullTxtFile)
            }
            // Dot files are always removed on this early return, so graphs from a previous run
            // never sit beside the placeholder text.
            deleteIfExists(reducedDotFile)
            deleteIfExists(fullDotFile)
            return ConversionResult(
                reducedEdgeCount = 0,
                fullNodeCount = 0,
                fullEdgeCount = 0
            )
        }
        val rawLines = rawFile.readLines()
        val sectionFunctions = parseRawSectionFunctions(rawLines)
        // Run-plan symbols are normalized, and names that become blank are dropped.
        configuredEntryPoints.addAll(runPlanEntryPoints.map { normalizeLlSymbol(it) }.filter { it.isNotBlank() })
        // Without run-plan entry points, fall back to the first section function that is neither a source nor a sink,
        // then to the first section function at all.
        if (configuredEntryPoints.isEmpty()) {
            // A neutral function is preferred as the entry point, so that a source or sink is not
            // picked as the root.
            sectionFunctions.firstOrNull { candidate ->
                candidate !in taintConfig.sourceFunctions && candidate !in taintConfig.sinkFunctions
            }?.let { configuredEntryPoints.add(it) }
            if (configuredEntryPoints.isEmpty()) {
                // An empty raw file leaves no entry point at all.
                sectionFunctions.firstOrNull()?.let { configuredEntryPoints.add(it) }
            }
        }
        // The graph is parsed once and shared by every branch below. It is null only when both
        // reduced and full graphs are disabled.
        val parsedFullGraph =
            if (!enableReducedDataFlowGraph.get() && !enableFullDataFlowGraph.get()) {
                null
            } else {
                parseFullGraph(
                    rawLines = rawLines,
                    taintConfig = taintConfig,
                    cxxfiltExe = cxxfiltExe,
                    vtableDispatchIndex = vtableDispatchIndex,
                    indirectDispatchMode = indirectDispatchMode
                )
            }

        var generatedReducedEdges = 0
        if (!enableReducedDataFlowGraph.get()) {
            deleteIfExists(reducedDotFile)
            deleteIfExists(reducedTxtFile)
        }

        var generatedFullNodes = 0
        var generatedFullEdges = 0

        // Control-flow mode runs only with the full graph enabled. With control-flow on and the
        // full graph off, the branch below returns zero counts even if the reduced graph is
        // enabled.
        if (enableFullDataFlowGraph.get() && controlFlowOnly) {
            val fullGraph = parsedFullGraph ?: parseFullGraph(
                rawLines = rawLines,
                taintConfig = taintConfig,
                cxxfiltExe = cxxfiltExe,
                vtableDispatchIndex = vtableDispatchIndex,
                indirectDispatchMode = indirectDispatchMode
            )
            val allFunctionNames = linkedSetOf<String>().apply {
                fullGraph.nodesById.values.forEach { node ->
                    add(node.function)
                    node.callee?.let { add(it) }
                }
                addAll(taintConfig.sourceFunctions)
                addAll(taintConfig.sinkFunctions)
            }
            // The label map covers every node function, every callee and every configured source
            // and sink, so label lookups for any of these names find an entry. Without demangling,
            // each name maps to itself.
            val functionLabels = if (demangle.get()) demangleNames(allFunctionNames, cxxfiltExe) else allFunctionNames.associateWith { it }
            val deterministicEntryPoints = configuredEntryPoints
            val requiredSourceFunctions = linkedSetOf<String>()
            // The control flow is anchored on the source functions that actually reach a sink in
            // the derived reduced edges (edge.first). Only when no such edge exists does it fall
            // back to every configured source.
            val derivedReducedEdges = deriveReducedEdgesFromGraph(fullGraph)
            if (derivedReducedEdges.isNotEmpty()) {
                requiredSourceFunctions.addAll(derivedReducedEdges.map { edge -> edge.first })
            } else {
                requiredSourceFunctions.addAll(taintConfig.sourceFunctions)
            }
            val functionGraph = buildFunctionControlFlowGraph(
                fullGraph = fullGraph,
                taintConfig = taintConfig,
                requiredSourceFunctions = requiredSourceFunctions,
                deterministicEntryPoints = deterministicEntryPoints,
                hasRunPlan = runPlanEntryPoints.isNotEmpty(),
                includeAllEntryPoints = false
            )
            runPostconditionChecksForControlFlowOutput(
                functionGraph = functionGraph,
                callEdges = fullGraph.functionCallEdges,
                runPlanEntryPointSet = runPlanEntryPoints.map { normalizeLlSymbol(it) }.toSet(),
                hasRunPlan = runPlanEntryPoints.isNotEmpty()
            )
            // These counts are function-level nodes and edges of the control-flow graph, not raw
            // phasar nodes.
            generatedFullNodes = functionGraph.functions.size
            generatedFullEdges = functionGraph.edges.size

            if (writeEvidenceText.get()) {
                fullTxtFile.writeText(buildFunctionControlFlowEvidence(functionGraph, functionLabels, taintConfig))
            } else {
                deleteIfExists(fullTxtFile)
            }
            // An empty graph deletes its dot file instead of writing an empty one, so no stale
            // file remains. tred runs only on a file that was just written.
            if (functionGraph.functions.isNotEmpty()) {
                fullDotFile.writeText(
                    buildFunctionControlFlowDot(
                        graph = functionGraph,
                        functionLabels = functionLabels,
                        taintConfig = taintConfig,
                        asilColoringEnabled = enableAsilColoring.get(),
                        paletteStyle = paletteStyle,
                        controlFlowEntryPointAsil = controlFlowEntryPointAsil,
                        activityName = activityName.get()
                    )
                )
                maybeApplyTredToDetailedDot(fullDotFile)
            } else {
                deleteIfExists(fullDotFile)
            }

            if (enableReducedDataFlowGraph.get()) {
                // The summary is derived from the function graph, not from the raw parse, so it
                // inherits the same entry points and required sources.
                val reducedFunctionGraph = buildFunctionControlFlowSummaryGraph(functionGraph)
                generatedReducedEdges = reducedFunctionGraph.edges.size
                if (writeEvidenceText.get()) {
                    reducedTxtFile.writeText(buildFunctionControlFlowSummaryEvidence(reducedFunctionGraph, functionLabels, taintConfig))
                } else {
                    deleteIfExists(reducedTxtFile)
                }
                if (reducedFunctionGraph.functions.isNotEmpty()) {
                    // The summary dot omits activityName, which only the detailed dot receives.
                    reducedDotFile.writeText(
                        buildFunctionControlFlowDot(
                            graph = reducedFunctionGraph,
                            functionLabels = functionLabels,
                            taintConfig = taintConfig,
                            asilColoringEnabled = enableAsilColoring.get(),
                            paletteStyle = paletteStyle,
                            controlFlowEntryPointAsil = controlFlowEntryPointAsil
                        )
                    )
                } else {
                    deleteIfExists(reducedDotFile)
                }
            } else {
                deleteIfExists(reducedDotFile)
                deleteIfExists(reducedTxtFile)
            }

            // Control-flow output has no sidecar and may have an empty summary. Both data-flow
            // paths pass a sidecar and require a non-empty summary.
            runPostconditionsForConvertedSink(
                sinkOutputDir = sinkOutputDir,
                cfgFile = cfgFile,
                rawFile = rawFile,
                fullDotFile = fullDotFile,
                reducedDotFile = reducedDotFile,
                summarySidecarFile = null,
                taintConfig = taintConfig,
                functionLabels = functionLabels,
                runPlanEntryPoints = runPlanEntryPoints,
                allowEmptySummary = true
            )

            return ConversionResult(
                reducedEdgeCount = generatedReducedEdges,
                fullNodeCount = generatedFullNodes,
                fullEdgeCount = generatedFullEdges
            )
        }

        // From here on the detailed outputs are never written, and the full node and edge counts
        // stay 0. The reduced graph is still derived from the prepared detailed graph.
        if (!enableFullDataFlowGraph.get()) {
            deleteIfExists(fullDotFile)
            deleteIfExists(fullTxtFile)
            // Control-flow mode has no reduced-only path, because its summary is built from the
            // function graph above.
            if (!enableReducedDataFlowGraph.get() || controlFlowOnly) {
                return ConversionResult(
                    reducedEdgeCount = 0,
                    fullNodeCount = 0,
                    fullEdgeCount = 0
                )
            }
            val fullGraph = parsedFullGraph ?: parseFullGraph(
                rawLines = rawLines,
                taintConfig = taintConfig,
                cxxfiltExe = cxxfiltExe,
                vtableDispatchIndex = vtableDispatchIndex,
                indirectDispatchMode = indirectDispatchMode
            )
            val allFunctionNames = linkedSetOf<String>().apply {
                fullGraph.nodesById.values.forEach { node ->
                    add(node.function)
                    node.callee?.let { add(it) }
                }
                addAll(taintConfig.sourceFunctions)
                addAll(taintConfig.sinkFunctions)
            }
            val functionLabels = if (demangle.get()) demangleNames(allFunctionNames, cxxfiltExe) else allFunctionNames.associateWith { it }
            val simplifyMode = simplifyFullGraphMode.get()
            val defaultNamespaces = configuredDefaultNamespaces()
            // This only logs the condition. The mode and the empty namespace set are still passed
            // to prepareDataFlowGraphForOutput unchanged.
            if (simplifyMode == FullGraphSimplifyMode.OUTSIDE_DEFAULT_NAMESPACE && defaultNamespaces.isEmpty()) {
                logger.lifecycle(
                    "stigConvertPhasarRawToDot: simplify mode '{}' requires default namespace; simplification disabled for sink '{}'",
                    simplifyMode,
                    sinkOutputDir.name
                )
            }
            val outputGraph = prepareDataFlowGraphForOutput(
                fullGraph = fullGraph,
                taintConfig = taintConfig,
                includeControlFlowInFullGraph = includeControlFlowInFullGraph,
                sinkName = sinkOutputDir.name,
                mode = simplifyMode,
                defaultNamespaces = defaultNamespaces,
                functionLabels = functionLabels
            )
            // The reduced edges come from the prepared graph, so any simplification applied above
            // also shapes the reduced output.
            generatedReducedEdges = writeReducedArtifactsFromDetailedGraph(
                outputGraph = outputGraph,
                taintConfig = taintConfig,
                cxxfiltExe = cxxfiltExe,
                reducedDotFile = reducedDotFile,
                reducedTxtFile = reducedTxtFile,
                paletteStyle = paletteStyle
            )
            // The sidecar sits next to the detailed dot path and is written even though the
            // detailed dot was just deleted.
            val summarySidecarFile = fullDotFile.resolveSibling("raw-endpoint-edges.json")
            writeRawEndpointEdgesSidecar(
                graph = outputGraph,
                taintConfig = taintConfig,
                outputFile = summarySidecarFile
            )
            runPostconditionsForConvertedSink(
                sinkOutputDir = sinkOutputDir,
                cfgFile = cfgFile,
                rawFile = rawFile,
                fullDotFile = fullDotFile,
                reducedDotFile = reducedDotFile,
                summarySidecarFile = summarySidecarFile,
                taintConfig = taintConfig,
                functionLabels = functionLabels,
                runPlanEntryPoints = runPlanEntryPoints,
                allowEmptySummary = false
            )
            return ConversionResult(
                reducedEdgeCount = generatedReducedEdges,
                fullNodeCount = generatedFullNodes,
                fullEdgeCount = generatedFullEdges
            )
        }

        val fullGraph = parsedFullGraph ?: parseFullGraph(
            rawLines = rawLines,
            taintConfig = taintConfig,
            cxxfiltExe = cxxfiltExe,
            vtableDispatchIndex = vtableDispatchIndex,
            indirectDispatchMode = indirectDispatchMode
        )
        val allFunctionNames = linkedSetOf<String>().apply {
            fullGraph.nodesById.values.forEach { node ->
                add(node.function)
                node.callee?.let { add(it) }
            }
            addAll(taintConfig.sourceFunctions)
            addAll(taintConfig.sinkFunctions)
        }
        val functionLabels = if (demangle.get()) demangleNames(allFunctionNames, cxxfiltExe) else allFunctionNames.associateWith { it }
        val simplifyMode = simplifyFullGraphMode.get()
        val defaultNamespaces = configuredDefaultNamespaces()
        if (simplifyMode == FullGraphSimplifyMode.OUTSIDE_DEFAULT_NAMESPACE && defaultNamespaces.isEmpty()) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: simplify mode '{}' requires default namespace; simplification disabled for sink '{}'",
                simplifyMode,
                sinkOutputDir.name
            )
        }
        val outputGraph = prepareDataFlowGraphForOutput(
            fullGraph = fullGraph,
            taintConfig = taintConfig,
            includeControlFlowInFullGraph = includeControlFlowInFullGraph,
            sinkName = sinkOutputDir.name,
            mode = simplifyMode,
            defaultNamespaces = defaultNamespaces,
            functionLabels = functionLabels
        )
        // The counts are taken after prepareDataFlowGraphForOutput, so they describe the
        // simplified graph, not the raw parse.
        generatedFullNodes = outputGraph.nodesById.size
        generatedFullEdges = outputGraph.edges.size

        if (writeEvidenceText.get()) {
            fullTxtFile.writeText(buildFullEvidence(outputGraph, functionLabels, taintConfig))
        } else {
            deleteIfExists(fullTxtFile)
        }
        if (outputGraph.nodesById.isNotEmpty()) {
            fullDotFile.writeText(
                buildFullDot(
                    graph = outputGraph,
                    functionLabels = functionLabels,
                    taintConfig = taintConfig,
                    asilColoringEnabled = enableAsilColoring.get(),
                    paletteStyle = paletteStyle,
                    highlightInterferenceSinkFill = highlightInterferenceSinkFill.get(),
                    activityName = activityName.get()
                )
            )
            maybeApplyTredToDetailedDot(fullDotFile)
        } else {
            deleteIfExists(fullDotFile)
        }

        if (enableReducedDataFlowGraph.get()) {
            generatedReducedEdges = writeReducedArtifactsFromDetailedGraph(
                outputGraph = outputGraph,
                taintConfig = taintConfig,
                cxxfiltExe = cxxfiltExe,
                reducedDotFile = reducedDotFile,
                reducedTxtFile = reducedTxtFile,
                paletteStyle = paletteStyle
            )
        } else {
            deleteIfExists(reducedDotFile)
            deleteIfExists(reducedTxtFile)
        }

        val summarySidecarFile = fullDotFile.resolveSibling("raw-endpoint-edges.json")
        writeRawEndpointEdgesSidecar(
            graph = outputGraph,
            taintConfig = taintConfig,
            outputFile = summarySidecarFile
        )
        // Postconditions run last because they check the files already written or deleted above.
        runPostconditionsForConvertedSink(
            sinkOutputDir = sinkOutputDir,
            cfgFile = cfgFile,
            rawFile = rawFile,
            fullDotFile = fullDotFile,
            reducedDotFile = reducedDotFile,
            summarySidecarFile = summarySidecarFile,
            taintConfig = taintConfig,
            functionLabels = functionLabels,
            runPlanEntryPoints = runPlanEntryPoints,
            allowEmptySummary = false
        )
        return ConversionResult(
            reducedEdgeCount = generatedReducedEdges,
            fullNodeCount = generatedFullNodes,
            fullEdgeCount = generatedFullEdges
        )
    }
}
