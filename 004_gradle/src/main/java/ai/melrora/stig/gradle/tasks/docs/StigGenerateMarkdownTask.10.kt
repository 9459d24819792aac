package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.tasks.validation.StigModelCheckRuleRecord
import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.problems.ProblemSeverity
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {

    private fun severitySummary(problems: List<ResultEntry>, severity: ProblemSeverity): String {
        // Only FAIL results count, so other kinds never inflate a severity total, even at matching
        // severity.
        val count = problems.count { it.kind == SarifKind.FAIL && it.severity == severity }
        val icon = iconHtml(severity)
        // Locale.ROOT keeps lowercasing independent of the default locale; a name like "WARNING"
        // becomes "Warning".
        val label = severity.name.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase() }
        return "$icon $label: $count"
    }

    private fun sortBySourceKey(it: ResultEntry) = it.sourceKey

    private fun sortByTask(it: ResultEntry) = it.task

    private fun sortByRuleId(it: ResultEntry) = it.ruleId

    /**
     * Orders by enum declaration position, not by name.
     */
    private fun sortBySeverity(it: ResultEntry) = it.severity.ordinal

    private fun codeSpan(value: StigModelCheckRuleRecord): String = "`${value.id}`"

    private companion object {
        val MODEL_VIEWPOINT_ORDER: List<String> = Viewpoint.entries.map { it.name }

        /**
         * All unknown viewpoints share one rank, so they tie with each other.
         */
        val modelViewpointComparator: Comparator<String> = compareBy { modelViewpointRank(it) }

        // Unknown viewpoints sort after all known ones.
        fun modelViewpointRank(viewpoint: String): Int {
            return Viewpoint.fromName(viewpoint)?.order ?: MODEL_VIEWPOINT_ORDER.size
        }
    }
}
