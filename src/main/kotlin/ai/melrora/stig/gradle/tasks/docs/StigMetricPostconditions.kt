/*
 * Checks computed code metrics for internal consistency and turns each broken rule into a
 * high-severity problem. stigMetricPostconditionViolations is the entry point: it takes
 * per-function values, element totals, per-sink values and optional LLVM IR module diagnostics,
 * and appends one StigMetricPostconditionViolation per failed rule to a single list in a fixed
 * order. Small private helpers do the comparisons, each within a tolerance. Each helper skips
 * non-finite operands, so a NaN or infinity is reported only by the finiteness check. NEXY scores
 * are recomputed through NexyReportPayloads and compared on the percent scale.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.llvm.LlvmIrFunctionMetrics
import ai.melrora.stig.engine.llvm.LlvmIrModuleDiagnostics
import ai.melrora.stig.engine.metrics.nexy.MetricScope
import ai.melrora.stig.engine.metrics.nexy.NexyEvidenceAvailability
import ai.melrora.stig.engine.metrics.nexy.NexyReportPayloads
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import kotlin.math.abs

/**
 * Metrics that add up from functions to the element: the element value of each must equal the sum
 * over its functions, and no sink may exceed the element. The list order also sets the order of
 * the reported violations.
 */
internal val STIG_ADDITIVE_METRIC_KEYS: List<String> = listOf(
    "cognitiveComplexity",
    "branches",
    "statements",
    "parameters",
    "variables",
    "lines",
    "recommendedTests",
)

/**
 * The raw inputs for the NEXY recomputation. recommendedTests is left out, so a missing or odd
 * recommendedTests never blocks or changes that check.
 */
private val STIG_NEXY_SOURCE_METRIC_KEYS: List<String> =
    STIG_ADDITIVE_METRIC_KEYS.filterNot { it == "recommendedTests" }

/**
 * Analyzer metrics that only sinks must carry; they are also fed into the sink NEXY recomputation.
 */
private val STIG_ANALYZER_METRIC_KEYS: List<String> =
    listOf("sourcesUsed", "dataFlowBranches", "dataFlowStatements", "controlFlowStatements")

/**
 * Everything a sink must hold: the seven additive keys, the four analyzer keys and nexy, twelve
 * keys in all.
 */
private val STIG_SINK_REQUIRED_METRIC_KEYS: List<String> =
    STIG_ADDITIVE_METRIC_KEYS + STIG_ANALYZER_METRIC_KEYS + "nexy"

/**
 * Absolute slack for every comparison except the NEXY recomputation, so float noise such as
 * 3.0000000001 against 3.0 passes while any whole-unit difference fails.
 */
private const val STIG_METRIC_POSTCONDITION_TOLERANCE: Double = 1e-9

// Nexy is compared on the percent scale (0..100).
private const val STIG_NEXY_PAYLOAD_PERCENT_TOLERANCE: Double = 0.000050001

/**
 * Maps a violation onto the shared problem type, always at HIGH severity, with the short message
 * and the value-bearing details.
 */
internal fun StigMetricPostconditionViolation.toStigProblem(): PostconditionViolated =
    PostconditionViolated(message, ProblemSeverity.HIGH, details)

/**
 * Turns one function's integer metrics into the string-keyed map the checks read, in the same key
 * order as STIG_ADDITIVE_METRIC_KEYS. It has no nexy entry, so passed straight to the checks it
 * would trip required-metric-present for nexy.
 */
internal fun StigFunctionMetricValues.asStigMetricValues(): Map<String, Double> =
    linkedMapOf(
        "cognitiveComplexity" to cognitiveComplexity.toDouble(),
        "branches" to branches.toDouble(),
        "statements" to statements.toDouble(),
        "parameters" to parameters.toDouble(),
        "variables" to variables.toDouble(),
        "lines" to lines.toDouble(),
        "recommendedTests" to recommendedTests.toDouble(),
    )

/**
 * Builds element totals by summing each metric across all functions. With no functions every total
 * is 0.0, and no nexy entry is added.
 */
internal fun stigElementMetricValues(
    functionMetrics: Iterable<StigFunctionMetricValues>,
): Map<String, Double> {
    // Materialized once so the seven sums below all walk the same items, even if the Iterable can
    // only be traversed once.
    val functions = functionMetrics.toList()
    return linkedMapOf(
        "cognitiveComplexity" to functions.sumOf { it.cognitiveComplexity }.toDouble(),
        "branches" to functions.sumOf { it.branches }.toDouble(),
        "statements" to functions.sumOf { it.statements }.toDouble(),
        "parameters" to functions.sumOf { it.parameters }.toDouble(),
        "variables" to functions.sumOf { it.variables }.toDouble(),
        "lines" to functions.sumOf { it.lines }.toDouble(),
        "recommendedTests" to functions.sumOf { it.recommendedTests }.toDouble(),
    )
}

/**
 * Runs every postcondition and returns the violations in a fixed order. First come the
 * per-function, element and sink presence and value checks, with function NEXY. Then
 * function-sum-equals-element, the branches ordering, element NEXY and the sink bound, ordering
 * and NEXY checks. LLVM IR checks come last. An empty result means every rule held. Checks whose
 * inputs are missing or non-finite skip quietly, because the presence and finiteness checks
 * already report those cases.
 */
internal fun stigMetricPostconditionViolations(
    functions: List<StigNamedMetricValues>,
    element: Map<String, Double>,
    sinks: List<StigNamedMetricValues>,
    irDiagnostics: LlvmIrModuleDiagnostics? = null,
): List<StigMetricPostconditionViolation> = buildList<StigMetricPostconditionViolation> {
    functions.forEach { function ->
        val scope = "function '${function.name}'"
        // Functions must carry the seven additive keys plus nexy; analyzer keys are not required
        // at this level.
        addRequiredMetricViolations(scope, function.values, STIG_ADDITIVE_METRIC_KEYS + "nexy")
        addMetricValueViolations(scope, function.values)
        // Only functions pass their own NEXY weights; the element and sink recomputations use the
        // empty default.
        addNexyViolations(
            scope = scope,
            metricScope = MetricScope.FUNCTION,
            values = function.values,
            requiredMetricKeys = STIG_NEXY_SOURCE_METRIC_KEYS,
            evidence = NexyEvidenceAvailability(),
            weights = function.nexyWeights,
        )
    }
    addRequiredMetricViolations("element", element, STIG_ADDITIVE_METRIC_KEYS + "nexy")
    addMetricValueViolations("element", element)

    sinks.forEach { sink ->
        addRequiredMetricViolations("sink '${sink.name}'", sink.values, STIG_SINK_REQUIRED_METRIC_KEYS)
        addMetricValueViolations("sink '${sink.name}'", sink.values)
    }

    // For each additive key, the element value must equal the sum over functions. Example:
    // branches 2 and 3 in two functions against element.branches 6 gives a gap of 1, well above
    // 1e-9, so one violation is reported with actual 5.0 and expected 6.0.
    STIG_ADDITIVE_METRIC_KEYS.forEach { metricKey ->
        val functionValues = functions.mapNotNull { it.values[metricKey] }
        // If any function lacks the key or holds NaN or infinity, a sum would mislead, so the key
        // is skipped; those gaps were reported above. With no functions, the sum is 0.0 and the
        // element value must be 0.
        if (functionValues.size != functions.size || functionValues.any { !it.isFinite() }) {
            return@forEach
        }
        val functionSum = functionValues.sum()
        val elementValue = element[metricKey]
        // A missing or non-finite element value is left to the presence and finiteness checks.
        if (elementValue == null || !elementValue.isFinite() || stigMetricsEqual(functionSum, elementValue)) {
            return@forEach
        }
        this += StigMetricPostconditionViolation(
            rule = "function-sum-equals-element",
            scope = "element",
            metric = "sum(function.$metricKey)",
            actualValue = functionSum,
            operator = "equal to",
            expectedMetric = "element.$metricKey",
            expectedValue = elementValue,
        )
    }

    // Branches may not exceed statements at any level; a pair with a missing key is skipped.
    functions.forEach { function ->
        addSourceMetricOrderingViolations("function '${function.name}'", function.values)
    }
    addSourceMetricOrderingViolations("element", element)
    // Element NEXY is recomputed at COMPONENT scope with default weights.
    addNexyViolations(
        scope = "element",
        metricScope = MetricScope.COMPONENT,
        values = element,
        requiredMetricKeys = STIG_NEXY_SOURCE_METRIC_KEYS,
        evidence = NexyEvidenceAvailability(),
    )
    // Pairs each sink key with the element key that bounds it. The names coincide, but the map
    // keeps the sink and element sides separate.
    val sinkToElementMetric = linkedMapOf(
        "cognitiveComplexity" to "cognitiveComplexity",
        "branches" to "branches",
        "statements" to "statements",
        "parameters" to "parameters",
        "variables" to "variables",
        "lines" to "lines",
        "recommendedTests" to "recommendedTests",
    )
    sinks.forEach { sink ->
        val scope = "sink '${sink.name}'"
        sinkToElementMetric.forEach { (sinkMetric, elementMetric) ->
            val sinkValue = sink.values[sinkMetric] ?: return@forEach
            val elementValue = element[elementMetric] ?: return@forEach
            addLessThanOrEqualViolation(
                rule = "sink-metric-does-not-exceed-element",
                scope = scope,
                leftMetric = sinkMetric,
                leftValue = sinkValue,
                rightMetric = "element.$elementMetric",
                rightValue = elementValue,
            )
        }
        addSourceMetricOrderingViolations(scope, sink.values)
        // Together these lines enforce the chain dataFlowBranches <= dataFlowStatements <=
        // controlFlowStatements, on top of branches <= statements.
        addLessThanOrEqualViolation(scope, sink.values, "dataFlowStatements", "controlFlowStatements")
        addLessThanOrEqualViolation(scope, sink.values, "dataFlowBranches", "dataFlowStatements")
        // Sinks recompute NEXY from the source and analyzer metrics together, at SINK scope with
        // hasReachabilityCore set in the evidence.
        addNexyViolations(
            scope = scope,
            metricScope = MetricScope.SINK,
            values = sink.values,
            requiredMetricKeys = STIG_NEXY_SOURCE_METRIC_KEYS + STIG_ANALYZER_METRIC_KEYS,
            evidence = NexyEvidenceAvailability(
                hasReachabilityCore = true,
            ),
        )
    }
    // IR checks run only when diagnostics are supplied, and their violations come last in the
    // list.
    irDiagnostics?.let { diagnostics ->
        addLlvmIrViolations(diagnostics)
    }
}

/**
 * Reports each required key absent from values, with null actual and expected values so the
 * details print 'missing' and 'n/a'. Only presence is checked here; a present NaN passes.
 */
private fun MutableList<StigMetricPostconditionViolation>.addRequiredMetricViolations(
    scope: String,
    values: Map<String, Double>,
    requiredMetricKeys: List<String>,
) {
    requiredMetricKeys.filterNot(values::containsKey).forEach { metricKey ->
        this += StigMetricPostconditionViolation(
            rule = "required-metric-present",
            scope = scope,
            metric = metricKey,
            actualValue = null,
            operator = "present in",
            expectedMetric = scope,
            expectedValue = null,
        )
    }
}

/**
 * Looks at every key present, required or not, including nexy and any extra keys.
 */
private fun MutableList<StigMetricPostconditionViolation>.addMetricValueViolations(
    scope: String,
    values: Map<String, Double>,
) {
    values.forEach { (metricKey, value) ->
        when {
            // NaN and infinities land only in this branch, so -Infinity is reported once as
            // non-finite and not again as negative.
            !value.isFinite() -> this += StigMetricPostconditionViolation(
                rule = "metric-value-is-finite",
                scope = scope,
                metric = metricKey,
                actualValue = value,
                operator = "finite relative to",
                expectedMetric = "zero",
                expectedValue = 0.0,
            )
            // Values down to -1e-9 count as zero: -1e-12 passes, while -0.001 fails.
            value < -STIG_METRIC_POSTCONDITION_TOLERANCE -> this += StigMetricPostconditionViolation(
                rule = "metric-value-is-non-negative",
                scope = scope,
                metric = metricKey,
                actualValue = value,
                operator = "greater than or equal to",
                expectedMetric = "zero",
                expectedValue = 0.0,
            )
        }
    }
}

/**
 * Checks a stored nexy score: first that it is at most 100, then that it matches a fresh
 * computation from the raw metrics. A missing or non-finite nexy skips both checks, leaving it to
 * the presence and finiteness checks.
 */
private fun MutableList<StigMetricPostconditionViolation>.addNexyViolations(
    scope: String,
    metricScope: MetricScope,
    values: Map<String, Double>,
    requiredMetricKeys: List<String>,
    evidence: NexyEvidenceAvailability,
    weights: Map<String, Double> = emptyMap(),
) {
    val actual = values["nexy"] ?: return
    if (!actual.isFinite()) {
        return
    }
    // Only the upper bound is checked here; a negative nexy is caught by the non-negative check
    // over all values.
    addLessThanOrEqualViolation(
        rule = "nexy-within-percent-range",
        scope = scope,
        leftMetric = "nexy",
        leftValue = actual,
        rightMetric = "percentMaximum",
        rightValue = 100.0,
    )
    val rawValues = requiredMetricKeys.mapNotNull { metricKey ->
        values[metricKey]?.let { metricKey to it }
    }.toMap()
    // The recomputation runs only on a full set of finite, non-negative inputs. Otherwise the
    // stored score is not compared, because faulty inputs are already reported elsewhere.
    if (rawValues.size != requiredMetricKeys.size || rawValues.values.any { !it.isFinite() || it < 0.0 }) {
        return
    }
    // The model's composite score is multiplied by 100 to match the percent scale of the stored
    // value.
    val expected = NexyReportPayloads.applyDefaultModels(
        scope = metricScope,
        rawMetrics = rawValues,
        weights = weights,
        evidence = evidence,
    ).composite.nexy * 100.0
    // Uses the looser NEXY tolerance: a stored 42.12345 and a recomputed 42.12349 differ by
    // 0.00004 and pass, while a gap of 0.0001 fails.
    addEqualityViolation(
        rule = "nexy-equals-recomputed-value",
        scope = scope,
        leftMetric = "nexy",
        leftValue = actual,
        rightMetric = "recomputedNexy",
        rightValue = expected,
        tolerance = STIG_NEXY_PAYLOAD_PERCENT_TOLERANCE,
    )
}

/**
 * Checks an LLVM IR module summary against itself and against its per-function list. Counts must
 * be non-negative, summed function figures must equal the module totals, and each source category
 * must match its summary figures. The category figures must cover the module, and instruction
 * lines must nest inside function lines, which nest inside module lines. Each function is then
 * checked on its own.
 */
private fun MutableList<StigMetricPostconditionViolation>.addLlvmIrViolations(
    diagnostics: LlvmIrModuleDiagnostics,
) {
    val summary = diagnostics.summary
    val scope = "LLVM IR module '${diagnostics.modulePath}'"
    addNonNegativeIntegerViolations(
        scope = scope,
        values = linkedMapOf(
            "functionCount" to summary.functionCount,
            "irLines" to summary.irLines,
            "functionIrLines" to summary.functionIrLines,
            "instructionLines" to summary.instructionLines,
            "bytes" to summary.bytes,
            "selectedCompilationUnitFunctions" to summary.selectedCompilationUnitFunctions,
            "selectedCompilationUnitInstructionLines" to summary.selectedCompilationUnitInstructionLines,
            "harnessFunctions" to summary.harnessFunctions,
            "harnessInstructionLines" to summary.harnessInstructionLines,
            "stubFunctions" to summary.stubFunctions,
            "stubInstructionLines" to summary.stubInstructionLines,
            "dependencyFunctions" to summary.dependencyFunctions,
            "dependencyInstructionLines" to summary.dependencyInstructionLines,
            "unknownFunctions" to summary.unknownFunctions,
            "unknownInstructionLines" to summary.unknownInstructionLines,
        ),
    )
    addIntegerEqualityViolation(
        rule = "ir-function-count-equals-module-total",
        scope = scope,
        leftValue = diagnostics.functions.size,
        leftMetric = "functions.size",
        rightValue = summary.functionCount,
        rightMetric = "summary.functionCount",
    )
    addIntegerEqualityViolation(
        rule = "ir-function-lines-equal-module-total",
        scope = scope,
        leftValue = diagnostics.functions.sumOf { it.irLines },
        leftMetric = "sum(function.irLines)",
        rightValue = summary.functionIrLines,
        rightMetric = "summary.functionIrLines",
    )
    addIntegerEqualityViolation(
        rule = "ir-instructions-equal-module-total",
        scope = scope,
        leftValue = diagnostics.functions.sumOf { it.instructionLines },
        leftMetric = "sum(function.instructionLines)",
        rightValue = summary.instructionLines,
        rightMetric = "summary.instructionLines",
    )
    // Each category pairs a name, matched as a string against a function's sourceCategory, with
    // its summary counts.
    listOf(
        IrCategorySummary(
            name = "selected",
            functionCount = summary.selectedCompilationUnitFunctions,
            instructionLines = summary.selectedCompilationUnitInstructionLines,
        ),
        IrCategorySummary(
            name = "harness",
            functionCount = summary.harnessFunctions,
            instructionLines = summary.harnessInstructionLines,
        ),
        IrCategorySummary(
            name = "stub",
            functionCount = summary.stubFunctions,
            instructionLines = summary.stubInstructionLines,
        ),
        IrCategorySummary(
            name = "dependency",
            functionCount = summary.dependencyFunctions,
            instructionLines = summary.dependencyInstructionLines,
        ),
        IrCategorySummary(
            name = "unknown",
            functionCount = summary.unknownFunctions,
            instructionLines = summary.unknownInstructionLines,
        ),
    ).also { categorySummary ->
        categorySummary.forEach { category ->
            val functions = diagnostics.functions.filter { it.sourceCategory == category.name }
            // A function whose sourceCategory is none of the five names falls into no category
            // list here.
            addIntegerEqualityViolation(
                rule = "ir-source-category-functions-equal-module-total",
                scope = scope,
                leftValue = functions.size,
                leftMetric = "${category.name}.functions",
                rightValue = category.functionCount,
                rightMetric = "summary.${category.name}Functions",
            )
            addIntegerEqualityViolation(
                rule = "ir-source-category-instructions-equal-module-total",
                scope = scope,
                leftValue = functions.sumOf { it.instructionLines },
                leftMetric = "sum(${category.name}.instructionLines)",
                rightValue = category.instructionLines,
                rightMetric = "summary.${category.name}InstructionLines",
            )
        }
        // The cover checks read only summary fields. For example, selected 4, harness 1, stub 0,
        // dependency 2 and unknown 0 sum to 7, which must equal summary.functionCount.
        addIntegerEqualityViolation(
            rule = "ir-source-category-functions-cover-module",
            scope = scope,
            leftValue = categorySummary.sumOf { it.functionCount },
            leftMetric = "sum(sourceCategory.functionCount)",
            rightValue = summary.functionCount,
            rightMetric = "summary.functionCount",
        )
        addIntegerEqualityViolation(
            rule = "ir-source-category-instructions-cover-module",
            scope = scope,
            leftValue = categorySummary.sumOf { it.instructionLines },
            leftMetric = "sum(sourceCategory.instructionLines)",
            rightValue = summary.instructionLines,
            rightMetric = "summary.instructionLines",
        )
    }
    // Module-level nesting: instructionLines <= functionIrLines <= irLines.
    addIntegerLessThanOrEqualViolation(
        rule = "ir-instructions-lte-function-lines",
        scope = scope,
        leftValue = summary.instructionLines,
        leftMetric = "summary.instructionLines",
        rightValue = summary.functionIrLines,
        rightMetric = "summary.functionIrLines",
    )
    addIntegerLessThanOrEqualViolation(
        rule = "ir-function-lines-lte-module-lines",
        scope = scope,
        leftValue = summary.functionIrLines,
        leftMetric = "summary.functionIrLines",
        rightValue = summary.irLines,
        rightMetric = "summary.irLines",
    )
    diagnostics.functions.forEach { function ->
        addLlvmIrFunctionViolations(function)
    }
}

/**
 * Per-function IR checks: counters must be non-negative, instruction lines must fit within the
 * function's IR lines, and each counted opcode kind must be at most the instruction lines.
 */
private fun MutableList<StigMetricPostconditionViolation>.addLlvmIrFunctionViolations(
    function: LlvmIrFunctionMetrics,
) {
    val scope = "LLVM IR function '${function.demangledName}'"
    addNonNegativeIntegerViolations(
        scope = scope,
        values = linkedMapOf(
            "startLine" to function.startLine,
            "irLines" to function.irLines,
            "instructionLines" to function.instructionLines,
            "bytes" to function.bytes,
            "calls" to function.calls,
            "invokes" to function.invokes,
            "loads" to function.loads,
            "stores" to function.stores,
            "branches" to function.branches,
            "returns" to function.returns,
        ),
    )
    addIntegerLessThanOrEqualViolation(
        rule = "ir-instructions-lte-function-lines",
        scope = scope,
        leftValue = function.instructionLines,
        leftMetric = "instructionLines",
        rightValue = function.irLines,
        rightMetric = "irLines",
    )
    // Each opcode kind is bounded on its own, not as a sum, so 5 calls and 4 loads in 6
    // instruction lines pass.
    linkedMapOf(
        "calls" to function.calls,
        "invokes" to function.invokes,
        "loads" to function.loads,
        "stores" to function.stores,
        "branches" to function.branches,
        "returns" to function.returns,
    ).forEach { (opcode, count) ->
        addIntegerLessThanOrEqualViolation(
            rule = "ir-opcode-count-lte-instructions",
            scope = scope,
            leftValue = count,
            leftMetric = opcode,
            rightValue = function.instructionLines,
            rightMetric = "instructionLines",
        )
    }
}

/**
 * Integer counterpart of the non-negative check; it uses no tolerance and reuses the same rule
 * name.
 */
private fun MutableList<StigMetricPostconditionViolation>.addNonNegativeIntegerViolations(
    scope: String,
    values: Map<String, Int>,
) {
    values.filterValues { it < 0 }.forEach { (metric, value) ->
        this += StigMetricPostconditionViolation(
            rule = "metric-value-is-non-negative",
            scope = scope,
            metric = metric,
            actualValue = value.toDouble(),
            operator = "greater than or equal to",
            expectedMetric = "zero",
            expectedValue = 0.0,
        )
    }
}

/**
 * Widens both sides to Double, which holds any Int exactly, and uses the default 1e-9 tolerance,
 * so whole numbers must match exactly.
 */
private fun MutableList<StigMetricPostconditionViolation>.addIntegerEqualityViolation(
    rule: String,
    scope: String,
    leftValue: Int,
    leftMetric: String,
    rightValue: Int,
    rightMetric: String,
) {
    addEqualityViolation(rule, scope, leftMetric, leftValue.toDouble(), rightMetric, rightValue.toDouble())
}

/**
 * Same widening as the equality helper; for whole numbers the 1e-9 slack means a strict integer
 * comparison.
 */
private fun MutableList<StigMetricPostconditionViolation>.addIntegerLessThanOrEqualViolation(
    rule: String,
    scope: String,
    leftValue: Int,
    leftMetric: String,
    rightValue: Int,
    rightMetric: String,
) {
    addLessThanOrEqualViolation(rule, scope, leftMetric, leftValue.toDouble(), rightMetric, rightValue.toDouble())
}

private fun MutableList<StigMetricPostconditionViolation>.addSourceMetricOrderingViolations(
    scope: String,
    values: Map<String, Double>,
) {
    addLessThanOrEqualViolation(scope, values, "branches", "statements")
}

/**
 * Looks up both metrics and skips if either is absent. The rule name is built from the two keys,
 * for example branches-lte-statements.
 */
private fun MutableList<StigMetricPostconditionViolation>.addLessThanOrEqualViolation(
    scope: String,
    values: Map<String, Double>,
    leftMetric: String,
    rightMetric: String,
) {
    val leftValue = values[leftMetric] ?: return
    val rightValue = values[rightMetric] ?: return
    addLessThanOrEqualViolation(
        rule = "$leftMetric-lte-$rightMetric",
        scope = scope,
        leftMetric = leftMetric,
        leftValue = leftValue,
        rightMetric = rightMetric,
        rightValue = rightValue,
    )
}

/**
 * Core bound check: a non-finite operand skips the check, and the left value may exceed the right
 * by at most 1e-9. Example: 7.0000000005 against 7.0 passes, while 8.0 against 7.0 gives a
 * violation.
 */
private fun MutableList<StigMetricPostconditionViolation>.addLessThanOrEqualViolation(
    rule: String,
    scope: String,
    leftMetric: String,
    leftValue: Double,
    rightMetric: String,
    rightValue: Double,
) {
    if (!leftValue.isFinite() || !rightValue.isFinite()) {
        return
    }
    if (leftValue <= rightValue + STIG_METRIC_POSTCONDITION_TOLERANCE) {
        return
    }
    this += StigMetricPostconditionViolation(
        rule = rule,
        scope = scope,
        metric = leftMetric,
        actualValue = leftValue,
        operator = "less than or equal to",
        expectedMetric = rightMetric,
        expectedValue = rightValue,
    )
}

/**
 * Core equality check with a tolerance the caller chooses; NaN or infinity on either side skips
 * the check instead of reporting it.
 */
private fun MutableList<StigMetricPostconditionViolation>.addEqualityViolation(
    rule: String,
    scope: String,
    leftMetric: String,
    leftValue: Double,
    rightMetric: String,
    rightValue: Double,
    tolerance: Double = STIG_METRIC_POSTCONDITION_TOLERANCE,
) {
    if (!leftValue.isFinite() || !rightValue.isFinite()) {
        return
    }
    if (stigMetricsEqual(leftValue, rightValue, tolerance)) {
        return
    }
    this += StigMetricPostconditionViolation(
        rule = rule,
        scope = scope,
        metric = leftMetric,
        actualValue = leftValue,
        operator = "equal to",
        expectedMetric = rightMetric,
        expectedValue = rightValue,
    )
}

/**
 * True when the absolute difference is within the tolerance, inclusive of the boundary.
 */
private fun stigMetricsEqual(
    left: Double,
    right: Double,
    tolerance: Double = STIG_METRIC_POSTCONDITION_TOLERANCE,
): Boolean = abs(left - right) <= tolerance

/** The raw source metrics of one function, as `function_metrics.json` records them. */
internal data class StigFunctionMetricValues(
    val cognitiveComplexity: Int,
    val branches: Int,
    val statements: Int,
    val parameters: Int,
    val variables: Int,
    val lines: Int,
    val recommendedTests: Int,
)

/** The metric [values] of one named function or sink, with the NEXY weights it was computed with (empty: defaults). */
internal data class StigNamedMetricValues(
    val name: String,
    val values: Map<String, Double>,
    val nexyWeights: Map<String, Double> = emptyMap(),
)

/** One broken metric rule: [metric] in [scope] is [actualValue], not [operator] [expectedMetric] ([expectedValue]). */
internal data class StigMetricPostconditionViolation(
    val rule: String,
    val scope: String,
    val metric: String,
    val actualValue: Double?,
    val operator: String,
    val expectedMetric: String,
    val expectedValue: Double?,
) {
    /**
     * A short headline that leaves out the values; details carries them.
     */
    val message: String get() = "Metric postcondition '$rule' failed for $scope: $metric must be $operator $expectedMetric."

    /**
     * Example: 'element: branches=5.0 must be less than or equal to statements=3.0 (rule
     * branches-lte-statements)'. A null actual value prints as missing, and a null expected value
     * as n/a.
     */
    val details: String get() = "$scope: $metric=${actualValue ?: "missing"} must be $operator $expectedMetric=${expectedValue ?: "n/a"} (rule $rule)"
}

/** The module totals of one source category of LLVM IR functions. */
private data class IrCategorySummary(val name: String, val functionCount: Int, val instructionLines: Int)
