/*
 * Lets a provider of the Markdown generation task be flat-mapped to that task's issues-inventory
 * file without realizing the task early.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.tasks.docs.StigGenerateMarkdownTask
import org.gradle.api.Transformer
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Resolves the issues inventory file from [StigGenerateMarkdownTask].
 */
internal object IssuesInventoryFileTransformer : Transformer<
    Provider<out RegularFile>,
    StigGenerateMarkdownTask,
    > {
    /**
     * Returns the property itself, not its value, so later changes to it are still followed.
     */
    override fun transform(task: StigGenerateMarkdownTask): Provider<out RegularFile> =
        task.issuesInventoryFile
}
