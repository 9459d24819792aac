/*
 * Checks that each configured artifact has a detached OpenPGP signature made by one pinned release
 * key, using GnuPG. verify dearmors the public key into a keyring inside a throwaway GnuPG home,
 * then runs gpg --verify per artifact and passes its status output to requireValidSignature. Any
 * failure throws, and the temporary home is deleted either way.
 */
package ai.melrora.stig.gradle.verification

import java.io.File
import java.io.IOException
import java.nio.file.Files

/** Verifies detached signatures against the pinned release-key fingerprint. */
object StigSignatureVerification {
  fun verify(
    publicKey: File,
    fingerprint: String,
    temporaryDirectory: File,
    signedFiles: Map<String, String>,
  ) {
    // Only full uppercase fingerprints are accepted: 40 hex characters for v4 keys, or 64 for
    // v5/v6 keys.
    require(Regex("[0-9A-F]{40}|[0-9A-F]{64}").matches(fingerprint)) {
      "The release signing key must have a pinned full uppercase fingerprint."
    }
    check(signedFiles.isNotEmpty()) { "No signed publication artifacts were configured." }
    Files.createDirectories(temporaryDirectory.toPath())
    val workingDirectory =
      Files.createTempDirectory(temporaryDirectory.toPath(), "gnupg-").toFile()
    try {
      val keyring = workingDirectory.resolve("release-key.gpg")
      runGpg(workingDirectory, "--yes", "--dearmor", "--output", keyring.absolutePath, publicKey.absolutePath)
      // Sorting by artifact path fixes the verification order, so the same artifact fails first on
      // every run.
      signedFiles.toSortedMap().forEach { (artifactPath, signaturePath) ->
        val artifact = File(artifactPath)
        val signature = File(signaturePath)
        check(artifact.isFile && artifact.length() > 0L) { "Missing publication artifact: $artifact" }
        check(signature.isFile && signature.length() > 0L) { "Missing publication signature: $signature" }
        // --status-fd 1 sends the status lines to stdout for runGpg to return, and --trust-model
        // always hands the trust decision to the fingerprint check.
        val status = runGpg(workingDirectory, "--no-default-keyring", "--keyring", keyring.absolutePath,
          "--no-auto-key-retrieve", "--trust-model", "always", "--status-fd", "1",
          "--verify", signature.absolutePath, artifact.absolutePath)
        requireValidSignature(status, fingerprint, artifact.name)
      }
    } finally {
      workingDirectory.deleteRecursively()
    }
  }

  private fun runGpg(workingDirectory: File, vararg arguments: String): String {
    val errors = workingDirectory.resolve("gpg-errors.log")
    val process = try {
      ProcessBuilder(listOf("gpg", "--no-options", "--homedir", workingDirectory.absolutePath,
        "--batch", "--no-tty") + arguments)
        .redirectError(errors).start()
    } catch (failure: IOException) {
      throw IllegalStateException(
        "Cannot start gpg for STIG publication verification. Install GnuPG (stigInstallDeps).",
        failure,
      )
    }
    // Stdout is read fully before waitFor so a full pipe cannot stall gpg, and stderr is kept in a
    // log file for the error message.
    val output = process.inputStream.bufferedReader().use { it.readText() }
    check(process.waitFor() == 0) { "Publication signature verification failed: ${errors.readText().trim()}" }
    return output
  }

  /** Require a valid signature by the configured primary key, not a subkey alias. */
  fun requireValidSignature(status: String, fingerprint: String, artifact: String) {
    val records =
      status.lineSequence()
        .filter { it.startsWith("[GNUPG:] ") }
        .map { it.removePrefix("[GNUPG:] ").split(' ') }
        .toList()
    val invalid =
      setOf(
        "BADSIG",
        "ERRSIG",
        "NO_PUBKEY",
        "EXPSIG",
        "EXPKEYSIG",
        "REVKEYSIG",
        "KEYEXPIRED",
        "SIGEXPIRED",
        "KEYREVOKED",
        "NODATA",
        "BADARMOR",
        "FAILURE",
        "ERROR",
      )
    check(records.none { it.first() in invalid }) { "Invalid or expired publication signature: $artifact" }
    val valid = records.filter { it.first() == "VALIDSIG" }
    // A VALIDSIG record has 11 tokens when it ends with the primary-key fingerprint, and exactly
    // one such record must match the pinned key.
    check(
      valid.size == 1 && valid.single().size == 11 &&
        valid.single().last() == fingerprint
    ) { "Publication $artifact was not signed by the pinned release key $fingerprint." }
    // Index 8 is the OpenPGP hash ID, and only SHA-2 (8–11) and SHA3 (12, 14) are allowed, so
    // SHA-1 (2) is rejected.
    check(valid.single()[8] in setOf("8", "9", "10", "11", "12", "14")) {
      "Publication $artifact uses a weak signature digest."
    }
  }
}
