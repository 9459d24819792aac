package ai.melrora.stig.gradle.plugin

/**
 * The Gradle runtime a STIG consumer's wrapper is pinned to: the Gradle version STIG runs on and the
 * SHA-256 of that version's binary distribution, as services.gradle.org publishes it. The plugin
 * hands [LICENSE_VALIDATION_ONLY] to [StigGradlePinningTransformer] for the wrapper task; the name
 * is only the constant the plugin passes, no licence is checked.
 */
enum class StigGradlePinning(val distributionSha256Sum: String) {
    LICENSE_VALIDATION_ONLY("f397b287023acdba1e9f6fc5ea72d22dd63669d59ed4a289a29b1a76eee151c6"),
    ;

    companion object {
        const val RUNTIME_GRADLE_VERSION = "8.11.1"

        /** Where the wrapper downloads [RUNTIME_GRADLE_VERSION] unless a build names another distribution. */
        const val DEFAULT_DISTRIBUTION_URL =
            "https://services.gradle.org/distributions/gradle-$RUNTIME_GRADLE_VERSION-bin.zip"
    }
}
