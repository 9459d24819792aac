package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    private fun buildPreferredSourceEndpointAliasByFunction(
        cfg: TaintConfig,
        functionCallEdges: Set<Pair<String, String>>,
        functionLabels: Map<String, String> = emptyMap(),
    ): Map<String, String> {
        if (cfg.sourceFunctions.isEmpty()) return emptyMap()
        // With no call edges, each source is its own alias and no other function gets one.
        if (functionCallEdges.isEmpty()) return cfg.sourceFunctions.associateWith { it }

        val adjacency = linkedMapOf<String, MutableSet<String>>()
        val knownFunctions = linkedSetOf<String>()
        knownFunctions.addAll(cfg.sourceFunctions)
        functionCallEdges.forEach { (from, to) ->
            if (from.isBlank() || to.isBlank()) return@forEach
            adjacency.getOrPut(from) { linkedSetOf() }.add(to)
            knownFunctions.add(from)
            knownFunctions.add(to)
        }

        val cache = linkedMapOf<String, String?>()

        // Memoized walk over callees; a function under evaluation maps to null so cycles end.
        fun resolve(function: String): String? {
            if (cache.containsKey(function)) return cache[function]
            if (function in cfg.sourceFunctions) {
                cache[function] = function
                return function
            }
            // This placeholder stops a cycle from recursing back into this function forever.
            cache[function] = null

            val successors = adjacency[function] ?: emptySet()
            val candidateSources = linkedSetOf<String>()
            successors.forEach { successor ->
                val resolved = resolve(successor)
                if (!resolved.isNullOrBlank()) {
                    candidateSources.add(resolved)
                }
            }
            val selected = selectPreferredSourceAlias(function, candidateSources, functionLabels)
            cache[function] = selected
            return selected
        }

        val aliases = linkedMapOf<String, String>()
        // Functions that reach no source, or reach several equally scored ones, get no entry.
        knownFunctions.forEach { function ->
            resolve(function)?.let { aliases[function] = it }
        }
        return aliases
    }

    private fun buildPreferredSourceEndpointAliasByCallContext(
        cfg: TaintConfig,
        callSites: List<CallSite>,
        functionLabels: Map<String, String> = emptyMap(),
    ): Map<Pair<String, String>, String> {
        if (cfg.sourceFunctions.isEmpty()) return emptyMap()
        // Unlike the per-function map, no call sites yields no aliases, not even source-to-self.
        if (callSites.isEmpty()) return emptyMap()

        val outgoingByFunction = linkedMapOf<String, MutableList<CallSite>>()
        callSites.forEach { callSite ->
            val caller = callSite.callerFunction.trim()
            val callee = callSite.calleeFunction.trim()
            // Call sites with a blank caller or callee are never walked and never get an alias.
            if (caller.isBlank() || callee.isBlank()) return@forEach
            outgoingByFunction.getOrPut(caller) { mutableListOf() }.add(callSite)
        }

        val cache = linkedMapOf<Pair<String, String>, String?>()

        // Memoized walk from a call edge through the callee's own calls; an edge under
        // evaluation maps to null so cycles end.
        fun resolve(caller: String, callee: String): String? {
            // Results are memoized per caller/callee pair, so the same callee can resolve
            // differently under different callers.
            val key = caller to callee
            if (cache.containsKey(key)) return cache[key]
            if (callee in cfg.sourceFunctions) {
                cache[key] = callee
                return callee
            }
            // This placeholder stops a cycle of call edges from recursing forever.
            cache[key] = null

            val outgoingEdges = outgoingByFunction[callee] ?: emptyList()
            val candidateSources = linkedSetOf<String>()
            outgoingEdges.forEach { edge ->
                val resolved = resolve(edge.callerFunction.trim(), edge.calleeFunction.trim())
                if (!resolved.isNullOrBlank()) {
                    candidateSources.add(resolved)
                }
            }

            val selected = selectPreferredSourceAlias(callee, candidateSources, functionLabels)
            cache[key] = selected
            return selected
        }

        val aliases = linkedMapOf<Pair<String, String>, String>()
        callSites.forEach { callSite ->
            val caller = callSite.callerFunction.trim()
            val callee = callSite.calleeFunction.trim()
            if (caller.isBlank() || callee.isBlank()) return@forEach
            resolve(caller, callee)?.let { alias ->
                aliases[caller to callee] = alias
            }
        }
        return aliases
    }

    private fun selectPreferredSourceAlias(
        originFunction: String,
        candidateSources: Set<String>,
        functionLabels: Map<String, String>,
    ): String? {
        if (candidateSources.isEmpty()) return null
        if (candidateSources.size == 1) return candidateSources.first()

        // Candidates sort by score descending, then by name, so ties and the winner come out the
        // same on every run.
        val ranked = candidateSources
            .map { source ->
                source to sourceAliasSimilarityScore(originFunction, source, functionLabels)
            }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })

        // The alias is returned only when the top score is strictly higher than the runner-up; two
        // equal scores give null.
        val top = ranked.first()
        val second = ranked.getOrNull(1)
        if (second == null) return top.first
        // Require strict preference. If multiple sources are equally plausible, suppress alias.
        return if (top.second > second.second) top.first else null
    }

    private fun sourceAliasSimilarityScore(
        originFunction: String,
        candidateSource: String,
        functionLabels: Map<String, String>,
    ): Int {
        // Labels replace raw names for token overlap when present; the common prefix below always
        // uses the raw names.
        val originLabel = functionLabels[originFunction] ?: originFunction
        val sourceLabel = functionLabels[candidateSource] ?: candidateSource
        val originTokens = sourceAliasTokens(originLabel)
        val sourceTokens = sourceAliasTokens(sourceLabel)
        val overlap = if (originTokens.isNotEmpty() && sourceTokens.isNotEmpty()) {
            originTokens.intersect(sourceTokens).size
        } else {
            0
        }

        val originName = originFunction.trim()
        val sourceName = candidateSource.trim()
        val commonPrefix = originName
            .zip(sourceName)
            .takeWhile { (left, right) -> left == right }
            .size

        // One shared token is worth 100, so token overlap outweighs any shared prefix shorter than
        // 100 characters. For example, "read_input_wrapper" against "read_input" shares the tokens
        // read and input (200) plus a 10-character prefix, giving 210.
        return overlap * 100 + commonPrefix
    }

    private fun sourceAliasTokens(functionName: String): Set<String> {
        // Everything from the first '(' on is dropped, so argument types never count as tokens.
        val lower = functionName
            .substringBefore('(')
            .trim()
            .lowercase()
        if (lower.isBlank()) return emptySet()

        val coarseTokens = lower
            .replace("::", " ")
            .replace(Regex("[^a-z0-9_]+"), " ")
            .split(Regex("\\s+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
        if (coarseTokens.isEmpty()) return emptySet()

        val expanded = coarseTokens.flatMap { token ->
            token
                .split('_')
                .map { it.trim() }
                .filter { it.isNotBlank() }
        }
        // Both whole and underscore-split tokens are kept. For example, "Foo::read_input(int)"
        // gives {foo, read_input, read, input}.
        return LinkedHashSet<String>().apply {
            addAll(coarseTokens)
            addAll(expanded)
        }
    }

    private fun parseDemangledMemberSymbol(
        mangledSymbol: String,
        demangledSymbol: String,
    ): MemberSymbolInfo? {
        val normalized = demangledSymbol.trim()
        if (normalized.isBlank()) return null
        val openParenIndex = normalized.indexOf('(')
        // The last ')' is used so that parentheses nested in argument types stay inside the
        // argument text.
        val closeParenIndex = normalized.lastIndexOf(')')
        if (openParenIndex < 0 || closeParenIndex <= openParenIndex) return null

        val head = normalized.substring(0, openParenIndex).trim()
        val args = normalized.substring(openParenIndex + 1, closeParenIndex).trim()
        val separator = head.lastIndexOf("::")
        // A separator at index 0 or missing means there is no owner, so this is not a member
        // symbol.
        if (separator <= 0) return null

        val owner = head.substring(0, separator).trim()
        if (owner.isBlank()) return null
        val method = head.substring(separator + 2).trim()
        if (method.isBlank()) return null

        val ownerSimple = owner.substringAfterLast("::").trim()
        if (ownerSimple.isBlank()) return null

        // A constructor's method name equals the last segment of its owner, for example "A::B::B".
        val isConstructor = method == ownerSimple
        val isDestructor = method == "~$ownerSimple"

        return MemberSymbolInfo(
            mangledSymbol,
            owner,
            method,
            countTopLevelArguments(args),
            isConstructor,
            isDestructor,
        )
    }

    private fun countTopLevelArguments(rawArgs: String): Int {
        val args = rawArgs.trim()
        // An empty list and "void" both mean zero arguments; any other text has at least one.
        if (args.isBlank() || args == "void") return 0
        var depthParen = 0
        var depthAngle = 0
        var depthBracket = 0
        var count = 1
        // Commas inside (), <> or [] belong to a nested type and do not start a new argument. For
        // example, "std::map<int, int>, char" counts 2.
        args.forEach { ch ->
            when (ch) {
                '(' -> depthParen++
                ')' -> if (depthParen > 0) depthParen--
                '<' -> depthAngle++
                '>' -> if (depthAngle > 0) depthAngle--
                '[' -> depthBracket++
                ']' -> if (depthBracket > 0) depthBracket--
                ',' -> if (depthParen == 0 && depthAngle == 0 && depthBracket == 0) count++
            }
        }
        return count
    }

    private fun dFactReferencesConfiguredFunctionParam(
        dLine: String,
        function: String,
        configuredParamIndexes: List<Int>,
    ): Boolean {
        val functionPattern = Regex.escape(function)
        // Matches facts of the form "ID: <function>.<index>;"; the escape makes dots and other
        // symbols in the function name match literally.
        val observedIndexes = Regex("\\bID:\\s*$functionPattern\\.([0-9]+)\\s*;")
            .findAll(dLine)
            .mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }
            .toList()

        if (observedIndexes.isEmpty()) return false
        // With no configured indexes, any parameter of the function counts.
        if (configuredParamIndexes.isEmpty()) return true

        // observed - 1 is only checked when observed is above zero.
        val configured = configuredParamIndexes.toSet()
        // Accept an observed index that is off by one from a configured index.
        return observedIndexes.any { observed ->
            observed in configured ||
                (observed + 1) in configured ||
                ((observed - 1) in configured && observed > 0)
        }
    }

}
