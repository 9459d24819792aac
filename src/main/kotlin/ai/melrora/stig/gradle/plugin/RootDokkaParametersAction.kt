/*
 * Fills the root project's Stig Dokka parameters. Inline issues follow the HTML task, the review
 * configuration comes from the review-assets task, and issues files are gathered from qualifying
 * subprojects. Values are wired as providers, so the HTML task and the subproject list are read
 * when the parameters are resolved, not when this action runs.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.dokka.StigDokkaPluginParameters
import ai.melrora.stig.gradle.tasks.docs.StigGenerateHtmlTask
import ai.melrora.stig.gradle.tasks.docs.StigGenerateMarkdownTask
import ai.melrora.stig.gradle.tasks.docs.StigPrepareReviewAssetsTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Configures the root Dokka plugin parameters.
 */
internal class RootDokkaParametersAction(
    private val project: Project,
    private val reviewAssets: TaskProvider<StigPrepareReviewAssetsTask>,
    private val excludedModules: Provider<Set<String>>,
) : Action<StigDokkaPluginParameters> {
    override fun execute(parameters: StigDokkaPluginParameters) {
        parameters.enabled.set(false)

        // Mirror the inline-issues setting of the HTML generation task.
        val htmlTask = project.tasks.named("stigGenerateHtml", StigGenerateHtmlTask::class.java)
        // The lookup by name fails at once if no such task exists, while this provider realizes
        // the task and reads its flag only when queried.
        parameters.inlineIssues.set(project.provider { htmlTask.get().inlineIssues.get() })
        configureAuthoredDocumentation(project, parameters)

        parameters.reviewConfiguration.set(reviewAssets.flatMap(ReviewConfigurationTransformer))
        // For the root project this is ":".
        parameters.reviewModuleId.set(project.path)

        // Wire the issues inventory files of every documented, non-excluded subproject.
        parameters.issuesFiles.from(
            project.provider {
                // subprojects includes nested ones, and the exclusion test is an exact path match.
                // For example, excluding ":app" drops ":app" but keeps ":app:core". The plugin
                // check runs at resolution time.
                project.subprojects
                    .filter { subProject ->
                        subProject.plugins.hasPlugin("ai.melrora.stig") &&
                            subProject.path !in excludedModules.get()
                    }
                    .map { subProject ->
                        subProject.tasks.named("stigGenerateMarkdown", StigGenerateMarkdownTask::class.java)
                            .flatMap(IssuesInventoryFileTransformer)
                    }
            },
        )
    }
}
