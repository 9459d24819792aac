/*
 * Prints configured STIG elements as a text table. Elements are sorted by project path and turned
 * into eight-cell rows that line up with the header. Each column is sized to its widest cell. The
 * table is drawn with box-drawing or ASCII characters depending on the LANG variable. An empty
 * list produces a single message instead of a table.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.elements.StigConfiguredElement
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import org.gradle.api.DefaultTask
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/** Prints all configured STIG elements with ownership, grouping, build system, and Bazel target. */
@DisableCachingByDefault(because = "One-shot informational task; reads aggregated settings state.")
abstract class StigListElementsTask : DefaultTask() {
    /**
     * Marked Internal, so it is not an up-to-date input; the registering code supplies the values.
     */
    @get:Internal
    abstract val elements: ListProperty<StigConfiguredElement>

    @TaskAction
    fun listElements() {
        // sortedBy is stable, so elements that share a projectPath keep their incoming order.
        val rows = elements.get().sortedBy { it.projectPath }
        if (rows.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "No configured STIG elements found.")
            return
        }
        val header = listOf("ELEMENT_ID", "GROUP", "TYPE", "PROJECT_PATH", "MODULE_DIR", "IMPLEMENTATION_DIR", "BUILD_SYSTEM", "BAZEL_TARGET")
        val tableRows = rows.map { e ->
            val implDir = e.sourceProfile?.let { "$it:${e.implementationDirRelative}" } ?: e.implementationDirRelative
            listOf(
                e.name,
                e.group ?: "",
                e.elementType.name,
                e.projectPath,
                e.moduleDirRelative,
                implDir,
                e.buildSystemName ?: "",
                e.bazelTarget ?: "",
            )
        }
        // maxOf would throw on an empty list, but the early return above guarantees at least one
        // row. For example, a header "GROUP" (5) with cells "" and "core-ui" (7) gives width 7.
        val widths = header.indices.map { col ->
            maxOf(header[col].length, tableRows.maxOf { it[col].length })
        }
        fun formatRow(border: Char, values: List<String>): String =
            values.mapIndexed { i, v -> v.padEnd(widths[i]) }.joinToString(" $border ", prefix = "$border ", postfix = " $border")
        // Box-drawing characters only when the locale advertises UTF-8
        val encoding = System.getenv("LANG").orEmpty().uppercase()
        val useUtf8 = encoding.contains("UTF-8")
        val h = if (useUtf8) '─' else '-'
        val v = if (useUtf8) '│' else '|'
        val tl = if (useUtf8) '┌' else '+'
        val tj = if (useUtf8) '┬' else '+'
        val tr = if (useUtf8) '┐' else '+'
        val ml = if (useUtf8) '├' else '+'
        val mj = if (useUtf8) '┼' else '+'
        val mr = if (useUtf8) '┤' else '+'
        val bl = if (useUtf8) '└' else '+'
        val bj = if (useUtf8) '┴' else '+'
        val br = if (useUtf8) '┘' else '+'
        // Each segment is the column width plus one extra h on each side, matching the single
        // spaces formatRow puts around cells, so the joints line up with the cell borders.
        fun separator(left: Char, join: Char, right: Char): String =
            widths.joinToString(separator = "$h$join$h", prefix = "$left$h", postfix = "$h$right") { h.toString().repeat(it) }
        stigReporter.lifecycle(StigLogEvent.PROGRESS, separator(tl, tj, tr))
        stigReporter.lifecycle(StigLogEvent.PROGRESS, formatRow(v, header))
        stigReporter.lifecycle(StigLogEvent.PROGRESS, separator(ml, mj, mr))
        // A separator follows every row except the last, which is followed by the bottom border
        // instead.
        tableRows.forEachIndexed { index, row ->
            stigReporter.lifecycle(StigLogEvent.PROGRESS, formatRow(v, row))
            if (index != tableRows.lastIndex) stigReporter.lifecycle(StigLogEvent.PROGRESS, separator(ml, mj, mr))
        }
        stigReporter.lifecycle(StigLogEvent.PROGRESS, separator(bl, bj, br))
    }
}
