/*
 * Gradle task that reads a component's LLVM IR module and writes a JSON file of interface points
 * (sources and sinks) and resolved entry point functions, and can also write a sorted list of
 * their symbols. run picks one of two modes. DSL_DECLARATION takes source and sink tokens from the
 * build script and maps each demangled name to its mangled LLVM symbol. LLVM_HARNESS_DISCOVERY
 * demangles every declared or defined symbol and parses harness template instantiations into topic
 * and field points, taking ASIL levels from an optional JSON annotation file. Both modes first
 * validate module.ll, then resolve entry point selectors, check them against the module and write
 * the outputs; problems go through a reporter created for each run.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.engine.model.StigComponentEntryPoint
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.buildDemangledToMangledMap
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.InvalidConfiguration
import ai.melrora.stig.problems.MissingResource
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.InvalidUserDataException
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

@CacheableTask
abstract class StigAnalysisP5DeriveInterfacePointsTask : DefaultTask(), StigProblemProducerTask {
    /**
     * Injected by Gradle; passed to the one-time tool check in run and to every demangling helper
     * call in this class.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * These defaults apply only when the build sets no value: discovery mode, both depths,
     * enum-value filtering on, no namespace and no DSL tokens. projectPath and
     * implementationClassName have no default, so get() on them fails when they are unset.
     */
    init {
        this.implementationNamespace.convention("")
        this.interfacePointMode.convention(InterfacePointMode.LLVM_HARNESS_DISCOVERY)
        this.analysisDepth.convention(AnalysisDepth.BOTH)
        this.ignoreEnumValues.convention(true)
        this.cxxfiltBinary.convention("llvm-cxxfilt-18")
        this.dslSourceTokens.convention(emptyList())
        this.dslSinkTokens.convention(emptyList())
    }

    /**
     * Handed to GradleStigProblemReporter together with the task name.
     */
    @get:Input
    abstract val projectPath: Property<String>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val topicsFile: RegularFileProperty

    @get:Input
    @get:Optional
    abstract val topicNamespace: Property<String>

    /**
     * Optional JSON file with subscribed and published arrays, read only in discovery mode.
     * Leaving it unset skips the ASIL lookup entirely.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    /**
     * LLVM textual IR of the component. Both modes read its declared or defined symbols, and the
     * class-based entry point resolver reads its define lines.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    /**
     * Selects the branch in run; any value other than the two handled modes is reported as
     * InvalidConfiguration.
     */
    @get:Input
    abstract val interfacePointMode: Property<InterfacePointMode>

    /**
     * When true, annotation entries whose last dotted field segment looks like an enum constant
     * are dropped before the ASIL lookup, so they affect neither per-field nor per-topic levels.
     */
    @get:Input
    abstract val ignoreEnumValues: Property<Boolean>

    /**
     * Class whose methods are searched first for unqualified entry point selectors; a blank value
     * also makes the component name fall back to "component".
     */
    @get:Input
    abstract val implementationClassName: Property<String>

    /**
     * One or more namespaces separated by whitespace, commas or semicolons, each combined with
     * implementationClassName into a class prefix. With the empty default no prefix exists, so
     * only selectors containing :: can resolve in the class-based resolver.
     */
    @get:Input
    abstract val implementationNamespace: Property<String>

    /**
     * Selectors naming entry point functions; blank entries are dropped and at least one must
     * remain in either mode.
     */
    @get:Input
    abstract val entryPoints: ListProperty<String>

    /**
     * Name or path of the demangler executable handed to the demangling helpers.
     */
    @get:Input
    abstract val cxxfiltBinary: Property<String>

    /**
     * Severity threshold forwarded to the problem reporter; null when unset.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    // --- DSL_DECLARATION mode properties ---

    @get:Input
    abstract val dslSourceTokens: ListProperty<String>

    /**
     * Each sink token, like each source token in the list above, has the form symbol,
     * symbol|paramIdx or symbol|paramIdx|asil, where symbol is the demangled name.
     */
    @get:Input
    abstract val dslSinkTokens: ListProperty<String>

    /**
     * Used for any DSL token without a third part; it is trimmed and uppercased and ignored when
     * blank.
     */
    @get:Input
    @get:Optional
    abstract val dslDefaultAsil: Property<String>

    /**
     * Discovery-mode filter: GROUP keeps only group symbols, LEAF only leaf symbols and BOTH keeps
     * all; ANY stops the run with an error.
     */
    @get:Input
    abstract val analysisDepth: Property<AnalysisDepth>

    /**
     * Main JSON output holding the component name, interface points and resolved entry points,
     * written with null properties left out.
     */
    @get:OutputFile
    abstract val componentInterfacePointsOutFile: RegularFileProperty

    /**
     * Problem log written by the reporter that run creates.
     */
    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    /**
     * When set, receives the sorted, distinct LLVM names of all emitted interface points.
     */
    @get:OutputFile
    @get:Optional
    abstract val discoverySymbolsOutFile: RegularFileProperty

    @TaskAction
    fun run() {
        // Runs before the START event and before the timer starts, so the tool check is not
        // counted in the reported duration.
        LlvmToolChecker.verifyAllOnce(execOperations)
        stigReporter.lifecycle(StigLogEvent.START)
        val startedAt = System.nanoTime()
        // A fresh reporter for each execution, bound to problemsFile and failAt; every check below
        // reports through it.
        val reporter = newProblemReporter()

        // Discovery mode takes the concrete GradleStigProblemReporter because it calls failAll on
        // it; DSL mode needs only the StigProblemReporter interface.
        when (interfacePointMode.get()) {
            InterfacePointMode.DSL_DECLARATION -> runDslDeclarationMode(startedAt, reporter)
            InterfacePointMode.LLVM_HARNESS_DISCOVERY -> runLlvmHarnessDiscoveryMode(startedAt, reporter)
            else -> reporter.fail(
                InvalidConfiguration(
                    message = "Unsupported interfacePointMode.",
                    severity = ProblemSeverity.CRITICAL,
                    details = interfacePointMode.get().name,
                ),
            )
        }
    }

    // ---------------------------------------------------------------------------
    // DSL_DECLARATION mode
    // ---------------------------------------------------------------------------

    private fun runDslDeclarationMode(startedAt: Long, reporter: StigProblemReporter) {
        // Example: " b " becomes "B", while null or blank gives null, so tokens without an ASIL
        // part get no level. ASIL parts inside tokens are only trimmed, not uppercased.
        val defaultAsil = (dslDefaultAsil.orNull ?: "").trim().uppercase().takeIf { it.isNotBlank() }
        // A blank or whitespace-only class name falls back to "component" in the output file.
        val componentName = implementationClassName.get().trim().ifBlank { "component" }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "DSL_DECLARATION mode — {} source(s), {} sink(s), defaultAsil={}",
            dslSourceTokens.get().size,
            dslSinkTokens.get().size,
            defaultAsil ?: "<none>",
        )

        // Returns the moduleLl file after the configured, existing and non-empty checks.
        val moduleLlFile = validateModuleLlInput(reporter)
        val llDeclaredSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        // Maps each demangled name to its mangled symbol with the configured demangler; collisions
        // lists the demangled names that several mangled symbols share.
        val demangledToMangledResult =
            buildDemangledToMangledMap(execOperations, llDeclaredSymbols, cxxfiltBinary.get())
        val demangledToMangled = demangledToMangledResult.map

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "DSL_DECLARATION mode resolved {} demangled → mangled mappings from {} LLVM symbols",
            demangledToMangled.size,
            llDeclaredSymbols.size,
        )

        // A shared demangled name would make the choice of symbol for a token depend on map order.
        // Any collision is therefore reported before tokens are parsed, with one details line per
        // name listing all of its mangled symbols.
        if (demangledToMangledResult.collisions.isNotEmpty()) {
            val duplicateDetails = demangledToMangledResult.collisions.entries.joinToString("\n") { (demangled, names) ->
                "  '$demangled' → ${names.size} mangled symbols: ${names.joinToString(", ")}"
            }
            reporter.fail(
                DataContractViolation(
                    message = "DSL_DECLARATION mode — ${demangledToMangledResult.collisions.size} demangled name(s) resolve to multiple mangled symbols (ambiguous resolution would make the selected LLVM symbol non-deterministic).",
                    details = duplicateDetails,
                ),
            )
        }

        // Lookup mangled name for a given demangled symbol name.
        fun resolveMangled(demangledToken: String): String? = demangledToMangled[demangledToken]

        // Parse source tokens: "symbol" or "symbol|paramIdx" or "symbol|paramIdx|asil"
        val sourcePoints: List<StigComponentInterfacePoint> = dslSourceTokens.get().mapNotNull { token ->
            val parts = token.split("|", limit = 3)
            // With limit 3, any further | ends up in the ASIL part, e.g. "f|2|B|x" gives ASIL
            // "B|x". A blank symbol skips the token without a problem.
            val symbolName = parts[0].trim()
            if (symbolName.isBlank()) return@mapNotNull null
            // A missing or non-numeric index gives -1, which marks a return-value source: "read()"
            // becomes returnValue=true with no parameters, while "read(int*)|0" becomes
            // returnValue=false with parameters [0].
            val paramIdx = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: -1
            // An explicit ASIL part wins over defaultAsil; neither is checked with parseAsil here.
            val asil = parts.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() } ?: defaultAsil
            // Null when the demangled token is not in the module; the point then keeps the token
            // itself as name and is reported as unresolved below.
            val mangledName = resolveMangled(symbolName)
            StigComponentInterfacePoint(
                mode = StigComponentInterfacePointMode.DSL_DECLARATION,
                direction = StigComponentInterfacePointDirection.SOURCE,
                topic = "",
                field = null,
                name = mangledName ?: symbolName,
                demangledName = symbolName,
                returnValue = paramIdx < 0,
                parameters = if (paramIdx >= 0) listOf(paramIdx) else emptyList(),
                asil = asil,
            )
        }

        // Parse sink tokens: "symbol" or "symbol|paramIdx" or "symbol|paramIdx|asil"
        val sinkPoints: List<StigComponentInterfacePoint> = dslSinkTokens.get().mapNotNull { token ->
            val parts = token.split("|", limit = 3)
            val symbolName = parts[0].trim()
            if (symbolName.isBlank()) return@mapNotNull null
            // Sinks use parameter 1 when the index is missing or non-numeric, e.g. "send(Ctx*, Msg
            // const&)" records parameters [1], and a sink is never a return-value point.
            val paramIdx = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 1  // sinks default param 1
            val asil = parts.getOrNull(2)?.trim()?.takeIf { it.isNotBlank() } ?: defaultAsil
            val mangledName = resolveMangled(symbolName)
            StigComponentInterfacePoint(
                mode = StigComponentInterfacePointMode.DSL_DECLARATION,
                direction = StigComponentInterfacePointDirection.SINK,
                topic = "",
                field = null,
                name = mangledName ?: symbolName,
                demangledName = symbolName,
                returnValue = false,
                parameters = listOf(paramIdx),
                asil = asil,
            )
        }

        // Sources come first, then sinks, each in token order; this is also the order written to
        // the output.
        val allPoints = sourcePoints + sinkPoints

        // A point counts as unresolved when no mangled name was found for its token.
        val unresolvedSymbols = allPoints.filter { resolveMangled(it.demangledName.orEmpty()) == null }
        // Every unresolved token is listed in one MissingResource. Each point's demangledName is
        // its symbol token, so this repeats the lookup made while parsing.
        if (unresolvedSymbols.isNotEmpty()) {
            reporter.fail(
                MissingResource(
                    message = "${unresolvedSymbols.size} DSL_DECLARATION symbol token(s) could not be resolved to mangled LLVM names.",
                    severity = ProblemSeverity.CRITICAL,
                    details = unresolvedSymbols.joinToString(", ") { it.demangledName.orEmpty() },
                ),
            )
        }

        // Parse entry point selectors
        val selectors = entryPoints.get().map { it.trim() }.filter { it.isNotBlank() }
        // Checked before resolution so that an empty selector list gets its own message.
        if (selectors.isEmpty()) {
            reporter.fail(
                PreconditionViolated(
                    "DSL_DECLARATION mode requires at least one non-blank entry point selector.",
                    ProblemSeverity.CRITICAL,
                ),
            )
        }

        // DSL mode always uses the class-based resolver; only discovery mode tries harness methods
        // first.
        val preparedForEntryPoints = PreparedInputs(moduleLlFile = moduleLlFile, entryPoints = selectors)
        val resolvedEntryPoints = resolveEntryPoints(preparedForEntryPoints, reporter)

        // Entry points are rechecked against the declared or defined symbols; a failing check()
        // comes back as a PostconditionViolated through runCodeAnalysisCheck.
        runCodeAnalysisCheck(reporter) { validateEntryPointSymbolsAgainstModuleLl(resolvedEntryPoints, moduleLlFile) }

        val outFile = componentInterfacePointsOutFile.get().asFile
        outFile.parentFile.mkdirs()

        val mapper = jacksonObjectMapper().apply {
            // NON_NULL leaves null properties such as field and asil out of the JSON instead of
            // writing null.
            setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        }

        val payload = StigComponentInterfacePointsFile(
            componentName = componentName,
            interfacePoints = allPoints,
            entryPoints = resolvedEntryPoints,
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, payload)

        discoverySymbolsOutFile.orNull?.asFile?.let { discoveryFile ->
            discoveryFile.parentFile.mkdirs()
            // Each LLVM name appears once, sorted, so a source and a sink on the same function
            // give a single entry.
            val symbols = allPoints.map { it.name }.distinct().sorted()
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                discoveryFile,
                StigSymbolSetFile(symbols = symbols),
            )
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "DSL_DECLARATION mode wrote {} interface point(s) ({} sources, {} sinks), {} entry point(s) to {}",
            allPoints.size, sourcePoints.size, sinkPoints.size, resolvedEntryPoints.size, outFile.absolutePath,
        )
        // Integer division to whole milliseconds, then seconds: 1_234_567_890 ns becomes 1234 ms
        // and 1.234 s.
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        stigReporter.lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to (durationMs / 1000.0))
    }

    // ---------------------------------------------------------------------------
    // LLVM_HARNESS_DISCOVERY mode
    // ---------------------------------------------------------------------------

    /**
     * Discovers interface points by scanning the LLVM module.ll for `harness::*`
     * template instantiations.
     *
     * Symbol patterns recognised:
     * ```
     * harness::SourceGroup<…, Topic, …>::name(…)            → Group SOURCE
     * harness::SourceLeaf<…, Topic, FieldTag, …>::name(…)   → Leaf SOURCE
     * harness::SinkGroup<…, Topic, …>::name(…)              → Group SINK
     * harness::SinkLeaf<…, Topic, FieldTag, …>::name(…)     → Leaf SINK
     * ```
     *
     * ASIL values are resolved from [interfacePointsFile] if provided; absent data
     * is accepted silently and ASIL defaults to null.
     *
     * Entry points are identified by scanning for `harness::*` constructor/method
     * symbols in the demangled symbol table; falls back to the standard class-based
     * resolver if no selector matches one.
     */
    private fun runLlvmHarnessDiscoveryMode(startedAt: Long, reporter: GradleStigProblemReporter) {
        val componentName = implementationClassName.get().trim().ifBlank { "component" }
        val depth = analysisDepth.get()

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "LLVM_HARNESS_DISCOVERY mode — depth={}, scanning module.ll for harness::* symbols",
            depth,
        )

        // Same moduleLl validation as DSL mode; discovery then demangles every declared or defined
        // symbol instead of building a reverse map.
        val moduleLlFile = validateModuleLlInput(reporter)
        val llDeclaredSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)

        // Build mangled → demangled map
        val mangledList = llDeclaredSymbols.toList()
        // Maps mangled to demangled names; only symbols present in this map are considered for
        // harness points and entry point candidates below.
        val demangledMap = demangleSymbols(execOperations, mangledList, cxxfiltBinary.get())

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "LLVM_HARNESS_DISCOVERY mode — demangled {} of {} LLVM symbols",
            demangledMap.size, llDeclaredSymbols.size,
        )

        // Find harness::* symbols
        data class HarnessSymbol(
            val demangled: String,
            val mangled: String,
            val kind: String,       // "SourceGroup", "SourceLeaf", "SinkGroup", "SinkLeaf"
            val isGroup: Boolean,
            val isSource: Boolean,
        )

        // Each Triple holds kind, isGroup and isSource; list order decides which kind wins when a
        // demangled name contains more than one prefix.
        val harnessPrefixes = listOf(
            "harness::SourceGroup<" to Triple("SourceGroup", true, true),
            "harness::SourceLeaf<"  to Triple("SourceLeaf", false, true),
            "harness::SinkGroup<"   to Triple("SinkGroup", true, false),
            "harness::SinkLeaf<"    to Triple("SinkLeaf", false, false),
        )

        val harnessSymbols = mutableListOf<HarnessSymbol>()
        // contains is used rather than startsWith, so a prefix anywhere in the name counts,
        // including inside another function's template arguments; break keeps one HarnessSymbol
        // per LLVM symbol.
        for ((mangled, demangled) in demangledMap) {
            for ((prefix, info) in harnessPrefixes) {
                if (demangled.contains(prefix)) {
                    harnessSymbols.add(HarnessSymbol(demangled, mangled, info.first, info.second, info.third))
                    break
                }
            }
        }

        // Collect harness:: methods for entry point candidates (any kind)
        val harnessMethodCandidates = mutableListOf<Pair<String, String>>()  // mangled to demangled
        // Any callable harness:: symbol qualifies, whatever its kind and regardless of the depth
        // filter: it must start with harness:: and contain an argument list.
        for ((mangled, demangled) in demangledMap) {
            if (demangled.startsWith("harness::") && demangled.contains('(')) {
                harnessMethodCandidates.add(mangled to demangled)
            }
        }

        // Apply depth filter
        val filteredSymbols = when (depth) {
            AnalysisDepth.GROUP -> harnessSymbols.filter { it.isGroup }
            AnalysisDepth.LEAF  -> harnessSymbols.filter { !it.isGroup }
            AnalysisDepth.BOTH  -> harnessSymbols
            // error() throws IllegalStateException, ending the task without going through the
            // problem reporter.
            AnalysisDepth.ANY   -> error("AnalysisDepth.ANY is a diagram-path placeholder, not a symbol-selection depth.")
        }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "LLVM_HARNESS_DISCOVERY mode — found {} harness symbols (after depth={} filter: {} kept), {} entry point candidates",
            harnessSymbols.size, depth, filteredSymbols.size, harnessMethodCandidates.size,
        )

        // Load ASIL info from interfacePointsFile if provided
        val annotationFile = validateInterfacePointsInput(reporter)
        // Parsed once: subscribed entries feed source lookups and published entries feed sink
        // lookups.
        val asilData = annotationFile?.let { parseInterfaceAsil(it, ignoreEnumValues.get()) }
        // The key is "topic::field" as written in interface_element, e.g. "Pose::x";
        // parseInterfaceEntries has already kept only the highest ASIL per key, so associateBy
        // sees no duplicates.
        val sourceAsilByTopicField = asilData?.subscribed
            ?.associateBy { "${it.topic}::${it.field}" }
            ?.mapValues { (_, v) -> v.asil }
            ?: emptyMap()
        val sinkAsilByTopicField = asilData?.published
            ?.associateBy { "${it.topic}::${it.field}" }
            ?.mapValues { (_, v) -> v.asil }
            ?: emptyMap()

        // Build ASIL lookup by topic name only (for when field path is unknown)
        val sourceAsilByTopic = asilData?.subscribed
            ?.groupBy { it.topic }
            ?.mapValues { (_, entries) ->
                maxAsil(entries.map { it.asil })
            }
            ?: emptyMap()
        // The topic-level fallback holds the highest parseable ASIL over all fields of a topic,
        // for sources and sinks alike; a topic whose fields all lack a parseable level maps to
        // null.
        val sinkAsilByTopic = asilData?.published
            ?.groupBy { it.topic }
            ?.mapValues { (_, entries) ->
                maxAsil(entries.map { it.asil })
            }
            ?: emptyMap()

        // Parse harness:: symbols into interface points
        val interfacePoints = mutableListOf<StigComponentInterfacePoint>()
        // Failures are collected rather than reported one at a time, so a single failAll lists
        // every bad symbol.
        val parseErrors = mutableListOf<String>()

        for (sym in filteredSymbols) {
            val demangled = sym.demangled

            // Extract the content between the first '<' after the class name and its matching '>'
            val templateStart = run {
                // For "harness::SinkLeaf<A, B, C>::write(...)" the prefix ends at '<', so idx +
                // prefix.length - 1 is that '<'. If the prefix is not found, the first '<' in the
                // name is used.
                val prefix = "harness::${sym.kind}<"
                val idx = demangled.indexOf(prefix)
                if (idx >= 0) idx + prefix.length - 1  // position of '<'
                else demangled.indexOf('<')
            }
            // Returns -1 for an unbalanced '<', which sends the symbol to parseErrors.
            val templateEnd = findMatchingAngleBracket(demangled, templateStart)
            if (templateStart < 0 || templateEnd < 0) {
                parseErrors.add("skipping symbol with unparseable template args: $demangled")
                continue
            }

            // Example: for "harness::SourceLeaf<Foo, ns::Pose, harness::tags::Pose::x>::read()"
            // the raw arguments are "Foo, ns::Pose, harness::tags::Pose::x", with top-level commas
            // at 3 and 13.
            val templateArgsRaw = demangled.substring(templateStart + 1, templateEnd)
            val topLevelCommaPositions = findTopLevelCommaPositions(templateArgsRaw)
            // No top-level comma means a single template argument, so there is no topic argument.
            if (topLevelCommaPositions.isEmpty()) {
                parseErrors.add("expected ≥2 template args (T, Topic, …) but got 1 in: $demangled")
                continue
            }
            val secondArgStart = topLevelCommaPositions[0] + 1
            // The topic is the second argument, from after the first comma up to the second comma
            // or the end. In the example it is "ns::Pose", and its last :: segment "Pose" becomes
            // the topic.
            val secondArgEnd = if (topLevelCommaPositions.size >= 2) topLevelCommaPositions[1] else templateArgsRaw.length
            val topicArgRaw = templateArgsRaw.substring(secondArgStart, secondArgEnd).trim()
            // Topic arg is just a struct name (or fully-qualified ns::name) — take last ::-segment
            val topicName = topicArgRaw.substringAfterLast("::").trim()
            // An empty second argument, or one ending in ::, leaves a blank topic, which is
            // recorded as a parse error.
            if (topicName.isBlank()) {
                parseErrors.add("empty topic name in 2nd template arg of: $demangled")
                continue
            }

            // Extract field path for Leaf kinds (3rd template arg)
            // e.g. "harness::tags::Position::x" → "Position.x"
            val fieldPath: String? = if (!sym.isGroup && topLevelCommaPositions.size >= 2) {
                // Reached only for leaf kinds with at least three arguments; a leaf with two
                // arguments gets a null field below but still becomes a FIELD point.
                val thirdArgStart = topLevelCommaPositions[1] + 1
                // The third argument runs from the second top-level comma to the next top-level
                // comma or the end of the argument list.
                val thirdArgEnd = if (topLevelCommaPositions.size >= 3) topLevelCommaPositions[2] else templateArgsRaw.length
                val thirdArgRaw = templateArgsRaw.substring(thirdArgStart, thirdArgEnd).trim()
                // Strip "harness::tags::" prefix to get the field path segments
                val segments = when {
                    // In the example, "harness::tags::Pose::x" loses its prefix and becomes
                    // "Pose::x", giving the field path "Pose.x".
                    thirdArgRaw.startsWith("harness::tags::") -> thirdArgRaw.removePrefix("harness::tags::")
                    thirdArgRaw.contains("tags::") -> {
                        // Other arguments containing tags:: are cut after its first occurrence; 6
                        // is the length of "tags::".
                        val idx = thirdArgRaw.indexOf("tags::")
                        thirdArgRaw.substring(idx + 6)
                    }
                    else -> thirdArgRaw
                }
                // Remaining "::" separators become dots, e.g. "Position::x" becomes "Position.x".
                // The ASIL key drops a leading topic segment and is then "Position::x".
                segments.replace("::", ".")
            } else null
            // Drops the topic segment for the ASIL key: "Pose.x" with topic Pose gives "x", so the
            // key is "Pose::x". A field path that does not start with the topic stays whole.
            val asilFieldPath = fieldPath?.removePrefix("$topicName.")

            // A field-level ASIL is tried first, then the topic-wide maximum; group points use
            // only the topic level. Sources read subscribed data and sinks read published data.
            val sourceDrivenAsil = if (sym.isSource) {
                if (fieldPath != null) {
                    sourceAsilByTopicField["$topicName::$asilFieldPath"]
                        ?: sourceAsilByTopic[topicName]
                } else {
                    sourceAsilByTopic[topicName]
                }
            } else {
                if (fieldPath != null) {
                    sinkAsilByTopicField["$topicName::$asilFieldPath"]
                        ?: sinkAsilByTopic[topicName]
                } else {
                    sinkAsilByTopic[topicName]
                }
            }

            // Sources are modelled as return values with no parameters and sinks as parameter 0;
            // name is normalised, while demangledName keeps the full harness text.
            interfacePoints.add(
                StigComponentInterfacePoint(
                    mode = if (sym.isGroup) StigComponentInterfacePointMode.TOPIC
                           else StigComponentInterfacePointMode.FIELD,
                    direction = if (sym.isSource) StigComponentInterfacePointDirection.SOURCE
                                else StigComponentInterfacePointDirection.SINK,
                    topic = topicName,
                    field = fieldPath,
                    name = normalizeLlSymbol(sym.mangled),
                    demangledName = demangled,
                    returnValue = sym.isSource,
                    parameters = if (sym.isSource) emptyList() else listOf(0),
                    asil = normalizeAsil(sourceDrivenAsil),
                ),
            )
        }

        // Reported after every symbol has been processed, with each error as its own CRITICAL
        // DataContractViolation.
        if (parseErrors.isNotEmpty()) {
            reporter.failAll(
                parseErrors.map { errorMsg ->
                    DataContractViolation(
                        message = "LLVM_HARNESS_DISCOVERY mode failed to parse a harness symbol template.",
                        severity = ProblemSeverity.CRITICAL,
                        details = errorMsg,
                    )
                },
            )
        }

        // Resolve entry points: detect harness:: methods in module.ll.
        // If a selector matches one, use those directly. Otherwise fall back to class-based resolution.
        val selectors = entryPoints.get().map { it.trim() }.filter { it.isNotBlank() }
        // Same selector requirement as DSL mode, checked before harness matching.
        if (selectors.isEmpty()) {
            reporter.fail(
                PreconditionViolated(
                    "LLVM_HARNESS_DISCOVERY mode requires at least one non-blank entry point selector.",
                    ProblemSeverity.CRITICAL,
                ),
            )
        }

        // Harness methods are tried first; the class-based resolver is used when no selector
        // matches one.
        val resolvedEntryPoints = resolveAutoEntryPoints(selectors, harnessMethodCandidates, moduleLlFile, reporter)

        runCodeAnalysisCheck(reporter) { validateEntryPointSymbolsAgainstModuleLl(resolvedEntryPoints, moduleLlFile) }

        // Checked after entry point resolution and after the depth filter, so a depth that removes
        // every harness symbol also ends here.
        if (interfacePoints.isEmpty()) {
            reporter.fail(
                PostconditionViolated(
                    "LLVM_HARNESS_DISCOVERY mode found no harness::* symbols in module.ll.",
                    ProblemSeverity.CRITICAL,
                    "depth=$depth. Ensure the harness file is compiled into the bitcode module.",
                ),
            )
        }

        // Write output
        val outFile = componentInterfacePointsOutFile.get().asFile
        outFile.parentFile.mkdirs()

        val mapper = jacksonObjectMapper().apply {
            setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        }

        val payload = StigComponentInterfacePointsFile(
            componentName = componentName,
            interfacePoints = interfacePoints,
            entryPoints = resolvedEntryPoints,
        )
        mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, payload)

        discoverySymbolsOutFile.orNull?.asFile?.let { discoveryFile ->
            discoveryFile.parentFile.mkdirs()
            val symbols = interfacePoints.map { it.name }.distinct().sorted()
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                discoveryFile,
                StigSymbolSetFile(symbols = symbols),
            )
        }

        // These counts feed only the log line; the output holds the list itself.
        val sourceCount = interfacePoints.count { it.direction == StigComponentInterfacePointDirection.SOURCE }
        val sinkCount = interfacePoints.count { it.direction == StigComponentInterfacePointDirection.SINK }

        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "LLVM_HARNESS_DISCOVERY mode wrote {} interface point(s) ({} sources, {} sinks), {} entry point(s) to {}",
            interfacePoints.size, sourceCount, sinkCount, resolvedEntryPoints.size, outFile.absolutePath,
        )
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        stigReporter.lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to (durationMs / 1000.0))
    }

    /**
     * Returns harness-method entry points when at least one selector matches a candidate;
     * otherwise it logs and hands the same selectors to resolveEntryPoints.
     */
    private fun resolveAutoEntryPoints(
        selectors: List<String>,
        entryPointCandidates: List<Pair<String, String>>,
        moduleLlFile: File,
        reporter: StigProblemReporter,
    ): List<StigComponentEntryPoint> {
        // With no harness candidates, harness matching is skipped entirely.
        if (entryPointCandidates.isNotEmpty()) {
            // Match selectors against harness:: methods
            val matchedEntryPoints = selectors.mapNotNull { selector ->
                val normalized = selector.removePrefix("::").removeSuffix(" const").trim()
                // Both sides drop a leading :: and a trailing " const". selectorName is the last
                // :: segment before '(': "::harness::X<T>::step(int) const" gives normalized
                // "harness::X<T>::step(int)" and the name "step".
                val selectorName = normalized.substringAfterLast("::").substringBefore("(").trim()
                // Try exact match on demangled symbol
                val exactMatch = entryPointCandidates.firstOrNull { (_, demangled) ->
                    val demNorm = demangled.removePrefix("::").removeSuffix(" const").trim()
                    // Substring matching is tried only after the leaf-name match.
                    demNorm == normalized
                }
                // Try leaf method name match
                val nameMatch = exactMatch ?: entryPointCandidates.firstOrNull { (_, demangled) ->
                    val demNorm = demangled.removePrefix("::").removeSuffix(" const").trim()
                    // The second attempt compares leaf names in the same way, and a third accepts
                    // any candidate whose normalised name contains the selector. The first
                    // candidate in map order wins, so several methods named step yield one entry
                    // point and no ambiguity report.
                    val demLeaf = demNorm.substringAfterLast("::").substringBefore("(").trim()
                    selectorName.isNotBlank() && demLeaf == selectorName
                } ?: entryPointCandidates.firstOrNull { (_, demangled) ->
                    demangled.removePrefix("::").removeSuffix(" const").trim().contains(normalized)
                }

                // A selector that matches nothing is dropped here; the fallback happens only when
                // every selector misses.
                nameMatch?.let { (mangled, demangled) ->
                    StigComponentEntryPoint(
                        name = normalizeLlSymbol(mangled),
                        demangledName = demangled.trim(),
                    )
                }
            }

            if (matchedEntryPoints.isNotEmpty()) {
                // Two selectors that land on the same symbol yield one entry point.
                return matchedEntryPoints.distinctBy(::entryPointKey)
            }
        }
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "LLVM_HARNESS_DISCOVERY mode — no qualified harness match for selectors {}, falling back to class-based entry point resolution",
            selectors,
        )
        val preparedForEntryPoints = PreparedInputs(moduleLlFile = moduleLlFile, entryPoints = selectors)
        return resolveEntryPoints(preparedForEntryPoints, reporter)
    }

    // ---------------------------------------------------------------------------
    // harness:: helpers
    // ---------------------------------------------------------------------------

    /** Returns the index of the `>` that closes the template argument list starting at [startIndex], or -1. */
    private fun findMatchingAngleBracket(text: String, startIndex: Int): Int {
        // An index out of range or not on '<' returns -1, which the caller treats as unparseable.
        if (startIndex < 0 || startIndex >= text.length || text[startIndex] != '<') return -1
        var depth = 0
        // Counts nesting: "A<B<C>,D>" from index 1 reaches depth 2 at 3, drops back to 1 at 5 and
        // returns 8.
        for (i in startIndex until text.length) {
            when (text[i]) {
                '<' -> depth++
                '>' -> {
                    depth--
                    if (depth == 0) return i
                }
            }
        }
        // Reached when the text ends before depth returns to zero.
        return -1
    }

    /** Returns positions of top-level commas within [templateArgs] (not nested inside `<>`). */
    private fun findTopLevelCommaPositions(templateArgs: String): List<Int> {
        // Example: "Foo, Bar<X,Y>, Baz" gives [3, 13]; the comma at 10 sits at depth 1 and is
        // skipped.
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
     * Built from the task's own properties; problemsFile.get() needs the output location to be
     * set.
     */
    private fun newProblemReporter(): GradleStigProblemReporter = GradleStigProblemReporter(
        projectPath = projectPath.get(),
        taskName = name,
        logger = logger,
        problemsFile = problemsFile.get().asFile,
        failAt = failAt.orNull,
        stigReporter = stigReporter,
    )

    /**
     * Three checks in order: the property is configured, it names an existing regular file, and
     * that file is non-empty.
     */
    private fun validateModuleLlInput(reporter: StigProblemReporter): File {
        val file = moduleLl.orNull?.asFile
        if (file == null) {
            reporter.fail(
                PreconditionViolated(
                    "moduleLl must be configured.",
                    ProblemSeverity.CRITICAL,
                ),
            )
        }
        if (!file.exists() || !file.isFile) {
            reporter.fail(
                MissingResource(
                    message = "moduleLl does not point to an existing file.",
                    severity = ProblemSeverity.CRITICAL,
                    details = file.absolutePath,
                ),
            )
        }
        if (file.length() == 0L) {
            reporter.fail(
                DataContractViolation(
                    message = "moduleLl is empty.",
                    details = file.absolutePath,
                ),
            )
        }
        return file
    }

    private fun validateInterfacePointsInput(reporter: StigProblemReporter): File? {
        // Unset returns null without a problem, which means no ASIL data; a file that is set but
        // missing or empty is reported.
        val file = interfacePointsFile.orNull?.asFile ?: return null
        if (!file.exists() || !file.isFile) {
            reporter.fail(
                MissingResource(
                    message = "interfacePointsFile does not point to an existing file.",
                    severity = ProblemSeverity.CRITICAL,
                    details = file.absolutePath,
                ),
            )
        }
        if (file.length() == 0L) {
            reporter.fail(
                DataContractViolation(
                    message = "interfacePointsFile is empty.",
                    details = file.absolutePath,
                ),
            )
        }
        return file
    }

    /**
     * Inline, so the lambda runs in place. Any Throwable from block, including the
     * IllegalStateException from check(), becomes a CRITICAL PostconditionViolated with the
     * original as its cause; details fall back from the message to the class name and then to
     * "unknown error".
     */
    private inline fun runCodeAnalysisCheck(reporter: StigProblemReporter, block: () -> Unit) {
        try {
            block()
        } catch (ex: Throwable) {
            reporter.fail(
                PostconditionViolated(
                    message = "Code-analysis check failed.",
                    severity = ProblemSeverity.CRITICAL,
                    details = ex.message ?: ex::class.simpleName ?: "unknown error",
                    cause = ex,
                ),
            )
        }
    }

    /**
     * The key is normalizeLlSymbol(name), a bar, then the trimmed demangled name, or nothing when
     * that name is null.
     */
    private fun entryPointKey(entryPoint: StigComponentEntryPoint): String = "${normalizeLlSymbol(entryPoint.name)}|${entryPoint.demangledName?.trim().orEmpty()}"

    /**
     * Reloads declared or defined symbols, so an entry point that is only declared in the module
     * passes. Blank names are ignored and duplicates count once.
     */
    private fun validateEntryPointSymbolsAgainstModuleLl(entryPoints: List<StigComponentEntryPoint>, moduleLlFile: File) {
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        val missingSymbols = entryPoints
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() && it !in availableSymbols }
        check(missingSymbols.isEmpty()) {
            "stigAnalysisP5DeriveInterfacePoints postcondition failed: ${missingSymbols.size} entry point symbol(s) are missing in module.ll: ${missingSymbols.joinToString(", ")}"
        }
    }

    private fun resolveEntryPoints(prepared: PreparedInputs, reporter: StigProblemReporter): List<StigComponentEntryPoint> {
        // Only define lines count here, so a declared-only function can never become a class-based
        // entry point; loadLlDefinedSymbols itself throws when the module defines none.
        val llSymbols = loadLlDefinedSymbols(prepared.moduleLlFile).map(::normalizeLlSymbol).distinct()
        if (llSymbols.isEmpty()) {
            reporter.fail(
                DataContractViolation(
                    message = "No LLVM function symbols found while resolving entry points.",
                    details = prepared.moduleLlFile.absolutePath,
                ),
            )
        }
        // Demangles the normalised names; symbols missing from the result are skipped when
        // allMethods is built.
        val demangledBySymbol = demangleSymbols(execOperations, llSymbols, cxxfiltBinary.get())
        if (demangledBySymbol.isEmpty()) {
            reporter.fail(
                DataContractViolation(
                    message = "configured LLVM demangler produced no demangled symbols while resolving entry points from selectors.",
                    details = "symbols=${llSymbols.size}",
                ),
            )
        }
        val className = implementationClassName.get().trim()
        val namespaces = parseQualifiedNameList(implementationNamespace.get())
        // Example: namespaces "a::b, c" with class Foo give the prefixes "a::b::Foo::" and
        // "c::Foo::".
        val classPrefixes: List<String> = namespaces.map { namespace -> "$namespace::$className::" }
        val allMethods: List<Pair<String, String>> = llSymbols.mapNotNull { symbol ->
            val demangled = demangledBySymbol[symbol] ?: return@mapNotNull null
            symbol to demangled
        }
        val methodsInClass: List<Pair<String, String>> =
            allMethods.filter { (_, demangled) -> classPrefixes.any { prefix -> demangled.startsWith(prefix) } }

        val resolved = linkedSetOf<String>()
        val unresolved = mutableListOf<String>()
        val ambiguous = mutableListOf<String>()

        // For each selector exactly one candidate resolves it; zero leaves it unresolved, and more
        // than one makes it ambiguous, with up to five names shown.
        prepared.entryPoints.forEach { selector ->
            val classMethodMatches = methodsInClass.filter { (_, demangled) ->
                entryPointSelectorMatches(
                    selector = selector,
                    demangledName = demangled,
                    classPrefixes = classPrefixes,
                )
            }
            val candidates: List<Pair<String, String>> = when {
                // Class matches take precedence, so a qualified selector that names a class method
                // never searches the other functions.
                !classMethodMatches.isEmpty() -> classMethodMatches
                isQualifiedEntryPointSelector(selector) -> allMethods.filter { (_, demangled) ->
                    entryPointSelectorMatchesQualified(
                        selector = selector,
                        demangledName = demangled,
                    )
                }
                else -> emptyList()
            }

            if (candidates.isEmpty()) {
                unresolved += selector
                return@forEach
            }
            if (candidates.size > 1) {
                val sample = candidates.take(5).joinToString(", ") { it.second }
                ambiguous += "$selector -> [$sample]"
                return@forEach
            }
            // The linked set keeps selector order and drops repeats when two selectors resolve to
            // the same symbol.
            resolved += candidates.single().first
        }

        // All unresolved and ambiguous selectors go into one problem, e.g. "unresolved=foo |
        // ambiguous=bar -> [x, y]".
        if (unresolved.isNotEmpty() || ambiguous.isNotEmpty()) {
            val details = listOf(
                if (unresolved.isEmpty()) "" else "unresolved=${unresolved.joinToString(", ")}",
                if (ambiguous.isEmpty()) "" else "ambiguous=${ambiguous.joinToString(" ; ")}",
            )
                .filter { it.isNotBlank() }
                .joinToString(" | ")
            reporter.fail(
                MissingResource(
                    message = "Failed to resolve configured entry point selector(s).",
                    severity = ProblemSeverity.CRITICAL,
                    details = details,
                ),
            )
        }

        // A blank demangled name is stored as null, which the NON_NULL output then leaves out.
        val entryPoints = resolved.map { symbol ->
            StigComponentEntryPoint(
                name = symbol,
                demangledName = demangledBySymbol[symbol]?.trim()?.takeIf { it.isNotBlank() },
            )
        }
        if (entryPoints.isEmpty()) {
            // Reached when no selector resolved, e.g. with an empty selector list.
            reporter.fail(PostconditionViolated("No entry points resolved from selectors."))
        }
        return entryPoints
    }

    /**
     * Any :: makes a selector qualified, which allows the search over all functions.
     */
    private fun isQualifiedEntryPointSelector(selector: String): Boolean = selector.contains("::")

    private fun entryPointSelectorMatches(selector: String, demangledName: String, classPrefixes: List<String>): Boolean {
        val normalizedDemangled = demangledName.removeSuffix(" const").trim()
        // Takes the first prefix the name starts with; names outside every class prefix never
        // match.
        val classPrefix = classPrefixes.firstOrNull { prefix -> normalizedDemangled.startsWith(prefix) } ?: return false
        val tailWithSignature = normalizedDemangled.removePrefix(classPrefix)
        // A tail with a further :: belongs to a nested scope, not to a direct method of the class.
        if (tailWithSignature.contains("::")) return false // nested callable/lambda
        val methodName = tailWithSignature.substringBefore("(").trim()
        val normalizedSelector = selector.removeSuffix(" const").trim()
        // With prefix "ns::Foo::" and demangled "ns::Foo::step(int)" the tail is "step(int)" and
        // the method "step". The selectors "step", "step(int)", "ns::Foo::step" and
        // "ns::Foo::step(int)" match, but "step()" does not because the tail does not end with
        // "()". Overloads of step all match "step", which the caller reports as ambiguous.
        return normalizedSelector.isNotBlank() && (
            normalizedSelector == normalizedDemangled ||
                normalizedSelector == classPrefix + tailWithSignature ||
                normalizedSelector == classPrefix + methodName ||
                normalizedSelector == tailWithSignature ||
                normalizedSelector == methodName ||
                (normalizedSelector == "$methodName()" && tailWithSignature.endsWith("()"))
            )
    }

    /**
     * Splits on whitespace, commas and semicolons and trims :: at both ends, so "::a::b::; c"
     * gives ["a::b", "c"].
     */
    private fun parseQualifiedNameList(raw: String): List<String> = raw.split(Regex("[\\s,;\\r\\n]+"))
        .map { it.trim().removePrefix("::").removeSuffix("::") }
        .filter { it.isNotBlank() }
        .distinct()

    private fun entryPointSelectorMatchesQualified(
        selector: String,
        demangledName: String,
    ): Boolean {
        val normalizedDemangled = demangledName.removePrefix("::").removeSuffix(" const").trim()
        val normalizedSelector = selector.removePrefix("::").removeSuffix(" const").trim()
        if (normalizedSelector.isBlank() || normalizedDemangled.isBlank()) return false
        // Names containing ::$_ are refused, whatever the selector.
        if (normalizedDemangled.contains("::\$_")) return false // reject lambda/nested callable leakage

        val demangledWithoutSignature = normalizedDemangled.substringBefore("(").trim()
        val selectorWithoutSignature = normalizedSelector.substringBefore("(").trim()

        // Compares with and without the argument list in four combinations, so "ns::Foo::step"
        // matches "ns::Foo::step(int)" and also every other overload of step.
        return normalizedSelector == normalizedDemangled ||
            normalizedSelector == demangledWithoutSignature ||
            selectorWithoutSignature == normalizedDemangled ||
            selectorWithoutSignature == demangledWithoutSignature
    }

    /**
     * Reads a JSON file into a tree, converting any Jackson parse failure into a
     * human-readable [InvalidUserDataException] that names the file and the offending
     * location/cause, instead of surfacing a raw, context-less Jackson error.
     */
    private fun readJsonTreeOrFail(
        file: File,
        what: String,
    ): JsonNode = try {
        jacksonObjectMapper().readTree(file)!!
    } catch (e: JsonProcessingException) {
        // Jackson line numbers start at 1; a non-positive line means no usable location, so
        // neither a position nor an excerpt is added.
        val location = e.location
        val where = if (location != null && location.lineNr > 0) {
            " (line ${location.lineNr}, column ${location.columnNr})"
        } else {
            ""
        }
        val lineExcerpt = if (location != null && location.lineNr > 0) {
            // Rereading the file for the excerpt is wrapped in runCatching, so an I/O error there
            // cannot replace the JSON error being reported.
            runCatching { file.readLines().getOrNull(location.lineNr - 1) }
                .getOrNull()
                ?.let { "\n  offending line: ${it.trim()}" }
                .orEmpty()
        } else {
            ""
        }
        // The InvalidUserDataException keeps the Jackson exception as its cause.
        throw InvalidUserDataException(
            "Malformed JSON in $what$where:\n" +
                "  file:  ${file.absolutePath}\n" +
                "  cause: ${e.originalMessage}" +
                lineExcerpt +
                "\n  hint:  the file must be a single well-formed JSON document — " +
                "check for a truncated, duplicated, or concatenated block (e.g. two documents " +
                "merged into one) at the location above.",
            e,
        )
    }

    /**
     * Subscribed entries take their level from the Required_ASIL key and published entries from
     * the Actual_ASIL key.
     */
    private fun parseInterfaceAsil(interfaceAsilFile: File, ignoreEnumValues: Boolean): InterfaceAsil {
        val root = readJsonTreeOrFail(interfaceAsilFile, "interface ASIL annotation file (interfacePointsFile)")
        val subscribed = parseInterfaceEntries(root.path("subscribed"), "Required_ASIL(QM,A,B,C,D)", ignoreEnumValues)
        val published = parseInterfaceEntries(root.path("published"), "Actual_ASIL(QM,A,B,C,D)", ignoreEnumValues)
        return InterfaceAsil(subscribed = subscribed, published = published)
    }

    private fun parseInterfaceEntries(node: JsonNode, asilKey: String, ignoreEnumValues: Boolean): List<InterfaceField> {
        // path() returns a missing node for an absent key, which is not an array, so an absent or
        // non-array section yields an empty list.
        if (!node.isArray) return emptyList()
        // Entries for the same topic::field collapse into the one with the highest ASIL. On equal
        // rank the earlier entry stays, because the candidate must compare strictly greater.
        return buildList {
            node.forEach { item ->
                val interfaceElement = item.path("interface_element").asText("").trim()
                if (interfaceElement.isBlank()) return@forEach
                // interface_element is split at the first ::, so "Pose::pos.x" gives topic "Pose"
                // and field "pos.x". Entries without :: or with a blank side are skipped.
                val topic = interfaceElement.substringBefore("::").trim()
                if (topic.isBlank()) return@forEach
                val field = interfaceElement.substringAfter("::", "").trim()
                if (field.isBlank()) return@forEach
                if (ignoreEnumValues && isEnumValueField(field)) return@forEach
                // An unparseable or empty level becomes null, but the entry is kept; in the reduce
                // it loses to any parseable level.
                val asil = normalizeAsil(item.path(asilKey).asText("").trim())
                add(InterfaceField(topic = topic, field = field, asil = asil))
            }
        }
            .groupBy { entry -> "${entry.topic}::${entry.field}" }
            .values
            .map { sameInterfaceEntries ->
                sameInterfaceEntries.reduce { acc, candidate ->
                    if (compareAsil(candidate.asil, acc.asil) > 0) candidate else acc
                }
            }
    }

    /**
     * Example: "mode.kActive" and "kMax" count as enum values, but "pos.kind" does not because 'i'
     * is lowercase.
     */
    private fun isEnumValueField(field: String): Boolean {
        val leaf = field.substringAfterLast('.').trim()
        return leaf.matches(Regex("k[A-Z0-9_].*"))
    }

    /**
     * Null or unparseable levels rank -1, below every parsed level.
     */
    private fun compareAsil(left: String?, right: String?): Int {
        val leftRank = parseAsil(left)?.value ?: -1
        val rightRank = parseAsil(right)?.value ?: -1
        return leftRank.compareTo(rightRank)
    }

    /**
     * Returns the name of the parsed level, or null when parseAsil gives null, so discovery output
     * and annotation keys share one spelling.
     */
    private fun normalizeAsil(raw: String?): String? = parseAsil(raw)?.name

    /**
     * Ignores unparseable values and returns the greatest by natural order; null when the list is
     * empty or nothing parses.
     */
    private fun maxAsil(values: List<String?>): String? = values.mapNotNull(::parseAsil)
        .maxOrNull()
        ?.name

    /**
     * Keeps first-seen order and stores duplicates once; throws GradleException instead of
     * reporting a problem when the module defines no function.
     */
    private fun loadLlDefinedSymbols(moduleLlFile: File): Set<String> {
        val symbols = linkedSetOf<String>()
        moduleLlFile.forEachLine { line ->
            extractDefineSymbol(line)?.let(symbols::add)
        }
        if (symbols.isEmpty()) {
            throw GradleException("No LLVM function definitions found in ${moduleLlFile.absolutePath}")
        }
        return symbols
    }

    private fun extractDefineSymbol(line: String): String? {
        val match = llDefineSymbolRegex.find(line) ?: return null
        return match.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * One parsed annotation entry: topic before the first ::, field after it, and an ASIL that is
     * normalised or null.
     */
    private data class InterfaceField(val topic: String, val field: String, val asil: String?)
    private data class InterfaceAsil(val subscribed: List<InterfaceField>, val published: List<InterfaceField>)
    /**
     * Bundles the module file and selectors passed to resolveEntryPoints.
     */
    private data class PreparedInputs(val moduleLlFile: File, val entryPoints: List<String>)

    companion object {
        /**
         * Anchored at line start after optional spaces; the group captures the characters after @
         * up to a space or '(' and must be followed by '('.
         */
        private val llDefineSymbolRegex = Regex("^\\s*define\\b.*@([^ (]+)\\(")
    }
}
