/*
 * Downloads, verifies and unpacks a pinned native Qodana JVM Community distribution, then records
 * where it landed for the rest of the build. prepare drives the steps: it maps the host to a
 * platform key, rejects macOS and a mismatched CLI version, and reads that key's URL and SHA-256
 * from the pins. It then installs into a directory named by the checksum. The archive is hashed
 * while it downloads, extracted with tar into staging, checked for the expected product code,
 * marked and moved into place atomically. main dispatches either to prepare or to the gate's
 * verify step.
 */
package ai.melrora.stig.gradle.qodana

import com.fasterxml.jackson.databind.ObjectMapper
import org.jetbrains.qodana.Installer
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

object QodanaToolchain {
    /**
     * Platform keys that platform can return; the same strings prefix the url and sha256
     * properties read in prepare.
     */
    val platforms = listOf(
        "linux",
        "linuxARM64",
        "windowsZip",
        "windowsZipARM64",
        "macSit",
        "macSitM1",
    )

    fun platform(
        os: String = System.getProperty("os.name"),
        arch: String = System.getProperty("os.arch"),
    ): String {
        // Architecture is decided first, so an unknown arch fails even on a known OS; os Linux
        // with arch aarch64 gives linuxARM64, and Windows with amd64 gives windowsZip.
        val arm = when (arch.lowercase()) {
            "aarch64", "arm64" -> true
            "x86_64", "amd64" -> false
            else -> error("Unsupported Qodana architecture: $arch")
        }
        return when {
            os.startsWith("Linux", ignoreCase = true) -> if (arm) "linuxARM64" else "linux"
            os.startsWith("Windows", ignoreCase = true) -> if (arm) "windowsZipARM64" else "windowsZip"
            // Names such as Mac OS X match by prefix, while a bare Darwin must match exactly.
            os.startsWith("Mac", ignoreCase = true) || os.equals("Darwin", ignoreCase = true) -> if (arm) "macSitM1" else "macSit"
            else -> error("Unsupported Qodana operating system: $os")
        }
    }

    fun checkCliVersion(expected: String, actual: String = Installer.getLatestVersion()) {
        // The catalog value has no leading v but the reported version does, so expected 1.2.3
        // passes only against v1.2.3.
        require(actual == "v$expected") {
            "Pinned Qodana Gradle plugin installs CLI $actual, not catalog qodana=$expected. Review the updated plugin."
        }
    }

    fun checkNativePlatform(platform: String) {
        require(!platform.startsWith("mac")) {
            buildString {
                append("Pinned native Qodana on macOS is not supported by this launcher: ")
                append("it downloads custom plugins from a moving release feed even for local distributions. ")
                append("Use Linux or Windows.")
            }
        }
    }

    fun scanArguments(ide: Path, hasConfig: Boolean): List<String> =
        buildList {
            add("--ide"); add(ide.toString())
            add("--within-docker"); add("false")
            add("--fail-threshold"); add("0")
            // Without a config file the recommended profile is named explicitly.
            if (!hasConfig) {
                add("--profile-name")
                add("qodana.recommended")
            }
        }

    fun cliPath(ide: Path): Path = ide.resolve("bin/qodana${Installer.getExtension()}")

    internal fun prepare(
        installationRoot: Path,
        results: Path,
        pins: QodanaPins = QodanaPins.load(),
    ): Path {
        QodanaGate.prepare(results)
        checkCliVersion(pins.cliVersion)
        val platform = platform()
        checkNativePlatform(platform)
        val url = requireNotNull(pins.distributions.getProperty("$platform.url"))
        val checksum = requireNotNull(pins.distributions.getProperty("$platform.sha256"))
        // Only 64 lowercase hex characters pass, and the value becomes a directory name below, so
        // it stays a single path segment.
        require(checksum.matches(Regex("[0-9a-f]{64}"))) { "Invalid Qodana SHA-256 for $platform" }

        // Keying by checksum means a changed pin installs beside earlier ones, and an existing
        // directory is reused without downloading.
        val install = installationRoot.resolve("native/$checksum")
        val marker = install.resolve(".stig-verified-sha256")
        if (!Files.exists(install)) {
            Files.createDirectories(install.parent)
            // Staging sits beside the target so the later ATOMIC_MOVE stays on one file system.
            val temporary = Files.createTempDirectory(install.parent, ".install-")
            try {
                val archive = temporary.resolve(URI(url).path.substringAfterLast('/'))
                download(url, archive, checksum)
                val unpacked = Files.createDirectory(temporary.resolve("distribution"))
                val extract = ProcessBuilder(buildList {
                    add("tar")
                    add("-xf"); add(archive.toString())
                    add("-C"); add(unpacked.toString())
                    // Linux archives are flattened one level because distributionHome uses the
                    // Linux root itself as home; other platforms keep their top directory and are
                    // searched for it.
                    if (platform.startsWith("linux")) {
                        add("--strip-components")
                        add("1")
                    }
                }).redirectErrorStream(true).start()
                // Output is drained before waitFor so a full pipe cannot stall tar.
                extract.inputStream.bufferedReader().useLines { lines -> lines.forEach(::println) }
                check(extract.waitFor() == 0) { "Cannot extract pinned Qodana distribution: $archive" }
                // Validates the product before marking or moving, so a wrong archive never reaches
                // the install path.
                distributionHome(unpacked, platform)
                Files.writeString(unpacked.resolve(".stig-verified-sha256"), checksum)
                Files.move(unpacked, install, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // Runs on success too: after the move only the archive and the empty staging
                // directory remain to delete.
                check(temporary.toFile().deleteRecursively()) {
                    "Cannot clean Qodana installation staging: $temporary"
                }
            }
        }
        // The marker is written in staging before the move, so an install directory without a
        // matching marker was not produced by the block above.
        require(Files.isRegularFile(marker) && Files.readString(marker) == checksum) {
            "Incomplete Qodana installation: $install. Run the owning Gradle clean task and retry."
        }
        val ide = distributionHome(install, platform)
        Files.writeString(installationRoot.resolve("analyzer-path.txt"), ide.toString())
        Files.writeString(installationRoot.resolve("cli-path.txt"), cliPath(ide).toString())
        // Passes true, so the written arguments never include the recommended profile.
        Files.writeString(installationRoot.resolve("scan-arguments.txt"), scanArguments(ide, true).joinToString("\n"))
        println("Qodana native Community analyzer ${pins.analyzerVersion}; CLI ${pins.cliVersion}; no Docker.")
        return ide
    }

    private fun distributionHome(root: Path, platform: String): Path {
        // Linux uses the root as is; macOS takes Contents of the only .app entry and other
        // platforms the only subdirectory, and single throws when there are none or several.
        val home = when {
            platform.startsWith("linux") -> root
            platform.startsWith("mac") -> Files.list(root).use { entries ->
                entries.filter { it.fileName.toString().endsWith(".app") }.toList().single()
            }.resolve("Contents")
            else -> Files.list(root).use { entries ->
                entries.filter { Files.isDirectory(it) }.toList().single()
            }
        }
        val info = if (platform.startsWith("mac")) home.resolve("Resources/product-info.json")
        else home.resolve("product-info.json")
        val json = ObjectMapper().readTree(info.toFile())
        val flavour = info.resolveSibling("dist.flavour.txt")
        // Accepts productCode QDJVMC in product-info.json or the same code in dist.flavour.txt
        // beside it.
        require(json.path("productCode").asText() == "QDJVMC" ||
            Files.isRegularFile(flavour) && Files.readString(flavour).trim() == "QDJVMC") {
            "Pinned distribution is not Qodana JVM Community: $info"
        }
        return home
    }

    fun download(url: String, destination: Path, expectedSha256: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        println("Downloading pinned Qodana distribution: $url")
        connection(url).getInputStream().use { input ->
            Files.newOutputStream(destination).use { output ->
                val buffer = ByteArray(1024 * 1024)
                var total = 0L
                // Progress prints each time another 64 MiB has arrived: at 64 MiB it prints 64,
                // then waits for 128.
                var nextProgress = 64L * 1024 * 1024
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    total += count
                    if (total >= nextProgress) {
                        println("Qodana download: ${total / (1024 * 1024)} MiB")
                        nextProgress += 64L * 1024 * 1024
                    }
                }
            }
        }
        // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned (-1 gives
        // ff), matching the format prepare requires.
        val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        require(actual == expectedSha256) {
            "Qodana SHA-256 mismatch: expected $expectedSha256, got $actual ($url)"
        }
    }

    fun readUrl(url: String): String = connection(url).getInputStream().bufferedReader().use { it.readText() }

    /**
     * Connecting may wait up to 30 s and each read up to 120 s.
     */
    private fun connection(url: String) = URI(url).toURL().openConnection().apply {
        connectTimeout = 30_000
        readTimeout = 120_000
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // prepare takes the installation root and results directory; verify takes only the results
        // directory.
        when (args.firstOrNull()) {
            "prepare" -> prepare(Path.of(args[1]), Path.of(args[2]))
            "verify" -> QodanaGate.verify(Path.of(args[1]))
            else -> error("Expected prepare <installation-root> <results> or verify <results>")
        }
    }
}
