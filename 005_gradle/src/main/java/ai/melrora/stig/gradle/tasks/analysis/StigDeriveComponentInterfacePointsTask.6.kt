package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.model.StigComponentEntryPoint
import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.MissingResource
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter
import com.fasterxml.jackson.databind.JsonNode
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask
import java.io.File

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    // ---------------------------------------------------------------------
    // Entry points
    // ---------------------------------------------------------------------

    private fun resolveEntryPoints(prepared: PreparedInputs, reporter: StigProblemReporter): List<StigComponentEntryPoint> {
        val llFile = prepared.moduleLlFile
        val functions = loadLlFunctionDefinitions(llFile)
        // Different raw names can normalize to the same symbol, so duplicates are removed.
        val symbols = functions.keys
            .map { normalizeLlSymbol(it) }
            .distinct()

        if (symbols.isEmpty()) {
            reporter.fail(
                DataContractViolation(
                    statement = "No LLVM function symbols found while resolving entry points.",
                    subject = llFile.absolutePath,
                ),
            )
        }

        val demangledBySymbol = demangleSymbols(execOperations, symbols, cxxfiltBinary.get())
        if (demangledBySymbol.isEmpty()) {
            reporter.fail(
                DataContractViolation(
                    statement = "configured LLVM demangler produced no demangled symbols while resolving entry points from selectors.",
                    subject = "symbols=${symbols.size}",
                ),
            )
        }

        // Resolve relative to the implementation component class.
        val implClassName = implementationClassName.get().trim()
        // For namespace "a::b, c" and class "Impl", this gives the prefixes "a::b::Impl::" and
        // "c::Impl::".
        val implPrefixes = parseQualifiedNameList(implementationNamespace.get()).map { "$it::${implClassName}::" }

        // Symbols the demangler returned nothing for are dropped here.
        val entryPointSymbols = symbols.mapNotNull { symbol ->
            demangledBySymbol[symbol]?.let { demangled -> symbol to demangled }
        }

        val implementationMethods = entryPointSymbols.filter { (_, demangled) -> implPrefixes.any { demangled.startsWith(it) } }

        // Keeps the order of the selectors and drops a symbol that two selectors both resolve to.
        val resolvedSymbols = linkedSetOf<String>()
        val unresolved = mutableListOf<String>()
        val ambiguous = mutableListOf<String>()

        // Unqualified selectors only ever match methods of the implementation class. The search
        // widens to every demangled symbol only when the class gives no match and the selector
        // contains "::".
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
                // Overloads that share a method name make a bare selector ambiguous. At most five
                // candidates are listed for each selector.
                matches.size > 1 -> {
                    val sample = matches.take(5).joinToString(", ") { "${it.first} (${it.second})" }
                    ambiguous += "$selector -> [$sample]"
                }
                else -> resolvedSymbols += matches.first().first
            }
        }

        if (unresolved.isNotEmpty() || ambiguous.isNotEmpty()) {
            val details = buildList {
                if (unresolved.isNotEmpty()) add("unresolved=${unresolved.joinToString(", ")}")
                if (ambiguous.isNotEmpty()) add("ambiguous=${ambiguous.joinToString(" ; ")}")
            }.joinToString(" | ")

            reporter.fail(
                MissingResource(
                    statement = "Failed to resolve configured entry point selector(s).",
                    severity = ProblemSeverity.CRITICAL,
                    subject = details,
                ),
            )
        }

        return resolvedSymbols.map { symbol ->
            StigComponentEntryPoint(
                identifier = symbol,
                description = demangledBySymbol[symbol]?.trim()?.takeIf { it.isNotBlank() },
            )
        }.also { resolved ->
            if (resolved.isEmpty()) {
                reporter.fail(
                    PostconditionViolated(
                        statement = "No entry points resolved from selectors.",
                    ),
                )
            }
        }
    }

    private fun isQualifiedEntryPointSelector(selector: String): Boolean = selector.contains("::")

    private fun entryPointSelectorMatches(selector: String, demangledName: String, implQualifiedPrefixes: List<String>): Boolean {
        // A trailing " const" is stripped on both sides, so the const qualifier never decides a
        // match.
        val demangledNoConst = demangledName.removeSuffix(" const").trim()
        val implPrefix = implQualifiedPrefixes.firstOrNull { demangledNoConst.startsWith(it) }
            ?: return false
        val rest = demangledNoConst.removePrefix(implPrefix)
        // A "::" left after the class prefix means a nested scope, such as a lambda or an inner
        // class, so it is not a direct method.
        if (rest.contains("::")) return false // exclude nested lambdas/classes
        val methodName = rest.substringBefore("(").trim()

        val selectorNorm = selector.removeSuffix(" const").trim()
        if (selectorNorm.isBlank()) return false

        // For demangled "ns::Impl::run(int) const", these match: the full name,
        // "ns::Impl::run(int)", "ns::Impl::run", "run(int)" and "run". "run()" only matches a
        // method whose parameter list is empty.
        return selectorNorm == demangledNoConst ||
            selectorNorm == implPrefix + rest ||
            selectorNorm == implPrefix + methodName ||
            selectorNorm == rest ||
            selectorNorm == methodName ||
            selectorNorm == "$methodName()" && rest.endsWith("()")
    }

    /**
     * Splits on whitespace, commas and semicolons, and trims a leading or trailing "::". For
     * example, "::a::b::; c" becomes ["a::b", "c"].
     */
    private fun parseQualifiedNameList(raw: String): List<String> {
        return raw
            .split(Regex("[\\s,;\\r\\n]+"))
            .map { it.trim().removePrefix("::").removeSuffix("::") }
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun entryPointSelectorMatchesQualified(selector: String, demangledName: String): Boolean {
        fun norm(s: String): String = s.removePrefix("::").removeSuffix(" const").trim()

        val demangledNorm = norm(demangledName)
        val selectorNorm = norm(selector)
        if (selectorNorm.isBlank() || demangledNorm.isBlank()) return false

        // Ignore lambdas/closures like "...::foo::$_0::operator()(...)"
        if (demangledNorm.contains("::\$_")) return false

        // Parameter lists are dropped on either side, so "ns::Impl::run" matches
        // "ns::Impl::run(int)".
        val demangledNoSig = demangledNorm.substringBefore("(").trim()
        val selectorNoSig = selectorNorm.substringBefore("(").trim()

        return selectorNorm == demangledNorm ||
            selectorNorm == demangledNoSig ||
            selectorNoSig == demangledNorm ||
            selectorNoSig == demangledNoSig
    }

    private fun parsePortsTopics(portsFile: File): PortsTopics {
        // Any extension other than json, in any letter case, is read as C++ source.
        return if (portsFile.extension.equals("json", ignoreCase = true)) {
            parsePortsTopicsFromJson(portsFile)
        } else {
            parsePortsTopicsFromCpp(portsFile)
        }
    }

    private fun parsePortsTopicsFromCpp(portsFile: File): PortsTopics {
        val addSubscriber = Regex("""AddSubscriber<adp::([A-Za-z0-9_]+Topic)>\(""")
        // A publisher counts only when its argument is a plain integer. A subscriber only needs
        // the opening parenthesis.
        val addPublisher = Regex("""AddPublisher<adp::([A-Za-z0-9_]+Topic)>\(\s*([0-9]+)\s*\)""")

        val subscribers = mutableListOf<String>()
        val publishers = mutableListOf<String>()

        // Each pattern is matched at most once per line.
        portsFile.forEachLine { line ->
            addSubscriber.find(line)?.let { subscribers += it.groupValues[1] }
            addPublisher.find(line)?.let { publishers += it.groupValues[1] }
        }

        return PortsTopics(
            subscribers = subscribers.distinct(),
            publishers = publishers.distinct(),
        )
    }

    private fun parsePortsTopicsFromJson(portsFile: File): PortsTopics {
        val root = readJsonTreeOrFail(portsFile, "ports/topics file")
        val subscribes = root.path("subscribes")
        val publishes = root.path("publishes")
        // A malformed file throws IllegalArgumentException here instead of going through the
        // reporter.
        require(subscribes.isObject) {
            "topicsFile JSON must contain object field 'subscribes': ${portsFile.absolutePath}"
        }
        require(publishes.isObject) {
            "topicsFile JSON must contain object field 'publishes': ${portsFile.absolutePath}"
        }

        val subscribers = mutableListOf<String>()
        val publishers = mutableListOf<String>()

        // Only the object keys are read. The values are ignored.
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

    private fun normalizePortsTopicName(topicRaw: String): String {
        val raw = topicRaw.trim()
        if (raw.isBlank()) return ""
        // "adp::FooTopic" becomes "FooTopic". Names that do not end in "Topic" become blank and
        // are skipped.
        val shortName = raw.substringAfterLast("::")
        return shortName.takeIf { it.matches(Regex("[A-Za-z0-9_]+Topic")) } ?: ""
    }

}
