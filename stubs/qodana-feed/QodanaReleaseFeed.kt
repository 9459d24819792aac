/*
 * Stand-in for Qodana's downloads on download.jetbrains.com, which QodanaToolchain and UpdateQodanaPins read: the release
 * feed qodana/feed/qodana-jvm-community.releases.json and, per release, the Qodana JVM Community distribution with its
 * .sha256 file. It lays them out in a folder that GradleServices serves as download.jetbrains.com (HTTPS on 127.0.0.1,
 * through its CONNECT proxy, trusted through its truststore). A distribution holds the stand-in CLI (bin/qodana, the
 * script beside this file), the Kotlin linter it hands on to (lib/: detekt-cli, which Maven copies into target/) and
 * product-info.json. Its .tar.gz is the same bytes each time (fixed times and owners, stored deflate blocks), so the
 * plugin's pins (META-INF/ai.melrora.stig/qodana-analyzer.properties) name the one of 2025.1.0; a change to what goes
 * in needs new pins (UpdateQodanaPins against this feed renders them). The feed lists that Linux build under every
 * platform's file name; only Linux runs here.
 * Usage: stubs/qodana-feed/serve <folder> <version>... (publishes, serves, prints the JVM settings that reach it)
 */
package ai.melrora.stig.qodanafeed

import ai.melrora.stig.gradleservices.GradleServices
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.CRC32
import kotlin.io.path.createTempDirectory

object QodanaReleaseFeed {
    const val HOST = "download.jetbrains.com"
    private val cli = File("stubs/qodana-feed/qodana").absoluteFile
    private val linter = File("target/qodana-distribution/detekt-cli-1.23.8-all.jar").absoluteFile

    /** The file name endings of QodanaToolchain's platforms. */
    private val endings = mapOf(
        "linux" to ".tar.gz", "linuxARM64" to "-aarch64.tar.gz", "windowsZip" to ".win.zip",
        "windowsZipARM64" to "-aarch64.win.zip", "macSit" to ".sit", "macSitM1" to "-aarch64.sit",
    )

    /** The settings that reach [services] as download.jetbrains.com; Maven Central, the builds' repository, is reached directly. */
    fun jvmArguments(services: GradleServices) = services.jvmArguments + "-Dhttp.nonProxyHosts=repo.maven.apache.org"

    private fun name(version: String, platform: String) = "qodana-QDJVMC-$version${endings.getValue(platform)}"

    /** Serves [version]'s distribution from [root] and lists every release published there in the feed. */
    fun publish(root: File, version: String) {
        val folder = root.resolve("qodana/$version").apply { mkdirs() }
        val archive = distribution(version)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }
        val linux = folder.resolve(name(version, "linux")).apply { writeBytes(archive) }
        for (platform in endings.keys) {
            val file = folder.resolve(name(version, platform))
            if (file != linux) Files.createLink(file.apply { delete() }.toPath(), linux.toPath())
            File("${file.path}.sha256").writeText("$sha256  ${file.name}\n")
        }
        val releases = root.resolve("qodana").listFiles { it: File -> it.isDirectory && it.name != "feed" }.orEmpty()
            .map { it.name }.sorted().map { v ->
                mapOf(
                    "Type" to "release", "MajorVersion" to v.split('.').take(2).joinToString("."), "Version" to v,
                    "Downloads" to endings.keys.associateWith { platform ->
                        val link = "https://$HOST/qodana/$v/${name(v, platform)}"
                        mapOf("Link" to link, "ChecksumLink" to "$link.sha256")
                    },
                )
            }
        ObjectMapper().writerWithDefaultPrettyPrinter()
            .writeValue(root.resolve("qodana/feed").apply { mkdirs() }.resolve("qodana-jvm-community.releases.json"), mapOf("Releases" to releases))
    }

    private fun distribution(version: String): ByteArray {
        val home = "qodana-QDJVMC-$version"
        val productInfo = """{ "name": "Qodana JVM Community (stand-in)", "version": "$version", "productCode": "QDJVMC" }""" + "\n"
        val tar = ByteArrayOutputStream()
        for ((path, mode, data) in listOf(
            Triple("$home/product-info.json", "644", productInfo.toByteArray()),
            Triple("$home/bin/qodana", "755", cli.readBytes()),
            Triple("$home/lib/${linter.name}", "644", linter.readBytes()),
        )) {
            // a ustar header: name, mode, owner and group 0, size, time 0, checksum, regular file
            val header = ByteArray(512)
            fun field(offset: Int, value: String) = value.toByteArray().copyInto(header, offset)
            field(0, path); field(100, "0000$mode"); field(108, "0000000"); field(116, "0000000")
            field(124, data.size.toString(8).padStart(11, '0')); field(136, "00000000000"); field(148, "        ")
            field(156, "0"); field(257, "ustar"); field(263, "00")
            field(148, header.sumOf { it.toInt() and 0xff }.toString(8).padStart(6, '0') + "\u0000")
            tar.write(header); tar.write(data); tar.write(ByteArray((512 - data.size % 512) % 512))
        }
        tar.write(ByteArray(1024))
        return storedGzip(tar.toByteArray())
    }

    /** gzip of [data] in stored deflate blocks: no time, no name, and the same bytes with any zlib. */
    private fun storedGzip(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(data.size + data.size / 65535 * 5 + 32)
        fun int32(value: Long) = (0 until 4).forEach { out.write((value shr (8 * it)).toInt() and 0xff) }
        out.write(byteArrayOf(0x1f, 0x8b.toByte(), 8, 0, 0, 0, 0, 0, 0, 0xff.toByte()))
        var offset = 0
        do {
            val length = minOf(65535, data.size - offset)
            val last = offset + length == data.size
            out.write(if (last) 1 else 0)
            listOf(length, length.inv()).forEach { out.write(it and 0xff); out.write((it shr 8) and 0xff) }
            out.write(data, offset, length)
            offset += length
        } while (!last)
        int32(CRC32().apply { update(data) }.value)
        int32(data.size.toLong())
        return out.toByteArray()
    }

    /** serve <folder> <version>...: publishes the versions, serves the folder and prints the JVM settings that reach it. */
    @JvmStatic
    fun main(args: Array<String>) {
        val root = File(args[0]).absoluteFile
        args.drop(1).forEach { publish(root, it) }
        GradleServices(root, createTempDirectory("qodana-feed-tls-").toFile(), HOST).use { services ->
            println(jvmArguments(services).joinToString(" "))
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
