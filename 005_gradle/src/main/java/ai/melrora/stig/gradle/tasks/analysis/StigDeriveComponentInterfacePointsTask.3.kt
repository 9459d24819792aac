package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.problems.ProblemSeverity

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    // ── LLVM Harness Discovery Mode ──────────────────────────────────────────

    /**
     * LLVM harness discovery mode: extract interface points directly from `harness::*`
     * symbols found in the LLVM bitcode module. ASIL values are taken from the optional
     * interface file; group points use the max ASIL of the fields in their topic.
     */
    private fun runLlvmHarnessDiscoveryMode(startedAt: Long, reporter: GradleStigProblemReporter) {
        // ── LLVM symbol discovery: scan module.ll for harness::* symbols ────
        val component = implementationClassName.get().trim().ifBlank { "component" }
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

        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: LLVM_HARNESS_DISCOVERY mode — demangled {} of {} LLVM symbols",
            demangled.size, llSymbols.size
        )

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
        val harnessSymbols = mutableListOf<HarnessSymbol>()
        val entryPointCandidates = mutableListOf<Pair<String, String>>() // mangled → demangled

        // Each symbol is classified by the first pattern in list order that it contains. The break
        // stops one symbol from producing several harness entries.
        for ((mangled, dem) in demangled) {
            for ((symPattern, classification) in harnessSymbolPatterns) {
                if (dem.contains(symPattern)) {
                    val (family, isGroupHarness, isSource) = classification
                    harnessSymbols.add(HarnessSymbol(dem, mangled, family, isGroupHarness, isSource))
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
            // ANY is rejected here, so the task fails outright instead of selecting symbols.
            AnalysisDepth.ANY   -> error("AnalysisDepth.ANY is a diagram-path placeholder, not a symbol-selection depth.")
        }
        logger.lifecycle(
            "stigAnalyzeP5DeriveInterfacePoints: LLVM_HARNESS_DISCOVERY mode — found {} harness " +
                "symbols (after depth={} filter: {} kept), {} entry point candidates",
            harnessSymbols.size, depth, filteredSymbols.size, entryPointCandidates.size
        )

        // ── Load ASIL map from interface-file (optional) ────────────────────
        val interfacePointsPath = validateInterfacePointsInput(reporter)
        // Without an interface file, every ASIL map below is empty and each point's ASIL goes to
        // normalizeAsil as null.
        val interfaceDef = interfacePointsPath?.let { parseInterfaceAsil(it, ignoreEnumValues.get()) }

        // Build ASIL lookup: "topic::field" → asil, "topic" → asil (group-level max)
        val sourceAsilByField: Map<String, String> = interfaceDef?.subscribed
            ?.associateBy { "${it.topic}::${it.field}" }
            ?.mapValues { it.value.asil }
            ?: emptyMap()
        val sinkAsilByField: Map<String, String> = interfaceDef?.published
            ?.associateBy { "${it.topic}::${it.field}" }
            ?.mapValues { it.value.asil }
            ?: emptyMap()
        // For groups: max ASIL across all fields in the topic
        val sourceAsilByTopic: Map<String, String> = interfaceDef?.subscribed
            ?.groupBy { it.topic }
            ?.mapValues { (_, fields) -> maxAsil(fields.map { it.asil }) }
            ?: emptyMap()
        val sinkAsilByTopic: Map<String, String> = interfaceDef?.published
            ?.groupBy { it.topic }
            ?.mapValues { (_, fields) -> maxAsil(fields.map { it.asil }) }
            ?: emptyMap()

        // ── Build ComponentInterfacePoints from filtered harness symbols ────
        val interfacePoints = mutableListOf<StigComponentInterfacePoint>()
        val parseErrors = mutableListOf<String>()

        for (sym in filteredSymbols) {
            // Extract template args between <...>
            // Use the sym.demangled pattern to find the correct '<' for this specific symbol
            val symPattern = "harness::${sym.family}<"
            val startIdx = sym.demangled.indexOf(symPattern)
                .let { idx -> if (idx >= 0) idx + symPattern.length - 1 else sym.demangled.indexOf('<') }
            val endIdx = findMatchingAngleBracket(sym.demangled, startIdx)
            // A negative index on either side means the template argument list can't be isolated.
            // The symbol is recorded as a parse error and yields no interface point.
            if (startIdx < 0 || endIdx < 0) {
                parseErrors += "skipping symbol with unparseable template args: ${sym.demangled}"
                continue
            }
            val templateArgs = sym.demangled.substring(startIdx + 1, endIdx)
            // Only commas outside nested <...> count, so template types with their own commas stay
            // within one argument.
            val commaPositions = findTopLevelCommaPositions(templateArgs)
            if (commaPositions.isEmpty()) {
                parseErrors += "expected ≥2 template args (T, Topic, …) but got 1 in: ${sym.demangled}"
                continue
            }
            val field1Start = commaPositions[0] + 1
            val field1End = if (commaPositions.size >= 2) commaPositions[1] else templateArgs.length
            // The topic is the 2nd template argument, and it runs to the end when there are only
            // two. For example, "T, ns::Topic, harness::tags::speed" gives "ns::Topic", which
            // becomes "Topic" on the next line.
            val topicFqn = templateArgs.substring(field1Start, field1End).trim()
            val topicName = topicFqn.substringAfterLast("::").trim()
            if (topicName.isBlank()) {
                parseErrors += "empty topic name in 2nd template arg of: ${sym.demangled}"
                continue
            }

            // Extract field name from 3rd template arg for leaf points.
            // For Leaf types: 3rd arg is harness::tags::<Name> or a struct tag.
            var fieldName: String? = null
            // A leaf with only two template arguments keeps a null fieldName. It still gets FIELD
            // mode and uses the topic-level ASIL.
            if (!sym.isGroupHarness && commaPositions.size >= 2) {
                val field2Start = commaPositions[1] + 1
                // Takes everything after the 2nd top-level comma, so any 4th or later argument
                // becomes part of the raw field text.
                val raw = templateArgs.substring(field2Start).trim()
                val fieldName0 = when {
                    raw.startsWith("harness::tags::") -> raw.removePrefix("harness::tags::")
                    "tags::" in raw -> raw.substring(raw.indexOf("tags::") + "tags::".length)
                    else -> raw
                }
                // Nested names become dotted, for example "tags::pose::x" → "pose.x". The lookup
                // key "$topicName::$fieldName" must therefore match an interface-file field
                // written with dots.
                fieldName = fieldName0.replace("::", ".")
            }

            // ASIL from interface definition — match by topic and field, falling back to the topic maximum
            val asil = if (sym.isSource) {
                if (fieldName != null) {
                    // An exact field match wins; otherwise the topic maximum applies. If the topic
                    // is unknown, the result is null.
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

        // Parse errors from all symbols are collected first and reported together, so a run lists
        // every bad symbol, not just the first.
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
        // Selectors are trimmed and blanks dropped before this check, so a list holding only
        // whitespace counts as empty.
        if (selectors.isEmpty()) {
            reporter.fail(PreconditionViolated(
                "LLVM_HARNESS_DISCOVERY mode requires at least one non-blank entry point selector.",
                ProblemSeverity.CRITICAL
            ))
        }

        val resolvedEntryPoints = resolveAutoEntryPoints(
            selectors, entryPointCandidates, moduleLlPath, reporter
        )

        // ── Entry point symbol validation ────────────────────────────────────
        // Verify every resolved entry point symbol appears in module.ll.
        try {
            validateEntryPointSymbolsAgainstModuleLl(
                resolvedEntryPoints,
                moduleLlPath
            )
        } catch (ex: Throwable) {
            // Falls back to the exception's class name, then to a fixed text, so the reported
            // details are never null.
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
        // NON_NULL leaves null properties, such as the missing field name of topic points, out of
        // the JSON instead of writing them as null.
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        objectMapper.writerWithDefaultPrettyPrinter()
            .writeValue(outFile, StigComponentInterfacePointsFile(
                component,
                interfacePoints,
                resolvedEntryPoints
            ))

        // ── Write discovery-symbols ───────────
        val dsPath = discoverySymbolsOutFile.orNull?.asFile
        if (dsPath != null) {
            dsPath.parentFile.mkdirs()
            // Names are deduplicated and sorted, so the file depends only on the set of names and
            // not on discovery order. This keeps output stable for a cacheable task.
            val syms = interfacePoints.map { it.name }.distinct().sorted()
            objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(dsPath, StigSymbolSetFile(syms))
        }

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
        // Converts nanoseconds to milliseconds, and the next line converts to seconds. For
        // example, 2_500_000_000 ns → 2500 ms → 2.5 s.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigAnalyzeP5DeriveInterfacePoints: done ({} s)", elapsedMs / 1000.0)
    }
}
