/*
 * Checks one generated diagram against configured known facts and writes the outcome as Markdown
 * validation tables. Callers first use collectDiagramTests, which picks the summarized and
 * detailed DOT files out of the list and reads each diagram's text, preferring a sibling SVG. It
 * then searches that text for every tracked fact name and packs the expected and found lists into
 * a StigKnownFactsDiagramTests. appendTestsMarkdown takes that object together with the same
 * facts, runs the five rule evaluators and appends one table per rule that applies. The view
 * identifier decides which expectations apply and whether over-approximation is reported as
 * WARNING, FAILED_KNOWN_LIMITATION or FAILED.
 */
package ai.melrora.stig.gradle.knownfacts

import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.engine.types.SummaryType
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import java.io.File

/**
 * The object keeps no mutable fields. Each call works only from its arguments, the view-id
 * constants and the diagram files named in dotFiles.
 */
object StigKnownFactsDocsSupport {
    /**
     * View identifiers are compared with viewId by exact, case-sensitive equality. An id that
     * matches none of the three falls into the default branches of the helpers below.
     */
    private const val controlFlowAnalysisId = "control-flow-analysis"
    private const val dataAndControlFlowAnalysisId = "data-and-control-flow-analysis"
    private const val cascadingFailureAnalysisId = "cascading-failure-analysis"

    fun isEnabled(facts: StigResolvedKnownFacts): Boolean = !facts.isEmpty()

    /**
     * Collects the expected and detected endpoints for one generated view.
     *
     * This keeps the aggregation of call-tree and data-flow results in one place
     * and produces a single test summary data object.
     */
    fun collectDiagramTests(
        dotFiles: List<File>,
        viewId: String,
        facts: StigResolvedKnownFacts,
        sinkLabel: String? = null,
    ): StigKnownFactsDiagramTests {
        // Either half can be null when no file name matches a known diagram stem. For each kind,
        // the first matching file in list order wins.
        val (summarizedDot, detailedDot) = splitSummaryAndDetailedDotFiles(dotFiles)
        val hasSummarizedDiagram = summarizedDot != null
        val hasDetailedDiagram = detailedDot != null
        // This is the union of all five fact lists, and only these names are ever searched for. A
        // function that appears in the diagram but not in the facts is never reported.
        val trackedTokens = trackedTokensFromFacts(facts)

        // Detailed has priority over summarized for all non-parity checks.
        val detailedOrSingleDiagramText =
            when {
                // With neither a summarized nor a detailed file recognized, the texts of all given
                // files are joined with blank lines, so a token found in any of them counts as
                // detected.
                detailedDot != null -> readDiagramArtifactText(detailedDot)
                summarizedDot != null -> readDiagramArtifactText(summarizedDot)
                else -> dotFiles.joinToString("\n\n") { readDiagramArtifactText(it) }
            }
        // The set is used only for membership tests. Each found list below therefore keeps the
        // order of its expected list, not the order of detection.
        val detectedSourceSinkEndpoints = detectEndpointsInDiagramText(detailedOrSingleDiagramText, trackedTokens).toSet()

        // A null, blank or "All sinks" label becomes "", which turns off sink filtering. For
        // example, "ns::write(int) const" is reduced to "write".
        val sinkToken = normalizeSinkToken(sinkLabel)
        val expectedSinks =
            expectedSinksForView(
                viewId = viewId,
                sinkToken = sinkToken,
                facts = facts,
            )
        val foundSinks = expectedSinks.filter { detectedSourceSinkEndpoints.contains(it) }
        val expectedCallFunctions = expectedCallFunctionsForView(viewId = viewId, facts = facts)
        val foundCallFunctions = expectedCallFunctions.filter { detectedSourceSinkEndpoints.contains(it) }
        // FlowOff and CallOff hits are collected for every view. Whether their presence is good or
        // bad is decided later by Rules 2, 3 and 4.
        val foundFlowOffFunctions = facts.expectedSourcesFlowOff.filter { detectedSourceSinkEndpoints.contains(it) }
        val foundCallOffFunctions = facts.expectedSourcesCallOff.filter { detectedSourceSinkEndpoints.contains(it) }
        // Only control-flow-analysis expects FlowOff functions to be present, which is checked by
        // Rule 2. Every other view id, including unknown ones, uses Rule 3, which treats them as
        // unintended.
        val expectFlowOffFunctionsPresent = viewId == controlFlowAnalysisId
        // Summarized and detailed endpoints are detected separately, each from its own file, so
        // that Rule 5 can compare them. Each file is read again here rather than reusing the text
        // read above.
        val summarizedDetectedEndpoints =
            if (summarizedDot != null) {
                detectEndpointsInDiagramText(readDiagramArtifactText(summarizedDot), trackedTokens)
            } else {
                emptyList()
            }
        val detailedDetectedEndpoints =
            if (detailedDot != null) {
                detectEndpointsInDiagramText(readDiagramArtifactText(detailedDot), trackedTokens)
            } else {
                emptyList()
            }

        return StigKnownFactsDiagramTests(
            viewId = viewId,
            expectedSinks = expectedSinks,
            detectedSinks = foundSinks,
            expectedCallFunctions = expectedCallFunctions,
            detectedCallFunctions = foundCallFunctions,
            expectFlowOffFunctionsPresent = expectFlowOffFunctionsPresent,
            detectedFlowOffFunctions = foundFlowOffFunctions,
            detectedCallOffFunctions = foundCallOffFunctions,
            summarizedDetectedEndpoints = summarizedDetectedEndpoints,
            detailedDetectedEndpoints = detailedDetectedEndpoints,
            hasSummarizedDiagram = hasSummarizedDiagram,
            hasDetailedDiagram = hasDetailedDiagram,
        )
    }

    /**
     * Appends the built-in validation section based on a single tests data object.
     */
    fun appendTestsMarkdown(
        markdown: StringBuilder,
        tests: StigKnownFactsDiagramTests,
        facts: StigResolvedKnownFacts,
        sectionHeading: String = "### Known Facts Validation",
    ) {
        // The sections are always written in this order. Rule 1 always appears, then either Rule 2
        // or Rule 3 depending on the flag, then Rule 4, and Rule 5 only when both diagrams exist.
        // The section ends with a blank line.
        markdown.append(sectionHeading).appendLine()

        markdown.append("#### test that all Used sources are present").appendLine()
        appendRuleTable(
            markdown = markdown,
            result = evaluateCallFunctionsMissing(tests),
            functionsColumnHeader = "Missing",
        )
        // The flag is set in collectDiagramTests and is true only for control-flow-analysis. For
        // that view, FlowOff functions must appear; for all other views they must not.
        if (tests.expectFlowOffFunctionsPresent) {
            markdown.append("#### test that all FlowOff functions are present in control flow").appendLine()
            appendRuleTable(
                markdown = markdown,
                result = evaluateFlowOffFunctionsMissing(tests, facts),
                functionsColumnHeader = "Missing",
            )
        } else {
            markdown.append("#### test that all FlowOff functions are not present in data flow").appendLine()
            appendRuleTable(
                markdown = markdown,
                result = evaluateFlowOffFunctionsUnintended(tests, facts),
                expectedColumnHeader = "Expected not present",
                functionsColumnHeader = "Unintended present",
            )
        }
        markdown.append("#### test that CallOff functions are not present").appendLine()
        appendRuleTable(
            markdown = markdown,
            result = evaluateCallOffFunctionsUnintended(tests, facts),
            expectedColumnHeader = "Expected not present",
            functionsColumnHeader = "Unintended present",
        )
        // A null result means the summarized or the detailed diagram was not found. In that case
        // the parity heading and its table are both left out.
        evaluateSummaryDetailedEndpointParity(tests)?.let { parityRule ->
            markdown.append("#### test that summarized and detailed sources/sinks are identical").appendLine()
            appendRuleTable(
                markdown = markdown,
                result = parityRule,
                expectedColumnHeader = "Summarized detected",
                functionsColumnHeader = "Difference",
                detectedColumnHeader = "Detailed detected",
            )
        }
        markdown.appendLine()
    }

    /**
     * Returns call-tree endpoints expected to be present for the selected view.
     */
    private fun expectedCallFunctionsForView(
        viewId: String,
        facts: StigResolvedKnownFacts,
    ): List<String> =
        when (viewId) {
            // The control-flow and data-and-control-flow views use the same list as the default.
            // Only cascading-failure-analysis expects no call functions, so there Rule 1 checks
            // sinks alone.
            controlFlowAnalysisId ->
                facts.expectedSourcesObserved
            dataAndControlFlowAnalysisId ->
                facts.expectedSourcesObserved
            cascadingFailureAnalysisId ->
                emptyList()
            else ->
                facts.expectedSourcesObserved
        }

    /**
     * Returns expected sink endpoints for a view while honoring active sink filtering.
     */
    private fun expectedSinksForView(
        viewId: String,
        sinkToken: String,
        facts: StigResolvedKnownFacts,
    ): List<String> =
        if (viewId == dataAndControlFlowAnalysisId || viewId == cascadingFailureAnalysisId) {
            // The filter applies only in the two detailed data-flow views. It compares the reduced
            // name of each configured sink with the reduced label. For example, the label "write"
            // keeps "ns::write(int) const" and drops "ns::read()". In any other view the label is
            // ignored.
            if (sinkToken.isBlank()) {
                facts.expectedSinksReached
            } else {
                facts.expectedSinksReached.filter { extractSinkToken(it) == sinkToken }
            }
        } else {
            facts.expectedSinksReached
        }

    /**
     * Rule 1:
     * when expected Used sources/sinks are missing from the diagram -> Failed.
     */
    private fun evaluateCallFunctionsMissing(tests: StigKnownFactsDiagramTests): StigKnownFactsGroupResult {
        // distinct makes a name that is both a sink and a source appear only once. The detected
        // lists were already filtered to the expected names in collectDiagramTests.
        val expectedItems = (tests.expectedSinks + tests.expectedCallFunctions).distinct()
        val detectedItems = (tests.detectedSinks + tests.detectedCallFunctions).distinct()
        val missingItems = expectedItems.filter { !detectedItems.contains(it) }

        return when {
            // A view with nothing expected passes outright instead of reporting an empty
            // comparison.
            expectedItems.isEmpty() ->
                StigKnownFactsGroupResult(
                    expectedPresence = StigExpectedPresence.ALL_PRESENT,
                    expectedFunctions = expectedItems,
                    detectedFunctions = detectedItems,
                    status = StigKnownFactsGroupStatus.PASSED,
                    note = "No expected Used sources or sinks configured for this view/sink.",
                    functions = emptyList(),
                )

            missingItems.isEmpty() ->
                StigKnownFactsGroupResult(
                    expectedPresence = StigExpectedPresence.ALL_PRESENT,
                    expectedFunctions = expectedItems,
                    detectedFunctions = detectedItems,
                    status = StigKnownFactsGroupStatus.PASSED,
                    note = "All expected Used sources and sinks are present.",
                    functions = emptyList(),
                )

            else ->
                StigKnownFactsGroupResult(
                    expectedPresence = StigExpectedPresence.ALL_PRESENT,
                    expectedFunctions = expectedItems,
                    detectedFunctions = detectedItems,
                    status = StigKnownFactsGroupStatus.FAILED,
                    note = "Unexpected missing Used sources/sinks: these nodes are actually called and should be present.",
                    functions = missingItems,
                )
        }
    }

    /**
     * Rule 2:
     * expected FlowOff functions that are missing -> Failed.
     * under-approximation is not allowed for present functions.
     */
    private fun evaluateFlowOffFunctionsMissing(
        tests: StigKnownFactsDiagramTests,
        facts: StigResolvedKnownFacts,
    ): StigKnownFactsGroupResult {
        // Expected sinks are included, so a missing sink also fails this rule, not only Rule 1.
        // For example, sinks [a], FlowOff [b] and detected [a] give missing [b] and status FAILED.
        val expectedItems = (tests.expectedSinks + facts.expectedSourcesFlowOff).distinct()
        val detectedItems = (tests.detectedSinks + tests.detectedFlowOffFunctions).distinct()
        val missingItems = expectedItems.filter { !detectedItems.contains(it) }

        return if (missingItems.isEmpty()) {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = expectedItems,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.PASSED,
                note = "All expected FlowOff sources and sinks are present.",
                functions = emptyList(),
            )
        } else {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = expectedItems,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.FAILED,
                note = "Unexpected missing FlowOff sources/sinks: these nodes are called and should be present in the call tree.",
                functions = missingItems,
            )
        }
    }

    /**
     * Rule 3:
     * unintended FlowOff functions must not be present -> warning in detailed data-flow views,
     * failed otherwise.
     */
    private fun evaluateFlowOffFunctionsUnintended(
        tests: StigKnownFactsDiagramTests,
        facts: StigResolvedKnownFacts,
    ): StigKnownFactsGroupResult {
        // detectedFlowOffFunctions was already filtered to facts.expectedSourcesFlowOff when the
        // tests were built. With the same facts, unintendedItems therefore equals detectedItems.
        val expectedNotPresent = facts.expectedSourcesFlowOff
        val detectedItems = tests.detectedFlowOffFunctions
        val unintendedItems = detectedItems.filter { expectedNotPresent.contains(it) }

        return if (unintendedItems.isEmpty()) {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.PASSED,
                note = "No unintended FlowOff sources found.",
                functions = emptyList(),
            )
        } else if (isDetailedDataFlowView(tests.viewId)) {
            // In data-and-control-flow and cascading-failure views, an unintended FlowOff hit is
            // lowered to WARNING. In any other view that reaches this rule, it fails.
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.WARNING,
                note = "Overapproximation can occur due to static analysis approximation; unintended FlowOff sources can appear in this data-flow view.",
                functions = unintendedItems,
            )
        } else {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.FAILED,
                note = "FlowOff sources are called but not part of the intended data flow; they should not appear in this view.",
                functions = unintendedItems,
            )
        }
    }

    /**
     * Rule 4:
     * unintended CallOff functions must not be present -> known limitation in control flow,
     * warning in detailed data-flow views, failed otherwise.
     */
    private fun evaluateCallOffFunctionsUnintended(
        tests: StigKnownFactsDiagramTests,
        facts: StigResolvedKnownFacts,
    ): StigKnownFactsGroupResult {
        // As in Rule 3, detectedCallOffFunctions is already limited to these names. Any hit at all
        // makes the result non-passing.
        val expectedNotPresent = facts.expectedSourcesCallOff
        val detectedItems = tests.detectedCallOffFunctions
        val unintendedItems = detectedItems.filter { expectedNotPresent.contains(it) }

        return if (unintendedItems.isEmpty()) {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.PASSED,
                note = "No unintended CallOff sources found.",
                functions = emptyList(),
            )
        } else if (tests.viewId == controlFlowAnalysisId) {
            // The control-flow check comes before the data-flow check. Control-flow gives
            // FAILED_KNOWN_LIMITATION, the two detailed data-flow views give WARNING, and all
            // other ids give FAILED.
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.FAILED_KNOWN_LIMITATION,
                note = "Known limitation: PhASAR overapproximation can include functions that are not actually called as part of the call tree.",
                functions = unintendedItems,
            )
        } else if (isDetailedDataFlowView(tests.viewId)) {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.WARNING,
                note = "Overapproximation can occur due to static analysis approximation; unintended CallOff sources can appear in this data-flow view.",
                functions = unintendedItems,
            )
        } else {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigKnownFactsGroupStatus.FAILED,
                note = "CallOff sources should not appear in this view.",
                functions = unintendedItems,
            )
        }
    }

    /**
     * Rule 5:
     * summarized/detailed parity must hold for detected sources/sinks -> failed when different.
     */
    private fun evaluateSummaryDetailedEndpointParity(tests: StigKnownFactsDiagramTests): StigKnownFactsGroupResult? {
        // Parity can only be compared when both files were found. A null return tells
        // appendTestsMarkdown to skip the section.
        if (!tests.hasSummarizedDiagram || !tests.hasDetailedDiagram) {
            return null
        }
        val summarized = tests.summarizedDetectedEndpoints.distinct()
        val detailed = tests.detailedDetectedEndpoints.distinct()
        // This is a symmetric difference. For example, summarized [a, b] and detailed [b, c] give
        // [a, c]. The summarized list goes in the first column and the detailed list in the
        // second.
        val difference =
            (summarized.filterNot { detailed.contains(it) } + detailed.filterNot { summarized.contains(it) })
                .distinct()

        return if (difference.isEmpty()) {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = summarized,
                detectedFunctions = detailed,
                status = StigKnownFactsGroupStatus.PASSED,
                note = "Summarized and detailed diagrams have identical detected sources/sinks.",
                functions = emptyList(),
            )
        } else {
            StigKnownFactsGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = summarized,
                detectedFunctions = detailed,
                status = StigKnownFactsGroupStatus.FAILED,
                note = "Summarized and detailed diagrams should detect the same sources/sinks.",
                functions = difference,
            )
        }
    }

    private fun readDiagramArtifactText(dotFile: File): String {
        // A sibling SVG with the same base name is preferred, so "x.dot" is looked up as "x.svg"
        // in the same directory. An empty SVG falls through to the DOT file.
        val svgFile = dotFile.parentFile.resolve("${dotFile.nameWithoutExtension}.svg")
        if (svgFile.isFile && svgFile.length() > 0L) {
            // A read failure yields "" rather than throwing. Nothing is then detected in that
            // diagram, so expected items show up as missing in the rules.
            return runCatching { svgFile.readText() }.getOrDefault("")
        }
        if (dotFile.isFile && dotFile.length() > 0L) {
            return runCatching { dotFile.readText() }.getOrDefault("")
        }
        return ""
    }

    private fun trackedTokensFromFacts(facts: StigResolvedKnownFacts): List<String> =
        (
            facts.expectedSourcesObserved +
                facts.expectedSourcesFlowOff +
                facts.expectedSourcesCallOff +
                facts.expectedSinksReached +
                facts.expectedSinksNotReached
        ).distinct()

    private fun detectEndpointsInDiagramText(
        diagramText: String,
        trackedTokens: List<String>,
    ): List<String> {
        // With no facts configured, no diagram text is scanned at all.
        if (trackedTokens.isEmpty()) {
            return emptyList()
        }
        // The linked set drops duplicate tokens while keeping the order of the facts.
        val detected = linkedSetOf<String>()
        trackedTokens.forEach { token ->
            if (token.isBlank()) return@forEach
            // A token matches only when followed by "(", a non-word character or the end, so "send"
            // is found in "send(x)" or "send," but not in "sender". Escaping keeps any regex
            // characters in the token literal.
            val pattern = Regex("${Regex.escape(token)}(?:\\(|(?!\\w))")
            // No boundary is required before the token, so "send" also matches inside "resend(x)".
            // A token matches at most once, however often it occurs.
            if (pattern.containsMatchIn(diagramText)) {
                detected += token
            }
        }
        return detected.toList()
    }

    /**
     * Reduces a signature to its bare function name. For example, "  ns::Foo::write(int) const "
     * is trimmed, loses " const", keeps "write(int)" after the last "::" and ends as "write". A
     * string without "::" or "(" is returned trimmed.
     */
    private fun extractSinkToken(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ""
        val noConst = trimmed.removeSuffix(" const").trim()
        val fromQualified = noConst.substringAfterLast("::")
        return fromQualified.substringBefore("(").trim()
    }

    private fun normalizeSinkToken(sinkLabel: String?): String {
        if (sinkLabel.isNullOrBlank()) return ""
        // "All sinks", matched without regard to case, means no filtering, the same as a blank
        // label.
        if (sinkLabel.trim().equals("All sinks", ignoreCase = true)) return ""
        return extractSinkToken(sinkLabel)
    }

    private fun splitSummaryAndDetailedDotFiles(dotFiles: List<File>): Pair<File?, File?> {
        // Compares the file name, ignoring case, with the summarized and per-IR-instruction stems
        // for data-flow and control-flow diagrams plus ".dot". It returns (file, null) for
        // summarized, (null, file) for detailed and (null, null) for anything else.
        fun splitOne(dot: File): Pair<File?, File?> {
            return if (dot.name.equals(
                    StigAnalysisPaths.diagramStem(
                        DiagramType.DATA_FLOW_DIAGRAM,
                        SummaryType.SUMMARIZED,
                    ) + ".dot",
                    ignoreCase = true
                )
            ) {
                dot to null
            } else if (dot.name.equals(
                    StigAnalysisPaths.diagramStem(
                        DiagramType.CONTROL_FLOW_DIAGRAM,
                        SummaryType.SUMMARIZED,
                    ) + ".dot",
                    ignoreCase = true
                )
            ) {
                dot to null
            } else if (dot.name.equals(
                    StigAnalysisPaths.diagramStem(
                        DiagramType.DATA_FLOW_DIAGRAM,
                        SummaryType.DETAILED_PER_IR_INSTRUCTION,
                    ) + ".dot",
                    ignoreCase = true
                )
            ) {
                null to dot
            } else if (dot.name.equals(
                    StigAnalysisPaths.diagramStem(
                        DiagramType.CONTROL_FLOW_DIAGRAM,
                        SummaryType.DETAILED_PER_IR_INSTRUCTION,
                    ) + ".dot",
                    ignoreCase = true
                )
            ) {
                null to dot
            } else {
                null to null
            }
        }

        // Only the first file of each kind is kept. If both a data-flow and a control-flow
        // summarized file are present, whichever comes first in dotFiles is used.
        var summarized: File? = null
        var detailed: File? = null
        dotFiles.forEach { dot ->
            val (s, d) = splitOne(dot)
            if (summarized == null) summarized = s
            if (detailed == null) detailed = d
        }
        return summarized to detailed
    }

    /**
     * Rules 3 and 4 use this to lower unintended hits to WARNING in these two views.
     */
    private fun isDetailedDataFlowView(viewId: String): Boolean =
        viewId == dataAndControlFlowAnalysisId || viewId == cascadingFailureAnalysisId

    private fun appendRuleTable(
        markdown: StringBuilder,
        result: StigKnownFactsGroupResult,
        expectedColumnHeader: String = "Expected present",
        functionsColumnHeader: String = "Functions",
        detectedColumnHeader: String = "Detected",
    ) {
        // Each name is wrapped in backticks and joined with <br/> so that several names fit in one
        // Markdown table cell. An empty list is shown as "none".
        val expectedText =
            result.expectedFunctions.takeIf { it.isNotEmpty() }?.joinToString("<br/>") { "`$it`" } ?: "none"
        val detectedText =
            result.detectedFunctions.takeIf { it.isNotEmpty() }?.joinToString("<br/>") { "`$it`" } ?: "none"
        val functionsText =
            result.functions.takeIf { it.isNotEmpty() }?.joinToString("<br/>") { "`$it`" } ?: "none"
        // The status is written as the enum constant's name inside a span carrying the
        // stig-tests-status class.
        val statusText = "<span class=\"stig-tests-status\">${result.status.name}</span>"

        // Each rule produces exactly three lines: a header row, a separator and one data row. The
        // note is inserted as given.
        markdown.appendLine("| $expectedColumnHeader | $detectedColumnHeader | $functionsColumnHeader | Status | Note |")
        markdown.appendLine("| --- | --- | --- | --- | --- |")
        markdown.appendLine("| $expectedText | $detectedText | $functionsText | $statusText | ${result.note} |")
    }
}
