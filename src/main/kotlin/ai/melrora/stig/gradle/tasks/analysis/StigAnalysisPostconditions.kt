package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.diagram.AnalysisResultJson
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File

/**
 * Correctness postconditions for a STIG analysis run: checks analysis.json and the
 * DETAILED and SUMMARIZED Graphviz dots against the configured TaintConfig and the
 * declared knownFacts.
 *
 * RULE NUMBERING:
 *   Ci  = C (contract with the configured TaintConfig), i = 1, 2, …
 *   Ki  = K (contract with analysis.json knownFacts), i = 1, 2, …
 */
@Suppress("TooManyFunctions", "LargeClass")
object StigAnalysisPostconditions {

    /**
     * Label capture stops at the first quote or backslash, so a label with an escape such as `\n`
     * yields only the text before it. Captured labels include the "Source: " prefix and are
     * trimmed by the callers.
     */
    private val SOURCE_NODE_LABEL_REGEX =
        Regex("""\[label="📤 (Source: [^"\\]+)""")
    private val SINK_NODE_LABEL_REGEX =
        Regex("""\[label="📥 (Sink: [^"\\]+)""")
    /**
     * This matches only definitions that start a line with a quoted id and whose first attribute
     * is the Source label. Unquoted ids, or a label placed after other attributes, are not seen.
     */
    private val SOURCE_NODE_ID_REGEX =
        Regex("""^\s*"([^"]+)"\s+\[label="📤 Source: """, RegexOption.MULTILINE)
    private val SINK_NODE_ID_REGEX =
        Regex("""^\s*"([^"]+)"\s+\[label="📥 Sink: """, RegexOption.MULTILINE)
    // Variants of [SOURCE_NODE_ID_REGEX]/[SINK_NODE_ID_REGEX] that also capture the
    // label, so a label can be mapped back to its node id in the detailed dot.
    private val SINK_NODE_ID_AND_LABEL_REGEX =
        Regex("""^\s*"([^"]+)"\s+\[label="📥 (Sink: [^"\\]+)""", RegexOption.MULTILINE)
    private val SOURCE_NODE_ID_AND_LABEL_REGEX =
        Regex("""^\s*"([^"]+)"\s+\[label="📤 (Source: [^"\\]+)""", RegexOption.MULTILINE)
    /**
     * Only the first hop of a line is captured: `"a" -> "b" -> "c"` yields a→b alone. Edges with
     * unquoted ids are ignored.
     */
    private val EDGE_REGEX =
        Regex("""^\s*"([^"]+)"\s+->\s+"([^"]+)"""", RegexOption.MULTILINE)
    // Catches any quoted node-id at the start of a line that's followed by `[`.
    // Used by C17 to detect duplicate definitions which make graphviz `dot -Tsvg`
    // fail with `trouble in init_rank`.
    private val NODE_DEFINITION_REGEX =
        Regex("""^\s*"([^"]+)"\s+\[""", RegexOption.MULTILINE)

    /**
     * MIXED passes both C9 and C10, since each of them returns early for any other mode.
     */
    enum class DepthMode { LEAF, GROUP, MIXED }

    /**
     * The configured symbol sets and the expected label sets are read in parallel by position (see
     * C8 and the K rules), so each pair of sets must list matching entries in the same order.
     */
    data class Inputs(
        val sinkOutputDir: File,
        val cfgFile: File,
        val analysisJsonFile: File?,
        val phasarRawFile: File?,
        val phasarReportFile: File?,
        val detailedDotFile: File?,
        val summarizedDotFile: File?,
        /**
         * Optional sidecar JSON listing the source/sink ids, their leaf-ctx node ids and
         * the raw edges into sources and out of sinks. When present, C11/C12 read this
         * instead of scanning the detailed dot edges.
         */
        val rawEndpointEdgesSidecar: File? = null,
        val configuredSourceSymbols: Set<String>,
        val configuredSinkSymbols: Set<String>,
        val expectedSourceDotLabels: Set<String>,
        val expectedSinkDotLabels: Set<String>,
        val entryPointSymbols: Set<String>,
        val expectedDepth: DepthMode,
        val isControlFlowOnly: Boolean,
        /** K1: declared expectedSourceObserved fact names from KnownFacts. */
        val expectedSourcesObservedFacts: Set<String> = emptySet(),
        /** K2: declared expectedSinkReached fact names. */
        val expectedSinksReachedFacts: Set<String> = emptySet(),
        /** K3: declared expectedSinkNotReached fact names. */
        val expectedSinksNotReachedFacts: Set<String> = emptySet(),
    )

    /** Run all applicable rules and return the violations, tagged with each rule's severity. */
    fun runAllRules(inputs: Inputs): List<StigProblem> {
        val v = mutableListOf<StigProblem>()
        /**
         * Every violation gets the same context string, built from the absolute sinkOutputDir and
         * cfgFile paths, and each message becomes its own problem.
         */
        fun tag(severity: ProblemSeverity, msgs: List<String>) {
            for (m in msgs) {
                v += PostconditionViolated(
                    m,
                    severity,
                    "sinkOutputDir=${inputs.sinkOutputDir.absolutePath}; cfgFile=${inputs.cfgFile.absolutePath}",
                )
            }
        }
        /**
         * Violations are appended in this call order rather than by rule number: C20 follows C7,
         * and C15 follows C14.
         */
        tag(ProblemSeverity.HIGH, ruleC1_configuredSourcesInDetailedDot(inputs))
        tag(ProblemSeverity.HIGH, ruleC2_configuredSourcesInSummarizedDot(inputs))
        tag(ProblemSeverity.HIGH, ruleC3_configuredSinksInDetailedDot(inputs))
        tag(ProblemSeverity.HIGH, ruleC4_configuredSinksInSummarizedDot(inputs))
        tag(ProblemSeverity.HIGH, ruleC5_noExtraSourceSinkLabelsInDots(inputs))
        tag(ProblemSeverity.CRITICAL, ruleC6_configuredSourcesInPhasarRaw(inputs))
        tag(ProblemSeverity.CRITICAL, ruleC7_reportLeakSinksInPhasarRaw(inputs))
        tag(ProblemSeverity.CRITICAL, ruleC20_noFeasiblePathWithoutDataFlow(inputs))
        tag(ProblemSeverity.HIGH, ruleC8_reportLeakSinksInDetailedDot(inputs))
        tag(ProblemSeverity.CRITICAL, ruleC9_leafModePurityOfConfiguredEndpoints(inputs))
        tag(ProblemSeverity.CRITICAL, ruleC10_groupModePurityOfConfiguredEndpoints(inputs))
        tag(ProblemSeverity.HIGH, ruleC11_noIncomingEdgesIntoSourceNodes(inputs))
        tag(ProblemSeverity.HIGH, ruleC12_noOutgoingEdgesFromSinkNodes(inputs))
        tag(ProblemSeverity.HIGH, ruleC13_noIncomingEdgesIntoCallGraphEntryPoint(inputs))
        tag(ProblemSeverity.HIGH, ruleC14_callGraphEntryPointHasOutgoingEdges(inputs))
        tag(ProblemSeverity.HIGH, ruleC15_detailedSummarizedConsistency(inputs))
        tag(ProblemSeverity.HIGH, ruleC16_detailedConnectivityMatchesSummarizedReachability(inputs))
        tag(ProblemSeverity.HIGH, ruleC17_noDuplicateNodeDefinitionsInDot(inputs))
        tag(ProblemSeverity.HIGH, ruleC18_bidirectionalEdgePresenceConsistency(inputs))
        tag(ProblemSeverity.HIGH, ruleC19_perSourceSinkPathConsistency(inputs))
        tag(ProblemSeverity.CRITICAL, ruleK1_expectedSourceObservedFacts(inputs))
        tag(ProblemSeverity.CRITICAL, ruleK2_expectedSinkReachedFacts(inputs))
        tag(ProblemSeverity.CRITICAL, ruleK3_expectedSinkNotReachedFacts(inputs))
        return v
    }

    // ============================ C (config) rules ============================

    /** C1: every Source requested in the cfg must appear as a node in the detailed dot. */
    fun ruleC1_configuredSourcesInDetailedDot(inputs: Inputs): List<String> {
        // An absent or nonexistent dot skips the rule without a violation. This holds for every
        // rule that reads an optional file.
        val dot = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val actual = extractSourceLabelsFromDot(dot.readText())
        val missing = inputs.expectedSourceDotLabels - actual
        // Missing labels are sorted so the message is stable across runs. Only the first 10 are
        // listed, and overflow appends the count of the rest.
        if (missing.isEmpty()) return emptyList()
        return listOf(
            "[C1] detailed dot ${dot.name} is missing ${missing.size} configured Source node(s): " +
                "${missing.sorted().take(10).joinToString(", ")}${overflow(missing.size, 10)}",
        )
    }

    /** C2: every Source requested in the cfg must appear as a node in the summarized dot. */
    fun ruleC2_configuredSourcesInSummarizedDot(inputs: Inputs): List<String> {
        val dot = inputs.summarizedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val actual = extractSourceLabelsFromDot(dot.readText())
        val missing = inputs.expectedSourceDotLabels - actual
        if (missing.isEmpty()) return emptyList()
        return listOf(
            "[C2] summarized dot ${dot.name} is missing ${missing.size} configured Source node(s): " +
                "${missing.sorted().take(10).joinToString(", ")}${overflow(missing.size, 10)}",
        )
    }

    /** C3: every Sink requested in the cfg must appear as a node in the detailed dot. */
    fun ruleC3_configuredSinksInDetailedDot(inputs: Inputs): List<String> {
        val dot = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val actual = extractSinkLabelsFromDot(dot.readText())
        val missing = inputs.expectedSinkDotLabels - actual
        if (missing.isEmpty()) return emptyList()
        return listOf(
            "[C3] detailed dot ${dot.name} is missing ${missing.size} configured Sink node(s): " +
                "${missing.sorted().take(10).joinToString(", ")}${overflow(missing.size, 10)}",
        )
    }

    /** C4: every Sink requested in the cfg must appear as a node in the summarized dot. */
    fun ruleC4_configuredSinksInSummarizedDot(inputs: Inputs): List<String> {
        val dot = inputs.summarizedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val actual = extractSinkLabelsFromDot(dot.readText())
        val missing = inputs.expectedSinkDotLabels - actual
        if (missing.isEmpty()) return emptyList()
        return listOf(
            "[C4] summarized dot ${dot.name} is missing ${missing.size} configured Sink node(s): " +
                "${missing.sorted().take(10).joinToString(", ")}${overflow(missing.size, 10)}",
        )
    }

    /** C5: no dot may display a Source/Sink label that was not in the cfg. */
    fun ruleC5_noExtraSourceSinkLabelsInDots(inputs: Inputs): List<String> {
        val v = mutableListOf<String>()
        // listOfNotNull leaves out a dot that is absent, so only the existing dots are checked.
        for ((kind, dot) in listOfNotNull(
            inputs.detailedDotFile?.takeIf { it.exists() }?.let { "detailed" to it },
            inputs.summarizedDotFile?.takeIf { it.exists() }?.let { "summarized" to it },
        )) {
            val text = dot.readText()
            val extraSources = extractSourceLabelsFromDot(text) - inputs.expectedSourceDotLabels
            val extraSinks = extractSinkLabelsFromDot(text) - inputs.expectedSinkDotLabels
            if (extraSources.isNotEmpty()) {
                v += "[C5] $kind dot ${dot.name} has ${extraSources.size} unexpected Source node(s) " +
                    "not in the run config: ${extraSources.sorted().take(10).joinToString(", ")}${overflow(extraSources.size, 10)}"
            }
            if (extraSinks.isNotEmpty()) {
                v += "[C5] $kind dot ${dot.name} has ${extraSinks.size} unexpected Sink node(s) " +
                    "not in the run config: ${extraSinks.sorted().take(10).joinToString(", ")}${overflow(extraSinks.size, 10)}"
            }
        }
        return v
    }

    /** C6: analysis.json must mention every configured source symbol. */
    fun ruleC6_configuredSourcesInPhasarRaw(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val analysis = inputs.analysisJsonFile?.takeIf { it.exists() } ?: return emptyList()
        val text = analysis.readText()
        val missing = inputs.configuredSourceSymbols.filterNot { analysisMentionsSymbol(text, it) }
        if (missing.isEmpty()) return emptyList()
        return listOf(
            "[C6] analysis.json ${analysis.name} is missing ${missing.size} configured source symbol(s): " +
                "${missing.sorted().take(10).joinToString(", ")}${overflow(missing.size, 10)}",
        )
    }

    /** C7: every sink that analysis.json marks reached=true must report at least one callSite. */
    fun ruleC7_reportLeakSinksInPhasarRaw(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val analysis = inputs.analysisJsonFile?.takeIf { it.exists() } ?: return emptyList()
        // Malformed JSON yields null here, and the rule then reports nothing.
        val root = readAnalysisJson(analysis) ?: return emptyList()
        val sinksReached = root.path("sinksReached")
        if (!sinksReached.isArray || sinksReached.isEmpty) return emptyList()
        // A sink entry without "reached" counts as not reached. "callSites" must be a non-empty
        // array, and an entry lacking "sinkSymbol" is reported as "<unknown>".
        val unsubstantiated = sinksReached.filter { it.path("reached").asBoolean(false) }
            .filter { !(it.path("callSites").isArray && !it.path("callSites").isEmpty) }
            .map { it.path("sinkSymbol").asText("<unknown>") }
        if (unsubstantiated.isEmpty()) return emptyList()
        return listOf(
            "[C7] analysis.json ${analysis.name} marks ${unsubstantiated.size} sink(s) " +
                "as reached=true but reports no callSites: " +
                "${unsubstantiated.sorted().take(10).joinToString(", ")}${overflow(unsubstantiated.size, 10)}",
        )
    }

    /**
     * C20: analysis.json must pass the semantic validation of
     * [AnalysisResultJson.parseAndValidate]; any exception the validator throws is
     * reported as a violation. Skipped for control-flow-only runs.
     */
    fun ruleC20_noFeasiblePathWithoutDataFlow(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val analysis = inputs.analysisJsonFile?.takeIf { it.exists() } ?: return emptyList()
        return try {
            AnalysisResultJson.parseAndValidate(analysis)
            emptyList()
        } catch (ex: Exception) {
            // When the exception has no message, its class name is used instead, so the text after
            // the colon is not left empty.
            listOf("[C20] analysis.json ${analysis.name} failed semantic validation: ${ex.message ?: ex::class.qualifiedName.orEmpty()}")
        }
    }

    /** C8: sinks marked reached=true in analysis.json must appear as Sink nodes in the detailed dot. */
    fun ruleC8_reportLeakSinksInDetailedDot(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val analysis = inputs.analysisJsonFile?.takeIf { it.exists() } ?: return emptyList()
        val dot = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val reachedSinks = extractReachedSinkSymbols(analysis)
        if (reachedSinks.isEmpty()) return emptyList()
        // Symbols and labels are paired by position, so both sets must iterate in the same order,
        // with the i-th label belonging to the i-th symbol. zip stops at the shorter set. A
        // reached sink with no paired label is dropped by mapNotNull and is not reported.
        val symbolToLabel = inputs.configuredSinkSymbols.zip(inputs.expectedSinkDotLabels).toMap()
        val actualSinkLabels = extractSinkLabelsFromDot(dot.readText())
        val missing = reachedSinks.mapNotNull { symbolToLabel[it] }
            .filterNot { actualSinkLabels.contains(it) }
            .toSet()
        if (missing.isEmpty()) return emptyList()
        return listOf(
            "[C8] analysis.json ${analysis.name} marks sink(s) reached=true that are absent from " +
                "detailed dot ${dot.name}: ${missing.sorted().take(10).joinToString(", ")}${overflow(missing.size, 10)}",
        )
    }

    /** C9: in LEAF mode, the cfg must not contain SourceGroup/SinkGroup entries. */
    fun ruleC9_leafModePurityOfConfiguredEndpoints(inputs: Inputs): List<String> {
        if (inputs.expectedDepth != DepthMode.LEAF) return emptyList()
        // Entries are listed in the set's own order and are not sorted, unlike most other rule
        // messages.
        val groupSources = inputs.configuredSourceSymbols.filter { isGroupSymbol(it) }
        val groupSinks = inputs.configuredSinkSymbols.filter { isGroupSymbol(it) }
        val v = mutableListOf<String>()
        if (groupSources.isNotEmpty()) {
            v += "[C9] LEAF-mode config ${inputs.cfgFile.name} contains ${groupSources.size} " +
                "SourceGroup endpoint(s): ${groupSources.take(10).joinToString(", ")}${overflow(groupSources.size, 10)}"
        }
        if (groupSinks.isNotEmpty()) {
            v += "[C9] LEAF-mode config ${inputs.cfgFile.name} contains ${groupSinks.size} " +
                "SinkGroup endpoint(s): ${groupSinks.take(10).joinToString(", ")}${overflow(groupSinks.size, 10)}"
        }
        return v
    }

    /** C10: in GROUP mode, the cfg must not contain SourceLeaf/SinkLeaf entries. */
    fun ruleC10_groupModePurityOfConfiguredEndpoints(inputs: Inputs): List<String> {
        if (inputs.expectedDepth != DepthMode.GROUP) return emptyList()
        val leafSources = inputs.configuredSourceSymbols.filter { isLeafSymbol(it) }
        val leafSinks = inputs.configuredSinkSymbols.filter { isLeafSymbol(it) }
        val v = mutableListOf<String>()
        if (leafSources.isNotEmpty()) {
            v += "[C10] GROUP-mode config ${inputs.cfgFile.name} contains ${leafSources.size} " +
                "SourceLeaf endpoint(s): ${leafSources.take(10).joinToString(", ")}${overflow(leafSources.size, 10)}"
        }
        if (leafSinks.isNotEmpty()) {
            v += "[C10] GROUP-mode config ${inputs.cfgFile.name} contains ${leafSinks.size} " +
                "SinkLeaf endpoint(s): ${leafSinks.take(10).joinToString(", ")}${overflow(leafSinks.size, 10)}"
        }
        return v
    }

    // ============================ C (config + dot endpoint) rules ============================

    /**
     * C11: a Source endpoint MUST be the head of its chain — no incoming edges may
     * originate from a non-source node.
     *
     * Detection strategy (preferred → fallback):
     *
     * 1. **Converter sidecar** ([Inputs.rawEndpointEdgesSidecar]): the sidecar lists the
     *    edges into source nodes together with the source ids and source-leaf ctx node
     *    ids. Incoming edges whose predecessor is one of those ids are tolerated; every
     *    other incoming edge comes from a user-code node and is flagged.
     *
     * 2. **Dot-only fallback**: scans the detailed dot output and flags edges whose
     *    target is a Source node bubble and whose source is NOT also a Source node
     *    bubble. Used when the sidecar is absent.
     */
    fun ruleC11_noIncomingEdgesIntoSourceNodes(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val sidecar = inputs.rawEndpointEdgesSidecar?.takeIf { it.exists() }
        // Once a sidecar file exists, the dot is never consulted, even if the sidecar fails to
        // parse; in that case ruleC11FromSidecar returns no violations.
        if (sidecar != null) return ruleC11FromSidecar(sidecar)

        val dot = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val text = dot.readText()
        val sourceNodeIds = extractSourceNodeIdsFromDot(text)
        if (sourceNodeIds.isEmpty()) return emptyList()
        // Source→source edges are allowed, so chains of Source bubbles do not trip the fallback.
        val incoming = extractEdgesFromDot(text).filter { (s, t) ->
            sourceNodeIds.contains(t) && !sourceNodeIds.contains(s)
        }
        if (incoming.isEmpty()) return emptyList()
        return listOf(
            "[C11] detailed dot ${dot.name} (sidecar absent) has ${incoming.size} edge(s) " +
                "terminating at a Source node from a non-source predecessor: " +
                "${incoming.take(10).joinToString(", ") { (s, t) -> "$s→$t" }}${overflow(incoming.size, 10)}",
        )
    }

    private fun ruleC11FromSidecar(sidecar: File): List<String> {
        // An unreadable or malformed sidecar yields no violations instead of an exception.
        val payload = runCatching {
            jacksonObjectMapper().readTree(sidecar)
        }.getOrNull() ?: return emptyList()
        // The sidecar carries the converter's vocabulary: which IDs are source
        // endpoints and their leaf ctx nodes. Any incoming edge into a Source node
        // whose source side isn't one of those is a violation.
        val sourceIds = payload.path("sourceIds").mapNotNull { it.asText("").takeIf(String::isNotBlank) }
        val sourceLeafCtxNodeIds = payload.path("sourceLeafCtxNodeIds")
            .mapNotNull { it.asText("").takeIf(String::isNotBlank) }
        val tolerated = (sourceIds + sourceLeafCtxNodeIds).toSet()
        // With no tolerated ids the check is skipped entirely, so incomingIntoSources entries go
        // unreported in that case.
        if (tolerated.isEmpty()) return emptyList()
        // Each entry is read as a two-element array [predecessor, source], and an entry with a
        // blank or missing element is ignored. Only the predecessor side is tested against the
        // tolerated ids.
        val nonChainIncoming = payload.path("incomingIntoSources").mapNotNull { n ->
            val s = n.path(0).asText("")
            val t = n.path(1).asText("")
            if (s.isBlank() || t.isBlank()) null else s to t
        }.filter { (s, _) -> s !in tolerated }
        if (nonChainIncoming.isEmpty()) return emptyList()
        return listOf(
            "[C11] raw graph (${sidecar.name}) has ${nonChainIncoming.size} edge(s) " +
                "terminating at a Source node from a user-code predecessor (sources must " +
                "have no incoming data flow from outside source-leaf or chain context): " +
                "${nonChainIncoming.take(10).joinToString(", ") { (s, t) -> "$s→$t" }}${overflow(nonChainIncoming.size, 10)}",
        )
    }

    /**
     * C12: a Sink endpoint MUST be the tail of its chain — no outgoing edges to a
     * non-sink node. Sink/ctx-aware via the converter sidecar when present;
     * dot-only fallback otherwise (mirrors the C11 ladder structure).
     */
    fun ruleC12_noOutgoingEdgesFromSinkNodes(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val sidecar = inputs.rawEndpointEdgesSidecar?.takeIf { it.exists() }
        if (sidecar != null) return ruleC12FromSidecar(sidecar)

        val dot = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val text = dot.readText()
        val sinkNodeIds = extractSinkNodeIdsFromDot(text)
        if (sinkNodeIds.isEmpty()) return emptyList()
        // Sink→sink edges are allowed, matching the source→source allowance in C11.
        val outgoing = extractEdgesFromDot(text).filter { (s, t) ->
            sinkNodeIds.contains(s) && !sinkNodeIds.contains(t)
        }
        if (outgoing.isEmpty()) return emptyList()
        return listOf(
            "[C12] detailed dot ${dot.name} (sidecar absent) has ${outgoing.size} edge(s) " +
                "originating at a Sink node going to a non-sink successor: " +
                "${outgoing.take(10).joinToString(", ") { (s, t) -> "$s→$t" }}${overflow(outgoing.size, 10)}",
        )
    }

    private fun ruleC12FromSidecar(sidecar: File): List<String> {
        val payload = runCatching {
            jacksonObjectMapper().readTree(sidecar)
        }.getOrNull() ?: return emptyList()
        val sinkIds = payload.path("sinkIds").mapNotNull { it.asText("").takeIf(String::isNotBlank) }
        val sinkLeafCtxNodeIds = payload.path("sinkLeafCtxNodeIds")
            .mapNotNull { it.asText("").takeIf(String::isNotBlank) }
        val tolerated = (sinkIds + sinkLeafCtxNodeIds).toSet()
        if (tolerated.isEmpty()) return emptyList()
        val nonChainOutgoing = payload.path("outgoingFromSinks").mapNotNull { n ->
            val s = n.path(0).asText("")
            val t = n.path(1).asText("")
            if (s.isBlank() || t.isBlank()) null else s to t
        }.filter { (_, t) -> t !in tolerated }
        if (nonChainOutgoing.isEmpty()) return emptyList()
        return listOf(
            "[C12] raw graph (${sidecar.name}) has ${nonChainOutgoing.size} edge(s) " +
                "originating at a Sink node going to a user-code successor (sinks must " +
                "have no outgoing data flow outside sink-leaf or chain context): " +
                "${nonChainOutgoing.take(10).joinToString(", ") { (s, t) -> "$s→$t" }}${overflow(nonChainOutgoing.size, 10)}",
        )
    }

    /** C13: in control-flow-only mode, nothing in the call graph calls the configured entry point. */
    fun ruleC13_noIncomingEdgesIntoCallGraphEntryPoint(inputs: Inputs): List<String> {
        // C13 and C14 run only for control-flow-only runs, the reverse of the data-flow rules that
        // return early on isControlFlowOnly.
        if (!inputs.isControlFlowOnly) return emptyList()
        if (inputs.entryPointSymbols.isEmpty()) return emptyList()
        val v = mutableListOf<String>()
        for ((kind, dot) in listOfNotNull(
            inputs.detailedDotFile?.takeIf { it.exists() }?.let { "detailed" to it },
            inputs.summarizedDotFile?.takeIf { it.exists() }?.let { "summarized" to it },
        )) {
            val text = dot.readText()
            val edges = extractEdgesFromDot(text)
            // Entry points are looked up as "f_" plus the mangled symbol. The presence test below
            // is a plain substring search for the quoted id, so an occurrence inside an edge or a
            // label also counts as present.
            val entryNodeIds = inputs.entryPointSymbols.map { callGraphNodeId(it) }.toSet()
            val presentEntryIds = entryNodeIds.filter { text.contains("\"$it\"") }
            // An entry point absent from a dot skips that dot without a violation, so C13 and C14
            // only judge ids that appear in the text.
            if (presentEntryIds.isEmpty()) continue
            val incoming = edges.filter { (_, t) -> t in presentEntryIds }
            if (incoming.isNotEmpty()) {
                v += "[C13] $kind call-graph dot ${dot.name} has ${incoming.size} edge(s) " +
                    "terminating at the entry point: ${incoming.take(10).joinToString(", ") { (s, t) -> "$s→$t" }}${overflow(incoming.size, 10)}"
            }
        }
        return v
    }

    /** C14: in control-flow-only mode, the entry-point node has at least one outgoing edge. */
    fun ruleC14_callGraphEntryPointHasOutgoingEdges(inputs: Inputs): List<String> {
        if (!inputs.isControlFlowOnly) return emptyList()
        if (inputs.entryPointSymbols.isEmpty()) return emptyList()
        val v = mutableListOf<String>()
        for ((kind, dot) in listOfNotNull(
            inputs.detailedDotFile?.takeIf { it.exists() }?.let { "detailed" to it },
            inputs.summarizedDotFile?.takeIf { it.exists() }?.let { "summarized" to it },
        )) {
            val text = dot.readText()
            val edges = extractEdgesFromDot(text)
            val entryNodeIds = inputs.entryPointSymbols.map { callGraphNodeId(it) }.toSet()
            val presentEntryIds = entryNodeIds.filter { text.contains("\"$it\"") }
            if (presentEntryIds.isEmpty()) continue
            // An entry id that appears only as an edge target still counts as present, and since
            // it has no outgoing edges it is reported here.
            val orphans = presentEntryIds.filter { id -> edges.none { (s, _) -> s == id } }
            if (orphans.isNotEmpty()) {
                v += "[C14] $kind call-graph dot ${dot.name} has ${orphans.size} entry-point node(s) " +
                    "with no outgoing edges: ${orphans.take(10).joinToString(", ")}${overflow(orphans.size, 10)}"
            }
        }
        return v
    }

    /**
     * C16: every Sink that is the target of an edge in the summarized dot must have at
     * least one incoming edge at its node id in the detailed dot. Otherwise the summary
     * claims the sink is reachable while the detailed dot shows it orphaned.
     *
     * Control-flow-only flows skip C16.
     */
    fun ruleC16_detailedConnectivityMatchesSummarizedReachability(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val detailed = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val summarized = inputs.summarizedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val detailedText = detailed.readText()
        val summarizedText = summarized.readText()
        // In the summarized dot the node ids are the bubble labels themselves, so an edge target
        // is compared by its "Sink: " text. The detailed dot instead needs the label→id map below.
        val sinksReachedInSummary = extractEdgesFromDot(summarizedText)
            .map { it.second }
            .filter { it.startsWith("Sink: ") }
            .toSet()
        if (sinksReachedInSummary.isEmpty()) return emptyList()
        // associate keeps the last match, so if one label is defined on two node ids, only the
        // later id is checked. Labels are trimmed here, but summarized edge targets are not.
        val detailedSinkIdByLabel = SINK_NODE_ID_AND_LABEL_REGEX.findAll(detailedText).associate { m ->
            m.groupValues[2].trim() to m.groupValues[1]
        }
        val incomingByDetailedNodeId = extractEdgesFromDot(detailedText)
            .groupingBy { it.second }
            .eachCount()
        // A summarized sink whose label has no node in the detailed dot is skipped here, because
        // that missing label is C15's concern.
        val orphans = sinksReachedInSummary.filter { label ->
            val detailedSinkId = detailedSinkIdByLabel[label] ?: return@filter false
            (incomingByDetailedNodeId[detailedSinkId] ?: 0) == 0
        }
        return if (orphans.isEmpty()) emptyList() else listOf(
            "[C16] Sinks reached in summarized dot but ORPHANED in detailed dot " +
                "(zero incoming edges in detailed; converter / tred / cluster-bypass / readability-simplification " +
                "step dropped connectivity that the summary's BFS relied on): " +
                "${orphans.sorted().take(10).joinToString(", ")}${overflow(orphans.size, 10)}",
        )
    }

    /**
     * C17: NO node id may be defined twice in the same dot. Graphviz `dot -Tsvg`
     * enforces strict init_rank consistency: a node id may appear in at most one
     * scope (cluster or root). When the converter emits a node in two scopes,
     * the resulting source fails to render with `trouble in init_rank`.
     */
    fun ruleC17_noDuplicateNodeDefinitionsInDot(inputs: Inputs): List<String> {
        val v = mutableListOf<String>()
        for ((kind, dot) in listOfNotNull(
            inputs.detailedDotFile?.takeIf { it.exists() }?.let { "detailed" to it },
            inputs.summarizedDotFile?.takeIf { it.exists() }?.let { "summarized" to it },
        )) {
            // Counts are per dot, so the same id appearing once in each dot is not a duplicate.
            val counts = NODE_DEFINITION_REGEX.findAll(dot.readText())
                .map { it.groupValues[1] }
                .groupingBy { it }
                .eachCount()
            val duplicates = counts.filterValues { it > 1 }
            if (duplicates.isEmpty()) continue
            // The most-duplicated ids come first, and at most 8 appear in the preview.
            val preview = duplicates.entries.sortedByDescending { it.value }
                .take(8)
                .joinToString(", ") { (id, n) -> "$id (×$n)" }
            v += "[C17] Duplicate node definitions in $kind dot (graphviz `dot -Tsvg` will fail with " +
                "`trouble in init_rank` when the same node id appears inside multiple cluster scopes " +
                "— fix the dot-generator in StigAnalyzeP7ConvertToDotTask.kt): " +
                "$preview${overflow(duplicates.size, 8)}"
        }
        return v
    }

    /**
     * C18: per-source / per-sink EDGE-PRESENCE CONSISTENCY between the detailed and summarized
     * dots. For every labeled Source node of the detailed dot, "has outgoing edges" must agree
     * between the detailed dot (by node id) and the summarized dot (by label); likewise "has
     * incoming edges" for every labeled Sink node.
     *
     * Complements C15 (label presence in both dots) and C16 (orphan sinks in the detailed dot).
     */
    fun ruleC18_bidirectionalEdgePresenceConsistency(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val detailed = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val summarized = inputs.summarizedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val detailedText = detailed.readText()
        val summarizedText = summarized.readText()

        // Map labels → node-ids in the detailed dot.
        val detailedSourceIdByLabel = SOURCE_NODE_ID_AND_LABEL_REGEX.findAll(detailedText)
            .associate { m -> m.groupValues[2].trim() to m.groupValues[1] }
        val detailedSinkIdByLabel = SINK_NODE_ID_AND_LABEL_REGEX.findAll(detailedText)
            .associate { m -> m.groupValues[2].trim() to m.groupValues[1] }

        // Edge counts per node-id in detailed (incoming + outgoing).
        val detailedEdges = extractEdgesFromDot(detailedText)
        val detailedOutgoingById = detailedEdges.groupingBy { it.first }.eachCount()
        val detailedIncomingById = detailedEdges.groupingBy { it.second }.eachCount()

        // Edge counts per labeled endpoint in summarized (edges between labels).
        val summarizedEdges = extractEdgesFromDot(summarizedText)
        // Summarized counts are keyed by label text, since the summarized dot uses labels as node
        // ids. The detailed counts above are keyed by node id.
        val summarizedOutgoingByLabel = summarizedEdges.groupingBy { it.first }.eachCount()
        val summarizedIncomingByLabel = summarizedEdges.groupingBy { it.second }.eachCount()

        val v = mutableListOf<String>()
        val sourceMismatches = mutableListOf<String>()
        val sinkMismatches = mutableListOf<String>()
        // Only labels found in the detailed dot are iterated. A label present only in the
        // summarized dot is left to C15.
        for ((label, nodeId) in detailedSourceIdByLabel) {
            val detailedHasOutgoing = (detailedOutgoingById[nodeId] ?: 0) > 0
            val summaryHasOutgoing = (summarizedOutgoingByLabel[label] ?: 0) > 0
            if (detailedHasOutgoing != summaryHasOutgoing) {
                val direction = if (detailedHasOutgoing)
                    "detailed has outgoing edges but summarized has none"
                else
                    "summarized has outgoing edges but detailed has none"
                sourceMismatches += "$label ($direction)"
            }
        }
        for ((label, nodeId) in detailedSinkIdByLabel) {
            val detailedHasIncoming = (detailedIncomingById[nodeId] ?: 0) > 0
            val summaryHasIncoming = (summarizedIncomingByLabel[label] ?: 0) > 0
            if (detailedHasIncoming != summaryHasIncoming) {
                val direction = if (detailedHasIncoming)
                    "detailed has incoming edges but summarized has none"
                else
                    "summarized has incoming edges but detailed has none"
                sinkMismatches += "$label ($direction)"
            }
        }
        if (sourceMismatches.isNotEmpty()) {
            v += "[C18] Source edge-presence mismatch between detailed and summarized dots " +
                "(a labeled source has edges in one but not the other — the BFS-derived summary " +
                "disagrees with the IR-level graph the detailed dot rendered): " +
                "${sourceMismatches.sorted().take(8).joinToString("; ")}${overflow(sourceMismatches.size, 8)}"
        }
        if (sinkMismatches.isNotEmpty()) {
            v += "[C18] Sink edge-presence mismatch between detailed and summarized dots " +
                "(a labeled sink has edges in one but not the other — see also C16 for the more " +
                "common 'orphan sink' case): " +
                "${sinkMismatches.sorted().take(8).joinToString("; ")}${overflow(sinkMismatches.size, 8)}"
        }
        return v
    }

    /**
     * C19: per-(source, sink) PATH CONSISTENCY between the summarized and detailed dots.
     * Every (source → sink) pair claimed by an edge of the summarized dot must have an
     * edge-path from the source's node to the sink's node in the detailed dot, and every
     * such detailed path must in turn be claimed by the summarized dot. Detailed
     * reachability is computed by a forward BFS from each labeled source node.
     */
    fun ruleC19_perSourceSinkPathConsistency(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        val detailed = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val summarized = inputs.summarizedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val detailedText = detailed.readText()
        val summarizedText = summarized.readText()

        // 1. Summary-claimed (source → sink) label pairs, in their bubble-label vocabulary.
        val summaryClaimedPairs = extractEdgesFromDot(summarizedText)
            .filter { (s, t) -> s.startsWith("Source: ") && t.startsWith("Sink: ") }
            .map { (s, t) -> s.removePrefix("Source: ").trim() to t.removePrefix("Sink: ").trim() }
            .toSet()

        // 2. Detailed-dot label ↔ node-id maps, plus per-node forward adjacency for
        //    BFS-from-source reachability.
        val detailedSourceIdByLabel = SOURCE_NODE_ID_AND_LABEL_REGEX.findAll(detailedText)
            .associate { m -> m.groupValues[2].removePrefix("Source: ").trim() to m.groupValues[1] }
        // Both sides drop the "Source: "/"Sink: " prefix, so summarized pairs and detailed pairs
        // compare as bare names.
        val detailedSinkIdByLabel = SINK_NODE_ID_AND_LABEL_REGEX.findAll(detailedText)
            .associate { m -> m.groupValues[2].removePrefix("Sink: ").trim() to m.groupValues[1] }
        val detailedSinkLabelById = detailedSinkIdByLabel.entries.associate { (l, id) -> id to l }
        // Without at least one labeled source and one labeled sink in the detailed dot, no pair
        // can be compared, so even summary-claimed pairs go unreported.
        if (detailedSourceIdByLabel.isEmpty() || detailedSinkIdByLabel.isEmpty()) return emptyList()

        val detailedEdges = extractEdgesFromDot(detailedText)
        val forwardAdjacency = mutableMapOf<String, MutableSet<String>>()
        // Duplicate edges collapse into the adjacency set.
        for ((s, t) in detailedEdges) forwardAdjacency.getOrPut(s) { mutableSetOf() }.add(t)

        // 3. Per-source detailed reachability — BFS from each labeled source's node-id.
        //    Yields the exact set of Sink-bubble labels reachable from that source in
        //    the detailed dot.
        val reachableSinksBySource = mutableMapOf<String, Set<String>>()
        // The BFS does not stop at intermediate Source or Sink nodes, so a sink counts as
        // reachable even when the only path runs through another endpoint. Example: edges A→B,
        // B→K1 and K1→K2, with A labeled "Source: a" and K1, K2 labeled sinks "k1" and "k2", yield
        // the pairs (a, k1) and (a, k2).
        for ((srcLabel, srcId) in detailedSourceIdByLabel) {
            val reached = mutableSetOf<String>()
            // Seeding visited with the start node stops a cycle back to the source from re-queuing
            // it. Each node is enqueued at most once per source.
            val visited = mutableSetOf(srcId)
            val queue = ArrayDeque<String>().apply { add(srcId) }
            while (queue.isNotEmpty()) {
                val cur = queue.removeFirst()
                detailedSinkLabelById[cur]?.let { reached += it }
                for (next in forwardAdjacency[cur].orEmpty()) {
                    if (visited.add(next)) queue.add(next)
                }
            }
            reachableSinksBySource[srcLabel] = reached
        }
        val detailedReachablePairs = reachableSinksBySource.flatMap { (src, sinks) ->
            sinks.map { src to it }
        }.toSet()

        val v = mutableListOf<String>()

        // 4. summary-claim ⊄ detailed-reachable: the summary claims a pair the detailed dot
        //    has no path for.
        val summaryClaimsWithoutDetailedPath = summaryClaimedPairs - detailedReachablePairs
        if (summaryClaimsWithoutDetailedPath.isNotEmpty()) {
            // Pairs are sorted by source, then by sink, so the preview is deterministic.
            val preview = summaryClaimsWithoutDetailedPath.sortedWith(compareBy({ it.first }, { it.second }))
                .take(10).joinToString("; ") { (s, t) -> "$s → $t" }
            v += "[C19] ${summaryClaimsWithoutDetailedPath.size} (source → sink) pair(s) claimed " +
                "by the summarized dot have NO corresponding path in the detailed dot. Either " +
                "the summary's BFS walked artifact edges (e.g. source→source IFDS sequencing " +
                "chain) that the detailed converter correctly excluded, OR the detailed " +
                "converter's contraction/trim dropped a real path: $preview${overflow(summaryClaimsWithoutDetailedPath.size, 10)}"
        }

        // 5. detailed-reachable ⊄ summary-claim: detailed has a real path the summary missed.
        val detailedPathsWithoutSummaryClaim = detailedReachablePairs - summaryClaimedPairs
        if (detailedPathsWithoutSummaryClaim.isNotEmpty()) {
            val preview = detailedPathsWithoutSummaryClaim.sortedWith(compareBy({ it.first }, { it.second }))
                .take(10).joinToString("; ") { (s, t) -> "$s → $t" }
            v += "[C19] ${detailedPathsWithoutSummaryClaim.size} (source → sink) path(s) exist " +
                "in the detailed dot but the summarized dot has no corresponding edge — the " +
                "summary's BFS missed real reachability: $preview${overflow(detailedPathsWithoutSummaryClaim.size, 10)}"
        }
        return v
    }

    /**
     * C15: detailed and summarized dots must render the SAME set of Source-bubble labels
     * and the SAME set of Sink-bubble labels. A label missing on either side means one of
     * the two pipelines did not instantiate that endpoint node.
     *
     * Complements C11/C12 (edge semantics inside one dot) and C5 (no extra endpoints).
     */
    fun ruleC15_detailedSummarizedConsistency(inputs: Inputs): List<String> {
        val detailed = inputs.detailedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val summarized = inputs.summarizedDotFile?.takeIf { it.exists() } ?: return emptyList()
        val detailedText = detailed.readText()
        val summarizedText = summarized.readText()
        val detailedSources = extractSourceLabelsFromDot(detailedText)
        val summarizedSources = extractSourceLabelsFromDot(summarizedText)
        val detailedSinks = extractSinkLabelsFromDot(detailedText)
        val summarizedSinks = extractSinkLabelsFromDot(summarizedText)
        val v = mutableListOf<String>()
        val sourcesOnlyInDetailed = detailedSources - summarizedSources
        val sourcesOnlyInSummarized = summarizedSources - detailedSources
        val sinksOnlyInDetailed = detailedSinks - summarizedSinks
        val sinksOnlyInSummarized = summarizedSinks - detailedSinks
        if (sourcesOnlyInDetailed.isNotEmpty()) {
            v += "[C15] Source nodes present in detailed but missing in summarized dot: " +
                "${sourcesOnlyInDetailed.sorted().take(10).joinToString(", ")}${overflow(sourcesOnlyInDetailed.size, 10)}"
        }
        if (sourcesOnlyInSummarized.isNotEmpty()) {
            v += "[C15] Source nodes present in summarized but missing in detailed dot: " +
                "${sourcesOnlyInSummarized.sorted().take(10).joinToString(", ")}${overflow(sourcesOnlyInSummarized.size, 10)}"
        }
        if (sinksOnlyInDetailed.isNotEmpty()) {
            v += "[C15] Sink nodes present in detailed but missing in summarized dot: " +
                "${sinksOnlyInDetailed.sorted().take(10).joinToString(", ")}${overflow(sinksOnlyInDetailed.size, 10)}"
        }
        if (sinksOnlyInSummarized.isNotEmpty()) {
            v += "[C15] Sink nodes present in summarized but missing in detailed dot: " +
                "${sinksOnlyInSummarized.sorted().take(10).joinToString(", ")}${overflow(sinksOnlyInSummarized.size, 10)}"
        }
        return v
    }

    // ============================ K (knownFacts) rules ============================

    /**
     * K1: every source fact name in `expectedSourcesObservedFacts` must be mentioned
     * in analysis.json (observed).
     */
    fun ruleK1_expectedSourceObservedFacts(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        if (inputs.expectedSourcesObservedFacts.isEmpty()) return emptyList()
        val analysis = inputs.analysisJsonFile?.takeIf { it.exists() } ?: return emptyList()
        val labelToSymbol = mapSourceDotLabelToSymbol(inputs)
        val text = analysis.readText()
        // A fact name is looked up as the dot label "Source: <factName>" and translated back to
        // its mangled symbol. The check then uses the same textual match as C6.
        val missing = inputs.expectedSourcesObservedFacts.mapNotNull { factName ->
            // A fact name maps to the dot label "Source: <factName>"; names without a
            // configured symbol are skipped.
            val mangled = labelToSymbol["Source: $factName"] ?: return@mapNotNull null
            if (!analysisMentionsSymbol(text, mangled)) factName else null
        }
        if (missing.isEmpty()) return emptyList()
        return listOf(
            "[K1] analysis.json ${analysis.name} is missing ${missing.size} " +
                "expected-observed source(s) declared in knownFacts: " +
                "${missing.sorted().take(10).joinToString(", ")}${overflow(missing.size, 10)}",
        )
    }

    /**
     * K2: every sink fact name in `expectedSinksReachedFacts` must be marked
     * reached=true in analysis.json.
     */
    fun ruleK2_expectedSinkReachedFacts(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        if (inputs.expectedSinksReachedFacts.isEmpty()) return emptyList()
        val analysis = inputs.analysisJsonFile?.takeIf { it.exists() } ?: return emptyList()
        val labelToSymbol = mapSinkDotLabelToSymbol(inputs)
        val reachedSinks = extractReachedSinkSymbols(analysis)
        val missing = inputs.expectedSinksReachedFacts.mapNotNull { factName ->
            val mangled = labelToSymbol["Sink: $factName"] ?: return@mapNotNull null
            // extractReachedSinkSymbols returns an empty set when analysis.json cannot be parsed.
            // In that case K2 reports every mapped fact as missing, while K3 reports none.
            if (mangled !in reachedSinks) factName else null
        }
        if (missing.isEmpty()) return emptyList()
        return listOf(
            "[K2] analysis.json ${analysis.name} does not mark " +
                "${missing.size} expected-reached sink(s) as reached=true (declared in knownFacts): " +
                "${missing.sorted().take(10).joinToString(", ")}${overflow(missing.size, 10)}",
        )
    }

    /**
     * K3: every sink fact name in `expectedSinksNotReachedFacts` must NOT be marked
     * reached=true in analysis.json.
     */
    fun ruleK3_expectedSinkNotReachedFacts(inputs: Inputs): List<String> {
        if (inputs.isControlFlowOnly) return emptyList()
        if (inputs.expectedSinksNotReachedFacts.isEmpty()) return emptyList()
        val analysis = inputs.analysisJsonFile?.takeIf { it.exists() } ?: return emptyList()
        val labelToSymbol = mapSinkDotLabelToSymbol(inputs)
        val reachedSinks = extractReachedSinkSymbols(analysis)
        val unexpected = inputs.expectedSinksNotReachedFacts.mapNotNull { factName ->
            val mangled = labelToSymbol["Sink: $factName"] ?: return@mapNotNull null
            if (mangled in reachedSinks) factName else null
        }
        if (unexpected.isEmpty()) return emptyList()
        return listOf(
            "[K3] analysis.json ${analysis.name} marks " +
                "${unexpected.size} sink(s) as reached=true that knownFacts declared expectedSinkNotReached: " +
                "${unexpected.sorted().take(10).joinToString(", ")}${overflow(unexpected.size, 10)}",
        )
    }

    /**
     * This uses the same positional pairing as C8: the i-th configured symbol gets the i-th
     * expected label, so both sets need matching iteration order. A label that appears twice keeps
     * the last symbol.
     */
    private fun mapSourceDotLabelToSymbol(inputs: Inputs): Map<String, String> {
        // Reverse of configuredSourceSymbols.zip(expectedSourceDotLabels).
        return inputs.configuredSourceSymbols.zip(inputs.expectedSourceDotLabels)
            .associate { (sym, label) -> label to sym }
    }

    private fun mapSinkDotLabelToSymbol(inputs: Inputs): Map<String, String> {
        return inputs.configuredSinkSymbols.zip(inputs.expectedSinkDotLabels)
            .associate { (sym, label) -> label to sym }
    }

    // ============================ helpers =========================================

    private fun callGraphNodeId(mangledSymbol: String): String = "f_$mangledSymbol"

    private fun extractSourceLabelsFromDot(dotText: String): Set<String> =
        SOURCE_NODE_LABEL_REGEX.findAll(dotText).map { it.groupValues[1].trim() }.toSet()

    private fun extractSinkLabelsFromDot(dotText: String): Set<String> =
        SINK_NODE_LABEL_REGEX.findAll(dotText).map { it.groupValues[1].trim() }.toSet()

    private fun extractSourceNodeIdsFromDot(dotText: String): Set<String> =
        SOURCE_NODE_ID_REGEX.findAll(dotText).map { it.groupValues[1] }.toSet()

    private fun extractSinkNodeIdsFromDot(dotText: String): Set<String> =
        SINK_NODE_ID_REGEX.findAll(dotText).map { it.groupValues[1] }.toSet()

    private fun extractEdgesFromDot(dotText: String): List<Pair<String, String>> =
        EDGE_REGEX.findAll(dotText).map { it.groupValues[1] to it.groupValues[2] }.toList()

    /**
     * Unparseable JSON, a non-array sinksReached, a missing "reached" and blank sinkSymbol values
     * all count as not reached.
     */
    private fun extractReachedSinkSymbols(analysisJsonFile: File): Set<String> {
        val root = readAnalysisJson(analysisJsonFile) ?: return emptySet()
        val sinksReached = root.path("sinksReached")
        if (!sinksReached.isArray) return emptySet()
        return sinksReached.filter { it.path("reached").asBoolean(false) }
            .map { it.path("sinkSymbol").asText("") }
            .filter { it.isNotBlank() }
            .toSet()
    }

    private fun readAnalysisJson(file: File): JsonNode? =
        runCatching {
            jacksonObjectMapper().readTree(file)
        }.getOrNull()

    private fun analysisMentionsSymbol(analysisJsonText: String, symbol: String): Boolean =
        symbol.isNotBlank() && (
            "\"@$symbol(" in analysisJsonText ||
                "\"@$symbol\"" in analysisJsonText ||
                "\"$symbol\"" in analysisJsonText ||
                "\"$symbol(" in analysisJsonText
            )

    private fun rawMentionsCall(rawText: String, mangledSymbol: String): Boolean =
        mangledSymbol.isNotBlank() && "@$mangledSymbol(" in rawText

    private fun isGroupSymbol(mangledSymbol: String): Boolean =
        "SourceGroupI" in mangledSymbol || "SinkGroupI" in mangledSymbol

    private fun isLeafSymbol(mangledSymbol: String): Boolean =
        "SourceLeafI" in mangledSymbol || "SinkLeafI" in mangledSymbol

    /**
     * Example: total 13 with shown 10 gives " (+3 more)". A total at or below shown gives an empty
     * string.
     */
    private fun overflow(total: Int, shown: Int): String =
        if (total > shown) " (+${total - shown} more)" else ""
}
