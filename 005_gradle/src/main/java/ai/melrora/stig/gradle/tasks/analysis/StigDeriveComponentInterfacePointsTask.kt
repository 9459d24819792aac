package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.problems.InvalidConfiguration
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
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

/**
 * Derives component interface points, either from DSL declarations or by discovering
 * callback registrations in the LLVM IR module.
 */
@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    companion object {
        // Mangled-name tokens and LLVM IR patterns used during discovery.
        private const val executeSuffixToken = "EE7ExecuteEv"
        private const val moveOnlyFunctionToken = "move_only_function"
        private const val callbackCallToken = "clE"

        /**
         * Captures the symbol after '@' up to the first space or '(' on a 'define' line, so quoted
         * or parameter text never enters the name.
         */
        private val llDefineSymbolRegex = Regex("""^\s*define\b.*@([^ (]+)\(""")
        /**
         * Matches only a getelementptr whose trailing indices are 'i32 0, i32 2' (field 2 of the
         * base object) and captures the SSA result name.
         */
        private val callbackFieldGepRegex = Regex(
            """^\s*(%[A-Za-z0-9_.$]+)\s*=\s*getelementptr\b.*\bi32\s+0,\s*i32\s+2\b"""
        )
        /**
         * The optional digit run before the captured name lets the pattern match with or without a
         * numeric length prefix. The captured name must end in 'Topic'.
         */
        private val setSubscriberCallbackRegex =
            Regex("""SetSubscriberCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE""")
        private val setPublishQueueCallbackRegex =
            Regex("""SetPublishQueueCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE""")
        private val setPublishOnceCallbackRegex =
            Regex("""SetPublishOnceCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE""")
        private val publishQueuePayloadTokenRegex =
            Regex("""IPublishQueueI(.+?)EEEELm""")
        private val publishOncePayloadTokenRegex =
            Regex("""move_only_functionIFN(.+?)EvELm""")
        /**
         * Captures two numbers, as in 'E12$_3' giving 12 and 3.
         */
        private val constructorLambdaMarkerRegex =
            Regex("""E([0-9]+)[$]_([0-9]+)""")
        private val ssaNameRegex =
            Regex("""%[A-Za-z0-9_.$]+""")
        private val sretRegex =
            Regex("""\bsret\(""")
    }

    /**
     * Conventions apply only when the build leaves a property unset. Properties without a
     * convention here must be configured.
     */
    init {
        interfacePointMode.convention(InterfacePointMode.LLVM_HARNESS_DISCOVERY)
        analysisDepth.convention(AnalysisDepth.BOTH)
        ignoreEnumValues.convention(true)
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        dslSourceTokens.convention(emptyList())
        dslSinkTokens.convention(emptyList())
    }

    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * RELATIVE path sensitivity keeps the cache key independent of the absolute checkout location.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val topicsFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    @get:Input
    abstract val interfacePointMode: Property<InterfacePointMode>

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
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:Input
    abstract val dslSourceTokens: ListProperty<String>

    @get:Input
    abstract val dslSinkTokens: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val dslDefaultAsil: Property<String>

    @get:Input
    abstract val analysisDepth: Property<AnalysisDepth>

    @get:OutputFile
    abstract val componentInterfacePointsOutFile: RegularFileProperty

    @get:OutputFile
    @get:Optional
    abstract val discoverySymbolsOutFile: RegularFileProperty

    /**
     * Runs the configured interface point mode.
     */
    @TaskAction
    fun run() {
        // Tool availability is checked before any output or timing starts, so a missing binary
        // stops the task early.
        LlvmToolChecker.verifyAllOnce(execOperations)
        logger.lifecycle("stigAnalyzeP5DeriveInterfacePoints: start")
        val startedAt = System.nanoTime()
        val reporter = newProblemReporter()
        // Any mode other than the two handled ones fails through the reporter at CRITICAL severity
        // and records the mode name as evidence.
        when (interfacePointMode.get()) {
            InterfacePointMode.LLVM_HARNESS_DISCOVERY -> runLlvmHarnessDiscoveryMode(startedAt, reporter)
            InterfacePointMode.DSL_DECLARATION -> runDslDeclarationMode(startedAt, reporter)
            else -> reporter.fail(
                InvalidConfiguration(
                    message = "Unsupported interfacePointMode.",
                    severity = ProblemSeverity.CRITICAL,
                    evidence = interfacePointMode.get().name
                )
            )
        }
    }

    private fun newProblemReporter(): GradleStigProblemReporter {
        // The problems log sits beside the main output, so componentInterfacePointsOutFile must be
        // set before this runs, or get() throws.
        return GradleStigProblemReporter(
            taskName = "stigAnalyzeP5DeriveInterfacePoints",
            logger = logger,
            executionProblemsPath = File(
                componentInterfacePointsOutFile.get().asFile.parentFile,
                "execution_problems.jsonl"
            ),
            failAt = failAt.orNull
        )
    }

}
