/*
 * Walks the input directory tree and rewrites each SVG file in place so that the width and height
 * attributes of its first svg start tag match the viewBox's third and fourth numbers. An existing
 * px or pt unit is kept, and pt is used otherwise. The task action finds the files and counts how
 * many were rewritten. restoreSvgViewportDimensions parses and writes each file, using two
 * extension helpers to choose the unit and to format the number.
 */
package ai.melrora.stig.gradle.tasks

import java.io.File
import java.util.Locale
import kotlin.math.abs
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(
    because = "Mutates SVG files in place; no declared outputs."
)
abstract class StigRestoreSvgViewportsTask : DefaultTask() {

    // Only the paths relative to the input directory are taken into account for up-to-date checks.
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val inputDir: DirectoryProperty

    @TaskAction
    fun run() {
        val root = inputDir.get().asFile

        if (!root.exists() || !root.isDirectory) {
            logger.lifecycle("stigRestoreSvgViewports: input dir missing; skipping")
            return
        }

        var touched = 0

        // The walk descends into subdirectories, and the extension check ignores case, so a file
        // ending in ".SVG" is included.
        root.walkTopDown()
            .filter { it.isFile && it.extension.equals("svg", ignoreCase = true) }
            .forEach { svgFile ->
                if (restoreSvgViewportDimensions(svgFile)) {
                    touched++
                }
            }

        logger.lifecycle("stigRestoreSvgViewports: restored SVG viewport dimensions from viewBox for {} file(s)", touched)
    }

    /**
     * Returns true only when it wrote the file. The file is left untouched and false is returned
     * when there is no svg tag, when the viewBox does not split into exactly four parts, or when
     * the size is unparseable, zero or negative.
     */
    private fun restoreSvgViewportDimensions(svgFile: File): Boolean {
        val text = svgFile.readText()

        val svgTagRegex = Regex("""<svg\b[^>]*>""", RegexOption.IGNORE_CASE)
        // Only the first svg start tag in the text is examined and replaced.
        val svgTagMatch = svgTagRegex.find(text) ?: return false
        val originalSvgTag = svgTagMatch.value

        val viewBoxRegex = Regex("""\bviewBox\s*=\s*"([^"]+)"""", RegexOption.IGNORE_CASE)
        val viewBoxValue = viewBoxRegex.find(originalSvgTag)?.groupValues?.getOrNull(1)?.trim() ?: return false

        // Commas and whitespace both act as separators, so "0 0 24 24" and "0,0,24,24" both yield
        // width 24 and height 24.
        val viewBoxParts = viewBoxValue
            .split(Regex("""[,\s]+"""))
            .filter { it.isNotBlank() }

        if (viewBoxParts.size != 4) {
            return false
        }

        val width = viewBoxParts[2].toDoubleOrNull() ?: return false
        val height = viewBoxParts[3].toDoubleOrNull() ?: return false

        if (width <= 0.0 || height <= 0.0) {
            return false
        }

        val widthRegex = Regex("""\bwidth\s*=\s*"([^"]+)"""", RegexOption.IGNORE_CASE)
        val heightRegex = Regex("""\bheight\s*=\s*"([^"]+)"""", RegexOption.IGNORE_CASE)

        // For example, width="100px" keeps "px", while width="100%" or a missing width attribute
        // gives "pt".
        val widthUnit = widthRegex.find(originalSvgTag)
            ?.groupValues
            ?.getOrNull(1)
            ?.extractSvgLengthUnit()
            ?: "pt"

        val heightUnit = heightRegex.find(originalSvgTag)
            ?.groupValues
            ?.getOrNull(1)
            ?.extractSvgLengthUnit()
            ?: "pt"

        val widthValue = width.formatSvgLength(widthUnit)
        val heightValue = height.formatSvgLength(heightUnit)

        val widthAttr = """width="$widthValue""""
        val heightAttr = """height="$heightValue""""

        var updatedSvgTag = originalSvgTag

        // An existing attribute has its value replaced. A missing one is inserted directly after
        // "<svg".
        updatedSvgTag = if (widthRegex.containsMatchIn(updatedSvgTag)) {
            widthRegex.replace(updatedSvgTag, widthAttr)
        } else {
            updatedSvgTag.replaceFirst("<svg", """<svg $widthAttr""")
        }

        updatedSvgTag = if (heightRegex.containsMatchIn(updatedSvgTag)) {
            heightRegex.replace(updatedSvgTag, heightAttr)
        } else {
            updatedSvgTag.replaceFirst("<svg", """<svg $heightAttr""")
        }

        // A tag that already carries these values is not written back, so it does not add to the
        // task's count.
        if (updatedSvgTag == originalSvgTag) {
            return false
        }

        // Only the matched tag's range is swapped, so everything before and after it in the file
        // is unchanged.
        val updatedText = text.replaceRange(svgTagMatch.range, updatedSvgTag)

        if (updatedText == text) {
            return false
        }

        svgFile.writeText(updatedText)
        return true
    }

    private fun String.extractSvgLengthUnit(): String {
        val trimmed = trim()
        // Takes the unit after a plain decimal number when it is px or pt: "12 px" gives "px". A
        // bare number, any other unit such as "%" or "mm", or text the pattern rejects such as
        // "auto" or "1e3px", falls back to "pt".
        val match = Regex("""^[+-]?[0-9]*\.?[0-9]+\s*([a-zA-Z%]*)$""").matchEntire(trimmed)
        val unit = match?.groupValues?.getOrNull(1)?.trim().orEmpty()
        return if (unit.equals("px", ignoreCase = true) || unit.equals("pt", ignoreCase = true)) unit else "pt"
    }

    private fun Double.formatSvgLength(unit: String): String {
        // Whole numbers print without decimals, so 24.0 gives "24". Other values are rounded to
        // two places with Locale.ROOT, so the separator is always "." before trailing zeros are
        // trimmed. For example, 12.5 becomes "12.50" and then "12.5".
        val number = if (abs(this - this.toLong()) < 1e-9) {
            this.toLong().toString()
        } else {
            "%.2f".format(Locale.ROOT, this)
                .trimEnd('0')
                .trimEnd('.')
        }

        return number + unit
    }
}
