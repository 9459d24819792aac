package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.verification.StigVerificationMaintenance
import java.io.File

/** Releases for the stand-in feed: verification bundles made the maintainer's way, and a signing key that is not STIG's. */
object StigReleases {
    private fun signing(name: String) =
        File(requireNotNull(StigReleases::class.java.classLoader.getResource("META-INF/ai.melrora.stig/signing/$name")).toURI())

    val releaseKey: File get() = signing("stig-release-key.asc")
    val fingerprint: String get() = signing("stig-release-key.fingerprint").readText().trim()

    /**
     * The verification bundle of STIG [version], by `StigVerificationMaintenance bundle`: a policy that verifies
     * signatures and pins no artifact yet, and with [runtimeRoot] (a STIG checkout) the Gradle runtime and [updater].
     */
    fun bundle(dir: File, version: String, runtimeRoot: File? = null, updater: File? = null): File {
        val metadata = dir.resolve("policy/verification-metadata.xml").apply {
            parentFile.mkdirs()
            writeText(
                """<?xml version="1.0" encoding="UTF-8"?>
                <verification-metadata xmlns="https://schema.gradle.org/dependency-verification">
                  <configuration><verify-metadata>true</verify-metadata><verify-signatures>true</verify-signatures>
                    <keyring-format>armored</keyring-format></configuration>
                  <components/>
                </verification-metadata>""",
            )
        }
        val output = dir.resolve("bundles/stig-gradle-plugin-$version-verification.zip")
        StigVerificationMaintenance.main(
            listOf("bundle", metadata.path, releaseKey.path, releaseKey.path, signing("stig-release-key.fingerprint").path, version, output.path)
                .plus(listOfNotNull(runtimeRoot?.path, updater?.path)).toTypedArray(),
        )
        return output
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
