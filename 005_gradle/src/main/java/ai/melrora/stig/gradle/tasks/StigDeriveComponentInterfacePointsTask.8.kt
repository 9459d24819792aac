package ai.melrora.stig.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_"),
    }

    private fun discoverEndpointForCallback(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCall: CallbackCallCandidate,
        commandKind: CommandKind,
        topic: String,
    ): ResolvedEndpoint {
        // The `when` covers every CommandKind with no else branch, so a new kind will not compile
        // until it gets a branch here.
        return when (commandKind) {
            CommandKind.SUBSCRIBE -> {
                // Subscribe endpoints come from the resolved lambda body, not from the callback
                // symbol itself.
                val (lambdaBody, endpointLocation) =
                    resolveLambdaEndpointForCallback(
                        functionDefinitions = functionDefinitions,
                        callbackCall = callbackCall,
                        commandKind = commandKind,
                        topic = topic,
                    )
                ResolvedEndpoint(
                    normalizeLlSymbol(lambdaBody.symbol),
                    endpointLocation,
                )
            }
            CommandKind.PUBLISH_ONCE -> {
                // Publish kinds need the normalized symbol because the payload-token regexes run
                // on it.
                val callbackSymbol = normalizeLlSymbol(callbackCall.symbol)
                discoverPublishOncePayloadSink(
                    functionDefinitions = functionDefinitions,
                    callbackCallSymbol = callbackSymbol,
                    topic = topic,
                )
            }
            CommandKind.PUBLISH_QUEUE -> {
                val callbackSymbol = normalizeLlSymbol(callbackCall.symbol)
                discoverPublishQueuePayloadSink(
                    functionDefinitions = functionDefinitions,
                    callbackCallSymbol = callbackSymbol,
                    topic = topic,
                )
            }
        }
    }

    private fun discoverPublishQueuePayloadSink(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCallSymbol: String,
        topic: String,
    ): ResolvedEndpoint {
        // A callback symbol without the token fails the build rather than falling back to another
        // sink.
        val publishQueuePayloadType =
            publishQueuePayloadTokenRegex.find(callbackCallSymbol)
                ?.groupValues
                ?.getOrNull(1)
                ?: throw GradleException(
                    "Could not extract IPublishQueue payload token from publish-queue callback '$callbackCallSymbol' (topic '$topic')",
                )

        return discoverConcretePushPayloadSink(
            functionDefinitions = functionDefinitions,
            payloadToken = publishQueuePayloadType,
            topic = topic,
            callbackCallSymbol = callbackCallSymbol,
            publisherKindLabel = "publish-queue",
        )
    }

    private fun discoverPublishOncePayloadSink(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCallSymbol: String,
        topic: String,
    ): ResolvedEndpoint {
        val payloadType =
            publishOncePayloadTokenRegex.find(callbackCallSymbol)
                ?.groupValues
                ?.getOrNull(1)
                ?: throw GradleException(
                    "Could not extract publish-once payload token from callback '$callbackCallSymbol' (topic '$topic')",
                )

        return discoverConcretePushPayloadSink(
            functionDefinitions = functionDefinitions,
            payloadToken = payloadType,
            topic = topic,
            callbackCallSymbol = callbackCallSymbol,
            publisherKindLabel = "publish-once",
        )
    }

    private fun discoverConcretePushPayloadSink(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        payloadToken: String,
        topic: String,
        callbackCallSymbol: String,
        publisherKindLabel: String,
    ): ResolvedEndpoint {
        val pushCandidates =
            functionDefinitions.values.filter { definition ->
                val symbol = normalizeLlSymbol(definition.symbol)
                // Candidates must contain the payload token and the Push marker; symbols that also
                // carry the MessageState marker are dropped, leaving only the payload-only
                // overload.
                symbol.contains(payloadToken) &&
                        symbol.contains("4PushERK") &&
                        !symbol.contains("RKNS0_12MessageStateE")
            }
        if (pushCandidates.isEmpty()) {
            throw GradleException(
                "No concrete Push(payload) function found for $publisherKindLabel topic '$topic' (callback '$callbackCallSymbol')",
            )
        }

        val preferredMessageQueue =
            pushCandidates.filter { definition ->
                normalizeLlSymbol(definition.symbol)
                    .contains("MessageQueuePublishMaxMessagesDecorator")
            }
        // A single MessageQueuePublishMaxMessagesDecorator match wins even when other Push
        // candidates exist. Several decorator matches fail outright, and with none, exactly one
        // candidate overall is required.
        val candidateMessageQueue =
            when {
                preferredMessageQueue.size == 1 -> preferredMessageQueue.single()
                preferredMessageQueue.size > 1 -> {
                    // Symbols are sorted so the error text is the same from run to run.
                    throw GradleException(
                        "Ambiguous $publisherKindLabel Push(payload) candidates for topic '$topic': " +
                            preferredMessageQueue.map { normalizeLlSymbol(it.symbol) }.sorted().joinToString(", "),
                    )
                }
                pushCandidates.size == 1 -> pushCandidates.single()
                else -> {
                    throw GradleException(
                        "Ambiguous $publisherKindLabel Push(payload) candidates for topic '$topic': " +
                            pushCandidates.map { normalizeLlSymbol(it.symbol) }.sorted().joinToString(", "),
                    )
                }
            }

        val signature = parseFunctionSignature(candidateMessageQueue.defineLine, candidateMessageQueue.symbol)
        // Exactly one parameter must reference %this; every other parameter is a payload candidate.
        val thisParamIndices =
            signature.params.mapIndexedNotNull { index, raw ->
                if (raw.contains("%this")) index else null
            }
        if (thisParamIndices.size != 1) {
            throw GradleException(
                "Cannot infer 'this' parameter for $publisherKindLabel Push(payload) sink '${candidateMessageQueue.symbol}' (topic '$topic')",
            )
        }
        // With params like [ptr %this, ptr %payload], this yields [1]. Any signature with more
        // than two params fails here.
        val payloadIndices = signature.params.indices.filter { it != thisParamIndices.single() }
        if (payloadIndices.size != 1) {
            throw GradleException(
                "Cannot infer unique payload parameter for $publisherKindLabel Push(payload) sink '${candidateMessageQueue.symbol}' (topic '$topic'): $payloadIndices",
            )
        }

        // The endpoint index points at the payload parameter, never at the receiver.
        return ResolvedEndpoint(
            normalizeLlSymbol(candidateMessageQueue.symbol),
            EndpointLocation(
                false,
                listOf(payloadIndices.single()),
            ),
        )
    }

    companion object {
        /**
         * The lazy group stops at the first terminator after the prefix. `find` takes the first
         * match in the symbol, so the token is the shortest text between prefix and terminator.
         */
        private val publishQueuePayloadTokenRegex =
            Regex("IPublishQueueI(.+?)EEEELm")

        private val publishOncePayloadTokenRegex =
            Regex("move_only_functionIFN(.+?)EvELm")
    }
}
