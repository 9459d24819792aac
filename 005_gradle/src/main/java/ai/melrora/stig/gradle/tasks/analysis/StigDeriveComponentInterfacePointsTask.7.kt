package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.metamodels.highway.parseAsil
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.InvalidUserDataException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_")
    }

    companion object {
        // Captures the SSA name of a getelementptr that addresses field index 2 (the callback member).
        private val callbackFieldGepRegex = Regex(
            """^\s*(%[A-Za-z0-9_.$]+)\s*=\s*getelementptr\b.*\bi32\s+0,\s*i32\s+2\b"""
        )
        private val ssaNameRegex = Regex("%[A-Za-z0-9_.$]+")
    }

    private fun readJsonTreeOrFail(file: File, what: String): JsonNode {
        return try {
            jacksonObjectMapper().readTree(file)
        } catch (e: JsonProcessingException) {
            val loc = e.location
            val where = if (loc != null && loc.lineNr > 0) " (line ${loc.lineNr}, column ${loc.columnNr})" else ""
            // Showing the offending line is best effort. A read failure or an out-of-range line
            // just omits it, so the original parse error is never masked.
            val offending = loc?.takeIf { it.lineNr > 0 }
                ?.let { location ->
                    runCatching { file.readLines().getOrNull(location.lineNr - 1) }.getOrNull()
                        ?.trim()?.let { "\n  offending line: $it" }
                }
                .orEmpty()
            throw InvalidUserDataException(
                "Malformed JSON in $what$where:\n" +
                "  file:  ${file.absolutePath}\n" +
                "  cause: ${e.originalMessage}$offending\n" +
                "  hint:  the file must be a single well-formed JSON document — check for a " +
                "truncated, duplicated, or concatenated block (e.g. two documents merged into one) " +
                "at the location above.",
                e
            )
        }
    }

    private fun parseInterfaceAsil(interfaceAsilFile: File, ignoreEnumValuesFlag: Boolean): InterfaceAsil {
        val root = readJsonTreeOrFail(interfaceAsilFile, "interface ASIL annotation file (interfacePointsFile)")
        // Entries under "subscribed" are read with the Required_ASIL column and become the first
        // InterfaceAsil list; "published" entries use Actual_ASIL and become the second.
        val provided = parseInterfaceEntries(root.path("subscribed"), "Required_ASIL(QM,A,B,C,D)", ignoreEnumValuesFlag)
        val required = parseInterfaceEntries(root.path("published"), "Actual_ASIL(QM,A,B,C,D)", ignoreEnumValuesFlag)
        return InterfaceAsil(provided, required)
    }

    private fun parseInterfaceEntries(node: JsonNode, asilKey: String, ignoreEnumValuesFlag: Boolean): List<InterfaceField> {
        // A missing or non-array node yields no entries instead of an error.
        if (!node.isArray) {
            return emptyList()
        }
        val byContractAndField = LinkedHashMap<String, InterfaceField>()
        node.forEach { entryNode ->
            val interfaceElement = entryNode.path("interface_element").asText("").trim()
            if (interfaceElement.isBlank()) {
                return@forEach
            }
            // The element is split at the first "::". With no "::", the contract gets the whole
            // text and the field comes out blank, so the entry is skipped. "A::b::c" gives
            // contract "A" and field "b::c".
            val contractName = interfaceElement.substringBefore("::").trim()
            if (contractName.isBlank()) {
                return@forEach
            }
            val fieldName = interfaceElement.substringAfter("::", "").trim()
            if (fieldName.isBlank()) {
                return@forEach
            }
            if (ignoreEnumValuesFlag && isEnumValueField(fieldName)) {
                return@forEach
            }
            val selectedAsil = entryNode.path(asilKey).asText("").trim()
            val normalizedAsil = normalizeAsil(selectedAsil)
            val key = "${contractName}::${fieldName}"
            val existing = byContractAndField[key]
            // Duplicate contract::field entries collapse to the highest ASIL, and the first-seen
            // order is kept. An unparseable ASIL ranks below QM, so any parsed value replaces it.
            if (existing == null || compareAsil(normalizedAsil, existing.asil) > 0) {
                byContractAndField[key] = InterfaceField(contractName, fieldName, normalizedAsil)
            }
        }
        return byContractAndField.values.toList()
    }

    /**
     * Only the last dotted segment is tested. "Mode.kIdle" matches; "Mode.kind" does not, because
     * 'i' is lowercase.
     */
    private fun isEnumValueField(field: String): Boolean {
        val tail = field.substringAfterLast('.').trim()
        return Regex("k[A-Z0-9_].*").matches(tail)
    }

    /**
     * Null or unparseable values map to -1, so they compare equal to each other and below every
     * real ASIL.
     */
    private fun compareAsil(left: String?, right: String?): Int {
        val leftOrd = parseAsil(left)?.ordinal ?: -1
        val rightOrd = parseAsil(right)?.ordinal ?: -1
        return leftOrd.compareTo(rightOrd)
    }

    private fun normalizeAsil(raw: String?): String? {
        return parseAsil(raw)?.name
    }

    /**
     * Unparseable values are dropped; an empty or all-invalid list gives null.
     */
    private fun maxAsil(values: List<String>): String? {
        return values.mapNotNull { parseAsil(it) }.maxByOrNull { it.ordinal }?.name
    }

    private fun loadRegisteredCallbackKindsByTopic(moduleLlFile: File): Map<String, Set<CommandKind>> {
        val byTopic = mutableMapOf<String, MutableList<CommandKind>>()
        moduleLlFile.forEachLine { loadRegisteredCallbackKindsByTopicLambda0(it, byTopic) }
        // The same kind registered several times for a topic collapses to one entry.
        return byTopic.mapValues { (_, kinds) -> kinds.toSet() }
    }

    private fun discoverRuntimeEndpointForTopic(
        moduleLlFile: File,
        functionDefinitions: Map<String, LlFunctionDefinition>,
        topic: String,
        candidateKinds: List<CommandKind>
    ): DiscoveredRuntimeEndpoint {
        val executeDefinitions = findExecuteDefinitionsForTopic(functionDefinitions, topic, candidateKinds)
        // Zero or several matching Execute functions both fail, listing the sorted symbols so the
        // error text is deterministic.
        if (executeDefinitions.size != 1) {
            val kindNames = candidateKinds.joinToString("|") { it.name }
            val matchedSymbols = executeDefinitions.map { it.symbol }.sorted()
            val details = if (matchedSymbols.isEmpty()) "<none>" else matchedSymbols.joinToString(", ")
            throw GradleException(
                "Expected exactly one Execute function for topic '$topic' and kinds=$kindNames, " +
                    "found ${matchedSymbols.size}: $details"
            )
        }
        val executeDefinition = executeDefinitions.single()
        val executeBody = loadLlFunctionBodies(moduleLlFile, setOf(executeDefinition.symbol))[executeDefinition.symbol]
            ?: throw GradleException("Could not load body for Execute function '${executeDefinition.symbol}' (topic '$topic')")

        var callbackScanSymbol = executeDefinition.symbol
        var callbackScanBody = executeBody
        var callbackVars = callbackScanBody
            .mapNotNull { callbackFieldGepRegex.find(it.text)?.groupValues?.getOrNull(1) }
            .toSet()

        // When Execute does not touch field index 2 directly, the callback access is looked for in
        // its nested lambda instead. All later matching uses whichever body held the access.
        if (callbackVars.isEmpty()) {
            val nestedLambdaDefinition = findNestedExecuteLambdaDefinition(functionDefinitions, executeDefinition, topic)
            callbackScanSymbol = nestedLambdaDefinition.symbol
            callbackScanBody = loadLlFunctionBodies(moduleLlFile, setOf(nestedLambdaDefinition.symbol))[nestedLambdaDefinition.symbol]
                ?: throw GradleException(
                    "Could not load nested Execute lambda body '${nestedLambdaDefinition.symbol}' for topic '$topic'"
                )
            callbackVars = callbackScanBody
                .mapNotNull { callbackFieldGepRegex.find(it.text)?.groupValues?.getOrNull(1) }
                .toSet()
            if (callbackVars.isEmpty()) {
                throw GradleException(
                    "No callback field access (index 2) found in Execute '${executeDefinition.symbol}' " +
                        "or nested lambda '${nestedLambdaDefinition.symbol}' for topic '$topic'"
                )
            }
        }

        val candidates = callbackScanBody.mapNotNull { bodyLine ->
            val call = parseDirectCallInstruction(bodyLine.text) ?: return@mapNotNull null
            // Only calls whose symbol contains both "move_only_function" and "clE" count as the
            // callback invocation.
            if (!call.symbol.contains("move_only_function") || !call.symbol.contains("clE")) {
                return@mapNotNull null
            }
            // Indices of arguments that mention any SSA name loaded from the callback field.
            // Exactly one is required per call so the callback position is unambiguous.
            val callbackArgIndices = call.args.mapIndexedNotNull { index, arg ->
                val usedSsaNames = ssaNameRegex.findAll(arg).map { it.value }.toSet()
                if (callbackVars.any { it in usedSsaNames }) index else null
            }
            if (callbackArgIndices.isEmpty()) {
                return@mapNotNull null
            }
            if (callbackArgIndices.size > 1) {
                throw GradleException(
                    "Ambiguous callback argument mapping in call '${call.symbol}' at line ${bodyLine.lineNumber} " +
                        "in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}')"
                )
            }
            CallbackCallCandidate(
                call.symbol,
                call.args,
                callbackArgIndices.single(),
                bodyLine.lineNumber
            )
        }
        // Exactly one qualifying invocation must remain; none and several are both reported as
        // errors.
        if (candidates.isEmpty()) {
            throw GradleException(
                "No runtime callback call function (...move_only_function...cl...) found in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}') for topic '$topic'"
            )
        }
        if (candidates.size > 1) {
            throw GradleException(
                "Multiple runtime callback call function matches in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}') for topic '$topic': " +
                    candidates.joinToString(", ") { "${it.callee}@L${it.lineNumber}" }
            )
        }
        val callbackCall = candidates.single()

        // The endpoint kind comes from the Execute definition, not from candidateKinds, so it must
        // be present.
        val endpointKind = executeDefinition.commandKind
        if (endpointKind == null) {
            throw GradleException("Missing command kind metadata for Execute function '${executeDefinition.symbol}'")
        }
        val endpoint = discoverEndpointForCallback(functionDefinitions, callbackCall, endpointKind, topic)
        return DiscoveredRuntimeEndpoint(
            endpoint.name,
            endpoint.location.ret,
            endpoint.location.params,
            executeDefinition.symbol,
            endpointKind
        )
    }

}
