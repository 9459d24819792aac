package ai.melrora.stig.gradle.tasks

import java.io.File
import java.nio.file.Path
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.",
)
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {

    companion object {
        private val METRIC_ORDER: List<String> = listOf(
            "numberOfCycles",
            "cyclomaticComplexity",
            "maxControlNestingDepth",
            "compositeComplexity",
            "numberOfAbstractions",
        )

        /**
         * Matches a literal backslash followed by n or r in either case, so escaped DOT line
         * breaks such as "\n" or "\R" become real newlines.
         */
        private val DOT_LINE_BREAK_ESCAPE_REGEX = Regex("""(?i)\\(?:n|r)""")
    }

    /**
     * Entries are declared from least to most severe; determineOverallComplexityIndication
     * compares ordinals, so reordering them changes the overall result.
     */
    private enum class ComplexityIndication(val label: String) {
        LOW("Low"),
        MEDIUM("Medium"),
        HIGH_MANAGEABLE("High acceptable"),
        HIGH_NON_MANAGEABLE("High non-acceptable"),
    }

    private fun copyDirectoryRecursively(sourceDir: File, targetDir: File) {
        // The target is cleared first so files that exist only in the old copy do not survive.
        if (targetDir.exists()) {
            targetDir.deleteRecursively()
        }

        sourceDir.walkTopDown().forEach { source ->
            val relative = sourceDir.toPath().relativize(source.toPath())
            val target = targetDir.toPath().resolve(relative).toFile()
            if (source.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile?.mkdirs()
                source.copyTo(target, overwrite = true)
            }
        }
    }

    private fun normalizeThresholdMap(raw: Map<String, Double>): Map<String, Double> {
        val normalized = linkedMapOf<String, Double>()
        raw.forEach { (metricRaw, valueRaw) ->
            val metric = metricRaw.trim()
            if (metric.isBlank() || !valueRaw.isFinite()) {
                return@forEach
            }
            // Keys are trimmed, so " a" and "a" collide and the later value wins. Values become
            // whole numbers with half-to-even rounding, so 2.5 becomes 2.0.
            normalized[metric] = kotlin.math.round(valueRaw)
        }
        return normalized
    }

    private fun parseThresholdMap(raw: String): Map<String, Double> {
        if (raw.isBlank()) {
            return emptyMap()
        }

        val parsed = linkedMapOf<String, Double>()
        raw.split(',').forEach { token ->
            val pair = token.trim()
            if (pair.isBlank()) {
                return@forEach
            }
            val separatorIdx = pair.indexOf('=')
            // The pair is already trimmed, so this check ensures a non-blank key and value. Only
            // the first '=' splits, so "a=b=c" fails as a number.
            require(separatorIdx > 0 && separatorIdx < pair.length - 1) {
                "Invalid threshold token '$pair' (expected key=value)"
            }
            val key = pair.substring(0, separatorIdx).trim()
            val value = pair.substring(separatorIdx + 1).trim().toDoubleOrNull()
                ?: throw IllegalArgumentException("Invalid threshold value in '$pair'")
            // A repeated key keeps its last value.
            parsed[key] = value
        }
        return parsed
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
     */
    private fun formatComposite(value: Double): String = "%.2f".format(Locale.ROOT, round(value, 2))

    private fun toMetricValue(metric: String, value: Double): Any {
        return if (metric == "compositeComplexity") {
            round(value, 4)
        } else if (abs(value - value.toLong()) < 1e-6) {
            value.toLong().toInt()
        } else {
            round(value, 4)
        }
    }

    private fun toThresholdValue(value: Double): Int = kotlin.math.round(value).toInt()

    private fun classifyComplexityIndication(
        value: Double,
        mediumThreshold: Double?,
        highThreshold: Double?,
        nonManageableThreshold: Double?,
    ): ComplexityIndication {
        // Each threshold is inclusive, and a null threshold stops escalation. With medium=10 and
        // high=20: 9.9 is LOW, 10 is MEDIUM, and 20 is HIGH_MANAGEABLE when no non-manageable
        // threshold is set.
        if (mediumThreshold == null || value < mediumThreshold) {
            return ComplexityIndication.LOW
        }
        if (highThreshold == null || value < highThreshold) {
            return ComplexityIndication.MEDIUM
        }
        return if (nonManageableThreshold == null || value < nonManageableThreshold) {
            ComplexityIndication.HIGH_MANAGEABLE
        } else {
            ComplexityIndication.HIGH_NON_MANAGEABLE
        }
    }

    private fun determineOverallComplexityIndication(
        metricTotals: Map<String, Any?>,
    ): ComplexityIndication {
        var overall = ComplexityIndication.LOW
        METRIC_ORDER.forEach { metric ->
            val block = metricTotals[metric] as? Map<*, *> ?: return@forEach
            // The label is matched case-sensitively after trimming; a missing or unrecognised
            // label counts as LOW.
            val indication = when (block["complexityIndication"]?.toString()?.trim().orEmpty()) {
                ComplexityIndication.HIGH_NON_MANAGEABLE.label -> ComplexityIndication.HIGH_NON_MANAGEABLE
                ComplexityIndication.HIGH_MANAGEABLE.label -> ComplexityIndication.HIGH_MANAGEABLE
                ComplexityIndication.MEDIUM.label -> ComplexityIndication.MEDIUM
                else -> ComplexityIndication.LOW
            }
            if (indication.ordinal > overall.ordinal) {
                overall = indication
            }
        }
        return overall
    }

    private fun determineComplexityRelatedUncertaintyClass(
        indication: ComplexityIndication,
    ): String {
        return when (indication) {
            ComplexityIndication.LOW,
            ComplexityIndication.MEDIUM,
            -> "C1"

            ComplexityIndication.HIGH_MANAGEABLE -> "C2"
            ComplexityIndication.HIGH_NON_MANAGEABLE -> "C3"
        }
    }

    private fun determineComplexityRelatedUncertaintyRationale(
        uncertaintyClass: String,
    ): String {
        return when (uncertaintyClass) {
            "C3" -> "at least one complexity measure is high non-acceptable"
            "C2" -> "at least one complexity measure is above medium, but all are up to high acceptable"
            else -> "none of the complexity measures indicate high, meaning all are up to medium"
        }
    }

    private fun formatComplexityRelatedUncertaintyText(
        uncertaintyClass: String,
        uncertaintyRationale: String,
    ): String = "$uncertaintyClass - $uncertaintyRationale"

    private fun determineImpactOnSafetyMeasures(
        indication: ComplexityIndication,
    ): String {
        return when (indication) {
            ComplexityIndication.LOW -> "optional"
            ComplexityIndication.MEDIUM -> "recommended"
            ComplexityIndication.HIGH_MANAGEABLE,
            ComplexityIndication.HIGH_NON_MANAGEABLE,
            -> "required"
        }
    }

    private fun round(value: Double, digits: Int): Double {
        // NaN and infinities become 0.0 so they never reach the output. For example,
        // round(3.14159, 2) gives 314.159, which rounds to 314, then 3.14.
        if (!value.isFinite()) {
            return 0.0
        }
        val factor = 10.0.pow(digits)
        return kotlin.math.round(value * factor) / factor
    }

    private fun parseInt(value: Any?): Int? =
        when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }

    private fun parseDouble(value: Any?): Double? =
        when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }

    private fun splitDotLabelLines(label: String): List<String> {
        if (label.isBlank()) {
            return emptyList()
        }
        return normalizeDotLineBreakEscapes(label)
            .split('\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun normalizeDotLineBreakEscapes(value: String): String {
        if (value.isEmpty()) {
            return value
        }
        // CRLF must be folded before a lone CR is replaced, otherwise each CRLF would turn into
        // two line breaks.
        return value
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace(DOT_LINE_BREAK_ESCAPE_REGEX, "\n")
    }

    private fun sanitizeFileStem(raw: String, fallback: String): String {
        val candidate = raw.trim().ifBlank { fallback }
        // For example, "my file!" becomes "my_file_" and then "my_file". A blank result falls back
        // to the fallback unchanged.
        val cleaned = candidate
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_')
        return cleaned.ifBlank { fallback }
    }

    private fun relativizeOrAbsolute(rootDir: Path, path: Path): String {
        val normalizedPath = path.toAbsolutePath().normalize()
        val normalizedRoot = rootDir.toAbsolutePath().normalize()
        // Path.startsWith compares whole name elements, so /a/bc is not treated as being under
        // /a/b.
        return if (normalizedPath.startsWith(normalizedRoot)) {
            normalizedRoot.relativize(normalizedPath).toString().replace('\\', '/')
        } else {
            normalizedPath.toString().replace('\\', '/')
        }
    }

    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })

    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })
}
