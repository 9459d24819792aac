package ai.melrora.stig.gradle.codex

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.gradle.api.GradleException

/**
 * The managed Codex CLI: the package pinned in [CodexPins] for this machine's target, downloaded once into the cache,
 * checked against its pinned SHA-256 and unpacked there.
 */
internal object CodexToolchain {
    /**
     * The six release targets; [CodexPins] must hold a checksum for each.
     */
    val targets: List<String> = listOf(
        "x86_64-unknown-linux-musl",
        "aarch64-unknown-linux-musl",
        "x86_64-apple-darwin",
        "aarch64-apple-darwin",
        "x86_64-pc-windows-msvc",
        "aarch64-pc-windows-msvc",
    )

    fun target(
        os: String = System.getProperty("os.name"),
        arch: String = System.getProperty("os.arch"),
    ): String {
        val cpu = when (arch.lowercase()) {
            "aarch64", "arm64" -> "aarch64"
            "x86_64", "amd64" -> "x86_64"
            else -> throw GradleException("Unsupported Codex architecture: $arch")
        }
        return when {
            os.startsWith("Linux", ignoreCase = true) -> "$cpu-unknown-linux-musl"
            os.startsWith("Mac", ignoreCase = true) || os.equals("Darwin", ignoreCase = true) -> "$cpu-apple-darwin"
            os.startsWith("Windows", ignoreCase = true) -> "$cpu-pc-windows-msvc"
            else -> throw GradleException("Unsupported Codex operating system: $os")
        }
    }

    /**
     * Returns the managed Codex executable under [cacheDirectory], downloading and unpacking the pinned package first
     * when the cache has no verified copy. With [offline] only the cache is used.
     */
    fun provision(
        cacheDirectory: Path,
        offline: Boolean,
        pins: CodexPins = CodexPins.load(),
        target: String = target(),
        onProgress: (String) -> Unit = {},
    ): Path {
        val checksum = pins.checksums.getValue(target)
        // The directory is named after the pinned checksum, so a changed pin unpacks afresh and never reuses an older
        // tree.
        val install = cacheDirectory.resolve("${pins.version}/$target/$checksum")
        val marker = install.resolve(VERIFIED_MARKER)
        if (!Files.exists(install)) {
            if (offline) {
                throw GradleException(
                    "Managed Codex ${pins.version} for $target is not in the cache $cacheDirectory and Gradle is " +
                        "offline. Run once without --offline, or pass --codex-executable.",
                )
            }
            Files.createDirectories(install.parent)
            // Staging sits beside the final directory, so the move below stays on one file system.
            val staging = Files.createTempDirectory(install.parent, ".install-")
            try {
                val archive = staging.resolve("codex-package-$target.tar.gz")
                download(pins.url(target), archive, checksum, onProgress)
                val unpacked = Files.createDirectory(staging.resolve("package"))
                val extract = ProcessBuilder("tar", "-xzf", archive.toString(), "-C", unpacked.toString())
                    .redirectErrorStream(true).start()
                val output = extract.inputStream.bufferedReader().use { it.readText() }
                if (extract.waitFor() != 0) {
                    throw GradleException("Cannot extract the pinned Codex package $archive:\n$output")
                }
                entrypoint(unpacked)
                // The marker is written inside the staged tree, so it reaches the final path only with a complete copy.
                Files.writeString(unpacked.resolve(VERIFIED_MARKER), checksum)
                try {
                    Files.move(unpacked, install, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: IOException) {
                    // Another build may have placed the same pinned package first; the marker check below verifies it.
                    if (!Files.exists(install)) throw e
                }
            } finally {
                staging.toFile().deleteRecursively()
            }
        }
        // A directory without the matching marker did not come from the staged move.
        if (!Files.isRegularFile(marker) || Files.readString(marker) != checksum) {
            throw GradleException("Incomplete managed Codex installation: $install. Delete it and retry.")
        }
        return entrypoint(install)
    }

    /**
     * The executable that the package's `codex-package.json` names, which must lie inside the package.
     */
    private fun entrypoint(root: Path): Path {
        val manifest = root.resolve("codex-package.json")
        if (!Files.isRegularFile(manifest)) throw GradleException("The Codex package has no codex-package.json: $root")
        val name = ObjectMapper().readTree(manifest.toFile()).path("entrypoint").asText()
        val executable = root.resolve(name).normalize()
        if (name.isBlank() || !executable.startsWith(root) || !Files.isRegularFile(executable)) {
            throw GradleException("The Codex package names no executable entrypoint inside it: $manifest")
        }
        return executable
    }

    private fun download(url: String, destination: Path, expectedSha256: String, onProgress: (String) -> Unit) {
        onProgress("Downloading pinned Codex: $url")
        val digest = MessageDigest.getInstance("SHA-256")
        URI(url).toURL().openConnection().apply {
            connectTimeout = 30_000
            readTimeout = 120_000
        }.getInputStream().use { input ->
            Files.newOutputStream(destination).use { output ->
                val buffer = ByteArray(1 shl 20)
                var total = 0L
                var nextProgress = 32L shl 20
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    total += count
                    if (total >= nextProgress) {
                        onProgress("Codex download: ${total shr 20} MiB")
                        nextProgress += 32L shl 20
                    }
                }
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != expectedSha256) {
            throw GradleException("Codex SHA-256 mismatch: expected $expectedSha256, got $actual ($url)")
        }
    }

    private const val VERIFIED_MARKER = ".stig-verified-sha256"
}
