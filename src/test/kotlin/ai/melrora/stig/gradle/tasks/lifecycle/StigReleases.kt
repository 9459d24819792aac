package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.verification.StigVerificationMaintenance
import ai.melrora.stig.gradleservices.GradleDistribution
import ai.melrora.stig.releasefeed.StigReleaseFeed
import ai.melrora.stig.testing.GradleBuild
import java.io.File

/**
 * Releases for the stand-in feed (verification bundles made the maintainer's way, a Gradle runtime for them, a signing key
 * that is not STIG's) and a consumer that takes them.
 */
object StigReleases {
    private fun resource(path: String) =
        File(requireNotNull(StigReleases::class.java.classLoader.getResource("META-INF/ai.melrora.stig/$path")).toURI())

    val releaseKey: File get() = resource("signing/stig-release-key.asc")
    val fingerprint: String get() = resource("signing/stig-release-key.fingerprint").readText().trim()

    /**
     * The verification bundle of STIG [version], by `StigVerificationMaintenance bundle`: the stand-in feed's policy
     * (signatures verified, no artifact pinned yet), and with [runtimeRoot] (a STIG checkout) its Gradle runtime and [updater].
     */
    fun bundle(dir: File, version: String, runtimeRoot: File? = null, updater: File? = null): File {
        val metadata = File("stubs/release-feed/verification-metadata.xml").absoluteFile
        val output = dir.resolve("bundles/stig-gradle-plugin-$version-verification.zip")
        StigVerificationMaintenance.main(
            listOf("bundle", metadata.path, releaseKey.path, releaseKey.path, resource("signing/stig-release-key.fingerprint").path, version, output.path)
                .plus(listOfNotNull(runtimeRoot?.path, updater?.path)).toTypedArray(),
        )
        return output
    }

    /**
     * A consumer of STIG 1.0.0 that takes its releases from [feed] and its dependencies from [repository]. Its build
     * script registers stigUpdate as the plugin's `registerGroupLifecycle` does, with the URL settings pointed at the
     * feed: the plugin itself would refuse the 1.0.0 pin, which is not its own version, and the update's nested runs
     * load this plugin again under the new pin.
     */
    fun consumer(dir: File, feed: File, repository: File = dir.resolve("maven")) = GradleBuild(dir.resolve("consumer")).apply {
        file("settings.gradle", "plugins { id 'ai.melrora.stig-settings' }\nrootProject.name = 'plant'")
        file("gradle.properties", "stigSource=published\nstigVersion=1.0.0")
        file(
            "build.gradle",
            """
            repositories { maven { url = '${repository.toURI()}' } }
            tasks.register('stigUpdate', ai.melrora.stig.gradle.tasks.lifecycle.StigUpdateTask) {
                consumerDirectory = layout.projectDirectory
                // the STIG version the build loaded: the pinned one
                runningVersion = providers.gradleProperty('stigVersion').get()
                stigSource = 'published'
                offline = gradle.startParameter.offline
                releaseMetadataUrl = '${StigReleaseFeed.releaseMetadataUrl(feed)}'
                verificationRepositoryUrl = '${StigReleaseFeed.verificationRepositoryUrl(feed)}'
            }
            """,
        )
    }

    /**
     * A consumer pinned at the loaded plugin's own [version] that applies the plugin, with the registered stigUpdate's
     * URL settings pointed at [feed].
     */
    fun pluginConsumer(dir: File, feed: File, version: String) = GradleBuild(dir.resolve("consumer")).apply {
        file("settings.gradle", "plugins { id 'ai.melrora.stig-settings' }\nrootProject.name = 'plant'")
        file("gradle.properties", "stigSource=published\nstigVersion=$version\n")
        file(
            "build.gradle",
            """
            plugins { id 'ai.melrora.stig' }
            tasks.named('stigUpdate') {
                releaseMetadataUrl = '${StigReleaseFeed.releaseMetadataUrl(feed)}'
                verificationRepositoryUrl = '${StigReleaseFeed.verificationRepositoryUrl(feed)}'
            }
            """,
        )
    }

    /**
     * A STIG checkout's Gradle runtime, as a release bundle carries it: [wrapper]'s Gradle scripts and wrapper jar, a
     * wrapper that downloads the distribution with [distributionSha256] from services.gradle.org, and the setup script.
     */
    fun runtime(dir: File, wrapper: File, distributionSha256: String): File = dir.resolve("stig-checkout").apply {
        for (path in listOf("gradlew", "gradlew.bat", "gradle/wrapper/gradle-wrapper.jar")) wrapper.resolve(path).copyTo(resolve(path))
        resolve("gradle/wrapper/gradle-wrapper.properties").writeText(
            "distributionBase=GRADLE_USER_HOME\ndistributionPath=wrapper/dists\nzipStoreBase=GRADLE_USER_HOME\nzipStorePath=wrapper/dists\n" +
                "distributionUrl=https\\://services.gradle.org/distributions/gradle-${GradleDistribution.version}-bin.zip\n" +
                "distributionSha256Sum=$distributionSha256\n",
        )
        resolve("gradle/gradle-daemon-jvm.properties").writeText("toolchainVersion=17\n")
        resource("update/setup.sh").copyTo(resolve("stig-gradle-plugin/src/verificationSupport/resources/META-INF/ai.melrora.stig/update/setup.sh"))
    }

    /** The armored secret part of a new signing key that STIG does not pin. */
    fun otherKey(dir: File): File {
        val home = dir.resolve("other-gnupg").apply { mkdirs() }
        fun gpg(vararg arguments: String) = ProcessBuilder(listOf("gpg", "--homedir", home.path, "--batch", "--pinentry-mode", "loopback", "--passphrase", "") + arguments)
            .redirectErrorStream(true).start().also { it.inputStream.readBytes(); check(it.waitFor() == 0) }
        gpg("--quick-gen-key", "Another signer <another@signer.invalid>", "ed25519", "sign", "never")
        val key = dir.resolve("other-key.secret.asc")
        gpg("--armor", "--output", key.path, "--export-secret-keys", "another@signer.invalid")
        ProcessBuilder("gpgconf", "--homedir", home.path, "--kill", "gpg-agent").start().waitFor()
        return key
    }
}
