package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.buildSymbolDisplayNames
import java.util.ArrayDeque
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
public abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
  @Suppress("LongMethod", "CyclomaticComplexMethod")
  private fun trimToSourceSinkPaths(graph: FullGraph): FullGraph {
    if (graph.sinkNodeIds.isEmpty()) return graph
    val dataEdges = dataEdges(graph)
    if (dataEdges.isEmpty()) return graph

    val dataOutgoing = mutableMapOf<String, MutableSet<String>>()
    val dataIncoming = mutableMapOf<String, MutableSet<String>>()
    for ((src, dst) in dataEdges) {
      dataOutgoing.getOrPut(src) { mutableSetOf() }.add(dst)
      dataIncoming.getOrPut(dst) { mutableSetOf() }.add(src)
    }

    var reachableFromSink = reachable(graph.sinkNodeIds, dataIncoming)
    var reachableFromSource = reachable(graph.sourceNodeIds, dataOutgoing)
    val sourcesOnPath = graph.sourceNodeIds.filter { reachableFromSink.contains(it) }
    var usedFallbackToAllEdges = false
    // No source reaches a sink over data edges alone: retry over all edges.
    if (sourcesOnPath.isEmpty() && graph.sourceNodeIds.isNotEmpty()) {
      val allOutgoing = mutableMapOf<String, MutableSet<String>>()
      val allIncoming = mutableMapOf<String, MutableSet<String>>()
      for ((src, dst) in graph.edges) {
        allOutgoing.getOrPut(src) { mutableSetOf() }.add(dst)
        allIncoming.getOrPut(dst) { mutableSetOf() }.add(src)
      }
      reachableFromSink = reachable(graph.sinkNodeIds, allIncoming)
      reachableFromSource = reachable(graph.sourceNodeIds, allOutgoing)
      usedFallbackToAllEdges = true
    }

    val keep = mutableSetOf<String>()
    // Both sets include their own start nodes, so sources and sinks can fall in this intersection.
    keep.addAll(reachableFromSource.intersect(reachableFromSink))
    keep.addAll(graph.sourceNodeIds.filter { reachableFromSink.contains(it) })
    // Sinks are always kept, even when no source reaches them.
    keep.addAll(graph.sinkNodeIds)

    val nodes =
      graph.nodesById.filterKeys { keep.contains(it) }
    val edges = graph.edges.filterTo(mutableSetOf()) { (src, dst) -> keep.contains(src) && keep.contains(dst) }
    val controlEdges =
      if (usedFallbackToAllEdges) {
        // Control edges are dropped when the all-edges fallback ran, since those edges already
        // took part in reachability.
        mutableSetOf()
      } else {
        graph.controlEdges.filterTo(mutableSetOf()) { (src, dst) -> keep.contains(src) && keep.contains(dst) }
      }
    val sourceNodes = graph.sourceNodeIds.filterTo(mutableSetOf()) { keep.contains(it) }
    val sinkNodes = graph.sinkNodeIds.filterTo(mutableSetOf()) { keep.contains(it) }
    // Function call edges are passed through without filtering by the kept node set.
    val calls = graph.functionCallEdges
    val sourceEndpoints =
      graph.sourceEndpointSymbolsByNodeId
        .filterKeys { keep.contains(it) }
        .toMap(LinkedHashMap())
    return FullGraph(nodes, edges, controlEdges, sourceNodes, sinkNodes, calls, sourceEndpoints)
  }

  /**
   * Breadth-first search that includes the start nodes themselves. The seen set skips duplicate
   * starts and cycles.
   */
  private fun reachable(
    starts: Set<String>,
    adjacency: Map<String, Set<String>>,
  ): Set<String> {
    val seen = mutableSetOf<String>()
    val queue = ArrayDeque<String>()
    for (start in starts) {
      if (seen.add(start)) queue.add(start)
    }
    while (queue.isNotEmpty()) {
      val curr = queue.removeFirst()
      val next = adjacency[curr] ?: emptySet()
      for (succ in next) {
        if (seen.add(succ)) queue.add(succ)
      }
    }
    return seen
  }

  private fun extractCallArgVars(line: String): List<String> {
    val callAt = line.indexOf('@')
    val argsStart =
      if (callAt >= 0) {
        line.indexOf('(', callAt)
      } else {
        val fallbackCallAt = Regex("%[A-Za-z0-9_.]+\\(").find(line)?.range?.first ?: return emptyList()
        line.indexOf('(', fallbackCallAt)
      }
    if (argsStart < 0) return emptyList()
    var depth = 0
    var argsEnd = -1
    // Counts parenthesis depth so that nested parentheses inside the arguments do not end the list
    // early. If the list never closes, the result is empty.
    for (i in argsStart until line.length) {
      val c = line[i]
      if (c == '(') {
        depth += 1
      } else if (c == ')') {
        depth -= 1
        if (depth == 0) {
          argsEnd = i
          break
        }
      }
    }
    if (argsEnd <= argsStart) return emptyList()
    val args = line.substring(argsStart + 1, argsEnd)
    return Regex("%[A-Za-z0-9_.]+")
      .findAll(args)
      .map { it.value }
      .toList()
  }

  private fun selectSinkArgVars(
    argVars: List<String>,
    sinkIndexes: List<Int>,
    implicitThis: Boolean,
  ): List<String> {
    if (argVars.isEmpty()) return emptyList()
    // With no sink indexes, every argument counts as a sink argument except a leading implicit
    // `this`, which is dropped only if other arguments follow it.
    if (sinkIndexes.isEmpty()) {
      return if (implicitThis && argVars.size > 1) argVars.drop(1) else argVars
    }
    val out = mutableListOf<String>()
    for (index in sinkIndexes) {
      // With an implicit `this` the index maps directly; otherwise parameters are 1-based.
      val candidateA = if (implicitThis) index else index - 1
      val candidateB = index - 1
      when {
        candidateA in argVars.indices -> out.add(argVars[candidateA])
        // Example: implicitThis with [%this, %x] and index 2 leaves candidateA out of range, so
        // candidateB picks %x. An index in neither range is skipped.
        candidateB in argVars.indices -> out.add(argVars[candidateB])
      }
    }
    return out
  }

  private fun hasImplicitThisArgument(argVars: List<String>): Boolean {
    val first = argVars.firstOrNull() ?: return false
    return first.matches(Regex("^this\\d*$"))
  }

  private fun demangleNames(
    names: Set<String>,
    cxxfiltExecutable: String?,
  ): Map<String, String> {
    if (names.isEmpty()) return emptyMap()
    // Without a usable cxxfilt executable, each name maps to itself.
    if (cxxfiltExecutable == null || cxxfiltExecutable.isBlank()) {
      return names.associateWith { it }
    }
    return buildSymbolDisplayNames(
      execOperations,
      names.toList(),
      cxxfiltExecutable,
    )
  }

  @Suppress("CyclomaticComplexMethod", "LongMethod", "LongParameterList")
  private fun buildReducedEvidence(
    edges: Set<Pair<String, String>>,
    functionLabelBySymbol: Map<String, String>,
    cfg: TaintConfig,
    foundSources: Set<String>,
    foundSinks: Set<String>,
  ): String {
    if (edges.isEmpty()) {
      return buildString {
        appendLine("No source-to-sink evidence found in raw results.")
        // The match counts are printed only when some endpoint matched.
        if (foundSources.isNotEmpty() || foundSinks.isNotEmpty()) {
          appendLine()
          appendLine("Matched endpoint functions in raw sections: sources=${foundSources.size}, sinks=${foundSinks.size}")
        }
      }
    }
    val reducedTargetAsilBySource = reducedSourceAsilByFunction(cfg)
    val sinkInterferenceChecks = buildReducedSinkInterferenceChecks(edges, cfg, functionLabelBySymbol, reducedTargetAsilBySource)
    return buildString {
      appendLine("Source-to-sink evidence (derived from PhASAR raw results):")
      for ((source, sink) in sortEdges(edges)) {
        val sourceLabel = formatEndpointLabel(source, functionLabelBySymbol, cfg, endpointKindFor(source, cfg))
        val sinkLabel = formatEndpointLabel(sink, functionLabelBySymbol, cfg, endpointKindFor(sink, cfg))
        appendLine("  $sourceLabel -> $sinkLabel")
      }
      appendLine()
      for (result in sinkInterferenceChecks) {
        appendLine(toEvidenceLine(result))
      }
    }
  }
}
