/*
 * Gradle transformer that maps a review link to its label, for provider map calls.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.tasks.docs.StigCiReviewLink
import org.gradle.api.Transformer

internal object ReviewLinkLabel : Transformer<String, StigCiReviewLink> {
    override fun transform(reviewLink: StigCiReviewLink): String = reviewLink.label
}
