package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.normalizeLlSymbol
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Converts PhASAR's PSR plain-text output (psr-raw-results.txt) into DOT files.
 */
@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {

    init {
        // The task is skipped entirely when codePresent is false.
        onlyIf { codePresent.get() }
    }

    private fun isRawResultsFile(file: File): Boolean =
        file.isFile && file.name == "psr-raw-results.txt"

    // Records vtable entries and the lowest vptr store offset seen for each vtable symbol on one IR line
    private fun indexVtableDispatchLine(
        vtableDefinitionRegex: Regex,
        vptrStoreRegex: Regex,
        ptrTokenRegex: Regex,
        vtableEntriesBySymbol: LinkedHashMap<String, List<String?>>,
        vptrOffsetBySymbol: LinkedHashMap<String, Int>,
        rawLine: String,
    ) {
        val line = rawLine.trim()
        vtableDefinitionRegex.find(line)?.let { match ->
            val vtableSymbol = normalizeLlSymbol(match.groupValues[1])
            val entriesRaw = match.groupValues[2]
            val entries = ptrTokenRegex.findAll(entriesRaw).map { ptrMatch ->
                val token = ptrMatch.groupValues[1].trim()
                // Null or non-symbol tokens keep a null slot so that each symbol stays at its
                // original position in the vtable.
                if (token == "null") null
                else if (token.startsWith("@")) normalizeLlSymbol(token.removePrefix("@"))
                else null
            }.toList()
            // An empty entry list never overwrites an entry recorded earlier for the same symbol.
            if (entries.isNotEmpty()) vtableEntriesBySymbol[vtableSymbol] = entries
        }
        vptrStoreRegex.find(line)?.let { match ->
            val vtableSymbol = normalizeLlSymbol(match.groupValues[1])
            match.groupValues[2].toIntOrNull()?.let { offset ->
                val previous = vptrOffsetBySymbol[vtableSymbol]
                // Keeps the smallest offset, so stores at 16 and then 8 leave 8.
                if (previous == null || offset < previous) vptrOffsetBySymbol[vtableSymbol] = offset
            }
        }
    }

    private fun describeEdge(pair: Pair<String, String>): CharSequence {
        val (src, dst) = pair
        return "$src -> $dst"
    }

    // Collapses chains of single-in/single-out nodes that are neither endpoints nor touched by control edges
    private fun contractInteriorIrChains(
        nodeIds: Collection<String>,
        edges: Collection<Pair<String, String>>,
        controlEdges: Set<Pair<String, String>>,
        endpointIds: Set<String>,
    ): IrContraction {
        val outgoing = linkedMapOf<String, MutableList<String>>()
        val incoming = linkedMapOf<String, MutableList<String>>()
        edges.forEach { (s, t) ->
            outgoing.getOrPut(s) { mutableListOf() }.add(t)
            incoming.getOrPut(t) { mutableListOf() }.add(s)
        }
        val nodesTouchedByControl = linkedSetOf<String>()
        controlEdges.forEach { (s, t) ->
            nodesTouchedByControl += s
            nodesTouchedByControl += t
        }
        // A node with no edges is missing from both maps, so its null size is never 1 and it is
        // never interior.
        val isInterior = nodeIds.associateWith { nodeId ->
            nodeId !in endpointIds && nodeId !in nodesTouchedByControl &&
                incoming[nodeId]?.size == 1 && outgoing[nodeId]?.size == 1
        }
        val elidedNodes = linkedSetOf<String>()
        val elidedEdges = linkedSetOf<Pair<String, String>>()
        val contracted = mutableListOf<ContractedEdge>()
        nodeIds.forEach { entry ->
            if (isInterior[entry] != true) {
                val successors = outgoing[entry] ?: emptyList()
                successors.forEach { firstInterior ->
                    if (isInterior[firstInterior] == true && firstInterior !in elidedNodes) {
                        val chain = mutableListOf<String>()
                        var cursor: String? = firstInterior
                        // Stopping at already elided nodes keeps a chain from being walked or
                        // claimed twice when interior nodes loop back on themselves.
                        while (cursor != null && isInterior[cursor] == true && cursor !in elidedNodes) {
                            chain += cursor
                            cursor = outgoing[cursor]?.firstOrNull()
                        }
                        // A null cursor skips only this successor, since the label resolves to the
                        // inner forEach; nothing for it is recorded.
                        val exit = cursor ?: return@forEach
                        if (chain.isNotEmpty()) {
                            elidedNodes.addAll(chain)
                            elidedEdges += entry to chain.first()
                            for (i in 0 until chain.size - 1) {
                                elidedEdges += chain[i] to chain[i + 1]
                            }
                            elidedEdges += chain.last() to exit
                            // Steps counts original edges, not elided nodes: entry -> a -> b ->
                            // exit gives a chain of 2 and 3 steps.
                            val steps = chain.size + 1
                            contracted += ContractedEdge(entry, exit, steps)
                        }
                    }
                }
            }
        }
        return IrContraction(elidedNodes, elidedEdges, contracted)
    }

    /**
     * Any mangled function in the harness SourceLeaf namespace counts, whether or not it is
     * configured.
     */
    private fun isSourceLeafFunction(cfg: TaintConfig, fn: String): Boolean =
        fn in cfg.sourceFunctions || fn.startsWith("_ZN7harness10SourceLeaf")

    private fun isSinkLeafFunction(cfg: TaintConfig, fn: String): Boolean =
        fn in cfg.sinkFunctions || fn.startsWith("_ZN7harness8SinkLeaf")

    // Parses a node record that may span several lines; returns null if it is cut off by a section or another node
    private fun parseNodeRecord(
        lines: List<String>,
        nodeInlineRe: Regex,
        nodeStartRe: Regex,
        sectionRe: Regex,
        nodeContinuationIdRe: Regex,
        startIndex: Int,
    ): ParsedNodeRecord? {
        if (startIndex !in lines.indices) return null
        val startLine = lines[startIndex].trimEnd()
        // The single-line form needs no further lines; nextIndex points just past it.
        nodeInlineRe.find(startLine)?.let { return ParsedNodeRecord(it.groupValues[1].trim(), it.groupValues[2].trim(), startIndex + 1) }
        val startMatch = nodeStartRe.find(startLine) ?: return null
        val descriptorParts = mutableListOf<String>()
        val displayNamePart = startMatch.groupValues[1].trim()
        if (displayNamePart.isNotBlank()) descriptorParts += displayNamePart
        var index = startIndex + 1
        while (index < lines.size) {
            val line = lines[index].trimEnd()
            val trimmed = line.trim()
            if (trimmed.isBlank()) { index++; continue }
            // A section header or a new "N:" line before the closing id line means this record is
            // cut off.
            if (sectionRe.containsMatchIn(trimmed) || trimmed.startsWith("N:")) return null
            val continuationMatch = nodeContinuationIdRe.find(trimmed)
            if (continuationMatch != null) {
                val continuationDescriptor = continuationMatch.groupValues[1].trim()
                // Separator lines made only of dashes are never added to the descriptor.
                if (continuationDescriptor.isNotBlank() && !continuationDescriptor.all { it == '-' }) descriptorParts += continuationDescriptor
                val descriptor = descriptorParts.joinToString(" ").trim()
                val displayName = continuationMatch.groupValues[2].trim()
                return ParsedNodeRecord(descriptor = descriptor, displayName = displayName, nextIndex = index + 1)
            }
            // "D:" lines are skipped rather than folded into the descriptor.
            if (!trimmed.startsWith("D:")) {
                if (!trimmed.all { it == '-' }) descriptorParts += trimmed
            }
            index++
        }
        return null
    }

    private fun isLikelyFunctionSymbol(knownFunctionSymbols: Set<String>, symbol: String): Boolean {
        val normalized = normalizeLlSymbol(symbol)
        if (normalized.isBlank()) return false
        // LLVM intrinsics are never treated as functions, even if they are known symbols.
        if (normalized.startsWith("llvm.")) return false
        // Accepts known symbols, Itanium-mangled names starting with "_Z", and names containing
        // "::".
        return normalized in knownFunctionSymbols || normalized.startsWith("_Z") || "::" in normalized
    }

    private fun extractFunctionSymbols(functionSymbolRe: Regex, knownFunctionSymbols: Set<String>, value: String): Set<String> {
        if (value.isBlank()) return emptySet()
        return functionSymbolRe.findAll(value)
            .map { match -> normalizeLlSymbol(match.groupValues[1]) }
            .filter { symbol -> isLikelyFunctionSymbol(knownFunctionSymbols, symbol) }
            .toCollection(LinkedHashSet())
    }

    private fun addFunctionTargets(mapping: MutableMap<String, MutableSet<String>>, key: String, targets: Set<String>) {
        if (key.isBlank() || targets.isEmpty()) return
        val existing = mapping.getOrPut(key) { linkedSetOf() }
        existing.addAll(targets)
    }

    private fun functionTargetsForVariable(
        variable: String,
        variableTargets: Map<String, Set<String>>,
        pointerTargets: Map<String, Set<String>>,
    ): Set<String> {
        if (variable.isBlank()) return emptySet()
        // Variable targets come first, then pointer targets; the linked set keeps that order and
        // drops duplicates.
        return linkedSetOf<String>().apply {
            addAll(variableTargets[variable] ?: emptySet())
            addAll(pointerTargets[variable] ?: emptySet())
        }
    }

    private fun addParamOriginIndexes(mapping: MutableMap<String, MutableSet<Int>>, key: String, originIndexes: Set<Int>) {
        if (key.isBlank() || originIndexes.isEmpty()) return
        val existing = mapping.getOrPut(key) { linkedSetOf() }
        // Only positive indexes are kept; the key is created before filtering, so all-nonpositive
        // input leaves an empty set.
        existing.addAll(originIndexes.filter { it > 0 })
    }

    private fun paramOriginIndexesForVariable(
        variable: String,
        variableOrigins: Map<String, Set<Int>>,
        pointerOrigins: Map<String, Set<Int>>,
    ): Set<Int> {
        if (variable.isBlank()) return emptySet()
        return linkedSetOf<Int>().apply {
            addAll(variableOrigins[variable] ?: emptySet())
            addAll(pointerOrigins[variable] ?: emptySet())
        }
    }

    private fun addObjectClassCandidates(mapping: MutableMap<String, MutableSet<String>>, key: String, candidates: Set<String>) {
        if (key.isBlank() || candidates.isEmpty()) return
        val existing = mapping.getOrPut(key) { linkedSetOf() }
        // Blank candidates are dropped after the key is created, so the key can end up with an
        // empty set.
        existing.addAll(candidates.filter { it.isNotBlank() })
    }

}
