/*
 * Lets a provider of the review-assets task be flat-mapped to that task's review configuration
 * string while keeping the task lazy.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.tasks.docs.StigPrepareReviewAssetsTask
import org.gradle.api.Transformer
import org.gradle.api.provider.Provider

/**
 * Resolves the review configuration provider from [StigPrepareReviewAssetsTask].
 */
internal object ReviewConfigurationTransformer : Transformer<
    Provider<out String>,
    StigPrepareReviewAssetsTask,
    > {
    /**
     * Returns the property, not its current value, so flatMap sees later changes.
     */
    override fun transform(task: StigPrepareReviewAssetsTask): Provider<out String> =
        task.reviewConfiguration
}
