/*
 * Command-line entry point that picks a dependency-verification maintenance task from its first
 * argument. "bundle" passes seven or nine arguments to StigDependencyVerification.createBundle,
 * and the four checksum commands run StigChecksumUpdate on each checkout path given. The prepare,
 * check and complete commands share a baseline copy of gradle/verification-metadata.xml in each
 * checkout. Prepare writes that baseline, check validates the updated policy against it, and
 * complete deletes it, so prepare has to run before check.
 */
package ai.melrora.stig.gradle.verification

import java.nio.file.Files
import java.nio.file.Path

object StigVerificationMaintenance {
    @JvmStatic
    fun main(args: Array<String>) {
        require(args.isNotEmpty()) { "Expected a dependency verification maintenance command." }
        if (args[0] == "bundle") {
            // Nine arguments add both the runtime root and the updater JAR. Eight is rejected, so
            // the getOrNull calls below yield both paths or neither.
            require(args.size in setOf(7, 9)) { "Expected metadata, keyring, public certificate, fingerprint file, version, output, and optional runtime root/updater JAR." }
            val metadata = Path.of(args[1])
            val keyring = Path.of(args[2])
            val certificate = Path.of(args[3])
            // Trimming removes any trailing newline or whitespace from the fingerprint file's
            // content.
            val fingerprint = Files.readString(Path.of(args[4])).trim()
            val version = args[5]
            val output = Path.of(args[6])
            val runtimeRoot = args.getOrNull(7)?.let(Path::of)
            val updater = args.getOrNull(8)?.let(Path::of)
            StigDependencyVerification.createBundle(metadata, keyring, certificate, fingerprint, version, output, runtimeRoot, updater)
            return
        }
        if (args[0] in setOf("prepare-checksums", "check-checksums", "restore-checksums", "complete-checksums")) {
            require(args.size > 1) { "Expected at least one checksum policy checkout." }
            // Roots are handled in argument order, and an exception in one root stops processing
            // of the later roots.
            args.drop(1).map(Path::of).forEach { root -> when (args[0]) {
                "prepare-checksums" -> StigChecksumUpdate.prepare(root)
                "check-checksums" -> {
                    // The returned value is the number of artifacts that received new SHA-256
                    // entries.
                    val added=StigChecksumUpdate.check(root)
                    println("$root: added SHA-256 checksums for $added artifacts; existing pins preserved.")
                }
                "complete-checksums" -> StigChecksumUpdate.complete(root)
                "restore-checksums" -> StigChecksumUpdate.restore(root)
            } }
            return
        }
        // Any other command, or a valid command with no checkout path, fails here.
        require(args.size > 1 && args[0] in setOf("prepare", "check", "complete")) { "Invalid verification maintenance command." }
        args.drop(1).map(Path::of).forEach { root ->
            val policy = root.resolve("gradle/verification-metadata.xml")
            // A checkout without a verification policy is skipped without any message.
            if (!Files.exists(policy)) return@forEach
            val baseline = root.resolve(".gradle/stig/verification-update/before.xml")
            when (args[0]) {
                "complete" -> Files.deleteIfExists(baseline)
                "prepare" -> {
                    // The baseline is written only when absent, so running prepare again keeps the
                    // original pre-update policy rather than a partly updated one.
                    if (!Files.exists(baseline)) StigDependencyVerification.atomicWrite(baseline, Files.readAllBytes(policy))
                    // A binary keyring must be exported to the text form first.
                    require(!Files.exists(root.resolve("gradle/verification-keyring.gpg"))) { "Export the binary keyring in $root to verification-keyring.keys before updating." }
                    StigDependencyVerification.prepare(policy)
                    println("Retained verification baseline: $baseline")
                }
                "check" -> {
                    require(Files.isRegularFile(baseline)) { "Missing pre-update verification baseline: $baseline" }
                    val metadata = Files.readAllBytes(policy)
                    // The new policy is checked against the baseline, and the returned signing-key
                    // trust scopes are printed for review below.
                    val keys = StigDependencyVerification.validate(metadata, Files.readAllBytes(baseline))
                    val unavailable = StigDependencyVerification.missingSigningKeys(metadata)
                    // A refresh that left any signing key undownloaded is treated as incomplete,
                    // even if Gradle generated exclusions for it.
                    require(unavailable.isEmpty()) { "Signing keys could not be downloaded in $root: ${unavailable.joinToString()}. Rerun scripts/update.sh --verification to retry downloads. Generated missing-key exclusions are not a completed verification refresh." }
                    require(Files.isRegularFile(root.resolve("gradle/verification-keyring.keys"))) { "Missing exported public keyring in $root. Run Gradle with --export-keys." }
                    println("Verification policy checked: $root")
                    println("New signing-key trust scopes (${keys.size}):")
                    keys.forEach(::println)
                    println("Review the new fingerprints against publisher information and review new SHA-256 pins and missing-key exceptions.")
                }
            }
        }
    }
}
