/*
 * Verifies detached OpenPGP signatures on publication artifacts with the gpg command line against
 * one pinned key. verify builds a throwaway GnuPG home, dearmors the given public key into a
 * keyring there, then runs gpg --verify for each artifact and signature pair and hands gpg's
 * status output to requireValidSignature. runGpg starts every gpg call with that same isolated
 * home and fails on a non-zero exit. The home is deleted afterwards, even when a check throws.
 */
package ai.melrora.stig.gradle.verification

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.io.path.createDirectories

object StigSignatureVerification {
    fun verify(
        publicKey: File,
        fingerprint: String,
        temporaryDirectory: File,
        signedFiles: Map<String, String>,
    ) {
        // The fingerprint is later compared as exact text with the last VALIDSIG field, so
        // lowercase or spaced forms would never match; only 40 or 64 uppercase hex characters
        // pass.
        require(fingerprint.matches(Regex("[0-9A-F]{40}|[0-9A-F]{64}"))) {
            "The release signing key must have a pinned full uppercase fingerprint."
        }
        check(signedFiles.isNotEmpty()) { "No signed publication artifacts were configured." }

        temporaryDirectory.toPath().createDirectories()
        // A fresh directory per call serves as gpg's home, so no user keyrings or configuration
        // take part in the result.
        val workingDirectory = Files.createTempDirectory(temporaryDirectory.toPath(), "gnupg-").toFile()
        try {
            val keyring = workingDirectory.resolve("release-key.gpg")
            runGpg(workingDirectory, "--yes", "--dearmor", "--output", keyring.absolutePath, publicKey.absolutePath)
            // Keys are artifact paths and values are signature paths; sorting fixes the order of
            // checks, so the first failure reported is the same on every run.
            signedFiles.toSortedMap().forEach { (artifactPath, signaturePath) ->
                val artifact = File(artifactPath)
                val signature = File(signaturePath)
                check(artifact.isFile && artifact.length() > 0) {
                    "Missing publication artifact: $artifact"
                }
                check(signature.isFile && signature.length() > 0) {
                    "Missing publication signature: $signature"
                }
                // Only the dearmored key is in the keyring and key fetching is off; status records
                // go to stdout, which runGpg returns as the status text.
                val status = runGpg(
                    workingDirectory,
                    "--no-default-keyring",
                    "--keyring", keyring.absolutePath,
                    "--no-auto-key-retrieve",
                    "--trust-model", "always",
                    "--status-fd", "1",
                    "--verify", signature.absolutePath, artifact.absolutePath,
                )
                requireValidSignature(status, fingerprint, artifact.name)
            }
        } finally {
            workingDirectory.deleteRecursively()
        }
    }

    /**
     * stderr goes to a log file in the working directory, which is read back only to build the
     * failure message.
     */
    private fun runGpg(workingDirectory: File, vararg arguments: String): String {
        val errors = workingDirectory.resolve("gpg-errors.log")
        val process = try {
            ProcessBuilder(
                listOf(
                    "gpg", "--no-options", "--homedir", workingDirectory.absolutePath,
                    "--batch", "--no-tty",
                ) + arguments,
            )
                .redirectError(errors)
                .start()
        } catch (failure: IOException) {
            throw IllegalStateException(
                "Cannot start gpg for STIG publication verification. Install GnuPG (stigInstallDeps).",
                failure,
            )
        }
        // stdout is read to the end before waitFor, so gpg cannot stall on a full output pipe.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        check(process.waitFor() == 0) {
            "Publication signature verification failed: ${errors.readText().trim()}"
        }
        return output
    }

    /**
     * Each status line that starts with the GNUPG prefix becomes a keyword followed by its
     * space-separated fields.
     */
    fun requireValidSignature(status: String, fingerprint: String, artifact: String) {
        val records = status.lineSequence()
            .filter { it.startsWith("[GNUPG:] ") }
            .map { it.removePrefix("[GNUPG:] ").split(' ') }
            .toList()
        val invalid = setOf(
            "BADSIG", "ERRSIG", "NO_PUBKEY", "EXPSIG", "EXPKEYSIG", "REVKEYSIG",
            "KEYEXPIRED", "SIGEXPIRED", "KEYREVOKED", "NODATA", "BADARMOR",
            "FAILURE", "ERROR",
        )
        // Any error keyword rejects the artifact, even if a VALIDSIG record also appears.
        check(records.none { it.first() in invalid }) { "Invalid or expired publication signature: $artifact" }

        val valid = records.filter { it.first() == "VALIDSIG" }
        // Exactly one VALIDSIG is accepted; with the keyword at index 0 it has 11 tokens, and the
        // last is the primary key fingerprint, which must equal the pinned one.
        check(valid.size == 1 && valid.single().size == 11 && valid.single().last() == fingerprint) {
            "Publication $artifact was not signed by the pinned release key $fingerprint."
        }
        // OpenPGP hash algorithm ids: SHA-256, SHA-384, SHA-512, SHA-224, SHA3-256, SHA3-512
        val strongDigests = setOf("8", "9", "10", "11", "12", "14")
        // Index 8, counting the keyword as 0, is the hash algorithm id field of the VALIDSIG
        // record.
        check(valid.single()[8] in strongDigests) {
            "Publication $artifact uses a weak signature digest."
        }
    }
}
