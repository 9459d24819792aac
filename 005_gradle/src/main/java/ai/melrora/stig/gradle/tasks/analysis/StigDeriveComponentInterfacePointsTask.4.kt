package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.model.StigComponentEntryPoint
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.MissingResource
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.PreconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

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
                // Strips a leading "::" and a trailing " const", so "::ns::Foo::run() const"
                // becomes "ns::Foo::run()", and its bare name below becomes "run".
                val selectorNorm = selector.removePrefix("::").removeSuffix(" const").trim()
                val selectorName = selectorNorm
                    .substringAfterLast("::")
                    .substringBefore("(")
                    .trim()

                val exactMatch = entryPointCandidates.firstOrNull { (_, demangled) ->
                    val demangledNorm = demangled.removePrefix("::").removeSuffix(" const").trim()

                    // The "exact" pass also accepts a substring hit, so "Foo::run" matches
                    // "ns::Foo::run(int)". The first candidate in list order wins, so candidate
                    // order decides ties.
                    demangledNorm == selectorNorm ||
                        demangledNorm.contains(selectorNorm)
                }
                // Otherwise fall back to matching the unqualified function name
                val match = exactMatch ?: entryPointCandidates.firstOrNull { (_, demangled) ->
                    val demangledNorm = demangled.removePrefix("::").removeSuffix(" const").trim()
                    val demangledName = demangledNorm
                        .substringAfterLast("::")
                        .substringBefore("(")
                        .trim()

                    // A selector ending in "::" yields a blank name. This guard keeps it from
                    // matching candidates whose bare name is also blank.
                    selectorName.isNotBlank() && demangledName == selectorName
                }
                if (match != null) {
                    matched += StigComponentEntryPoint(
                        name = normalizeLlSymbol(match.first),
                        demangledName = match.second.trim(),
                    )
                }
            }

            // If no selector matched, or there were no candidates, control falls through to
            // class-based resolution.
            if (matched.isNotEmpty()) {
                // Several selectors can resolve to the same candidate, so duplicates are dropped
                // by mangled plus demangled key, keeping the first.
                return matched.distinctBy { entryPointKey(it) }
            }
        }

        // Fallback: class-based resolution
        logger.lifecycle("stigAnalyzeP5DeriveInterfacePoints: LLVM_HARNESS_DISCOVERY mode — no qualified harness match for selectors {}, falling back to class-based entry point resolution", selectors)

        // Built only to reuse resolveEntryPoints. Topics are null and interface data is empty
        // here.
        val preparedForEntryPoints = PreparedInputs(
            moduleLlFile = moduleLlFile,
            topics = null,
            interfaceData = InterfaceAsil(subscribed = emptyList(), published = emptyList()),
            selectors = selectors,
        )
        return resolveEntryPoints(preparedForEntryPoints, reporter)
    }

    /**
     * Finds the matching closing '>' for an opening '<' at the given index.
     * Handles nested template brackets.
     */
    private fun findMatchingAngleBracket(text: String, startIndex: Int): Int {
        if (startIndex < 0 || startIndex >= text.length || text[startIndex] != '<') return -1

        // Depth becomes 1 on the opening '<', and the index where it drops back to 0 is returned.
        // For "A<B<C>>" from index 1 this returns 6. Unbalanced input returns -1.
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
        val positions = mutableListOf<Int>()
        // Only commas at depth 0 count. For "int, std::pair<a,b>, c" this returns [3, 19], and the
        // comma at 16 is skipped.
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

    private fun validatePreconditions(): PreparedInputs {
        // The mode is checked before any file is read, so an unsupported mode fails before input
        // errors are reported.
        validateModePreconditions()

        val reporter = newProblemReporter()
        val moduleLlFile = validateModuleLlInput(reporter)
        val interfaceFile = validateInterfacePointsInput(reporter)
        // Null when interfacePointsFile is not configured.
        val interfaceData = interfaceFile?.let { parseInterfaceAsil(it, ignoreEnumValues.get()) }

        val mode = interfacePointMode.get()
        // DSL_DECLARATION requires a non-empty topics file with both subscribers and publishers.
        // The other mode treats topics as optional.
        val topics = if (mode == InterfacePointMode.DSL_DECLARATION) {
            val topicsSource = validateTopicsInput()
            val parsed = parsePortsTopics(topicsSource)
            validateTopicsContent(parsed, topicsSource)
            parsed
        } else {
            // In LLVM_HARNESS_DISCOVERY mode, topics are optional and used only if present.
            val optionalTopicsFile = topicsFile.orNull?.asFile
            // A missing or non-regular optional topics file is ignored without a report and leaves
            // topics null.
            if (optionalTopicsFile != null && optionalTopicsFile.exists() && optionalTopicsFile.isFile) {
                parsePortsTopics(optionalTopicsFile)
            } else {
                null
            }
        }

        // Selectors are trimmed and blanks are dropped, and at least one must remain.
        val selectors = entryPoints.get()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        require(selectors.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: entryPoints must contain at least one non-blank selector"
        }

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
            selectors = selectors,
        )
    }

    private fun validateModePreconditions() {
        val mode = interfacePointMode.get()
        require(
            mode == InterfacePointMode.LLVM_HARNESS_DISCOVERY ||
                mode == InterfacePointMode.DSL_DECLARATION,
        ) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: interfacePointMode must be LLVM_HARNESS_DISCOVERY or DSL_DECLARATION (got $mode)"
        }
    }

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
                    file = file.absolutePath,
                )
            )
        }
        // An empty file has length 0, so this rejects it even though it exists.
        if (file.length() <= 0L) {
            reporter.fail(
                DataContractViolation(
                    message = "moduleLl is empty.",
                    file = file.absolutePath,
                )
            )
        }
        return file
    }

    private fun validateInterfacePointsInput(reporter: StigProblemReporter): File? {
        // Optional input, but once configured it must exist and be non-empty.
        val file = interfacePointsFile.orNull?.asFile ?: return null
        if (!file.exists() || !file.isFile) {
            reporter.fail(
                MissingResource(
                    message = "interfacePointsFile does not point to an existing file.",
                    severity = ProblemSeverity.CRITICAL,
                    file = file.absolutePath,
                )
            )
        }
        if (file.length() <= 0L) {
            reporter.fail(
                DataContractViolation(
                    message = "interfacePointsFile is empty.",
                    file = file.absolutePath,
                )
            )
        }
        return file
    }

    private fun validateTopicsInput(): File {
        // Unlike moduleLl, topics errors are thrown as IllegalArgumentException and do not go
        // through the reporter.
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

    private fun validateTopicsContent(topics: PortsTopics, topicsSource: File) {
        require(topics.subscribers.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: topicsFile contains no subscriber topics (expected AddSubscriber<...> in C++ or 'subscribes' in JSON): ${topicsSource.absolutePath}"
        }
        require(topics.publishers.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: topicsFile contains no publisher topics (expected AddPublisher<...> in C++ or 'publishes' in JSON): ${topicsSource.absolutePath}"
        }
    }

    private fun validateFieldModeContent(interfaceData: InterfaceAsil) {
        // Only LLVM_HARNESS_DISCOVERY requires both subscribed and published elements.
        // DSL_DECLARATION returns without checking.
        if (interfacePointMode.get() != InterfacePointMode.LLVM_HARNESS_DISCOVERY) return

        require(interfaceData.subscribed.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: interfacePointMode=LLVM_HARNESS_DISCOVERY but interfacePointsFile contains no subscribed interface elements"
        }
        require(interfaceData.published.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints precondition failed: interfacePointMode=LLVM_HARNESS_DISCOVERY but interfacePointsFile contains no published interface elements"
        }
    }

    private fun runCodeAnalysisCheck(
        reporter: StigProblemReporter,
        block: () -> Unit,
    ) {
        // Catches Throwable, including Errors, so any failure in the block becomes a CRITICAL
        // PostconditionViolated. The message falls back to the class's simple name, which is null
        // for anonymous classes, and then to a fixed text.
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
                    actual = cause,
                    cause = ex,
                )
            )
        }
    }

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
     * Params are deduplicated and sorted again, so the key ignores param order. A null field or
     * asil gives the same key as an empty one.
     */
    private fun pointKey(point: StigComponentInterfacePoint): String {
        val params = point.params.distinct().sorted().joinToString(",")
        return "${point.mode}|${point.direction}|${point.topic}|${point.field.orEmpty()}|${point.name}|ret=${point.ret}|params=$params|asil=${point.asil.orEmpty()}"
    }

    /**
     * A null demangled name gives the same key as an empty one.
     */
    private fun entryPointKey(entryPoint: StigComponentEntryPoint): String =
        "${normalizeLlSymbol(entryPoint.name)}|${entryPoint.demangledName?.trim().orEmpty()}"

    private fun validateOutputSymbolsAgainstModuleLl(
        points: List<StigComponentInterfacePoint>,
        moduleLlFile: File,
    ) {
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        // Names are compared after normalizeLlSymbol, and blank names are never reported as
        // missing.
        val missing = points
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() && it !in availableSymbols }

        // Fails with IllegalStateException and lists every missing symbol at once.
        check(missing.isEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: ${missing.size} interface point symbol(s) are missing in module.ll: ${missing.joinToString(", ")}"
        }
    }
}
