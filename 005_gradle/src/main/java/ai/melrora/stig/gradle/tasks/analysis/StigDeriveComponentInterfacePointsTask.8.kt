package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.normalizeLlSymbol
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

    private companion object {
        /**
         * The lazy group takes the shortest text before the fixed suffix; group 1 becomes the
         * payload token used to search Push symbols.
         */
        val publishQueuePayloadTokenRegex = Regex("IPublishQueueI(.+?)EEEELm")
        val publishOncePayloadTokenRegex = Regex("move_only_functionIFN(.+?)EvELm")
    }

    private fun discoverEndpointForCallback(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCall: CallbackCallCandidate,
        commandKind: CommandKind,
        topic: String
    ): ResolvedEndpoint =
        when (commandKind) {
            // Subscribe endpoints come from the lambda body, while both publish kinds resolve to a
            // Push sink.
            CommandKind.SUBSCRIBE -> {
                val (lambdaBodyDefinition, endpointLocation) = resolveLambdaEndpointForCallback(
                    functionDefinitions = functionDefinitions,
                    callbackCall = callbackCall,
                    commandKind = commandKind,
                    topic = topic
                )
                ResolvedEndpoint(
                    normalizeLlSymbol(lambdaBodyDefinition.symbol),
                    endpointLocation
                )
            }

            CommandKind.PUBLISH_ONCE -> {
                // The callback symbol is normalized before the regex runs, so the patterns match
                // the normalized form.
                val callbackCallSymbol = normalizeLlSymbol(callbackCall.symbol)
                discoverPublishOncePayloadSink(
                    functionDefinitions = functionDefinitions,
                    callbackCallSymbol = callbackCallSymbol,
                    topic = topic
                )
            }

            CommandKind.PUBLISH_QUEUE -> {
                val callbackCallSymbol = normalizeLlSymbol(callbackCall.symbol)
                discoverPublishQueuePayloadSink(
                    functionDefinitions = functionDefinitions,
                    callbackCallSymbol = callbackCallSymbol,
                    topic = topic
                )
            }
        }

    private fun discoverPublishQueuePayloadSink(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCallSymbol: String,
        topic: String
    ): ResolvedEndpoint {
        // A callback symbol without this pattern fails the build rather than yielding no endpoint.
        val payloadToken = publishQueuePayloadTokenRegex.find(callbackCallSymbol)?.groupValues?.getOrNull(1)
            ?: throw GradleException(
                "Could not extract IPublishQueue payload token from publish-queue callback '$callbackCallSymbol' (topic '$topic')"
            )
        return discoverConcretePushPayloadSink(
            functionDefinitions = functionDefinitions,
            payloadToken = payloadToken,
            topic = topic,
            callbackCallSymbol = callbackCallSymbol,
            publisherKindLabel = "publish-queue"
        )
    }

    private fun discoverPublishOncePayloadSink(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCallSymbol: String,
        topic: String
    ): ResolvedEndpoint {
        val payloadToken = publishOncePayloadTokenRegex.find(callbackCallSymbol)?.groupValues?.getOrNull(1)
            ?: throw GradleException(
                "Could not extract publish-once payload token from callback '$callbackCallSymbol' (topic '$topic')"
            )
        return discoverConcretePushPayloadSink(
            functionDefinitions = functionDefinitions,
            payloadToken = payloadToken,
            topic = topic,
            callbackCallSymbol = callbackCallSymbol,
            publisherKindLabel = "publish-once"
        )
    }

    private fun discoverConcretePushPayloadSink(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        payloadToken: String,
        topic: String,
        callbackCallSymbol: String,
        publisherKindLabel: String
    ): ResolvedEndpoint {
        // Matching is by substring on normalized symbols, so the payload token must appear
        // verbatim in the Push symbol; symbols containing "RKNS0_12MessageStateE" are left out
        // even if they otherwise match.
        val pushCandidates = functionDefinitions.values
            .filter { definition ->
                val symbol = normalizeLlSymbol(definition.symbol)
                symbol.contains(payloadToken) &&
                        symbol.contains("4PushERK") &&
                        !symbol.contains("RKNS0_12MessageStateE")
            }
        if (pushCandidates.isEmpty()) {
            throw GradleException(
                "No concrete Push(payload) function found for $publisherKindLabel topic '$topic' (callback '$callbackCallSymbol')"
            )
        }
        // A Push on the max-messages decorator takes precedence over other matching Push functions.
        val preferredCandidates = pushCandidates.filter { definition ->
            normalizeLlSymbol(definition.symbol).contains("MessageQueuePublishMaxMessagesDecorator")
        }
        // Order matters here: a single decorator Push wins even when other candidates match too,
        // several decorator matches fail without falling back, and with no decorator match exactly
        // one candidate must remain.
        val selectedPush = when {
            preferredCandidates.size == 1 -> preferredCandidates.single()
            preferredCandidates.size > 1 -> {
                // Sorting keeps the error text stable whatever order the map yields definitions
                // in.
                val details = preferredCandidates
                    .map { normalizeLlSymbol(it.symbol) }
                    .sorted()
                    .joinToString(", ")
                throw GradleException(
                    "Ambiguous $publisherKindLabel Push(payload) candidates for topic '$topic': $details"
                )
            }

            pushCandidates.size == 1 -> pushCandidates.single()
            else -> {
                val details = pushCandidates
                    .map { normalizeLlSymbol(it.symbol) }
                    .sorted()
                    .joinToString(", ")
                throw GradleException(
                    "Ambiguous $publisherKindLabel Push(payload) candidates for topic '$topic': $details"
                )
            }
        }
        val signature = parseFunctionSignature(selectedPush.defineLine, selectedPush.symbol)
        // The sink must have exactly one parameter naming %this and exactly one other parameter,
        // so any Push with more or fewer than two parameters fails the build.
        val thisParamIndices = signature.params.indices.filter { index ->
            signature.params[index].contains("%this")
        }
        if (thisParamIndices.size != 1) {
            throw GradleException(
                "Cannot infer 'this' parameter for $publisherKindLabel Push(payload) sink '${selectedPush.symbol}' (topic '$topic')"
            )
        }
        // For example, params ["ptr %this", "ptr %p"] give this index 0 and payload indices [1].
        val payloadIndices = signature.params.indices.filter { index -> index != thisParamIndices.single() }
        if (payloadIndices.size != 1) {
            throw GradleException(
                "Cannot infer unique payload parameter for $publisherKindLabel Push(payload) sink '${selectedPush.symbol}' (topic '$topic'): $payloadIndices"
            )
        }
        // The returned location holds only the payload parameter index from the selected Push.
        return ResolvedEndpoint(
            normalizeLlSymbol(selectedPush.symbol),
            EndpointLocation(
                false,
                listOf(payloadIndices.single())
            )
        )
    }

}
