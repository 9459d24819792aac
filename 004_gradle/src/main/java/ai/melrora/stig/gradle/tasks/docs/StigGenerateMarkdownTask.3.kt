package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.docs.ModelCheckTableJson
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.gradle.tasks.validation.modelResultKind
import ai.melrora.stig.gradle.tasks.validation.readModelRuleInventory
import ai.melrora.stig.metamodels.create.RuleDocumentation
import ai.melrora.stig.metamodels.create.RuleEvaluation
import ai.melrora.stig.metamodels.create.SarifKind
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
public abstract class StigGenerateMarkdownTask : DefaultTask() {

  /** Logger for per-file output messages. */
  private val log: KLogger = KotlinLogging.logger {}

  /**
   * Generates viewpoint check-results Markdown from canonical structured problem records.
   */
  private fun generateCheckResultsMarkdown(outputRoot: File): String? {
    // Returns null when either input is not configured, so the caller gets no module-level
    // details.
    val problemsFile = modelCheckProblemsFile.orNull?.asFile ?: return null
    val ruleInventoryFile = modelCheckRuleInventoryFile.orNull?.asFile ?: return null
    // Absent files are reported as progress and skipped rather than failing the build.
    if (!problemsFile.isFile || !ruleInventoryFile.isFile) {
      getStigReporter().lifecycle(
        StigLogEvent.PROGRESS,
        "canonical model-check inputs missing; skipping check-results Markdown: {}, {}",
        problemsFile,
        ruleInventoryFile,
      )
      return null
    }

    val rules = readModelRuleInventory(ruleInventoryFile).rules
    val problems = readModelCheckProblems(problemsFile)
    // If the inventory lists a rule id twice, associateBy keeps the last entry.
    val metaById = rules.associateBy { it.id }
    val ruleDocUrlById = rules.associate { it.id to RuleDocumentation.url(it.id, dokkaBuildProvenanceStigVersion.get()) }
    val projectRootPath = projectRoot.get().asFile.toPath().normalize()
    // Forward slashes keep the report path the same on Windows. A problems file outside the
    // project root stays absolute.
    val reportPath = problemsFile.relativeToOrSelf(projectRootPath.toFile()).path.replace('\\', '/')
    val sourceContexts = sourceLinkContexts()
    val sourceAction = sourceActionSettings()
    val resultsByViewpoint = linkedMapOf<String, MutableList<ResultEntry>>()
    // Problems whose problemId has no matching rule in the inventory are dropped and appear in no
    // viewpoint.
    problems.forEach { problem ->
      val rule = metaById[problem.problemId] ?: return@forEach
      val location = generateCheckResultsMarkdownResolveLocation(projectRootPath, problem)
      resultsByViewpoint.getOrPut(rule.viewpoint) { mutableListOf() } += ResultEntry(
        problem,
        problemsFile.name,
        reportPath,
        problem.producerTask,
        problem.problemId,
        problem.severity,
        problem.message,
        location,
        rule.viewpoint,
        problem.evidence["ownerElementId"]?.singleOrNull(),
        modelResultKind(problem.evidence),
        problem.subjectId,
        problem.evidence["relatedEntityId"] ?: emptyList(),
      )
    }

    // Viewpoints come from the rule inventory, not from the problems, so a viewpoint with no
    // problems still gets its Markdown. The comparator makes the order deterministic.
    val allViewpoints =
      metaById.values
        .map { it.viewpoint }
        .distinct()
        .sortedWith(modelViewpointComparator)

    val elementDirName = elementDir.get().asFile.name
    val componentName = KotlinNames.toTypeName(elementDirName)
    val checkResultsFileName = "${componentName}CheckResults.md"
    val startMarker = "<!-- STIG: check-results start -->"
    val endMarker = "<!-- STIG: check-results end -->"

    // Trailing dots are trimmed so the joined report name has no empty segments. For example,
    // "com.acme." with ".core." and "structure" gives "com.acme.core.structure".
    val packagePrefix = dokkaPackagePrefix.orNull?.trim()?.trimEnd('.').orEmpty()
    val moduleName = dokkaBuildProvenanceModuleName.orNull?.trim()?.trim('.').orEmpty()
    val viewpointPackages = modelCheckViewpointPackages()
    val emittedPackages = allViewpoints.flatMap { viewpointPackages[it] ?: emptyList() }.toSet()

    // Drop check-results includes left behind in packages that are no longer generated.
    outputRoot
      .walkTopDown()
      .filter { it.isFile && it.name == checkResultsFileName }
      .filter {
        // Turns a path relative to outputRoot into a package name, so "com/acme/XCheckResults.md"
        // becomes "com.acme".
        it.toRelativeString(outputRoot).replace('\\', '/').substringBeforeLast('/').replace('/', '.') !in emittedPackages
      }
      .filter { it.readText(Charsets.UTF_8).contains(startMarker) }
      .forEach { obsolete ->
        check(obsolete.delete()) { "Could not remove obsolete check-results include: $obsolete" }
      }

    val moduleDetails = StringBuilder()
    var totalFilesWritten = 0
    for (viewpoint in allViewpoints) {
      val rules = metaById.values.filter { it.viewpoint == viewpoint }.sortedBy { it.id }
      if (rules.isEmpty()) continue

      val reportName = listOf(
        packagePrefix.takeIf { it.isNotBlank() },
        moduleName.takeIf { it.isNotBlank() },
        viewpoint,
      ).filterNotNull().joinToString(".")
      val viewpointProblems = resultsByViewpoint[viewpoint].orEmpty()
      val violationProblemsFile = outputRoot.resolve("$reportName--model-check-results.json").apply { parentFile.mkdirs() }
      val jsonMapper = jacksonObjectMapper()
      writeModelCheckResults(violationProblemsFile) { consume ->
        viewpointProblems.forEach { entry ->
          consume(jsonMapper.convertValue(entry.result, Map::class.java))
        }
      }
      // Only results of EXECUTABLE rules reach the table. Of those, only FAIL results count as
      // violations.
      val checkRules = rules.filter { it.evaluation == RuleEvaluation.EXECUTABLE }
      val checkRuleIds = checkRules.mapTo(hashSetOf()) { it.id }
      val automaticRows = viewpointProblems.filter { it.ruleId in checkRuleIds }
      val executableViolationRows = automaticRows.filter { it.kind == SarifKind.FAIL }
      val checkResultsTableFile = outputRoot.resolve("$reportName--model-check-table.json")
      ModelCheckTableJson.write(
        checkResultsTableFile,
        generateCheckResultsMarkdownCheckResultsRows(
          sourceContexts,
          ruleDocUrlById,
          sourceAction,
          this,
          automaticRows,
        ),
      )
      val viewpointTitle = viewpoint.replaceFirstChar { it.titlecase() }
      val anchor = dokkaAnchorId(viewpoint) + "-check-results"
      val targetPackages = viewpointPackages[viewpoint].orEmpty()
      // Every package mapped to this viewpoint gets the same body under its own "# Package"
      // heading, and existing files are overwritten.
      for (pkg in targetPackages) {
        val outFile = outputRoot.resolve(pkg.replace('.', '/')).resolve(checkResultsFileName)
        outFile.parentFile.mkdirs()
        val content = buildString {
          appendLine("# Package $pkg")
          appendLine(startMarker)
          appendLine()
          append(
            generateCheckResultsMarkdownDetailsMarkdown(
              this@StigGenerateMarkdownTask,
              anchor,
              viewpointTitle,
              executableViolationRows,
              checkRules,
              ruleDocUrlById,
              checkResultsTableFile,
              violationProblemsFile,
              viewpointProblems,
              computeDokkaImagesPrefix(),
            )
          )
          appendLine()
          appendLine(endMarker)
        }
        outFile.writeText(content, Charsets.UTF_8)
        totalFilesWritten++
        log.info { "wrote check-results Markdown: ${outFile.absolutePath}" }
      }

      // The module-level copy uses the module image prefix instead of the package one, because it
      // is included from a different location.
      moduleDetails.append(
        generateCheckResultsMarkdownDetailsMarkdown(
          this@StigGenerateMarkdownTask,
          anchor,
          viewpointTitle,
          executableViolationRows,
          checkRules,
          ruleDocUrlById,
          checkResultsTableFile,
          violationProblemsFile,
          viewpointProblems,
          computeDokkaModuleImagesPrefix(),
        ),
      ).append('\n')
    }
    getStigReporter().lifecycle(
      StigLogEvent.PROGRESS,
      "wrote {} check-results Markdown file(s) from canonical problems ({} problems total)",
      totalFilesWritten,
      problems.size,
    )
    return moduleDetails.toString()
  }

  private companion object {

    /**
     * Sort order for viewpoints in the check-results Markdown output.
     */
    val modelViewpointComparator: Comparator<String> =
      compareBy<String> { modelViewpointOrder(it) }
        .thenBy { it }
  }
}
