package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    companion object

    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_"),
    }

    // Collects the source and sink topics, discovers their runtime endpoints in module.ll,
    // and builds the deduplicated interface points together with the sorted discovery symbols.
    private fun deriveInterfacePoints(prepared: PreparedInputs): DerivedInterfacePoints {
        // Example mode bypasses the topic and field flags and all checks below.
        if (exampleSymbolModeEnabled.get()) return deriveExampleInterfacePoints(prepared.moduleLlFile)
        val continueOnErrors = continueOnCodeAnalysisErrors.get()
        val includeTopics = topicModeEnabled.get()
        val includeFields = fieldModeEnabled.get()
        // Linked sets merge topics named by both topic mode and field mode, so each is discovered
        // once, in first-seen order.
        val sourceTopics = linkedSetOf<String>()
        val sinkTopics = linkedSetOf<String>()

        if (includeTopics) {
            // When topic mode is on, topics must be present; the non-null assertion throws
            // otherwise.
            sourceTopics += prepared.topics!!.subscribers
            sinkTopics += prepared.topics!!.publishers
        }
        if (includeFields) {
            sourceTopics += prepared.interfaceData.subscribed.map { it.topic }
            sinkTopics += prepared.interfaceData.published.map { it.topic }
        }
        // module.ll is parsed once and shared across every topic lookup.
        val functionDefinitions = loadLlFunctionDefinitions(prepared.moduleLlFile)
        val registeredCallbackKindsByTopic = loadRegisteredCallbackKindsByTopic(prepared.moduleLlFile)

        val discoveryErrors = mutableListOf<String>()
        val sourceEndpointByTopic = linkedMapOf<String, DiscoveredRuntimeEndpoint>()
        val sinkEndpointByTopic = linkedMapOf<String, DiscoveredRuntimeEndpoint>()

        for (topic in sourceTopics) {
            val registeredKinds = registeredCallbackKindsByTopic[topic].orEmpty()
            // The registration is checked before discovery so a topic without it gets a clear
            // error instead of a lookup failure.
            if (!registeredKinds.contains(CommandKind.SUBSCRIBE)) {
                discoveryErrors += "source topic '$topic': no SetSubscriberCallback registration found in module.ll"
                continue
            }
            runCatching {
                discoverRuntimeEndpointForTopic(
                    prepared.moduleLlFile,
                    functionDefinitions,
                    topic,
                    listOf(CommandKind.SUBSCRIBE),
                )
            }.onSuccess { endpoint ->
                sourceEndpointByTopic[topic] = endpoint
            }.onFailure { e ->
                discoveryErrors += "source topic '$topic': ${e.message ?: e::class.simpleName}"
            }
        }

        for (topic in sinkTopics) {
            val registeredKinds = registeredCallbackKindsByTopic[topic].orEmpty()
            // A SUBSCRIBE registration on a sink topic is ignored here.
            val registeredPublisherKinds = registeredKinds.filter {
                it == CommandKind.PUBLISH_QUEUE || it == CommandKind.PUBLISH_ONCE
            }
            // A sink needs exactly one publisher kind. A topic registered as both queue and once
            // is reported as ambiguous rather than picking one.
            val publisherKind = when (registeredPublisherKinds.size) {
                0 -> {
                    discoveryErrors += "sink topic '$topic': neither SetPublishQueueCallback nor SetPublishOnceCallback registration found in module.ll"
                    null
                }
                1 -> registeredPublisherKinds.single()
                else -> {
                    discoveryErrors += "sink topic '$topic': ambiguous publisher callback registration kinds ${
                        registeredPublisherKinds.joinToString(", ") {
                            when (it) {
                                CommandKind.SUBSCRIBE -> "SetSubscriberCallback"
                                CommandKind.PUBLISH_QUEUE -> "SetPublishQueueCallback"
                                CommandKind.PUBLISH_ONCE -> "SetPublishOnceCallback"
                            }
                        }
                    }"
                    null
                }
            } ?: continue
            runCatching {
                discoverRuntimeEndpointForTopic(
                    prepared.moduleLlFile,
                    functionDefinitions,
                    topic,
                    listOf(publisherKind),
                )
            }.onSuccess { endpoint ->
                sinkEndpointByTopic[topic] = endpoint
            }.onFailure { e ->
                discoveryErrors += "sink topic '$topic': ${e.message ?: e::class.simpleName}"
            }
        }
        // Errors are gathered across every topic first, so a single failure lists all broken
        // topics at once. With continueOnErrors it only warns, and topics without an endpoint are
        // skipped below.
        if (discoveryErrors.isNotEmpty()) {
            val details = buildString {
                append("Failed to derive component interface points from module.ll:\n")
                append(" - ")
                append(discoveryErrors.joinToString("\n - "))
            }
            if (!continueOnErrors) throw GradleException(details)
            logger.warn("{}\nContinuing because continueOnCodeAnalysisErrors=true.", details)
        }
        // Each endpoint contributes both its execute symbol and its name. The set absorbs
        // endpoints shared by several topics.
        val discoverySymbols = linkedSetOf<String>().apply {
            sourceEndpointByTopic.values.forEach { endpoint ->
                add(normalizeLlSymbol(endpoint.executeSymbol))
                add(normalizeLlSymbol(endpoint.name))
            }
            sinkEndpointByTopic.values.forEach { endpoint ->
                add(normalizeLlSymbol(endpoint.executeSymbol))
                add(normalizeLlSymbol(endpoint.name))
            }
        }

        val subscribedByTopic = prepared.interfaceData.subscribed.groupBy { it.topic }
        // A topic point takes the highest ASIL of that topic's fields; a topic with no fields gets
        // null.
        val topicSourceAsilByTopic = subscribedByTopic.mapValues { (_, fields) -> maxAsil(fields.map { it.asil }) }
        val publishedByTopic = prepared.interfaceData.published.groupBy { it.topic }
        val topicSinkAsilByTopic = publishedByTopic.mapValues { (_, fields) -> maxAsil(fields.map { it.asil }) }
        val points = mutableListOf<StigComponentInterfacePoint>()

        // These loops use the raw topic lists, so repeated entries produce duplicate points that
        // are removed by distinctBy.
        if (includeTopics) {
            for (topic in prepared.topics!!.subscribers) {
                val endpoint = sourceEndpointByTopic[topic]
                if (endpoint == null) {
                    val message = "Missing derived source endpoint for topic '$topic'"
                    if (continueOnErrors) {
                        logger.warn("{}; continuing because continueOnCodeAnalysisErrors=true.", message)
                        continue
                    }
                    throw GradleException(message)
                }
                points += endpoint.toInterfacePoint(
                    mode = StigComponentInterfacePointMode.TOPIC,
                    direction = StigComponentInterfacePointDirection.SOURCE,
                    topic = topic,
                    field = null,
                    asil = topicSourceAsilByTopic[topic],
                )
            }
            for (topic in prepared.topics!!.publishers) {
                val endpoint = sinkEndpointByTopic[topic]
                if (endpoint == null) {
                    val message = "Missing derived sink endpoint for topic '$topic'"
                    if (continueOnErrors) {
                        logger.warn("{}; continuing because continueOnCodeAnalysisErrors=true.", message)
                        continue
                    }
                    throw GradleException(message)
                }
                points += endpoint.toInterfacePoint(
                    mode = StigComponentInterfacePointMode.TOPIC,
                    direction = StigComponentInterfacePointDirection.SINK,
                    topic = topic,
                    field = null,
                    asil = topicSinkAsilByTopic[topic],
                )
            }
        }

        if (includeFields) {
            prepared.interfaceData.subscribed.forEach { field ->
                val endpoint = sourceEndpointByTopic[field.topic] ?: run {
                    val message = "Missing derived source endpoint for field topic '${field.topic}' (field '${field.field}')"
                    if (continueOnErrors) {
                        logger.warn("{}; continuing because continueOnCodeAnalysisErrors=true.", message)
                        return@forEach
                    }
                    throw GradleException(message)
                }
                points += endpoint.toInterfacePoint(
                    mode = StigComponentInterfacePointMode.FIELD,
                    direction = StigComponentInterfacePointDirection.SOURCE,
                    topic = field.topic,
                    field = field.field,
                    asil = field.asil,
                )
            }
            prepared.interfaceData.published.forEach { field ->
                val endpoint = sinkEndpointByTopic[field.topic] ?: run {
                    val message = "Missing derived sink endpoint for field topic '${field.topic}' (field '${field.field}')"
                    if (continueOnErrors) {
                        logger.warn("{}; continuing because continueOnCodeAnalysisErrors=true.", message)
                        return@forEach
                    }
                    throw GradleException(message)
                }
                points += endpoint.toInterfacePoint(
                    mode = StigComponentInterfacePointMode.FIELD,
                    direction = StigComponentInterfacePointDirection.SINK,
                    topic = field.topic,
                    field = field.field,
                    asil = field.asil,
                )
            }
        }

        // Normalizing before dedup makes points that differ only in name whitespace, parameter
        // order or repeated parameters collapse into one. Blank names are dropped, and distinctBy
        // keeps the first occurrence, so topic points win over field points with the same key.
        val deduplicated = points
            .map { point ->
                point.copy(
                    name = point.name.trim(),
                    params = point.params.distinct().sorted(),
                    asil = normalizeAsil(point.asil),
                )
            }
            .filter { it.name.isNotBlank() }
            .distinctBy { pointKey(it) }
        check(deduplicated.isNotEmpty() || continueOnErrors) {
            "stigDeriveComponentInterfacePoints postcondition failed: derived interface points are empty" +
                if (continueOnErrors) " (continuing because continueOnCodeAnalysisErrors=true)" else ""
        }
        // A point must locate data in its return value or in at least one parameter. Under
        // continueOnErrors the point is only warned about and stays in the result.
        deduplicated.forEach { point ->
            if (!point.ret && point.params.isEmpty()) {
                val message = "stigDeriveComponentInterfacePoints postcondition failed: interface point has no location (ret=false and params empty): ${point.name}"
                if (continueOnErrors) {
                    logger.warn("{}; continuing because continueOnCodeAnalysisErrors=true.", message)
                    return@forEach
                }
                throw GradleException(message)
            }
        }
        // Symbols are normalized again, and blanks are removed and sorted, so the output does not
        // depend on discovery order.
        val symbols = discoverySymbols
            .map { normalizeLlSymbol(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        return DerivedInterfacePoints(deduplicated, symbols)
    }
}
