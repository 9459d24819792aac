package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.normalizeLlSymbol
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    companion object {
        private val constructorLambdaMarkerRegex = Regex("""E([0-9]+)[$]_([0-9]+)""")
        private val sretRegex = Regex("""\bsret\(""")
    }

    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_"),
    }

    private fun resolveLambdaEndpointForCallback(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCall: CallbackCallCandidate,
        commandKind: CommandKind,
        topic: String,
    ): Pair<LlFunctionDefinition, EndpointLocation> {
        val signatureToken = extractMoveOnlyFunctionSignatureToken(callbackCall.symbol)
        val constructorCandidates = functionDefinitions.values.filter { candidate ->
            val symbol = candidate.symbol.removeSurrounding("\"")
            symbol.startsWith("_ZN3amp18move_only_function") &&
                symbol.contains(signatureToken) &&
                symbol.contains("EEC2I")
        }
        // Resolution fails early when no move_only_function constructor carries the callback's
        // signature token.
        if (constructorCandidates.isEmpty()) {
            throw GradleException(
                "No callback-wrapper constructor found for topic '$topic' and callback call '${callbackCall.symbol}'",
            )
        }
        val resolved = mutableListOf<Pair<LlFunctionDefinition, EndpointLocation>>()
        val rejected = mutableListOf<String>()
        constructorCandidates.forEach { constructor ->
            val constructorSymbol = constructor.symbol.removeSurrounding("\"")
            // Only the last marker in the symbol is used, and its start bounds the prefix searched
            // for the parent token.
            val markerMatch = constructorLambdaMarkerRegex.findAll(constructorSymbol).lastOrNull()
            if (markerMatch == null) {
                rejected += "$constructorSymbol (missing lambda marker)"
                return@forEach
            }
            val parentFunctionToken = extractParentFunctionTokenFromConstructor(constructorSymbol, markerMatch.range.first)
            if (parentFunctionToken.isNullOrBlank()) {
                rejected += "$constructorSymbol (missing parent function token)"
                return@forEach
            }
            val lambdaDepth = markerMatch.groupValues[1]
            val lambdaId = markerMatch.groupValues[2]
            // With parent token "InitSubscribersEv", depth "0" and id "3", the marker is
            // "InitSubscribersEvENK0$_3cl". Lambda bodies are found by substring match on it.
            val lambdaBodyMarker = "${parentFunctionToken}ENK${lambdaDepth}\$_${lambdaId}cl"
            val lambdaBodyCandidates = functionDefinitions.values.filter { candidate ->
                candidate.symbol.removeSurrounding("\"").contains(lambdaBodyMarker)
            }
            if (lambdaBodyCandidates.isEmpty()) {
                rejected += "$constructorSymbol (no lambda body for marker '$lambdaBodyMarker')"
                return@forEach
            }
            lambdaBodyCandidates.forEach { lambdaCandidate ->
                val signature = parseFunctionSignature(lambdaCandidate.defineLine, lambdaCandidate.symbol)
                // A failing candidate is only recorded as rejected, so one bad body does not abort
                // the search while another may still resolve.
                runCatching {
                    deriveEndpointLocationForLambdaBody(signature, commandKind, lambdaCandidate.symbol)
                }.onSuccess { endpoint ->
                    resolved += lambdaCandidate to endpoint
                }.onFailure { cause ->
                    rejected += "${lambdaCandidate.symbol} (${cause.message ?: cause::class.simpleName})"
                }
            }
        }
        // One lambda body can be reached through several constructors, so results are deduplicated
        // by symbol. Anything other than exactly one is an error that lists every constructor,
        // accepted body and rejection reason.
        val uniqueResolved = resolved.associateBy { it.first.symbol }.values.toList()
        if (uniqueResolved.size != 1) {
            val constructorDetails = constructorCandidates
                .map { it.symbol.removeSurrounding("\"") }
                .sorted()
                .joinToString(", ")
                .ifBlank { "<none>" }
            val accepted = uniqueResolved
                .map { it.first.symbol }
                .sorted()
                .joinToString(", ")
                .ifBlank { "<none>" }
            val rejectedDetails = rejected
                .joinToString(", ")
                .ifBlank { "<none>" }
            throw GradleException(
                "Expected exactly one lambda body endpoint for topic '$topic' and callback call '${callbackCall.symbol}', " +
                    "found ${uniqueResolved.size}; constructors=$constructorDetails; accepted=$accepted; rejected=$rejectedDetails",
            )
        }
        return uniqueResolved.single()
    }

    private fun extractMoveOnlyFunctionSignatureToken(callbackCallSymbol: String): String {
        val normalized = callbackCallSymbol.normalizeLlSymbol()
        val prefix = "_ZNK3amp18move_only_function"
        if (!normalized.startsWith(prefix)) {
            throw GradleException(
                "Callback call function '$callbackCallSymbol' is not an amp::move_only_function::operator() symbol",
            )
        }
        val clMarker = "EEcl"
        val markerIndex = normalized.indexOf(clMarker, startIndex = prefix.length)
        // This rejects both a missing marker (-1) and an empty token (marker right after the
        // prefix).
        if (markerIndex <= prefix.length) {
            throw GradleException("Could not extract move_only_function signature token from '$callbackCallSymbol'")
        }
        // For "_ZNK3amp18move_only_functionIFviEEclEi" this returns "IFvi". Constructor symbols
        // are then matched by containing that token.
        return normalized.substring(prefix.length, markerIndex)
    }

    private fun extractParentFunctionTokenFromConstructor(constructorSymbol: String, markerStartIndex: Int): String? {
        // An empty prefix or an out-of-range start yields no token.
        if (markerStartIndex <= 0 || markerStartIndex > constructorSymbol.length) {
            return null
        }
        val prefix = constructorSymbol.substring(0, markerStartIndex)
        // These tokens win over the generic pattern whenever they appear in the prefix, checked in
        // list order.
        val preferredTokens = listOf("InitSubscribersEv", "InitPublishersEv")
        preferredTokens.forEach { token ->
            if (prefix.contains(token)) {
                return token
            }
        }
        val parentTokenRegex = Regex("""([A-Za-z_][A-Za-z0-9_]*Ev)""")
        // Otherwise the last identifier ending in "Ev" before the marker is used, or null if there
        // is none.
        return parentTokenRegex.findAll(prefix).lastOrNull()?.groupValues?.getOrNull(1)
    }

    private fun deriveEndpointLocationForLambdaBody(
        signature: FunctionSignature,
        commandKind: CommandKind,
        symbol: String,
    ): EndpointLocation {
        val thisParamIndices = signature.params.withIndex()
            .filter { (_, type) -> type.contains("%this") }
            .map { it.index }
        val thisParamIndex = when {
            thisParamIndices.size == 1 -> thisParamIndices.single()
            // Publish-once lambdas may have no "%this" parameter; the first non-sret parameter is
            // taken as 'this' instead.
            thisParamIndices.isEmpty() && commandKind == CommandKind.PUBLISH_ONCE ->
                signature.params.indices.firstOrNull { index -> !sretRegex.containsMatchIn(signature.params[index]) }
                    ?: throw GradleException("Cannot infer lambda 'this' parameter for publish-once lambda '$symbol'")
            thisParamIndices.isEmpty() ->
                throw GradleException("Cannot infer lambda 'this' parameter for '$symbol'")
            else ->
                throw GradleException("Ambiguous lambda 'this' parameters for '$symbol': $thisParamIndices")
        }
        val sretParamIndices = signature.params.indices.filter { index ->
            sretRegex.containsMatchIn(signature.params[index])
        }
        // At most one sret parameter is allowed, so the publish-once branch below can use it
        // directly.
        if (sretParamIndices.size > 1) {
            throw GradleException("Multiple sret parameters in lambda body '$symbol'")
        }
        val payloadParamIndices = signature.params.indices.filter { index ->
            index != thisParamIndex && index !in sretParamIndices
        }
        return when (commandKind) {
            // These kinds need exactly one parameter left after removing 'this' and sret.
            CommandKind.SUBSCRIBE, CommandKind.PUBLISH_QUEUE -> {
                if (payloadParamIndices.size != 1) {
                    throw GradleException(
                        "Expected exactly one payload parameter in lambda body '$symbol' for kind=$commandKind, got $payloadParamIndices",
                    )
                }
                EndpointLocation(false, listOf(payloadParamIndices.single()))
            }
            CommandKind.PUBLISH_ONCE -> {
                // Precedence is an sret parameter first, then a non-void return value (true,
                // null), then a single remaining parameter.
                when {
                    sretParamIndices.size == 1 -> EndpointLocation(false, listOf(sretParamIndices.single()))
                    signature.returnType != "void" -> EndpointLocation(true, null)
                    payloadParamIndices.size == 1 -> EndpointLocation(false, listOf(payloadParamIndices.single()))
                    else ->
                        throw GradleException(
                            "Cannot infer publish-once payload location for lambda body '$symbol'",
                        )
                }
            }
        }
    }

}
