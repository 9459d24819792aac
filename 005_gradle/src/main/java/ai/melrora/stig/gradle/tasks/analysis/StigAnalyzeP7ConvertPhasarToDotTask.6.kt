package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask
import java.io.File

/**
 * Convert a PhASAR raw JSON output to Graphviz DOT files.
 */
@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

  enum class FullGraphSimplifyMode {
    NONE,
    ALL,
    OUTSIDE_DEFAULT_NAMESPACE,
  }

  /**
   * Writes the source/sink node ids and the edges entering sources or leaving sinks
   * as pretty-printed JSON. Deletes the file when the graph has no endpoints.
   */
  private fun writeRawEndpointEdgesSidecar(graph: FullGraph, cfg: TaintConfig, sidecarFile: File) {
    // Without endpoints the sidecar is removed rather than written empty, so no file from an
    // earlier run is left behind.
    if (graph.sourceNodeIds.isEmpty() && graph.sinkNodeIds.isEmpty()) {
      deleteIfExists(sidecarFile)
      return
    }

    // These ids come from matching each node's function against the config, independent of
    // sourceNodeIds.
    val sourceLeafCtxNodeIds = graph.nodesById.values
      .filter { isSourceLeafFunction(cfg, it.function) }
      .mapTo(mutableSetOf()) { it.id }
    val sinkLeafCtxNodeIds = graph.nodesById.values
      .filter { isSinkLeafFunction(cfg, it.function) }
      .mapTo(mutableSetOf()) { it.id }

    // Edges are (from, to) pairs, so second is the target and first the origin.
    val incomingIntoSources = graph.edges.filter { edge ->
      graph.sourceNodeIds.contains(edge.second)
    }
    val outgoingFromSinks = graph.edges.filter { edge ->
      graph.sinkNodeIds.contains(edge.first)
    }

    val mapper = jacksonObjectMapper()
    val payload = mapOf(
      "sourceIds" to graph.sourceNodeIds.toList(),
      "sinkIds" to graph.sinkNodeIds.toList(),
      "sourceLeafCtxNodeIds" to sourceLeafCtxNodeIds.toList(),
      "sinkLeafCtxNodeIds" to sinkLeafCtxNodeIds.toList(),
      "incomingIntoSources" to incomingIntoSources.map { (from, to) -> listOf(from, to) },
      "outgoingFromSinks" to outgoingFromSinks.map { (from, to) -> listOf(from, to) },
    )
    sidecarFile.writeText(
      mapper.writerWithDefaultPrettyPrinter().writeValueAsString(payload),
    )
  }

  /**
   * Checks the files produced for one converted sink against all postcondition rules.
   * Any violation throws GradleException.
   */
  private fun runPostconditionsForConvertedSink(
    sinkOutputDir: File,
    cfgFile: File,
    rawFile: File,
    detailedDotFile: File,
    summarizedDotFile: File,
    rawEndpointEdgesSidecar: File?,
    taintConfig: TaintConfig,
    nameLabels: Map<String, String>,
    runPlanEntryPoints: Set<String>,
    controlFlowOnly: Boolean,
  ) {
    // Postconditions only run when both source and sink lists are configured; otherwise the sink
    // is accepted without any checks.
    if (taintConfig.sourceFunctions.isEmpty() || taintConfig.sinkFunctions.isEmpty()) {
      // Nothing to check without configured sources and sinks.
      return
    }
    val expectedSourceLabels = taintConfig.sourceFunctions.mapTo(mutableSetOf()) { symbol ->
      formatEndpointLabel(symbol, nameLabels, taintConfig, "Source")
    }
    val expectedSinkLabels = taintConfig.sinkFunctions.mapTo(mutableSetOf()) { symbol ->
      formatEndpointLabel(symbol, nameLabels, taintConfig, "Sink")
    }
    // The report is expected next to the raw JSON. Each optional input is passed as null when its
    // file is missing, so the rules see absence rather than a path to nothing.
    val reportFile = rawFile.resolveSibling("psr-report.txt")
    val inputs = StigAnalysisPostconditions.Inputs(
      phasarOutputDir = sinkOutputDir,
      cfgJson = cfgFile,
      rawJson = rawFile.takeIf { it.exists() },
      psrReport = reportFile.takeIf { it.exists() },
      detailedDot = detailedDotFile.takeIf { it.exists() },
      summarizedDot = summarizedDotFile.takeIf { it.exists() },
      sidecar = rawEndpointEdgesSidecar?.takeIf { it.exists() },
      expectedSources = taintConfig.sourceFunctions,
      expectedSinks = taintConfig.sinkFunctions,
      expectedSourceLabels = expectedSourceLabels,
      expectedSinkLabels = expectedSinkLabels,
      entryPoints = runPlanEntryPoints.mapTo(mutableSetOf()) { normalizeLlSymbol(it) },
      depthMode = derivePostconditionDepth(cfgFile),
      controlFlowOnly = controlFlowOnly,
      knownFactsExpectedSourcesObserved = knownFactsExpectedSourcesObserved.get(),
      knownFactsExpectedSinksReached = knownFactsExpectedSinksReached.get(),
      knownFactsExpectedSinksNotReached = knownFactsExpectedSinksNotReached.get(),
    )
    val violations = StigAnalysisPostconditions.runAllRules(inputs)
    if (violations.isNotEmpty()) {
      // Each violation goes on its own "  - " line so the whole list shows in one failure.
      throw GradleException(
        "stigConvertPhasarRawToDot postcondition failures for sink='${sinkOutputDir.name}' " +
          "(cfg='${cfgFile.name}'): ${violations.size} violation(s):\n  - " +
          violations.joinToString("\n  - "),
      )
    }
  }

  private fun derivePostconditionDepth(cfgFile: File): StigAnalysisPostconditions.DepthMode {
    val subCategory = cfgFile.parentFile?.name
    val depthSegment = cfgFile.parentFile?.parentFile?.name
    // The depth is read from the two directories above the cfg file, e.g.
    // ".../per_group/data_flow/x.json" gives GROUP; any other layout falls through to the task
    // setting.
    return if (subCategory == "data_flow" && depthSegment == "per_leaf") {
      StigAnalysisPostconditions.DepthMode.LEAF
    } else if (subCategory == "data_flow" && depthSegment == "per_group") {
      StigAnalysisPostconditions.DepthMode.GROUP
    } else {
      // Path does not encode the depth; fall back to the configured analysis depth.
      when (analysisDepth.get()) {
        AnalysisDepth.LEAF -> StigAnalysisPostconditions.DepthMode.LEAF
        AnalysisDepth.GROUP -> StigAnalysisPostconditions.DepthMode.GROUP
        // BOTH runs leaf and group analyses together, so the checks must accept either depth.
        AnalysisDepth.BOTH -> StigAnalysisPostconditions.DepthMode.MIXED
      }
    }
  }

  private fun prepareDataFlowGraphForOutput(
    graph: FullGraph,
    cfg: TaintConfig,
    includeControlFlowInFullGraph: Boolean,
    sinkName: String,
    fullGraphSimplifyMode: FullGraphSimplifyMode,
    configuredDefaultNamespaces: List<String>,
    nameLabels: Map<String, String>,
  ): FullGraph {
    var preparedGraph = graph
    val hasMatchedSourceSinkNodes = preparedGraph.sourceNodeIds.isNotEmpty() && preparedGraph.sinkNodeIds.isNotEmpty()
    if (!hasMatchedSourceSinkNodes) {
      logger.lifecycle(
        "stigConvertPhasarRawToDot: sink='{}' matchedSourceNodes={} matchedSinkNodes={} (configuredSources={}, configuredSinks={})",
        sinkName,
        preparedGraph.sourceNodeIds.size,
        preparedGraph.sinkNodeIds.size,
        cfg.sourceFunctions.size,
        cfg.sinkFunctions.size,
      )
      // With no matched sources or no matched sinks there is no path to draw, so every collection
      // comes back empty except the function-call edges, which are carried over unchanged.
      return FullGraph(
        linkedMapOf(),
        linkedSetOf(),
        linkedSetOf(),
        linkedSetOf(),
        linkedSetOf(),
        graph.functionCallEdges,
        linkedMapOf(),
      )
    }

    if (trimFullGraphToSourceSinkPaths.get()) {
      preparedGraph = trimToSourceSinkPaths(preparedGraph)
    }
    if (!includeControlFlowInFullGraph) {
      preparedGraph = withDataEdgesOnly(preparedGraph)
    }
    preparedGraph = simplifyFullGraphForReadability(
      graph = preparedGraph,
      mode = fullGraphSimplifyMode,
      defaultNamespaces = configuredDefaultNamespaces,
      nameLabels = nameLabels,
    )
    // Call-node bypassing runs last, on the trimmed and simplified graph.
    preparedGraph = bypassNonEndpointCallNodes(preparedGraph, nameLabels)
    return preparedGraph
  }
}
