/*
 * Builds a SARIF 2.1.0 log with a single run: the tool driver lists every rule record, then one
 * result per problem, then an artifacts table of the source files those results point to.
 * renderModelProblemsSarif collects the log into a string, writeBoundedModelProblemsSarif routes
 * it through a ModelCheckTextBudget byte limit in compact form, and writeModelProblemsSarif does
 * the writing. Problems arrive through a callback and each result is streamed as soon as it is
 * built. Artifact indices are handed out in first-seen order while results stream, and the
 * artifacts array is written afterwards so its order matches those indices.
 */
package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.engine.docs.ModelCheckTextBudget
import ai.melrora.stig.metamodels.create.RuleDocumentation
import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.metamodels.create.SarifLevel
import ai.melrora.stig.problems.StigProblemRecord
import ai.melrora.stig.review.ReviewIdentity
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.StringWriter
import java.io.Writer
import java.net.URI
import java.nio.file.Path

/**
 * Adapts the list to the callback form with problems::forEach and returns the whole log as one
 * string.
 */
internal fun renderModelProblemsSarif(
    problems: List<StigProblemRecord>,
    rules: List<StigModelCheckRuleRecord>,
    projectRoot: Path,
    toolVersion: String,
    toolName: String = "STIG Model Checker",
    maxBytes: Long = 99_614_720L,
): String {
    val output = StringWriter()
    writeBoundedModelProblemsSarif(problems::forEach, rules, projectRoot, toolVersion, output, toolName, maxBytes)
    return output.toString()
}

/**
 * The problems parameter takes a consumer and calls it once per problem, so callers can feed
 * records from any source. The budget supplies both the Text used to shape messages and
 * remediations and the writer the JSON goes to, and pretty printing is turned off.
 */
internal fun writeBoundedModelProblemsSarif(
    problems: ((StigProblemRecord) -> Unit) -> Unit,
    rules: List<StigModelCheckRuleRecord>,
    projectRoot: Path,
    toolVersion: String,
    output: Writer,
    toolName: String = "STIG Model Checker",
    maxBytes: Long = 99_614_720L,
    inlineRuleRemediation: Boolean = true,
) {
    ModelCheckTextBudget.write(
        output,
        "$toolName SARIF",
        maxBytes,
    ) { text, budgetedOutput ->
        writeModelProblemsSarif(
            problems,
            rules,
            projectRoot,
            toolVersion,
            budgetedOutput,
            toolName,
            text,
            prettyPrint = false,
            inlineRuleRemediation = inlineRuleRemediation,
        )
    }
}

internal fun writeModelProblemsSarif(
    problems: ((StigProblemRecord) -> Unit) -> Unit,
    rules: List<StigModelCheckRuleRecord>,
    projectRoot: Path,
    toolVersion: String,
    output: Writer,
    toolName: String = "STIG Model Checker",
    text: ModelCheckTextBudget.Text = ModelCheckTextBudget.unlimited(),
    prettyPrint: Boolean = true,
    inlineRuleRemediation: Boolean = true,
) {
    val mapper = jacksonObjectMapper()
    val root = projectRoot.toAbsolutePath().normalize()
    // Maps a rule id to its position in driver.rules, which is used both for ruleIndex and to look
    // up a rule's own remediation; for duplicate ids toMap keeps the last position.
    val ruleIndices = rules.mapIndexed { index, rule -> rule.id to index }.toMap()
    // Insertion order matters: the first distinct URI gets 0, the next 1, and a repeated URI
    // reuses its number, matching the order of the artifacts array written at the end.
    val artifactIndices = linkedMapOf<String, Int>()

    val run = mapper.createObjectNode()
    val tool = run.putObject("tool")
    val driver = tool.putObject("driver")
    driver.put("name", toolName)
    driver.put("version", toolVersion)
    driver.put("informationUri", "https://tool.example/model-checker")
    val sarifRules = driver.putArray("rules")
    rules.forEach { rule ->
        val sarifRule = sarifRules.addObject()
        sarifRule.put("id", rule.id)
        sarifRule.put("name", rule.name)
        // helpUri is written only when RuleDocumentation returns a URL for this rule and version.
        RuleDocumentation.url(rule.id, toolVersion)?.let { sarifRule.put("helpUri", it) }
        sarifRule.putObject("shortDescription").put("text", rule.name)
        sarifRule.putObject("fullDescription")
            .put("text", rule.description)
            .put("markdown", rule.description)
        sarifRule.putObject("help")
            .put("text", rule.remediation)
            .put("markdown", rule.remediation)
        sarifRule.putObject("defaultConfiguration")
            .put("level", rule.defaultSeverity.sarifLevel)
        val properties = sarifRule.putObject("properties")
        properties.put("viewpoint", rule.viewpoint)
        properties.put("severity", rule.defaultSeverity.name.lowercase())
        properties.put("category", rule.category.name.lowercase())
        properties.put("evaluation", rule.evaluation.name.lowercase())
        properties.put("scopeCount", rule.scopeCount)
        properties.put("withoutIssueCount", rule.withoutIssueCount)
        properties.put("selectedScopeCount", rule.selectedScopeCount)
        properties.put("evaluatedScopeCount", rule.evaluatedScopeCount)
        val counts = properties.putObject("resultCounts")
        // One count per result kind, keyed by that kind's SARIF value.
        rule.resultCounts.forEach { (resultKind, count) ->
            counts.put(resultKind.sarifValue, count)
        }
    }
    // The root's file URI is given exactly one trailing slash so relative artifact URIs resolve
    // beneath it rather than beside it.
    run.putObject("originalUriBaseIds")
        .putObject("%SRCROOT%")
        .put("uri", root.toUri().toString().trimEnd('/') + "/")

    val factory = mapper.factory
    factory.createGenerator(output).use { generator ->
        generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        if (prettyPrint) generator.useDefaultPrettyPrinter()
        generator.writeStartObject()
        generator.writeStringField(
            "\$schema",
            "https://raw.githubusercontent.com/oasis-tcs/sarif-spec/main/sarif-2.1/schema/sarif-schema-2.1.0.json",
        )
        generator.writeStringField("version", "2.1.0")
        generator.writeArrayFieldStart("runs")
        generator.writeStartObject()
        // The prebuilt run fields (tool, originalUriBaseIds) are copied ahead of the results
        // array, so results can be streamed without holding them all in the tree.
        run.properties().forEach { (name, value) ->
            generator.writeFieldName(name)
            generator.writeTree(value)
        }
        generator.writeArrayFieldStart("results")
        problems { problem ->
            // Without inlining, a remediation that only repeats the rule's own one is dropped.
            val correction = problem.evidence["remediation"]?.singleOrNull()?.takeIf { remediation ->
                inlineRuleRemediation || ruleIndices[problem.problemId]?.let { index ->
                    rules[index].remediation
                } != remediation
            }
            val result = mapper.createObjectNode()
            result.put("ruleId", problem.problemId)
            result.putObject("partialFingerprints")
                .put("stigReviewFinding/v1", ReviewIdentity.problemKey(problem))
            ruleIndices[problem.problemId]?.let { result.put("ruleIndex", it) }
            val resultKind = modelResultKind(problem.evidence)
            result.put("kind", resultKind.sarifValue)
            // A problem's own severity sets the level only for FAIL results; every other kind gets
            // level none.
            result.put(
                "level",
                if (resultKind == SarifKind.FAIL) problem.severity.sarifLevel else SarifLevel.NONE.sarifValue,
            )
            // Blank corrections are left out of the message, yet the properties entry at the end
            // still records any non-null correction, blank or not.
            val remediation = correction
                ?.takeIf(String::isNotBlank)
                ?.let(text::remediation)
            result.putObject("message")
                .put("text", text.message(problem.message) + remediation?.let { "\n\nRemediation:\n$it" }.orEmpty())
                .put(
                    "markdown",
                    text.message(problem.message) + remediation?.let { "\n\n**Remediation**\n\n$it" }.orEmpty(),
                )
            // A location is added only when sourceFile evidence has exactly one value.
            sourceFile(problem)?.let { sourceFile ->
                val uri = toReportUri(root, sourceFile)
                val line = problem.evidence["sourceLine"]?.singleOrNull()?.toIntOrNull() ?: 1
                val location = result.putArray("locations").addObject()
                problem.evidence["entityId"]?.singleOrNull()?.let { id ->
                    location.putArray("logicalLocations").addObject().apply {
                        // For example an entity id "a.B$C" becomes "a.B.C".
                        put("fullyQualifiedName", id.replace('$', '.'))
                        put("name", problem.evidence["entityReference"]?.singleOrNull() ?: id)
                        put("kind", "member")
                    }
                }
                val physical = location.putObject("physicalLocation")
                val artifact = physical.putObject("artifactLocation")
                artifact.put("uri", uri)
                // Relative URIs are anchored to %SRCROOT%; absolute file: URIs for files outside
                // the root stand on their own.
                if (!uri.startsWith("file:")) artifact.put("uriBaseId", "%SRCROOT%")
                val index = artifactIndices.getOrPut(uri) { artifactIndices.size }
                artifact.put("index", index)
                physical.putObject("region")
                    .put("startLine", line)
                    .put("startColumn", 1)
                    .put("endLine", line)
            }
            val properties = result.putObject("properties")
            properties.put("projectPath", problem.projectPath)
            properties.put("producerTask", problem.producerTask)
            problem.evidence["viewpoint"]?.singleOrNull()?.let {
                properties.put("viewpoint", it.lowercase())
            }
            properties.put("severity", problem.severity.name.lowercase())
            properties.put("category", problem.category.name.lowercase())
            properties.put("subjectId", problem.subjectId)
            problem.evidence["ruleEvaluation"]?.singleOrNull()?.let {
                properties.put("evaluation", it.lowercase())
            }
            problem.evidence["entityName"]?.singleOrNull()?.let {
                properties.put("entityName", it)
            }
            listOf(
                "entityId",
                "entityReference",
                "entityDisplayName",
                "entityModulePath",
                "entityPackageName",
            ).forEach { key ->
                problem.evidence[key]?.singleOrNull()?.let { properties.put(key, it) }
            }
            problem.evidence["ownerElementId"]?.singleOrNull()?.let { properties.put("ownerElementId", it) }
            // Multi-valued evidence is copied whole as arrays, unlike the single-value fields
            // above, which are skipped unless exactly one value exists.
            problem.evidence["relatedEntityId"]?.let { relatedEntityIds ->
                val array = properties.putArray("relatedEntityIds")
                relatedEntityIds.forEach(array::add)
            }
            problem.evidence["issueUrl"]?.let { issueUrls ->
                properties.putArray("issueUrls").apply {
                    issueUrls.forEach(::add)
                }
            }
            problem.evidence["issueContextEntityId"]?.let { contextIds ->
                properties.putArray("issueContextEntityIds").apply {
                    contextIds.forEach(::add)
                }
            }
            correction?.let { properties.put("remediation", text.remediation(it)) }
            // The quickFixes array is written only when at least one title exists.
            val quickFixTitles = problem.evidence["quickFixTitle"] ?: emptyList()
            if (quickFixTitles.isNotEmpty()) {
                properties.putArray("quickFixes").apply {
                    quickFixTitles.forEach(::add)
                }
            }
            // Each result goes to the writer straight away instead of being kept in memory.
            generator.writeTree(result)
        }
        generator.writeEndArray()
        generator.writeArrayFieldStart("artifacts")
        artifactIndices.keys.forEach { uri ->
            val artifact = mapper.createObjectNode()
            val location = artifact.putObject("location")
            location.put("uri", uri)
            if (!uri.startsWith("file:")) location.put("uriBaseId", "%SRCROOT%")
            // Turns each URI back into a path so the file length can be reported; URI(uri).path
            // decodes percent escapes before resolving against the root, and length is written
            // only for an existing regular file.
            val sourcePath = if (uri.startsWith("file:")) {
                java.nio.file.Path.of(URI(uri))
            } else {
                root.resolve(URI(uri).path)
            }
            val sourceFile = sourcePath.toFile()
            if (sourceFile.isFile) artifact.put("length", sourceFile.length())
            generator.writeTree(artifact)
        }
        generator.writeEndArray()
        generator.writeEndObject()
        generator.writeEndArray()
        generator.writeEndObject()
    }
    // Written after the generator has flushed and closed, so the log ends with a newline.
    output.write("\n")
}

/**
 * Returns the sourceFile evidence only when it has exactly one value, otherwise null.
 */
private fun sourceFile(problem: StigProblemRecord): String? =
    problem.evidence["sourceFile"]?.singleOrNull()

/**
 * Relative paths are resolved against the root before normalizing. A file under the root becomes a
 * percent-encoded relative URI with forward slashes, e.g. root /p and "src/a b.kt" give
 * "src/a%20b.kt"; anything else becomes an absolute file: URI.
 */
private fun toReportUri(root: Path, sourceFile: String): String {
    val source = Path.of(sourceFile).let { path ->
        if (path.isAbsolute) path else root.resolve(path)
    }.normalize()
    // Path.startsWith compares whole name elements, so a sibling such as /p2 does not count as
    // lying under /p.
    return if (source.startsWith(root)) {
        URI(null, null, root.relativize(source).toString().replace('\\', '/'), null).toASCIIString()
    } else source.toUri().toString()
}
