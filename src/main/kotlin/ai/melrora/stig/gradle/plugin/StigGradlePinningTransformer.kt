package ai.melrora.stig.gradle.plugin

import org.gradle.api.Transformer

/**
 * Gives the wrapper task the distribution checksum of a [StigGradlePinning].
 * [includeDefaultGradleDistributionUrl] reads a Gradle property by name; the pinned checksum covers
 * the default distribution only, so a build whose `distributionUrl` property names another one gets
 * no checksum.
 */
class StigGradlePinningTransformer(
    private val includeDefaultGradleDistributionUrl: (String) -> String?,
) : Transformer<StigGradlePinningTransformer.Distribution, StigGradlePinning> {
    data class Distribution(val distributionSha256Sum: String?)

    override fun transform(pinning: StigGradlePinning): Distribution {
        val url = includeDefaultGradleDistributionUrl("distributionUrl") ?: StigGradlePinning.DEFAULT_DISTRIBUTION_URL
        return Distribution(pinning.distributionSha256Sum.takeIf { url == StigGradlePinning.DEFAULT_DISTRIBUTION_URL })
    }
}
