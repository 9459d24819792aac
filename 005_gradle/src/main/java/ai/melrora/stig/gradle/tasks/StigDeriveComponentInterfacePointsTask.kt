/*
 * Finds, in a component's textual LLVM IR, the functions where topic data enters and leaves it,
 * and writes them with resolved entry points as JSON. run validates inputs, derives points,
 * demangles names through c++filt, resolves entry-point selectors, checks the symbols against
 * module.ll, writes the outputs and then re-reads them as postconditions. Derivation traces each
 * topic from its callback registration call to one Execute function, then to the
 * move_only_function call on the callback field, and on to a lambda body or Push function whose
 * parameter or return holds the payload. The continueOnCodeAnalysisErrors flag turns derivation
 * and check failures into warnings, but input validation and entry-point resolution still abort.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.gradle.tasks.support.demangleSymbols
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import java.io.File
import javax.inject.Inject
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.engine.fixture.StigExampleAnalysisFixture
import ai.melrora.stig.engine.model.StigComponentEntryPoint
import ai.melrora.stig.gradle.example.StigExampleAnalysisFixtureSupport
import com.fasterxml.jackson.databind.JsonNode
import java.util.Locale

// Derives the component interface points and entry points from the module LLVM IR and writes them as JSON,
// optionally together with the discovery symbols.
@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    /**
     * Injected by Gradle. In this class it is only handed to demangleSymbols, which runs the
     * demangler executable.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * This file is read only when topic mode is on. With RELATIVE path sensitivity, the build
     * cache key depends on the file content and relative path, not on where the project is checked
     * out.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val topicsFile: RegularFileProperty

    /**
     * JSON with "subscribed" and "published" arrays. It is required and must be non-empty even
     * when field mode is off, because topic-mode points also take their ASIL ratings from it.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    /**
     * Every discovery step and symbol check re-reads this file line by line, so it must exist and
     * be non-empty.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    /**
     * Topic mode emits one point per subscriber or publisher topic named in topicsFile.
     */
    @get:Input
    abstract val topicModeEnabled: Property<Boolean>

    /**
     * Field mode emits one point per subscribed or published interface element in
     * interfacePointsFile. Each such point shares its topic's endpoint.
     */
    @get:Input
    abstract val fieldModeEnabled: Property<Boolean>

    /**
     * When true, interface elements whose last dotted segment looks like kSomething are dropped
     * while parsing (see isEnumValueField).
     */
    @get:Input
    abstract val ignoreEnumValues: Property<Boolean>

    /**
     * Used as componentName in the output, and as the class segment of the
     * "<namespace>::<class>::" prefixes used for entry-point matching.
     */
    @get:Input
    abstract val implementationClassName: Property<String>

    /**
     * May hold several namespaces separated by whitespace, commas or semicolons. Each one yields
     * its own class prefix.
     */
    @get:Input
    abstract val implementationNamespace: Property<String>

    /**
     * Selectors matched against demangled function names. Each selector must resolve to exactly
     * one function, or resolveEntryPoints fails.
     */
    @get:Input
    abstract val entryPoints: ListProperty<String>

    /**
     * Command name or path handed to demangleSymbols for both demangling passes.
     */
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * When true, topic discovery is skipped and points come from fixture symbol patterns instead
     * (deriveExampleInterfacePoints).
     */
    @get:Input
    abstract val exampleSymbolModeEnabled: Property<Boolean>

    /**
     * Downgrades discovery errors and the post-write checks to warnings. Precondition failures,
     * example-mode failures and entry-point resolution failures still throw.
     */
    @get:Input
    abstract val continueOnCodeAnalysisErrors: Property<Boolean>

    /**
     * Main output: component name, interface points and entry points, pretty-printed with null
     * fields omitted.
     */
    @get:OutputFile
    abstract val componentInterfacePointsOutFile: RegularFileProperty

    /**
     * When set, receives the sorted Execute and endpoint symbols found during discovery. When
     * unset, both the write and its postcondition are skipped.
     */
    @get:OutputFile
    @get:Optional
    abstract val discoverySymbolsOutFile: RegularFileProperty

    /**
     * Conventions apply only where the build script sets no value. By default topic mode is on,
     * field mode is off, and a single Step() selector is used.
     */
    init {
        topicModeEnabled.convention(true)
        fieldModeEnabled.convention(false)
        ignoreEnumValues.convention(true)
        implementationClassName.convention("ActivationDecisionActivity")
        implementationNamespace.convention("adp::aeb::activation_decision_activity")
        entryPoints.convention(listOf("adp::lifecycle::Activity::Step()"))
        cxxfiltBinary.convention("c++filt")
        exampleSymbolModeEnabled.convention(false)
        continueOnCodeAnalysisErrors.convention(false)
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigDeriveComponentInterfacePoints: start")
        val startedAtNs = System.nanoTime()
        // The flag is read once, so every guarded step in this run sees the same value.
        val continueOnErrors = continueOnCodeAnalysisErrors.get()
        // Precondition failures are not wrapped in runCodeAnalysisCheck, so they abort even when
        // continueOnCodeAnalysisErrors is true.
        val prepared = validatePreconditions()
        val derived = deriveInterfacePoints(prepared)
        // The demangling result is keyed by symbol. It is looked up below through
        // normalizeLlSymbol, so quoted IR names match their unquoted form.
        val demanglesBySymbol =
            demangleSymbols(
                execOperations,
                derived.points.map { it.name },
                cxxfiltBinary.get(),
            )

        // An empty result while there are points to name is treated as a demangler failure,
        // instead of writing points that would all lack demangled names.
        if (derived.points.isNotEmpty() && demanglesBySymbol.isEmpty()) {
            throw GradleException("c++filt failed while demangling interface point symbols")
        }

        // A blank demangled result becomes null. The NON_NULL mapper then omits it, and
        // validatePostconditions later reports it as a point without a demangled name.
        val enrichedPoints =
            derived.points.map { point ->
                point.copy(demangledSymbol = demanglesBySymbol[normalizeLlSymbol(point.name)]?.trim()?.takeIf { it.isNotBlank() })
            }
        // Runs a second, independent c++filt pass over every defined function in module.ll, so it
        // does not reuse the map above.
        val resolvedEntryPoints = resolveEntryPoints(prepared)
        // Each check is wrapped on its own. With the continue flag set, one failing check is
        // logged and the following checks still run.
        runCodeAnalysisCheck(continueOnErrors) {
            validateOutputSymbolsAgainstModuleLl(enrichedPoints, prepared.moduleLlFile)
        }
        runCodeAnalysisCheck(continueOnErrors) {
            validateEntryPointSymbolsAgainstModuleLl(resolvedEntryPoints, prepared.moduleLlFile)
        }

        // The parent directory may not exist yet, for example on a clean build directory.
        val outputFile = componentInterfacePointsOutFile.get().asFile
        outputFile.parentFile.mkdirs()

        // NON_NULL drops null properties, such as an absent ASIL or demangled name, instead of
        // writing them as null.
        val mapper =
            jacksonObjectMapper().setSerializationInclusion(
                JsonInclude.Include.NON_NULL,
            )
        val componentName = implementationClassName.get().trim().ifBlank { "component" }
        val output =
            StigComponentInterfacePointsFile(
                componentName = componentName,
                interfacePoints = enrichedPoints,
                entryPoints = resolvedEntryPoints,
            )
        mapper.writerWithDefaultPrettyPrinter().writeValue(outputFile, output)
        // orNull lets the optional discovery output stay unset without failing the task.
        val discoverySymbolsFile = discoverySymbolsOutFile.orNull?.asFile
        if (discoverySymbolsFile != null) {
            discoverySymbolsFile.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                discoverySymbolsFile,
                StigSymbolSetFile(
                    demangledSymbols = derived.discoverySymbols,
                ),
            )
        }

        // The postconditions read back the files just written and compare them with the in-memory
        // lists, so they must run after both writes.
        runCodeAnalysisCheck(continueOnErrors) {
            validatePostconditions(
                outputFile = outputFile,
                expectedPoints = enrichedPoints,
                expectedEntryPoints = resolvedEntryPoints,
                moduleLlFile = prepared.moduleLlFile,
            )
        }
        // discoverySymbolsFile may be null. In that case the check returns at once.
        runCodeAnalysisCheck(continueOnErrors) {
            validateDiscoverySymbolsPostconditions(
                outputFile = discoverySymbolsFile,
                expectedSymbols = derived.discoverySymbols,
            )
        }

        logger.lifecycle(
            "stigDeriveComponentInterfacePoints: wrote {} interface point(s), {} entry point(s) and {} discovery symbol(s) to {}",
            enrichedPoints.size,
            resolvedEntryPoints.size,
            derived.discoverySymbols.size,
            outputFile.absolutePath,
        )
        // Integer milliseconds are converted to fractional seconds for the log, e.g. 2350 ms
        // prints as 2.35 s.
        val elapsedMs = (System.nanoTime() - startedAtNs) / 1_000_000
        logger.lifecycle("stigDeriveComponentInterfacePoints: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Runs the cheap mode check first, then file existence, then parsing. A misconfiguration is
     * therefore reported before any large file is read.
     */
    private fun validatePreconditions(): PreparedInputs {
        validateModePreconditions()
        val moduleLlFile = validateModuleLlInput()
        val interfaceFile = validateInterfacePointsInput()
        // The interface file is parsed whatever the mode, because topic-mode points take their
        // ASIL from the fields grouped under each topic.
        val interfaceData = parseInterfaceAsil(interfaceFile, ignoreEnumValues.get())
        // topics stays null when topic mode is off. deriveInterfacePoints dereferences it only
        // under includeTopics.
        val topics =
            if (topicModeEnabled.get()) {
                val topicsFile = validateTopicsInput()
                val parsed = parsePortsTopics(topicsFile)
                validateTopicsContent(parsed, topicsFile)
                parsed
            } else {
                // A configured topics file must still exist even when topic mode is off.
                topicsFile.orNull?.asFile?.let { optionalTopicsFile ->
                    require(optionalTopicsFile.exists() && optionalTopicsFile.isFile) {
                        "stigDeriveComponentInterfacePoints precondition failed: configured topicsFile does not point to an existing file: " +
                            optionalTopicsFile.absolutePath
                    }
                }
                null
            }
        // This is a no-op unless field mode is on, so in topic-only mode an interface file with
        // empty arrays is accepted.
        validateFieldModeContent(interfaceData)
        // Selectors are trimmed and blanks dropped, e.g. [" Step() ", ""] becomes ["Step()"].
        val selectors = entryPoints.get().map { it.trim() }.filter { it.isNotBlank() }
        require(selectors.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints precondition failed: entryPoints must contain at least one non-blank selector"
        }
        // The parsed tokens are only checked for emptiness here. resolveEntryPoints parses the
        // same property again to build the class prefixes.
        val namespaceTokens = parseQualifiedNameList(implementationNamespace.get())
        require(namespaceTokens.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints precondition failed: implementationNamespace must not be blank"
        }
        require(implementationClassName.get().trim().isNotBlank()) {
            "stigDeriveComponentInterfacePoints precondition failed: implementationClassName must not be blank"
        }
        // Bundles the checked inputs so the later steps do not repeat validation.
        return PreparedInputs(moduleLlFile, topics, interfaceData, selectors)
    }

    private fun validateModePreconditions() {
        // Topic and field modes can be combined. The only rejected combination is both off.
        require(topicModeEnabled.get() || fieldModeEnabled.get()) {
            "stigDeriveComponentInterfacePoints precondition failed: at least one mode must be enabled (topicModeEnabled or fieldModeEnabled)"
        }
    }

    private fun validateModuleLlInput(): File {
        // orNull turns an unset property into null, which the first require then reports.
        val file = moduleLl.orNull?.asFile
        require(file != null) {
            "stigDeriveComponentInterfacePoints precondition failed: moduleLl must be configured"
        }
        require(file.exists() && file.isFile) {
            "stigDeriveComponentInterfacePoints precondition failed: moduleLl does not point to an existing file: " + file.absolutePath
        }
        // A zero-length file is rejected, because every later scan would find no definitions and
        // fail with a less direct message.
        require(file.length() > 0L) {
            "stigDeriveComponentInterfacePoints precondition failed: moduleLl is empty: " + file.absolutePath
        }
        return file
    }

    companion object {
        private const val executeSuffixToken = "EE7ExecuteEv"

        private const val moveOnlyFunctionToken = "move_only_function"

        private const val callbackCallToken = "clE"

    private val llDefineSymbolRegex = Regex("""^\s*define\b.*@([^ (]+)\(""")

        /**
         * Also matches declarations, so the existence checks accept functions that module.ll only
         * declares as well as those it defines.
         */
        private val llDefineOrDeclareSymbolRegex = Regex("^\\s*(?:define|declare)\\b.*@([^ (]+)\\(")

        // Captures the SSA name of a getelementptr that addresses field index 2 (the callback) of a struct.
    private val callbackFieldGepRegex = Regex(
        "^\\s*(%[A-Za-z0-9_.$]+)\\s*=\\s*getelementptr\\b.*\\bi32\\s+0,\\s*i32\\s+2\\b"
    )

    /**
     * Group 1 is the topic name, and an optional run of length digits before it is skipped. For
     * example, "SetSubscriberCallbackINS_8FooTopicEE" gives "FooTopic".
     */
    private val setSubscriberCallbackRegex = Regex(
        "SetSubscriberCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE",
    )

        /**
         * Same capture for publish-queue registrations, tagged PUBLISH_QUEUE in
         * loadRegisteredCallbackKindsByTopic.
         */
        private val setPublishQueueCallbackRegex = Regex(
        "SetPublishQueueCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE",
    )

        /**
         * Same capture for publish-once registrations, tagged PUBLISH_ONCE.
         */
        private val setPublishOnceCallbackRegex = Regex(
        "SetPublishOnceCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE",
    )

    /**
     * The lazy group takes the shortest text between "IPublishQueueI" and the first following
     * "EEEELm". discoverConcretePushPayloadSink searches Push definitions for that text.
     */
    private val publishQueuePayloadTokenRegex =
        Regex("IPublishQueueI(.+?)EEEELm")

        /**
         * Lazy capture of the payload token from a publish-once callback symbol, used the same way
         * as the publish-queue token.
         */
        private val publishOncePayloadTokenRegex =
        Regex("move_only_functionIFN(.+?)EvELm")

    /**
     * Group 1 and group 2 are the two numbers around "$_", e.g. "E3$_7" gives "3" and "7". The
     * caller uses the last match in a constructor symbol.
     */
    private val constructorLambdaMarkerRegex = Regex("E([0-9]+)[$]_([0-9]+)")

        /**
         * Matches SSA local names such as "%5" or "%this". Arguments are compared by whole names,
         * so "%5" does not match inside "%50".
         */
        private val ssaNameRegex = Regex("%[A-Za-z0-9_.$]+")

    /**
     * Matches an sret attribute with its parenthesized type, which marks a parameter that receives
     * a returned aggregate.
     */
    private val sretRegex = Regex("\\bsret\\(")

    }



    private fun validateInterfacePointsInput(): File {
        // Unlike the moduleLl check, this throws IllegalArgumentException directly, which Gradle
        // reports the same way as a failed require.
        val ip = interfacePointsFile.orNull?.asFile
            ?: throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: interfacePointsFile must be configured"
            )
        if (!ip.exists() || !ip.isFile) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: interfacePointsFile does not point to an existing file: ${ip.absolutePath}"
            )
        }
        // length() also returns 0 when the file cannot be read, so this catches both empty and
        // unreadable files.
        if (ip.length() <= 0L) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: interfacePointsFile is empty: ${ip.absolutePath}"
            )
        }
        return ip
    }

    /**
     * Validates and returns the configured topicsFile.
     */
    private fun validateTopicsInput(): File {
        // Reached only when topic mode is on. With topic mode off, a configured file is checked
        // for existence only.
        val tf = topicsFile.orNull?.asFile
            ?: throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile must be configured when topicModeEnabled=true"
            )
        if (!tf.exists() || !tf.isFile) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile does not point to an existing file: ${tf.absolutePath}"
            )
        }
        if (tf.length() <= 0L) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile is empty: ${tf.absolutePath}"
            )
        }
        return tf
    }

    /**
     * Validates semantic requirements of parsed topics.
     */
    private fun validateTopicsContent(topics: PortsTopics, topicsFile: File) {
        // Both lists must be non-empty. The messages name both accepted formats because
        // parsePortsTopics picks the parser from the file extension.
        if (topics.subscribers.isEmpty()) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile contains no subscriber topics " +
                        "(expected AddSubscriber<...> in C++ or 'subscribes' in JSON): ${topicsFile.absolutePath}"
            )
        }
        if (topics.publishers.isEmpty()) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: topicsFile contains no publisher topics " +
                        "(expected AddPublisher<...> in C++ or 'publishes' in JSON): ${topicsFile.absolutePath}"
            )
        }
    }

    /**
     * Validates interface input for fieldModeEnabled.
     */
    private fun validateFieldModeContent(interfaceData: InterfaceAsil) {
        // With field mode off, empty subscribed or published arrays are allowed.
        if (!fieldModeEnabled.get()) {
            return
        }
        // The field-mode points come from these two lists, so each must hold at least one element
        // that survived parsing and the enum-value filter.
        if (interfaceData.subscribed.isEmpty()) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: fieldModeEnabled=true but interfacePointsFile contains no subscribed interface elements"
            )
        }
        if (interfaceData.published.isEmpty()) {
            throw IllegalArgumentException(
                "stigDeriveComponentInterfacePoints precondition failed: fieldModeEnabled=true but interfacePointsFile contains no published interface elements"
            )
        }
    }



    /**
     * Tags top-level Execute definitions. executeToken is the substring loadLlFunctionDefinitions
     * looks for in the symbol, and the first token found in declaration order wins.
     */
    private enum class CommandKind(
        val executeToken: String,
    ) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_"),
    }

    // Collects the source and sink topics, discovers their runtime endpoints in module.ll,
    // and builds the deduplicated interface points together with the sorted discovery symbols.
    private fun deriveInterfacePoints(prepared: PreparedInputs): DerivedInterfacePoints {
        // Example mode returns early and ignores topics, interface data and registrations.
        if (exampleSymbolModeEnabled.get()) return deriveExampleInterfacePoints(prepared.moduleLlFile)
        val continueOnErrors = continueOnCodeAnalysisErrors.get()
        val includeTopics = topicModeEnabled.get()
        val includeFields = fieldModeEnabled.get()
        // Linked sets remove topics named both in topicsFile and in interfacePointsFile, and keep
        // first-seen order, so each topic is discovered once.
        val sourceTopics = linkedSetOf<String>()
        val sinkTopics = linkedSetOf<String>()

        if (includeTopics) {
            sourceTopics += prepared.topics!!.subscribers
            sinkTopics += prepared.topics!!.publishers
        }
        if (includeFields) {
            sourceTopics += prepared.interfaceData.subscribed.map { it.topic }
            sinkTopics += prepared.interfaceData.published.map { it.topic }
        }
        // The definition map is loaded once and shared by every topic lookup. Function bodies are
        // loaded separately, on demand.
        val functionDefinitions = loadLlFunctionDefinitions(prepared.moduleLlFile)
        val registeredCallbackKindsByTopic = loadRegisteredCallbackKindsByTopic(prepared.moduleLlFile)

        // Errors are gathered across all topics, so one failure report lists every failing topic.
        val discoveryErrors = mutableListOf<String>()
        val sourceEndpointByTopic = linkedMapOf<String, DiscoveredRuntimeEndpoint>()
        val sinkEndpointByTopic = linkedMapOf<String, DiscoveredRuntimeEndpoint>()

        // A source topic needs a SUBSCRIBE registration. Execute lookup is then limited to
        // subscribe-tagged definitions.
        for (topic in sourceTopics) {
            val registeredKinds = registeredCallbackKindsByTopic[topic].orEmpty()
            if (!registeredKinds.contains(CommandKind.SUBSCRIBE)) {
                discoveryErrors += "source topic '$topic': no SetSubscriberCallback registration found in module.ll"
                continue
            }
            // runCatching turns any exception from discovery, not only GradleException, into an
            // entry in the error list.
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

        // Subscribe registrations are ignored for sinks. Exactly one of the two publisher kinds
        // must be registered for the topic.
        for (topic in sinkTopics) {
            val registeredKinds = registeredCallbackKindsByTopic[topic].orEmpty()
            val registeredPublisherKinds = registeredKinds.filter {
                it == CommandKind.PUBLISH_QUEUE || it == CommandKind.PUBLISH_ONCE
            }
            // With 0 or 2 publisher kinds, an error is recorded and the when yields null, and "?:
            // continue" skips the topic. With 1 kind, that kind is used.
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
        // Each error goes on its own " - " line. The combined report is thrown, or logged when the
        // flag is on, in which case the topics without an endpoint are handled below.
        if (discoveryErrors.isNotEmpty()) {
            val details = buildString {
                append("Failed to derive component interface points from module.ll:\n")
                append(" - ")
                append(discoveryErrors.joinToString("\n - "))
            }
            if (!continueOnErrors) throw GradleException(details)
            logger.warn("{}\nContinuing because continueOnCodeAnalysisErrors=true.", details)
        }
        // Each discovered endpoint adds its Execute symbol and its endpoint symbol. The linked set
        // removes endpoints shared by several topics.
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

        // A topic's ASIL is the highest among its fields, e.g. fields rated B and D give D. A
        // topic with no rated fields gets null, and orEmpty then normalizeAsil turn it back into
        // null.
        val subscribedByTopic = prepared.interfaceData.subscribed.groupBy { it.topic }
        val topicSourceAsilByTopic = subscribedByTopic.mapValues { (_, fields) -> maxAsil(fields.mapNotNull { it.asil }) }
        val publishedByTopic = prepared.interfaceData.published.groupBy { it.topic }
        val topicSinkAsilByTopic = publishedByTopic.mapValues { (_, fields) -> maxAsil(fields.mapNotNull { it.asil }) }
        val points = mutableListOf<StigComponentInterfacePoint>()

        // Iterates the topicsFile lists, not the merged sets, so topics that appear only in the
        // interface file produce no topic-mode points.
        if (includeTopics) {
            for (topic in prepared.topics!!.subscribers) {
                val endpoint = sourceEndpointByTopic[topic]
                // An endpoint can be missing only after discovery errors were downgraded, so this
                // warning matches an earlier reported error.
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
                    asil = topicSourceAsilByTopic[topic].orEmpty(),
                )
            }
            // Sinks use the highest rating among the topic's published fields, mirroring the
            // source side.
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
                    asil = topicSinkAsilByTopic[topic].orEmpty(),
                )
            }
        }

        // One point per interface element. Each carries its own field name and its own ASIL, not
        // the topic maximum.
        if (includeFields) {
            prepared.interfaceData.subscribed.forEach { field ->
                val endpoint = sourceEndpointByTopic[field.topic] ?: run {
                    val message = "Missing derived source endpoint for field topic '${field.topic}' (field '${field.field}')"
                    if (continueOnErrors) {
                        logger.warn("{}; continuing because continueOnCodeAnalysisErrors=true.", message)
                        // return@forEach skips only this element, like continue in a for loop.
                        return@forEach
                    }
                    throw GradleException(message)
                }
                points += endpoint.toInterfacePoint(
                    mode = StigComponentInterfacePointMode.FIELD,
                    direction = StigComponentInterfacePointDirection.SOURCE,
                    topic = field.topic,
                    field = field.field,
                    asil = field.asil.orEmpty(),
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
                    asil = field.asil.orEmpty(),
                )
            }
        }

        // Normalizing before distinctBy lets points that differ only in whitespace or param order
        // collapse. The key includes mode, field and ASIL, so a topic point and field points on
        // the same function all remain.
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
        // check throws IllegalStateException, and only when the flag is off. With the flag on, an
        // empty list is returned and written.
        check(deduplicated.isNotEmpty() || continueOnErrors) {
            "stigDeriveComponentInterfacePoints postcondition failed: derived interface points are empty" +
                if (continueOnErrors) " (continuing because continueOnCodeAnalysisErrors=true)" else ""
        }
        // A point must locate its value in the return value or in at least one parameter.
        // Otherwise it points nowhere.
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
        // Symbols are normalized, blanks dropped and sorted, e.g. {"b", "\"a\""} becomes ["a",
        // "b"], so the output order does not depend on topic order.
        val symbols = discoverySymbols
            .map { normalizeLlSymbol(it) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        return DerivedInterfacePoints(deduplicated, symbols)
    }



    /**
     * Catches Throwable, so failures from require, check, error and GradleException are all
     * covered. When the flag is off, the original exception is rethrown unchanged.
     */
    private inline fun runCodeAnalysisCheck(continueOnErrors: Boolean, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            if (!continueOnErrors) {
                throw t
            }
            logger.warn(
                "Code-analysis check failed: {}. Continuing because continueOnCodeAnalysisErrors=true.",
                t.message ?: t::class.simpleName ?: "unknown error"
            )
        }
    }

    /**
     * Builds points from fixture regexes instead of tracing callbacks. Source matches prefer
     * symbols ending in "Ev" and sink matches prefer symbols ending in "Ei".
     */
    private fun deriveExampleInterfacePoints(moduleLlFile: File): DerivedInterfacePoints {
        val sourcePatterns = StigExampleAnalysisFixture.exampleSourceSymbolPatterns
        val sinkPatterns = StigExampleAnalysisFixture.usedSinkSymbolPatterns
        val sinkParamsByPattern = StigExampleAnalysisFixture.usedSinkParamIndicesBySymbolPattern

        val missingSource = mutableListOf<String>()
        val missingSinks = mutableListOf<String>()

        // Each source becomes a return-valued point on the fixed topic ExampleSourceTopic. Its
        // ASIL comes from the fixture support lookup for the pattern.
        val sourcePoints = sourcePatterns.mapNotNull { pattern ->
            val symbol = findExampleSymbol(moduleLlFile, pattern, "Ev")
            if (symbol == null) {
                missingSource += pattern
                return@mapNotNull null
            }
            StigComponentInterfacePoint(
                mode = StigComponentInterfacePointMode.TOPIC,
                direction = StigComponentInterfacePointDirection.SOURCE,
                topic = "ExampleSourceTopic",
                field = null,
                name = normalizeLlSymbol(symbol),
                ret = true,
                params = emptyList(),
                asil = StigExampleAnalysisFixtureSupport.resolveAsilRating(pattern)
            )
        }

        // The index is used only to build fallback topic names for sink patterns that yield no
        // usable token.
        val sinkPoints = sinkPatterns.mapIndexedNotNull { index, pattern ->
            val symbol = findExampleSymbol(moduleLlFile, pattern, "Ei")
            if (symbol == null) {
                missingSinks += pattern
                return@mapIndexedNotNull null
            }
            // Parameter indices come from the fixture map and are deduped and sorted. A pattern
            // missing from the map gives an empty list.
            val sinkParams = sinkParamsByPattern[pattern].orEmpty().distinct().sorted()
            StigComponentInterfacePoint(
                mode = StigComponentInterfacePointMode.TOPIC,
                direction = StigComponentInterfacePointDirection.SINK,
                topic = inferExampleSinkTopicName(pattern, index),
                field = null,
                name = normalizeLlSymbol(symbol),
                ret = false,
                params = sinkParams,
                asil = StigExampleAnalysisFixtureSupport.resolveAsilRating(pattern)
            )
        }

        // Any missing pattern aborts, whatever continueOnCodeAnalysisErrors says, and the message
        // lists every missing pattern.
        if (missingSource.isNotEmpty() || missingSinks.isNotEmpty()) {
            val details = buildString {
                append("Failed to derive example interface points from module.ll")
                if (missingSource.isNotEmpty()) {
                    append("; missing source patterns=").append(missingSource.joinToString(", "))
                }
                if (missingSinks.isNotEmpty()) {
                    append("; missing sink patterns=").append(missingSinks.joinToString(", "))
                }
            }
            throw GradleException(details)
        }

        // The same normalization and pointKey deduplication as topic mode, so duplicate patterns
        // resolving to one symbol give one point.
        val points = (sourcePoints + sinkPoints)
            .map { point ->
                point.copy(
                    name = normalizeLlSymbol(point.name),
                    params = point.params.distinct().sorted()
                )
            }
            .distinctBy(::pointKey)

        check(points.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints postcondition failed: example-derived interface points are empty"
        }

        // In example mode, the discovery symbols are just the point names.
        val discoveredSymbols = points
            .map { normalizeLlSymbol(it.name) }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()

        return DerivedInterfacePoints(points, discoveredSymbols)
    }

    // Returns the first matching defined symbol that ends with preferredSuffix, otherwise the first match.
    private fun findExampleSymbol(moduleLlFile: File, pattern: String, preferredSuffix: String): String? {
        // Same capture as llDefineSymbolRegex. The pattern is applied with containsMatchIn, so it
        // can match anywhere in the symbol.
        val symbolRegex = Regex("""^\s*define\b.*@([^ (]+)\(""")
        val regex = Regex(pattern)
        var fallback: String? = null
        // useLines is inline, so the return below leaves the whole function and still closes the
        // reader.
        moduleLlFile.useLines { lines ->
            lines.forEach { line ->
                val symbol = symbolRegex.find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                if (symbol.isBlank() || !regex.containsMatchIn(symbol)) return@forEach
                // Remembers the first match in file order. It is returned only if no later match
                // ends with preferredSuffix.
                if (fallback == null) fallback = symbol
                if (symbol.endsWith(preferredSuffix)) {
                    return symbol
                }
            }
        }
        return fallback
    }

    /**
     * For the pattern .*Foo::Bar\(, the text after the last ".*" is Foo::Bar\(, after the last
     * "::" it is Bar\(, the part before "(" is Bar\, and removing backslashes gives Bar.
     */
    private fun inferExampleSinkTopicName(pattern: String, index: Int): String {
        val token = pattern
            .substringAfterLast(".*", pattern)
            .substringAfterLast("::")
            .substringBefore("(")
            .replace("\\", "")
            .trim()
            .ifBlank { "sink${index + 1}" }
        // Runs of non-identifier characters become "_", then edges are trimmed, e.g. "Set-Value"
        // gives "Set_Value". The topic name is then "ExampleSet_ValueTopic".
        val sanitized = token
            .replace(Regex("""[^A-Za-z0-9_]+"""), "_")
            .trim('_')
            .ifBlank { "Sink${index + 1}" }
        return "Example${sanitized}Topic"
    }

    /**
     * Copies an endpoint into a point. A null params list becomes empty and is sorted, and the
     * ASIL is normalized, so a blank string becomes null.
     */
    private fun DiscoveredRuntimeEndpoint.toInterfacePoint(
        mode: StigComponentInterfacePointMode,
        direction: StigComponentInterfacePointDirection,
        topic: String,
        field: String?,
        asil: String
    ): StigComponentInterfacePoint {
        return StigComponentInterfacePoint(
            mode = mode,
            direction = direction,
            topic = topic,
            field = field,
            name = normalizeLlSymbol(this.name),
            ret = this.ret,
            params = this.params.orEmpty().distinct().sorted(),
            asil = normalizeAsil(asil)
        )
    }

    /**
     * Produces e.g. "<mode>|<direction>|FooTopic||sym|ret=false|params=0,2|asil=B". A null field
     * or ASIL becomes an empty segment, and params are sorted, so input order does not change the
     * key.
     */
    private fun pointKey(point: StigComponentInterfacePoint): String {
        return buildString {
            append(point.mode)
            append('|')
            append(point.direction)
            append('|')
            append(point.topic)
            append('|')
            append(point.field.orEmpty())
            append('|')
            append(point.name)
            append("|ret=")
            append(point.ret)
            append("|params=")
            append(point.params.distinct().sorted().joinToString(","))
            append("|asil=")
            append(point.asil.orEmpty())
        }
    }

    private fun entryPointKey(entryPoint: StigComponentEntryPoint): String {
        // Matches entry points by normalized symbol plus trimmed demangled name. A null demangled
        // name becomes an empty segment.
        return "${normalizeLlSymbol(entryPoint.name)}|${entryPoint.demangledName?.trim().orEmpty()}"
    }

    private fun validateOutputSymbolsAgainstModuleLl(
        points: List<StigComponentInterfacePoint>,
        moduleLlFile: File
    ) {
        // Re-reads module.ll and includes declarations, so names that are only declared also pass.
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        // Blank names are skipped, and duplicates are reported once.
        val missingSymbols = points
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() && !availableSymbols.contains(it) }

        if (missingSymbols.isNotEmpty()) {
            // error() throws IllegalStateException. runCodeAnalysisCheck decides whether that
            // aborts or only warns.
            error(
                "stigDeriveComponentInterfacePoints postcondition failed: ${missingSymbols.size} interface point symbol(s) are missing in module.ll: ${missingSymbols.joinToString(", ")}"
            )
        }
    }

    private fun validateEntryPointSymbolsAgainstModuleLl(
        entryPoints: List<StigComponentEntryPoint>,
        moduleLlFile: File
    ) {
        // Same existence check as for points, applied to the resolved entry-point symbols.
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val missingSymbols = entryPoints
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() && !availableSymbols.contains(it) }

        if (missingSymbols.isNotEmpty()) {
            error(
                "stigDeriveComponentInterfacePoints postcondition failed: ${missingSymbols.size} entry point symbol(s) are missing in module.ll: ${missingSymbols.joinToString(", ")}"
            )
        }
    }



    private fun validatePostconditions(
        outputFile: File,
        expectedPoints: List<StigComponentInterfacePoint>,
        expectedEntryPoints: List<StigComponentEntryPoint>,
        moduleLlFile: File,
    ) {
        // File existence and size are checked before parsing, so an absent file gives a clear
        // message instead of a Jackson error.
        check(outputFile.exists() && outputFile.isFile) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file is missing: ${outputFile.absolutePath}"
        }
        check(outputFile.length() > 0L) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file is empty: ${outputFile.absolutePath}"
        }

        // A plain mapper reads the file back, so the checks below see what was serialized, not the
        // objects that were written.
        val mapper = jacksonObjectMapper()
        val parsed = mapper.readValue(outputFile, StigComponentInterfacePointsFile::class.java)
        check(parsed.points.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file contains no interface points: ${outputFile.absolutePath}"
        }
        check(parsed.entryPoints.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file contains no entry points: ${outputFile.absolutePath}"
        }
        // A point whose demangled name was blank or missing after the c++filt run fails here, or
        // is only logged with the continue flag.
        check(parsed.points.none { it.demangledName.isNullOrBlank() }) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file contains interface points without demangled names: ${outputFile.absolutePath}"
        }
        check(parsed.entryPoints.none { it.demangledName.isNullOrBlank() }) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file contains entry points without demangled names: ${outputFile.absolutePath}"
        }

        // Keys are compared as sets, so order and duplicate entries in the file do not matter, but
        // any added, missing or changed point does.
        val expectedKeys = expectedPoints.map(::pointKey).toSet()
        val actualKeys = parsed.points.map(::pointKey).toSet()
        check(expectedKeys == actualKeys) {
            "stigDeriveComponentInterfacePoints postcondition failed: output content mismatch " +
                    "(expected=${expectedKeys.size}, actual=${actualKeys.size})"
        }
        // Entry points are compared the same way, including their demangled names.
        val expectedEntryKeys = expectedEntryPoints.map(::entryPointKey).toSet()
        val actualEntryKeys = parsed.entryPoints.map(::entryPointKey).toSet()
        check(expectedEntryKeys == actualEntryKeys) {
            "stigDeriveComponentInterfacePoints postcondition failed: entry point content mismatch " +
                    "(expected=${expectedEntryKeys.size}, actual=${actualEntryKeys.size})"
        }

        // The existence checks are repeated on the parsed data, covering any symbol that changed
        // in serialization.
        validateOutputSymbolsAgainstModuleLl(parsed.points, moduleLlFile)
        validateEntryPointSymbolsAgainstModuleLl(parsed.entryPoints, moduleLlFile)
    }

    private fun validateDiscoverySymbolsPostconditions(
        outputFile: File?,
        expectedSymbols: List<String>,
    ) {
        // No discovery output was configured, so there is nothing to check.
        if (outputFile == null) return

        check(outputFile.exists() && outputFile.isFile) {
            "stigDeriveComponentInterfacePoints postcondition failed: discovery symbols output file is missing: ${outputFile.absolutePath}"
        }
        check(outputFile.length() > 0L) {
            "stigDeriveComponentInterfacePoints postcondition failed: discovery symbols output file is empty: ${outputFile.absolutePath}"
        }

        val mapper = jacksonObjectMapper()
        val parsed = mapper.readValue(outputFile, StigSymbolSetFile::class.java)
        // Both sides are normalized, filtered, deduped and sorted before comparing, so only a
        // change in content fails.
        val expected = expectedSymbols.map(::normalizeLlSymbol).filter { it.isNotBlank() }.distinct().sorted()
        val actual = parsed.symbols.map(::normalizeLlSymbol).filter { it.isNotBlank() }.distinct().sorted()
        check(actual == expected) {
            "stigDeriveComponentInterfacePoints postcondition failed: discovery symbols output mismatch " +
                    "(expected=${expected.size}, actual=${actual.size})"
        }
    }



    private fun resolveEntryPoints(prepared: PreparedInputs): List<StigComponentEntryPoint> {
        // The selectors are matched against every defined function in module.ll, not only against
        // the interface endpoints.
        val symbolToDefinition = loadLlFunctionDefinitions(prepared.moduleLlFile)

        val moduleSymbols = symbolToDefinition.keys
            .map(::normalizeLlSymbol)
            .distinct()
        // The symbols are deduped after normalization, so a quoted and an unquoted form of one
        // name count once.
        if (moduleSymbols.isEmpty()) {
            throw GradleException("No LLVM function symbols found in ${prepared.moduleLlFile.absolutePath}")
        }

        val symbolToDemangled = demangleSymbols(
            execOperations = execOperations,
            symbols = moduleSymbols,
            cxxfiltBinary = cxxfiltBinary.get(),
        )
        // An empty map is treated as a demangler failure, because no selector could match without
        // demangled names.
        if (symbolToDemangled.isEmpty()) {
            throw GradleException("c++filt failed while resolving entry points from selectors")
        }

        val implClass = implementationClassName.get().trim()
        // E.g. namespaces "a::b, c" with class Cls give the prefixes "a::b::Cls::" and "c::Cls::".
        val classPrefixes = parseQualifiedNameList(implementationNamespace.get())
            .map { ns -> "$ns::$implClass::" }
        // Functions with no demangled entry are dropped from matching.
        val demangledCandidates = moduleSymbols.mapNotNull { symbol ->
            symbolToDemangled[symbol]?.let { symbol to it }
        }

        // Functions inside the implementation class are tried first, so a short selector such as
        // "Step" resolves within the class.
        val classLocalCandidates = demangledCandidates.filter { (_, demangled) ->
            classPrefixes.any { demangled.startsWith(it) }
        }

        val resolvedSymbols = linkedSetOf<String>()
        val unresolvedSelectors = mutableListOf<String>()
        val ambiguousSelectors = mutableListOf<String>()

        // The qualified fallback runs only when no class-local function matches and the selector
        // contains "::". It searches every demangled function.
        for (selector in prepared.entryPoints) {
            val matches = classLocalCandidates.filter { (_, demangled) ->
                entryPointSelectorMatches(selector, demangled, classPrefixes)
            }.ifEmpty {
                if (isQualifiedEntryPointSelector(selector)) {
                    demangledCandidates.filter { (_, demangled) ->
                        entryPointSelectorMatchesQualified(selector, demangled)
                    }
                } else {
                    emptyList()
                }
            }

            when {
                // A selector with no match, or with more than one, is collected instead of thrown,
                // so the error lists all problem selectors. Up to five ambiguous matches are
                // shown.
                matches.isEmpty() -> unresolvedSelectors += selector
                matches.size > 1 -> {
                    val sample = matches.take(5).joinToString(", ") { (symbol, demangled) ->
                        "$symbol [$demangled]"
                    }
                    ambiguousSelectors += "$selector -> [$sample]"
                }
                else -> resolvedSymbols += matches.first().first
            }
        }

        // Unresolved and ambiguous selectors are joined with " | ". This is not wrapped in
        // runCodeAnalysisCheck, so it aborts even with the continue flag.
        if (unresolvedSelectors.isNotEmpty() || ambiguousSelectors.isNotEmpty()) {
            val details = listOf(
                unresolvedSelectors.takeIf { it.isNotEmpty() }?.let { "unresolved=${it.joinToString(", ")}" },
                ambiguousSelectors.takeIf { it.isNotEmpty() }?.let { "ambiguous=${it.joinToString(" ; ")}" },
            ).filterNotNull().joinToString(" | ")
            throw GradleException("Failed to resolve entryPoints: $details")
        }

        // Entry points keep selector order. A blank demangled name becomes null.
        val entryPoints = resolvedSymbols.map { symbol ->
            StigComponentEntryPoint(
                symbol = symbol,
                demangled = symbolToDemangled[symbol]?.trim()?.ifBlank { null },
            )
        }
        check(entryPoints.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints postcondition failed: no entry points resolved from selectors"
        }
        return entryPoints
    }

    private fun isQualifiedEntryPointSelector(selector: String): Boolean = selector.contains("::")

    private fun entryPointSelectorMatches(
        selector: String,
        demangledName: String,
        classPrefixes: List<String>,
    ): Boolean {
        // For prefix "ns::Cls::" and "ns::Cls::Step() const", the trailing const is dropped,
        // leaving memberPart "Step()" and methodName "Step".
        val normalizedDemangled = demangledName.removeSuffix(" const").trim()
        val classPrefix = classPrefixes.firstOrNull { normalizedDemangled.startsWith(it) } ?: return false
        val memberPart = normalizedDemangled.removePrefix(classPrefix)
        // A member part containing "::" belongs to a nested scope, such as a lambda or inner type
        // inside a method, and is not a direct class member.
        if (memberPart.contains("::")) {
            return false
        }

        val methodName = memberPart.substringBefore("(").trim()
        val normalizedSelector = selector.removeSuffix(" const").trim()
        if (normalizedSelector.isBlank()) {
            return false
        }

        // In the example above, "ns::Cls::Step()", "ns::Cls::Step", "Step()" and "Step" all match.
        // The last clause lets "Step()" match only a method whose parameter list is empty.
        return normalizedSelector == normalizedDemangled
            || normalizedSelector == classPrefix + memberPart
            || normalizedSelector == classPrefix + methodName
            || normalizedSelector == memberPart
            || normalizedSelector == methodName
            || (normalizedSelector == "${methodName}()" && memberPart.endsWith("()"))
    }

    /**
     * E.g. "a::b, ::c::" gives ["a::b", "c"]. Leading and trailing "::" are removed, and
     * duplicates are dropped.
     */
    private fun parseQualifiedNameList(raw: String): List<String> = raw
        .split(Regex("[\\s,;\\r\\n]+"))
        .map { value -> value.trim().removePrefix("::").removeSuffix("::") }
        .filter { it.isNotBlank() }
        .distinct()

    private fun entryPointSelectorMatchesQualified(selector: String, demangledName: String): Boolean {
        // Leading "::" and trailing " const" are removed on both sides, so "::adp::X::Step()
        // const" compares as "adp::X::Step()".
        val normalizedDemangled = demangledName.removePrefix("::").removeSuffix(" const").trim()
        val normalizedSelector = selector.removePrefix("::").removeSuffix(" const").trim()
        if (normalizedSelector.isBlank() || normalizedDemangled.isBlank()) {
            return false
        }
        // Names containing "::$_" belong to unnamed lambda types and are excluded from qualified
        // matches.
        if (normalizedDemangled.contains("::\$_")) {
            return false
        }

        // Comparing with and without the parameter list lets "a::X::Step" match "a::X::Step()",
        // and the reverse.
        val demangledWithoutSignature = normalizedDemangled.substringBefore("(").trim()
        val selectorWithoutSignature = normalizedSelector.substringBefore("(").trim()
        return normalizedSelector == normalizedDemangled
            || normalizedSelector == demangledWithoutSignature
            || selectorWithoutSignature == normalizedDemangled
            || selectorWithoutSignature == demangledWithoutSignature
    }

    /**
     * The parser is chosen by extension, case-insensitively, so "ports.JSON" is read as JSON and
     * any other extension as C++ source.
     */
    private fun parsePortsTopics(portsFile: File): PortsTopics = if (portsFile.extension.equals("json", ignoreCase = true)) {
        parsePortsTopicsFromJson(portsFile)
    } else {
        parsePortsTopicsFromCpp(portsFile)
    }

    /**
     * Each line can add at most one subscriber and one publisher, the first match of each regex.
     * Results are deduped in first-seen order.
     */
    private fun parsePortsTopicsFromCpp(portsFile: File): PortsTopics {
        val subscriberRegex = Regex("""AddSubscriber<adp::([A-Za-z0-9_]+Topic)>\(""")
        // A publisher must have a numeric argument: "AddPublisher<adp::FooTopic>(4)" gives
        // FooTopic, while "AddPublisher<adp::FooTopic>()" is not matched.
        val publisherRegex = Regex("""AddPublisher<adp::([A-Za-z0-9_]+Topic)>\(\s*([0-9]+)\s*\)""")
        val subscribers = mutableListOf<String>()
        val publishers = mutableListOf<String>()

        portsFile.forEachLine { line ->
            subscriberRegex.find(line)?.groupValues?.getOrNull(1)?.let(subscribers::add)
            publisherRegex.find(line)?.groupValues?.getOrNull(1)?.let(publishers::add)
        }

        return PortsTopics(
            subscribers = subscribers.distinct(),
            publishers = publishers.distinct(),
        )
    }

    private fun parsePortsTopicsFromJson(portsFile: File): PortsTopics {
        val objectMapper = jacksonObjectMapper()
        val root = objectMapper.readTree(portsFile)
        // path() returns a missing node instead of null for an absent field, so the isObject
        // checks below cover absent and wrong-typed fields alike.
        val subscribesNode = root.path("subscribes")
        val publishesNode = root.path("publishes")
        require(subscribesNode.isObject) {
            "topicsFile JSON must contain object field 'subscribes': ${portsFile.absolutePath}"
        }
        require(publishesNode.isObject) {
            "topicsFile JSON must contain object field 'publishes': ${portsFile.absolutePath}"
        }

        val subscribers = mutableListOf<String>()
        // Only the object's keys are used as topic names, and the values are ignored. Keys that do
        // not normalize to a Topic name are dropped.
        subscribesNode.fields().forEach { (topic, _) ->
            normalizePortsTopicName(topic).takeIf { it.isNotBlank() }?.let(subscribers::add)
        }

        val publishers = mutableListOf<String>()
        publishesNode.fields().forEach { (topic, _) ->
            normalizePortsTopicName(topic).takeIf { it.isNotBlank() }?.let(publishers::add)
        }

        return PortsTopics(
            subscribers = subscribers.distinct(),
            publishers = publishers.distinct(),
        )
    }

    /**
     * Keeps the last "::" segment and requires it to end in "Topic", e.g. "adp::FooTopic" gives
     * "FooTopic", and "adp::Foo" gives an empty string.
     */
    private fun normalizePortsTopicName(topicRaw: String): String {
        val normalized = topicRaw.trim()
        if (normalized.isBlank()) {
            return ""
        }
        val plain = normalized.substringAfterLast("::")
        return if (plain.matches(Regex("[A-Za-z0-9_]+Topic"))) plain else ""
    }

    private fun parseInterfaceAsil(interfaceAsilFile: File, ignoreEnumValuesFlag: Boolean): InterfaceAsil {
        val objectMapper = jacksonObjectMapper()
        val root = objectMapper.readTree(interfaceAsilFile)
        // Subscribed and published entries read their rating from different keys. An absent array
        // gives an empty list, not an error.
        val subscribed = parseInterfaceEntries(root.path("subscribed"), "Required_ASIL(QM,A,B,C,D)", ignoreEnumValuesFlag)
        val published = parseInterfaceEntries(root.path("published"), "Actual_ASIL(QM,A,B,C,D)", ignoreEnumValuesFlag)
        return InterfaceAsil(subscribed = subscribed, published = published)
    }

    /**
     * Each interface_element is split at the first "::" into topic and field, e.g.
     * "FooTopic::state.speed" gives FooTopic and state.speed. Entries lacking either part are
     * skipped.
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
            val topic = interfaceElement.substringBefore("::").trim()
            if (topic.isBlank()) {
                return@forEach
            }
            val field = interfaceElement.substringAfter("::", "").trim()
            if (field.isBlank()) {
                return@forEach
            }
            // Enum-looking fields are skipped before deduplication, so they never influence a
            // topic's ASIL.
            if (ignoreEnumValuesFlag && isEnumValueField(field)) {
                return@forEach
            }
            val asilRaw = item.path(asilKey).asText("").trim()
            val normalizedAsil = normalizeAsil(asilRaw)
            val key = "$topic::$field"
            val current = byTopicAndField[key]
            // compareAsil ranks null as -1, so the first entry for a key is kept, and a later
            // duplicate replaces it only with a strictly higher rating.
            if (current == null || compareAsil(normalizedAsil, current.asil) > 0) {
                byTopicAndField[key] = InterfaceField(topic, field, normalizedAsil)
            }
        }
        return byTopicAndField.values.toList()
    }

    private fun isEnumValueField(field: String): Boolean {
        // Tests only the last dotted segment: "state.kActive" is an enum value, while "state.kmh"
        // is not, because a lowercase letter follows the k.
        val tail = field.substringAfterLast('.').trim()
        return tail.matches(Regex("k[A-Z0-9_].*"))
    }

    private fun compareAsil(left: String?, right: String?): Int {
        // Unknown or null ratings rank -1, below QM.
        val leftRank = asilRank(left) ?: -1
        val rightRank = asilRank(right) ?: -1
        return leftRank.compareTo(rightRank)
    }

    private fun normalizeAsil(raw: String?): String? {
        // E.g. " asil-b " becomes "ASIL_B" and then "B". A null, a blank or an unknown label
        // becomes null.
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

    private fun maxAsil(values: List<String>): String? {
        // Unrecognized labels are dropped before ranking, so an empty or unknown-only list returns
        // null.
        return values
            .mapNotNull { normalizeAsil(it) }
            .maxByOrNull { asilRank(it) ?: -1 }
    }

    private fun asilRank(asil: String?): Int? {
        // Accepts both short and ASIL_-prefixed labels, so it can rank raw or normalized values.
        return when (asil?.trim()?.uppercase(Locale.ROOT)) {
            "QM" -> 0
            "A", "ASIL_A" -> 1
            "B", "ASIL_B" -> 2
            "C", "ASIL_C" -> 3
            "D", "ASIL_D" -> 4
            else -> null
        }
    }

    private fun loadRegisteredCallbackKindsByTopic(moduleLlFile: File): Map<String, Set<CommandKind>> {
        // Scans every call or invoke in the whole file, whichever function it sits in. A topic can
        // gather several kinds when it is registered more than once.
        val byTopic = linkedMapOf<String, MutableSet<CommandKind>>()

        moduleLlFile.forEachLine { line ->
            val instruction = parseDirectCallInstruction(line) ?: return@forEachLine
            val registeredSymbol = normalizeLlSymbol(instruction.symbol)
            setSubscriberCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { linkedSetOf() }.add(CommandKind.SUBSCRIBE)
            }
            setPublishQueueCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { linkedSetOf() }.add(CommandKind.PUBLISH_QUEUE)
            }
            setPublishOnceCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { linkedSetOf() }.add(CommandKind.PUBLISH_ONCE)
            }
        }

        return byTopic
    }

    private fun discoverRuntimeEndpointForTopic(
        moduleLlFile: File,
        functionDefinitions: Map<String, LlFunctionDefinition>,
        topic: String,
        candidateKinds: List<CommandKind>
    ): DiscoveredRuntimeEndpoint {
        // Only definitions tagged with one of the candidate kinds count, and exactly one must
        // remain for the topic.
        val executeDefinitions = findExecuteDefinitionsForTopic(functionDefinitions, topic, candidateKinds)
        if (executeDefinitions.size != 1) {
            val matchedSymbols = executeDefinitions.map { it.symbol }.sorted()
            val kindNames = candidateKinds.joinToString("|") { it.name }
            val details = if (matchedSymbols.isEmpty()) "<none>" else matchedSymbols.joinToString(", ")
            throw GradleException(
                "Expected exactly one Execute function for topic '$topic' and kinds=$kindNames, found ${matchedSymbols.size}: $details"
            )
        }

        val executeDefinition = executeDefinitions.single()
        // Reads module.ll again, collecting only the body of this one function.
        val functionBodies = loadLlFunctionBodies(moduleLlFile, setOf(executeDefinition.symbol))
        val executeBody = functionBodies[executeDefinition.symbol]
            ?: throw GradleException("Could not load body for Execute function '${executeDefinition.symbol}' (topic '$topic')")

        var callbackScanSymbol = executeDefinition.symbol
        var callbackScanBody = executeBody
        // These SSA names hold pointers to field index 2 of a struct. A call argument that uses
        // one of them is treated as the callback invocation.
        var callbackVars = callbackScanBody
            .mapNotNull { line -> callbackFieldGepRegex.find(line.text)?.groupValues?.getOrNull(1) }
            .toSet()
        // Without a direct callback field access, the callback is reached through a nested lambda.
        if (callbackVars.isEmpty()) {
            // The nested lambda is looked up by a symbol prefix derived from the Execute symbol.
            // It must be unique, or findNestedExecuteLambdaDefinition throws.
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

        val candidates = mutableListOf<CallbackCallCandidate>()
        // A candidate is a direct call whose callee contains both "move_only_function" and "clE"
        // and that has exactly one argument using a callback SSA name.
        callbackScanBody.forEach { line ->
            val directCall = parseDirectCallInstruction(line.text) ?: return@forEach
            if (!directCall.symbol.contains("move_only_function") || !directCall.symbol.contains("clE")) {
                return@forEach
            }
            // E.g. args ["ptr %5", "i32 1"] with callback names {"%5"} gives [0]. Two matching
            // arguments in one call are reported as ambiguous.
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

        // Exactly one callback call must remain in the scanned function. None or several is an
        // error listing callee and line.
        if (candidates.isEmpty()) {
            throw GradleException(
                "No runtime callback call function (...move_only_function...cl...) found in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}') for topic '$topic'"
            )
        }
        if (candidates.size > 1) {
            val details = candidates.joinToString(", ") { "${it.symbol}@line${it.lineNumber}" }
            throw GradleException(
                "Multiple runtime callback call function matches in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}') for topic '$topic': $details"
            )
        }
        val callbackCall = candidates.single()
        // findExecuteDefinitionsForTopic keeps only definitions with a kind in the candidate list,
        // so a null here would mean an untagged definition slipped through.
        val commandKind = executeDefinition.commandKind
            ?: throw GradleException("Missing command kind metadata for Execute function '${executeDefinition.symbol}'")

        val endpoint = discoverEndpointForCallback(
            functionDefinitions = functionDefinitions,
            callbackCall = callbackCall,
            commandKind = commandKind,
            topic = topic
        )
        // The endpoint is combined with the Execute symbol and kind, which deriveInterfacePoints
        // adds to the discovery symbols.
        return DiscoveredRuntimeEndpoint(
            endpoint.name,
            endpoint.location.ret,
            endpoint.location.params,
            executeDefinition.symbol,
            commandKind
        )
    }



    private fun discoverEndpointForCallback(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCall: CallbackCallCandidate,
        commandKind: CommandKind,
        topic: String,
    ): ResolvedEndpoint {
        // Subscribe callbacks lead to a lambda body through the wrapper constructor. Publish
        // callbacks lead to a concrete Push function found from the payload type token.
        return when (commandKind) {
            CommandKind.SUBSCRIBE -> {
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
        // Fails if the callback symbol lacks the IPublishQueue pattern, because without the token
        // there is nothing to search Push definitions by.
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
        // Same extraction for publish-once callbacks, using their own pattern.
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
        // Any defined function whose symbol contains the payload token and "4PushERK" qualifies,
        // except the overload containing the MessageState marker.
        val pushCandidates =
            functionDefinitions.values.filter { definition ->
                val symbol = normalizeLlSymbol(definition.symbol)
                symbol.contains(payloadToken) &&
                        symbol.contains("4PushERK") &&
                        !symbol.contains("RKNS0_12MessageStateE")
            }
        if (pushCandidates.isEmpty()) {
            throw GradleException(
                "No concrete Push(payload) function found for $publisherKindLabel topic '$topic' (callback '$callbackCallSymbol')",
            )
        }

        // A single candidate containing MessageQueuePublishMaxMessagesDecorator wins even when
        // other candidates exist. Two or more such candidates are ambiguous.
        val preferredMessageQueue =
            pushCandidates.filter { definition ->
                normalizeLlSymbol(definition.symbol)
                    .contains("MessageQueuePublishMaxMessagesDecorator")
            }
        val candidateMessageQueue =
            when {
                preferredMessageQueue.size == 1 -> preferredMessageQueue.single()
                preferredMessageQueue.size > 1 -> {
                    throw GradleException(
                        "Ambiguous $publisherKindLabel Push(payload) candidates for topic '$topic': " +
                            preferredMessageQueue.map { normalizeLlSymbol(it.symbol) }.sorted().joinToString(", "),
                    )
                }
                // Without a preferred match, the search succeeds only if exactly one Push
                // candidate exists overall.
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
        // E.g. params ["ptr %this", "ptr noundef %msg"] give this at 0 and payload [1]. A third
        // parameter makes the payload ambiguous.
        val payloadIndices = signature.params.indices.filter { it != thisParamIndices.single() }
        if (payloadIndices.size != 1) {
            throw GradleException(
                "Cannot infer unique payload parameter for $publisherKindLabel Push(payload) sink '${candidateMessageQueue.symbol}' (topic '$topic'): $payloadIndices",
            )
        }

        // Push sinks always locate the payload in a parameter, never in the return value.
        return ResolvedEndpoint(
            normalizeLlSymbol(candidateMessageQueue.symbol),
            EndpointLocation(
                false,
                listOf(payloadIndices.single()),
            ),
        )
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
        // The token is the text between the move_only_function prefix and "EEcl" in the callback
        // callee. It picks the wrapper constructors for the same callable type.
        val signatureToken = extractMoveOnlyFunctionSignatureToken(callbackCall.symbol)
        // Candidates are quote-stripped symbols that start with the move_only_function prefix,
        // contain the signature token and contain "EEC2I".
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
            // The last "E<n>$_<m>" occurrence is taken, so markers earlier in the template
            // arguments do not interfere.
            val markerMatch = constructorLambdaMarkerRegex.findAll(constructorSymbol).lastOrNull()
            if (markerMatch == null) {
                rejected += "$constructorSymbol (missing lambda marker)"
                return@forEach
            }

            // The parent function token is searched only in the text before the marker, so it
            // names the function that defines the lambda.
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
            // E.g. parent "InitSubscribersEv" with marker "E3$_7" gives
            // "InitSubscribersEvENK3$_7cl", which is substring-searched in every definition.
            val lambdaBodyMarker = "${parentFunctionToken}ENK${lambdaDepth}\$_${lambdaId}cl"

            val lambdaBodyCandidates = functionDefinitions.values.filter { definition ->
                definition.symbol.removeSurrounding("\"").contains(lambdaBodyMarker)
            }
            if (lambdaBodyCandidates.isEmpty()) {
                rejected += "$constructorSymbol (no lambda body for marker '$lambdaBodyMarker')"
                return@forEach
            }

            // Every body candidate is tried. Ones whose signature does not fit the command kind go
            // to rejected with the reason.
            lambdaBodyCandidates.forEach { candidate ->
                val signature = parseFunctionSignature(candidate.defineLine, candidate.symbol)
                runCatching {
                    deriveEndpointLocationForLambdaBody(signature, commandKind, candidate.symbol)
                }.onSuccess { endpointLocation ->
                    resolved += candidate to endpointLocation
                }.onFailure { ex ->
                    rejected += "${candidate.symbol} (${ex.message ?: ex::class.simpleName})"
                }
            }
        }

        // associateBy keeps one entry per lambda symbol, so the same body reached through several
        // constructors counts once.
        val uniqueResolved = resolved.associateBy { it.first.symbol }.values.toList()
        // The error lists constructors, accepted bodies and rejected candidates with reasons, so a
        // reader can see why the search found none or several.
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

    /**
     * For a callee "_ZNK3amp18move_only_function" + "ABC" + "EEcl" + ..., this returns "ABC". The
     * search starts after the prefix.
     */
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
        // indexOf gives -1 when "EEcl" is absent, and the prefix length when the token would be
        // empty. Both are rejected.
        if (markerIndex <= prefix.length) {
            throw GradleException(
                "Could not extract move_only_function signature token from '$callbackCallSymbol'"
            )
        }
        return normalized.substring(prefix.length, markerIndex)
    }

    private fun normalizeLlSymbol(symbol: String): String {
        // Only trims and removes one pair of surrounding double quotes. Unquoted names come back
        // unchanged.
        return symbol.trim().removeSurrounding("\"")
    }

    private fun extractParentFunctionTokenFromConstructor(
        constructorSymbol: String,
        markerStartIndex: Int
    ): String? {
        // Index 0 leaves no text before the marker to search, and an index past the end is
        // invalid, so both return null.
        if (markerStartIndex <= 0 || markerStartIndex > constructorSymbol.length) {
            return null
        }
        val prefix = constructorSymbol.substring(0, markerStartIndex)
        val preferredTokens = listOf("InitSubscribersEv", "InitPublishersEv")
        // The two Init tokens win when present anywhere in the prefix. Otherwise the last
        // identifier ending in "Ev" is taken as the parent.
        preferredTokens.firstOrNull { prefix.contains(it) }?.let { return it }

        val parentTokenRegex = Regex("([A-Za-z_][A-Za-z0-9_]*Ev)")
        return parentTokenRegex.findAll(prefix).lastOrNull()?.groupValues?.getOrNull(1)
    }

    private fun deriveEndpointLocationForLambdaBody(
        signature: FunctionSignature,
        commandKind: CommandKind,
        symbol: String
    ): EndpointLocation {
        // The this parameter is the one whose text contains "%this". Zero or several matches are
        // handled below.
        val thisParamIndices = signature.params.withIndex()
            .filter { it.value.contains("%this") }
            .map { it.index }

        val thisParamIndex = when (thisParamIndices.size) {
            0 -> {
                // Only publish-once lambdas may lack %this. Then the first parameter without sret
                // is assumed to be the this pointer.
                if (commandKind == CommandKind.PUBLISH_ONCE) {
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

        // Every remaining parameter is a payload candidate. For ["ptr %this", "ptr %msg"] with
        // SUBSCRIBE this gives [1].
        val payloadParamIndices = signature.params.indices.filter { it != thisParamIndex && it !in sretParamIndices }

        return when (commandKind) {
            // Subscribe and publish-queue lambdas must take exactly one payload parameter. Its
            // index becomes the endpoint location.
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
                // Publish-once precedence: an sret slot first, then a non-void return value
                // (ret=true), then a single payload parameter. E.g. ["ptr sret(%T) %r", "ptr
                // %this"] gives params [0].
                when {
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



    /**
     * For topic FooTopic the required piece is "8FooTopicEE", so a topic named BarFooTopic,
     * encoded as "11BarFooTopicEE", does not match.
     */
    private fun findExecuteDefinitionsForTopic(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        topic: String,
        candidateKinds: List<CommandKind>
    ): List<LlFunctionDefinition> {
        // The topic must stand as the whole length-prefixed name of the last template argument.
        // "EE7ExecuteEv" is the mangled tail of a member Execute() with no parameters.
        return functionDefinitions.values.filter { definition ->
            definition.symbol.contains("${topic.length}${topic}EE") && definition.symbol.contains("EE7ExecuteEv") &&
                candidateKinds.any { kind -> definition.commandKind == kind }
        }
    }

    private fun findNestedExecuteLambdaDefinition(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        executeDefinition: LlFunctionDefinition,
        topic: String
    ): LlFunctionDefinition {
        // The nested prefix is built by inserting "Z" after "_Z", so the Execute symbol must begin
        // with "_Z".
        if (!executeDefinition.symbol.startsWith("_Z")) {
            throw GradleException(
                "Cannot derive nested Execute lambda prefix from symbol '${executeDefinition.symbol}' for topic '$topic'"
            )
        }
        // E.g. Execute "_ZN1X7ExecuteEv" gives the prefix "_ZZN1X7ExecuteEvENKUlRKT_E_cl".
        // Definitions must start with it, and exactly one must.
        val nestedPrefix = "_ZZ${executeDefinition.symbol.removePrefix("_Z")}ENKUlRKT_E_cl"
        val nestedDefinitions = functionDefinitions.values.filter { candidate ->
            candidate.symbol.startsWith(nestedPrefix)
        }
        if (nestedDefinitions.size != 1) {
            val sequence = nestedDefinitions.map { definition -> definition.symbol }.sorted().joinToString(", ")
            val details = if (sequence.isBlank()) "<none>" else sequence
            throw GradleException(
                "Expected exactly one nested Execute lambda for topic '$topic' and Execute '${executeDefinition.symbol}', " +
                    "found ${nestedDefinitions.size}: $details"
            )
        }
        return nestedDefinitions.single()
    }

    /**
     * Maps the raw define symbol, quotes included, to its define line and 1-based line number. A
     * later definition of the same symbol replaces the earlier one.
     */
    private fun loadLlFunctionDefinitions(moduleLlFile: File): Map<String, LlFunctionDefinition> {
        val definitions = mutableMapOf<String, LlFunctionDefinition>()
        var currentLineNumber = 0
        moduleLlFile.forEachLine { line ->
            currentLineNumber++
            val symbol = extractDefineSymbol(line) ?: return@forEachLine
            // Only symbols starting with "_ZN3adp6detail" and ending with "EE7ExecuteEv" get a
            // command kind. Every other definition has null.
            val isTopLevelExecute = symbol.startsWith("_ZN3adp6detail") && symbol.endsWith("EE7ExecuteEv")
            val commandKind = when {
                isTopLevelExecute && symbol.contains(CommandKind.SUBSCRIBE.executeToken) -> CommandKind.SUBSCRIBE
                isTopLevelExecute && symbol.contains(CommandKind.PUBLISH_QUEUE.executeToken) -> CommandKind.PUBLISH_QUEUE
                isTopLevelExecute && symbol.contains(CommandKind.PUBLISH_ONCE.executeToken) -> CommandKind.PUBLISH_ONCE
                else -> null
            }
            definitions[symbol] = LlFunctionDefinition(
                symbol = symbol,
                defineLine = line,
                lineNumber = currentLineNumber,
                commandKind = commandKind,
            )
        }
        return definitions
    }

    private fun loadLlDeclaredOrDefinedSymbols(moduleLlFile: File): Set<String> {
        val symbols = mutableSetOf<String>()
        moduleLlFile.forEachLine { line ->
            val match = llDefineOrDeclareSymbolRegex.find(line) ?: return@forEachLine
            val symbol = normalizeLlSymbol(match.groupValues.getOrNull(1)?.trim().orEmpty())
            if (symbol.isNotBlank()) {
                symbols += symbol
            }
        }
        return symbols
    }

    /**
     * Captures each requested body from its define line up to the first line whose trimmed text is
     * "}". A body still open at end of file is not stored.
     */
    private fun loadLlFunctionBodies(moduleLlFile: File, symbols: Set<String>): Map<String, List<LlBodyLine>> {
        val bodies = mutableMapOf<String, MutableList<LlBodyLine>>()
        var currentSymbol: String? = null
        var currentBody: MutableList<LlBodyLine>? = null
        var lineNumber = 0

        moduleLlFile.forEachLine { line ->
            lineNumber++
            if (currentSymbol == null) {
                val symbol = extractDefineSymbol(line)
                if (symbol != null && symbol in symbols) {
                    currentSymbol = symbol
                    currentBody = mutableListOf(LlBodyLine(lineNumber, line))
                }
                return@forEachLine
            }

            // The closing brace is added before the check, so each stored body starts with its
            // define line and ends with "}".
            currentBody!!.add(LlBodyLine(lineNumber, line))
            // A lone closing brace ends the current function body
            if (line.trim() == "}") {
                bodies[currentSymbol!!] = currentBody!!
                currentSymbol = null
                currentBody = null
            }
        }
        return bodies
    }

    private fun parseFunctionSignature(defineLine: String, symbol: String): FunctionSignature {
        // Searches for " @" so that the symbol sigil is found after the return type and
        // attributes.
        val atIndex = defineLine.indexOf(" @")
        if (atIndex < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing '@'")
        }

        // Drops the first six characters, the length of "define". E.g. "define dso_local void
        // @f(ptr %this)" leaves "dso_local void".
        val prefix = defineLine
            .substring(6, atIndex)
            .trim()
        if (prefix.isBlank()) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing return-type prefix")
        }
        // The return type is taken as the last word before the name, "void" in the example above.
        val returnType = prefix.substringAfterLast(' ')

        val nameStart = defineLine.indexOf('@', atIndex)
        if (nameStart < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing symbol")
        }
        val openParen = defineLine.indexOf('(', nameStart)
        if (openParen < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing '('")
        }
        // Matching the parenthesis, rather than taking the last ")", keeps function attributes
        // after the parameter list out of the parameters.
        val closeParen = findMatchingParen(defineLine, openParen)
            ?: throw GradleException("Cannot parse LLVM define line for '$symbol': unmatched parentheses")
        val paramsRaw = defineLine.substring(openParen + 1, closeParen)
        // Parameters are split at top-level commas only. Empty entries and a varargs "..." are
        // removed.
        val params = splitTopLevelCsv(paramsRaw)
            .map { value -> value.trim() }
            .filter { value -> value.isNotBlank() && value != "..." }
        return FunctionSignature(returnType, params)
    }

    private fun parseDirectCallInstruction(line: String): DirectCallInstruction? {
        val trimmed = line.trimStart()
        val containsCallLikeKeyword = line.contains(" call ") ||
            line.contains(" invoke ") ||
            trimmed.startsWith("call ") ||
            trimmed.startsWith("invoke ")
        if (!containsCallLikeKeyword) {
            return null
        }

        val firstAtIndex = line.indexOf('@')
        if (firstAtIndex < 0) {
            return null
        }
        val openParen = line.indexOf('(', firstAtIndex)
        if (openParen < 0) {
            return null
        }
        val symbol = line.substring(firstAtIndex + 1, openParen).trim()
        if (symbol.isBlank()) {
            return null
        }
        // An argument list without a matching close parenthesis on the line gives null, so the
        // line is ignored.
        val closeParen = findMatchingParen(line, openParen) ?: return null
        val argsRaw = line.substring(openParen + 1, closeParen)
        val args = splitTopLevelCsv(argsRaw)
            .map { value -> value.trim() }
            .filter { value -> value.isNotBlank() }
        return DirectCallInstruction(symbol, args)
    }

    // Splits on commas that are not nested inside parentheses or angle brackets.
    private fun splitTopLevelCsv(raw: String): List<String> {
        // A blank string yields no entries instead of a single empty one.
        if (raw.isBlank()) {
            return emptyList()
        }
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var depthParen = 0
        var depthAngle = 0
        for (ch in raw) {
            // E.g. "<2 x i32> %v, ptr %p" splits into two parts. Commas inside "<...>" or "(...)"
            // stay in place, and depths never drop below zero.
            when (ch) {
                '(' -> depthParen += 1
                ')' -> depthParen = (depthParen - 1).coerceAtLeast(0)
                '<' -> depthAngle += 1
                '>' -> depthAngle = (depthAngle - 1).coerceAtLeast(0)
                ',' -> {
                    if (depthParen == 0 && depthAngle == 0) {
                        values.add(current.toString())
                        current.setLength(0)
                        continue
                    }
                }
            }
            current.append(ch)
        }
        values.add(current.toString())
        return values
    }

    private fun findMatchingParen(line: String, openParenIndex: Int): Int? {
        // For "f(a(b), c)" starting at index 1, depth returns to zero at index 9, which is
        // returned. null means the start is not "(" or no match exists.
        if (openParenIndex !in line.indices || line[openParenIndex] != '(') {
            return null
        }
        var depth = 0
        for (index in openParenIndex until line.length) {
            when (line[index]) {
                '(' -> depth += 1
                ')' -> {
                    depth -= 1
                    if (depth == 0) {
                        return index
                    }
                }
            }
        }
        return null
    }

    private fun extractDefineSymbol(line: String): String? {
        // Returns the raw captured symbol, quotes kept. Callers that compare with normalized names
        // strip them separately.
        val match = llDefineSymbolRegex.find(line) ?: return null
        return match.groupValues.getOrNull(1)?.trim()?.takeIf { value -> value.isNotBlank() }
    }

    private fun commandKindName(kind: CommandKind): CharSequence {
        return kind.name
    }

    private fun entryPointName(entry: Pair<*, CharSequence>): CharSequence {
        return entry.second
    }

    private fun collectPortsTopicLine(
        subscriberRegex: Regex,
        publisherRegex: Regex,
        subscribers: MutableList<String>,
        publishers: MutableList<String>,
        line: String
    ) {
        subscriberRegex.find(line)?.groupValues?.getOrNull(1)?.let { raw ->
            subscribers.add(raw)
        }
        publisherRegex.find(line)?.groupValues?.getOrNull(1)?.let { raw ->
            val normalized = raw.trim()
            if (normalized.isNotBlank()) {
                publishers.add(normalized)
            }
        }
    }

    private fun addSubscriberTopic(
        task: StigDeriveComponentInterfacePointsTask,
        subscribers: MutableList<String>,
        entry: Map.Entry<String, *>
    ) {
        val topic = task.normalizePortsTopicName(entry.key)
        if (topic.isNotBlank()) {
            subscribers.add(topic)
        }
    }

    private fun addPublisherTopic(
        task: StigDeriveComponentInterfacePointsTask,
        publishers: MutableList<String>,
        entry: Map.Entry<String, *>
    ) {
        val topic = task.normalizePortsTopicName(entry.key)
        if (topic.isNotBlank()) {
            publishers.add(topic)
        }
    }



    /**
     * Points are already normalized and deduplicated, and discoverySymbols is sorted and distinct.
     */
    private data class DerivedInterfacePoints(
        val points: List<StigComponentInterfacePoint>,
        val discoverySymbols: List<String>,
    )

    /**
     * topics is null unless topic mode is on. entryPoints holds the trimmed, non-blank selectors.
     */
    private data class PreparedInputs(
        val moduleLlFile: File,
        val topics: PortsTopics?,
        val interfaceData: InterfaceAsil,
        val entryPoints: List<String>,
    )

    private data class PortsTopics(
        val subscribers: List<String>,
        val publishers: List<String>,
    )

    private data class InterfaceAsil(
        val subscribed: List<InterfaceField>,
        val published: List<InterfaceField>,
    )

    /**
     * symbol is the raw define name and may be quoted. commandKind is set only for top-level
     * Execute definitions.
     */
    private data class LlFunctionDefinition(
        val symbol: String,
        val defineLine: String,
        val lineNumber: Int,
        val commandKind: CommandKind?
    )

    /**
     * lineNumber is 1-based in module.ll and is used only in error messages.
     */
    private data class LlBodyLine(val lineNumber: Int, val text: String)

    private data class DirectCallInstruction(val symbol: String, val args: List<String>)

    /**
     * callbackArgIndex is the zero-based argument that carries the callback field pointer.
     */
    private data class CallbackCallCandidate(
        val symbol: String,
        val args: List<String>,
        val callbackArgIndex: Int,
        val lineNumber: Int
    )

    /**
     * params holds trimmed raw parameter texts such as "ptr noundef %this", matched later by
     * substring.
     */
    private data class FunctionSignature(val returnType: String, val params: List<String>)

    /**
     * ret=true means the value is the function result, and params then stays null. Otherwise
     * params lists zero-based parameter indices.
     */
    private data class EndpointLocation(val ret: Boolean, val params: List<Int>?)

    private data class ResolvedEndpoint(val name: String, val location: EndpointLocation)

    /**
     * Pairs the endpoint function and its location with the Execute function it was traced from.
     */
    private data class DiscoveredRuntimeEndpoint(
        val name: String,
        val ret: Boolean,
        val params: List<Int>?,
        val executeSymbol: String,
        val commandKind: CommandKind
    )

    /**
     * asil holds the normalized rating, or null when the entry's rating was absent or
     * unrecognized.
     */
    private data class InterfaceField(val topic: String, val field: String, val asil: String?)

}

