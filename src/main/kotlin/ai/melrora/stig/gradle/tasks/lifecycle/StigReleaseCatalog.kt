/*
 * Reads the plugin's Maven metadata over HTTPS or from a local file, keeps its stable release
 * versions, and picks the newest newer release at each update level. `read` checks the scheme and
 * offline mode, reads the bytes up to a size cap and hands them to `parse`. Any failure after
 * those checks is rethrown as an IllegalStateException that names the location. `parse` turns off
 * DTDs and external access, checks the group and artifact ids, and returns distinct stable version
 * strings in document order. `choices` needs no network: it compares that list with the current
 * version.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import java.io.ByteArrayInputStream
import java.net.URI
import javax.xml.parsers.DocumentBuilderFactory
import org.semver4j.Semver
import org.w3c.dom.Element

internal object StigReleaseCatalog {
    const val METADATA_URL =
        "https://plugins.gradle.org/m2/ai/melrora/stig/ai.melrora.stig.gradle.plugin/maven-metadata.xml"
    /**
     * Cap of 2 MiB (2,097,152 bytes) on the metadata body.
     */
    private const val MAX_METADATA_BYTES = 2 * 1024 * 1024

    fun read(location: String, offline: Boolean): List<String> {
        val uri = URI(location)
        // Runs outside the try, so a bad scheme surfaces as IllegalArgumentException without the
        // wrapping below.
        require(uri.scheme in setOf("https", "file")) {
            "STIG release metadata must use HTTPS or a local file: $location"
        }
        // In offline mode only file URIs get through; an HTTPS location fails here before any
        // connection is opened.
        check(!offline || uri.scheme == "file") {
            "Cannot check STIG releases in offline mode. Run stigUpdate without --offline."
        }
        // Everything in this block, including the size `require` and all parse errors, is wrapped
        // with the location and the cause.
        return try {
            val connection = uri.toURL().openConnection()
            connection.connectTimeout = 20000
            connection.readTimeout = 20000
            connection.useCaches = false
            // Reading one byte past the limit reveals oversized metadata.
            val bytes = connection.getInputStream().use { input -> input.readNBytes(MAX_METADATA_BYTES + 1) }
            require(bytes.size <= MAX_METADATA_BYTES) { "STIG release metadata is too large." }
            parse(bytes)
        } catch (failure: Exception) {
            throw IllegalStateException("Cannot read STIG releases from $location: ${failure.message}", failure)
        }
    }

    fun parse(bytes: ByteArray): List<String> {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true)
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        // The values of XMLConstants.ACCESS_EXTERNAL_DTD and ACCESS_EXTERNAL_SCHEMA: the Gradle API
        // jar bundles an older javax.xml.XMLConstants without them, which shadows the JDK's.
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "")
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val root = ByteArrayInputStream(bytes).use { factory.newDocumentBuilder().parse(it).documentElement }
        require(
            root.tagName == "metadata" &&
                root.childText("groupId") == "ai.melrora.stig" &&
                root.childText("artifactId") == "ai.melrora.stig.gradle.plugin",
        ) { "Expected Maven metadata for ai.melrora.stig:ai.melrora.stig.gradle.plugin." }
        // Each `single()` throws when `versioning` or `versions` is missing or repeated among the
        // root's direct children.
        val versions = root.children("versioning").single()
            .children("versions").single()
            .children("version")
            .map { it.textContent.trim() }
            .filter { Semver.parse(it)?.isStable == true }
            .distinct()
        require(versions.isNotEmpty()) { "STIG release metadata contains no stable releases." }
        return versions
    }

    /**
     * Example: current 1.2.3 with releases 1.2.5, 1.3.0, 1.4.1 and 2.0.0 gives Patch 1.2.5, Minor
     * 1.4.1 and Major 2.0.0. A level with no newer release is left out, so the result may be
     * empty.
     */
    fun choices(currentVersion: String, releases: List<String>): List<StigReleaseChoice> {
        val current = requireNotNull(Semver.parse(currentVersion)) {
            "Invalid STIG version '$currentVersion'; expected a semantic version."
        }
        // Unparseable entries are skipped quietly here; only the current version must parse.
        val newer = releases.mapNotNull(Semver::parse).filter { it.isStable && it > current }
        return StigUpdateLevel.entries.mapNotNull { level ->
            newer.filter {
                when (level) {
                    StigUpdateLevel.PATCH -> it.major == current.major && it.minor == current.minor
                    StigUpdateLevel.MINOR -> it.major == current.major && it.minor > current.minor
                    StigUpdateLevel.MAJOR -> it.major > current.major
                }
            }.maxOrNull()?.let { StigReleaseChoice(level, it.version) }
        }
    }

    /**
     * Looks only at direct element children, skipping text and comment nodes, and keeps their
     * document order.
     */
    private fun Element.children(name: String): List<Element> =
        (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }.filter { it.tagName == name }

    private fun Element.childText(name: String): String = children(name).single().textContent.trim()
}
