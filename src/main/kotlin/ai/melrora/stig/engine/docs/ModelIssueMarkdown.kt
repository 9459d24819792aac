package ai.melrora.stig.engine.docs

/**
 * The Markdown list of the issues filed against model entities (`issues.md`): one line per issue, by its id
 * and link, naming the entities it is filed against (entity id, module, package).
 */
fun renderIssueMarkdown(occurrences: List<ModelIssueOccurrence>): String = buildString {
    appendLine("## Issues")
    appendLine()
    if (occurrences.isEmpty()) {
        appendLine("_No issues are referenced by the model._")
        return@buildString
    }
    occurrences.groupBy { it.id to it.url }.toSortedMap(compareBy({ it.first }, { it.second })).forEach { (issue, found) ->
        val entities = found.map { it.entity }.distinct().sortedBy { it.entityId }
            .joinToString(", ") { "`${it.entityId}` (${it.modulePath}, ${it.packageName})" }
        appendLine("- [${issue.first}](${issue.second}): $entities")
    }
}
