/*
 * Fills the Stig Dokka plugin parameters for one project when Gradle runs this action. Most values
 * are wrapped in project.provider or mapped from task providers. They are therefore computed when
 * the parameter is read, and reflect the extension and the stigGenerateHtml and
 * stigGenerateMarkdown task settings as they stand then. Model-context, source-root and
 * source-link settings come from project helpers. Repository data is spread over several lists
 * that share one index per repository. The private transformer objects at the end each pull one
 * value out of a directory or markdown task provider.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.scm.findGitRoot
import ai.melrora.stig.engine.scm.readGitHeadCommit
import ai.melrora.stig.engine.scm.resolveGitDir
import ai.melrora.stig.engine.scm.resolveGitRepoInfo
import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.stigDokkaSourceInputs
import ai.melrora.stig.gradle.dokka.StigDokkaPluginParameters
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.tasks.docs.StigGenerateHtmlTask
import ai.melrora.stig.gradle.tasks.docs.StigGenerateMarkdownTask
import ai.melrora.stig.gradle.tasks.docs.StigPrepareReviewAssetsTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import java.io.File

internal class StigDokkaPublicationAction(
    private val project: Project,
    private val reviewAssets: TaskProvider<StigPrepareReviewAssetsTask>,
    private val extension: StigExtension,
) : Action<StigDokkaPluginParameters> {
    override fun execute(parameters: StigDokkaPluginParameters) {
        // Turns the Stig Dokka plugin on for this project; everything below only fills in its
        // inputs.
        parameters.enabled.set(true)
        val htmlTask = project.tasks.named("stigGenerateHtml", StigGenerateHtmlTask::class.java)
        // tasks.named fails at once if stigGenerateHtml is not registered, but get() on the task
        // and its inlineIssues runs only when this value is read.
        parameters.inlineIssues.set(project.provider { htmlTask.get().inlineIssues.get() })
        configureAuthoredDocumentation(project, parameters)
        parameters.modelLibrary.set(project.provider { extension.isModelLibrary() })
        parameters.modelDocumentationMode.set(project.provider { extension.modelDocumentationMode().name })
        // A null maxTextLength is sent as -1.
        parameters.modelDocumentationMaxTextLength.set(
            project.provider { extension.modelDocumentationDsl.maxTextLength ?: -1 },
        )
        // Maps each subproject that applies the ai.melrora.stig plugin, keyed by path such as
        // :app, to its documentation mode name; the root project is not in subprojects, so it
        // never appears.
        parameters.modelDocumentationModes.set(
            project.provider {
                project.rootProject.subprojects
                    .filter { it.plugins.hasPlugin("ai.melrora.stig") }
                    .associate { module ->
                        module.path to
                            module.extensions
                                .getByType(StigExtension::class.java)
                                .modelDocumentationMode()
                                .name
                    }
            },
        )
        // Same module scan as the modes map, so both maps have the same keys, with -1 for modules
        // that set no maxTextLength.
        parameters.modelDocumentationTextLimits.set(
            project.provider {
                project.rootProject.subprojects
                    .filter { it.plugins.hasPlugin("ai.melrora.stig") }
                    .associate { module ->
                        module.path to
                            (
                                module.extensions
                                    .getByType(StigExtension::class.java)
                                    .modelDocumentationDsl.maxTextLength ?: -1
                            )
                    }
            },
        )
        // flatMap follows the review-assets task's own provider instead of taking a value now.
        parameters.reviewConfiguration.set(reviewAssets.flatMap(ReviewConfigurationTransformer))
        parameters.reviewModuleId.set(project.path)
        parameters.elementId.set(project.provider { extension.elementConfig?.id ?: "" })
        // Classpath, output, directory, owner and explicit-module inputs all come from this one
        // model-context lookup.
        val modelContext = project.stigModelContextInputs()
        parameters.modelClasspath.from(modelContext.classpath)
        parameters.modelOutputClasspath.from(modelContext.outputs)
        parameters.modelModuleDirectories.set(modelContext.directories)
        parameters.logicalOwnerProjects.set(modelContext.logicalOwners)
        parameters.explicitContextModules.set(modelContext.explicitModules)
        parameters.sourceRoots.from(project.stigDokkaSourceInputs())
        // No generated source roots are given; only the roots added from stigDokkaSourceInputs are
        // passed.
        parameters.generatedSourceRoots.set(emptyList())
        parameters.projectRoot.set(
            extension.projectRoot.map(ProjectRootTransformer),
        )
        // canonicalPath resolves symlinks and dot segments, unlike the absolutePath used for
        // projectRoot and the repo roots.
        parameters.elementDirectory.set(project.layout.projectDirectory.asFile.canonicalPath)
        // The config or its source-link block may be missing; then view and IDEA links default on
        // and edit links default off.
        val sourceLinks = project.readStigProjectConfigContext()?.generateHtml?.sourceLinks
        parameters.viewSourceLinks.set(sourceLinks?.view ?: true)
        parameters.editSourceLinks.set(sourceLinks?.edit ?: false)
        parameters.ideaSourceLinks.set(sourceLinks?.idea ?: true)
        val markdownTask =
            project.tasks.named(
                "stigGenerateMarkdown",
                StigGenerateMarkdownTask::class.java,
            )
        // flatMap keeps the parameter tied to the markdown task's issuesInventoryFile property
        // instead of a resolved file.
        parameters.issuesFiles.from(markdownTask.flatMap(IssuesFilesTransformer))
        parameters.moduleQuickLinksEnabled.set(markdownTask.flatMap(ModuleQuickLinksTransformer))
        // map, not flatMap: these transformers return plain Strings, calling get() or computing
        // the prefix only when the parameter is read.
        parameters.modulePackagePrefix.set(markdownTask.map(ModulePackagePrefixTransformer))
        parameters.moduleImagesPrefix.set(markdownTask.map(ModuleImagesPrefixTransformer))
        parameters.moduleViewpointPathPrefix.set(
            markdownTask.map(ModuleViewpointPathPrefixTransformer),
        )
        // The repository list is read once here. Every repo list below is mapped from it in the
        // same order, so index i in each repo parameter describes the same repository.
        val repos = with(extension.repoLocations) { dokkaRepoInfos }
        parameters.repoRoots.set(repos.map { it.root.absolutePath })
        parameters.repoRemoteUrls.set(repos.map { it.remoteUrl })
        parameters.repoRemotePaths.set(repos.map { it.remotePath })
        parameters.repoCommits.set(repos.map { it.commit })
        // Walks up from the repo root to its Git root and reads HEAD there; if no Git root is
        // found or any step gives null, the entry is an empty string, so the list length still
        // matches repoRoots.
        parameters.repoSourceCommits.set(
            repos.map { repo ->
                findGitRoot(repo.root)
                    ?.resolveGitDir()
                    ?.readGitHeadCommit()
                    .orEmpty()
            },
        )
        parameters.repoCodeBrowsers.set(repos.map { it.codeBrowser.name })
        parameters.repoEditRefs.set(repos.map { it.editRef.orEmpty() })
        // Remote URL of the Git repository found above the root, or an empty string when there is
        // none, again keeping one entry per repository.
        parameters.repoIdeaOrigins.set(
            repos.map { repo ->
                findGitRoot(repo.root)?.resolveGitRepoInfo()?.remoteUrl.orEmpty()
            },
        )
    }
}

/**
 * Converts the extension's project root directory to its absolute path string.
 */
private object ProjectRootTransformer : Transformer<String?, Directory> {
    override fun transform(projectRoot: Directory): String? = projectRoot.asFile.absolutePath
}

/**
 * Returns the task's own provider so the flatMap at the call site chains to it.
 */
private object IssuesFilesTransformer : Transformer<Provider<RegularFile>, StigGenerateMarkdownTask> {
    override fun transform(markdownTask: StigGenerateMarkdownTask): Provider<RegularFile> =
        markdownTask.issuesInventoryFile
}

private object ModuleQuickLinksTransformer : Transformer<Provider<Boolean>, StigGenerateMarkdownTask> {
    override fun transform(markdownTask: StigGenerateMarkdownTask): Provider<Boolean> =
        markdownTask.includeElementLinks
}

private object ModulePackagePrefixTransformer : Transformer<String, StigGenerateMarkdownTask> {
    override fun transform(markdownTask: StigGenerateMarkdownTask): String =
        markdownTask.dokkaPackagePrefix.get()
}

/**
 * Unlike the other prefixes, this one is computed by a task method rather than read from a
 * property.
 */
private object ModuleImagesPrefixTransformer : Transformer<String, StigGenerateMarkdownTask> {
    override fun transform(markdownTask: StigGenerateMarkdownTask): String =
        markdownTask.computeDokkaModuleImagesPrefix()
}

private object ModuleViewpointPathPrefixTransformer : Transformer<String, StigGenerateMarkdownTask> {
    override fun transform(markdownTask: StigGenerateMarkdownTask): String =
        markdownTask.viewpointPathPrefix.get()
}
