/*
 * Fetches a signed verification bundle for one release, or reuses the cached copy, and checks its
 * signature against a supplied key and fingerprint. Only after that check does it parse the bundle
 * and, when asked, install the dependency-verification policy and the update runtime into the
 * project. It ends by returning a SHA-256 digest of the project's verification files as they are
 * on disk. Downloads go through a size-capped, redirect-checked helper that stores each file with
 * an atomic write.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.verification.StigDependencyVerification
import ai.melrora.stig.gradle.verification.StigSignatureVerification
import ai.melrora.stig.gradle.verification.StigUpdateRuntime

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

internal object StigUpdateVerification {
    const val REPOSITORY_URL = "https://plugins.gradle.org/m2/ai/melrora/stig-gradle-plugin/"

    fun prepare(root: Path, version: String, repositoryUrl: String, publicKey: ByteArray, fingerprint: String, offline: Boolean, installRuntime: Boolean = false, installPolicy: Boolean = true): String {
        // Only plain three-number versions pass, so 1.4.0 is accepted and 1.4.0-rc1 is rejected.
        require(version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+"))) { "Expected an exact stable STIG release." }
        // The directory is per version, so a later offline run can find files from an earlier
        // download.
        val directory = root.resolve(".gradle/stig/verification/$version").also(Files::createDirectories)
        val name = "stig-gradle-plugin-$version-verification.zip"
        val bundle = directory.resolve(name)
        val signature = directory.resolve("$name.asc")
        // This forces exactly one trailing slash, so resolve appends the version path instead of
        // replacing the last segment.
        val base = URI(repositoryUrl.trimEnd('/') + "/")
        require(base.scheme in setOf("https", "file") && base.rawQuery == null && base.rawFragment == null) { "STIG verification bundles require an HTTPS repository or an explicit local fixture repository." }
        // Online runs always download again, overwriting the cache, and file repositories are read
        // even when offline.
        if (!offline || base.scheme == "file") {
            // The caps are 64 MiB for the bundle and 1 MiB for the signature.
            download(base.resolve("$version/$name"), bundle, 64 * 1024 * 1024)
            download(base.resolve("$version/$name.asc"), signature, 1024 * 1024)
        } else check(Files.isRegularFile(bundle) && Files.isRegularFile(signature)) { "STIG $version has no cached verification bundle and signature. Resume stigUpdate without --offline." }
        val certificate = directory.resolve("trusted-release-key.asc")
        // The key is written to a file because the verifier takes files.
        StigDependencyVerification.atomicWrite(certificate, publicKey)
        // The signature is checked before the bundle is parsed or anything is installed.
        StigSignatureVerification.verify(certificate.toFile(), fingerprint, directory.resolve("signature-check").toFile(), mapOf(bundle.toString() to signature.toString()))
        val authenticated = StigDependencyVerification.readBundle(bundle, version)
        // The runtime is validated before either install step runs.
        if (installRuntime) StigUpdateRuntime.validate(authenticated.runtime)
        if (installPolicy) StigDependencyVerification.install(root, authenticated)
        if (installRuntime) StigUpdateRuntime.install(root, authenticated.runtime)
        return policyDigest(root)
    }

    /**
     * Each file adds its name, a zero byte, its contents and another zero byte, so a missing file
     * hashes the same as an empty one.
     */
    fun policyDigest(root: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        listOf("verification-metadata.xml", "verification-keyring.keys").forEach { name ->
            digest.update(name.toByteArray()); digest.update(0)
            root.resolve("gradle/$name").takeIf(Files::exists)?.let { digest.update(Files.readAllBytes(it)) }
            digest.update(0)
        }
        // The result is lowercase hex, 64 characters long.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun download(location: URI, output: Path, limit: Int, redirects: Int = 0) {
        // Recursion counts the hops, so a sixth redirect is rejected.
        require(redirects <= 5) { "Too many redirects while reading $location" }
        require(location.scheme in setOf("https", "file")) { "Refusing an insecure verification download: $location" }
        val connection = location.toURL().openConnection().apply { connectTimeout = 20_000; readTimeout = 20_000; useCaches = false }
        if (connection is java.net.HttpURLConnection) {
            // Redirects are followed by hand so that every hop's scheme can be checked.
            connection.instanceFollowRedirects = false
            val status = connection.responseCode
            if (status in setOf(301, 302, 303, 307, 308)) {
                // A relative Location is resolved against the current URL, and a missing header
                // throws.
                val target = location.resolve(requireNotNull(connection.getHeaderField("Location")))
                connection.disconnect()
                require(target.scheme == "https") { "Refusing verification repository redirect to $target" }
                download(target, output, limit, redirects + 1)
                return
            }
            if (status != 200) {
                connection.disconnect()
                throw IllegalStateException("Cannot download the signed STIG verification bundle ($status): $location. The version pin was not advanced.")
            }
        }
        try {
            // Reading limit + 1 bytes shows oversize: with a 1 MiB limit, 1 MiB + 1 bytes fails,
            // and so does an empty body.
            connection.getInputStream().use { val bytes = it.readNBytes(limit + 1); require(bytes.isNotEmpty() && bytes.size <= limit) { "Invalid verification download size: $location" }; StigDependencyVerification.atomicWrite(output, bytes) }
        } finally { (connection as? java.net.HttpURLConnection)?.disconnect() }
    }
}
