package ai.melrora.stig.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_")
    }

    companion object {
        /**
         * Group 1 is the lambda depth and group 2 the lambda id, both used to build the lambda
         * body marker.
         */
        private val constructorLambdaMarkerRegex = Regex("E([0-9]+)\\$_([0-9]+)")
        /**
         * The word boundary keeps identifiers that merely end in "sret" from matching.
         */
        private val sretRegex = Regex("\\bsret\\(")
    }

    /**
     * Finds the single lambda body wrapped by the move_only_function constructor that matches the
     * callback call, and derives where its endpoint value is located.
     */
    private fun resolveLambdaEndpointForCallback(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCall: CallbackCallCandidate,
        commandKind: CommandKind,
        topic: String
    ): Pair<LlFunctionDefinition, EndpointLocation> {
        val signatureToken = extractMoveOnlyFunctionSignatureToken(callbackCall.symbol)
        // Symbols are compared without surrounding quotes, because LLVM IR quotes some names.
        val constructorCandidates = functionDefinitions.values.filter { definition ->
            val symbol = definition.symbol.removeSurrounding("\"")
            symbol.startsWith("_ZN3amp18move_only_function") &&
                symbol.contains(signatureToken) &&
                symbol.contains("EEC2I")
        }
        if (constructorCandidates.isEmpty()) {
            throw GradleException(
                "No callback-wrapper constructor found for topic '$topic' and callback call '${callbackCall.symbol}'"
            )
        }

        val resolved = mutableListOf<Pair<LlFunctionDefinition, EndpointLocation>>()
        val rejected = mutableListOf<String>()

        constructorCandidates.forEach { constructor ->
            val constructorSymbol = constructor.symbol.removeSurrounding("\"")
            // Only the last marker in the constructor symbol is used; earlier matches are ignored.
            val markerMatch = constructorLambdaMarkerRegex.findAll(constructorSymbol).lastOrNull()
            if (markerMatch == null) {
                rejected += "$constructorSymbol (missing lambda marker)"
                return@forEach
            }

            val parentFunctionToken = extractParentFunctionTokenFromConstructor(
                constructorSymbol,
                markerMatch.range.first
            )
            if (parentFunctionToken.isNullOrBlank()) {
                rejected += "$constructorSymbol (missing parent function token)"
                return@forEach
            }

            val lambdaDepth = markerMatch.groupValues[1]
            val lambdaId = markerMatch.groupValues[2]
            // Example: parent token "InitSubscribersEv", depth "0" and id "3" give the marker
            // "InitSubscribersEvENK0$_3cl".
            val lambdaBodyMarker = "${parentFunctionToken}ENK${lambdaDepth}\$_${lambdaId}cl"

            val lambdaBodyCandidates = functionDefinitions.values.filter { definition ->
                definition.symbol.removeSurrounding("\"").contains(lambdaBodyMarker)
            }
            if (lambdaBodyCandidates.isEmpty()) {
                rejected += "$constructorSymbol (no lambda body for marker '$lambdaBodyMarker')"
                return@forEach
            }

            lambdaBodyCandidates.forEach { candidate ->
                val signature = parseFunctionSignature(candidate.defineLine, candidate.symbol)
                // A candidate that cannot be resolved is recorded as rejected instead of aborting,
                // so the other candidates are still tried.
                runCatching {
                    deriveEndpointLocationForLambdaBody(signature, commandKind, candidate.symbol)
                }.onSuccess { endpointLocation ->
                    resolved += candidate to endpointLocation
                }.onFailure { ex ->
                    rejected += "${candidate.symbol} (${ex.message ?: ex::class.simpleName})"
                }
            }
        }

        // Keying by symbol keeps a lambda body reached through several constructors as one result,
        // so only distinct bodies count toward the exactly-one rule.
        val uniqueResolved = resolved.associateBy { it.first.symbol }.values.toList()
        // Both zero and several distinct bodies fail; the message lists every constructor,
        // accepted body and rejection reason.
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
                "Expected exactly one lambda body endpoint for topic '$topic' and callback call " +
                    "'${callbackCall.symbol}', found ${uniqueResolved.size}; " +
                    "constructors=$constructorDetails; accepted=$accepted; rejected=$rejectedDetails"
            )
        }

        return uniqueResolved.single()
    }

    private fun extractMoveOnlyFunctionSignatureToken(callbackCallSymbol: String): String {
        val normalized = normalizeLlSymbol(callbackCallSymbol)
        val prefix = "_ZNK3amp18move_only_function"
        if (!normalized.startsWith(prefix)) {
            throw GradleException(
                "Callback call function '$callbackCallSymbol' is not an amp::move_only_function::operator() symbol"
            )
        }
        val clMarker = "EEcl"
        val markerIndex = normalized.indexOf(clMarker, prefix.length)
        // This rejects both a missing marker (index -1) and a marker directly after the prefix,
        // which would give an empty token.
        if (markerIndex <= prefix.length) {
            throw GradleException(
                "Could not extract move_only_function signature token from '$callbackCallSymbol'"
            )
        }
        return normalized.substring(prefix.length, markerIndex)
    }

    private fun normalizeLlSymbol(symbol: String): String {
        return symbol.trim().removeSurrounding("\"")
    }

    private fun extractParentFunctionTokenFromConstructor(
        constructorSymbol: String,
        markerStartIndex: Int
    ): String? {
        // An index of zero leaves no prefix to search, so it is treated like an invalid index.
        if (markerStartIndex <= 0 || markerStartIndex > constructorSymbol.length) {
            return null
        }
        val prefix = constructorSymbol.substring(0, markerStartIndex)
        val preferredTokens = listOf("InitSubscribersEv", "InitPublishersEv")
        // These tokens take precedence over any later identifier ending in "Ev" in the prefix.
        preferredTokens.firstOrNull { prefix.contains(it) }?.let { return it }

        val parentTokenRegex = Regex("([A-Za-z_][A-Za-z0-9_]*Ev)")
        // Otherwise this is the last identifier ending in "Ev" before the marker, or null if there
        // is none.
        return parentTokenRegex.findAll(prefix).lastOrNull()?.groupValues?.getOrNull(1)
    }

    private fun deriveEndpointLocationForLambdaBody(
        signature: FunctionSignature,
        commandKind: CommandKind,
        symbol: String
    ): EndpointLocation {
        val thisParamIndices = signature.params.withIndex()
            .filter { it.value.contains("%this") }
            .map { it.index }

        val thisParamIndex = when (thisParamIndices.size) {
            0 -> {
                if (commandKind == CommandKind.PUBLISH_ONCE) {
                    // For publish-once only, the first parameter without an sret attribute stands
                    // in for 'this'. If every parameter is sret, or there are none, this throws.
                    signature.params.indices.firstOrNull { !sretRegex.containsMatchIn(signature.params[it]) }
                        ?: throw GradleException("Cannot infer lambda 'this' parameter for publish-once lambda '$symbol'")
                } else {
                    throw GradleException("Cannot infer lambda 'this' parameter for '$symbol'")
                }
            }
            1 -> thisParamIndices.single()
            else -> throw GradleException("Ambiguous lambda 'this' parameters for '$symbol': $thisParamIndices")
        }

        val sretParamIndices = signature.params.withIndex()
            .filter { sretRegex.containsMatchIn(it.value) }
            .map { it.index }

        if (sretParamIndices.size > 1) {
            throw GradleException("Multiple sret parameters in lambda body '$symbol'")
        }

        // The payload is every parameter except 'this' and the sret parameter.
        val payloadParamIndices = signature.params.indices.filter { it != thisParamIndex && it !in sretParamIndices }

        return when (commandKind) {
            CommandKind.SUBSCRIBE, CommandKind.PUBLISH_QUEUE -> {
                if (payloadParamIndices.size != 1) {
                    throw GradleException(
                        "Expected exactly one payload parameter in lambda body '$symbol' for kind=$commandKind, " +
                            "got $payloadParamIndices"
                    )
                }
                EndpointLocation(
                    false,
                    listOf(payloadParamIndices.single())
                )
            }

            CommandKind.PUBLISH_ONCE -> {
                when {
                    // The sret parameter wins first, then a non-void return, which records no
                    // parameter index, then a single remaining parameter.
                    sretParamIndices.size == 1 -> EndpointLocation(
                        false,
                        listOf(sretParamIndices.single())
                    )

                    signature.returnType != "void" -> EndpointLocation(
                        true,
                        null
                    )

                    payloadParamIndices.size == 1 -> EndpointLocation(
                        false,
                        listOf(payloadParamIndices.single())
                    )

                    else -> throw GradleException(
                        "Cannot infer publish-once payload location for lambda body '$symbol'"
                    )
                }
            }
        }
    }
}
