package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.model.StigComponentEntryPoint
import ai.melrora.stig.gradle.tasks.support.demangleSymbols
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask
import org.gradle.process.ExecOperations

// This file shows part of the class StigDeriveComponentInterfacePointsTask. This part resolves
// entry point selectors to LLVM symbols and parses the ports/topics and interface ASIL files.
// Members used here and declared in other parts of the class:
//   val execOperations: ExecOperations
//   val implementationClassName: Property<String>
//   val implementationNamespace: Property<String>
//   val cxxfiltBinary: Property<String>
//   fun parseInterfaceEntries(node: JsonNode, asilKey: String, ignoreEnumValuesFlag: Boolean): List<InterfaceField>
//   fun normalizeLlSymbol(symbol: String): String
//   fun loadLlFunctionDefinitions(moduleLlFile: File): Map<String, LlFunctionDefinition>
@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    private fun resolveEntryPoints(prepared: PreparedInputs): List<StigComponentEntryPoint> {
        val symbolToDefinition = loadLlFunctionDefinitions(prepared.moduleLlFile)

        // Normalizing can map several raw keys to one symbol, hence distinct.
        val moduleSymbols = symbolToDefinition.keys
            .map(::normalizeLlSymbol)
            .distinct()
        if (moduleSymbols.isEmpty()) {
            throw GradleException("No LLVM function symbols found in ${prepared.moduleLlFile.absolutePath}")
        }

        val symbolToDemangled = demangleSymbols(
            execOperations = execOperations,
            symbols = moduleSymbols,
            cxxfiltBinary = cxxfiltBinary.get(),
        )
        // An empty result is taken as a c++filt failure, not as a module without demanglable
        // names.
        if (symbolToDemangled.isEmpty()) {
            throw GradleException("c++filt failed while resolving entry points from selectors")
        }

        val implClass = implementationClassName.get().trim()
        // Each namespace gives one prefix, e.g. "ns1, ::ns2::" and class "Impl" give "ns1::Impl::"
        // and "ns2::Impl::". With no namespaces, only qualified selectors can resolve.
        val classPrefixes = parseQualifiedNameList(implementationNamespace.get())
            .map { ns -> "$ns::$implClass::" }
        // Symbols that c++filt did not return are dropped from matching.
        val demangledCandidates = moduleSymbols.mapNotNull { symbol ->
            symbolToDemangled[symbol]?.let { symbol to it }
        }

        val classLocalCandidates = demangledCandidates.filter { (_, demangled) ->
            classPrefixes.any { demangled.startsWith(it) }
        }

        // Insertion order follows selector order, and two selectors resolving to the same symbol
        // yield one entry point.
        val resolvedSymbols = linkedSetOf<String>()
        val unresolvedSelectors = mutableListOf<String>()
        val ambiguousSelectors = mutableListOf<String>()

        for (selector in prepared.entryPoints) {
            // Class-local matches take priority. Only when none exist is a selector containing
            // "::" tried against every demangled symbol; an unqualified selector with no
            // class-local match stays unresolved.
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
                matches.isEmpty() -> unresolvedSelectors += selector
                matches.size > 1 -> {
                    // Only the first five candidates go into the message, to keep it short.
                    val sample = matches.take(5).joinToString(", ") { (symbol, demangled) ->
                        "$symbol [$demangled]"
                    }
                    ambiguousSelectors += "$selector -> [$sample]"
                }
                else -> resolvedSymbols += matches.first().first
            }
        }

        // All selectors are checked before failing, so one error lists every unresolved and
        // ambiguous selector.
        if (unresolvedSelectors.isNotEmpty() || ambiguousSelectors.isNotEmpty()) {
            val details = listOf(
                unresolvedSelectors.takeIf { it.isNotEmpty() }?.let { "unresolved=${it.joinToString(", ")}" },
                ambiguousSelectors.takeIf { it.isNotEmpty() }?.let { "ambiguous=${it.joinToString(" ; ")}" },
            ).filterNotNull().joinToString(" | ")
            throw GradleException("Failed to resolve entryPoints: $details")
        }

        val entryPoints = resolvedSymbols.map { symbol ->
            StigComponentEntryPoint(
                symbol = symbol,
                demangled = symbolToDemangled[symbol]?.trim()?.ifBlank { null },
            )
        }
        // Every selector either resolves or throws above, so this fails only when no selectors
        // were given.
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
        val normalizedDemangled = demangledName.removeSuffix(" const").trim()
        val classPrefix = classPrefixes.firstOrNull { normalizedDemangled.startsWith(it) } ?: return false
        val memberPart = normalizedDemangled.removePrefix(classPrefix)
        // A "::" left after the class prefix means a nested scope, so only direct members of the
        // class can match.
        if (memberPart.contains("::")) {
            return false
        }

        val methodName = memberPart.substringBefore("(").trim()
        val normalizedSelector = selector.removeSuffix(" const").trim()
        if (normalizedSelector.isBlank()) {
            return false
        }

        return normalizedSelector == normalizedDemangled
            || normalizedSelector == classPrefix + memberPart
            || normalizedSelector == classPrefix + methodName
            || normalizedSelector == memberPart
            || normalizedSelector == methodName
            || (normalizedSelector == "${methodName}()" && memberPart.endsWith("()"))
    }

    /**
     * Splits on whitespace, commas and semicolons and strips outer "::", e.g. " a::b , ::c::"
     * gives ["a::b", "c"].
     */
    private fun parseQualifiedNameList(raw: String): List<String> = raw
        .split(Regex("[\\s,;\\r\\n]+"))
        .map { value -> value.trim().removePrefix("::").removeSuffix("::") }
        .filter { it.isNotBlank() }
        .distinct()

    private fun entryPointSelectorMatchesQualified(selector: String, demangledName: String): Boolean {
        val normalizedDemangled = demangledName.removePrefix("::").removeSuffix(" const").trim()
        val normalizedSelector = selector.removePrefix("::").removeSuffix(" const").trim()
        if (normalizedSelector.isBlank() || normalizedDemangled.isBlank()) {
            return false
        }
        // Demangled names with a "::$_" segment are never matched by a qualified selector.
        if (normalizedDemangled.contains("::\$_")) {
            return false
        }

        val demangledWithoutSignature = normalizedDemangled.substringBefore("(").trim()
        val selectorWithoutSignature = normalizedSelector.substringBefore("(").trim()
        return normalizedSelector == normalizedDemangled
            || normalizedSelector == demangledWithoutSignature
            || selectorWithoutSignature == normalizedDemangled
            || selectorWithoutSignature == demangledWithoutSignature
    }


    /**
     * The format is chosen by extension, ignoring case; anything but "json" is read as C++ source.
     */
    private fun parsePortsTopics(portsFile: File): PortsTopics = if (portsFile.extension.equals("json", ignoreCase = true)) {
        parsePortsTopicsFromJson(portsFile)
    } else {
        parsePortsTopicsFromCpp(portsFile)
    }

    private fun parsePortsTopicsFromCpp(portsFile: File): PortsTopics {
        // Each regex takes only its first match per line. A publisher counts only when its
        // argument is a plain integer.
        val subscriberRegex = Regex("""AddSubscriber<adp::([A-Za-z0-9_]+Topic)>\(""")
        val publisherRegex = Regex("""AddPublisher<adp::([A-Za-z0-9_]+Topic)>\(\s*([0-9]+)\s*\)""")
        val subscribers = mutableListOf<String>()
        val publishers = mutableListOf<String>()

        portsFile.forEachLine { line ->
            subscriberRegex.find(line)?.groupValues?.getOrNull(1)?.let(subscribers::add)
            publisherRegex.find(line)?.groupValues?.getOrNull(1)?.let(publishers::add)
        }

        return PortsTopics(
            subscribedTopics = subscribers.distinct(),
            publishedTopics = publishers.distinct(),
        )
    }

    private fun parsePortsTopicsFromJson(portsFile: File): PortsTopics {
        val objectMapper = jacksonObjectMapper()
        val root = objectMapper.readTree(portsFile)
        val subscribesNode = root.path("subscribes")
        val publishesNode = root.path("publishes")
        require(subscribesNode.isObject) {
            "topicsFile JSON must contain object field 'subscribes': ${portsFile.absolutePath}"
        }
        require(publishesNode.isObject) {
            "topicsFile JSON must contain object field 'publishes': ${portsFile.absolutePath}"
        }

        val subscribers = mutableListOf<String>()
        // Only the field names are used; their values are ignored.
        subscribesNode.fields().forEach { (topic, _) ->
            normalizePortsTopicName(topic).takeIf { it.isNotBlank() }?.let(subscribers::add)
        }

        val publishers = mutableListOf<String>()
        publishesNode.fields().forEach { (topic, _) ->
            normalizePortsTopicName(topic).takeIf { it.isNotBlank() }?.let(publishers::add)
        }

        return PortsTopics(
            subscribedTopics = subscribers.distinct(),
            publishedTopics = publishers.distinct(),
        )
    }

    private fun normalizePortsTopicName(topicRaw: String): String {
        val normalized = topicRaw.trim()
        if (normalized.isBlank()) {
            return ""
        }
        // "adp::FooTopic" becomes "FooTopic"; names not ending in "Topic" become empty and are
        // skipped.
        val plain = normalized.substringAfterLast("::")
        return if (plain.matches(Regex("[A-Za-z0-9_]+Topic"))) plain else ""
    }

    private fun parseInterfaceAsil(interfaceAsilFile: File, ignoreEnumValuesFlag: Boolean): InterfaceAsil {
        val objectMapper = jacksonObjectMapper()
        val root = objectMapper.readTree(interfaceAsilFile)
        val subscribed = parseInterfaceEntries(root.path("subscribed"), "Required_ASIL(QM,A,B,C,D)", ignoreEnumValuesFlag)
        val published = parseInterfaceEntries(root.path("published"), "Actual_ASIL(QM,A,B,C,D)", ignoreEnumValuesFlag)
        return InterfaceAsil(subscribed = subscribed, published = published)
    }
}
