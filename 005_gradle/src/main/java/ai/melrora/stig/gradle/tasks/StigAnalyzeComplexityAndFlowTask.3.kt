package ai.melrora.stig.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.",
)
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {

    /**
     * Builds one diagram entry for a sink's kept nodes. Linked maps keep keys in insertion order,
     * so the emitted key order is fixed.
     */
    private fun buildDiagramEntry(
        nodeLookup: NodeMetricLookupResult,
        keptNodeIds: Set<String>,
        sinkSlug: String,
        sinkDisplayName: String?,
        relativeDotPath: String,
        thresholdProfile: ThresholdProfile,
        sinkWarningThresholds: Map<String, Double>,
        sinkErrorThresholds: Map<String, Double>,
        sinkTooHighThresholds: Map<String, Double>,
        componentWarningThresholds: Map<String, Double>,
        componentErrorThresholds: Map<String, Double>,
        componentTooHighThresholds: Map<String, Double>,
    ): Map<String, Any?> {
        val totals = computeTotals(
            keptNodeIds = keptNodeIds,
            nodeLookup = nodeLookup
        )

        // All three threshold levels come from the same profile, so a sink is never judged against
        // component limits.
        val mediumThresholds = when (thresholdProfile) {
            ThresholdProfile.COMPONENT -> componentWarningThresholds
            ThresholdProfile.SINK -> sinkWarningThresholds
        }
        val highManageableThresholds = when (thresholdProfile) {
            ThresholdProfile.COMPONENT -> componentErrorThresholds
            ThresholdProfile.SINK -> sinkErrorThresholds
        }
        val highNonManageableThresholds = when (thresholdProfile) {
            ThresholdProfile.COMPONENT -> componentTooHighThresholds
            ThresholdProfile.SINK -> sinkTooHighThresholds
        }

        // Integer totals are widened to Double so every metric goes through the same threshold
        // comparison; compositeComplexity is already a Double.
        val metricValues = linkedMapOf<String, Double>(
            "cognitiveComplexity" to totals.cognitiveComplexity.toDouble(),
            "branches" to totals.branches.toDouble(),
            "statements" to totals.statements.toDouble(),
            "parameters" to totals.parameters.toDouble(),
            "variables" to totals.variables.toDouble(),
            "lines" to totals.lines.toDouble(),
            "compositeComplexity" to totals.compositeComplexity,
            "recommendedTests" to totals.recommendedTests.toDouble()
        )

        val metricTotals = linkedMapOf<String, Map<String, Any?>>()
        METRIC_ORDER.forEach { metric ->
            val value = metricValues[metric] ?: 0.0
            val mediumThreshold = mediumThresholds[metric]
            val highThreshold = highManageableThresholds[metric]
            val nonManageableThreshold = highNonManageableThresholds[metric]

            val indication = classifyComplexityIndication(
                value = value,
                mediumThreshold = mediumThreshold,
                highThreshold = highThreshold,
                nonManageableThreshold = nonManageableThreshold,
            )
            // Thresholds are inclusive and a missing threshold is never reached. For example, a
            // value of 15.0 against a medium threshold of 15.0 sets mediumReached.
            val mediumReached = mediumThreshold != null && value >= mediumThreshold
            val highReached = highThreshold != null && value >= highThreshold
            val nonManageableReached = nonManageableThreshold != null && value >= nonManageableThreshold

            // The alias keys repeat the values above under other names. highComplexity* and
            // warning* follow the medium level, error* the high level, and tooHigh* and
            // notManageable* the non-manageable level.
            metricTotals[metric] = linkedMapOf<String, Any?>(
                "value" to toMetricValue(metric, value),
                "mediumThreshold" to mediumThreshold?.let { toThresholdValue(it) },
                "highThreshold" to highThreshold?.let { toThresholdValue(it) },
                "nonManageableThreshold" to nonManageableThreshold?.let { toThresholdValue(it) },
                "complexityIndication" to indication.label,
                "mediumReached" to mediumReached,
                "highReached" to highReached,
                "nonManageableReached" to nonManageableReached,
                // Aliases
                "highComplexityThreshold" to mediumThreshold?.let { toThresholdValue(it) },
                "notManageableThreshold" to nonManageableThreshold?.let { toThresholdValue(it) },
                "highComplexityReached" to mediumReached,
                "notManageableReached" to nonManageableReached,
                "tooHighThreshold" to nonManageableThreshold?.let { toThresholdValue(it) },
                "tooHighReached" to nonManageableReached,
                "warningThreshold" to mediumThreshold?.let { toThresholdValue(it) },
                "errorThreshold" to highThreshold?.let { toThresholdValue(it) },
                "warningReached" to mediumReached,
                "errorReached" to highReached
            )
        }

        // The uncertainty class, rationale, text and safety impact are all derived from this one
        // overall indication.
        val overallIndication = determineOverallComplexityIndication(metricTotals)
        val complexityRelatedUncertaintyClass = determineComplexityRelatedUncertaintyClass(overallIndication)
        val complexityRelatedUncertaintyRationale = determineComplexityRelatedUncertaintyRationale(complexityRelatedUncertaintyClass)
        val impactOnSafetyMeasures = determineImpactOnSafetyMeasures(overallIndication)
        val complexityRelatedUncertaintyText = formatComplexityRelatedUncertaintyText(
            uncertaintyClass = complexityRelatedUncertaintyClass,
            uncertaintyRationale = complexityRelatedUncertaintyRationale
        )

        // Blank tokens are dropped, and duplicates from several nodes collapse to one entry.
        // Sorting keeps the list stable between runs.
        val unmatchedTokens = keptNodeIds
            .mapNotNull { nodeId -> nodeLookup.unmatchedTokensByNodeId[nodeId] }
            .filter { token -> token.isNotBlank() }
            .distinct()
            .sorted()

        // A node counts as matched only if it has metrics. The two counts always add up to
        // nodeCount.
        val matchedNodeCount = keptNodeIds.count { nodeId -> nodeLookup.metricsByNodeId[nodeId] != null }
        val unmatchedNodeCount = keptNodeIds.count { nodeId -> nodeLookup.metricsByNodeId[nodeId] == null }

        return linkedMapOf<String, Any?>(
            "id" to "$relativeDotPath::$sinkSlug",
            "view" to "view3",
            "kind" to "control-detailed",
            "sinkSlug" to sinkSlug,
            "sinkDisplayName" to sinkDisplayName,
            "thresholdProfile" to thresholdProfile.id,
            "dotFile" to relativeDotPath,
            "nodeCount" to keptNodeIds.size,
            "matchedNodeCount" to matchedNodeCount,
            "unmatchedNodeCount" to unmatchedNodeCount,
            "unmatchedFunctions" to unmatchedTokens,
            "complexityRelatedUncertaintyClass" to complexityRelatedUncertaintyClass,
            "complexityRelatedUncertaintyRationale" to complexityRelatedUncertaintyRationale,
            "complexityRelatedUncertaintyText" to complexityRelatedUncertaintyText,
            "overallComplexityIndication" to overallIndication.label,
            "impactOnSafetyMeasures" to impactOnSafetyMeasures,
            "summary" to linkedMapOf<String, Any?>(
                "complexityRelatedUncertaintyClass" to complexityRelatedUncertaintyClass,
                "complexityRelatedUncertaintyRationale" to complexityRelatedUncertaintyRationale,
                "complexityRelatedUncertaintyText" to complexityRelatedUncertaintyText,
                "overallComplexityIndication" to overallIndication.label,
                "impactOnSafetyMeasures" to impactOnSafetyMeasures
            ),
            "totals" to metricTotals
        )
    }

    /**
     * Only the label is emitted, so renaming a label changes the output text.
     */
    private enum class ComplexityIndication(val label: String) {
        LOW("Low"),
        MEDIUM("Medium"),
        HIGH_MANAGEABLE("High acceptable"),
        HIGH_NON_MANAGEABLE("High non-acceptable")
    }

    private enum class ThresholdProfile(val id: String) {
        SINK("sink"),
        COMPONENT("component")
    }

    companion object {
        private val METRIC_ORDER: List<String> = emptyList()
    }
}
