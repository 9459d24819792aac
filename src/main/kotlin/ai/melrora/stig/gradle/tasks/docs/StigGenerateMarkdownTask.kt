/*
 * Generates the Markdown documentation of one model module as a Gradle task. It loads the compiled
 * model into a report index, asks the engine for viewpoint docs, and writes the module's issues as
 * JSON and Markdown. For the Dokka format it turns canonical model-check problems and the rule
 * inventory into per-package check-results includes and per-viewpoint JSON files. It also keeps
 * marker-delimited sections of module.md up to date (check results, summary, task problems), can
 * write a build-provenance include, and finally validates include headers and Markdown references.
 * The report index is held in a field only while runGenerate runs.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.commands.common.DocsFormat
import ai.melrora.stig.engine.docs.ModelReportIndex
import ai.melrora.stig.gradle.plugin.getStigVersion
import ai.melrora.stig.metamodels.highway.Viewpoint
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.generatedocs.GenerateDocsRequest
import ai.melrora.stig.engine.commands.generatedocs.GenerateDocsResult
import ai.melrora.stig.engine.docs.GeneratedDocsLinkValidator
import ai.melrora.stig.engine.docs.renderIssueMarkdown
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.ModelScope
import ai.melrora.stig.problems.StigProblemRecord
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.file.Files
import org.gradle.api.GradleException
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import ai.melrora.stig.engine.docs.ModelCheckTableJson
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.gradle.tasks.validation.modelResultKind
import ai.melrora.stig.gradle.tasks.validation.readModelRuleInventory
import ai.melrora.stig.metamodels.create.RuleDocumentation
import ai.melrora.stig.metamodels.create.RuleEvaluation
import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.gradle.tasks.validation.modelRuleExecutionSummary
import org.gradle.api.tasks.InputDirectory
import ai.melrora.stig.gradle.support.AuthoredDocumentation
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.gradle.config.StigRepoBuildProvenance
import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.gradle.config.dokkaAggregateImagesPrefix
import ai.melrora.stig.gradle.config.dokkaAggregateModuleImagesPrefix
import ai.melrora.stig.gradle.config.dokkaModulePreviewImagesPrefix
import ai.melrora.stig.gradle.config.dokkaModulePreviewModuleImagesPrefix
import ai.melrora.stig.gradle.support.StigSourceActions
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo
import kotlin.io.resolve
import kotlin.io.useLines
import kotlin.io.walkTopDown
import ai.melrora.stig.gradle.support.StigModelLinks
import ai.melrora.stig.review.ReviewIdentity
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import java.nio.file.Path
import java.util.Locale
import ai.melrora.stig.gradle.tasks.validation.StigModelCheckRuleRecord
import java.nio.file.Paths

/**
 * Configuration is held in lazy Gradle properties whose defaults are set in init. The annotated
 * inputs and outputs still drive up-to-date checks even though build-cache reuse is turned off.
 */
@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {


    /**
     * Stateless helpers. Those that take a task parameter call back into the outer instance for
     * escaping, link building, severity text and git.
     */
    private companion object {
        /**
         * The folder names of Viewpoint.ordered: the rank for unrecognised viewpoints is their count, and
         * isViewpointSource takes them as the directory names that count as viewpoints.
         */
        val MODEL_VIEWPOINT_ORDER: List<String> = Viewpoint.ordered.map { it.folderName }

        /**
         * Orders viewpoint names by their Viewpoint rank, then alphabetically. For example, two
         * unrecognised names 'zeta' and 'alpha' share the same rank, so the name decides and
         * 'alpha' comes first.
         */
        val modelViewpointComparator: Comparator<String> =
            compareBy<String> { modelViewpointRank(it) }
                .thenBy { it }

        /**
         * Every unrecognised name gets the same rank, equal to the number of ordered viewpoints.
         */
        fun modelViewpointRank(viewpoint: String): Int =
            Viewpoint.fromName(viewpoint)?.order ?: MODEL_VIEWPOINT_ORDER.size

    /**
     * Wraps the message and cause as a GradleException, which fails the build.
     */
    private fun reportGradleFailure(message: String, exception: Throwable?) {
throw GradleException(message, exception)
}

    /**
     * Builds one viewpoint's check-results block: an anchor, a heading, a severity line, a rule
     * table, notes on incomplete or absent checks, a findings link and a JSON download link. The
     * same block is emitted into each package include and into module.md. Only imagesPrefix
     * differs between them, and it roots every href.
     */
    private fun detailsMarkdown(
task: StigGenerateMarkdownTask,
checkResultsAnchor: String,
viewpointTitle: String,
violations: List<ResultEntry>,
executableRules: List<StigModelCheckRuleRecord>,
ruleUrls: Map<String, String>,
tableFile: File,
jsonFile: File,
problems: List<ResultEntry>,
imagesPrefix: String
): String = buildString {
// The explicit anchor is what the summary table targets, via checkResultsDokkaHref, as
// '#<viewpoint>-check-results'.
appendLine("<a id=\"${task.escapeHtmlAttribute(checkResultsAnchor)}\"></a>")
appendLine()
appendLine("## $viewpointTitle Check Results")
appendLine()
// Counts per severity only entries of kind FAIL, from CRITICAL down to LOW.
appendLine(task.checkResultsSeveritySummary(task, violations))
appendLine()
appendLine("| Rule | Results |")
appendLine("|------|---------|")
// A rule gets a row only if it was evaluated in every selected scope. A rule with 3 selected and 2
// evaluated scopes goes to the incomplete note instead, and a rule with 0 selected scopes appears
// nowhere.
executableRules
    .filter { it.selectedScopeCount > 0 && it.evaluatedScopeCount == it.selectedScopeCount }
    .forEach { (ruleId) ->
        val count = violations.count { it.ruleId == ruleId }
        // Zero violations for the rule shows Passed; otherwise the count links to the findings
        // page filtered to this rule id.
        val results = if (count == 0) {
            "Passed"
        } else {
            // The href is attribute-escaped because the query built by findingsHref contains '&'
            // separators.
            val href = task.escapeHtmlAttribute(task.findingsHref(tableFile, viewpointTitle, imagesPrefix, ruleId))
            "<a href=\"$href\">$count violations</a>"
        }
        val ruleUrl = ruleUrls[ruleId]
        // Rules with a documentation URL show their id as a link; the rest show it as a plain
        // Markdown code span.
        val ruleLabel = if (ruleUrl != null) {
            "<a href=\"${task.escapeHtmlAttribute(ruleUrl)}\"><code>${task.escapeHtmlAttribute(ruleId)}</code></a>"
        } else {
            "`$ruleId`"
        }
        appendLine("| $ruleLabel | $results |")
    }
// A rule counts as incomplete whenever it has more selected than evaluated scopes, whatever its
// violation count.
val incompleteRules = executableRules.filter { it.selectedScopeCount > it.evaluatedScopeCount }
if (incompleteRules.isNotEmpty()) {
    appendLine()
    appendLine("Executable checks did not complete: ${incompleteRules.joinToString(", ") { task.codeSpan(it) }}.")
}
// This is also true when executableRules is empty, so a viewpoint without executable rules always
// shows the note.
if (executableRules.none { it.evaluatedScopeCount > 0 }) {
    appendLine()
    appendLine("No executable checks were run.")
}
appendLine()
// Passing a null rule id leaves out the rule filter, so this link shows every violation of the
// viewpoint.
val tableSrc = task.escapeHtmlAttribute(task.findingsHref(tableFile, viewpointTitle, imagesPrefix, null))
// The anchor carries the table JSON path in a data attribute and the findings page URL as its
// href. The count shown is of FAIL violations, not of all results.
appendLine(
    "<a class=\"stig-model-check-findings\" " +
        "data-stig-review-findings-src=\"${task.escapeHtmlAttribute("$imagesPrefix/${tableFile.name}")}\" " +
        "href=\"$tableSrc\">View all ${violations.size} violations</a>"
)
appendLine()
val jsonHref = task.escapeHtmlAttribute("$imagesPrefix/${jsonFile.name}")
// The download counts every result of the viewpoint, including non-FAIL kinds, so it can exceed
// the violation count above.
appendLine(
    "<a class=\"stig-model-check-results-download\" href=\"$jsonHref\" download>" +
        "Download all ${problems.size} check results (JSON)</a>"
)
appendLine()
}

    private fun resolveLocation(projectRootPath: Path, record: StigProblemRecord): ResultLocation? {
val rawFile = record.evidence["sourceFile"]?.singleOrNull() ?: return null
val filePath = Paths.get(rawFile)
val absolute = if (filePath.isAbsolute) filePath.normalize() else projectRootPath.resolve(filePath).normalize()
val line = record.evidence["sourceLine"]?.singleOrNull()?.toIntOrNull()
val relativePath = if (absolute.startsWith(projectRootPath)) {
    projectRootPath.relativize(absolute).toString().replace('\\', '/')
} else {
    absolute.toString().replace('\\', '/')
}
val label = if (line != null) "$relativePath:$line" else relativePath
return ResultLocation(label, absolute.toString(), relativePath, line ?: 0)
}

/**
 * A missing index or a blank entry in a parallel list reads as an empty string, so lists of
 * different lengths can be read by the same index.
 */
private fun listValue(values: List<String>, index: Int): String = values.getOrNull(index)?.trim().orEmpty()

    // Runs git in the given root with the arguments collected as a list.
private fun runGitInRoot(task: StigGenerateMarkdownTask, root: File, args: List<String>): String? =
task.runGitCommand(root, *args.toTypedArray())

/**
 * Converts the file's parent directory, relative to the root, into a dotted package. For example,
 * root/a/b/X.kt gives a.b.
 */
private fun viewpointPackageName(sourceRoot: File, file: File): String = file.parentFile
.relativeTo(sourceRoot)
.invariantSeparatorsPath
.replace('/', '.')

    /**
     * Yields one package per matching file, so a directory holding several viewpoint sources
     * appears several times.
     */
    private fun modelCheckViewpointPackages(sourceRoot: File): List<String> = sourceRoot.walkTopDown()
.filter(::isViewpointSource)
.map { viewpointPackageName(sourceRoot, it) }
.toList()

    private fun moduleMarkdownFile(directory: File): File = directory.resolve("module.md")

    private fun String.trimValue(): String = trim()

/**
 * Matches only lines exactly equal to the marker, not lines that merely contain it.
 */
private fun containsStartMarker(startMarker: String, file: File): Boolean =
file.useLines { lines -> lines.any { it == startMarker } }

    /**
     * Converts each entry's record, rather than the entry itself, to a JSON tree before passing it
     * to consume.
     */
    private fun forEachProblemNode(problems: List<ResultEntry>, problemMapper: ObjectMapper, consume: (JsonNode) -> Unit) {
problems.forEach { problem ->
    consume(problemMapper.valueToTree(problem.record))
}
}

    private fun Path.toAbsoluteNormalizedText(): String = toAbsolutePath().normalize().toString()

    private fun File.asPath(): Path = toPath()

/**
 * Jackson throws on a malformed line. A null result comes only from the literal JSON null.
 */
private fun parseProblem(mapper: ObjectMapper, line: String): StigProblemRecord? =
mapper.readValue(line, StigProblemRecord::class.java)

    private fun isStigCheckModelProblem(problem: StigProblemRecord): Boolean = problem.producerTask == "stigCheckModel"

    private fun isMarkdownFile(file: File): Boolean = file.isFile && file.extension.equals("md", ignoreCase = true)

    private fun isStaleFile(staleFileNames: Set<String>, file: File): Boolean = file.name in staleFileNames

    private fun isCheckResultsFile(checkResultsFileName: String, file: File): Boolean =
file.isFile && file.name == checkResultsFileName

    /**
     * Compares only the immediate parent directory's name, so deeper nesting under the viewpoint
     * does not count.
     */
    private fun isInViewpoint(targetViewpoint: String, file: File): Boolean = file.parentFile?.name == targetViewpoint

/**
 * Only .kt or .md files sitting directly in a directory named after a known viewpoint qualify.
 */
private fun isViewpointSource(file: File): Boolean = file.isFile &&
file.extension in setOf("kt", "md") &&
file.parentFile.name in MODEL_VIEWPOINT_ORDER

    private fun isOutsideViewpoint(targetViewpoint: String, file: File): Boolean = !isInViewpoint(targetViewpoint, file)

/**
 * Derives the package the same way as viewpointPackageName, but relative to the output root.
 */
private fun isUnexpectedPackage(expectedPackages: Set<String>, outputRoot: File, file: File): Boolean =
file.parentFile.relativeTo(outputRoot).invariantSeparatorsPath.replace('/', '.') !in expectedPackages

    private fun isModuleDirectory(file: File): Boolean = file.isDirectory

    }

    private val log: KLogger = KotlinLogging.logger {}

    /**
     * Multiline mode anchors at each line start. The first match marks where the generated tail of
     * module.md begins when the authored intro is re-synced.
     */
    private val generatedDokkaSectionStartRegex = Regex("""(?m)^<!-- STIG: .+ start -->""")

    /**
     * Set by generate and read by checkResultsModelHref to locate entities. runGenerate clears it
     * even on failure, so the loaded index never outlives the task action.
     */
    private var reportIndex: ModelReportIndex? = null

    /**
     * Marked Internal, so neither this directory nor the element directory is tracked as a task
     * input. The model classpaths below are tracked.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    @get:Internal
    abstract val elementDir: DirectoryProperty

    /**
     * Chooses the engine's output flavour. Only DOKKA gets module.md sections, check results,
     * provenance and the post-condition validations.
     */
    @get:Input
    abstract val format: Property<DocsFormat>

    /** Viewpoint to be processed. Repeat the option to specify multiple viewpoints. */
    @get:Input
    @get:Option(option = "viewpoints", description = "Viewpoint to generate. Repeat the option to generate multiple viewpoints.")
    abstract val viewpoints: ListProperty<String>

    @get:Input
    abstract val enableModelListings: Property<Boolean>

    /**
     * When true, the engine call, flow scaffolds, check results and the check summary are skipped.
     * The issues outputs, the task-problems section and provenance are still written.
     */
    @get:Input
    abstract val modelLibrary: Property<Boolean>

    @get:Input
    abstract val viewSourceLinks: Property<Boolean>

    @get:Input
    abstract val editSourceLinks: Property<Boolean>

    @get:Input
    abstract val ideaSourceLinks: Property<Boolean>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Both classpaths feed the model loader, as classpathFiles and outputClasspathFiles
     * respectively.
     */
    @get:Classpath
    abstract val modelClasspath: ConfigurableFileCollection

    @get:Classpath
    abstract val modelOutputClasspath: ConfigurableFileCollection

    /**
     * Maps a module path to its directory path; the values are turned into File objects for the
     * loader.
     */
    @get:Input
    abstract val modelModuleDirectories: MapProperty<String, String>

    @get:Input
    abstract val logicalOwnerProjects: MapProperty<String, String>

    @get:Input
    abstract val explicitContextModules: ListProperty<String>

    /**
     * Defaults to this project's path. The loader excludes this module, and only issues whose
     * entity belongs to it are exported.
     */
    @get:Input
    abstract val modelModulePath: Property<String>

    /**
     * Both issues outputs default to build/stig/issues, and their parent directories are created
     * before writing.
     */
    @get:OutputFile
    abstract val issuesInventoryFile: RegularFileProperty

    @get:OutputFile
    abstract val issuesMarkdownFile: RegularFileProperty

    @get:Internal
    abstract val docsProjectDir: DirectoryProperty

    /**
     * Scanned for an authored Module.md, Flow.md sources, package directories and model-check
     * includes. Entries that are not directories are ignored.
     */
    @get:InputFiles
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val dokkaSourceRoots: ConfigurableFileCollection

    /**
     * Files under any of these paths lose the first two source actions in the check-results table.
     */
    @get:Input
    abstract val generatedSourceRoots: ListProperty<String>

    /**
     * Forms the first part of the per-viewpoint JSON file names, with trailing dots trimmed.
     */
    @get:Input
    @get:Optional
    abstract val dokkaPackagePrefix: Property<String>

    /**
     * Names the viewpoint whose flow and complexity pages are scaffolded and kept. A blank value
     * falls back to analysis.
     */
    @get:Input
    @get:Optional
    abstract val analysisViewpoint: Property<String>

    @get:Input
    abstract val updateNavigation: Property<Boolean>

    /**
     * Optional; passed to the engine as indexFile when set.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val navigationFile: RegularFileProperty

    /**
     * When false, writeDokkaBuildProvenanceIfEnabled returns without touching its output file.
     */
    @get:Input
    abstract val includeBuildProvenanceInDokka: Property<Boolean>

    @get:OutputFile
    @get:Optional
    abstract val dokkaBuildProvenanceFile: RegularFileProperty

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceModuleName: Property<String>

    /**
     * Switches image prefixes and model-entity links to the module preview layout.
     */
    @get:Input
    abstract val dokkaModulePreviewMode: Property<Boolean>

    /**
     * Maps a project path to its preview directory; used only in preview mode to relativise model
     * links.
     */
    @get:Input
    abstract val dokkaModelPreviewDirectories: MapProperty<String, String>

    @get:Input
    abstract val dokkaModelModuleNames: MapProperty<String, String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceProjectVersion: Property<String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceStigVersion: Property<String>

    /**
     * Commit, remote URL and remote path here describe a single repository and are used only when
     * no repository names are configured.
     */
    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceCommit: Property<String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceRemoteUrl: Property<String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceRemotePath: Property<String>

    /**
     * Parsed as a CodeBrowser name; any unparseable value becomes AUTO.
     */
    @get:Input
    abstract val dokkaBuildProvenanceCodeBrowser: Property<String>

    @get:Input
    abstract val dokkaBuildProvenanceReviewUrl: Property<String>

    @get:Input
    abstract val dokkaBuildProvenanceReviewLabel: Property<String>

    /**
     * The Repo* lists are parallel and are read by the index of the names list. A missing position
     * reads as an empty string.
     */
    @get:Input
    abstract val dokkaBuildProvenanceRepoNames: ListProperty<String>

    @get:Input
    abstract val dokkaBuildProvenanceRepoRoots: ListProperty<String>

    @get:Input
    abstract val dokkaBuildProvenanceRepoBranches: ListProperty<String>

    @get:Input
    abstract val dokkaBuildProvenanceRepoCommitModes: ListProperty<String>

    @get:Input
    abstract val dokkaBuildProvenanceRepoRemoteUrls: ListProperty<String>

    @get:Input
    abstract val dokkaBuildProvenanceRepoRemotePaths: ListProperty<String>

    @get:Input
    abstract val dokkaBuildProvenanceRepoCommits: ListProperty<String>

    @get:Input
    abstract val dokkaBuildProvenanceRepoCodeBrowsers: ListProperty<String>

    @get:Input
    abstract val dokkaBuildProvenanceRepoEditRefs: ListProperty<String>

    /**
     * Used only when building the source-link contexts.
     */
    @get:Input
    abstract val dokkaBuildProvenanceRepoIdeaOrigins: ListProperty<String>

    /**
     * A non-blank path here wins over dokkaBuildProvenanceRepositoryRoot, which in turn wins over
     * docsProjectDir.
     */
    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceRepositoryRootPath: Property<String>

    @get:Internal
    abstract val dokkaBuildProvenanceRepositoryRoot: DirectoryProperty

    /**
     * Picks the repository that receives review links. A blank value falls back to the resolved
     * repository root.
     */
    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceProjectRootPath: Property<String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceGitRootPath: Property<String>

    @get:Internal
    abstract val dokkaBuildProvenanceGitRoot: DirectoryProperty

    /** Whether the module page of the HTML shows the element's quick links (the Dokka plugin reads it). */
    @get:Input
    abstract val includeElementLinks: Property<Boolean>

    /** The path prefix of the viewpoint pages that the Dokka plugin's quick links name; empty for the module's own. */
    @get:Input
    abstract val viewpointPathPrefix: Property<String>

    /**
     * Canonical model-check problems, stored one JSON record per line. The same file is excluded
     * from the task-problems table.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val modelCheckProblemsFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val modelCheckRuleInventoryFile: RegularFileProperty

    /**
     * Every other task's problems file. Matches with the dedicated model-check file are filtered
     * out by absolute path.
     */
    @get:InputFiles
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val problemsFiles: ConfigurableFileCollection

    /**
     * Conventions apply only when nothing else is set. Properties without one here, such as format
     * and outputDir, must be configured before get() is called.
     */
    init {
        modelModuleDirectories.convention(emptyMap())
        includeElementLinks.convention(true)
        viewpointPathPrefix.convention("")
        logicalOwnerProjects.convention(emptyMap())
        explicitContextModules.convention(emptyList())
        // The project path and name conventions are captured from the owning project at
        // construction time.
        modelModulePath.convention(project.path)
        issuesInventoryFile.convention(project.layout.buildDirectory.file("stig/issues/issues.json"))
        issuesMarkdownFile.convention(project.layout.buildDirectory.file("stig/issues/issues.md"))
        generatedSourceRoots.convention(emptyList())
        viewpoints.convention(emptyList())
        enableModelListings.convention(false)
        modelLibrary.convention(false)
        viewSourceLinks.convention(true)
        editSourceLinks.convention(false)
        ideaSourceLinks.convention(true)
        updateNavigation.convention(true)
        analysisViewpoint.convention("analysis")
        dokkaPackagePrefix.convention("")
        includeBuildProvenanceInDokka.convention(false)
        dokkaBuildProvenanceModuleName.convention(project.name)
        dokkaModulePreviewMode.convention(false)
        dokkaModelPreviewDirectories.convention(emptyMap())
        dokkaModelModuleNames.convention(emptyMap())
        dokkaBuildProvenanceCommit.convention("")
        dokkaBuildProvenanceRemoteUrl.convention("")
        dokkaBuildProvenanceRemotePath.convention("")
        dokkaBuildProvenanceCodeBrowser.convention("AUTO")
        dokkaBuildProvenanceReviewUrl.convention("")
        dokkaBuildProvenanceReviewLabel.convention("")
        dokkaBuildProvenanceRepoNames.convention(emptyList())
        dokkaBuildProvenanceRepoRoots.convention(emptyList())
        dokkaBuildProvenanceRepoBranches.convention(emptyList())
        dokkaBuildProvenanceRepoCommitModes.convention(emptyList())
        dokkaBuildProvenanceRepoRemoteUrls.convention(emptyList())
        dokkaBuildProvenanceRepoRemotePaths.convention(emptyList())
        dokkaBuildProvenanceRepoCommits.convention(emptyList())
        dokkaBuildProvenanceRepoCodeBrowsers.convention(emptyList())
        dokkaBuildProvenanceRepoEditRefs.convention(emptyList())
        dokkaBuildProvenanceRepoIdeaOrigins.convention(emptyList())
        dokkaBuildProvenanceRepositoryRootPath.convention("")
        dokkaBuildProvenanceProjectRootPath.convention("")
        dokkaBuildProvenanceGitRootPath.convention("")
        dokkaBuildProvenanceProjectVersion.convention("unknown")
        // Resolved lazily. writeDokkaBuildProvenanceIfEnabled rejects a blank value or 0.0.0.
        dokkaBuildProvenanceStigVersion.convention(project.provider { getStigVersion() })
    }

    @Option(option = "format", description = "Docs format: MKDOCS | WRITERSIDE | DOKKA.")
    fun optFormat(raw: String) {
        format.set(DocsFormat.parse(raw))
    }

    @Option(option = "outputDir", description = "Output directory for generated docs.")
    fun optOutputDir(path: String) {
        // project.file resolves relative paths against the project directory, and this is
        // evaluated inside a provider.
        outputDir.set(layoutDir(path))
    }

    @Option(option = "enableModelListings", description = "Generate markdown files containing Kotlin viewpoint source (default false).")
    fun optEnableModelListings(raw: String) {
        // Accepts exactly true or false, or 1 for true. Anything else, including TRUE, sets false.
        enableModelListings.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))
    }

    @Option(option = "updateNavigation", description = "Update navigation files (default true).")
    fun optUpdateNavigation(raw: String) {
        updateNavigation.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))
    }

    @Option(option = "navigationFile", description = "Navigation file to update (format-specific).")
    fun optNavigationFile(path: String) {
        navigationFile.set(layoutFile(path))
    }

    @TaskAction
    fun runGenerate() {
        // The finally block clears the model index whether generation succeeds or throws.
        try {
            generate()
        } finally {
            reportIndex = null
        }
    }

    /**
     * The order of steps matters. The model index must exist before the issues export and model
     * links. Scaffolds are written before cleanup prunes stale flow pages. Check-results includes
     * must exist before the summary scans for them. Validation runs last, over the finished tree.
     */
    private fun generate() {
        stigReporter.lifecycle(StigLogEvent.START)
        val start = System.nanoTime()
        // Loads inside a fresh ModelScope, and any loader error becomes a GradleException. use
        // closes the loaded model once the index is built, so only the index is kept.
        reportIndex =
            ModelScope.with(ModelScope()) {
                val loader = CompiledModelLoader()
                loader
                    .load(
                        request =
                            CompiledModelLoader.Request(
                                classpathFiles = modelClasspath.files.toList(),
                                outputClasspathFiles = modelOutputClasspath.files.toList(),
                                projectDir = projectRoot.get().asFile,
                                elementDir = elementDir.get().asFile,
                                elementDirExplicit = true,
                                moduleDirectories = modelModuleDirectories.get().mapValues { File(it.value) },
                                excludedModules = setOf(modelModulePath.get()),
                                explicitContextModules = explicitContextModules.get().toSet(),
                                logicalOwnerProjects = logicalOwnerProjects.get(),
                            ),
                        { message: String, error: Throwable -> throw GradleException(message, error) },
                    ).use { model -> ModelReportIndex.from(model) }
            }

        // Validate documentation icon bindings before generating any markdown outputs.
        StigIcon.validateAllIcons()

        // Model libraries skip the flow scaffolds
        if (!modelLibrary.get()) {
            writeFlowScaffolds()
        }
        // Viewpoint names are trimmed and blanks are dropped, so an empty list is passed when none
        // are given.
        val docsRequest =
            GenerateDocsRequest(
                projectDir = projectRoot.get().asFile.toPath(),
                elementDir = elementDir.get().asFile.toPath(),
                format = format.get(),
                outputDir = outputDir.get().asFile.toPath(),
                viewpoints = viewpoints.get().map { it.trim() }.filter { it.isNotBlank() },
                enableListings = enableModelListings.get(),
                updateNavigation = updateNavigation.get(),
                indexFile = navigationFile.orNull?.asFile?.toPath(),
            )

        log.info { "Calling stig-engine generateDocs(...)" }
        // A model library only makes sure the output directory exists, and reports zero generated
        // files.
        val result =
            if (modelLibrary.get()) {
                Files.createDirectories(docsRequest.outputDir)
                GenerateDocsResult(generatedFiles = emptyList())
            } else {
                StigEngine.generateDocs(docsRequest)
            }
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "generateDocs finished (files: {}, output: {})", result.generatedFiles.size, docsRequest.outputDir.toAbsolutePath().normalize().toString())
        if (result.generatedFiles.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "generateDocs files: <none>")
        } else {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "generateDocs files: {}", result.generatedFiles.joinToString(", ") { it.fileName.toString() })
        }

        // Export machine-readable issues inventory
        val occurrences = reportIndex!!.issues.filter { it.entity.modulePath == modelModulePath.get() }
        // Parent directories are created first, because the default location sits under a build
        // directory that may not exist yet.
        val inventoryFile =
            issuesInventoryFile
                .get()
                .asFile
                .apply { parentFile.mkdirs() }
        // Written with a plain ObjectMapper plus a trailing newline; an empty occurrence list
        // yields [].
        inventoryFile.writeText(ObjectMapper().writeValueAsString(occurrences) + "\n")

        // Generate model issues markdown
        val issuesMarkdown = renderIssueMarkdown(occurrences)
        val issuesFile =
            issuesMarkdownFile
                .get()
                .asFile
                .apply { parentFile.mkdirs() }
        issuesFile.writeText(issuesMarkdown)

        if (format.get() == DocsFormat.DOKKA) {
            // Empty the issues section of the module Markdown
            upsertModuleMarkdownSection(docsRequest.outputDir.toFile(), "<!-- STIG: issues start -->", "<!-- STIG: issues end -->", "")

            // Runs before any new sections are written, so flow and complexity pages outside the
            // analysis viewpoint are gone before validation.
            cleanupObsoleteFlowComplexityArtifacts(docsRequest.outputDir.toFile())

            // Check results are only generated for non-library builds
            val checkResultsMarkdown = if (modelLibrary.get()) null else generateCheckResultsMarkdown(docsRequest.outputDir.toFile())

            // The summary is computed separately from the check results; it links only to includes
            // that already exist in the output.
            if (!modelLibrary.get()) {
                generateModelCheckSummaryMarkdown(docsRequest.outputDir.toFile())
            }

            // Insert the model check results section
            if (checkResultsMarkdown != null) {
                upsertModuleMarkdownSection(
                    docsRequest.outputDir.toFile(),
                    "<!-- STIG: model-check-results start -->",
                    "<!-- STIG: model-check-results end -->",
                    checkResultsMarkdown,
                )
            }

            // Task problems are rendered for libraries too, so that section is always refreshed.
            generateTaskProblemsMarkdown(docsRequest.outputDir.toFile())

            writeDokkaBuildProvenanceIfEnabled()

            // Post-condition: Dokka includes in the generated markdown must be usable.
            validateGeneratedDokkaIncludes(docsRequest.outputDir.toFile())

            // Post-condition: generated Markdown references must resolve to real
            // targets within the generated tree.
            validateGeneratedMarkdownReferences(docsRequest.outputDir.toFile())
        }
        // Elapsed time is reported in seconds with millisecond precision; for example, 2500 ms
        // gives 2.5.
        val elapsedMillis = (System.nanoTime() - start) / 1_000_000
        stigReporter.lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to elapsedMillis / 1000.0)
    }

    /**
     * Fails the build when any generated .md file references a target the validator cannot resolve
     * inside the output root. The extension match here is case-sensitive.
     */
    private fun validateGeneratedMarkdownReferences(outputRoot: File) {
        if (!outputRoot.isDirectory) return
        val generatedMarkdown =
            outputRoot
                .walkTopDown()
                .filter { it.isFile && it.extension == "md" }
                .map { it.toPath() }
                .toList()
        // A missing output directory, or one with no Markdown files, skips validation entirely.
        if (generatedMarkdown.isEmpty()) return

        val outcome =
            GeneratedDocsLinkValidator.validateGeneratedMarkdown(
                generatedMarkdown = generatedMarkdown,
                searchRoots = listOf(outputRoot.toPath()),
            )
        if (!outcome.isValid) {
            throw GradleException(
                outcome.failureMessage(
                    "stigGenerateMarkdown postcondition failed: generated Markdown references do not resolve.",
                ),
            )
        }
        // The success line is logged only when at least one reference was checked.
        if (outcome.checkedReferences > 0) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "validated generated Markdown references — {} file(s), {} reference(s), all correct", outcome.checkedFiles, outcome.checkedReferences)
        }
    }

    private fun layoutDir(path: String): Provider<Directory> = project.layout.dir(project.provider { project.file(path) })

    private fun layoutFile(path: String): Provider<RegularFile> = project.layout.file(project.provider { project.file(path) })

    /**
     * Reads JSON Lines. Blank lines are skipped, every other line must parse as a
     * StigProblemRecord, and records with a blank message are dropped.
     */
    private fun readModelCheckProblems(file: File): List<StigProblemRecord> {
        val mapper = jacksonObjectMapper()
        return file
            .useLines { lines ->
                lines
                    .filter(String::isNotBlank)
                    .map { mapper.readValue(it, StigProblemRecord::class.java) }
                    .filter { problem -> problem.message.isNotBlank() }
                    .toList()
            }
    }



  /**
   * Generates viewpoint check-results Markdown from canonical structured problem records.
   */
  private fun generateCheckResultsMarkdown(outputRoot: File): String? {
    // Returns null when either input property is unset, so the caller leaves the check-results
    // section of module.md untouched. Files that are configured but missing are logged and also
    // return null.
    val problemsFile = modelCheckProblemsFile.orNull?.asFile ?: return null
    val ruleInventoryFile = modelCheckRuleInventoryFile.orNull?.asFile ?: return null
    if (!problemsFile.isFile || !ruleInventoryFile.isFile) {
      getStigReporter().lifecycle(
        StigLogEvent.PROGRESS,
        "canonical model-check inputs missing; skipping check-results Markdown: {}, {}",
        problemsFile,
        ruleInventoryFile,
      )
      return null
    }

    // The inventory is the source of truth for rules and their viewpoints; problems are only
    // attached to rules found here.
    val rules = readModelRuleInventory(ruleInventoryFile).rules
    val problems = readModelCheckProblems(problemsFile)
    val metaById = rules.associateBy { it.id }
    // Only rules whose documentation URL resolves for the configured STIG version get an entry.
    val ruleDocUrlById = rules.mapNotNull { rule -> RuleDocumentation.url(rule.id, dokkaBuildProvenanceStigVersion.get())?.let { rule.id to it } }.toMap()
    val projectRootPath = projectRoot.get().asFile.toPath().normalize()
    // The report path is root-relative when the problems file lies under the project root;
    // otherwise it is the file's own path.
    val reportPath = problemsFile.relativeToOrSelf(projectRootPath.toFile()).path.replace('\\', '/')
    val sourceContexts = sourceLinkContexts()
    val sourceAction = sourceActionSettings()
    val resultsByViewpoint = linkedMapOf<String, MutableList<ResultEntry>>()
    // Problems whose id matches no inventory rule are dropped and appear in no viewpoint's
    // results.
    problems.forEach { problem ->
      val rule = metaById[problem.problemId] ?: return@forEach
      val location = resolveLocation(projectRootPath, problem)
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

    // Viewpoints come from the inventory, not from the problems, so a viewpoint with rules but no
    // problems still gets a section.
    val allViewpoints =
      metaById.values
        .map { it.viewpoint }
        .distinct()
        .sortedWith(modelViewpointComparator)

    val elementDirName = elementDir.get().asFile.name
    val componentName = KotlinNames.toTypeName(elementDirName)
    // All packages share this one file name, which is also how obsolete includes of this element
    // are recognised below.
    val checkResultsFileName = "${componentName}CheckResults.md"
    val startMarker = "<!-- STIG: check-results start -->"
    val endMarker = "<!-- STIG: check-results end -->"

    // For example, the prefix 'com.acme.' becomes 'com.acme'. The module name also loses any
    // leading and trailing dots.
    val packagePrefix = dokkaPackagePrefix.orNull?.trim()?.trimEnd('.').orEmpty()
    val moduleName = dokkaBuildProvenanceModuleName.orNull?.trim()?.trim('.').orEmpty()
    // Maps each viewpoint name to every package under the Dokka source roots whose last segment
    // equals it.
    val viewpointPackages = modelCheckViewpointPackages()
    // Includes outside these packages are treated as obsolete by the cleanup below.
    val emittedPackages = allViewpoints.flatMap { viewpointPackages[it] ?: emptyList() }.toSet()

    // Drop check-results includes left behind in packages that are no longer generated.
    outputRoot
      .walkTopDown()
      .filter { it.isFile && it.name == checkResultsFileName }
      .filter {
        // The package is the file's directory relative to the output root, in dotted form; for
        // example, a/b/analysis/X.md gives a.b.analysis. A file at the root has no slash, so its
        // own name is used, and that matches no package. Only files that contain the start marker
        // are deleted, and a failed delete throws.
        it.toRelativeString(outputRoot).replace('\\', '/').substringBeforeLast('/').replace('/', '.') !in emittedPackages
      }
      .filter { it.readText(Charsets.UTF_8).contains(startMarker) }
      .forEach { obsolete ->
        check(obsolete.delete()) { "Could not remove obsolete check-results include: $obsolete" }
      }

    // Accumulates every viewpoint's block for the module.md section that is returned to the
    // caller.
    val moduleDetails = StringBuilder()
    var totalFilesWritten = 0
    for (viewpoint in allViewpoints) {
      val rules = metaById.values.filter { it.viewpoint == viewpoint }.sortedBy { it.id }
      if (rules.isEmpty()) continue

      // Blank parts are left out. For example, prefix com.acme, module core and viewpoint analysis
      // give com.acme.core.analysis.
      val reportName = listOf(
        packagePrefix.takeIf { it.isNotBlank() },
        moduleName.takeIf { it.isNotBlank() },
        viewpoint,
      ).filterNotNull().joinToString(".")
      val viewpointProblems = resultsByViewpoint[viewpoint].orEmpty()
      // One file per viewpoint at the output root. It holds every result of the viewpoint,
      // whatever the rule's evaluation or the result's kind.
      val violationProblemsFile = outputRoot.resolve("$reportName--model-check-results.json").apply { parentFile.mkdirs() }
      val jsonMapper = jacksonObjectMapper()
      writeModelCheckResults(violationProblemsFile) { consume ->
        viewpointProblems.forEach { entry ->
          consume(jsonMapper.valueToTree(entry.result))
        }
      }
      // Only EXECUTABLE rules feed the table rows, the per-rule status and the violation counts.
      val checkRules = rules.filter { it.evaluation == RuleEvaluation.EXECUTABLE }
      val checkRuleIds = checkRules.mapTo(hashSetOf()) { it.id }
      val automaticRows = viewpointProblems.filter { it.ruleId in checkRuleIds }
      // Violations are the FAIL results of executable rules. Other kinds stay in the table JSON
      // and in the download.
      val executableViolationRows = automaticRows.filter { it.kind == SarifKind.FAIL }
      // The table JSON holds all executable-rule results, sorted and enriched by checkResultsRows.
      val checkResultsTableFile = outputRoot.resolve("$reportName--model-check-table.json")
      ModelCheckTableJson.write(
        checkResultsTableFile,
        checkResultsRows(
          sourceContexts,
          ruleDocUrlById,
          sourceAction,
          this,
          automaticRows,
        ),
      )
      // Only the first character is title-cased; for example, analysis gives Analysis.
      val viewpointTitle = viewpoint.replaceFirstChar { it.titlecase() }
      // Uses the same form as checkResultsDokkaHref, so the viewpoint 'Analysis' gives
      // analysis-check-results.
      val anchor = dokkaAnchorId(viewpoint) + "-check-results"
      val targetPackages = viewpointPackages[viewpoint].orEmpty()
      // A viewpoint with no matching package directory gets no include file, only its block in
      // module.md.
      for (pkg in targetPackages) {
        val outFile = outputRoot.resolve(pkg.replace('.', '/')).resolve(checkResultsFileName)
        outFile.parentFile.mkdirs()
        // Each include starts with a '# Package' header naming the dotted package of its own
        // directory, which the include-header validation expects.
        val content = buildString {
          appendLine("# Package $pkg")
          appendLine(startMarker)
          appendLine()
          append(
            detailsMarkdown(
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

      // The module block uses the module-scoped image prefix, so its links resolve from module.md
      // rather than from a package page.
      moduleDetails.append(
        detailsMarkdown(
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

    /** Groups the package names found under the Dokka source roots by their last segment. */
    private fun modelCheckViewpointPackages(): Map<String, List<String>> {
        // Every directory below each root counts, not only leaf directories. For example,
        // a/b/analysis yields a, a.b and a.b.analysis, of which only a.b.analysis is grouped under
        // analysis. Duplicates across roots are merged before grouping.
        return dokkaSourceRoots.files
            .asSequence()
            .filter(File::isDirectory)
            .flatMap { sourceRoot ->
                sourceRoot.walkTopDown()
                    .filter { it.isDirectory && it != sourceRoot }
                    .map { it.relativeTo(sourceRoot).invariantSeparatorsPath.replace('/', '.') }
                    .toList()
            }
            .distinct()
            .sorted()
            .groupBy { it.substringAfterLast('.') }
    }

    /**
     * Writes the model-check-summary section of module.md. Each inventory viewpoint gets one row
     * with FAIL counts by severity, rule totals and a link to its check-results anchor. A single
     * 'Not run' row stands in when either input is missing, and a 'No results' row when the
     * inventory has no rules.
     */
    private fun generateModelCheckSummaryMarkdown(
        outputRoot: File,
    ) {
        val problemsFile = modelCheckProblemsFile.orNull?.asFile
        val ruleInventory = modelCheckRuleInventoryFile.orNull?.asFile
        val rows = if (problemsFile?.isFile == true && ruleInventory?.isFile == true) {
            val rules = readModelRuleInventory(ruleInventory).rules
            val results = readModelCheckProblems(problemsFile)
            val rulesById = rules.associateBy { it.id }
            // Only FAIL results of known rules are counted, grouped under their rule's viewpoint.
            val resultSeveritiesByViewpoint = results
                .filter { modelResultKind(it.evidence) == SarifKind.FAIL }
                .mapNotNull { result -> rulesById[result.problemId]?.let { rule -> rule.viewpoint to result.severity } }
                .groupBy({ it.first }, { it.second })
            // Keyed by the include's directory name, so packages ending in the same segment
            // collapse to one entry, the last one walked. Since the href is an in-page anchor,
            // every such package gives the same link.
            val viewpointResultDetailLinks = run {
                val moduleName = KotlinNames.toTypeName(elementDir.get().asFile.name)
                val checkResultsMarkdown = "${moduleName}CheckResults.md"
                outputRoot.walkTopDown()
                    .filter { it.isFile && it.name == checkResultsMarkdown }
                    .associate { file ->
                        val viewpoint = file.parentFile.name
                        val href = file.relativeTo(outputRoot).path.replace('\\', '/')
                        viewpoint to checkResultsDokkaHref(href)
                    }
            }
            rulesById.values
                .map { it.viewpoint }
                .distinct()
                .sortedWith(modelViewpointComparator)
                .map { viewpoint ->
                    val viewpointRules = rulesById.values.filter { it.viewpoint == viewpoint }
                    val severities = resultSeveritiesByViewpoint[viewpoint].orEmpty()
                    val problemCount = severities.size
                    // A viewpoint with no FAIL results reads 'No reported violations' instead of a
                    // severity list.
                    val severitySummary =
                        if (severities.isEmpty()) "No reported violations" else severitySummaryText(severities)
                    val detailsHref = viewpointResultDetailLinks[viewpoint]
                    val viewpointLabel = "<code>${escapeHtmlText(viewpoint)}</code>"
                    val viewpointCell =
                        if (detailsHref != null) {
                            "<a href=\"${escapeHtmlAttribute(detailsHref)}\">$viewpointLabel</a>"
                        } else {
                            viewpointLabel
                        }
                    // viewpointOrder repeats the comparator's rank, and viewpointKey carries the
                    // raw name alongside the escaped HTML cell.
                    mapOf(
                        "viewpoint" to viewpointCell,
                        "viewpointKey" to viewpoint,
                        "viewpointOrder" to modelViewpointRank(viewpoint),
                        "totalProblems" to problemCount,
                        "problemsPerSeverity" to severitySummary,
                        "totalRules" to viewpointRules.size,
                        "ruleResults" to modelRuleExecutionSummary(viewpointRules),
                    )
                }
                .ifEmpty {
                    // Fallback row for an inventory that lists no rules.
                    listOf(
                        mapOf(
                            "viewpoint" to "<code>model-check</code>",
                            "viewpointKey" to "model-check",
                            "viewpointOrder" to MODEL_VIEWPOINT_ORDER.size,
                            "totalProblems" to 0,
                            "problemsPerSeverity" to "No results",
                            "totalRules" to 0,
                            "ruleResults" to "No rules registered",
                        ),
                    )
                }
        } else {
            // Fallback row when the problems file or the rule inventory is not available.
            listOf(
                mapOf(
                    "viewpoint" to "<code>model-check</code>",
                    "viewpointKey" to "model-check",
                    "viewpointOrder" to MODEL_VIEWPOINT_ORDER.size,
                    "totalProblems" to 0,
                    "problemsPerSeverity" to "Not run",
                    "totalRules" to 0,
                    "ruleResults" to "Not run",
                ),
            )
        }
        val section = buildString {
            appendLine("## Model Checking Summary")
            appendLine()
            append(
                stigRenderTabulatorTable(
                    tableKind = "model-check-summary",
                    label = "Model checking summary",
                    rows = rows,
                ),
            )
        }
        upsertModuleMarkdownSection(
            outputRoot = outputRoot,
            startMarker = "<!-- STIG: model-check-summary start -->",
            endMarker = "<!-- STIG: model-check-summary end -->",
            section = section,
        )
    }

    /**
     * Links from the Model checking summary to a per-viewpoint check results section.
     *
     * The viewpoint is the name of the directory holding the check results Markdown file;
     * the link is an in-page anchor to that viewpoint's check results heading. Returns null
     * when the path has no usable parent directory.
     */
    private fun checkResultsDokkaHref(checkResultsMarkdownPath: String): String? {
        // For example, 'a/b/analysis/XCheckResults.md' gives the directory a/b/analysis, the key
        // analysis and '#analysis-check-results'. A bare file name with no slash gives null.
        val viewpointPackageDir = checkResultsMarkdownPath
            .substringBeforeLast('/', missingDelimiterValue = "")
            .takeIf { it.isNotBlank() }
            ?: return null
        val viewpointKey = viewpointPackageDir.substringAfterLast('/').takeIf { it.isNotBlank() } ?: return null
        return "#${dokkaAnchorId(viewpointKey)}-check-results"
    }

    /**
     * Lowercases the text, turns each run of other characters into one hyphen, then trims hyphens
     * at both ends; for example, 'Data Flow' gives data-flow.
     */
    private fun dokkaAnchorId(raw: String): String =
        raw
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')

    /**
     * Builds the task-problems table from every configured problems file except the dedicated
     * model-check file, compared by absolute path, so model-check results are not listed twice.
     */
    private fun generateTaskProblemsMarkdown(
        outputRoot: File,
    ) {
        val dedicatedModelProblems = modelCheckProblemsFile.orNull?.asFile?.absoluteFile
        val taskProblemFiles = problemsFiles.files.filterNot { dedicatedModelProblems != null && it.absoluteFile == dedicatedModelProblems }
        val rows = stigBuildTaskProblemTabulatorRows(
            problemsFiles = taskProblemFiles,
            projectRootDir = projectRoot.get().asFile,
            sourceLinkContexts = sourceLinkContexts(),
            sourceActionSettings = sourceActionSettings(),
        )
        val section = buildString {
            appendLine("## STIG Task Problems")
            appendLine()
            append(
                stigRenderTabulatorTable(
                    tableKind = "task-problems",
                    label = "STIG task problems",
                    rows = rows,
                ),
            )
        }
        upsertModuleMarkdownSection(
            outputRoot = outputRoot,
            startMarker = "<!-- STIG: task-problems start -->",
            endMarker = "<!-- STIG: task-problems end -->",
            section = section,
        )
    }

    /**
     * Writes or replaces the section between [startMarker] and [endMarker] in `module.md`.
     * The authored intro is synced first; a blank [section] removes an existing marked section,
     * otherwise the section replaces the marked one or is appended when no markers exist yet.
     */
    private fun upsertModuleMarkdownSection(outputRoot: File, startMarker: String, endMarker: String, section: String) {
        // The directory is created before the sync, so module.md can be created on first use.
        outputRoot.mkdirs()
        val moduleName = dokkaBuildProvenanceModuleName.orNull?.trim().orEmpty().ifBlank { "unnamed" }
        val moduleFile = outputRoot.resolve("module.md")
        syncGeneratedModuleMarkdownIntro(moduleFile, moduleName)
        val current = moduleFile.readText()
        // A blank section yields an empty block, which removes the existing marked section below.
        val block = if (section.isBlank()) "" else buildString {
            append(startMarker).append('\n')
            append('\n')
            append(section.trimEnd()).append('\n')
            append('\n')
            append(endMarker).append('\n')
        }

        // With nothing to add and no marked section to remove, the file is left as the sync wrote
        // it.
        if (block.isEmpty() && current.contains(startMarker) == false) return

        // Replacing in place needs both markers. Text before and after the old block is kept, with
        // its whitespace normalised to one blank line on each side. If only the start marker
        // exists, the new block is appended at the end instead.
        val updated = if (current.contains(startMarker) && current.contains(endMarker)) {
            val before = current.substringBefore(startMarker).trimEnd()
            val after = current.substringAfter(endMarker).trimStart()
            buildString {
                append(before).append('\n')
                append('\n')
                append(block)
                if (after.isNotBlank()) {
                    append('\n')
                    append(after)
                }
            }
        } else {
            // For example, a file holding just '# Module core' becomes that heading, a blank line,
            // and then the block.
            buildString {
                append(current.trimEnd())
                append('\n')
                append('\n')
                append(block)
            }
        }
        moduleFile.writeText(updated)
    }

    /** Keep the authored source-set `module.md` as the complete intro above generated provenance. */
    private fun syncGeneratedModuleMarkdownIntro(moduleFile: File, moduleName: String) {
        // The authored Module.md is adapted by AuthoredDocumentation for its new location next to
        // the generated module.md.
        val sourceModuleMarkdown = sourceModuleMarkdownFile()?.let { sourceFile ->
            AuthoredDocumentation.relocate(sourceFile.readText(), sourceFile, moduleFile).trimEnd()
        }
        // Without an authored source, an existing module.md is kept as it is, and a missing one
        // gets a bare module heading.
        if (sourceModuleMarkdown == null) {
            if (moduleFile.exists() == false) {
                moduleFile.writeText("# Module $moduleName\n")
            }
            return
        }

        val current = if (moduleFile.isFile) moduleFile.readText() else ""
        // Everything from the first generated-section start marker onward survives. The text
        // before it is replaced by the authored source.
        val generatedTail = generatedDokkaSectionStartRegex.find(current)
            ?.let { current.substring(it.range.first).trimStart() }
            .orEmpty()
        val updated = buildString {
            append(sourceModuleMarkdown).append('\n')
            if (generatedTail.isNotBlank()) {
                append('\n')
                append(generatedTail.trimEnd()).append('\n')
            }
        }
        // The file is written only when its content changes.
        if (current != updated) {
            moduleFile.parentFile.mkdirs()
            moduleFile.writeText(updated)
        }
    }

    /**
     * The first source root holding jvmMain/kotlin/Module.md wins, in the order of the file
     * collection.
     */
    private fun sourceModuleMarkdownFile(): File? =
        dokkaSourceRoots.files
            .asSequence()
            .filter { it.isDirectory }
            .map { it.resolve("jvmMain/kotlin/Module.md") }
            .firstOrNull { it.isFile }

    /**
     * An empty list shows the OK icon and 'none'. Otherwise, each severity with a nonzero count
     * appears in ProblemSeverity entry order, as icon, count and lower-case name.
     */
    private fun severitySummaryText(severities: List<ProblemSeverity>): String {
        if (severities.isEmpty()) return "${StigIcon.OK.toHtml()} none"
        return ProblemSeverity.entries
            .mapNotNull { severity ->
                val count = severities.count { it == severity }
                if (count > 0) "${severity.iconHtml()} $count ${severity.name.lowercase()}" else null
            }
            .joinToString(", ")
    }

    private fun ProblemSeverity.iconHtml(): String = StigIcon.forProblemSeverity(this).toHtml()

    /**
     * The ampersand is replaced first, so the entities added afterwards are not escaped a second
     * time.
     */
    private fun escapeHtmlText(raw: String): String = raw
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    /**
     * Adds quote escaping for values placed inside double-quoted attributes.
     */
    private fun escapeHtmlAttribute(raw: String): String = escapeHtmlText(raw).replace("\"", "&quot;")

    /**
     * Finds source directories holding a *Flow.md whose text mentions viewpoint=<selected
     * viewpoint>. For each, it writes a placeholder <Component>Flow.md at the same relative path
     * in the output. A target file that already exists is left untouched.
     */
    private fun writeFlowScaffolds() {
        val sourceRoots = dokkaSourceRoots.files.filter { it.isDirectory }
        if (sourceRoots.isEmpty()) return

        val selectedViewpoint = analysisViewpoint.orNull?.trim().orEmpty().ifBlank { "analysis" }
        val componentFlowFileName = "${KotlinNames.toTypeName(elementDir.get().asFile.name)}Flow.md"
        val scaffoldMarker = "This package contains generated flow and complexity views."
        val packageByRelativeDir = linkedMapOf<String, String>()

        sourceRoots.forEach { sourceRoot ->
            sourceRoot.walkTopDown()
                .filter { it.isFile && it.name.endsWith("Flow.md") }
                .filter { it.readText().contains("viewpoint=$selectedViewpoint") }
                .forEach { markdownFile ->
                    val relativeParent = sourceRoot.toPath()
                        .relativize(markdownFile.parentFile.toPath())
                        .toString()
                        .replace('\\', '/')
                    // For example, a/b gives a.b. A Flow.md at a source root gives an empty path
                    // and a blank package.
                    val packageName = relativeParent.replace('/', '.').trim('.')
                    // putIfAbsent keeps the first root's entry when several roots share a relative
                    // directory.
                    packageByRelativeDir.putIfAbsent(relativeParent, packageName)
                }
        }

        var scaffoldCount = 0
        val docsRoot = outputDir.get().asFile
        // Sorting by relative path makes the order of writes stable across runs.
        packageByRelativeDir.toSortedMap().forEach { (relativeParent, rawPackageName) ->
            val packageName = rawPackageName.ifBlank { "generated.$selectedViewpoint" }
            val targetDir = if (relativeParent.isBlank()) docsRoot else docsRoot.resolve(relativeParent)
            val targetFile = targetDir.resolve(componentFlowFileName)
            if (targetFile.exists()) return@forEach

            targetDir.mkdirs()
            targetFile.writeText(
                buildString {
                    append("# Package ").append(packageName).append('\n').append('\n')
                    append(scaffoldMarker).append('\n')
                },
            )
            scaffoldCount++
        }

        if (scaffoldCount > 0) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "prepared {} flow markdown scaffold file(s) for viewpoint={}",
                scaffoldCount,
                selectedViewpoint,
            )
        }
    }



    /**
     * Writes the build-provenance include only when it is enabled and an output file is
     * configured. There is one table row per repository, taken from the parallel Repo* lists, or
     * otherwise from the single-repository values.
     */
    private fun writeDokkaBuildProvenanceIfEnabled() {
        if (!includeBuildProvenanceInDokka.get()) return
        val out = dokkaBuildProvenanceFile.orNull?.asFile
        if (out == null) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "build provenance skipped; output file not configured",
            )
            return
        }
        // Resolution order: explicit path, then the directory property, then the docs project
        // directory.
        val repositoryRoot = dokkaBuildProvenanceRepositoryRootPath.orNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?: dokkaBuildProvenanceRepositoryRoot.orNull?.asFile
            ?: docsProjectDir.get().asFile
        val moduleName = dokkaBuildProvenanceModuleName.orNull?.trim().orEmpty().ifBlank { "unnamed" }
        val projectVersion = dokkaBuildProvenanceProjectVersion.orNull?.trim().orEmpty().ifBlank { "unknown" }
        val stigVersion = dokkaBuildProvenanceStigVersion.get().trim()
        // Fails instead of publishing a blank or 0.0.0 STIG version.
        if (stigVersion.isEmpty() || stigVersion == "0.0.0") {
            throw IllegalStateException("Dokka build provenance requires the canonical STIG version.")
        }
        val repoNames = dokkaBuildProvenanceRepoNames.getOrElse(emptyList())
        val repoRoots = dokkaBuildProvenanceRepoRoots.getOrElse(emptyList())
        val repoBranches = dokkaBuildProvenanceRepoBranches.getOrElse(emptyList())
        val repoCommitModes = dokkaBuildProvenanceRepoCommitModes.getOrElse(emptyList())
        val repoRemoteUrls = dokkaBuildProvenanceRepoRemoteUrls.getOrElse(emptyList())
        val repoRemotePaths = dokkaBuildProvenanceRepoRemotePaths.getOrElse(emptyList())
        val repoCommits = dokkaBuildProvenanceRepoCommits.getOrElse(emptyList())
        val repoCodeBrowsers = dokkaBuildProvenanceRepoCodeBrowsers.getOrElse(emptyList())
        val repoEditRefs = dokkaBuildProvenanceRepoEditRefs.getOrElse(emptyList())
        val reviewUrl = dokkaBuildProvenanceReviewUrl.getOrElse("")
        val reviewLabel = dokkaBuildProvenanceReviewLabel.getOrElse("")
        val projectRoot = dokkaBuildProvenanceProjectRootPath.orNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?: repositoryRoot

        // For example, names [core, lib] with roots [/r] read lib's root as empty, which then
        // falls back to the repository root.
        fun listValue(values: List<String>, index: Int): String = values.getOrNull(index)?.trim().orEmpty()

        val repos = if (repoNames.isNotEmpty()) {
            repoNames.indices.map { index ->
                val root = File(listValue(repoRoots, index).ifBlank { repositoryRoot.absolutePath })
                // Review links only apply to the repository that holds the project itself.
                val isProjectRoot = runCatching {
                    root.canonicalFile == projectRoot.canonicalFile
                }.getOrDefault(false)
                // Blank names become repo-1, repo-2 and so on by position. A blank commit mode
                // becomes HEAD, and an unknown code browser becomes AUTO.
                StigRepoBuildProvenance(
                    name = listValue(repoNames, index).ifBlank { "repo-${index + 1}" },
                    root = root,
                    branch = listValue(repoBranches, index),
                    commitMode = listValue(repoCommitModes, index).ifBlank { "HEAD" },
                    remoteUrl = listValue(repoRemoteUrls, index),
                    remotePath = listValue(repoRemotePaths, index),
                    commit = listValue(repoCommits, index),
                    codeBrowser = runCatching { CodeBrowser.valueOf(listValue(repoCodeBrowsers, index)) }
                        .getOrDefault(CodeBrowser.AUTO),
                    editRef = listValue(repoEditRefs, index),
                    reviewUrl = if (isProjectRoot) reviewUrl else "",
                    reviewLabel = if (isProjectRoot) reviewLabel else "",
                )
            }
        } else {
            // Without repository lists, a single row describes the repository root, with the
            // commit UNKNOWN when none is configured.
            val commit = dokkaBuildProvenanceCommit.orNull?.trim().orEmpty().ifBlank { "UNKNOWN" }
            val remoteUrl = dokkaBuildProvenanceRemoteUrl.orNull?.trim().orEmpty()
            listOf(
                StigRepoBuildProvenance(
                    name = repositoryRoot.name.ifBlank { moduleName },
                    root = repositoryRoot,
                    branch = "",
                    commitMode = "HEAD",
                    remoteUrl = remoteUrl,
                    remotePath = dokkaBuildProvenanceRemotePath.orNull.orEmpty(),
                    commit = commit,
                    codeBrowser = dokkaBuildProvenanceCodeBrowser.orNull
                        ?.let { runCatching { CodeBrowser.valueOf(it) }.getOrDefault(CodeBrowser.AUTO) }
                        ?: CodeBrowser.AUTO,
                    reviewUrl = reviewUrl,
                    reviewLabel = reviewLabel,
                )
            )
        }
        // The callback runs git in a given root and returns the first non-blank output line, or
        // null when git fails.
        val rows = stigBuildProvenanceTabulatorRows(repos, sourceActionSettings()) { root, args ->
            runGitInRoot(this, root, args)
        }
        out.parentFile.mkdirs()
        val markdown = buildString {
            // This heading is checked against the expected module name by
            // validateGeneratedDokkaIncludes, which receives the provenance file.
            appendLine("# Module $moduleName")
            appendLine()
            appendLine("## Build Provenance")
            appendLine()
            appendLine("- Project version: `$projectVersion`")
            appendLine("- STIG version: `$stigVersion`")
            appendLine()
            appendLine("### Source Repositories")
            appendLine()
            append(
                stigRenderTabulatorTable(
                    tableKind = "build-provenance",
                    label = "Build provenance source repositories",
                    rows = rows,
                )
            )
        }
        out.writeText(markdown, Charsets.UTF_8)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "wrote dokka build provenance module={} repos={} file={}",
            moduleName,
            repos.size,
            out.absolutePath,
        )
    }



    /**
     * Fails the build with a list of every include whose header does not match its package
     * directory or module name. Otherwise it logs counts of generated Markdown files and of source
     * model-check includes with a package or module heading.
     */
    private fun validateGeneratedDokkaIncludes(outputRoot: File) {
        val sourceRoots = dokkaSourceRoots.files.filter { it.isDirectory }
        val provenanceFile = dokkaBuildProvenanceFile.orNull?.asFile
        val expectedModuleName = dokkaBuildProvenanceModuleName.orNull?.trim().orEmpty()
        val errors = stigDokkaIncludeHeaderErrors(
            outputRoot = outputRoot,
            sourceRoots = sourceRoots,
            provenanceFile = provenanceFile,
            expectedModuleName = expectedModuleName
        )
        if (errors.isNotEmpty()) {
            val msg = buildString {
                appendLine("${errors.size} Dokka include(s) have incorrect headers:")
                for (error in errors) {
                    appendLine("  • $error")
                }
                appendLine()
                appendLine("Rule: '# Package' names must match the directory path from the source/output root.")
                appendLine("Rule: root module includes must start with '# Module $expectedModuleName'.")
                appendLine("For generated files: run './gradlew clean' and rebuild.")
                appendLine("For source files: fix the header manually or re-run 'stigInitElement'.")
            }
            throw GradleException(msg)
        }

        val generatedCount = if (outputRoot.isDirectory) {
            outputRoot.walkTopDown().count { it.isFile && it.extension.equals("md", ignoreCase = true) }
        } else 0
        // A source file counts when it is named model-check-*.md and its first non-blank line is a
        // package or module heading.
        val sourceIncludeCount = sourceRoots.sumOf { sourceRoot ->
            sourceRoot.walkTopDown()
                .filter { it.isFile && it.name.startsWith("model-check-") && it.extension.equals("md", ignoreCase = true) }
                .count { includeFile ->
                    val firstLine = includeFile.useLines { lines ->
                        lines.map { it.trim() }.firstOrNull { it.isNotEmpty() }
                    }
                    firstLine != null && (firstLine.startsWith("# Package ") || firstLine.startsWith("# Module "))
                }
        }
        if (generatedCount + sourceIncludeCount > 0) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "validated Dokka includes — {} generated + {} source include file(s) — all correct",
                generatedCount, sourceIncludeCount
            )
        }
    }

    /**
     * Returns the first non-blank trimmed output line, or null when git cannot start, runs past
     * ten seconds, or exits nonzero. Standard error is merged into the output stream.
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun runGitCommand(workingDir: File, vararg args: String): String? {
        val stdout = ByteArrayOutputStream()
        val process = try {
            ProcessBuilder(listOf("git") + args)
                .directory(workingDir)
                .redirectErrorStream(true)
                .start()
        } catch (e: Throwable) {
            return null
        }
        process.inputStream.use { it.copyTo(stdout) }
        // Output is read to the end before the timed wait begins. A timed-out process is killed
        // forcibly.
        return if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            null
        } else if (process.exitValue() != 0) {
            null
        } else {
            stdout.toString(Charsets.UTF_8)
                .lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() }
        }
    }

    /**
     * Deletes <Component>Flow.md and <Component>Complexity.md everywhere except in directories
     * named after the analysis viewpoint, together with a views directory beside each. For
     * example, a/design/XFlow.md goes along with a/design/views, while a/analysis/XFlow.md stays.
     */
    private fun cleanupObsoleteFlowComplexityArtifacts(outputRoot: File) {
        val targetViewpoint = analysisViewpoint.orNull?.trim().orEmpty().ifBlank { "analysis" }
        val componentName = KotlinNames.toTypeName(elementDir.get().asFile.name)
        val staleFileNames = setOf("${componentName}Flow.md", "${componentName}Complexity.md")
        val removedFiles = ArrayList<String>()
        val removedViewDirs = LinkedHashSet<String>()

        outputRoot.walkTopDown()
            .filter { it.isFile }
            .filter { it.name in staleFileNames }
            .filter { it.parentFile?.name != targetViewpoint }
            .toList()
            .forEach { file ->
                val parent = file.parentFile
                // A failed delete is not recorded, but the sibling views directory is still
                // removed.
                if (file.delete()) {
                    removedFiles.add(file.absolutePath)
                }
                val viewsDir = parent.resolve("views")
                if (viewsDir.exists()) {
                    viewsDir.deleteRecursively()
                    removedViewDirs.add(viewsDir.absolutePath)
                }
            }

        if (removedFiles.isNotEmpty() || removedViewDirs.isNotEmpty()) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "cleaned obsolete flow/complexity artifacts (files={}, viewsDirs={}, targetViewpoint={})",
                removedFiles.size, removedViewDirs.size, targetViewpoint
            )
            // The detailed path lists are reported only when Gradle info logging is enabled.
            if (logger.isInfoEnabled) {
                if (removedFiles.isNotEmpty()) {
                    stigReporter.info(StigLogEvent.DETAIL, "removed obsolete files: {}", removedFiles.joinToString(", "))
                }
                if (removedViewDirs.isNotEmpty()) {
                    stigReporter.info(StigLogEvent.DETAIL, "removed obsolete views dirs: {}", removedViewDirs.joinToString(", "))
                }
            }
        }
    }

    /**
     * Builds code-browser contexts from the parallel Repo* lists. They are used for the source
     * actions and the review metadata of table rows.
     */
    private fun sourceLinkContexts(): List<CodeBrowserUrl.Context> = CodeBrowserUrl.contextsFrom(
        repoRoots = dokkaBuildProvenanceRepoRoots.getOrElse(emptyList()),
        repoRemoteUrls = dokkaBuildProvenanceRepoRemoteUrls.getOrElse(emptyList()),
        repoCommits = dokkaBuildProvenanceRepoCommits.getOrElse(emptyList()),
        repoRemotePaths = dokkaBuildProvenanceRepoRemotePaths.getOrElse(emptyList()),
        repoCodeBrowsers = dokkaBuildProvenanceRepoCodeBrowsers.getOrElse(emptyList()),
        repoEditRefs = dokkaBuildProvenanceRepoEditRefs.getOrElse(emptyList()),
        repoIdeaOrigins = dokkaBuildProvenanceRepoIdeaOrigins.getOrElse(emptyList())
    )

    /**
     * The fallbacks match the conventions: view and IDE links on, edit links off.
     */
    private fun sourceActionSettings(): StigSourceActions.Settings = StigSourceActions.Settings(
        view = viewSourceLinks.getOrElse(true),
        edit = editSourceLinks.getOrElse(false),
        idea = ideaSourceLinks.getOrElse(true)
    )

    /**
     * For example, table file x.json, title Analysis and rule R1 give
     * '<prefix>/model-check-findings.html?data=x.json&title=Analysis+findings&rule=R1'. The title
     * and rule are URL-encoded, but the file name is not.
     */
    private fun findingsHref(tableFile: File, viewpointTitle: String, imagesPrefix: String, ruleId: String?): String {
        val query = buildString {
            append("data=").append(tableFile.name)
            append("&title=").append(URLEncoder.encode("$viewpointTitle findings", Charsets.UTF_8))
            if (ruleId != null) {
                append("&rule=").append(URLEncoder.encode(ruleId, Charsets.UTF_8))
            }
        }
        return "$imagesPrefix/model-check-findings.html?$query"
    }

    /**
     * Module-name dots are trimmed. Preview mode ignores the name and uses the preview prefix.
     */
    private fun computeDokkaImagesPrefix(): String {
        val moduleName = dokkaBuildProvenanceModuleName.orNull
            ?.trim()
            ?.let { if (it.isEmpty()) "" else it.trim('.') }
            .orEmpty()
        val preview = dokkaModulePreviewMode.getOrElse(false)
        return if (preview) dokkaModulePreviewImagesPrefix() else dokkaAggregateImagesPrefix(moduleName)
    }

    /** Prefix for the module-scoped image set. */
    internal fun computeDokkaModuleImagesPrefix(): String {
        // Same module-name handling as computeDokkaImagesPrefix, but it picks the module-scoped
        // prefix functions.
        val moduleName = dokkaBuildProvenanceModuleName.orNull
            ?.trim()
            ?.let { if (it.isEmpty()) "" else it.trim('.') }
            .orEmpty()
        val preview = dokkaModulePreviewMode.getOrElse(false)
        return if (preview) dokkaModulePreviewModuleImagesPrefix()
        else dokkaAggregateModuleImagesPrefix(moduleName)
    }

    /**
     * Joined with ' · ' in the fixed order CRITICAL, HIGH, MODERATE, LOW. Any other severity is
     * not shown.
     */
    private fun checkResultsSeveritySummary(task: StigGenerateMarkdownTask, problems: List<ResultEntry>): String {
        return listOf(
            ProblemSeverity.CRITICAL,
            ProblemSeverity.HIGH,
            ProblemSeverity.MODERATE,
            ProblemSeverity.LOW
        ).joinToString(" · ") { severity -> task.severitySummary(problems, severity) }
    }

    /**
     * Results without a resolved location get no source actions.
     */
    private fun checkResultsSourceActions(
        sourceContexts: List<CodeBrowserUrl.Context>,
        sourceSettings: StigSourceActions.Settings,
        task: StigGenerateMarkdownTask,
        entry: ResultEntry
    ): List<StigSourceActions.Action> {
        val location = entry.location ?: return emptyList()
        val absoluteFile = location.absoluteFile
        // A location counts as generated when it lies under any generated source root, comparing
        // normalised paths.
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

    /**
     * Builds a relative link from an images directory to the model page of the result's entity.
     * Returns null without a single entityId or without a known location. In preview mode it also
     * returns null when the owning project differs from the record's and has no configured
     * directory or module name.
     */
    private fun checkResultsModelHref(task: StigGenerateMarkdownTask, entry: ResultEntry): String? {
        val evidence = entry.record.evidence
        val entityId = evidence["entityId"]?.singleOrNull() ?: return null
        // entityModulePath names the module that owns the entity; without it the record's project path is used.
        val entityModulePath = evidence["entityModulePath"]?.singleOrNull()
        val ownerProjectPath = entityModulePath ?: entry.record.projectPath
        val fromDirectory: Path
        val moduleDirectory: Path
        // Preview mode resolves both ends from the configured preview directories, falling back to
        // the record's own project when the owner is that same project.
        if (task.dokkaModulePreviewMode.get()) {
            val dirs = task.dokkaModelPreviewDirectories.get()
            val sourceDirectoryPath = dirs[entry.record.projectPath].orEmpty()
            val targetModuleDirectoryPath = dirs[ownerProjectPath]
                ?: if (ownerProjectPath == entry.record.projectPath) sourceDirectoryPath else return null
            val moduleName = task.dokkaModelModuleNames.get()[ownerProjectPath]
                ?: if (ownerProjectPath == entry.record.projectPath) task.dokkaBuildProvenanceModuleName.get() else return null
            fromDirectory = Path.of(sourceDirectoryPath).resolve("images")
            moduleDirectory = Path.of(targetModuleDirectoryPath).resolve(StigModelLinks.previewModuleDirectory(moduleName))
        } else {
            // Outside preview mode, the module directory mirrors the project path; for example,
            // :app:core gives app/core.
            fromDirectory = Path.of("images")
            moduleDirectory = Path.of(ownerProjectPath.removePrefix(":").replace(':', '/'))
        }
        // Reads the index set by generate, so this works only while the task action runs.
        val location = task.reportIndex?.locations?.get(entityId) ?: return null
        return StigModelLinks.relativeHref(
            fromDirectory = fromDirectory,
            moduleDirectory = moduleDirectory,
            packageName = location.packageName,
            entityId = entityId,
            rootName = location.rootName
        )
    }

    /**
     * Turns results into table rows sorted by viewpoint, task, severity ordinal and rule id, with
     * null viewpoint or task sorting as empty strings.
     */
    private fun checkResultsRows(
        sourceContexts: List<CodeBrowserUrl.Context>,
        ruleUrls: Map<String, String>,
        sourceSettings: StigSourceActions.Settings,
        task: StigGenerateMarkdownTask,
        problems: List<ResultEntry>
    ): ArrayNode {
        val objectMapper = ObjectMapper()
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
                // Prefers entityReference, then entityName, then the last dotted segment of
                // sourceDeclarationId; for example, com.x.Order gives Order.
                val reference = evidence["entityReference"]?.singleOrNull() ?: name ?: evidence["sourceDeclarationId"]?.singleOrNull()
                    ?.substringAfterLast('.')
                val displayName = evidence["entityDisplayName"]?.singleOrNull().orEmpty()
                val actions = task.checkResultsSourceActions(sourceContexts, sourceSettings, task, problem)
                val viewAction = actions.firstOrNull { it.kind == StigSourceActions.Kind.VIEW }
                val editAction = actions.firstOrNull { it.kind == StigSourceActions.Kind.EDIT }
                val ideaAction = actions.firstOrNull { it.kind == StigSourceActions.Kind.IDEA }
                val location = problem.location
                val entityHref = task.checkResultsModelHref(task, problem)
                // These keys form the row schema of the table JSON. rule and ruleId carry the same
                // value, and reviewedObject is '[reference]' plus the display name when one is
                // set.
                mapOf<String, Any?>(
                    "reviewFindingKey" to ReviewIdentity.problemKey(problem.record),
                    "reviewTargetKey" to entityId?.let { ReviewIdentity.targetKey(it) },
                    "reviewSource" to reviewSourceMetadata(
                        file = location?.absoluteFile,
                        line = location?.line,
                        contexts = sourceContexts
                    ),
                    "category" to problem.record.category.name,
                    "source" to problem.file,
                    "sourceKey" to problem.sourceKey,
                    "task" to problem.task,
                    "projectPath" to problem.record.projectPath,
                    "viewpoint" to problem.viewpoint,
                    "severity" to if (problem.kind == SarifKind.FAIL) {
                        // FAIL rows show the lower-case severity, while other kinds show their
                        // SARIF kind value.
                        problem.severity.name.lowercase(Locale.ROOT)
                    } else {
                        problem.kind.sarifValue
                    },
                    "severityIcon" to if (problem.kind == SarifKind.FAIL) {
                        // Only FAIL rows get an icon description; other rows carry null.
                        StigIcon.forProblemSeverity(problem.severity).let { icon ->
                            mapOf(
                                "spriteId" to icon.spriteId,
                                "semanticName" to icon.semanticName,
                                "cssColor" to icon.cssColor
                            )
                        }
                    } else {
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
        // The list of maps is converted by Jackson into a JSON array for ModelCheckTableJson.
        return objectMapper.valueToTree<JsonNode>(rows) as ArrayNode
    }



    /**
     * Counts only FAIL results of the given severity, rendered as icon, capitalised name and
     * count, such as 'High: 2'.
     */
    private fun severitySummary(problems: List<ResultEntry>, severity: ProblemSeverity): String {
        val count = problems.count { it.kind == SarifKind.FAIL && it.severity == severity }
        val icon = severity.iconHtml()
        val label = severity.name.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase() }
        return "$icon $label: $count"
    }

    private fun sortBySourceKey(it: ResultEntry) = it.sourceKey

    private fun sortByTask(it: ResultEntry) = it.task

    private fun sortByRuleId(it: ResultEntry) = it.ruleId

    private fun sortBySeverity(it: ResultEntry) = it.severity.ordinal

    /**
     * Renders a rule id as a Markdown code span for the incomplete-checks note.
     */
    private fun codeSpan(value: StigModelCheckRuleRecord): String = "`${value.id}`"

}

