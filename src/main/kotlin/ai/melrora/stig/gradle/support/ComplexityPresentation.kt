package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.metrics.nexy.NexyZone
import ai.melrora.stig.engine.metrics.nexy.SafetyMeasureImpact

/**
 * Presentation and classification mapping for STIG complexity scoring.
 *
 * The scoring pipeline can return complexity either as an existing
 * human-readable indication such as `High acceptable`, an uncertainty class
 * such as `C1..C5`, or as a NEXY value plus safety-measure impact. This helper
 * keeps older indication/class output and newer NEXY zone output on one icon
 * and color scale.
 *
 * Dashboards should normally use [badge] and [gaugeBandKey].
 */
object ComplexityPresentation {
    /**
     * Summary of the older uncertainty-class and safety-measure concepts that
     * can be derived from the newer [NexyZone] classification.
     */
    data class NexyComplexitySummary(
        val zone: NexyZone,
        val uncertaintyClass: String,
        val uncertaintyExplanation: String,
        val overallExplanation: String,
        val impactOnSafetyMeasures: SafetyMeasureImpact,
    ) {
        /**
         * Explanation of [impactOnSafetyMeasures].
         */
        val impactExplanation: String
            get() = impactOnSafetyMeasures.explanation
    }

    /**
     * Normalizes the user-facing overall complexity indication.
     *
     * Accepts indication strings such as `Too low`, `Medium`, and
     * `High acceptable` as well as terms such as `manageable` and
     * `non-manageable`, and maps both vocabularies onto the badge labels
     * shown in Gradle and Dokka reports.
     *
     * @param raw the raw indication or risk-label string.
     * @return the normalized display label.
     */
    fun normalizeOverall(raw: String?): String {
        // Null and whitespace-only input both reach the "n/a" result below.
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return "n/a"
        val key = value.lowercase()
        // An exact alias match wins first. The prefix checks below only catch suffixed variants,
        // such as "medium (derived)" becoming "Medium" or "highly coupled" becoming "High
        // acceptable".
        overallAliases[key]?.let { return it }
        return when {
            key.startsWith("too low") -> "Too low"
            key.startsWith("low") -> "Low"
            key.startsWith("medium") -> "Medium"
            // Every specific "high ..." prefix must come before the bare "high" check below, or
            // "high non-acceptable (x)" would fall into "High acceptable". "too low" and "too
            // high" do not start with "low" or "high", so their order against those checks does
            // not matter.
            key.startsWith("high non-acceptable") -> "High non-acceptable"
            key.startsWith("high non-manageable") -> "High non-acceptable"
            key.startsWith("too high") -> "High non-acceptable"
            key.startsWith("excessive") -> "High non-acceptable"
            key.startsWith("high acceptable") -> "High acceptable"
            key.startsWith("high manageable") -> "High acceptable"
            key.startsWith("high") -> "High acceptable"
            key.startsWith("large") -> "High acceptable"
            else -> value
        }
    }

    /**
     * Maps an overall complexity indication or risk label to its normalized
     * [ComplexityBand].
     *
     * @param raw the raw indication or risk-label string.
     * @return the resolved [ComplexityBand], or [ComplexityBand.UNKNOWN]
     *         when the value is blank or does not match any known band.
     */
    fun bandForOverall(raw: String?): ComplexityBand = bandByOverall[normalizeOverall(raw)] ?: ComplexityBand.UNKNOWN

    /**
     * Maps a complexity-related uncertainty class to its [ComplexityBand].
     *
     * @param raw the raw uncertainty class string (e.g. `"C1"`..`"C5"`).
     * @return the resolved [ComplexityBand], or [ComplexityBand.UNKNOWN]
     *         for blank input or unknown classes.
     */
    fun bandForUncertaintyClass(raw: String?): ComplexityBand =
        bandByUncertaintyClass[raw.orEmpty().trim().uppercase()] ?: ComplexityBand.UNKNOWN

    /**
     * Maps a [SafetyMeasureImpact] to the [ComplexityBand] whose icon and
     * colour should be used for the impact badge.
     *
     * @param impact the safety-measure impact.
     * @return the corresponding [ComplexityBand].
     */
    fun bandForImpact(impact: SafetyMeasureImpact): ComplexityBand =
        when (impact) {
            // TOO_LOW and LOW both map to OPTIONAL in impactForOverall, so OPTIONAL renders with
            // the LOW icon and colour.
            SafetyMeasureImpact.OPTIONAL -> ComplexityBand.LOW
            SafetyMeasureImpact.RECOMMENDED -> ComplexityBand.MEDIUM
            SafetyMeasureImpact.REQUIRED -> ComplexityBand.HIGH
            SafetyMeasureImpact.MANDATORY -> ComplexityBand.TOO_HIGH
        }

    /**
     * Returns the display label for an overall complexity indication, falling
     * back to the normalized raw value when no known band matches.
     *
     * @param raw the raw indication or risk-label string.
     * @return the display label (e.g. `"High acceptable"` or `"n/a"`).
     */
    fun displayOverall(raw: String?): String {
        val band = bandForOverall(raw)
        // Unknown input is shown as its trimmed original text rather than "n/a". Only blank input
        // gives "n/a".
        return if (band == ComplexityBand.UNKNOWN) normalizeOverall(raw) else band.displayLabel
    }

    /**
     * Returns the worse (higher [ComplexityBand.order]) of two overall
     * complexity indications. Either value may be blank.
     *
     * @param a the first raw indication or risk-label string.
     * @param b the second raw indication or risk-label string.
     * @return the normalized label of the worse-scoring band.
     */
    fun worseOverall(a: String, b: String): String {
        val aNorm = normalizeOverall(a)
        val bNorm = normalizeOverall(b)
        // Re-normalizing here is stable: each normalized label, lowercased, is itself an alias key
        // that maps back to the same label.
        val aBand = bandForOverall(aNorm)
        val bBand = bandForOverall(bNorm)
        // Ties keep `a`, including when both sides are unknown. The result is always the
        // normalized label, never the raw input.
        return if (bBand.order > aBand.order) bNorm else aNorm
    }

    /**
     * Maps an already normalized overall complexity label back to the focused
     * uncertainty class.
     *
     * `Too low`, `Low`, and `Medium` map to `C1`, `High acceptable`
     * represents complexity-related uncertainty, and `High non-acceptable`
     * represents complexity-getting-out-of-control.
     *
     * @param overall the normalized overall complexity label.
     * @return `C1`, `C2`, `C3`, or `n/a` when absent.
     */
    fun uncertaintyClassForOverall(overall: String): String =
        when (bandForOverall(overall)) {
            // Medium maps to C1, yet bandForUncertaintyClass turns C1 back into LOW, so the
            // overall label, then class, then band round trip is not lossless. C4 and C5 are never
            // produced here.
            ComplexityBand.TOO_LOW, ComplexityBand.LOW, ComplexityBand.MEDIUM -> "C1"
            ComplexityBand.HIGH -> "C2"
            ComplexityBand.TOO_HIGH -> "C3"
            ComplexityBand.UNKNOWN -> "n/a"
        }

    /**
     * Maps an already normalized overall complexity label to the dashboard
     * safety-measure impact badge when enough information is present.
     *
     * @param overall the normalized overall complexity label.
     * @return the mapped [SafetyMeasureImpact], or `null` when unavailable.
     */
    fun impactForOverall(overall: String): SafetyMeasureImpact? =
        when (bandForOverall(overall)) {
            // TOO_LOW and LOW collapse to the same impact. An unknown label yields null so
            // impactBadge can show "n/a".
            ComplexityBand.TOO_LOW -> SafetyMeasureImpact.OPTIONAL
            ComplexityBand.LOW -> SafetyMeasureImpact.OPTIONAL
            ComplexityBand.MEDIUM -> SafetyMeasureImpact.RECOMMENDED
            ComplexityBand.HIGH -> SafetyMeasureImpact.REQUIRED
            ComplexityBand.TOO_HIGH -> SafetyMeasureImpact.MANDATORY
            ComplexityBand.UNKNOWN -> null
        }

    /**
     * Renders a complexity badge for an overall complexity indication or risk
     * label.
     *
     * @param raw the raw indication or risk-label string.
     * @return the HTML fragment for the badge.
     */
    fun overallBadge(raw: String?): String {
        val band = bandForOverall(raw)
        // This uses the same label fallback as displayOverall, so unknown values still get a
        // badge, styled as UNKNOWN.
        val label = if (band == ComplexityBand.UNKNOWN) normalizeOverall(raw) else band.displayLabel
        return badge(label, band, title = "$label complexity band")
    }

    /**
     * Renders a complexity badge for a complexity-related uncertainty class.
     *
     * @param raw the raw uncertainty class string (e.g. `"C1"`).
     * @return the HTML fragment for the badge.
     */
    fun uncertaintyBadge(raw: String?): String {
        // Uppercasing happens before the blank fallback, so " c2 " is shown and looked up as "C2".
        // Blank input shows a lowercase "n/a", which has no class and resolves to UNKNOWN.
        val label = raw.orEmpty().trim().uppercase().ifBlank { "n/a" }
        return badge(label, bandForUncertaintyClass(label), title = "$label complexity-related uncertainty")
    }

    /**
     * Renders a complexity badge for a [SafetyMeasureImpact].
     *
     * @param impact the safety-measure impact, or `null`.
     * @return the HTML fragment for the badge.
     */
    fun impactBadge(impact: SafetyMeasureImpact?): String =
        if (impact == null) {
            // A null impact gets a fixed tooltip instead of the default "<label> complexity band"
            // one.
            badge("n/a", ComplexityBand.UNKNOWN, "Safety-measure impact is unavailable.")
        } else {
            // The badge text is the impact's `value`, and the tooltip is its explanation.
            badge(impact.value, bandForImpact(impact), title = impact.explanation)
        }

    /**
     * Converts a NEXY percentage to its [NexyZone] using [NexyZone.classify]
     * (fraction = [nexyPercent] / 100).
     *
     * @param nexyPercent NEXY as a percentage in the range `0.0..100.0`.
     * @return the corresponding [NexyZone].
     * @throws IllegalArgumentException when the value is outside `0.0..100.0`.
     */
    fun nexyZoneForPercent(nexyPercent: Double): NexyZone {
        // The range is inclusive at both ends. NaN fails the `in` check, so it is rejected here
        // too, not passed on to classify.
        require(nexyPercent in 0.0..100.0) {
            "NEXY percent must be in 0.0..100.0: $nexyPercent"
        }
        // Example: 42.5 percent becomes the fraction 0.425.
        return NexyZone.classify(nexyPercent / 100.0)
    }

    /**
     * Produces the full [NexyComplexitySummary] for a NEXY percentage,
     * bridging between the new zone classification and the legacy
     * uncertainty-class / safety-measure vocabulary.
     *
     * @param nexyPercent NEXY as a percentage in the range `0.0..100.0`.
     * @return a [NexyComplexitySummary] with zone, uncertainty class, and
     *         safety-measure impact.
     * @throws IllegalArgumentException when the value is outside `0.0..100.0`.
     */
    fun nexySummaryForPercent(nexyPercent: Double): NexyComplexitySummary =
        nexySummaryForZone(nexyZoneForPercent(nexyPercent))

    /**
     * Maps a [NexyZone] to a [NexyComplexitySummary] containing the
     * uncertainty class and safety-measure impact.
     *
     * @param zone the NEXY zone.
     * @return the corresponding [NexyComplexitySummary].
     */
    fun nexySummaryForZone(zone: NexyZone): NexyComplexitySummary {
        // The impact comes from SafetyMeasureImpact.forNexyZone, not from bandForImpact. The badge
        // colour for this impact can therefore differ from the zone's own band colour.
        val impact = SafetyMeasureImpact.forNexyZone(zone)
        return when (zone) {
            // All three low zones share C1. The uncertainty explanation quotes the LOW label as an
            // upper bound, while the overall explanation names the actual zone.
            NexyZone.OUTLIER_LOW, NexyZone.VERY_LOW, NexyZone.LOW -> NexyComplexitySummary(
                zone = zone,
                uncertaintyClass = "C1",
                uncertaintyExplanation = "NEXY is <= ${NexyZone.LOW.displayLabel}",
                overallExplanation = "NEXY is ${zone.displayLabel}",
                impactOnSafetyMeasures = impact,
            )
            // MEDIUM still yields C1. Only HIGH and above raise the class.
            NexyZone.MEDIUM -> NexyComplexitySummary(
                zone = zone,
                uncertaintyClass = "C1",
                uncertaintyExplanation = "NEXY is ${NexyZone.MEDIUM.displayLabel}",
                overallExplanation = "NEXY is ${NexyZone.MEDIUM.displayLabel}",
                impactOnSafetyMeasures = impact,
            )
            NexyZone.HIGH -> NexyComplexitySummary(
                zone = zone,
                uncertaintyClass = "C2",
                uncertaintyExplanation = "NEXY is ${NexyZone.HIGH.displayLabel}",
                overallExplanation = "NEXY is ${NexyZone.HIGH.displayLabel}",
                impactOnSafetyMeasures = impact,
            )
            // VERY_HIGH and OUTLIER_HIGH both reach C3, the highest class produced from a NEXY
            // zone.
            NexyZone.VERY_HIGH -> NexyComplexitySummary(
                zone = zone,
                uncertaintyClass = "C3",
                uncertaintyExplanation = "NEXY is ${NexyZone.VERY_HIGH.displayLabel}",
                overallExplanation = "NEXY is ${NexyZone.VERY_HIGH.displayLabel}",
                impactOnSafetyMeasures = impact,
            )
            NexyZone.OUTLIER_HIGH -> NexyComplexitySummary(
                zone = zone,
                uncertaintyClass = "C3",
                uncertaintyExplanation = "NEXY is ${NexyZone.OUTLIER_HIGH.displayLabel}",
                overallExplanation = "NEXY is ${NexyZone.OUTLIER_HIGH.displayLabel}",
                impactOnSafetyMeasures = impact,
            )
        }
    }

    /**
     * Returns the uncertainty class for a NEXY percentage.
     *
     * @param nexyPercent NEXY as a percentage in the range `0.0..100.0`.
     * @return the uncertainty class string (e.g. `"C1"`..`"C3"`).
     * @throws IllegalArgumentException when the value is outside `0.0..100.0`.
     */
    fun uncertaintyClassForNexyPercent(nexyPercent: Double): String =
        nexySummaryForPercent(nexyPercent).uncertaintyClass

    /**
     * Returns the safety-measure impact for a NEXY percentage.
     *
     * @param nexyPercent NEXY as a percentage in the range `0.0..100.0`.
     * @return the corresponding [SafetyMeasureImpact].
     * @throws IllegalArgumentException when the value is outside `0.0..100.0`.
     */
    fun impactForNexyPercent(nexyPercent: Double): SafetyMeasureImpact =
        nexySummaryForPercent(nexyPercent).impactOnSafetyMeasures

    /**
     * Renders a complexity badge for a [NexyZone], using the zone's JSON key
     * as the CSS class and the icon of the matching [ComplexityBand].
     *
     * @param zone the NEXY zone.
     * @return the HTML fragment for the badge.
     */
    fun nexyZoneBadge(zone: NexyZone): String {
        val band = bandForNexyZone(zone)
        // The colour class comes from the zone's JSON key, not the band, so zones sharing a band
        // (VERY_LOW and LOW) keep distinct CSS classes but show the same icon. The icon carries no
        // title, so the span title is the only tooltip.
        return badge(zone.displayLabel, zone.jsonKey, band.icon, "${zone.displayLabel} NEXY zone")
    }

    /**
     * Returns the CSS class suffix used to colour a gauge band for the given
     * indication or risk-label string.
     *
     * Delegates directly to [bandForOverall] so there is a single source of
     * truth for the label-to-band mapping.
     *
     * @param indication the raw indication or risk-label string.
     * @return a CSS class suffix from [ComplexityBand.cssClass].
     */
    fun gaugeBandKey(indication: String?): String = bandForOverall(indication).cssClass

    /**
     * Builds an HTML complexity badge from a display [text] string and a
     * [ComplexityBand] that determines the CSS class and icon.
     *
     * @param text the badge label.
     * @param band the complexity band.
     * @param title optional tooltip (defaults to `"<label> complexity band"`).
     * @return the HTML fragment for the badge.
     */
    fun badge(text: String, band: ComplexityBand, title: String = "${band.displayLabel} complexity band"): String =
        badge(text, band.cssClass, band.icon, title)

    /**
     * Builds an HTML complexity badge with an explicit CSS class and icon.
     *
     * @param text the badge label.
     * @param cssClass CSS modifier appended to the badge class.
     * @param icon the [StigIcon] to render.
     * @param title the tooltip.
     * @return the HTML fragment for the badge.
     */
    private fun badge(
        text: String,
        cssClass: String,
        icon: StigIcon,
        title: String,
    ): String {
        // Text and attributes are escaped separately because every attribute is double-quoted and
        // only attributes need `"` escaped. The class value is escaped once and reused for both
        // the class and the data attribute.
        val safeText = escapeHtmlText(text)
        val safeTitle = escapeHtmlAttribute(title)
        val safeClass = escapeHtmlAttribute(cssClass)
        return """<span class="stig-complexity-badge stig-complexity-badge--$safeClass" data-stig-complexity-band="$safeClass" title="$safeTitle">${icon.toHtml()}<span>$safeText</span></span>"""
    }

    /** Maps a [NexyZone] to the [ComplexityBand] whose icon represents it. */
    private fun bandForNexyZone(zone: NexyZone): ComplexityBand =
        when (zone) {
            // VERY_HIGH and OUTLIER_HIGH both take the TOO_HIGH icon, matching their shared C3
            // class in nexySummaryForZone.
            NexyZone.OUTLIER_LOW -> ComplexityBand.TOO_LOW
            NexyZone.VERY_LOW, NexyZone.LOW -> ComplexityBand.LOW
            NexyZone.MEDIUM -> ComplexityBand.MEDIUM
            NexyZone.HIGH -> ComplexityBand.HIGH
            NexyZone.VERY_HIGH, NexyZone.OUTLIER_HIGH -> ComplexityBand.TOO_HIGH
        }

    /**
     * Escapes `&`, `<`, and `>` in the given [raw] string for safe embedding
     * inside HTML element content.
     *
     * @param raw the unescaped string.
     * @return the HTML-escaped string.
     */
    private fun escapeHtmlText(raw: String): String = raw
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    /**
     * Escapes `&`, `<`, `>`, and `"` in the given [raw] string for safe
     * embedding inside an HTML attribute value.
     *
     * @param raw the unescaped string.
     * @return the HTML-escaped string.
     */
    private fun escapeHtmlAttribute(raw: String): String = escapeHtmlText(raw).replace("\"", "&quot;")

    /** Aliases from legacy STIG indication terms to the normalized display labels. */
    private val overallAliases: Map<String, String> = mapOf(
        "too low" to "Too low",
        "low" to "Low",
        "medium" to "Medium",
        "high" to "High acceptable",
        "high acceptable" to "High acceptable",
        "high manageable" to "High acceptable",
        "large" to "High acceptable",
        "too high" to "High non-acceptable",
        "high non-acceptable" to "High non-acceptable",
        "high non-manageable" to "High non-acceptable",
        "excessive" to "High non-acceptable",
    )

    /** Maps normalized overall labels to their corresponding [ComplexityBand]. */
    private val bandByOverall: Map<String, ComplexityBand> = mapOf(
        "Too low" to ComplexityBand.TOO_LOW,
        "Low" to ComplexityBand.LOW,
        "Medium" to ComplexityBand.MEDIUM,
        "High acceptable" to ComplexityBand.HIGH,
        "High non-acceptable" to ComplexityBand.TOO_HIGH,
    )

    /** Maps complexity uncertainty-class strings to their corresponding [ComplexityBand]. */
    private val bandByUncertaintyClass: Map<String, ComplexityBand> = mapOf(
        "C1" to ComplexityBand.LOW,
        "C2" to ComplexityBand.HIGH,
        "C3" to ComplexityBand.TOO_HIGH,
        "C4" to ComplexityBand.TOO_HIGH,
        "C5" to ComplexityBand.TOO_HIGH,
    )
}
