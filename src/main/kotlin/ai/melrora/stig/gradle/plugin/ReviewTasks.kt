/*
 * Registers the task that writes browser review settings to a JSON file under the build directory,
 * with every input supplied lazily through Gradle providers. The project config context supplies
 * the review settings, serialized with Jackson, and the report base URL. The Git HEAD commit
 * supplies the revision, and the CI review link supplies the pull request fields. Module lists
 * depend on whether the project is the root.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.scm.findGitRoot
import ai.melrora.stig.engine.scm.readGitHeadCommit
import ai.melrora.stig.engine.scm.resolveGitDir
import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.stigDokkaModuleName
import ai.melrora.stig.gradle.tasks.docs.StigCiReviewLink
import ai.melrora.stig.gradle.tasks.docs.StigPrepareReviewAssetsTask
import ai.melrora.stig.gradle.tasks.docs.stigCiReviewLink
import com.fasterxml.jackson.databind.ObjectMapper
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal fun registerStigReviewAssets(project: Project): TaskProvider<StigPrepareReviewAssetsTask> {
    val taskProvider = project.tasks.register(
        "stigPrepareReviewAssets",
        StigPrepareReviewAssetsTask::class.java
    ) { it.apply {
        description = "Prepares non-secret browser review settings for Dokka HTML generation."
        val configuration = project.provider {
            // Fails with an exception when no config context is found, but only once the provider
            // is queried.
            requireNotNull(project.readStigProjectConfigContext())
        }
        reviewConfiguration.set(
            configuration.map { ObjectMapper().writeValueAsString(it.review) }
        )
        reportBaseUrl.set(configuration.map { it.publish.reportBaseUrl() })
        revision.set(
            project.provider {
                val gitDir = project.rootProject.projectDir
                    .findGitRoot()
                    ?.resolveGitDir()
                // A missing Git root or Git directory gives an empty revision string.
                gitDir?.readGitHeadCommit().orEmpty()
            }
        )
        val reviewLink = project.providers.stigCiReviewLink()
        pullRequestNumber.set(
            reviewLink.map {
                // A label such as "Pull request #42" yields 42; any label whose remainder does not
                // parse as an integer gives 0.
                it.label.removePrefix("Pull request #").toIntOrNull() ?: 0
            }
        )
        pullRequestUrl.set(reviewLink.map(StigCiReviewLink::url))
        val rootExclusions = project.stigExcludedModulePaths()
        // Modules documented by this task: every non-excluded STIG module from the root, otherwise just this project
        val projectExclusions = project.provider {
            if (project == project.rootProject) {
                project.allprojects
                    .filter { it.plugins.hasPlugin("ai.melrora.stig") && it.path !in rootExclusions.get() }
            } else {
                listOf(project)
            }
        }
        moduleIds.set(projectExclusions.map { modules -> modules.map { it.path } })
        modulePaths.set(
            projectExclusions.map { modules ->
                modules.map { module ->
                    if (module == project) "" else {
                    // The current project maps to an empty path; another module named "a.b" maps
                    // to "a/b/".
                    module.stigDokkaModuleName().replace('.', '/') + "/"
                    }
                }
            }
        )
        excludedModules.set(
            project.provider {
                if (project == project.rootProject) {
                    rootExclusions.get().sorted()
                } else {
                    // For a non-root project, every other project in the build counts as excluded,
                    // sorted by path.
                    project.rootProject.allprojects
                        .filter { it != project }
                        .map { it.path }
                        .sorted()
                }
            }
        )
        outputFile.set(
            project.layout.buildDirectory.file("stig/review-assets/stig-review-config.json")
        )
    }}
    return taskProvider
}
