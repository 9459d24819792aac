package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.docs.ModelReportIndex
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigModelLinks
import ai.melrora.stig.gradle.support.StigSourceActions
import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.review.ReviewIdentity
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import java.io.File
import java.nio.file.Path
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {
    private var reportIndex: ModelReportIndex? = null

    /**
     * The summary always lists the four severities from critical to low, joined by " · ".
     */
    private fun checkResultsSeveritySummary(task: StigGenerateMarkdownTask, problems: List<ResultEntry>): String {
        return listOf(
            ProblemSeverity.CRITICAL,
            ProblemSeverity.HIGH,
            ProblemSeverity.MODERATE,
            ProblemSeverity.LOW
        ).joinToString(" · ") { severity -> task.severitySummaryLabel(problems, task, severity) }
    }

    private fun checkResultsSourceActions(
        sourceContexts: List<CodeBrowserUrl.Context>,
        sourceSettings: StigSourceActions.Settings,
        task: StigGenerateMarkdownTask,
        entry: ResultEntry
    ): List<StigSourceActions.Action> {
        val location = entry.location ?: return emptyList()
        val absoluteFile = location.absoluteFile
        // A path counts as generated only when, after normalizing, it lies under a configured
        // root. Path.startsWith compares whole name components, so a sibling directory sharing a
        // text prefix does not match.
        val generated = absoluteFile != null && task.generatedSourceRoots.get().any { root ->
            File(absoluteFile).toPath().normalize().startsWith(File(root).toPath().normalize())
        }
        // Files under a generated source root get the first two settings switched off.
        return StigSourceActions.resolve(
            location.absoluteFile,
            location.relativePath,
            location.line,
            sourceContexts,
            if (generated) sourceSettings.copy(false, false) else sourceSettings
        )
    }

    private fun checkResultsModelHref(task: StigGenerateMarkdownTask, entry: ResultEntry): String? {
        val evidence = entry.record.evidence
        // singleOrNull yields null both when the key is absent and when it holds several values,
        // so an ambiguous entity gets no link.
        val entityId = evidence["entityId"]?.singleOrNull() ?: return null
        // entityModulePath names the module that owns the entity; without it the record's project path is used.
        val entityModulePath = evidence["entityModulePath"]?.singleOrNull()
        val ownerProjectPath = entityModulePath ?: entry.record.projectPath
        val fromDirectory: Path
        val moduleDirectory: Path
        if (task.dokkaModulePreviewMode.get()) {
            val dirs = task.dokkaModelPreviewDirectories.get()
            val sourceDirectoryPath = dirs[entry.record.projectPath].orEmpty()
            // In preview mode a link to another module needs that module's directory and name. A
            // link within the record's own project falls back to the source directory and the
            // provenance module name.
            val targetModuleDirectoryPath = dirs[ownerProjectPath]
                ?: if (ownerProjectPath == entry.record.projectPath) sourceDirectoryPath else return null
            val moduleName = task.dokkaModelModuleNames.get()[ownerProjectPath]
                ?: if (ownerProjectPath == entry.record.projectPath) task.dokkaBuildProvenanceModuleName.get() else return null
            // Hrefs are computed relative to the "images" directory, where the generated page is
            // expected to sit.
            fromDirectory = Path.of(sourceDirectoryPath).resolve("images")
            moduleDirectory = Path.of(targetModuleDirectoryPath).resolve(StigModelLinks.previewModuleDirectory(moduleName))
        } else {
            fromDirectory = Path.of("images")
            // A Gradle path such as ":app:core" becomes the directory "app/core".
            moduleDirectory = Path.of(ownerProjectPath.removePrefix(":").replace(':', '/'))
        }
        // With no report index, or an entity it does not list, the row has no model link.
        val location = task.reportIndex?.locations?.get(entityId) ?: return null
        return StigModelLinks.relativeHref(
            fromDirectory = fromDirectory,
            moduleDirectory = moduleDirectory,
            packageName = location.packageName,
            entityId = entityId,
            rootName = location.rootName
        )
    }

    private fun checkResultsRows(
        sourceContexts: List<CodeBrowserUrl.Context>,
        ruleUrls: Map<String, String>,
        sourceSettings: StigSourceActions.Settings,
        task: StigGenerateMarkdownTask,
        problems: List<ResultEntry>
    ): ArrayNode {
        val objectMapper = ObjectMapper()
        // Rows are grouped by viewpoint, then task, with missing values sorting first as empty
        // strings. Within a group they are ordered by severity ordinal, then rule id.
        val rows = problems
            .sortedWith(
                compareBy<ResultEntry>(
                    { it.viewpoint ?: "" },
                    { it.task ?: "" },
                    { it.severity.ordinal },
                    { it.ruleId }
                )
            )
            .map { problem ->
                val evidence = problem.record.evidence
                val entityId = evidence["entityId"]?.singleOrNull()
                val name = evidence["entityName"]?.singleOrNull()
                // Fallback order is entityReference, then entityName, then sourceDeclarationId.
                // Only the declaration id is trimmed to its last dotted segment, so "a.b.C" gives
                // "C".
                val reference = evidence["entityReference"]?.singleOrNull() ?: name ?: evidence["sourceDeclarationId"]?.singleOrNull()
                    ?.substringAfterLast('.')
                val displayName = evidence["entityDisplayName"]?.singleOrNull().orEmpty()
                val actions = task.checkResultsSourceActions(sourceContexts, sourceSettings, task, problem)
                val viewAction = actions.firstOrNull { it.kind == StigSourceActions.Kind.VIEW }
                val editAction = actions.firstOrNull { it.kind == StigSourceActions.Kind.EDIT }
                val ideaAction = actions.firstOrNull { it.kind == StigSourceActions.Kind.IDEA }
                val location = problem.location
                val entityHref = task.checkResultsModelHref(task, problem)
                // reviewedObject renders as "[reference] displayName". It is the reference alone
                // when the display name is blank, and empty when there is no reference.
                mapOf<String, Any?>(
                    "reviewFindingKey" to ReviewIdentity.problemKey(problem.record),
                    "reviewTargetKey" to entityId?.let { ReviewIdentity.targetKey(it) },
                    "reviewSource" to reviewSourceMetadata(
                        absoluteFile = location?.absoluteFile,
                        line = location?.line,
                        sourceContexts = sourceContexts
                    ),
                    "category" to problem.record.category.name,
                    "source" to problem.source,
                    "sourceKey" to problem.sourceKey,
                    "task" to problem.task,
                    "projectPath" to problem.record.projectPath,
                    "viewpoint" to problem.viewpoint,
                    "severity" to if (problem.kind == SarifKind.FAIL) {
                        // Only FAIL results show a severity level. Other kinds show their SARIF
                        // kind value.
                        problem.severity.name.lowercase(Locale.ROOT)
                    } else {
                        problem.kind.sarifValue
                    },
                    "severityIcon" to if (problem.kind == SarifKind.FAIL) {
                        StigIcon.forProblemSeverity(problem.severity).let { icon ->
                            mapOf(
                                "spriteId" to icon.spriteId,
                                "semanticName" to icon.semanticName,
                                "cssColor" to icon.cssColor
                            )
                        }
                    } else {
                        // Non-FAIL results carry no severity icon.
                        null
                    },
                    "kind" to problem.kind.sarifValue,
                    "subjectId" to problem.subjectId,
                    "relatedEntityIds" to problem.relatedEntityIds,
                    "severityRank" to problem.severity.ordinal,
                    "rule" to problem.ruleId,
                    "ruleId" to problem.ruleId,
                    "ruleUrl" to ruleUrls[problem.ruleId],
                    "element" to (problem.ownerElementId ?: ""),
                    "entityName" to name,
                    "entityId" to entityId,
                    "entityReference" to reference,
                    "entityDisplayName" to displayName,
                    "reviewedObject" to reference?.let { stableReference ->
                        "[$stableReference]" + if (displayName.isBlank()) "" else " $displayName"
                    }.orEmpty(),
                    "entityHref" to entityHref,
                    "message" to problem.message,
                    "remediation" to (evidence["remediation"]?.singleOrNull().orEmpty()),
                    "location" to (location?.label ?: ""),
                    "sourceUrl" to viewAction?.url,
                    "editUrl" to editAction?.url,
                    "ideaUrl" to ideaAction?.url,
                    "idea" to if (ideaAction == null) "" else "IDEA",
                    "ownerElementId" to problem.ownerElementId
                )
            }
        // A serialized List becomes a JSON array, so the cast holds.
        return objectMapper.valueToTree<JsonNode>(rows) as ArrayNode
    }
}
