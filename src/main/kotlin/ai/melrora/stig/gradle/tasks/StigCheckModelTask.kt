/*
 * Runs a Gradle task that loads requirement-container classes from a model project's compiled
 * output, checks them against the default model rules for each viewpoint, and reports what it
 * finds. runCheck drives every step in order. It resolves viewpoints and strict flags, loads
 * containers through a URLClassLoader built from modelClasspath, indexes the .kt sources, runs the
 * rules on each container and attaches a file and line to each finding. It then logs a grouped
 * summary and a file:line listing, writes an optional report and an unconditional SARIF file, and
 * throws a GradleException once the failOn threshold is reached. The class loader is task state
 * kept in modelClassLoader from container loading until the checks finish.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.commands.common.FailOn
import ai.melrora.stig.engine.commands.common.ReportFormat
import ai.melrora.stig.metamodels.create.rules.DefaultRules
import ai.melrora.stig.metamodels.create.rules.Finding
import ai.melrora.stig.metamodels.create.rules.ModelRule
import ai.melrora.stig.metamodels.create.rules.Severity
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.metamodels.create.rules.runModelChecks
import ai.melrora.stig.metamodels.highway.RequirementContainer
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.lang.reflect.Modifier
import java.net.URI
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Executes model correctness checks against declared requirement containers.
 * Each finding is enriched with source file and line number from .kt files.
 */
@DisableCachingByDefault(because = "Model checks are fast and depend on compiled model classes.")
abstract class StigCheckModelTask : DefaultTask() {

    /**
     * Plugin-side logger used for per-class debug and info detail, while the task's Gradle logger
     * carries the user-facing lifecycle output.
     */
    private val log = KotlinLogging.logger {}

    /**
     * Internal, so it takes no part in Gradle's up-to-date or input fingerprinting.
     */
    @get:Internal abstract val projectRoot: DirectoryProperty

    /**
     * Root of the model project. buildSourceIndex reads src/main/kotlin beneath it and
     * loadContainersFromClasspath scans build/classes/kotlin/main beneath it. Being Internal,
     * changes to it alone do not mark the task out of date.
     */
    @get:Internal abstract val elementDir: DirectoryProperty

    /**
     * Comma-separated viewpoint names, matched case-insensitively. The empty convention means
     * every Viewpoint entry is checked.
     */
    @get:Input abstract val viewpoints: Property<String>
    @get:Input @get:Optional abstract val ruleset: Property<String>
    /**
     * Threshold for failing the build, applied only after all output and reports are written.
     */
    @get:Input abstract val failOn: Property<FailOn>
    /**
     * A report is written only when both this and reportDir are set. Otherwise only the SARIF file
     * in sarifOutputDir is produced.
     */
    @get:Input @get:Optional abstract val reportFormat: Property<ReportFormat>
    @get:OutputDirectory @get:Optional abstract val reportDir: DirectoryProperty
    /**
     * Keys are viewpoint names in any case and values enable strict checking for that viewpoint.
     * Keys that do not name a Viewpoint are silently dropped.
     */
    @get:Input abstract val strictMap: MapProperty<String, Boolean>

    /**
     * Declared as Classpath, so changes to the compiled model classes are task inputs. Its files
     * become the URLs of the container class loader.
     */
    @get:Classpath abstract val modelClasspath: ConfigurableFileCollection

    /**
     * Always receives stig-check.sarif, whatever reportFormat says.
     */
    @get:OutputDirectory abstract val sarifOutputDir: DirectoryProperty

    @Transient private var modelClassLoader: URLClassLoader? = null

    /**
     * Conventions give every required property a value, so the task runs with no configuration:
     * all viewpoints, no strict mode, failing only on errors.
     */
    init {
        viewpoints.convention("")
        ruleset.convention("")
        failOn.convention(FailOn.ERROR)
        strictMap.convention(emptyMap())
    }

    @Option(option = "viewpoints", description = "Comma-separated list of viewpoints to check.")
    fun optViewpoints(raw: String) {
        viewpoints.set(raw)
    }

    @Option(option = "ruleset", description = "Ruleset/profile selector (optional).")
    fun optRuleset(raw: String) {
        ruleset.set(raw)
    }

    @Option(option = "failOn", description = "Fail on ERROR | WARNING | NONE.")
    fun optFailOn(raw: String) {
        // Delegates parsing of the command-line text to FailOn.parse, so accepted spellings and
        // errors for unknown values come from there.
        failOn.set(FailOn.parse(raw))
    }

    @Option(option = "reportFormat", description = "Report format: text | json | sarif | junit | html.")
    fun optReportFormat(raw: String) {
        reportFormat.set(ReportFormat.parse(raw))
    }

    @Option(option = "reportDir", description = "Directory for reports.")
    fun optReportDir(path: String) {
        // Relative paths are resolved against the project directory through layoutDir.
        reportDir.set(layoutDir(path))
    }

    @TaskAction
    fun runCheck() {
        logger.lifecycle("stigCheckModel: start")
        // Monotonic start time, turned into the duration printed at the end.
        val startedAt = System.nanoTime()

        // Parse strict per viewpoint
        val strictPerViewpoint = strictMap.get().mapNotNull { (k, v) ->
            runCatching { Viewpoint.valueOf(k.uppercase()) }.getOrNull()?.let { it to v }
        }.toMap()

        // Determine which viewpoints to check
        val requestedViewpoints = parseCsv(viewpoints.get())
            .let { it.ifEmpty { Viewpoint.entries.map { v -> v.name } } }
            .mapNotNull { runCatching { Viewpoint.valueOf(it.uppercase()) }.getOrNull() }

        // Build containers from the compiled model classpath
        val containers = loadContainersFromClasspath(requestedViewpoints)

        // Build source file index: fully qualified class name -> .kt file
        val sourceIndex = buildSourceIndex()

        // Run checks
        val rules = DefaultRules.all
        // allFindings keeps discovery order for the totals and reports, while ruleResults groups
        // the same findings by rule for the per-rule summary.
        val allFindings = mutableListOf<Finding>()
        // linkedMapOf keeps insertion order, so rules appear in the order of DefaultRules.all.
        val ruleResults = linkedMapOf<ModelRule, MutableList<Finding>>()

        // Every rule starts with an empty list, so a rule that produced nothing still appears and
        // is counted as passed.
        rules.forEach { rule -> ruleResults[rule] = mutableListOf() }

        // Only viewpoints that parsed to real Viewpoint entries arrive here, since unknown names
        // were dropped by mapNotNull above.
        requestedViewpoints.forEach { viewpoint ->
            val viewpointContainers = containers[viewpoint] ?: return@forEach
            val viewpointRules = rules.filter { it.viewpoint == viewpoint }

            viewpointContainers.forEach { container ->
                val findings = runModelChecks(
                    rules = viewpointRules,
                    container = container,
                    strict = strictPerViewpoint[viewpoint] ?: false
                )

                // Enrich findings with source file and line number
                val enriched = findings.map { finding ->
                    enrichFindingWithSourceLocation(finding, container, sourceIndex)
                }

                // The enriched copies are stored rather than the raw findings, so every report
                // sees the source locations.
                allFindings.addAll(enriched)
                enriched.forEach { finding ->
                    ruleResults.getOrPut(finding.rule) { mutableListOf() }.add(finding)
                }
            }
        }
        // The loader is closed once all checks have run on the loaded containers. The summary
        // below reads only findings and rules.
        modelClassLoader?.close()
        modelClassLoader = null

        // ANSI colors
        val green = "\u001B[32m"
        val red = "\u001B[31m"
        val yellow = "\u001B[33m"
        val cyan = "\u001B[36m"
        val bold = "\u001B[1m"
        val dim = "\u001B[2m"
        val reset = "\u001B[0m"

        // Print grouped summary
        requestedViewpoints.forEach { viewpoint ->
            val viewpointRules = rules.filter { it.viewpoint == viewpoint }
            // Viewpoints with no rules get no heading at all.
            if (viewpointRules.isEmpty()) return@forEach

            val strict = strictPerViewpoint[viewpoint] ?: false
            val strictLabel = if (strict) " ${yellow}[strict=true]$reset" else " ${dim}[strict=false]$reset"

            logger.lifecycle("")
            // The viewpoint name and the strict label are filled into the two {} placeholders by
            // Gradle's logger.
            logger.lifecycle("  ${bold}── {} ──${reset}{}", viewpoint.name.lowercase(), strictLabel)

            viewpointRules.forEach { rule ->
                val findings = ruleResults[rule] ?: emptyList()
                if (findings.isEmpty()) {
                    logger.lifecycle("    ${green}✓${reset} {} ${dim}(${rule.id})${reset}", rule.name)
                } else {
                    // Counts per severity, with zero where a severity is absent. For example, 3
                    // errors and 1 info give "3 errors, 1 info", because the plural "s" is added
                    // only when a count is above 1.
                    val severityCounts = findings.groupBy { it.severity }
                    val errCount = severityCounts[Severity.ERROR]?.size ?: 0
                    val warnCount = severityCounts[Severity.WARNING]?.size ?: 0
                    val infoCount = severityCounts[Severity.INFO]?.size ?: 0

                    val sevParts = buildList {
                        if (errCount > 0) add("${red}${errCount} error${if (errCount > 1) "s" else ""}${reset}")
                        if (warnCount > 0) add("${yellow}${warnCount} warning${if (warnCount > 1) "s" else ""}${reset}")
                        if (infoCount > 0) add("${cyan}${infoCount} info${reset}")
                    }.joinToString(", ")

                    // The cross appears when any error exists. Otherwise the warning sign is
                    // shown, even when the rule has only INFO findings.
                    val icon = if (errCount > 0) "${red}✗$reset" else "${yellow}⚠$reset"
                    logger.lifecycle("    {} {} ${dim}(${rule.id})${reset} — {}", icon, rule.name, sevParts)

                    // List individual findings with their entity details
                    findings.forEach { finding ->
                        val losMsg = when (finding.severity) {
                            Severity.ERROR -> "${red}ERROR$reset"
                            Severity.WARNING -> "${yellow}WARN $reset"
                            Severity.INFO -> "${cyan}INFO $reset"
                        }

                        val entity = finding.entityName?.let { "$bold$it$reset: " } ?: ""
                        // Logged at info level, so the individual findings under each rule appear
                        // only when Gradle runs with --info or a more verbose level.
                        logger.info("        [$losMsg] $entity${finding.message}")
                    }
                }
            }
        }

        val errors = allFindings.count { finding -> finding.severity == Severity.ERROR }
        val warnings = allFindings.count { finding -> finding.severity == Severity.WARNING }
        val infos = allFindings.count { finding -> finding.severity == Severity.INFO }
        // A rule passes when its list is empty. Each rule lands in exactly one of the two counts.
        val passedRules = ruleResults.count { (_, ruleFindings) -> ruleFindings.isEmpty() }
        val failedRules = ruleResults.count { (_, ruleFindings) -> ruleFindings.isNotEmpty() }

        // Summary line
        logger.lifecycle("")
        // The summary colour follows the worst severity present: red for any error, then yellow
        // for any warning, otherwise green.
        val summaryColor = when {
            errors > 0 -> red
            warnings > 0 -> yellow
            else -> green
        }
        logger.lifecycle(
            summaryColor + "stigCheckModel: {} rules passed, {} rules with findings ({} errors, {} warnings, {} info)" + reset,
            passedRules,
            failedRules,
            errors,
            warnings,
            infos
        )

        // Print detailed findings with file:line locations
        if (allFindings.isNotEmpty()) {
            logger.lifecycle("")
            // Findings with a source file print first in compiler-style "file:line: level:" form.
            // Findings without one follow with their entity name instead.
            val withSource = allFindings.filter { finding -> finding.sourceFile != null }
            val withoutSource = allFindings.filter { finding -> finding.sourceFile == null }

            withSource.forEach { finding ->
                val loc = if (finding.sourceLine != null) "${finding.sourceFile}:${finding.sourceLine}" else "${finding.sourceFile}"
                val losMsg = when (finding.severity) {
                    Severity.ERROR -> "${red}error$reset"
                    Severity.WARNING -> "${yellow}warning$reset"
                    Severity.INFO -> "${cyan}info$reset"
                }
                logger.lifecycle("$loc: $losMsg: ${dim}[${finding.rule.id}]$reset ${finding.message}")
            }

            withoutSource.forEach { finding ->
                val losMsg = when (finding.severity) {
                    Severity.ERROR -> "${red}error$reset"
                    Severity.WARNING -> "${yellow}warning$reset"
                    Severity.INFO -> "${cyan}info$reset"
                }
                val entity = finding.entityName?.let { "$it: " } ?: ""
                logger.lifecycle("  $losMsg: ${dim}[${finding.rule.id}]$reset $entity${finding.message}")
            }
        }

        // Write report if requested
        val format = reportFormat.orNull
        val reportRoot = reportDir.orNull?.asFile?.toPath()
        // Both the format and the directory must be present, because either one alone writes
        // nothing.
        if (format != null && reportRoot != null) {
            Files.createDirectories(reportRoot)
            // The file extension follows the format. For example, JUNIT writes stig-check.xml.
            val reportFile = reportRoot.resolve("stig-check.${when (format) {
                ReportFormat.TEXT -> "txt"
                ReportFormat.JSON -> "json"
                ReportFormat.SARIF -> "sarif"
                ReportFormat.JUNIT -> "xml"
                ReportFormat.HTML -> "html"
            }}")
            val content = when (format) {
                ReportFormat.SARIF -> renderSarifReport(allFindings, rules)
                else -> renderTextReport(allFindings)
            }
            Files.writeString(reportFile, content)
            logger.lifecycle("stigCheckModel: report written to {}", reportFile)
        }

        // Always write SARIF
        val sarifRoot = sarifOutputDir.get().asFile.toPath()
        Files.createDirectories(sarifRoot)
        val sarifFile = sarifRoot.resolve("stig-check.sarif")
        Files.writeString(sarifFile, renderSarifReport(allFindings, rules))
        logger.lifecycle("stigCheckModel: SARIF → file://{} (File → Open)", sarifFile)

        // Fail decision
        val shouldFail = when (failOn.get()) {
            FailOn.ERROR -> errors > 0
            FailOn.WARNING -> errors > 0 || warnings > 0
            FailOn.NONE -> false
        }

        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        // Dividing by 1000.0 turns milliseconds into fractional seconds. For example, 1534 ms
        // prints as 1.534.
        logger.lifecycle("stigCheckModel: done ({} s)", durationMs / 1000.0)

        if (shouldFail) {
            // Thrown only after every log line and report has been written, so the outputs are
            // available for a failing run.
            throw GradleException(
                "stigCheckModel failed: $errors error(s), $warnings warning(s). Use --failOn=none to suppress."
            )
        }
    }

    /**
     * Build a source file index: fully qualified class name -> .kt file.
     * Scans all .kt files under src/main/kotlin of the element directory.
     */
    private fun buildSourceIndex(): Map<String, File> {
        // Missing sources are tolerated: with no directory, findings simply get no source
        // location.
        val srcDir = elementDir.get().asFile.resolve("src/main/kotlin")
        if (!srcDir.isDirectory) return emptyMap()

        val index = mutableMapOf<String, File>()
        srcDir.walkTopDown()
            .filter { it.isFile && it.extension == "kt" }
            .forEach { file ->
                // Convert file path to FQN: src/main/kotlin/pkg/sub/Foo.kt -> pkg.sub.Foo
                val relativePath = file.relativeTo(srcDir).path
                val fqn = relativePath.removeSuffix(".kt").replace('/', '.').replace('\\', '.')
                // Only a class declared in a file of the same name, under directories matching its
                // package, can later be found by name.
                index[fqn] = file
            }
        return index
    }

    /**
     * Enrich a finding with source file and line number by matching
     * the container class to its .kt file and the finding's entity name to its declaration.
     */
    private fun enrichFindingWithSourceLocation(
        finding: Finding,
        container: RequirementContainer,
        sourceIndex: Map<String, File>
    ): Finding {
        // Containers are never nested classes, because classes with '$' are skipped during
        // loading, so the plain binary name matches the path-derived keys.
        val containerFqn = container::class.java.name
        // A container with no matching source file leaves the finding unchanged, with no file and
        // no line.
        val kotlinFile = sourceIndex[containerFqn] ?: return finding

        // Try to find the line number of the artifact referenced by the finding
        val entityName = finding.entityName ?: return finding.copy(
            sourceFile = kotlinFile.absolutePath,
            sourceLine = 1
        )

        // Search for the declaration line in the file
        val lines = kotlinFile.readLines()
        // The character right after "val NAME" or "var NAME" (offset 4 plus the name length) must
        // not continue an identifier. For example, for entity REQ, "val REQ = ..." matches, "val
        // REQ_2" does not, and a line ending exactly at "val REQ" matches because getOrNull
        // returns null and null != false holds.
        val lineNumber = lines.indexOfFirst { line ->
            // Match: val ATTR_NAME = Attribute(...) or val REQ = Requirement(...)
            val trimmed = line.trimStart()
            (trimmed.startsWith("val $entityName") ||
            trimmed.startsWith("var $entityName")) &&
            trimmed.getOrNull(4 + entityName.length)?.let { !it.isLetterOrDigit() && it != '_' } != false
        }

        return finding.copy(
            sourceFile = kotlinFile.absolutePath,
            sourceLine = if (lineNumber >= 0) lineNumber + 1 else 1
        )
    }

    private fun loadContainersFromClasspath(viewpoints: List<Viewpoint>): Map<Viewpoint, List<RequirementContainer>> {
        // An empty model classpath means nothing can be loaded, so every viewpoint ends up with no
        // containers.
        val urls = modelClasspath.files.map { file -> file.toURI().toURL() }.toTypedArray()
        if (urls.isEmpty()) {
            logger.lifecycle("stigCheckModel: no model classpath — skipping container loading.")
            return emptyMap()
        }

        // The parent is the loader that defined RequirementContainer for the plugin. Loaded model
        // classes therefore resolve that type to the same Class object, so isAssignableFrom and
        // the cast below succeed.
        val classLoader = URLClassLoader(urls, RequirementContainer::class.java.classLoader)
        // Stored so runCheck can close it after the checks.
        modelClassLoader = classLoader
        val result = mutableMapOf<Viewpoint, MutableList<RequirementContainer>>()

        // Scan compiled classes for RequirementContainer instances
        val element = elementDir.get().asFile
        // Candidate class names come from this directory, but loading goes through the
        // modelClasspath URLs. A class present here yet absent from the classpath fails and is
        // only logged at debug.
        val classesDir = element.resolve("build/classes/kotlin/main")
        if (!classesDir.isDirectory) {
            logger.lifecycle("stigCheckModel: no compiled classes at {} — skipping.", classesDir)
            classLoader.close()
            // Cleared along with the close so runCheck does not close the loader a second time.
            modelClassLoader = null
            return emptyMap()
        }

        classesDir.walkTopDown()
            .filter { file -> file.isFile && file.extension == "class" && !file.name.contains('$') }
            .forEach { classFile ->
                val relativePath = classFile.relativeTo(classesDir).path
                val fqn = relativePath.removeSuffix(".class").replace('/', '.').replace('\\', '.')

                runCatching {
                    val clazz = classLoader.loadClass(fqn)
                    // Only concrete implementations can be instantiated.
                    if (RequirementContainer::class.java.isAssignableFrom(clazz) &&
                        !clazz.isInterface && !Modifier.isAbstract(clazz.modifiers)
                    ) {
                        val instance = try {
                            // Requires an accessible no-argument constructor. Any class that fails
                            // here is skipped with a debug message, and loading continues with the
                            // next file.
                            clazz.getDeclaredConstructor().newInstance() as RequirementContainer
                        } catch (e: Exception) {
                            log.debug { "Cannot instantiate $fqn — skipping." }
                            return@forEach
                        }

                        // Infer viewpoint from package name or simple name
                        val viewpoint = inferViewpoint(fqn)
                        // Containers of unrequested viewpoints, or whose viewpoint cannot be
                        // inferred, are instantiated but discarded.
                        if (viewpoint != null && viewpoint in viewpoints) {
                            result.getOrPut(viewpoint) { mutableListOf() }.add(instance)
                            log.info { "Loaded container: $fqn → viewpoint=$viewpoint" }
                        }
                    }
                }.onFailure { error ->
                    log.debug { "Failed to load $fqn: ${error.message}" }
                }
            }

        return result
    }

    private fun inferViewpoint(fqn: String): Viewpoint? {
        val lower = fqn.lowercase()
        // The first matching branch wins. For example, "app.design.requirements.Foo" contains
        // ".requirements." and so maps to REQUIREMENTS. The endsWith checks catch class names such
        // as "SafetyRequirements" after lowercasing.
        return when {
            lower.contains(".requirements.") || lower.endsWith("requirements") -> Viewpoint.REQUIREMENTS
            lower.contains(".analysis.") || lower.endsWith("analysis") -> Viewpoint.ANALYSIS
            lower.contains(".design.") || lower.endsWith("design") -> Viewpoint.DESIGN
            lower.contains(".context.") || lower.endsWith("context") -> Viewpoint.CONTEXT
            lower.contains(".tests.") || lower.contains(".test.") || lower.endsWith("tests") -> Viewpoint.TESTS
            else -> null
        }
    }

    /**
     * Each finding takes one line, prefixed with "file:line: " or "file: " when a location is
     * known, plus an Entity line when an entity name exists.
     */
    private fun renderTextReport(findings: List<Finding>): String {
        val report = buildString {
            appendLine("STIG Model Check Report")
            appendLine("=".repeat(60))
            appendLine("Total findings: ${findings.size}")
            appendLine()
            findings.forEach { finding ->
                val loc = if (finding.sourceFile != null && finding.sourceLine != null) {
                    "${finding.sourceFile}:${finding.sourceLine}: "
                } else if (finding.sourceFile != null) {
                    "${finding.sourceFile}: "
                } else ""
                appendLine("${loc}${"[${finding.severity}]"} ${finding.rule.id}: ${finding.message}")
                if (finding.entityName != null) {
                    appendLine("  Entity: ${finding.entityName}")
                }
            }
        }
        return report
    }

    /**
     * Generate SARIF 2.1.0 report with source locations (line-level).
     *
     * Includes:
     * - Tool driver with all rule descriptors
     * - Run-level artifacts (deduplicated and indexed)
     * - Results with physicalLocation per finding (file + line)
     */
    private fun renderSarifReport(findings: List<Finding>, rules: List<ModelRule>): String {
        // The position of each rule in the descriptor array, which SARIF results refer to through
        // ruleIndex.
        val ruleIndex = rules.mapIndexed { index, rule -> rule.id to index }.toMap()
        // Every rule is described, including those of viewpoints that were not checked or produced
        // no findings.
        val ruleDescriptors = rules.joinToString(",\n          ") { rule ->
            """
          {
            "id": "${escapeJson(rule.id)}",
            "name": "${escapeJson(rule.name)}",
            "shortDescription": { "text": "${escapeJson(rule.name)}" },
            "fullDescription": { "text": "${escapeJson(rule.description)}" },
            "defaultConfiguration": {
              "level": "${sarifLevel(rule.defaultSeverity)}"
            },
            "properties": {
              "viewpoint": "${rule.viewpoint.name.lowercase()}"
            }
          }""".trimIndent()
        }

        // Absolute, normalized file:// URI for a source path
        fun fileUri(path: String): String {
            // Normalizing makes differently written paths to the same file yield one URI, so
            // artifact lookups by URI agree.
            val normalized = Path.of(path).toAbsolutePath().normalize()
            return normalized.toUri().toString()
        }

        // Collect unique artifact URIs across all findings for run-level deduplication
        val artifactUris = findings.mapNotNull { it.sourceFile }.distinct().sorted().map { fileUri(it) }
        // Maps each URI to its position in the artifacts array.
        val artifactIndex = artifactUris.mapIndexed { i, uri -> uri to i }.toMap()

        val results = findings.joinToString(",\n      ") { finding ->
            val idx = ruleIndex[finding.rule.id] ?: 0

            val locationJson = if (finding.sourceFile != null) {
                val line = finding.sourceLine ?: 1
                val uri = fileUri(finding.sourceFile!!)
                // The same fileUri conversion is used for the index keys and for this lookup, so
                // the lookup matches its artifact entry.
                val artifactIdx = artifactIndex[uri] ?: 0
                """,
        "locations": [
          {
            "physicalLocation": {
              "artifactLocation": { "uri": "${escapeJson(uri)}", "index": $artifactIdx },
              "region": { "startLine": $line, "startColumn": 1, "endLine": $line }
            }
          }
        ]"""
            } else ""

            // Each interpolated string passes through escapeJson, which doubles backslashes before
            // escaping quotes and control characters. For example, a"b becomes a\"b without the
            // added backslash being doubled again.
            val propertiesJson = if (finding.entityName != null) {
                """, "properties": { "entityName": "${escapeJson(finding.entityName!!)}" }"""
            } else ""

            """      {
        "ruleId": "${escapeJson(finding.rule.id)}",
        "ruleIndex": $idx,
        "level": "${sarifLevel(finding.severity)}",
        "message": { "text": "${escapeJson(finding.message)}" }$locationJson$propertiesJson
      }"""
        }

        // Run-level artifacts, with file length where the file exists
        val artifacts = artifactUris.joinToString(",\n          ") { uri ->
            val f = File(URI(uri))
            // The file length is included only for files that still exist when the report is
            // written.
            val lengthProp = if (f.exists()) """, "length": ${f.length()}""" else ""
            """{ "location": { "uri": "${escapeJson(uri)}" }$lengthProp }"""
        }

        // trimMargin strips everything up to and including the leading '|' on each line, so the
        // uneven source indentation never reaches the output. Interpolated lines carry no '|' and
        // keep their own spacing. ${'$'} emits a literal $ so that $schema is not read as a
        // template.
        return """
            |{
            |  "${'$'}schema": "https://raw.githubusercontent.com/oasis-tcs/sarif-spec/main/sarif-2.1/schema/sarif-schema-2.1.0.json",
            |  "version": "2.1.0",
            |  "runs": [
            |    {
            |      "tool": {
            |        "driver": {
            |          "name": "STIG Model Checker",
            |          "version": "0.7.1",
            |          "informationUri": "https://tooling.example/stig",
            |          "rules": [
            |          $ruleDescriptors
            |          ]
            |        }
            |      },
            |      "artifacts": [
              |          $artifacts
              |      ],
              |      "results": [
              |$results
              |      ]
              |    }
              |  ]
              |}
              |""".trimMargin()
            }

    /**
     * Maps severities onto SARIF result levels, where INFO becomes "note".
     */
    private fun sarifLevel(severity: Severity): String = when (severity) {
        Severity.ERROR -> "error"
        Severity.WARNING -> "warning"
        Severity.INFO -> "note"
    }

    private fun parseCsv(raw: String): List<String> {
        // Blank entries are removed. For example, " a, ,b " gives [a, b], and an empty string
        // gives an empty list.
        return raw.split(',').map { it.trim() }.filter { it.isNotBlank() }
    }

    /**
     * The provider defers project.file, which resolves relative paths against the project
     * directory, until the value is read.
     */
    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })

    /**
     * Escape a string for JSON output.
     */
    private fun escapeJson(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
}
