package ai.melrora.stig.gradle.tasks

import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

/**
 * Cacheable Gradle task that derives component interface points from interface entries and an LLVM
 * IR module listing.
 */
@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    companion object {
        // Captures the SSA name of a getelementptr that addresses field index 2 (the callback) of a struct.
        private val callbackFieldGepRegex = Regex(
            "^\\s*(%[A-Za-z0-9_.$]+)\\s*=\\s*getelementptr\\b.*\\bi32\\s+0,\\s*i32\\s+2\\b"
        )
        /**
         * Matches every SSA value name in an argument string, for example "%12" or "%this.addr".
         */
        private val ssaNameRegex = Regex("%[A-Za-z0-9_.$]+")

    }

    /**
     * executeToken is a substring searched for in callee symbols. firstOrNull takes the first
     * entry whose token matches, so entry order decides overlapping matches.
     */
    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_")
    }

    /**
     * Non-array input yields an empty list. Entries are deduplicated per "topic::field", keeping
     * the highest ASIL, in first-seen order.
     */
    private fun parseInterfaceEntries(
        node: JsonNode,
        asilKey: String,
        ignoreEnumValuesFlag: Boolean
    ): List<InterfaceField> {
        if (!node.isArray) {
            return emptyList()
        }
        val byTopicAndField = linkedMapOf<String, InterfaceField>()
        node.forEach { item ->
            val interfaceElement = item.path("interface_element").asText("").trim()
            if (interfaceElement.isBlank()) {
                return@forEach
            }
            // "Speed::value.x" gives topic "Speed" and field "value.x". Without "::" the field
            // falls back to "", so the entry is dropped.
            val topic = interfaceElement.substringBefore("::").trim()
            if (topic.isBlank()) {
                return@forEach
            }
            val field = interfaceElement.substringAfter("::", "").trim()
            if (field.isBlank()) {
                return@forEach
            }
            if (ignoreEnumValuesFlag && isEnumValueField(field)) {
                return@forEach
            }
            val asilRaw = item.path(asilKey).asText("").trim()
            val normalizedAsil = normalizeAsil(asilRaw)
            val key = "$topic::$field"
            val current = byTopicAndField[key]
            // Only a strictly higher rank replaces the stored entry, so ties keep the first one.
            // An unrecognised ASIL ranks -1 and loses to any valid value, including QM.
            if (current == null || compareAsil(normalizedAsil, current.asil) > 0) {
                byTopicAndField[key] = InterfaceField(topic, field, normalizedAsil)
            }
        }
        return byTopicAndField.values.toList()
    }

    /**
     * The last dotted segment must be 'k' followed by an uppercase letter, digit or underscore.
     * "mode.kActive" matches and "mode.kind" does not.
     */
    private fun isEnumValueField(field: String): Boolean {
        val tail = field.substringAfterLast('.').trim()
        return tail.matches(Regex("k[A-Z0-9_].*"))
    }

    private fun compareAsil(left: String?, right: String?): Int {
        val leftRank = asilRank(left) ?: -1
        val rightRank = asilRank(right) ?: -1
        return leftRank.compareTo(rightRank)
    }

    /**
     * Hyphen and case are normalised, so "asil-b" becomes "B". Anything outside QM/A–D gives null.
     */
    private fun normalizeAsil(raw: String?): String? {
        if (raw.isNullOrBlank()) {
            return null
        }
        val norm = raw.trim().uppercase(Locale.ROOT).replace("-", "_")
        return when (norm) {
            "QM", "A", "B", "C", "D" -> norm
            "ASIL_A" -> "A"
            "ASIL_B" -> "B"
            "ASIL_C" -> "C"
            "ASIL_D" -> "D"
            else -> null
        }
    }

    /**
     * Unrecognised values are dropped. An empty result gives null, and on ties the first value
     * wins.
     */
    private fun maxAsil(values: List<String>): String? {
        return values
            .mapNotNull { normalizeAsil(it) }
            .maxByOrNull { asilRank(it) ?: -1 }
    }

    /**
     * Accepts the short and ASIL_ forms in any case, but not hyphenated ones.
     */
    private fun asilRank(asil: String?): Int? {
        return when (asil?.trim()?.uppercase(Locale.ROOT)) {
            "QM" -> 0
            "A", "ASIL_A" -> 1
            "B", "ASIL_B" -> 2
            "C", "ASIL_C" -> 3
            "D", "ASIL_D" -> 4
            else -> null
        }
    }

    /**
     * Argument index 1 of each callback-creation call is taken as the topic, with a trailing "*"
     * removed. Repeated registrations collapse into a set per topic.
     */
    private fun loadRegisteredCallbackKindsByTopic(moduleLlFile: File): Map<String, Set<CommandKind>> {
        val byTopic = linkedMapOf<String, MutableList<CommandKind>>()
        moduleLlFile.forEachLine { line ->
            if (!line.contains("bridge_create_callback_for_")) {
                return@forEachLine
            }
            val callInstr = parseDirectCallInstruction(line) ?: return@forEachLine
            val callSymbol = callInstr.symbol
            val kind = CommandKind.entries.firstOrNull { callSymbol.contains("bridge_create_callback_for_${it.executeToken}") }
                ?: return@forEachLine
            val topic = callInstr.args.getOrNull(1)
                ?.trim()
                ?.removeSuffix("*")
                ?.trim()
                ?: return@forEachLine
            byTopic.getOrPut(topic) { mutableListOf() }.add(kind)
        }
        return byTopic.mapValues { it.value.toSet() }
    }

    private fun discoverRuntimeEndpointForTopic(
        moduleLlFile: File,
        functionDefinitions: Map<String, LlFunctionDefinition>,
        topic: String,
        candidateKinds: List<CommandKind>
    ): DiscoveredRuntimeEndpoint {
        val executeDefinitions = findExecuteDefinitionsForTopic(functionDefinitions, topic, candidateKinds)
        // Exactly one Execute function must match. Sorting keeps the error text deterministic.
        if (executeDefinitions.size != 1) {
            val matchedSymbols = executeDefinitions.map { it.symbol }.sorted()
            val kindNames = candidateKinds.joinToString("|") { it.name }
            val details = if (matchedSymbols.isEmpty()) "<none>" else matchedSymbols.joinToString(", ")
            throw GradleException(
                "Expected exactly one Execute function for topic '$topic' and kinds=$kindNames, found ${matchedSymbols.size}: $details"
            )
        }

        val executeDefinition = executeDefinitions.single()
        val functionBodies = loadLlFunctionBodies(moduleLlFile, setOf(executeDefinition.symbol))
        val executeBody = functionBodies[executeDefinition.symbol]
            ?: throw GradleException("Could not load body for Execute function '${executeDefinition.symbol}' (topic '$topic')")

        // These are mutable so the scan can move to the nested lambda. Later messages name
        // whichever function was scanned.
        var callbackScanSymbol = executeDefinition.symbol
        var callbackScanBody = executeBody
        var callbackVars = callbackScanBody
            .mapNotNull { line -> callbackFieldGepRegex.find(line.text)?.groupValues?.getOrNull(1) }
            .toSet()
        // Without a direct callback field access, the callback is reached through a nested lambda.
        if (callbackVars.isEmpty()) {
            val nestedLambdaDefinition = findNestedExecuteLambdaDefinition(functionDefinitions, executeDefinition, topic)
            val nestedBodies = loadLlFunctionBodies(moduleLlFile, setOf(nestedLambdaDefinition.symbol))
            val nestedBody = nestedBodies[nestedLambdaDefinition.symbol]
                ?: throw GradleException("Could not load nested Execute lambda body '${nestedLambdaDefinition.symbol}' for topic '$topic'")
            callbackScanSymbol = nestedLambdaDefinition.symbol
            callbackScanBody = nestedBody
            callbackVars = callbackScanBody
                .mapNotNull { line -> callbackFieldGepRegex.find(line.text)?.groupValues?.getOrNull(1) }
                .toSet()
            if (callbackVars.isEmpty()) {
                throw GradleException(
                    "No callback field access (index 2) found in Execute '${executeDefinition.symbol}' or nested lambda '${nestedLambdaDefinition.symbol}' for topic '$topic'"
                )
            }
        }

        // Only calls whose symbol contains both "move_only_function" and "clE" qualify. Their
        // callback argument must use a callback GEP result.
        val candidates = mutableListOf<CallbackCallCandidate>()
        callbackScanBody.forEach { line ->
            val directCall = parseDirectCallInstruction(line.text) ?: return@forEach
            if (!directCall.symbol.contains("move_only_function") || !directCall.symbol.contains("clE")) {
                return@forEach
            }
            // These are the indices of arguments that mention any callback GEP result. None means
            // the call is skipped, and more than one is treated as ambiguous.
            val callbackArgIndices = directCall.args.mapIndexedNotNull { index, arg ->
                val usedSsaNames = ssaNameRegex.findAll(arg).map { it.value }.toSet()
                if (callbackVars.any { it in usedSsaNames }) {
                    index
                } else {
                    null
                }
            }
            if (callbackArgIndices.isEmpty()) {
                return@forEach
            }
            if (callbackArgIndices.size > 1) {
                throw GradleException(
                    "Ambiguous callback argument mapping in call '${directCall.symbol}' at line ${line.lineNumber} in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}')"
                )
            }
            candidates += CallbackCallCandidate(
                directCall.symbol,
                directCall.args,
                callbackArgIndices.single(),
                line.lineNumber
            )
        }

        // Exactly one qualifying call is required. Zero or several fail the build rather than
        // guessing.
        if (candidates.isEmpty()) {
            throw GradleException(
                "No runtime callback call function (...move_only_function...cl...) found in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}') for topic '$topic'"
            )
        }
        if (candidates.size > 1) {
            val details = candidates.joinToString(", ") { "${it.callee}@line${it.sourceLine}" }
            throw GradleException(
                "Multiple runtime callback call function matches in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}') for topic '$topic': $details"
            )
        }
        val callbackCall = candidates.single()
        // The kind comes from the Execute definition and may be absent.
        val commandKind = executeDefinition.commandKind
            ?: throw GradleException("Missing command kind metadata for Execute function '${executeDefinition.symbol}'")

        val endpoint = discoverEndpointForCallback(
            functionDefinitions = functionDefinitions,
            callbackCall = callbackCall,
            commandKind = commandKind,
            topic = topic
        )
        return DiscoveredRuntimeEndpoint(
            endpoint.name,
            endpoint.location.ret,
            endpoint.location.params,
            executeDefinition.symbol,
            commandKind
        )
    }

}
