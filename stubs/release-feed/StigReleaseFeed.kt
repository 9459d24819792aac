/*
 * Stand-in for STIG's release feed on plugins.gradle.org: the plugin marker's maven-metadata.xml (the releases) and,
 * per release, the verification bundle stig-gradle-plugin-<v>-verification.zip with its detached signature. It lays
 * the feed out in a folder as that repository does, and signs every bundle it serves with the release key whose
 * private part lives only here (stig-release-key.secret.asc; the plugin ships the public part and its fingerprint).
 * stigUpdate reads the folder through its URL settings: the task's releaseMetadataUrl and verificationRepositoryUrl,
 * the updater's ai.melrora.stig.update.releaseMetadataUrl and ai.melrora.stig.update.verificationRepositoryUrl.
 */
package ai.melrora.stig.releasefeed

import java.io.File
import kotlin.io.path.createTempDirectory

object StigReleaseFeed {
    /** The release key's private part, found from the project root. */
    val releaseKey = File("stubs/release-feed/stig-release-key.secret.asc").absoluteFile

    private fun metadata(feed: File) = feed.resolve("ai/melrora/stig/ai.melrora.stig.gradle.plugin/maven-metadata.xml")

    fun releaseMetadataUrl(feed: File): String = metadata(feed).toURI().toString()

    fun verificationRepositoryUrl(feed: File): String = feed.resolve("ai/melrora/stig-gradle-plugin").toURI().toString()

    /**
     * Serves [bundle] as release [version] and lists every release of [feed] in its metadata. The bundle is signed with
     * [signingKey], an armored secret key (the release key unless a caller names another), or served unsigned when null.
     */
    fun publish(feed: File, version: String, bundle: File, signingKey: File? = releaseKey) {
        val releases = feed.resolve("ai/melrora/stig-gradle-plugin")
        val served = releases.resolve("$version/stig-gradle-plugin-$version-verification.zip")
        bundle.copyTo(served, overwrite = true)
        val signature = File("${served.path}.asc").apply { delete() }
        if (signingKey != null) sign(served, signature, signingKey)
        val versions = releases.listFiles { it: File -> it.isDirectory }.orEmpty().map { it.name }.sorted()
        metadata(feed).apply { parentFile.mkdirs() }.writeText(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <metadata>
              <groupId>ai.melrora.stig</groupId>
              <artifactId>ai.melrora.stig.gradle.plugin</artifactId>
              <versioning>
                <versions>${versions.joinToString("") { "<version>$it</version>" }}</versions>
              </versioning>
            </metadata>
            """.trimIndent() + "\n",
        )
    }

    private fun sign(file: File, signature: File, key: File) {
        val home = createTempDirectory("stig-release-feed-").toFile()
        try {
            gpg(home, "--import", key.path)
            gpg(home, "--armor", "--detach-sign", "--output", signature.path, file.path)
        } finally {
            ProcessBuilder("gpgconf", "--homedir", home.path, "--kill", "gpg-agent").start().waitFor()
            home.deleteRecursively()
        }
    }

    private fun gpg(home: File, vararg arguments: String) {
        val process = ProcessBuilder(listOf("gpg", "--homedir", home.path, "--batch", "--yes", "--pinentry-mode", "loopback", "--passphrase", "") + arguments)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "gpg ${arguments.first()} failed: $output" }
    }

    /** usage: StigReleaseFeed <feed folder> <version> <bundle.zip> */
    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size == 3) { "usage: <feed folder> <version> <bundle.zip>" }
        val feed = File(args[0]).absoluteFile
        publish(feed, args[1], File(args[2]))
        println("releaseMetadataUrl=${releaseMetadataUrl(feed)}")
        println("verificationRepositoryUrl=${verificationRepositoryUrl(feed)}")
    }
}
