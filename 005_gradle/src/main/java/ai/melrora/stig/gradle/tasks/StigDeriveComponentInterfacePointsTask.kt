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

// Derives the component interface points and entry points from the module LLVM IR and writes them as JSON,
// optionally together with the discovery symbols.
@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    /**
     * Gradle injects this. It is used to run the c++filt binary.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val topicsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    @get:Input
    abstract val topicModeEnabled: Property<Boolean>

    @get:Input
    abstract val fieldModeEnabled: Property<Boolean>

    @get:Input
    abstract val ignoreEnumValues: Property<Boolean>

    @get:Input
    abstract val implementationClassName: Property<String>

    @get:Input
    abstract val implementationNamespace: Property<String>

    @get:Input
    abstract val entryPoints: ListProperty<String>

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    @get:Input
    abstract val exampleSymbolModeEnabled: Property<Boolean>

    @get:Input
    abstract val continueOnCodeAnalysisErrors: Property<Boolean>

    @get:OutputFile
    abstract val componentInterfacePointsOutFile: RegularFileProperty

    @get:OutputFile
    @get:Optional
    abstract val discoverySymbolsOutFile: RegularFileProperty

    /**
     * Defaults apply only when the build script sets no value.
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
        // Read once so every code analysis check in this run uses the same setting.
        val continueOnErrors = continueOnCodeAnalysisErrors.get()
        val prepared = validatePreconditions()
        val derived = deriveInterfacePoints(prepared)
        val demanglesBySymbol =
            demangleSymbols(
                execOperations,
                derived.points.map { it.name },
                cxxfiltBinary.get(),
            )

        // An empty demangle map while points exist is treated as a c++filt failure. With no
        // points, an empty map is expected and accepted.
        if (derived.points.isNotEmpty() && demanglesBySymbol.isEmpty()) {
            throw GradleException("c++filt failed while demangling interface point symbols")
        }

        val enrichedPoints =
            derived.points.map { point ->
                point.copy(demangledSymbol = demanglesBySymbol[normalizeLlSymbol(point.name)]?.trim()?.takeIf { it.isNotBlank() })
            }
        val resolvedEntryPoints = resolveEntryPoints(prepared)
        // Symbol checks against the module IR run before any output file is written.
        runCodeAnalysisCheck(continueOnErrors) {
            validateOutputSymbolsAgainstModuleLl(enrichedPoints, prepared.moduleLlFile)
        }
        runCodeAnalysisCheck(continueOnErrors) {
            validateEntryPointSymbolsAgainstModuleLl(resolvedEntryPoints, prepared.moduleLlFile)
        }

        val outputFile = componentInterfacePointsOutFile.get().asFile
        // The JSON writer does not create missing directories, so create the parent first.
        outputFile.parentFile.mkdirs()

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
        // The discovery symbol file is written only when an output path is configured.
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

        runCodeAnalysisCheck(continueOnErrors) {
            validatePostconditions(
                outputFile = outputFile,
                expectedPoints = enrichedPoints,
                expectedEntryPoints = resolvedEntryPoints,
                moduleLlFile = prepared.moduleLlFile,
            )
        }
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
        // Nanoseconds are converted to milliseconds and then logged as seconds, e.g. 2_500_000_000
        // ns -> 2500 ms -> "2.5 s".
        val elapsedMs = (System.nanoTime() - startedAtNs) / 1_000_000
        logger.lifecycle("stigDeriveComponentInterfacePoints: done ({} s)", elapsedMs / 1000.0)
    }

    private fun validatePreconditions(): PreparedInputs {
        validateModePreconditions()
        val moduleLlFile = validateModuleLlInput()
        val interfaceFile = validateInterfacePointsInput()
        // The interface points file is parsed before the topics input is checked, so its errors
        // surface first.
        val interfaceData = parseInterfaceAsil(interfaceFile, ignoreEnumValues.get())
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
        validateFieldModeContent(interfaceData)
        // Selectors are trimmed and blank ones dropped, e.g. [" ", "a::B()"] -> ["a::B()"]. At
        // least one must remain.
        val selectors = entryPoints.get().map { it.trim() }.filter { it.isNotBlank() }
        require(selectors.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints precondition failed: entryPoints must contain at least one non-blank selector"
        }
        val namespaceTokens = parseQualifiedNameList(implementationNamespace.get())
        require(namespaceTokens.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints precondition failed: implementationNamespace must not be blank"
        }
        require(implementationClassName.get().trim().isNotBlank()) {
            "stigDeriveComponentInterfacePoints precondition failed: implementationClassName must not be blank"
        }
        // topics is null whenever topic mode is off.
        return PreparedInputs(moduleLlFile, topics, interfaceData, selectors)
    }

    private fun validateModePreconditions() {
        // Topic mode and field mode may both be on, but not both off.
        require(topicModeEnabled.get() || fieldModeEnabled.get()) {
            "stigDeriveComponentInterfacePoints precondition failed: at least one mode must be enabled (topicModeEnabled or fieldModeEnabled)"
        }
    }

    private fun validateModuleLlInput(): File {
        val file = moduleLl.orNull?.asFile
        require(file != null) {
            "stigDeriveComponentInterfacePoints precondition failed: moduleLl must be configured"
        }
        require(file.exists() && file.isFile) {
            "stigDeriveComponentInterfacePoints precondition failed: moduleLl does not point to an existing file: " + file.absolutePath
        }
        // An existing but zero-length IR file is rejected here rather than yielding no symbols
        // later.
        require(file.length() > 0L) {
            "stigDeriveComponentInterfacePoints precondition failed: moduleLl is empty: " + file.absolutePath
        }
        return file
    }

    companion object {
        private const val executeSuffixToken = "EE7ExecuteEv"
        private const val moveOnlyFunctionToken = "move_only_function"
        private const val callbackCallToken = "clE"

        // Patterns for scanning LLVM IR lines and mangled callback symbol names.
        private val llDefineSymbolRegex = Regex("^\\s*define\\b.*@([^ (]+)\\(")
        private val llDefineOrDeclareSymbolRegex = Regex("^\\s*(?:define|declare)\\b.*@([^ (]+)\\(")
        /**
         * Captures the SSA name assigned from a getelementptr whose indices end in "i32 0, i32 2",
         * i.e. the address of field 2 of the pointed-to struct.
         */
        private val callbackFieldGepRegex = Regex("^\\s*(%[A-Za-z0-9_.$]+)\\s*=\\s*getelementptr\\b.*\\bi32\\s+0,\\s*i32\\s+2\\b")
        /**
         * An optional length prefix precedes the topic name, e.g.
         * "SetSubscriberCallbackINS_9FooTopicEE" captures "FooTopic".
         */
        private val setSubscriberCallbackRegex = Regex("SetSubscriberCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE")
        private val setPublishQueueCallbackRegex = Regex("SetPublishQueueCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE")
        private val setPublishOnceCallbackRegex = Regex("SetPublishOnceCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE")
        /**
         * The lazy quantifier takes the shortest payload before the first "EEEELm", not the last.
         */
        private val publishQueuePayloadTokenRegex = Regex("IPublishQueueI(.+?)EEEELm")
        private val publishOncePayloadTokenRegex = Regex("move_only_functionIFN(.+?)EvELm")
        /**
         * Captures the two numbers around "$_" in a lambda symbol fragment.
         */
        private val constructorLambdaMarkerRegex = Regex("E([0-9]+)[$]_([0-9]+)")
        private val ssaNameRegex = Regex("%[A-Za-z0-9_.$]+")
        /**
         * The sret attribute marks a result returned through a hidden pointer argument.
         */
        private val sretRegex = Regex("\\bsret\\(")
    }
}
