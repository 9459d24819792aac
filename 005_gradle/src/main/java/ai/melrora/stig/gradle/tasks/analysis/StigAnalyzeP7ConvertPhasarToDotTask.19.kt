package ai.melrora.stig.gradle.tasks.analysis

import java.util.ArrayDeque
import java.util.LinkedHashMap
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    /**
     * Part of the cache key, because every rendered function label depends on it.
     */
    @get:Input
    abstract val preserveFullNamespaces: Property<Boolean>

    // Propagates the expected ASIL of each failed sink backwards along data edges,
    // keeping the highest level seen per node.
    private fun computeMaxExpectedFailedSinkReachable(
        graph: FullGraph,
        sinkInterferenceByNodeId: Map<String, SinkInterferenceCheck>
    ): Map<String, FullGraphAsil> {
        val failedSinks = sinkInterferenceByNodeId.entries
            .asSequence()
            .filter {
                it.value.failed
            }
            .associate {
                it.key to it.value.expectedAsil
            }
        if (failedSinks.isEmpty()) {
            return emptyMap()
        }

        val reverseDataAdj = LinkedHashMap<String, MutableSet<String>>()
        graph.dataEdges().forEach { (u, v) ->
            if (u !in graph.sinkNodeIds) {
                reverseDataAdj.getOrPut(v) { linkedSetOf() }.add(u)
            }
        }

        val maxByNode = LinkedHashMap<String, FullGraphAsil>()
        val queue = ArrayDeque<String>()
        failedSinks.forEach { (sinkId, expected) ->
            maxByNode[sinkId] = expected
            queue.add(sinkId)
        }

        while (queue.isNotEmpty()) {
            val v = queue.removeFirst()
            val current = maxByNode[v] ?: continue
            reverseDataAdj[v].orEmpty().forEach { u ->
                val existing = maxByNode[u]
                // Re-enqueue only on a strict increase, so each node is revisited at most once per
                // higher level and cycles in the data graph still terminate.
                if (existing == null || current.level > existing.level) {
                    maxByNode[u] = current
                    queue.add(u)
                }
            }
        }

        return maxByNode
    }

    private fun buildReducedSinkInterferenceChecks(
        edges: Set<Pair<String, String>>,
        cfg: TaintConfig,
        labels: Map<String, String>,
        sourceAsilByFunction: Map<String, FullGraphAsil>
    ): List<SinkInterferenceCheck> {
        return cfg.sinkFunctions.map { sinkFunction ->
            val sinkLabel = formatEndpointLabel(sinkFunction, labels, cfg, "Sink")
            // Sinks without a configured level are checked against B.
            val expected = cfg.sinkAsilByFunction[sinkFunction] ?: FullGraphAsil.B
            val observed = minAsil(
                edges
                    .asSequence()
                    .filter {
                        it.first == sinkFunction
                    }
                    .mapNotNull {
                        sourceAsilByFunction[it.second]
                    }
                    .toSet()
            )
            SinkInterferenceCheck(
                sinkFunction = sinkFunction,
                sinkLabel = sinkLabel,
                expectedAsil = expected,
                observedAsil = observed,
                failed = observed != null && observed.level < expected.level
            )
        }.sortedBy {
            it.sinkFunction
        }
    }

    private fun minAsil(asils: Collection<FullGraphAsil>): FullGraphAsil? {
        if (asils.isEmpty()) {
            return null
        }
        return asils.minByOrNull {
            it.level
        }
    }

    private fun SinkInterferenceCheck.toEvidenceLine(): String {
        val status = if (failed) "FAILED" else "PASSED"
        val observed = observedAsil?.displayName ?: "NONE"
        return "Interference check: $status for sink $sinkFunction (expected=${expectedAsil.displayName}, observed=$observed)"
    }

    private fun compactInstructionLabel(
        statement: String,
        calleeSymbol: String?,
        nameLabels: Map<String, String>,
        valueAliases: MutableMap<String, String>
    ): String {
        val callRe = Regex("^(?:%[A-Za-z0-9_.]+\\s*=\\s*)?(?:(?:tail|musttail|notail)\\s+)?call\\b")
        val loadRe = Regex("^%[A-Za-z0-9_.]+\\s*=\\s*load\\s+[^,]+,\\s+ptr\\s+%?([A-Za-z0-9_.]+)")
        val storeRe = Regex("^store\\s+[^,]+\\s+([^,]+),\\s+ptr\\s+%?([A-Za-z0-9_.]+)")
        val arithmeticRe =
            Regex("^%[A-Za-z0-9_.]+\\s*=\\s*(add|sub|mul|sdiv|udiv|fadd|fsub|fmul|fdiv|and|or|xor)\\b(?:\\s+\\w+)*\\s+([^,]+),\\s+(.+)$")
        val defVar = extractDefinedVariable(statement)

        // Calls are matched first. Store, load and arithmetic patterns are all anchored at the
        // start of the statement, so only the leading instruction decides the branch.
        if (callRe.containsMatchIn(statement)) {
            val callee = (calleeSymbol?.let { nameLabels[it] ?: it } ?: extractCallTarget(statement)?.let {
                nameLabels[it] ?: it
            } ?: "<call>")
            val calleeLabel = compactFunctionLabel(callee)
            val resultTarget = defVar?.let {
                val human = humanizeSsaToken(it)
                // A call result is aliased to its own display name, not the callee.
                valueAliases[it] = human
                human
            }
            return if (resultTarget != null) "$resultTarget = $calleeLabel" else calleeLabel
        }

        storeRe.find(statement)?.let { m ->
            val value = compactValueLabel(m.groupValues[1], valueAliases)
            val pointer = compactValueLabel(m.groupValues[2], valueAliases)
            return "*$pointer = $value"
        }

        loadRe.find(statement)?.let { m ->
            val pointer = compactValueLabel(m.groupValues[1], valueAliases)
            val resultTarget = defVar?.let {
                val human = humanizeSsaToken(it)
                // The loaded value is aliased to the pointer name, so later uses read as the
                // variable. "%3 = load i32, ptr %x" gives "tmp3 = *x", and later %3 shows as "x".
                valueAliases[it] = pointer
                human
            }
            return if (resultTarget != null) "$resultTarget = *$pointer" else "*$pointer"
        }

        arithmeticRe.find(statement)?.let { m ->
            val op = m.groupValues[1]
            val left = compactValueLabel(m.groupValues[2], valueAliases)
            val right = compactValueLabel(m.groupValues[3], valueAliases)
            val formatted = formatBinaryOperation(op, left, right)
            val resultTarget = defVar?.let {
                val human = humanizeSsaToken(it)
                // Aliases nest expressions into later labels. With %3 aliased to x, "%5 = add nsw
                // i32 %3, 1" gives "tmp5 = x + 1", and %5 then reads "x + 1". The cap of 48 keeps
                // chains from growing unbounded.
                valueAliases[it] = shorten(formatted, 48)
                human
            }
            return if (resultTarget != null) "$resultTarget = $formatted" else formatted
        }

        // Anything unmatched falls back to an opcode category. Its result alias uses "computed
        // value" instead of the generic "based on inputs".
        val opcode = extractOpcode(statement)
        val action = computeActionForOpcode(opcode)
        val resultTarget = defVar?.let {
            val human = humanizeSsaToken(it)
            valueAliases[it] = computeAliasForAction(action)
            human
        }

        return if (resultTarget != null) "$resultTarget = $action" else action
    }

    private fun computeActionForOpcode(opcode: String): String {
        return when (opcode.lowercase()) {
            "add", "fadd" -> "sum"
            "sub", "fsub" -> "difference"
            "mul", "fmul" -> "product"
            "sdiv", "udiv", "fdiv" -> "quotient"
            "and" -> "bitwise and"
            "or" -> "bitwise or"
            "xor" -> "bitwise xor"
            "zext", "sext", "fpext", "fptrunc", "fptoui", "fptosi", "sitofp", "uitofp",
            "trunc", "ptrtoint", "inttoptr", "bitcast", "addrspacecast" -> "cast"
            "select" -> "selection"
            "phi" -> "merge"
            "getelementptr" -> "address calculation"
            "icmp", "fcmp" -> "comparison"
            else -> "based on inputs"
        }
    }

    private fun formatBinaryOperation(opcode: String, left: String, right: String): String {
        val symbol = when (opcode.lowercase()) {
            "add", "fadd" -> "+"
            "sub", "fsub" -> "-"
            "mul", "fmul" -> "*"
            "sdiv", "udiv", "fdiv" -> "/"
            "and" -> "&"
            "or" -> "|"
            "xor" -> "^"
            else -> null
        }
        return if (symbol != null) {
            "$left $symbol $right"
        } else {
            "${computeActionForOpcode(opcode)}($left, $right)"
        }
    }

    private fun computeAliasForAction(action: String): String {
        return if (action == "based on inputs") "computed value" else action
    }

    private fun extractOpcode(statement: String): String {
        val noResult = statement.replace(Regex("^%[A-Za-z0-9_.]+\\s*=\\s*"), "").trim()
        return noResult.substringBefore(' ').lowercase()
    }

    private fun extractDefinedVariable(statement: String): String? {
        return Regex("^%([A-Za-z0-9_.]+)\\s*=").find(statement)?.groupValues?.getOrNull(1)?.trim()
            ?.ifBlank {
                null
            }
    }

    private fun extractCallTarget(statement: String): String? {
        val at = statement.indexOf('@')
        if (at < 0) {
            return null
        }
        // The name runs from the first '@' to the first '(' or whitespace: "call void @foo(i32
        // %1)" gives "foo".
        val end = statement.substring(at + 1).indexOfFirst {
            it == '(' || it.isWhitespace()
        }
        val raw = if (end < 0) statement.substring(at + 1) else statement.substring(at + 1, at + 1 + end)
        return raw.ifBlank {
            null
        }
    }

    private fun compactValueLabel(raw: String, valueAliases: Map<String, String>): String {
        val value = raw.trim()
        // The first %token anywhere in the operand wins, so a typed operand like "i32 %3" resolves
        // to %3.
        Regex("%([A-Za-z0-9_.]+)").find(value)?.let {
            val token = it.groupValues[1]
            return valueAliases[token] ?: humanizeSsaToken(token)
        }
        Regex("@([^ (]+)").find(value)?.let {
            return compactFunctionLabel(it.groupValues[1])
        }

        if (value.matches(Regex("^[A-Za-z_][A-Za-z0-9_.]*$"))) {
            return valueAliases[value] ?: value
        }

        if (value.matches(Regex("^[-]?[0-9]+$"))) {
            return value
        }

        return value
    }

    private fun humanizeSsaToken(token: String): String {
        // Numbered SSA values such as %7 become "tmp7". Named values are kept.
        return if (token.matches(Regex("^[0-9]+$"))) {
            "tmp$token"
        } else {
            token
        }
    }

    private fun compactFunctionLabel(raw: String): String {
        val text = raw.trim()
        if (text.isBlank()) {
            return "<unknown>"
        }
        val normalized = text.removePrefix("@").trim()

        val callableHead = normalized.substringBefore('(').trim().ifBlank {
            normalized
        }
        // Reached only when nothing remains after "@" is stripped.
        if (callableHead.isBlank()) {
            return "<unknown>()"
        }

        if (preserveFullNamespaces.get()) {
            return "$callableHead()"
        }

        // Keeps only the last two "::" segments, each cut to the text after its last space. "int
        // ns::Foo::bar(int)" gives "Foo::bar()".
        val parts = callableHead.split("::").map {
            it.trim()
        }.filter {
            it.isNotBlank()
        }
        if (parts.size >= 2) {
            val owner = parts[parts.size - 2].substringAfterLast(' ').trim()
            val function = parts.last().substringAfterLast(' ').trim().ifBlank {
                "<unknown>"
            }
            return if (owner.isNotBlank()) "$owner::$function()" else "$function()"
        }

        return "${callableHead.substringAfterLast(' ').trim().ifBlank {
            "<unknown>"
        }}()"
    }
}
