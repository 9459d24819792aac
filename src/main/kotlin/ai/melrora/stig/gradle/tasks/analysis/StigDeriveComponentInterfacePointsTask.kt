/*
 * Turns a textual LLVM IR module and the task settings into a JSON file of component interface
 * points (sources and sinks) plus resolved entry points, and optionally a sorted list of the point
 * symbols. run dispatches to one of two modes: DSL_DECLARATION maps configured demangled tokens to
 * mangled symbols, while LLVM_HARNESS_DISCOVERY classifies demangled
 * harness::SourceGroup/SourceLeaf/SinkGroup/SinkLeaf symbols and takes ASIL values from an
 * optional JSON file. Both modes validate module.ll, resolve entry point selectors, check them
 * against module.ll and report problems through a reporter whose fail never returns. The remaining
 * helpers parse IR text line by line to trace callbacks, Execute functions and lambda bodies to
 * payload parameters.
 */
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
import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.gradle.support.buildDemangledToMangledMap
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.MissingResource
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.PreconditionViolated
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.engine.model.StigComponentEntryPoint
import java.nio.charset.StandardCharsets
import org.gradle.api.tasks.Internal
import com.fasterxml.jackson.databind.JsonNode
import ai.melrora.stig.metamodels.highway.parseAsil
import com.fasterxml.jackson.core.JsonProcessingException
import org.gradle.api.GradleException
import org.gradle.api.InvalidUserDataException
import kotlin.jvm.internal.Ref

/**
 * Derives component interface points, either from DSL declarations or by discovering
 * callback registrations in the LLVM IR module.
 */
@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    /**
     * Literal mangled-name tokens and precompiled patterns shared by the IR scanning helpers; they
     * are applied to raw IR lines, call arguments, parameter text or mangled symbols rather than
     * to demangled names.
     */
    companion object {
        // Mangled-name tokens and LLVM IR patterns used during discovery.
    private const val executeSuffixToken = "EE7ExecuteEv"

        private const val moveOnlyFunctionToken = "move_only_function"

        private const val callbackCallToken = "clE"

    private val llDefineSymbolRegex = Regex("""^\s*define\b.*@([^ (]+)\(""")

    /**
     * Captures the SSA name assigned by a getelementptr whose index list contains `i32 0, i32 2`,
     * the field-2 access that discoverRuntimeEndpointForTopic treats as the stored callback; `%cb
     * = getelementptr inbounds %S, ptr %this, i32 0, i32 2` yields %cb.
     */
    private val callbackFieldGepRegex = Regex(
        """^\s*(%[A-Za-z0-9_.$]+)\s*=\s*getelementptr\b.*\bi32\s+0,\s*i32\s+2\b"""
    )

        /**
         * Group 1 is the topic name ending in Topic; an optional run of digits right after INS_ is
         * consumed by the non-capturing group, so `SetSubscriberCallbackINS_8FooTopicEE` gives
         * FooTopic. The publish-queue and publish-once patterns below work the same way.
         */
        val setSubscriberCallbackRegex = Regex(
        "SetSubscriberCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE"
    )

        val setPublishQueueCallbackRegex = Regex(
        "SetPublishQueueCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE"
    )

        val setPublishOnceCallbackRegex = Regex(
        "SetPublishOnceCallbackINS_(?:[0-9]+)?([A-Za-z0-9_]+Topic)EE"
    )

        /**
         * Lazily captures the text between IPublishQueueI and the first following EEEELm;
         * discoverPublishQueuePayloadSink uses it as the payload token that a concrete Push symbol
         * must contain.
         */
        private val publishQueuePayloadTokenRegex =
        Regex("""IPublishQueueI(.+?)EEEELm""")

        /**
         * Lazily captures the text between move_only_functionIFN and the first following EvELm;
         * discoverPublishOncePayloadSink uses it as the payload token for the Push search.
         */
        private val publishOncePayloadTokenRegex =
        Regex("""move_only_functionIFN(.+?)EvELm""")

    /**
     * Matches E, digits, a literal `$_`, digits; resolveLambdaEndpointForCallback takes the last
     * match in a constructor symbol and reads group 1 as lambdaDepth and group 2 as lambdaId, so
     * `...E0$_3...` gives 0 and 3.
     */
    private val constructorLambdaMarkerRegex =
        Regex("""E([0-9]+)[$]_([0-9]+)""")

        /**
         * Whole SSA value names such as %5 or %this.addr; collecting them into a set lets argument
         * matching compare exact names, so %5 is not found inside %50.
         */
        private val ssaNameRegex =
        Regex("""%[A-Za-z0-9_.$]+""")

        /**
         * Marks a parameter carrying the sret attribute; deriveEndpointLocationForLambdaBody uses
         * it to tell an out-parameter apart from the this and payload parameters.
         */
        private val sretRegex =
        Regex("""\bsret\(""")

    }

    /**
     * Conventions apply only while a property has no explicit value. The empty-list defaults let
     * the DSL token lists be read with get() when never configured; implementationClassName,
     * implementationNamespace and entryPoints have no convention and must be set before they are
     * read.
     */
    init {
        interfacePointMode.convention(InterfacePointMode.LLVM_HARNESS_DISCOVERY)
        analysisDepth.convention(AnalysisDepth.BOTH)
        ignoreEnumValues.convention(true)
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        dslSourceTokens.convention(emptyList())
        dslSinkTokens.convention(emptyList())
    }

    /**
     * Injected by Gradle and handed to the demangling helpers together with cxxfiltBinary.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Optional ports/topics source, read only by validatePreconditions; a .json extension selects
     * the JSON reader, anything else the C++ line scanner.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val topicsFile: RegularFileProperty

    /**
     * Optional JSON ASIL annotation file; when it is not configured, harness discovery builds
     * empty ASIL maps and every lookup misses.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    /**
     * Required textual LLVM IR; RELATIVE path sensitivity means only its project-relative path and
     * its content feed the build cache key.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    /**
     * Selects the branch taken in run; defaults to LLVM_HARNESS_DISCOVERY.
     */
    @get:Input
    abstract val interfacePointMode: Property<InterfacePointMode>

    /**
     * When true, interface fields whose last dotted segment looks like kName are dropped while the
     * ASIL file is parsed (see isEnumValueField).
     */
    @get:Input
    abstract val ignoreEnumValues: Property<Boolean>

    /**
     * Used as the component name in the output (blank becomes component) and, in
     * resolveEntryPoints, as the class segment of every implementation prefix.
     */
    @get:Input
    abstract val implementationClassName: Property<String>

    /**
     * Whitespace, comma or semicolon separated namespaces; each is combined with
     * implementationClassName to scope class-based entry point resolution.
     */
    @get:Input
    abstract val implementationNamespace: Property<String>

    /**
     * Entry point selectors; entries are trimmed and blank ones dropped, and both modes fail when
     * nothing remains.
     */
    @get:Input
    abstract val entryPoints: ListProperty<String>

    /**
     * Name or path of the demangler executable passed to the demangling helpers.
     */
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * Optional severity threshold forwarded to the problem reporter; null when unset.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    /**
     * Each entry is Type::method|paramIndex|asil; runDslDeclarationMode shows how missing parts
     * default.
     */
    @get:Input
    abstract val dslSourceTokens: ListProperty<String>

    /**
     * Same format as the source tokens, but a missing index defaults to parameter 1 instead of the
     * return value.
     */
    @get:Input
    abstract val dslSinkTokens: ListProperty<String>

    /**
     * Fallback ASIL for DSL tokens without their own; it is trimmed and upper-cased, and a blank
     * value counts as unset.
     */
    @get:Input
    @get:Optional
    abstract val dslDefaultAsil: Property<String>

    /**
     * Harness discovery filter: GROUP keeps group harnesses, LEAF keeps leaf harnesses, BOTH keeps
     * all, and ANY aborts the run.
     */
    @get:Input
    abstract val analysisDepth: Property<AnalysisDepth>

    /**
     * Main JSON output; its parent directory also receives execution_problems.jsonl from the
     * problem reporter.
     */
    @get:OutputFile
    abstract val componentInterfacePointsOutFile: RegularFileProperty

    /**
     * Optional JSON list of the distinct, sorted names of all written interface points.
     */
    @get:OutputFile
    @get:Optional
    abstract val discoverySymbolsOutFile: RegularFileProperty

    /**
     * Runs the configured interface point mode.
     */
    @TaskAction
    fun run() {
        // Called before the problem reporter is created and before any input is read.
        LlvmToolChecker.verifyAllOnce(execOperations)
        logger.lifecycle("stigAnalyzeP5DeriveInterfacePoints: start")
        // Taken once here and passed down so the logged duration covers everything after the tool
        // check.
        val startedAt = System.nanoTime()
        val reporter = newProblemReporter()
        // reporter.fail returns Nothing, as its use in an elvis that must yield a File in
        // validateModuleLlInput shows, so the else branch stops the run for any other mode value.
        when (interfacePointMode.get()) {
            InterfacePointMode.LLVM_HARNESS_DISCOVERY -> runLlvmHarnessDiscoveryMode(startedAt, reporter)
            InterfacePointMode.DSL_DECLARATION -> runDslDeclarationMode(startedAt, reporter)
            else -> reporter.fail(
                InvalidConfiguration(
                    message = "Unsupported interfacePointMode.",
                    severity = ProblemSeverity.CRITICAL,
                    details = interfacePointMode.get().name
                )
            )
        }
    }

    /**
     * Builds a fresh reporter on every call; the problems log path comes from
     * componentInterfacePointsOutFile, so that property must be set before any reporter is made.
     */
    private fun newProblemReporter(): GradleStigProblemReporter {
        return GradleStigProblemReporter(
            projectPath = project.path,
            taskName = "stigAnalyzeP5DeriveInterfacePoints",
            logger = logger,
            problemsFile = File(
                componentInterfacePointsOutFile.get().asFile.parentFile,
                "execution_problems.jsonl"
            ),
            failAt = failAt.orNull
        )
    }



    /**
     * Turns each configured source and sink token into an interface point, resolving demangled
     * tokens to mangled LLVM symbols through the demangler output for module.ll. Demangling
     * collisions, unresolved tokens, missing selectors and entry point symbols absent from
     * module.ll each stop the run through the reporter before anything is written. DSL points
     * carry an empty topic and a null field.
     */
    private fun runDslDeclarationMode(startedAt: Long, reporter: StigProblemReporter) {
        // Normalise the default ASIL; a blank value means no default.
        val defaultAsil = dslDefaultAsil.orNull?.trim()?.uppercase()?.ifBlank { null }
        // A blank class name falls back to component in the output file.
        val componentName = implementationClassName.get().trim().ifBlank { "component" }

        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: DSL_DECLARATION mode — {} source(s), {} sink(s), defaultAsil={}",
            dslSourceTokens.get().size, dslSinkTokens.get().size, defaultAsil ?: "<none>"
        )

        // ── Resolve module.ll and build demangled→mangled map ────────────────
        val moduleLlFile = validateModuleLlInput(reporter)
        // This symbol list feeds the demangler, and the resulting map is the only lookup used for
        // the tokens below.
        val mangledSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val demangledResult = buildDemangledToMangledMap(
            execOperations,
            mangledSymbols,
            cxxfiltBinary.get()
        )
        val mangledByDemangled = demangledResult.map
        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: DSL_DECLARATION mode resolved {} demangled → mangled mappings from {} LLVM symbols",
            mangledByDemangled.size, mangledSymbols.size
        )
        // Two mangled symbols with the same demangled text would make the lookup depend on which
        // one the map kept, so any collision stops the run here, listing each demangled name with
        // its sorted mangled symbols.
        if (demangledResult.collisions.isNotEmpty()) {
            val dupReport = demangledResult.collisions.entries.joinToString("\n") { (demangled, mangledSet) ->
                "demangled=$demangled -> mangled=${mangledSet.sorted()}"
            }
            val msg = "stigAnalyzeP5DeriveInterfacePoints: DSL_DECLARATION mode — " +
                "${demangledResult.collisions.size} demangled name(s) resolve to multiple mangled symbols " +
                "(ambiguous resolution would make the selected LLVM symbol non-deterministic)."
            reporter.fail(
                DataContractViolation(
                    message = msg,
                    details = dupReport
                )
            )
        }
        // Exact string lookup: the trimmed token must equal a demangled key character for
        // character; no signature stripping or further normalisation is applied.
        fun resolveMangled(token: String): String? = mangledByDemangled[token]

        // Example: `Foo::read|2|B` gives token Foo::read, paramIndex 2, ret false, params [2] and
        // ASIL B; `Foo::get` gives paramIndex -1, ret true, params [] and the default ASIL. A
        // non-numeric index also falls back to -1. A per-token ASIL is only trimmed, not
        // upper-cased like the default.
        val sourcePoints = dslSourceTokens.get().mapNotNull { raw ->
            // Format: Type::method|<paramIndex, negative or absent = return value>|<asil>
            val parts = raw.split("|", limit = 3)
            val token = parts[0].trim()
            // Blank tokens, such as an empty entry or one starting with '|', are dropped without a
            // problem report.
            if (token.isBlank()) return@mapNotNull null
            val paramIndex = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: -1
            val asil = parts.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() } ?: defaultAsil
            val mangled = resolveMangled(token)
            StigComponentInterfacePoint(
                StigComponentInterfacePointMode.DSL_DECLARATION,
                StigComponentInterfacePointDirection.SOURCE,
                "",
                null,
                mangled ?: token,
                token,
                paramIndex < 0,
                if (paramIndex >= 0) listOf(paramIndex) else emptyList(),
                asil
            )
        }

        // Sinks always have ret false and exactly one parameter: `Bar::write|0` gives params [0]
        // and `Bar::write` gives params [1]. The index is used as given, with no range check
        // against the function's arity.
        val sinkPoints = dslSinkTokens.get().mapNotNull { raw ->
            // Format: Type::method|<paramIndex>|<asil>
            val parts = raw.split("|", limit = 3)
            val token = parts[0].trim()
            if (token.isBlank()) return@mapNotNull null
            val paramIndex = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 1
            val asil = parts.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() } ?: defaultAsil
            val mangled = resolveMangled(token)
            // When unresolved, the token itself becomes the name; the unresolved check after both
            // lists are built then stops the run.
            val resolvedMangled = mangled ?: token
            StigComponentInterfacePoint(
                StigComponentInterfacePointMode.DSL_DECLARATION,
                StigComponentInterfacePointDirection.SINK,
                "",
                null,
                resolvedMangled,
                token,
                false,
                listOf(paramIndex),
                asil
            )
        }

        // Sources come first, then sinks, each in configuration order; this order is kept in the
        // output JSON.
        val derivedPoints = sourcePoints + sinkPoints
        // A point whose token has no mangled symbol is unresolved.
        val unresolved = derivedPoints.filter { resolveMangled(it.demangledName.orEmpty()) == null }
        // Unresolved tokens are reported together in one problem, joined by commas, rather than
        // one failure per token.
        if (unresolved.isNotEmpty()) {
            val unresolvedDetails = unresolved.joinToString(", ") { p -> p.demangledName.orEmpty() }
            reporter.fail(
                MissingResource(
                    message = "${unresolved.size} DSL_DECLARATION symbol token(s) could not be resolved to mangled LLVM names.",
                    severity = ProblemSeverity.CRITICAL,
                    details = unresolvedDetails
                )
            )
        }

        // ── Entry points ─────────────────────────────────────────────────────
        val selectors = entryPoints.get().map { it.trim() }.filter { it.isNotBlank() }
        // Checked after token resolution, so a configuration with unresolved tokens and no
        // selectors reports only the unresolved tokens.
        if (selectors.isEmpty()) {
            reporter.fail(
                PreconditionViolated(
                    message = "DSL_DECLARATION mode requires at least one non-blank entry point selector.",
                    severity = ProblemSeverity.CRITICAL
                )
            )
        }

        // resolveEntryPoints reads only moduleLlFile and entryPoints, so no topics and empty ASIL
        // lists are passed.
        val prepared = PreparedInputs(
            moduleLlFile,
            null,
            InterfaceAsil(emptyList(), emptyList()),
            selectors
        )
        // Class-based resolution: each selector must match exactly one function under the
        // configured namespace and class, or, when qualified, one anywhere in the module.
        val entryPointSelectors = resolveEntryPoints(prepared, reporter)

        // The check throws IllegalStateException listing missing symbols; it is turned into a
        // CRITICAL PostconditionViolated that keeps the exception as its cause.
        runCatching {
            validateEntryPointSymbolsAgainstModuleLl(
                entryPoints = entryPointSelectors,
                moduleLlFile = moduleLlFile
            )
        }.onFailure { error ->
            reporter.fail(
                PostconditionViolated(
                    "Code-analysis check failed.",
                    ProblemSeverity.CRITICAL,
                    error.message ?: error::class.simpleName ?: "unknown error",
                    error
                )
            )
        }

        // ── Write outputs ─────────────────────────────────────────────────────
        val outFile = componentInterfacePointsOutFile.get().asFile
        // The mkdirs result is ignored; if the directory cannot be created the write below throws.
        outFile.parentFile.mkdirs()
        val mapper = jacksonObjectMapper()
        // Null properties, such as field on DSL points or a missing ASIL, are left out of the JSON
        // instead of written as null.
        mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        // Entry points keep selector order because resolveEntryPoints collects them in a linked
        // set.
        val result = StigComponentInterfacePointsFile(
            componentName = componentName,
            points = derivedPoints,
            entryPoints = entryPointSelectors
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, result)

        // The symbol file holds each point's name once, sorted, so the same points always produce
        // the same list order.
        discoverySymbolsOutFile.orNull?.asFile?.also { symbolFile ->
            symbolFile.parentFile.mkdirs()
            val discovery = StigSymbolSetFile(
                symbols = derivedPoints.map { it.name }.distinct().sorted()
            )
            mapper.writerWithDefaultPrettyPrinter().writeValue(symbolFile, discovery)
        }

        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: DSL_DECLARATION mode wrote {} interface point(s) " +
                "({} sources, {} sinks), {} entry point(s) to {}",
            derivedPoints.size, sourcePoints.size, sinkPoints.size,
            entryPointSelectors.size, outFile.absolutePath
        )

        val endNanos = System.nanoTime()
        // Nanoseconds become whole milliseconds by integer division and then seconds:
        // 2_345_678_901 ns gives 2345 ms and 2.345 s.
        logger.lifecycle("stigAnalyzeP5DeriveInterfacePoints: done ({} s)", (endNanos - startedAt) / 1_000_000 / 1000.0)
    }



    // ── LLVM Harness Discovery Mode ──────────────────────────────────────────

    /**
     * LLVM harness discovery mode: extract interface points directly from `harness::*`
     * symbols found in the LLVM bitcode module. ASIL values are taken from the optional
     * interface file; group points use the max ASIL of the fields in their topic.
     */
    private fun runLlvmHarnessDiscoveryMode(startedAt: Long, reporter: GradleStigProblemReporter) {
        // ── LLVM symbol discovery: scan module.ll for harness::* symbols ────
        val component = implementationClassName.get().trim().ifBlank { "component" }
        // Read once and used both for filtering and in the empty-result message.
        val depth = analysisDepth.get()
        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: LLVM_HARNESS_DISCOVERY mode — depth={}, scanning module.ll for harness::* symbols",
            depth
        )

        // ── validate inputs ─────────────────────────────────────────────────
        val moduleLlPath = validateModuleLlInput(reporter)

        // Collect the declared or defined symbols of module.ll
        val llSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlPath)

        val allSymbols = llSymbols.toList()

        // Demangle all symbols with cxxfilt
        val demangled: Map<String, String> = demangleSymbols(execOperations, allSymbols, cxxfiltBinary.get())

        // Symbols with no demangled entry take no further part: they are neither classified nor
        // offered as entry point candidates.
        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: LLVM_HARNESS_DISCOVERY mode — demangled {} of {} LLVM symbols",
            demangled.size, llSymbols.size
        )

        // Each pattern maps to (family, isGroupHarness, isSource). Patterns are tried in list
        // order and the first contained one wins, so a name mentioning several harness templates
        // is classified by whichever comes first in this list, not by its outermost template.
        val harnessSymbolPatterns = listOf(
            "harness::SourceGroup<" to Triple("SourceGroup", true, true),
            "harness::SourceLeaf<" to Triple("SourceLeaf", false, true),
            "harness::SinkGroup<" to Triple("SinkGroup", true, false),
            "harness::SinkLeaf<" to Triple("SinkLeaf", false, false)
        )

        // ── Classify harness symbols by their demangled name ────────────────
        // Extract harness symbols AND entry point candidates
        data class HarnessSymbol(
            val demangled: String,
            val mangled: String,
            val family: String,
            val isGroupHarness: Boolean,
            val isSource: Boolean
        )
        // Every classified symbol is kept here before the depth filter.
        val harnessSymbols = mutableListOf<HarnessSymbol>()
        // Pairs of mangled symbol and demangled text for functions whose demangled name starts
        // with harness:: and contains '('; a harness template symbol can land in both lists.
        val entryPointCandidates = mutableListOf<Pair<String, String>>() // mangled → demangled

        // Iteration follows the map returned by demangleSymbols, which fixes candidate order and
        // so which candidate wins ties in resolveAutoEntryPoints.
        for ((mangled, dem) in demangled) {
            for ((symPattern, classification) in harnessSymbolPatterns) {
                if (dem.contains(symPattern)) {
                    val (family, isGroupHarness, isSource) = classification
                    harnessSymbols.add(HarnessSymbol(dem, mangled, family, isGroupHarness, isSource))
                    // Stops at the first matching pattern so a symbol is recorded once.
                    break
                }
            }
            // Entry point candidates: functions in the harness namespace
            if (dem.startsWith("harness::") && '(' in dem) {
                val originalMangled = mangled
                entryPointCandidates.add(originalMangled to dem)
            }
        }

        // ── Apply analysis-depth filter ──────────────────────────────────────
        val filteredSymbols = when (depth) {
            AnalysisDepth.GROUP -> harnessSymbols.filter { it.isGroupHarness }
            AnalysisDepth.LEAF  -> harnessSymbols.filter { !it.isGroupHarness }
            AnalysisDepth.BOTH  -> harnessSymbols
            // ANY throws IllegalStateException through error(), outside the reporter and its
            // problems log.
            AnalysisDepth.ANY   -> error("AnalysisDepth.ANY is a diagram-path placeholder, not a symbol-selection depth.")
        }
        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: LLVM_HARNESS_DISCOVERY mode — found {} harness " +
                "symbols (after depth={} filter: {} kept), {} entry point candidates",
            harnessSymbols.size, depth, filteredSymbols.size, entryPointCandidates.size
        )

        // ── Load ASIL map from interface-file (optional) ────────────────────
        val interfacePointsPath = validateInterfacePointsInput(reporter)
        // Enum-valued fields are filtered here when ignoreEnumValues is set, so they never
        // contribute to field or topic ASIL values.
        val interfaceDef = interfacePointsPath?.let { parseInterfaceAsil(it, ignoreEnumValues.get()) }

        // Build ASIL lookup: "topic::field" → asil, "topic" → asil (group-level max)
        val sourceAsilByField: Map<String, String?> = interfaceDef?.subscribed
            ?.associateBy { "${it.topic}::${it.field}" }
            ?.mapValues { it.value.asil }
            ?: emptyMap()
        // Keys are topic::field, where topic is the part of interface_element before its first ::
        // and field the rest; parseInterfaceEntries already keeps only the highest ASIL per key,
        // so associateBy sees no duplicates.
        val sinkAsilByField: Map<String, String?> = interfaceDef?.published
            ?.associateBy { "${it.topic}::${it.field}" }
            ?.mapValues { it.value.asil }
            ?: emptyMap()
        // For groups: max ASIL across all fields in the topic
        val sourceAsilByTopic: Map<String, String?> = interfaceDef?.subscribed
            ?.groupBy { it.topic }
            ?.mapValues { (_, fields) -> maxAsil(fields.map { it.asil }) }
            ?: emptyMap()
        // Topic fallback: the highest parsable ASIL among a topic's fields; a topic with A and C
        // fields maps to C, and one with only unparsable values maps to null.
        val sinkAsilByTopic: Map<String, String?> = interfaceDef?.published
            ?.groupBy { it.topic }
            ?.mapValues { (_, fields) -> maxAsil(fields.map { it.asil }) }
            ?: emptyMap()

        // ── Build ComponentInterfacePoints from filtered harness symbols ────
        val interfacePoints = mutableListOf<StigComponentInterfacePoint>()
        val parseErrors = mutableListOf<String>()

        // Parse failures do not stop the loop; they are collected and reported together
        // afterwards.
        for (sym in filteredSymbols) {
            // Extract template args between <...>
            // Use the sym.demangled pattern to find the correct '<' for this specific symbol
            val symPattern = "harness::${sym.family}<"
            // Points at the '<' that ends the family pattern. Example: in `void
            // harness::SinkLeaf<Msg, ns::FooTopic, harness::tags::speed>::Run()` it is the '<'
            // right after SinkLeaf, and findMatchingAngleBracket returns the '>' before ::Run.
            val startIdx = sym.demangled.indexOf(symPattern)
                .let { idx -> if (idx >= 0) idx + symPattern.length - 1 else sym.demangled.indexOf('<') }
            val endIdx = findMatchingAngleBracket(sym.demangled, startIdx)
            if (startIdx < 0 || endIdx < 0) {
                parseErrors += "skipping symbol with unparseable template args: ${sym.demangled}"
                continue
            }
            // For the example this is `Msg, ns::FooTopic, harness::tags::speed`.
            val templateArgs = sym.demangled.substring(startIdx + 1, endIdx)
            // Commas inside nested templates are ignored, so a first argument such as
            // std::pair<int, long> still counts as one argument.
            val commaPositions = findTopLevelCommaPositions(templateArgs)
            if (commaPositions.isEmpty()) {
                parseErrors += "expected ≥2 template args (T, Topic, …) but got 1 in: ${sym.demangled}"
                continue
            }
            // The second argument runs to the next top-level comma or, with only two arguments, to
            // the end; its last :: segment is the topic, so ns::FooTopic gives FooTopic.
            val field1Start = commaPositions[0] + 1
            val field1End = if (commaPositions.size >= 2) commaPositions[1] else templateArgs.length
            val topicFqn = templateArgs.substring(field1Start, field1End).trim()
            val topicName = topicFqn.substringAfterLast("::").trim()
            if (topicName.isBlank()) {
                parseErrors += "empty topic name in 2nd template arg of: ${sym.demangled}"
                continue
            }

            // Extract field name from 3rd template arg for leaf points.
            // For Leaf types: 3rd arg is harness::tags::<Name> or a struct tag.
            var fieldName: String? = null
            // Only leaf harnesses with at least three arguments get a field; groups, and leaves
            // with two arguments, keep a null field and so use the topic ASIL.
            if (!sym.isGroupHarness && commaPositions.size >= 2) {
                val field2Start = commaPositions[1] + 1
                // Everything after the second top-level comma is taken, so a fourth or later
                // argument becomes part of the field text.
                val raw = templateArgs.substring(field2Start).trim()
                // harness::tags::speed gives speed; text containing tags:: elsewhere keeps what
                // follows its first occurrence; any other argument is used whole.
                val fieldName0 = when {
                    raw.startsWith("harness::tags::") -> raw.removePrefix("harness::tags::")
                    "tags::" in raw -> raw.substring(raw.indexOf("tags::") + "tags::".length)
                    else -> raw
                }
                // Remaining :: separators become dots so the name lines up with dotted field names
                // from the ASIL file: tags::a::b gives a.b, looked up as FooTopic::a.b.
                fieldName = fieldName0.replace("::", ".")
            }

            // ASIL from interface definition — match by topic and field, falling back to the topic maximum
            val asil = if (sym.isSource) {
                // A field-level miss falls back to the topic's maximum ASIL; a topic absent from
                // the file gives null.
                if (fieldName != null) {
                    sourceAsilByField["$topicName::$fieldName"] ?: sourceAsilByTopic[topicName]
                } else {
                    sourceAsilByTopic[topicName]
                }
            } else {
                if (fieldName != null) {
                    sinkAsilByField["$topicName::$fieldName"] ?: sinkAsilByTopic[topicName]
                } else {
                    sinkAsilByTopic[topicName]
                }
            }

            // Normalize the harness symbol to an LLVM symbol name
            val llvmSymbolName = normalizeLlSymbol(sym.mangled)
            val mode = if (sym.isGroupHarness) StigComponentInterfacePointMode.TOPIC
                       else StigComponentInterfacePointMode.FIELD
            val direction = if (sym.isSource) StigComponentInterfacePointDirection.SOURCE
                            else StigComponentInterfacePointDirection.SINK

            // Sources are recorded as return-value points with no parameters, sinks as parameter 0
            // with ret false. The ASIL passes through normalizeAsil, so only values parseAsil
            // recognises are written.
            interfacePoints += StigComponentInterfacePoint(
                mode,
                direction,
                topicName,
                fieldName,
                llvmSymbolName,
                sym.demangled,
                sym.isSource,
                if (sym.isSource) emptyList() else listOf(0),
                normalizeAsil(asil),
            )
        }

        // Every parse error becomes its own CRITICAL DataContractViolation, all handed to the
        // reporter in one failAll call.
        if (parseErrors.isNotEmpty()) {
            val violations = parseErrors.map {
                DataContractViolation(
                    "LLVM_HARNESS_DISCOVERY mode failed to parse a harness symbol template.",
                    ProblemSeverity.CRITICAL,
                    it
                )
            }
            reporter.failAll(violations)
        }

        // ── Resolve entry points ─────────────────────────────────────────────
        val selectors = entryPoints.get().map { it.trim() }.filter { it.isNotBlank() }
        // Checked only after all harness points have been built and parse errors handed to the
        // reporter.
        if (selectors.isEmpty()) {
            reporter.fail(PreconditionViolated(
                "LLVM_HARNESS_DISCOVERY mode requires at least one non-blank entry point selector.",
                ProblemSeverity.CRITICAL
            ))
        }

        // Harness-namespace candidates are tried first; class-based resolution is used only when
        // none of them matches any selector.
        val resolvedEntryPoints = resolveAutoEntryPoints(
            selectors, entryPointCandidates, moduleLlPath, reporter
        )

        // ── Entry point symbol validation ────────────────────────────────────
        // Verify every resolved entry point symbol appears in module.ll.
        try {
            // Any Throwable from the check, not only its IllegalStateException for missing
            // symbols, is reported as a PostconditionViolated.
            validateEntryPointSymbolsAgainstModuleLl(
                resolvedEntryPoints,
                moduleLlPath
            )
        } catch (ex: Throwable) {
            val details = ex.message ?: ex::class.simpleName ?: "unknown error"
            reporter.fail(PostconditionViolated(
                "Code-analysis check failed.",
                ProblemSeverity.CRITICAL,
                details,
                ex
            ))
        }

        // ── Post-conditions ──────────────────────────────────────────────────
        if (interfacePoints.isEmpty()) {
            // An empty point list stops the run; the details carry the depth because a GROUP or
            // LEAF filter can remove every symbol.
            reporter.fail(PostconditionViolated(
                "LLVM_HARNESS_DISCOVERY mode found no harness::* symbols in module.ll.",
                ProblemSeverity.CRITICAL,
                "depth=$depth. Ensure the harness file is compiled into the bitcode module."
            ))
        }

        // ── Write ComponentInterfacePointsFile ───────────────────────────────
        val outFile = componentInterfacePointsOutFile.get().asFile
        outFile.parentFile.mkdirs()
        val objectMapper = jacksonObjectMapper()
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        // The output holds the component name, the points in loop order and the resolved entry
        // points.
        objectMapper.writerWithDefaultPrettyPrinter()
            .writeValue(outFile, StigComponentInterfacePointsFile(
                component,
                interfacePoints,
                resolvedEntryPoints
            ))

        // ── Write discovery-symbols ───────────
        val dsPath = discoverySymbolsOutFile.orNull?.asFile
        // Written only when discoverySymbolsOutFile is configured; the content follows the DSL
        // mode's rule of distinct, sorted point names.
        if (dsPath != null) {
            dsPath.parentFile.mkdirs()
            val syms = interfacePoints.map { it.name }.distinct().sorted()
            objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(dsPath, StigSymbolSetFile(syms))
        }

        // Sources and sinks are counted by direction for the log line only.
        val srcCount = interfacePoints.count { it.direction == StigComponentInterfacePointDirection.SOURCE }
        val sinkCount = interfacePoints.count { it.direction == StigComponentInterfacePointDirection.SINK }
        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: LLVM_HARNESS_DISCOVERY mode wrote {} interface " +
                "point(s) ({} sources, {} sinks), {} entry point(s) to {}",
            interfacePoints.size,
            srcCount,
            sinkCount,
            resolvedEntryPoints.size,
            outFile.absolutePath
        )
        // Same timing rule as the DSL mode: whole milliseconds, printed as seconds.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigAnalyzeP5DeriveInterfacePoints: done ({} s)", elapsedMs / 1000.0)
    }



    /**
     * For each selector tries an exact pass, then a bare-name pass, over the harness candidates; a
     * selector matching neither is skipped without a problem. Only when no selector matches at
     * all, or there are no candidates, does it fall back to resolveEntryPoints, which demands one
     * match per selector. Example: selector Bar::run matches harness::Foo::run(int) only in the
     * name pass, which compares the last name segment alone.
     */
    private fun resolveAutoEntryPoints(
        selectors: List<String>,
        entryPointCandidates: List<Pair<String, String>>,
        moduleLlFile: File,
        reporter: StigProblemReporter,
    ): List<StigComponentEntryPoint> {
        // Try qualified harness discovery first
        if (entryPointCandidates.isNotEmpty()) {
            val matched = mutableListOf<StigComponentEntryPoint>()

            for (selector in selectors) {
                // A leading :: and a trailing const are removed from both sides before comparing,
                // so ::Foo::run() const and Foo::run() compare equal.
                val selectorNorm = selector.removePrefix("::").removeSuffix(" const").trim()
                // The last :: segment with its parameter list cut off; used only in the name pass.
                val selectorName = selectorNorm
                    .substringAfterLast("::")
                    .substringBefore("(")
                    .trim()

                val exactMatch = entryPointCandidates.firstOrNull { (_, demangled) ->
                    val demangledNorm = demangled.removePrefix("::").removeSuffix(" const").trim()
                    val demangledNoSig = demangledNorm.substringBefore("(").trim()

                    // The "exact" pass also accepts a match on trailing whole name segments, so
                    // "Foo::run" matches "ns::Foo::run(int)". The first candidate in list order
                    // wins, so candidate order decides ties.
                    demangledNorm == selectorNorm ||
                        demangledNorm.endsWith("::$selectorNorm") ||
                        ('(' !in selectorNorm &&
                            (demangledNoSig == selectorNorm || demangledNoSig.endsWith("::$selectorNorm")))
                }
                // Otherwise fall back to matching the unqualified function name
                val match = exactMatch ?: entryPointCandidates.firstOrNull { (_, demangled) ->
                    val demangledNorm = demangled.removePrefix("::").removeSuffix(" const").trim()
                    val demangledName = demangledNorm
                        .substringAfterLast("::")
                        .substringBefore("(")
                        .trim()

                    // A blank selector name never matches, so the name pass cannot accept every
                    // candidate.
                    selectorName.isNotBlank() && demangledName == selectorName
                }
                if (match != null) {
                    // Matched entries carry the normalized mangled name and the trimmed demangled
                    // text.
                    matched += StigComponentEntryPoint(
                        name = normalizeLlSymbol(match.first),
                        demangledName = match.second.trim(),
                    )
                }
            }

            if (matched.isNotEmpty()) {
                // Two selectors hitting the same candidate yield one entry point; distinctBy keeps
                // the first occurrence.
                return matched.distinctBy { entryPointKey(it) }
            }
        }

        // Fallback: class-based resolution
        logger.lifecycle("stigAnalyzeP5DeriveInterfacePoints: LLVM_HARNESS_DISCOVERY mode — no qualified harness match for selectors {}, falling back to class-based entry point resolution", selectors)

        // Only moduleLlFile and the selectors matter to resolveEntryPoints; the other fields are
        // empty.
        val preparedForEntryPoints = PreparedInputs(
            moduleLlFile = moduleLlFile,
            topics = null,
            interfaceData = InterfaceAsil(subscribed = emptyList(), published = emptyList()),
            entryPoints = selectors,
        )
        return resolveEntryPoints(preparedForEntryPoints, reporter)
    }

    /**
     * Finds the matching closing '>' for an opening '<' at the given index.
     * Handles nested template brackets.
     */
    private fun findMatchingAngleBracket(text: String, startIndex: Int): Int {
        // Returns -1 unless startIndex lies inside text on a '<'. Every '<' and '>' in the text
        // changes the depth. Example: for A<B<C>,D> and start 1 the depth goes 1, 2, 1, 0 and
        // index 8 is returned; an unclosed bracket gives -1.
        if (startIndex < 0 || startIndex >= text.length || text[startIndex] != '<') return -1

        var depth = 0
        for (i in startIndex until text.length) {
            when (text[i]) {
                '<' -> depth++
                '>' -> {
                    depth--
                    if (depth == 0) return i
                }
            }
        }
        return -1
    }

    /**
     * Finds top-level commas in a template argument string.
     * Ignores commas nested inside angle brackets.
     */
    private fun findTopLevelCommaPositions(templateArgs: String): List<Int> {
        // Returns indices into templateArgs, not into the full demangled name. Example: `T,
        // std::pair<int, long>, Tag` gives [1, 23]; the comma at 16 sits at depth 1 and is
        // skipped. An empty result means a single argument.
        val positions = mutableListOf<Int>()
        var depth = 0
        for (i in templateArgs.indices) {
            when (templateArgs[i]) {
                '<' -> depth++
                '>' -> depth--
                ',' -> if (depth == 0) positions.add(i)
            }
        }
        return positions
    }

    /**
     * Gathers and checks every configured input into one PreparedInputs: mode, module.ll, the
     * optional ASIL file, topics, selectors, namespace and class name. It mixes reporter failures
     * for file inputs with require checks that throw IllegalArgumentException, and it builds its
     * own reporter rather than taking one.
     */
    private fun validatePreconditions(): PreparedInputs {
        validateModePreconditions()

        val reporter = newProblemReporter()
        val moduleLlFile = validateModuleLlInput(reporter)
        val interfaceFile = validateInterfacePointsInput(reporter)
        val interfaceData = interfaceFile?.let { parseInterfaceAsil(it, ignoreEnumValues.get()) }

        val mode = interfacePointMode.get()
        // DSL_DECLARATION requires a readable topics file with at least one subscriber and one
        // publisher topic; other modes parse it only when it exists as a regular file and
        // otherwise use null.
        val topics = if (mode == InterfacePointMode.DSL_DECLARATION) {
            val topicsSource = validateTopicsInput()
            val parsed = parsePortsTopics(topicsSource)
            validateTopicsContent(parsed, topicsSource)
            parsed
        } else {
            // In LLVM_HARNESS_DISCOVERY mode, topics are optional and used only if present.
            val optionalTopicsFile = topicsFile.orNull?.asFile
            if (optionalTopicsFile != null && optionalTopicsFile.exists() && optionalTopicsFile.isFile) {
                parsePortsTopics(optionalTopicsFile)
            } else {
                null
            }
        }

        val selectors = entryPoints.get()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        require(selectors.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: entryPoints must contain at least one non-blank selector"
        }

        // Namespaces are split and normalized first, so a value such as ' ; ' counts as blank.
        val namespaceTokens = parseQualifiedNameList(implementationNamespace.get())
        require(namespaceTokens.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: implementationNamespace must not be blank"
        }

        require(implementationClassName.get().trim().isNotBlank()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: implementationClassName must not be blank"
        }

        return PreparedInputs(
            moduleLlFile = moduleLlFile,
            topics = topics,
            interfaceData = interfaceData,
            entryPoints = selectors,
        )
    }

    /**
     * require throws IllegalArgumentException whose message names the rejected mode.
     */
    private fun validateModePreconditions() {
        val mode = interfacePointMode.get()
        require(
            mode == InterfacePointMode.LLVM_HARNESS_DISCOVERY ||
                mode == InterfacePointMode.DSL_DECLARATION,
        ) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: interfacePointMode must be LLVM_HARNESS_DISCOVERY or DSL_DECLARATION (got $mode)"
        }
    }

    /**
     * Three checks in order: configured, an existing regular file, non-empty. reporter.fail does
     * not return, so each later check runs only on a file that passed the earlier ones, and the
     * returned File exists with a length above zero.
     */
    private fun validateModuleLlInput(reporter: StigProblemReporter): File {
        val file = moduleLl.orNull?.asFile
            ?: reporter.fail(
                PreconditionViolated(
                    message = "moduleLl must be configured.",
                    severity = ProblemSeverity.CRITICAL,
                )
            )

        if (!file.exists() || !file.isFile) {
            reporter.fail(
                MissingResource(
                    message = "moduleLl does not point to an existing file.",
                    severity = ProblemSeverity.CRITICAL,
                    details = file.absolutePath,
                )
            )
        }
        if (file.length() <= 0L) {
            reporter.fail(
                DataContractViolation(
                    message = "moduleLl is empty.",
                    details = file.absolutePath,
                )
            )
        }
        return file
    }

    /**
     * An unset property returns null, meaning no ASIL data; a set but missing or empty file is a
     * reported failure rather than a silent skip.
     */
    private fun validateInterfacePointsInput(reporter: StigProblemReporter): File? {
        val file = interfacePointsFile.orNull?.asFile ?: return null
        if (!file.exists() || !file.isFile) {
            reporter.fail(
                MissingResource(
                    message = "interfacePointsFile does not point to an existing file.",
                    severity = ProblemSeverity.CRITICAL,
                    details = file.absolutePath,
                )
            )
        }
        if (file.length() <= 0L) {
            reporter.fail(
                DataContractViolation(
                    message = "interfacePointsFile is empty.",
                    details = file.absolutePath,
                )
            )
        }
        return file
    }

    /**
     * Unlike the other input checks this one throws IllegalArgumentException directly, so the
     * failure does not pass through the problem reporter.
     */
    private fun validateTopicsInput(): File {
        val file = topicsFile.orNull?.asFile
            ?: throw IllegalArgumentException(
                "stigAnalyzeP5DeriveInterfacePoints precondition failed: topicsFile must be configured when interfacePointMode=DSL_DECLARATION"
            )
        require(file.exists() && file.isFile) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: topicsFile does not point to an existing file: ${file.absolutePath}"
        }
        require(file.length() > 0L) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: topicsFile is empty: ${file.absolutePath}"
        }
        return file
    }

    /**
     * Both topic lists must be non-empty; the messages name the C++ and JSON forms
     * parsePortsTopics accepts.
     */
    private fun validateTopicsContent(topics: PortsTopics, topicsSource: File) {
        require(topics.subscribers.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: topicsFile contains no subscriber topics (expected AddSubscriber<...> in C++ or 'subscribes' in JSON): ${topicsSource.absolutePath}"
        }
        require(topics.publishers.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: topicsFile contains no publisher topics (expected AddPublisher<...> in C++ or 'publishes' in JSON): ${topicsSource.absolutePath}"
        }
    }

    /**
     * Returns at once outside LLVM_HARNESS_DISCOVERY; in that mode both subscribed and published
     * lists must hold at least one element.
     */
    private fun validateFieldModeContent(interfaceData: InterfaceAsil) {
        if (interfacePointMode.get() != InterfacePointMode.LLVM_HARNESS_DISCOVERY) return

        require(interfaceData.subscribed.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: interfacePointMode=LLVM_HARNESS_DISCOVERY but interfacePointsFile contains no subscribed interface elements"
        }
        require(interfaceData.published.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: interfacePointMode=LLVM_HARNESS_DISCOVERY but interfacePointsFile contains no published interface elements"
        }
    }

    /**
     * Runs block and turns any Throwable, Errors included, into a CRITICAL PostconditionViolated
     * whose details fall back from the message to the class name to unknown error.
     */
    private fun runCodeAnalysisCheck(
        reporter: StigProblemReporter,
        block: () -> Unit,
    ) {
        try {
            block()
        } catch (ex: Throwable) {
            val cause = ex.message
                ?: ex::class.simpleName
                ?: "unknown error"
            reporter.fail(
                PostconditionViolated(
                    message = "Code-analysis check failed.",
                    severity = ProblemSeverity.CRITICAL,
                    details = cause,
                    cause = ex,
                )
            )
        }
    }

    /**
     * Converts a discovered runtime endpoint into a point: the symbol is normalized, parameter
     * indices are deduplicated and sorted (null becomes empty), and the ASIL is normalized.
     */
    private fun DiscoveredRuntimeEndpoint.toInterfacePoint(
        mode: StigComponentInterfacePointMode,
        direction: StigComponentInterfacePointDirection,
        topic: String,
        field: String?,
        asil: String?,
    ): StigComponentInterfacePoint {
        return StigComponentInterfacePoint(
            mode = mode,
            direction = direction,
            topic = topic,
            field = field,
            name = normalizeLlSymbol(this.name),
            ret = this.ret,
            params = this.params.orEmpty().distinct().sorted(),
            asil = normalizeAsil(asil),
        )
    }

    /**
     * Builds an order-insensitive identity for a point: params [2, 1, 2] and [1, 2] give the same
     * key, and a null field or ASIL becomes empty text.
     */
    private fun pointKey(point: StigComponentInterfacePoint): String {
        val params = point.params.distinct().sorted().joinToString(",")
        return "${point.mode}|${point.direction}|${point.topic}|${point.field.orEmpty()}|${point.name}|ret=${point.ret}|params=$params|asil=${point.asil.orEmpty()}"
    }

    /**
     * Identity of an entry point by normalized symbol and trimmed demangled name, so surrounding
     * whitespace in the demangled text does not create distinct entries.
     */
    private fun entryPointKey(entryPoint: StigComponentEntryPoint): String =
        "${normalizeLlSymbol(entryPoint.name)}|${entryPoint.demangledName?.trim().orEmpty()}"

    /**
     * Blank names are skipped; any other point name missing from module.ll's symbol set fails with
     * IllegalStateException listing the missing names.
     */
    private fun validateOutputSymbolsAgainstModuleLl(
        points: List<StigComponentInterfacePoint>,
        moduleLlFile: File,
    ) {
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val missing = points
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() && it !in availableSymbols }

        check(missing.isEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: ${missing.size} interface point symbol(s) are missing in module.ll: ${missing.joinToString(", ")}"
        }
    }

    @get:Internal
    abstract val moduleLlFile: RegularFileProperty

    @get:Internal
    abstract val llvmDemanglerExecutable: Property<String>

    /**
     * Reads one symbol per line, normalizes each, drops blanks and duplicates and sorts; a missing
     * path or a directory gives an empty list instead of an error.
     */
    private fun optionalLlSymbolsFromFile(file: File): List<String> {
        if (!file.exists() || !file.isFile) return emptyList()
        return file.readLines(StandardCharsets.UTF_8)
            .map(::normalizeLlSymbol)
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }

    /**
     * Blank names are skipped; every remaining entry point symbol must be in module.ll's symbol
     * set, else IllegalStateException names the missing ones.
     */
    private fun validateEntryPointSymbolsAgainstModuleLl(
        entryPoints: List<StigComponentEntryPoint>,
        moduleLlFile: File
    ) {
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val missing = entryPoints
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() }
            .filterNot(availableSymbols::contains)
        check(missing.isEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: ${missing.size} entry point symbol(s) are missing in module.ll: " +
                missing.joinToString(", ")
        }
    }

    /**
     * Re-reads the written JSON and checks it: file present and non-empty, at least one point and
     * one entry point, a demangled name on each, key sets equal to the expected ones, and every
     * symbol present in module.ll. Comparing key sets ignores order and duplicates in the file.
     */
    private fun validatePostconditions(
        outputFile: File,
        expectedPoints: List<StigComponentInterfacePoint>,
        expectedEntryPoints: List<StigComponentEntryPoint>,
        moduleLlFile: File
    ) {
        check(outputFile.exists() && outputFile.isFile) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file is missing: ${outputFile.absolutePath}"
        }
        check(outputFile.length() > 0L) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file is empty: ${outputFile.absolutePath}"
        }
        val mapper = jacksonObjectMapper()
        // Deserialization failures from Jackson propagate as they are, not as a check failure.
        val parsed = mapper.readValue(outputFile, StigComponentInterfacePointsFile::class.java)
        check(parsed.points.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file contains no interface points: ${outputFile.absolutePath}"
        }
        check(parsed.entryPoints.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file contains no entry points: ${outputFile.absolutePath}"
        }
        check(parsed.points.all { !it.demangledName.isNullOrBlank() }) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file contains interface points without demangled names: ${outputFile.absolutePath}"
        }
        check(parsed.entryPoints.all { !it.demangledName.isNullOrBlank() }) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file contains entry points without demangled names: ${outputFile.absolutePath}"
        }
        val expectedKeys = expectedPoints.map(::pointKey).toSet()
        val actualKeys = parsed.points.map(::pointKey).toSet()
        check(expectedKeys == actualKeys) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output content mismatch (expected=${expectedKeys.size}, actual=${actualKeys.size})"
        }
        val expectedEntryKeys = expectedEntryPoints.map(::entryPointKey).toSet()
        val actualEntryKeys = parsed.entryPoints.map(::entryPointKey).toSet()
        check(expectedEntryKeys == actualEntryKeys) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: entry point content mismatch (expected=${expectedEntryKeys.size}, actual=${actualEntryKeys.size})"
        }
        validateOutputSymbolsAgainstModuleLl(parsed.points, moduleLlFile)
        validateEntryPointSymbolsAgainstModuleLl(parsed.entryPoints, moduleLlFile)
    }

    /**
     * A null file means the optional output was not requested and nothing is checked. Both sides
     * are normalized, blank-filtered, deduplicated and sorted before comparison, so only the
     * symbol set matters.
     */
    private fun validateDiscoverySymbolsPostconditions(
        outputFile: File?,
        expectedSymbols: List<String>
    ) {
        if (outputFile == null) return
        check(outputFile.exists() && outputFile.isFile) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: discovery symbols output file is missing: ${outputFile.absolutePath}"
        }
        check(outputFile.length() > 0L) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: discovery symbols output file is empty: ${outputFile.absolutePath}"
        }
        val mapper = jacksonObjectMapper()
        val parsed = mapper.readValue(outputFile, StigSymbolSetFile::class.java)
        val expected = expectedSymbols.map(::normalizeLlSymbol).filter { it.isNotBlank() }.distinct().sorted()
        val actual = parsed.symbols.map(::normalizeLlSymbol).filter { it.isNotBlank() }.distinct().sorted()
        check(actual == expected) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: discovery symbols output mismatch (expected=${expected.size}, actual=${actual.size})"
        }
    }



    // ---------------------------------------------------------------------
    // Entry points
    // ---------------------------------------------------------------------

    private fun resolveEntryPoints(prepared: PreparedInputs, reporter: StigProblemReporter): List<StigComponentEntryPoint> {
        // Resolves each selector against defined functions only: define-line symbols are
        // normalized, demangled, and matched first against methods of the implementation class,
        // then, for selectors containing ::, against any function. Each selector must match
        // exactly one symbol; unresolved and ambiguous selectors are reported together in one
        // failure. Results keep selector order, and a symbol hit by two selectors is listed once.
        val llFile = prepared.moduleLlFile
        val functions = loadLlFunctionDefinitions(llFile)
        val symbols = functions.keys
            .map { normalizeLlSymbol(it) }
            .distinct()

        if (symbols.isEmpty()) {
            reporter.fail(
                DataContractViolation(
                    message = "No LLVM function symbols found while resolving entry points.",
                    details = llFile.absolutePath,
                ),
            )
        }

        // Only defined functions are demangled here; a symbol absent from the demangler's result
        // drops out of both candidate lists below.
        val demangledBySymbol = demangleSymbols(execOperations, symbols, cxxfiltBinary.get())
        if (demangledBySymbol.isEmpty()) {
            reporter.fail(
                DataContractViolation(
                    message = "configured LLVM demangler produced no demangled symbols while resolving entry points from selectors.",
                    details = "symbols=${symbols.size}",
                ),
            )
        }

        // Resolve relative to the implementation component class.
        val implClassName = implementationClassName.get().trim()
        // Example: namespace `a::b, c` with class Impl gives the prefixes a::b::Impl:: and
        // c::Impl::.
        val implPrefixes = parseQualifiedNameList(implementationNamespace.get()).map { "$it::${implClassName}::" }

        val entryPointSymbols = symbols.mapNotNull { symbol ->
            demangledBySymbol[symbol]?.let { demangled -> symbol to demangled }
        }

        // Methods whose demangled name begins with one of the prefixes; nested scopes under the
        // class pass this filter and are rejected later by entryPointSelectorMatches.
        val implementationMethods = entryPointSymbols.filter { (_, demangled) -> implPrefixes.any { demangled.startsWith(it) } }

        val resolvedSymbols = linkedSetOf<String>()
        val unresolved = mutableListOf<String>()
        val ambiguous = mutableListOf<String>()

        // The whole-module search runs only when the class-scoped search finds nothing and the
        // selector contains ::; a bare name outside the class stays unresolved.
        prepared.entryPoints.forEach { selector ->
            val matches = implementationMethods.filter { (_, demangled) ->
                entryPointSelectorMatches(selector, demangled, implPrefixes)
            }.ifEmpty {
                if (isQualifiedEntryPointSelector(selector)) {
                    entryPointSymbols.filter { (_, demangled) ->
                        entryPointSelectorMatchesQualified(selector, demangled)
                    }
                } else {
                    emptyList()
                }
            }

            when {
                matches.isEmpty() -> unresolved += selector
                matches.size > 1 -> {
                    // Up to five matches are shown per ambiguous selector, each as symbol
                    // (demangled name).
                    val sample = matches.take(5).joinToString(", ") { "${it.first} (${it.second})" }
                    ambiguous += "$selector -> [$sample]"
                }
                else -> resolvedSymbols += matches.first().first
            }
        }

        // All selector problems are gathered first and reported in one MissingResource failure,
        // its details split into unresolved and ambiguous parts.
        if (unresolved.isNotEmpty() || ambiguous.isNotEmpty()) {
            val details = buildList {
                if (unresolved.isNotEmpty()) add("unresolved=${unresolved.joinToString(", ")}")
                if (ambiguous.isNotEmpty()) add("ambiguous=${ambiguous.joinToString(" ; ")}")
            }.joinToString(" | ")

            reporter.fail(
                MissingResource(
                    message = "Failed to resolve configured entry point selector(s).",
                    severity = ProblemSeverity.CRITICAL,
                    details = details,
                ),
            )
        }

        // The description is the trimmed demangled name, or null when it is blank or absent.
        return resolvedSymbols.map { symbol ->
            StigComponentEntryPoint(
                identifier = symbol,
                description = demangledBySymbol[symbol]?.trim()?.takeIf { it.isNotBlank() },
            )
        }.also { resolved ->
            if (resolved.isEmpty()) {
                // Reached only with an empty selector list, since any unresolved or ambiguous
                // selector has already stopped the run above.
                reporter.fail(
                    PostconditionViolated(
                        message = "No entry points resolved from selectors.",
                    ),
                )
            }
        }
    }

    /**
     * Any :: makes a selector qualified, including a leading one such as ::run.
     */
    private fun isQualifiedEntryPointSelector(selector: String): Boolean = selector.contains("::")

    /**
     * Example: demangled `a::Impl::step(int) const` with prefix a::Impl:: gives rest step(int) and
     * methodName step; the selectors step, step(int), a::Impl::step and a::Impl::step(int) all
     * match. A selector step() matches only a method whose rest ends in ().
     */
    private fun entryPointSelectorMatches(selector: String, demangledName: String, implQualifiedPrefixes: List<String>): Boolean {
        val demangledNoConst = demangledName.removeSuffix(" const").trim()
        val implPrefix = implQualifiedPrefixes.firstOrNull { demangledNoConst.startsWith(it) }
            ?: return false
        val rest = demangledNoConst.removePrefix(implPrefix)
        if (rest.contains("::")) return false // exclude nested lambdas/classes
        val methodName = rest.substringBefore("(").trim()

        val selectorNorm = selector.removeSuffix(" const").trim()
        // A blank selector matches nothing.
        if (selectorNorm.isBlank()) return false

        return selectorNorm == demangledNoConst ||
            selectorNorm == implPrefix + rest ||
            selectorNorm == implPrefix + methodName ||
            selectorNorm == rest ||
            selectorNorm == methodName ||
            selectorNorm == "$methodName()" && rest.endsWith("()")
    }

    /**
     * Splits on whitespace, commas and semicolons, strips leading and trailing :: and removes
     * duplicates: ` ::a::b ; c:: ` gives [a::b, c].
     */
    private fun parseQualifiedNameList(raw: String): List<String> {
        return raw
            .split(Regex("[\\s,;\\r\\n]+"))
            .map { it.trim().removePrefix("::").removeSuffix("::") }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Compares with and without the parameter list on each side after removing a leading :: and a
     * trailing const. Because both signature-free forms are compared, ns::Foo::run matches
     * ns::Foo::run(int), and ns::Foo::run(long) matches it as well.
     */
    private fun entryPointSelectorMatchesQualified(selector: String, demangledName: String): Boolean {
        fun norm(s: String): String = s.removePrefix("::").removeSuffix(" const").trim()

        val demangledNorm = norm(demangledName)
        val selectorNorm = norm(selector)
        if (selectorNorm.isBlank() || demangledNorm.isBlank()) return false

        // Ignore lambdas/closures like "...::foo::$_0::operator()(...)"
        if (demangledNorm.contains("::\$_")) return false

        val demangledNoSig = demangledNorm.substringBefore("(").trim()
        val selectorNoSig = selectorNorm.substringBefore("(").trim()

        return selectorNorm == demangledNorm ||
            selectorNorm == demangledNoSig ||
            selectorNoSig == demangledNorm ||
            selectorNoSig == demangledNoSig
    }

    /**
     * The choice rests only on the extension: .json in any case goes to the JSON reader, any other
     * file is scanned as C++ text.
     */
    private fun parsePortsTopics(portsFile: File): PortsTopics {
        return if (portsFile.extension.equals("json", ignoreCase = true)) {
            parsePortsTopicsFromJson(portsFile)
        } else {
            parsePortsTopicsFromCpp(portsFile)
        }
    }

    private fun parsePortsTopicsFromCpp(portsFile: File): PortsTopics {
        // Only adp-qualified registrations are recognized, and publishers need a numeric argument:
        // `AddPublisher<adp::FooTopic>(4)` yields FooTopic, while `AddPublisher<FooTopic>(4)` or a
        // non-literal argument yields nothing.
        val addSubscriber = Regex("""AddSubscriber<adp::([A-Za-z0-9_]+Topic)>\(""")
        val addPublisher = Regex("""AddPublisher<adp::([A-Za-z0-9_]+Topic)>\(\s*([0-9]+)\s*\)""")

        val subscribers = mutableListOf<String>()
        val publishers = mutableListOf<String>()

        // find takes only the first registration of each kind on a line; the lists are
        // deduplicated at the end with first-seen order kept.
        portsFile.forEachLine { line ->
            addSubscriber.find(line)?.let { subscribers += it.groupValues[1] }
            addPublisher.find(line)?.let { publishers += it.groupValues[1] }
        }

        return PortsTopics(
            subscribers = subscribers.distinct(),
            publishers = publishers.distinct(),
        )
    }

    /**
     * Topic names are the property names of the subscribes and publishes objects; their values are
     * ignored. Missing or non-object fields fail with IllegalArgumentException, malformed JSON
     * with InvalidUserDataException.
     */
    private fun parsePortsTopicsFromJson(portsFile: File): PortsTopics {
        val root = readJsonTreeOrFail(portsFile, "ports/topics file")
        val subscribes = root.path("subscribes")
        val publishes = root.path("publishes")
        require(subscribes.isObject) {
            "topicsFile JSON must contain object field 'subscribes': ${portsFile.absolutePath}"
        }
        require(publishes.isObject) {
            "topicsFile JSON must contain object field 'publishes': ${portsFile.absolutePath}"
        }

        val subscribers = mutableListOf<String>()
        val publishers = mutableListOf<String>()

        subscribes.properties().forEach { (topicRaw, _) ->
            val topic = normalizePortsTopicName(topicRaw)
            if (topic.isNotBlank()) subscribers += topic
        }
        publishes.properties().forEach { (topicRaw, _) ->
            val topic = normalizePortsTopicName(topicRaw)
            if (topic.isNotBlank()) publishers += topic
        }

        return PortsTopics(
            subscribers = subscribers.distinct(),
            publishers = publishers.distinct(),
        )
    }

    /**
     * Keeps the last :: segment only when it consists of letters, digits or underscores and ends
     * in Topic: adp::FooTopic gives FooTopic, while Foo gives empty text that the callers drop.
     */
    private fun normalizePortsTopicName(topicRaw: String): String {
        val raw = topicRaw.trim()
        if (raw.isBlank()) return ""
        val shortName = raw.substringAfterLast("::")
        return shortName.takeIf { it.matches(Regex("[A-Za-z0-9_]+Topic")) } ?: ""
    }

    /**
     * executeToken is the substring collectFunctionDefinition looks for in a top-level Execute
     * symbol to decide its kind.
     */
    private enum class CommandKind(val executeToken: String) {
        SUBSCRIBE("SubscribeCommandINS_"),
        PUBLISH_QUEUE("PublishQueueCommandINS_"),
        PUBLISH_ONCE("PublishOnceCommandINS_"),
    }

    /**
     * Any JsonProcessingException becomes an InvalidUserDataException with the location, the
     * offending source line when it can be read, and a hint; other I/O exceptions propagate
     * unchanged. Re-reading the line is wrapped in runCatching so a second failure cannot hide the
     * parse error.
     */
    private fun readJsonTreeOrFail(file: File, what: String): JsonNode {
        return try {
            jacksonObjectMapper().readTree(file)
        } catch (e: JsonProcessingException) {
            val loc = e.location
            // The location is shown only when Jackson reports a positive line number.
            val where = if (loc != null && loc.lineNr > 0) " (line ${loc.lineNr}, column ${loc.columnNr})" else ""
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

    /**
     * Subscribed entries take their ASIL from the Required_ASIL key and published entries from the
     * Actual_ASIL key; either list comes back empty when its field is absent or not an array.
     */
    private fun parseInterfaceAsil(interfaceAsilFile: File, ignoreEnumValuesFlag: Boolean): InterfaceAsil {
        val root = readJsonTreeOrFail(interfaceAsilFile, "interface ASIL annotation file (interfacePointsFile)")
        val provided = parseInterfaceEntries(root.path("subscribed"), "Required_ASIL(QM,A,B,C,D)", ignoreEnumValuesFlag)
        val required = parseInterfaceEntries(root.path("published"), "Actual_ASIL(QM,A,B,C,D)", ignoreEnumValuesFlag)
        return InterfaceAsil(provided, required)
    }

    /**
     * Each entry's interface_element splits at its first :: into topic and field; entries with a
     * blank element, topic or field, or an enum field when the flag is set, are skipped. Duplicate
     * topic::field keys keep the higher ASIL: A then C stores C, C then A keeps C, and on a tie
     * the first entry stays.
     */
    private fun parseInterfaceEntries(node: JsonNode, asilKey: String, ignoreEnumValuesFlag: Boolean): List<InterfaceField> {
        if (!node.isArray) {
            return emptyList()
        }
        // LinkedHashMap keeps each key at its first-seen position even when a later duplicate
        // replaces the value.
        val byContractAndField = LinkedHashMap<String, InterfaceField>()
        node.forEach { entryNode ->
            val interfaceElement = entryNode.path("interface_element").asText("").trim()
            if (interfaceElement.isBlank()) {
                return@forEach
            }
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
            if (existing == null || compareAsil(normalizedAsil, existing.asil) > 0) {
                byContractAndField[key] = InterfaceField(contractName, fieldName, normalizedAsil)
            }
        }
        return byContractAndField.values.toList()
    }

    /**
     * Looks at the last dotted segment: mode.kActive and kMAX count as enum values, while
     * kilometers does not because its second letter is lowercase.
     */
    private fun isEnumValueField(field: String): Boolean {
        val tail = field.substringAfterLast('.').trim()
        return Regex("k[A-Z0-9_].*").matches(tail)
    }

    /**
     * Compares by ordinal of the enum parseAsil returns, with unparsable values as -1, so any
     * parsed value ranks above an unparsable one.
     */
    private fun compareAsil(left: String?, right: String?): Int {
        val leftOrd = parseAsil(left)?.ordinal ?: -1
        val rightOrd = parseAsil(right)?.ordinal ?: -1
        return leftOrd.compareTo(rightOrd)
    }

    /**
     * Canonical enum name of a recognised ASIL, or null for anything parseAsil rejects.
     */
    private fun normalizeAsil(raw: String?): String? {
        return parseAsil(raw)?.name
    }

    /**
     * Highest-ordinal parsed value among the inputs; unparsable entries are ignored, and an empty
     * or all-unparsable list gives null.
     */
    private fun maxAsil(values: List<String?>): String? {
        return values.mapNotNull { parseAsil(it) }.maxByOrNull { it.ordinal }?.name
    }

    /**
     * Scans every direct call in module.ll and records which callback registration kinds appear
     * per topic, keyed by the topic captured from the called symbol. One symbol can add several
     * kinds, and repeated registrations collapse into a set.
     */
    private fun loadRegisteredCallbackKindsByTopic(moduleLlFile: File): Map<String, Set<CommandKind>> {
        val byTopic = mutableMapOf<String, MutableList<CommandKind>>()
        moduleLlFile.forEachLine { line ->
            val registeredSymbol = normalizeLlSymbol(parseDirectCallInstruction(line)?.symbol ?: return@forEachLine)
            setSubscriberCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { mutableListOf() }.add(CommandKind.SUBSCRIBE)
            }
            setPublishQueueCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { mutableListOf() }.add(CommandKind.PUBLISH_QUEUE)
            }
            setPublishOnceCallbackRegex.find(registeredSymbol)?.groupValues?.getOrNull(1)?.let { topic ->
                byTopic.getOrPut(topic) { mutableListOf() }.add(CommandKind.PUBLISH_ONCE)
            }
        }
        return byTopic.mapValues { (_, kinds) -> kinds.toSet() }
    }

    /**
     * Traces one topic from its Execute function to the endpoint that finally receives or produces
     * the data. It needs exactly one Execute for the topic and kinds, finds the SSA values
     * addressing callback field 2 (falling back to a single nested lambda when the Execute body
     * has none), then exactly one move_only_function call using one of them. The Execute's command
     * kind decides how that call leads to a lambda or Push endpoint; every failure throws
     * GradleException listing what was found.
     */
    private fun discoverRuntimeEndpointForTopic(
        moduleLlFile: File,
        functionDefinitions: Map<String, LlFunctionDefinition>,
        topic: String,
        candidateKinds: List<CommandKind>
    ): DiscoveredRuntimeEndpoint {
        val executeDefinitions = findExecuteDefinitionsForTopic(functionDefinitions, topic, candidateKinds)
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
        // Only this one body is loaded, which scans the file again.
        val executeBody = loadLlFunctionBodies(moduleLlFile, setOf(executeDefinition.symbol))[executeDefinition.symbol]
            ?: throw GradleException("Could not load body for Execute function '${executeDefinition.symbol}' (topic '$topic')")

        var callbackScanSymbol = executeDefinition.symbol
        var callbackScanBody = executeBody
        // SSA names holding the callback field's address; used below to find which call argument
        // carries the callback.
        var callbackVars = callbackScanBody
            .mapNotNull { callbackFieldGepRegex.find(it.text)?.groupValues?.getOrNull(1) }
            .toSet()

        // When the Execute body never accesses field 2 directly, the single lambda nested in it is
        // scanned instead, and if that lambda also lacks such an access discovery throws.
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
            // Only direct calls whose symbol contains both move_only_function and clE are
            // candidates.
            if (!call.symbol.contains("move_only_function") || !call.symbol.contains("clE")) {
                return@mapNotNull null
            }
            // Indices of arguments that mention a callback SSA name exactly; a call with none is
            // ignored, one with two or more is ambiguous.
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
        // Exactly one qualifying call must remain; the error for several lists each as
        // symbol@Lline.
        if (candidates.isEmpty()) {
            throw GradleException(
                "No runtime callback call function (...move_only_function...cl...) found in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}') for topic '$topic'"
            )
        }
        if (candidates.size > 1) {
            throw GradleException(
                "Multiple runtime callback call function matches in callback scan function '$callbackScanSymbol' (Execute '${executeDefinition.symbol}') for topic '$topic': " +
                    candidates.joinToString(", ") { "${it.symbol}@L${it.lineNumber}" }
            )
        }
        val callbackCall = candidates.single()

        val endpointKind = executeDefinition.commandKind
        // commandKind is non-null only for definitions recorded through collectFunctionDefinition;
        // a null kind stops discovery here.
        if (endpointKind == null) {
            throw GradleException("Missing command kind metadata for Execute function '${executeDefinition.symbol}'")
        }
        val endpoint = discoverEndpointForCallback(functionDefinitions, callbackCall, endpointKind, topic)
        // The endpoint keeps the Execute symbol and kind alongside its name and location.
        return DiscoveredRuntimeEndpoint(
            endpoint.name,
            endpoint.location.ret,
            endpoint.location.params,
            executeDefinition.symbol,
            endpointKind
        )
    }

    /**
     * SUBSCRIBE resolves through the lambda wrapped by the callback; PUBLISH_ONCE and
     * PUBLISH_QUEUE resolve to a concrete Push function selected by the payload token found in the
     * normalized callback symbol.
     */
    private fun discoverEndpointForCallback(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCall: CallbackCallCandidate,
        commandKind: CommandKind,
        topic: String
    ): ResolvedEndpoint =
        when (commandKind) {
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
        // A callback symbol without the IPublishQueueI ... EEEELm span has no payload token and
        // throws.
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

    /**
     * Candidates are definitions whose normalized symbol contains the payload token and 4PushERK
     * but not RKNS0_12MessageStateE. A single decorator candidate wins, several decorator
     * candidates are ambiguous, and with none exactly one candidate overall must exist. The chosen
     * Push must have exactly two parameters, one containing %this and one payload, whose index is
     * returned.
     */
    private fun discoverConcretePushPayloadSink(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        payloadToken: String,
        topic: String,
        callbackCallSymbol: String,
        publisherKindLabel: String
    ): ResolvedEndpoint {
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
        val selectedPush = when {
            preferredCandidates.size == 1 -> preferredCandidates.single()
            preferredCandidates.size > 1 -> {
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
        val thisParamIndices = signature.params.indices.filter { index ->
            signature.params[index].contains("%this")
        }
        // Example: params [ptr %this, ptr %msg] give this at 0 and payload [1]; a third parameter
        // makes the payload ambiguous and throws.
        if (thisParamIndices.size != 1) {
            throw GradleException(
                "Cannot infer 'this' parameter for $publisherKindLabel Push(payload) sink '${selectedPush.symbol}' (topic '$topic')"
            )
        }
        val payloadIndices = signature.params.indices.filter { index -> index != thisParamIndices.single() }
        if (payloadIndices.size != 1) {
            throw GradleException(
                "Cannot infer unique payload parameter for $publisherKindLabel Push(payload) sink '${selectedPush.symbol}' (topic '$topic'): $payloadIndices"
            )
        }
        return ResolvedEndpoint(
            normalizeLlSymbol(selectedPush.symbol),
            EndpointLocation(
                false,
                listOf(payloadIndices.single())
            )
        )
    }

    /**
     * Follows the callback from its move_only_function signature to the lambda it was built from.
     * Constructor definitions carrying the same signature token are scanned; each one's last
     * lambda marker and parent function token give a lambda body marker, and every body containing
     * it is tried. Exactly one distinct body must yield an endpoint location; otherwise the error
     * lists constructors, accepted bodies and rejection reasons.
     */
    private fun resolveLambdaEndpointForCallback(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        callbackCall: CallbackCallCandidate,
        commandKind: CommandKind,
        topic: String,
    ): Pair<LlFunctionDefinition, EndpointLocation> {
        val signatureToken = extractMoveOnlyFunctionSignatureToken(callbackCall.symbol)
        val constructorCandidates = functionDefinitions.values.filter { candidate ->
            val symbol = candidate.symbol.removeSurrounding("\"")
            // Surrounding quotes are removed before the prefix check because quoted names keep
            // them after extraction.
            symbol.startsWith("_ZN3amp18move_only_function") &&
                symbol.contains(signatureToken) &&
                symbol.contains("EEC2I")
        }
        if (constructorCandidates.isEmpty()) {
            throw GradleException(
                "No callback-wrapper constructor found for topic '$topic' and callback call '${callbackCall.symbol}'",
            )
        }
        val resolved = mutableListOf<Pair<LlFunctionDefinition, EndpointLocation>>()
        val rejected = mutableListOf<String>()
        constructorCandidates.forEach { constructor ->
            val constructorSymbol = constructor.symbol.removeSurrounding("\"")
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
            // Example: parent InitSubscribersEv, depth 0 and id 2 give InitSubscribersEvENK0$_2cl,
            // searched as a substring of each definition's symbol.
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
                // A body whose parameters cannot be interpreted is recorded as rejected with its
                // reason instead of aborting the scan.
                runCatching {
                    deriveEndpointLocationForLambdaBody(signature, commandKind, lambdaCandidate.symbol)
                }.onSuccess { endpoint ->
                    resolved += lambdaCandidate to endpoint
                }.onFailure { cause ->
                    rejected += "${lambdaCandidate.symbol} (${cause.message ?: cause::class.simpleName})"
                }
            }
        }
        // A lambda body reached through several constructors counts once.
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

    /**
     * Returns the text between the move_only_function prefix and the first following EEcl:
     * _ZNK3amp18move_only_functionXYZEEclEv gives XYZ. A missing marker or an empty token throws.
     */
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
        if (markerIndex <= prefix.length) {
            throw GradleException("Could not extract move_only_function signature token from '$callbackCallSymbol'")
        }
        return normalized.substring(prefix.length, markerIndex)
    }

    /**
     * Looks only at the symbol text before the lambda marker. InitSubscribersEv, then
     * InitPublishersEv, win whenever present; otherwise the last identifier run ending in Ev is
     * used. A marker index of zero or beyond the symbol gives null.
     */
    private fun extractParentFunctionTokenFromConstructor(constructorSymbol: String, markerStartIndex: Int): String? {
        if (markerStartIndex <= 0 || markerStartIndex > constructorSymbol.length) {
            return null
        }
        val prefix = constructorSymbol.substring(0, markerStartIndex)
        val preferredTokens = listOf("InitSubscribersEv", "InitPublishersEv")
        preferredTokens.forEach { token ->
            if (prefix.contains(token)) {
                return token
            }
        }
        val parentTokenRegex = Regex("""([A-Za-z_][A-Za-z0-9_]*Ev)""")
        return parentTokenRegex.findAll(prefix).lastOrNull()?.groupValues?.getOrNull(1)
    }

    /**
     * Finds this, then any sret parameter, and treats the rest as payload. Subscribe and
     * publish-queue bodies need exactly one payload parameter. Publish-once bodies prefer an sret
     * parameter, then a non-void return (ret true, no params), then a single payload parameter.
     */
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
            // Publish-once lambdas without %this take their first non-sret parameter as this.
            // Example: [ptr sret(%T) %out, ptr %0] gives this 1, sret [0], and the endpoint
            // becomes parameter 0.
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
        if (sretParamIndices.size > 1) {
            throw GradleException("Multiple sret parameters in lambda body '$symbol'")
        }
        val payloadParamIndices = signature.params.indices.filter { index ->
            index != thisParamIndex && index !in sretParamIndices
        }
        return when (commandKind) {
            // Example: [ptr %this, ptr %msg] gives payload [1]; an extra parameter makes the call
            // throw.
            CommandKind.SUBSCRIBE, CommandKind.PUBLISH_QUEUE -> {
                if (payloadParamIndices.size != 1) {
                    throw GradleException(
                        "Expected exactly one payload parameter in lambda body '$symbol' for kind=$commandKind, got $payloadParamIndices",
                    )
                }
                EndpointLocation(false, listOf(payloadParamIndices.single()))
            }
            CommandKind.PUBLISH_ONCE -> {
                when {
                    sretParamIndices.size == 1 -> EndpointLocation(false, listOf(sretParamIndices.single()))
                    // Checked before the payload case, so a publish-once lambda with a return
                    // value reports the return even when a parameter is left over.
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



    /**
     * Only definitions whose commandKind equals one of candidateKinds qualify, so a null kind
     * matches none. Example: topic FooTopic needs 8FooTopicEE in the symbol, which a symbol
     * containing 11BarFooTopicEE does not have.
     */
    private fun findExecuteDefinitionsForTopic(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        topic: String,
        candidateKinds: List<CommandKind>
    ): List<LlFunctionDefinition> {
        // The topic must stand as the whole length-prefixed name of the last template argument, so
        // a topic whose name is the tail of another topic's name does not match that one.
        return functionDefinitions.values.filter { definition ->
            definition.symbol.contains("${topic.length}${topic}EE") &&
                definition.symbol.contains("EE7ExecuteEv") &&
                candidateKinds.any { compatibleKind -> definition.commandKind == compatibleKind }
        }
    }

    /**
     * Builds the nested lambda prefix from the Execute symbol: for _ZNfoo it is
     * _ZZNfooENKUlRKT_E_cl. Exactly one definition may start with it; none or several throw with
     * the sorted matches.
     */
    private fun findNestedExecuteLambdaDefinition(
        functionDefinitions: Map<String, LlFunctionDefinition>,
        executeDefinition: LlFunctionDefinition,
        topic: String
    ): LlFunctionDefinition {
        if (!executeDefinition.symbol.startsWith("_Z")) {
            throw GradleException(
                "Cannot derive nested Execute lambda prefix from symbol '${executeDefinition.symbol}' for topic '$topic'"
            )
        }

        // Mangled prefix of the call operator of the lambda defined inside the Execute function
        val nestedPrefix = "_ZZ" + executeDefinition.symbol.removePrefix("_Z") + "ENKUlRKT_E_cl"
        val nestedDefinitions = functionDefinitions.values.filter { definition ->
            definition.symbol.startsWith(nestedPrefix)
        }
        if (nestedDefinitions.size != 1) {
            val details = nestedDefinitions.map { it.symbol }.sorted().joinToString(", ").ifBlank { "<none>" }
            throw GradleException(
                "Expected exactly one nested Execute lambda for topic '$topic' and Execute '${executeDefinition.symbol}', found ${nestedDefinitions.size}: $details"
            )
        }

        return nestedDefinitions.single()
    }

    /**
     * Indexes every define line by its symbol in file order, with 1-based line numbers. A second
     * definition of the same symbol or a file with no definitions throws. commandKind is always
     * null here.
     */
    private fun loadLlFunctionDefinitions(moduleLlFile: File): Map<String, LlFunctionDefinition> {
        val definitions = linkedMapOf<String, LlFunctionDefinition>()
        var lineNumber = 0

        moduleLlFile.forEachLine { line ->
            lineNumber++
            val symbol = extractDefineSymbol(line) ?: return@forEachLine
            if (definitions.containsKey(symbol)) {
                throw GradleException(
                    "Duplicate LLVM symbol detected in ${moduleLlFile.name} at line $lineNumber: '$symbol'"
                )
            }

            definitions[symbol] = LlFunctionDefinition(
                symbol = symbol,
                defineLine = line,
                lineNumber = lineNumber,
                commandKind = null
            )
        }

        if (definitions.isEmpty()) {
            throw GradleException("No LLVM function definitions found in ${moduleLlFile.absolutePath}")
        }

        return definitions
    }

    /**
     * Collects the lines of requested functions, from the line after define up to and including
     * the first line that is exactly } after trimming. An empty request returns without reading
     * the file. A define line of an unrequested function ends any open collection, and requested
     * functions never found are absent from the map, so callers treat a null lookup as an error.
     */
    private fun loadLlFunctionBodies(
        moduleLlFile: File,
        symbols: Set<String>
    ): Map<String, List<LlBodyLine>> {
        if (symbols.isEmpty()) {
            return emptyMap()
        }

        val bodies = linkedMapOf<String, List<LlBodyLine>>()
        var currentSymbol: String? = null
        var currentBody: MutableList<LlBodyLine>? = null
        var lineNumber = 0

        moduleLlFile.forEachLine { line ->
            lineNumber++

            val startedSymbol = extractDefineSymbol(line)
            if (startedSymbol != null) {
                currentSymbol = startedSymbol.takeIf { symbol -> symbol in symbols }
                currentBody = if (currentSymbol != null) mutableListOf() else null
                return@forEachLine
            }

            val activeSymbol = currentSymbol ?: return@forEachLine
            val isClosingBrace = line.trim() == "}"
            currentBody?.add(
                LlBodyLine(
                    text = line,
                    lineNumber = lineNumber
                )
            )
            if (!isClosingBrace) {
                return@forEachLine
            }

            val body = currentBody ?: mutableListOf()
            // A second body for the same symbol throws rather than overwriting the first.
            if (bodies.containsKey(activeSymbol)) {
                throw GradleException(
                    "Duplicate LLVM function body detected in ${moduleLlFile.name} at line $lineNumber: '$activeSymbol'"
                )
            }
            bodies[activeSymbol] = body.toList()
            currentSymbol = null
            currentBody = null
        }

        return bodies
    }

    private fun parseFunctionSignature(defineLine: String, symbol: String): FunctionSignature {
        val atIndex = defineLine.indexOf(" @")
        if (atIndex < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing '@'")
        }

        // substring(6, ...) skips the six characters of define, so the line must start with that
        // keyword.
        val prefix = defineLine.substring(6, atIndex).trim()
        if (prefix.isBlank()) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing return-type prefix")
        }
        val returnType = prefix.substringAfterLast(' ')

        val nameStart = defineLine.indexOf('@', startIndex = atIndex)
        if (nameStart < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing symbol")
        }

        val openParen = defineLine.indexOf('(', startIndex = nameStart)
        if (openParen < 0) {
            throw GradleException("Cannot parse LLVM define line for '$symbol': missing '('")
        }

        val closeParen = findMatchingParen(defineLine, openParen)
            ?: throw GradleException("Cannot parse LLVM define line for '$symbol': unmatched parentheses")

        val paramsRaw = defineLine.substring(openParen + 1, closeParen)
        val params = splitTopLevelCsv(paramsRaw)
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "..." }

        return FunctionSignature(
            returnType = returnType,
            params = params
        )
    }

    private fun parseDirectCallInstruction(line: String): DirectCallInstruction? {
        val trimmed = line.trimStart()
        val containsCallLikeKeyword = " call " in line || " invoke " in line ||
            trimmed.startsWith("call ") || trimmed.startsWith("invoke ")
        if (!containsCallLikeKeyword) {
            return null
        }

        val atIndex = line.indexOf('@')
        if (atIndex < 0) {
            return null
        }

        val openParen = line.indexOf('(', startIndex = atIndex)
        if (openParen < 0) {
            return null
        }

        val symbol = line.substring(atIndex + 1, openParen).trim()
        if (symbol.isBlank()) {
            return null
        }

        val closeParen = findMatchingParen(line, openParen) ?: return null
        val argsRaw = line.substring(openParen + 1, closeParen)
        val args = splitTopLevelCsv(argsRaw)
            .map { it.trim() }
            .filter { it.isNotBlank() }

        return DirectCallInstruction(
            symbol = symbol,
            args = args
        )
    }

    /**
     * Splits on commas outside parentheses and angle brackets; both depths are clamped at zero.
     * Example: `i32 1, <2 x i32> <i32 0, i32 1>` gives two parts. Blank input gives an empty list,
     * and a trailing comma yields a final empty part that callers filter out.
     */
    private fun splitTopLevelCsv(raw: String): List<String> {
        if (raw.isBlank()) {
            return emptyList()
        }

        val values = mutableListOf<String>()
        val current = StringBuilder()
        var depthParen = 0
        var depthAngle = 0

        raw.forEach { ch ->
            when (ch) {
                '(' -> depthParen++
                ')' -> depthParen = (depthParen - 1).coerceAtLeast(0)
                '<' -> depthAngle++
                '>' -> depthAngle = (depthAngle - 1).coerceAtLeast(0)
            }

            if (ch == ',' && depthParen == 0 && depthAngle == 0) {
                values += current.toString()
                current.setLength(0)
            } else {
                current.append(ch)
            }
        }

        values += current.toString()
        return values
    }

    /**
     * Returns the index of the parenthesis that closes the one at openParenIndex, or null when
     * that index is not '(' or the text ends first.
     */
    private fun findMatchingParen(line: String, openParenIndex: Int): Int? {
        if (openParenIndex !in line.indices || line[openParenIndex] != '(') {
            return null
        }

        var depth = 0
        for (index in openParenIndex until line.length) {
            when (line[index]) {
                '(' -> depth++
                ')' -> {
                    depth--
                    if (depth == 0) {
                        return index
                    }
                }
            }
        }

        return null
    }

    /**
     * Symbol from a define line via llDefineSymbolRegex, trimmed; non-define lines and blank
     * captures give null.
     */
    private fun extractDefineSymbol(line: String): String? {
        val match = llDefineSymbolRegex.find(line) ?: return null
        return match.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }



    /**
     * symbol can keep surrounding quotes; args keep their type and attribute text.
     */
    private data class DirectCallInstruction(
        val symbol: String,
        val args: List<String>,
    )

    /**
     * callbackArgIndex is the position of the one argument that references the callback field;
     * lineNumber is the file line of the call.
     */
    private data class CallbackCallCandidate(
        val symbol: String,
        val args: List<String>,
        val callbackArgIndex: Int,
        val lineNumber: Int,
    )

    /**
     * Pairs a list of points with a list of symbol names.
     */
    private data class DerivedInterfacePoints(
        val points: List<StigComponentInterfacePoint>,
        val discoverySymbols: List<String>,
    )

    /**
     * name, ret and params locate the data at the endpoint; executeSymbol and commandKind record
     * the Execute function it was traced from.
     */
    private data class DiscoveredRuntimeEndpoint(
        val name: String,
        val ret: Boolean,
        val params: List<Int>?,
        val executeSymbol: String,
        val commandKind: CommandKind,
    )

    /**
     * ret true means the value is the function result; otherwise params lists parameter positions.
     */
    private data class EndpointLocation(
        val ret: Boolean,
        val params: List<Int>?,
    )

    /**
     * returnType is one word from the define line; params keep their attribute text, which is how
     * %this and sret are detected.
     */
    private data class FunctionSignature(
        val returnType: String,
        val params: List<String>,
    )

    /**
     * Subscribed and published field lists, each with at most one entry per topic::field.
     */
    private data class InterfaceAsil(
        val subscribed: List<InterfaceField>,
        val published: List<InterfaceField>,
    )

    // Records every defined function; top-level adp Execute symbols also get their command kind.
    private fun collectFunctionDefinition(
        lineNumber: Ref.IntRef,
        task: StigDeriveComponentInterfacePointsTask,
        definitions: MutableMap<String, LlFunctionDefinition>,
        line: String,
    ) {
        /**
         * Advances the shared counter for every line, so lineNumber stays the 1-based file line
         * even across non-define lines. A later define of the same symbol replaces the earlier
         * one.
         */
        lineNumber.element++
        val symbol = task.extractDefineSymbol(line) ?: return
        val isTopLevelExecute =
            symbol.startsWith("_ZN3adp6detail") && symbol.endsWith("EE7ExecuteEv")
        /**
         * Only top-level adp Execute symbols are classified, checking the subscribe, then
         * publish-queue, then publish-once token; the first contained token decides.
         */
        val commandKind = when {
            isTopLevelExecute && symbol.contains(CommandKind.SUBSCRIBE.executeToken) -> CommandKind.SUBSCRIBE
            isTopLevelExecute && symbol.contains(CommandKind.PUBLISH_QUEUE.executeToken) -> CommandKind.PUBLISH_QUEUE
            isTopLevelExecute && symbol.contains(CommandKind.PUBLISH_ONCE.executeToken) -> CommandKind.PUBLISH_ONCE
            else -> null
        }
        definitions[symbol] = LlFunctionDefinition(
            symbol = symbol,
            defineLine = line,
            lineNumber = lineNumber.element,
            commandKind = commandKind,
        )
    }

    // Collects the lines of each requested function from its define line up to the closing brace.
    private fun collectFunctionBodyLine(
        lineNumber: Ref.IntRef,
        currentSymbol: Ref.ObjectRef<String?>,
        task: StigDeriveComponentInterfacePointsTask,
        symbols: Set<String>,
        currentBody: Ref.ObjectRef<MutableList<LlBodyLine>?>,
        bodies: MutableMap<String, MutableList<LlBodyLine>>,
        line: String,
    ) {
        // Unlike loadLlFunctionBodies, this keeps the define line as the first body line. While
        // idle only a requested define starts collection; while collecting, every line, another
        // define included, is appended until one trims to }.
        lineNumber.element++

        if (currentSymbol.element == null) {
            val symbol = task.extractDefineSymbol(line)
            if (symbol != null && symbol in symbols) {
                currentSymbol.element = symbol
                currentBody.element = mutableListOf(LlBodyLine(lineNumber.element, line))
            }
            return
        }

        currentBody.element!!.add(LlBodyLine(lineNumber.element, line))
        if (line.trim() == "}") {
            // The !! holds because currentSymbol and currentBody are set and cleared together.
            bodies[currentSymbol.element!!] = currentBody.element!!
            currentSymbol.element = null
            currentBody.element = null
        }
    }

    /**
     * commandKind is non-null only for top-level Execute symbols recorded by
     * collectFunctionDefinition.
     */
    private data class LlFunctionDefinition(
        val symbol: String,
        val defineLine: String,
        val lineNumber: Int,
        val commandKind: CommandKind?,
    )

    /**
     * lineNumber is the 1-based line in module.ll; text is kept untrimmed.
     */
    private data class LlBodyLine(
        val lineNumber: Int,
        val text: String,
    )

    /**
     * topic is the part of interface_element before the first ::, field the rest; asil is the
     * normalized name or null.
     */
    private data class InterfaceField(
        val topic: String,
        val field: String,
        val asil: String?,
    )

    /**
     * Topic names ending in Topic, deduplicated in first-seen order.
     */
    private data class PortsTopics(
        val subscribers: List<String>,
        val publishers: List<String>,
    )

    /**
     * Inputs for entry point resolution; topics and interfaceData are null when they were not
     * read.
     */
    private data class PreparedInputs(
        val moduleLlFile: File,
        val topics: PortsTopics?,
        val interfaceData: InterfaceAsil?,
        val entryPoints: List<String>,
    )

    /**
     * Normalized endpoint symbol together with where its payload sits.
     */
    private data class ResolvedEndpoint(
        val name: String,
        val location: EndpointLocation,
    )

}

