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

/**
 * Output caching is turned off. Gradle still checks up-to-date status using the declared inputs
 * and outputs.
 */
@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {

    private companion object {
        /**
         * The folder names of Viewpoint.ordered. Here only their count is used, as the rank for
         * unrecognised viewpoints.
         */
        val MODEL_VIEWPOINT_ORDER: List<String> = Viewpoint.ordered.map { it.folderName }

        /**
         * Known viewpoints sort by their declared order, and the name breaks ties, so the result
         * is stable. For example, with three known viewpoints, the unknown names "zeta" and
         * "alpha" both get rank 3 and end up last as "alpha", "zeta".
         */
        val modelViewpointComparator: Comparator<String> =
            compareBy<String> { modelViewpointRank(it) }
                .thenBy { it }

        /**
         * Names that Viewpoint.fromName does not recognise get rank MODEL_VIEWPOINT_ORDER.size,
         * which places them after every known viewpoint instead of failing.
         */
        fun modelViewpointRank(viewpoint: String): Int =
            Viewpoint.fromName(viewpoint)?.order ?: MODEL_VIEWPOINT_ORDER.size
    }

    private val log: KLogger = KotlinLogging.logger {}

    /**
     * (?m) makes ^ match at the start of every line, so each generated-section start marker in a
     * multi-line text is found, not just the first line.
     */
    private val generatedDokkaSectionStartRegex = Regex("""(?m)^<!-- STIG: .+ start -->""")

    /**
     * This is only set during a run; runGenerate resets it afterwards.
     */
    private var reportIndex: ModelReportIndex? = null

    /**
     * Internal properties are not part of up-to-date checking, so changing only these locations
     * does not force a rerun.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    @get:Internal
    abstract val elementDir: DirectoryProperty

    @get:Input
    abstract val format: Property<DocsFormat>

    /** Viewpoint to be processed. Repeat the option to specify multiple viewpoints. */
    @get:Input
    @get:Option(option = "viewpoints", description = "Viewpoint to generate. Repeat the option to generate multiple viewpoints.")
    abstract val viewpoints: ListProperty<String>

    @get:Input
    abstract val enableModelListings: Property<Boolean>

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
     * Classpath normalization compares entries by content and order, not by absolute path.
     */
    @get:Classpath
    abstract val modelClasspath: ConfigurableFileCollection

    @get:Classpath
    abstract val modelOutputClasspath: ConfigurableFileCollection

    @get:Input
    abstract val modelModuleDirectories: MapProperty<String, String>

    @get:Input
    abstract val logicalOwnerProjects: MapProperty<String, String>

    @get:Input
    abstract val explicitContextModules: ListProperty<String>

    @get:Input
    abstract val modelModulePath: Property<String>

    @get:OutputFile
    abstract val issuesInventoryFile: RegularFileProperty

    @get:OutputFile
    abstract val issuesMarkdownFile: RegularFileProperty

    @get:Internal
    abstract val docsProjectDir: DirectoryProperty

    /**
     * Relative path sensitivity keeps moving the whole checkout from invalidating the task, while
     * renaming files inside these roots still does.
     */
    @get:InputFiles
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val dokkaSourceRoots: ConfigurableFileCollection

    @get:Input
    abstract val generatedSourceRoots: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val dokkaPackagePrefix: Property<String>

    @get:Input
    @get:Optional
    abstract val analysisViewpoint: Property<String>

    @get:Input
    abstract val updateNavigation: Property<Boolean>

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val navigationFile: RegularFileProperty

    @get:Input
    abstract val includeBuildProvenanceInDokka: Property<Boolean>

    @get:OutputFile
    @get:Optional
    abstract val dokkaBuildProvenanceFile: RegularFileProperty

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceModuleName: Property<String>

    @get:Input
    abstract val dokkaModulePreviewMode: Property<Boolean>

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

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceCommit: Property<String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceRemoteUrl: Property<String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceRemotePath: Property<String>

    @get:Input
    abstract val dokkaBuildProvenanceCodeBrowser: Property<String>

    @get:Input
    abstract val dokkaBuildProvenanceReviewUrl: Property<String>

    @get:Input
    abstract val dokkaBuildProvenanceReviewLabel: Property<String>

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

    @get:Input
    abstract val dokkaBuildProvenanceRepoIdeaOrigins: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceRepositoryRootPath: Property<String>

    @get:Internal
    abstract val dokkaBuildProvenanceRepositoryRoot: DirectoryProperty

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceProjectRootPath: Property<String>

    @get:Input
    @get:Optional
    abstract val dokkaBuildProvenanceGitRootPath: Property<String>

    @get:Internal
    abstract val dokkaBuildProvenanceGitRoot: DirectoryProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val modelCheckProblemsFile: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val modelCheckRuleInventoryFile: RegularFileProperty

    @get:InputFiles
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val problemsFiles: ConfigurableFileCollection

    init {
        modelModuleDirectories.convention(emptyMap())
        logicalOwnerProjects.convention(emptyMap())
        explicitContextModules.convention(emptyList())
        // The default is this project's path, read when the task is configured.
        modelModulePath.convention(project.path)
        // The issue outputs default to the build directory, so they follow any relocated
        // buildDirectory.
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
        // Lazy provider: getStigVersion is not called until the value is needed.
        dokkaBuildProvenanceStigVersion.convention(project.provider { getStigVersion() })
    }

    @Option(option = "format", description = "Docs format: MKDOCS | WRITERSIDE | DOKKA.")
    fun optFormat(raw: String) {
        format.set(DocsFormat.parse(raw))
    }

    @Option(option = "outputDir", description = "Output directory for generated docs.")
    fun optOutputDir(path: String) {
        outputDir.set(layoutDir(path))
    }

    @Option(option = "enableModelListings", description = "Generate markdown files containing Kotlin viewpoint source (default false).")
    fun optEnableModelListings(raw: String) {
        // toBooleanStrictOrNull accepts only the exact strings "true" and "false". Any other value
        // becomes true only if it is "1", so "TRUE" or "yes" silently turns into false.
        enableModelListings.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))
    }

    @Option(option = "updateNavigation", description = "Update navigation files (default true).")
    fun optUpdateNavigation(raw: String) {
        // Uses the same parsing as enableModelListings: only "true", "false" or "1" are read as
        // meant, and anything else means false.
        updateNavigation.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))
    }

    @Option(option = "navigationFile", description = "Navigation file to update (format-specific).")
    fun optNavigationFile(path: String) {
        navigationFile.set(layoutFile(path))
    }

    @TaskAction
    fun runGenerate() {
        try {
            generate()
        } finally {
            // Clears the index in finally so that a failed run does not leave a stale index on the
            // task instance for a later execution.
            reportIndex = null
        }
    }
}
