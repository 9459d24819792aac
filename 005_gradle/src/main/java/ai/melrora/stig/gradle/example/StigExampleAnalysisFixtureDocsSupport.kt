/*
 * Checks the source and sink endpoints that appear in generated taint diagrams for the
 * ActivationDecisionActivity example against expected lists from StigExampleAnalysisFixture, then
 * renders the results as markdown test tables. isEnabled decides whether a component gets these
 * tests. collectDiagramTests reads the diagram text, picks an SVG sibling over a DOT file when it
 * has one, finds endpoints by regex and keeps the expected and found lists for one view in a
 * StigExampleDiagramTests. appendTestsMarkdown then runs the rule evaluators on that object and
 * writes one table per rule. The only shared state is private values fixed when the object is
 * initialized, so the methods can be called in any order.
 */
package ai.melrora.stig.gradle.example

import ai.melrora.stig.engine.fixture.StigExampleAnalysisFixture
import java.io.File

object StigExampleAnalysisFixtureDocsSupport {
    /**
     * isEnabled compares this name ignoring case. It is also the "Name::" prefix for every
     * endpoint that is detected or synthesized, so detected and expected names match only in this
     * exact case.
     */
    private val exampleComponentName = "ActivationDecisionActivity"
    private val defaultEntryPointSelectors = StigExampleAnalysisFixture.defaultEntryPointSelectors
    /**
     * Resolved against docsProjectDir and listed in this order by
     * appendPatchSourceListingsMarkdown. A missing file gives a not-found note instead of an
     * error.
     */
    private val examplePatchRelativePaths =
        listOf(
            "build-logic/src/main/resources/ai/melrora/stig/patches/activation_decision_activity_example.h.inc",
            "build-logic/src/main/resources/ai/melrora/stig/patches/activation_decision_activity_example.cpp.inc",
        )

    /**
     * These ids select the per-view rules below. view-01 and view-02 expect FlowOff functions to
     * be present. view-03 and view-04 count as detailed data-flow views, where unintended hits
     * give WARNING instead of FAILED.
     */
    private const val view0Id = "view-00"
    private const val view1Id = "view-01"
    private const val view2Id = "view-02"
    private const val view3Id = "view-03"
    private const val view4Id = "view-04"
    /**
     * Compared with the normalized sink label, which is a bare function name with no qualifier or
     * parameter list.
     */
    private const val writeData1SinkToken = "WriteData1Used_Sink"
    private const val writeData2SinkToken = "WriteData2Used_Sink"
    private const val readQmUsedSourceToken = "ReadQMUsed_Source"

    private val readQmUsedSource =
        StigExampleAnalysisFixture.readQmUsedSourceQualifiedName
    private val expectedCallGraphSinks =
        StigExampleAnalysisFixture.usedSinkQualifiedNames

    private val expectedCallFunctionsCallGraph =
        StigExampleAnalysisFixture.usedSourceQualifiedNames

    /**
     * The Used sources minus any name ending in "::ReadQMUsed_Source". For example, [A::X,
     * A::ReadQMUsed_Source] becomes [A::X].
     */
    private val expectedCallFunctionsDataFlowBase =
        expectedCallFunctionsCallGraph
            .filterNot { it.endsWith("::$readQmUsedSourceToken") }

    /**
     * The WriteData1 data flow expects the base list with readQmUsedSource appended last.
     * WriteData2 expects the base without it.
     */
    private val expectedCallFunctionsDataFlowWriteData1 =
        expectedCallFunctionsDataFlowBase + readQmUsedSource

    private val expectedCallFunctionsDataFlowWriteData2 =
        expectedCallFunctionsDataFlowBase

    /**
     * Used by view-04 with the WriteData1 sink. Any other sink in view-04 expects no Used
     * functions.
     */
    private val expectedCallFunctionsLowerAsilWriteData1 =
        listOf(
            readQmUsedSource,
        )

    private val expectedFlowOffFunctions =
        StigExampleAnalysisFixture.flowOffSourceQualifiedNames

    private val expectedCallOffFunctions =
        StigExampleAnalysisFixture.callOffSourceQualifiedNames

    /**
     * Every name that detectSourceSinkEndpoints searches for, reduced to bare tokens. For example,
     * "A::B::Foo(int) const" becomes "Foo". Blank tokens and duplicates are dropped, so a name in
     * several lists is searched once.
     */
    private val trackedEndpointTokens =
        (expectedCallGraphSinks +
            expectedCallFunctionsCallGraph +
            expectedFlowOffFunctions +
            expectedCallOffFunctions)
            .map(::extractSinkToken)
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * Returns the canonical entry-point selector names used by the example fixture.
     */
    fun getDefaultEntryPointSelectors(): List<String> = defaultEntryPointSelectors

    /**
     * Returns whether the aggregated example output should include a dedicated "Tests" section.
     */
    fun isEnabled(
        componentName: String,
        demangledEntryPoints: Collection<String>,
        configuredSinkLabels: Collection<String>,
        exampleEntryPointSelectors: Collection<String>,
    ): Boolean {
        // Only the example component gets the Tests section. Any other name returns false before
        // sinks or entry points are checked.
        if (!componentName.equals(exampleComponentName, ignoreCase = true)) {
            return false
        }

        // Labels are reduced to tokens, so a qualified label such as
        // "ActivationDecisionActivity::WriteData1Used_Sink()" and the bare "WriteData1Used_Sink"
        // count as the same sink.
        val sinkNames =
            configuredSinkLabels
                .map(::extractSinkToken)
                .filter { it.isNotBlank() }
                .toSet()
        val requiredSinkNames =
            expectedCallGraphSinks
                .map(::extractSinkToken)
                .filter { it.isNotBlank() }
                .toSet()
        // Every Used sink must be configured, and extra labels are allowed. If the required set
        // were empty, all() would be true and this check would pass.
        val hasRequiredSinks = requiredSinkNames.all { it in sinkNames }
        if (!hasRequiredSinks) {
            return false
        }

        // With no entry points to compare, the example is enabled without looking at the
        // selectors.
        if (demangledEntryPoints.isEmpty()) {
            return true
        }

        // Selectors are trimmed, a trailing "()" is removed, blanks are dropped and duplicates
        // removed. If nothing is left, the example stays disabled even though entry points exist.
        val selectors =
            exampleEntryPointSelectors
                .map { it.trim().removeSuffix("()") }
                .filter { it.isNotBlank() }
                .distinct()
        if (selectors.isEmpty()) {
            return false
        }

        // The example is enabled as soon as any entry point matches any selector.
        return demangledEntryPoints.any { entryPoint ->
            selectors.any { selector ->
                entryPointMatchesSelector(demangledEntryPoint = entryPoint, selector = selector)
            }
        }
    }

    /**
     * Builds diagram test metrics for one view. Missing-function rules use expected Used functions/sinks.
     */
    fun collectDiagramTests(
        dotFiles: List<File>,
        viewId: String,
        sinkLabel: String? = null,
    ): StigExampleDiagramTests {
        // The summarized file is taint_flow.dot and the detailed file is taint_flow_full.dot.
        // Either one may be null.
        val (summarizedDot, detailedDot) = splitSummaryAndDetailedDotFiles(dotFiles)
        val hasSummarizedDiagram = summarizedDot != null
        val hasDetailedDiagram = detailedDot != null

        // Endpoints come from the detailed diagram if it exists, otherwise the summarized one. If
        // neither exists, the text of all given files is joined and searched. Each read prefers
        // the non-empty SVG sibling.
        val detectedSourceSinkEndpoints =
            when {
                detailedDot != null -> readDiagramArtifactText(detailedDot)
                summarizedDot != null -> readDiagramArtifactText(summarizedDot)
                else ->
                    dotFiles.joinToString(separator = "\n\n") { dotFile ->
                        readDiagramArtifactText(dotFile)
                    }
            }.let(::detectSourceSinkEndpoints).toSet()

        // A null, blank or "All sinks" label becomes "", which the view tables treat as no
        // specific sink.
        val sinkToken = normalizeSinkToken(sinkLabel)
        val expectedSinks = expectedSinksForView(viewId = viewId, sinkToken = sinkToken)
        // Found lists keep the expected order and hold only names that were detected.
        val foundSinks = expectedSinks.filter { it in detectedSourceSinkEndpoints }

        val expectedCallFunctions = expectedCallFunctionsForView(viewId = viewId, sinkToken = sinkToken)
        val foundCallFunctions =
            expectedCallFunctions.filter { it in detectedSourceSinkEndpoints }
        val foundFlowOffFunctions =
            expectedFlowOffFunctions.filter { it in detectedSourceSinkEndpoints }
        val foundCallOffFunctions =
            expectedCallOffFunctions.filter { it in detectedSourceSinkEndpoints }
        // Only view-01 and view-02 test that FlowOff functions are present. Every other view tests
        // that they are absent.
        val expectFlowOffFunctionsPresent =
            viewId == view1Id || viewId == view2Id

        // Endpoints of each diagram on its own, used only by the parity check. A list is empty
        // when its diagram is missing.
        val summarizedDetectedEndpoints =
            summarizedDot?.let { detectSourceSinkEndpoints(readDiagramArtifactText(it)) }.orEmpty()
        val detailedDetectedEndpoints =
            detailedDot?.let { detectSourceSinkEndpoints(readDiagramArtifactText(it)) }.orEmpty()

        return StigExampleDiagramTests(
            viewId = viewId,
            expectedSinks = expectedSinks,
            foundSinks = foundSinks,
            expectedCallFunctions = expectedCallFunctions,
            foundCallFunctions = foundCallFunctions,
            expectFlowOffFunctionsPresent = expectFlowOffFunctionsPresent,
            foundFlowOffFunctions = foundFlowOffFunctions,
            foundCallOffFunctions = foundCallOffFunctions,
            summarizedDetectedEndpoints = summarizedDetectedEndpoints,
            detailedDetectedEndpoints = detailedDetectedEndpoints,
            hasSummarizedDiagram = hasSummarizedDiagram,
            hasDetailedDiagram = hasDetailedDiagram,
        )
    }

    /**
     * Appends the "Tests" markdown block for one view summary.
     */
    fun appendTestsMarkdown(
        markdown: StringBuilder,
        tests: StigExampleDiagramTests,
        sectionHeading: String = "### Tests",
    ) {
        // Sections go in this order: Used sources, FlowOff presence or absence, CallOff absence,
        // then parity if both diagrams exist.
        markdown.appendLine(sectionHeading)
        markdown.appendLine("#### test that all Used sources are present")
        appendRuleTable(
            markdown = markdown,
            result = evaluateCallFunctionsMissing(tests),
            functionsColumnHeader = "Missing",
        )
        // The flag set by collectDiagramTests chooses between the missing rule and the unintended
        // rule for FlowOff functions.
        if (tests.expectFlowOffFunctionsPresent) {
            markdown.appendLine("#### test that all FlowOff functions are present in control flow")
            appendRuleTable(
                markdown = markdown,
                result = evaluateFlowOffFunctionsMissing(tests),
                functionsColumnHeader = "Missing",
            )
        } else {
            markdown.appendLine("#### test that all FlowOff functions are not present in data flow")
            appendRuleTable(
                markdown = markdown,
                result = evaluateFlowOffFunctionsUnintended(tests),
                expectedColumnHeader = "Expected not present",
                functionsColumnHeader = "Unintended present",
            )
        }
        markdown.appendLine("#### test that CallOff functions are not present")
        appendRuleTable(
            markdown = markdown,
            result = evaluateCallOffFunctionsUnintended(tests),
            expectedColumnHeader = "Expected not present",
            functionsColumnHeader = "Unintended present",
        )
        // The evaluator returns null unless both diagrams exist, so the parity heading and table
        // are left out entirely.
        evaluateSummaryDetailedEndpointParity(tests)?.let { parityResult ->
            markdown.appendLine("#### test that summarized and detailed sources/sinks are identical")
            appendRuleTable(
                markdown = markdown,
                result = parityResult,
                expectedColumnHeader = "Summarized detected",
                functionsColumnHeader = "Difference",
                detectedColumnHeader = "Detailed detected",
            )
        }
        // The blank line ends the last table, so the next markdown block is not read as part of
        // it.
        markdown.appendLine()
    }

    /**
     * Appends the example patch source files as markdown code listings.
     */
    fun appendPatchSourceListingsMarkdown(
        markdown: StringBuilder,
        docsProjectDir: File,
    ) {
        markdown.appendLine("## Example Patch Sources")
        markdown.appendLine()

        // Each patch gets a heading with its file name and a path line, then either a code listing
        // or a not-found note.
        examplePatchRelativePaths.forEach { relativePath ->
            val patchFile = docsProjectDir.resolve(relativePath)
            markdown.appendLine("### `${patchFile.name}`")
            markdown.appendLine("_Path: `${relativePath}`_")
            markdown.appendLine()

            // A missing path or a directory writes the note and moves on to the next path.
            if (!patchFile.isFile) {
                markdown.appendLine("_File not found._")
                markdown.appendLine()
                return@forEach
            }

            // A read failure gives an empty cpp block instead of an exception, so the docs build
            // continues.
            val content = runCatching { patchFile.readText() }.getOrDefault("")
            markdown.appendLine("```cpp")
            // Trailing newlines are trimmed so the closing fence follows the code directly.
            markdown.appendLine(content.trimEnd())
            markdown.appendLine("```")
            markdown.appendLine()
        }
    }

    /**
     * Picks the Used sources expected for a view and sink. For example, view-00 with
     * "WriteData2Used_Sink" gives the base list without ReadQMUsed_Source, and view-00 with ""
     * gives all Used sources.
     */
    private fun expectedCallFunctionsForView(
        viewId: String,
        sinkToken: String,
    ): List<String> {
        return when (viewId) {
            view0Id ->
                when (sinkToken) {
                    writeData1SinkToken -> expectedCallFunctionsDataFlowWriteData1
                    writeData2SinkToken -> expectedCallFunctionsDataFlowWriteData2
                    else -> expectedCallFunctionsCallGraph
                }

            // Views 01 and 02 ignore the sink and expect all Used sources.
            view1Id -> expectedCallFunctionsCallGraph

            view2Id -> expectedCallFunctionsCallGraph

            view3Id ->
                when (sinkToken) {
                    writeData1SinkToken -> expectedCallFunctionsDataFlowWriteData1
                    writeData2SinkToken -> expectedCallFunctionsDataFlowWriteData2
                    else -> expectedCallFunctionsCallGraph
                }

            // View-04 expects only readQmUsedSource for WriteData1, and nothing for any other
            // sink, including "".
            view4Id ->
                when (sinkToken) {
                    writeData1SinkToken -> expectedCallFunctionsLowerAsilWriteData1
                    else -> emptyList()
                }

            else -> expectedCallFunctionsCallGraph
        }
    }

    /**
     * With a blank sink token, views 00, 03 and 04 expect every Used sink. Otherwise they expect
     * one synthesized name, such as "ActivationDecisionActivity::WriteData1Used_Sink". Views 01
     * and 02 always expect every Used sink.
     */
    private fun expectedSinksForView(
        viewId: String,
        sinkToken: String,
    ): List<String> {
        return when (viewId) {
            view0Id ->
                if (sinkToken.isBlank()) {
                    expectedCallGraphSinks
                } else {
                    listOf("$exampleComponentName::$sinkToken")
                }
            view1Id -> expectedCallGraphSinks
            view2Id -> expectedCallGraphSinks
            view3Id, view4Id ->
                if (sinkToken.isBlank()) {
                    expectedCallGraphSinks
                } else {
                    listOf("$exampleComponentName::$sinkToken")
                }
            else -> expectedCallGraphSinks
        }
    }

    /**
     * Applies status rules for missing Used functions/sinks.
     */
    private fun evaluateCallFunctionsMissing(tests: StigExampleDiagramTests): StigExampleGroupResult {
        // Expected sinks and Used sources are merged and duplicates removed. Missing items are the
        // expected ones not found among the detected sinks and call functions held on tests.
        val expectedItems = (tests.expectedSinks + tests.expectedCallFunctions).distinct()
        val detectedItems = (tests.detectedSinks + tests.detectedCallFunctions).distinct()
        val missingItems = expectedItems.filterNot { it in detectedItems }
        // No expectations, as in view-04 with a non-WriteData1 sink and no sinks, counts as PASSED
        // with a note saying so.
        if (expectedItems.isEmpty()) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = expectedItems,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.PASSED,
                note = "No expected Used sources or sinks configured for this view/sink.",
                functions = emptyList(),
            )
        }
        if (missingItems.isEmpty()) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = expectedItems,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.PASSED,
                note = "All expected Used sources and sinks are present.",
                functions = emptyList(),
            )
        }
        // When items are missing, view-02 reports FAILED_KNOWN_LIMITATION. Any other view reports
        // FAILED with the missing list.
        if (tests.viewId == view2Id) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = expectedItems,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.FAILED_KNOWN_LIMITATION,
                note =
                    "Known limitation: SVF underapproximation can miss functions that are actually called as part of the call tree.",
                functions = missingItems,
            )
        }
        return StigExampleGroupResult(
            expectedPresence = StigExpectedPresence.ALL_PRESENT,
            expectedFunctions = expectedItems,
            detectedFunctions = detectedItems,
            status = StigExampleGroupStatus.FAILED,
            note =
                "Unexpected missing Used sources/sinks: these nodes are actually called and should be present.",
            functions = missingItems,
        )
    }

    /**
     * Applies status rules for missing expected FlowOff functions/sinks.
     */
    private fun evaluateFlowOffFunctionsMissing(tests: StigExampleDiagramTests): StigExampleGroupResult {
        // Sinks are expected together with every FlowOff function. There is no empty-list check:
        // with nothing expected, nothing is missing and the rule passes.
        val expectedItems = (tests.expectedSinks + expectedFlowOffFunctions).distinct()
        val detectedItems = (tests.detectedSinks + tests.detectedFlowOffFunctions).distinct()
        val missingItems = expectedItems.filterNot { it in detectedItems }
        if (missingItems.isEmpty()) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = expectedItems,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.PASSED,
                note = "All expected FlowOff sources and sinks are present.",
                functions = emptyList(),
            )
        }
        // As with Used sources, missing items in view-02 report FAILED_KNOWN_LIMITATION and all
        // other views report FAILED.
        if (tests.viewId == view2Id) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = expectedItems,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.FAILED_KNOWN_LIMITATION,
                note =
                    "Known limitation: SVF underapproximation can miss functions that are actually called as part of the call tree.",
                functions = missingItems,
            )
        }
        return StigExampleGroupResult(
            expectedPresence = StigExpectedPresence.ALL_PRESENT,
            expectedFunctions = expectedItems,
            detectedFunctions = detectedItems,
            status = StigExampleGroupStatus.FAILED,
            note =
                "Unexpected missing FlowOff sources/sinks: these nodes are called and should be present in the call tree.",
            functions = missingItems,
        )
    }

    /**
     * Applies status rules for generated FlowOff functions/sinks that should not be present in data-flow views.
     */
    private fun evaluateFlowOffFunctionsUnintended(tests: StigExampleDiagramTests): StigExampleGroupResult {
        // Reports detected FlowOff names that are also on the not-expected list. PASSED needs that
        // intersection to be empty.
        val expectedNotPresent = expectedFlowOffFunctions
        val detectedItems = tests.detectedFlowOffFunctions
        val unintendedItems = detectedItems.filter { it in expectedNotPresent }
        if (unintendedItems.isEmpty()) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.PASSED,
                note = "No unintended FlowOff sources found.",
                functions = emptyList(),
            )
        }

        // Detailed data-flow views (03 and 04) only warn. Every other view that reaches here
        // fails.
        if (isDetailedDataFlowView(tests.viewId)) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.WARNING,
                note =
                    "Overapproximation can occur due to static analysis approximation; unintended FlowOff sources can appear in this data-flow view.",
                functions = unintendedItems,
            )
        }

        return StigExampleGroupResult(
            expectedPresence = StigExpectedPresence.NONE_PRESENT,
            expectedFunctions = expectedNotPresent,
            detectedFunctions = detectedItems,
            status = StigExampleGroupStatus.FAILED,
            note =
                "FlowOff sources are called but not part of the intended data flow; they should not appear in this view.",
            functions = unintendedItems,
        )
    }

    /**
     * Applies status rules for generated CallOff functions/sinks that should not be present in fixture views.
     */
    private fun evaluateCallOffFunctionsUnintended(tests: StigExampleDiagramTests): StigExampleGroupResult {
        // Same intersection as for FlowOff, but against the CallOff list. It runs for every view.
        val expectedNotPresent = expectedCallOffFunctions
        val detectedItems = tests.detectedCallOffFunctions
        val unintendedItems = detectedItems.filter { it in expectedNotPresent }
        if (unintendedItems.isEmpty()) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.PASSED,
                note = "No unintended CallOff sources found.",
                functions = emptyList(),
            )
        }

        // When CallOff hits exist, the checks go in order: view-01 and view-02 report
        // FAILED_KNOWN_LIMITATION, views 03 and 04 report WARNING, and all other views report
        // FAILED.
        if (tests.viewId == view1Id) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.FAILED_KNOWN_LIMITATION,
                note =
                    "Known limitation: PhASAR overapproximation can include functions that are not actually called as part of the call tree.",
                functions = unintendedItems,
            )
        }

        if (tests.viewId == view2Id) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.FAILED_KNOWN_LIMITATION,
                note =
                    "Known limitation: SVF overapproximation can include functions that are not actually called as part of the call tree; SVF underapproximation can miss functions that are actually called as part of the call tree.",
                functions = unintendedItems,
            )
        }

        if (isDetailedDataFlowView(tests.viewId)) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.NONE_PRESENT,
                expectedFunctions = expectedNotPresent,
                detectedFunctions = detectedItems,
                status = StigExampleGroupStatus.WARNING,
                note =
                    "Overapproximation can occur due to static analysis approximation; unintended CallOff sources can appear in this data-flow view.",
                functions = unintendedItems,
            )
        }

        return StigExampleGroupResult(
            expectedPresence = StigExpectedPresence.NONE_PRESENT,
            expectedFunctions = expectedNotPresent,
            detectedFunctions = detectedItems,
            status = StigExampleGroupStatus.FAILED,
            note = "CallOff sources should not appear in this view.",
            functions = unintendedItems,
        )
    }

    /**
     * Compares summarized and detailed sources/sinks to ensure they expose the same endpoint set.
     */
    private fun evaluateSummaryDetailedEndpointParity(tests: StigExampleDiagramTests): StigExampleGroupResult? {
        // Returns null, not a result, unless both diagrams exist. appendTestsMarkdown relies on
        // this to skip the section.
        if (!tests.hasSummarizedDiagram || !tests.hasDetailedDiagram) {
            return null
        }
        val summarized = tests.summarizedDetectedEndpoints.distinct()
        val detailed = tests.detailedDetectedEndpoints.distinct()
        // A symmetric difference, with summarized-only items first and then detailed-only items.
        // For example, [A,B] and [B,C] give [A,C].
        val difference = (summarized.filter { it !in detailed } + detailed.filter { it !in summarized }).toList()
        if (difference.isEmpty()) {
            return StigExampleGroupResult(
                expectedPresence = StigExpectedPresence.ALL_PRESENT,
                expectedFunctions = summarized,
                detectedFunctions = detailed,
                status = StigExampleGroupStatus.PASSED,
                note = "Summarized and detailed diagrams have identical detected sources/sinks.",
                functions = emptyList(),
            )
        }
        return StigExampleGroupResult(
            expectedPresence = StigExpectedPresence.ALL_PRESENT,
            expectedFunctions = summarized,
            detectedFunctions = detailed,
            status = StigExampleGroupStatus.FAILED,
            note = "Summarized and detailed diagrams should detect the same sources/sinks.",
            functions = difference,
        )
    }

    /**
     * Prefers the SVG file with the same base name in the same directory, so taint_flow.dot reads
     * taint_flow.svg if it is non-empty. Empty, missing or unreadable files give "".
     */
    private fun readDiagramArtifactText(dotFile: File): String {
        val parent = dotFile.parentFile
        val svgFile = parent.resolve("${dotFile.nameWithoutExtension}.svg")
        if (svgFile.isFile && svgFile.length() > 0L) {
            return runCatching { svgFile.readText() }.getOrDefault("")
        }
        if (dotFile.isFile && dotFile.length() > 0L) {
            return runCatching { dotFile.readText() }.getOrDefault("")
        }
        return ""
    }

    /**
     * Strips a trailing " const", everything up to the last "::", and everything from the first
     * "(". For example, " A::B::Foo(int) const " becomes "Foo". Names without "::" keep their
     * whole text.
     */
    private fun extractSinkToken(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            return ""
        }
        val noConst = trimmed.removeSuffix(" const").trim()
        val fromQualified = noConst.substringAfterLast("::", noConst)
        return fromQualified.substringBefore("(").trim()
    }

    /**
     * "All sinks" is matched after trimming and ignoring case, and means the same as no label.
     */
    private fun normalizeSinkToken(sinkLabel: String?): String {
        if (sinkLabel.isNullOrBlank()) {
            return ""
        }
        if (sinkLabel.trim().equals("All sinks", ignoreCase = true)) {
            return ""
        }
        return extractSinkToken(sinkLabel)
    }

    /**
     * The token must be followed by "(" or a word boundary, so "Foo" does not match
     * "ActivationDecisionActivity::FooBar". The token is regex-escaped but the component name is
     * not. Results follow trackedEndpointTokens order without duplicates, as qualified names.
     */
    private fun detectSourceSinkEndpoints(diagramText: String): List<String> {
        val componentName = exampleComponentName
        val detected = linkedSetOf<String>()
        trackedEndpointTokens.forEach { token ->
            val endpointRegex =
                Regex("$componentName::${Regex.escape(token)}(?:\\(|\\b)")
            if (endpointRegex.containsMatchIn(diagramText)) {
                detected += "$componentName::$token"
            }
        }
        return detected.toList()
    }

    /**
     * The file names match ignoring case, and the first file with each name wins. Files with any
     * other name are ignored here but still searched as a fallback in collectDiagramTests.
     */
    private fun splitSummaryAndDetailedDotFiles(dotFiles: List<File>): Pair<File?, File?> {
        var summarized: File? = null
        var detailed: File? = null
        dotFiles.forEach { dot ->
            when {
                dot.name.equals("taint_flow.dot", ignoreCase = true) && summarized == null -> summarized = dot
                dot.name.equals("taint_flow_full.dot", ignoreCase = true) && detailed == null -> detailed = dot
            }
        }
        return summarized to detailed
    }

    /**
     * A qualified selector matches "selector(" anywhere in the entry point. An unqualified one
     * needs "::" before it, so "run" matches "A::run(int)" but not a free "run(int)".
     */
    private fun entryPointMatchesSelector(
        demangledEntryPoint: String,
        selector: String,
    ): Boolean {
        val normalizedSelector = selector.removeSuffix("()")
        if (normalizedSelector.isBlank()) {
            return false
        }

        return if (normalizedSelector.contains("::")) {
            demangledEntryPoint.contains("$normalizedSelector(")
        } else {
            demangledEntryPoint.contains("::$normalizedSelector(")
        }
    }

    /**
     * Views 03 and 04, where over-approximated hits give WARNING instead of FAILED.
     */
    private fun isDetailedDataFlowView(viewId: String): Boolean = viewId == view3Id || viewId == view4Id

    /**
     * Writes a five-column table with one header row, a separator and one data row. Empty lists
     * show "none", and items are backticked and joined with <br/> so each cell stays on a single
     * markdown line.
     */
    private fun appendRuleTable(
        markdown: StringBuilder,
        result: StigExampleGroupResult,
        expectedColumnHeader: String = "Expected present",
        functionsColumnHeader: String = "Functions",
        detectedColumnHeader: String = "Detected",
    ) {
        val expected =
            if (result.expectedFunctions.isEmpty()) {
                "none"
            } else {
                result.expectedFunctions.joinToString("<br/>") { "`$it`" }
            }
        val detected =
            if (result.detectedFunctions.isEmpty()) {
                "none"
            } else {
                result.detectedFunctions.joinToString("<br/>") { "`$it`" }
            }
        val functions =
            if (result.functions.isEmpty()) {
                "none"
            } else {
                result.functions.joinToString("<br/>") { "`$it`" }
            }
        // The status enum name is wrapped in a span with the stig-tests-status class so rendered
        // pages can style it.
        val status = """<span class="stig-tests-status">${result.status.name}</span>"""
        markdown.appendLine(
            "| $expectedColumnHeader | $detectedColumnHeader | $functionsColumnHeader | " +
                "Status | Note |",
        )
        markdown.appendLine("| --- | --- | --- | --- | --- |")
        markdown.appendLine(
            "| $expected | $detected | $functions | $status | ${result.note} |",
        )
    }
}
