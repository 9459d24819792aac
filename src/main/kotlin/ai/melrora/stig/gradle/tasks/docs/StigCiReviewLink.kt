package ai.melrora.stig.gradle.tasks.docs

import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/** The CI review report of this build (`-Pstig.ci.review.url`): its [url] and the [label] its links show. */
data class StigCiReviewLink(val url: String, val label: String)

/**
 * The CI review link given as `-Pstig.ci.review.url`, absent without it. A pull or merge request URL is
 * labelled "Pull request #<n>"; any other URL "CI review report".
 */
internal fun ProviderFactory.stigCiReviewLink(): Provider<StigCiReviewLink> =
    gradleProperty("stig.ci.review.url").map { raw ->
        val url = raw.trim()
        val number = Regex("/(?:pull|pulls|merge_requests)/(\\d+)").find(url)?.groupValues?.get(1)
        StigCiReviewLink(url, if (number != null) "Pull request #$number" else "CI review report")
    }
