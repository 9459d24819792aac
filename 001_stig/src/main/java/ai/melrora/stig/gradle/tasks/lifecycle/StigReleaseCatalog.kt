/*
 * Fetches the plugin's Maven metadata from an HTTPS URL or a local file, turns it into a list of
 * stable semantic versions, and picks at most one newest release for each update level above the
 * current version. read checks the scheme and offline mode, reads a bounded number of bytes and
 * passes them to parse. The list parse returns is what choices consumes. Failures after the scheme
 * and offline checks are rethrown as IllegalStateException naming the location.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import java.io.ByteArrayInputStream
import java.net.URI
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.semver4j.Semver
import org.w3c.dom.Element

object StigReleaseCatalog {
    const val METADATA_URL = "https://plugins.gradle.org/m2/ai/melrora/stig/ai.melrora.stig.gradle.plugin/maven-metadata.xml"
    /**
     * Reading one byte past this limit lets read tell a document exactly at the limit from an
     * oversized one.
     */
    private const val MAX_METADATA_BYTES = 2 * 1024 * 1024

    fun read(location: String, offline: Boolean): List<String> {
        val uri = URI(location)
        require(uri.scheme in setOf("https", "file")) {
            "STIG release metadata must use HTTPS or a local file: $location"
        }
        // In offline mode only file URIs pass, so an https location fails here before any
        // connection is opened.
        check(!offline || uri.scheme == "file") {
            "Cannot check STIG releases in offline mode. Run stigUpdate without --offline."
        }
        return try {
            val connection = uri.toURL().openConnection().apply {
                connectTimeout = 20_000
                readTimeout = 20_000
                useCaches = false
            }
            // readNBytes stops at limit plus one, so an oversized body is detected without
            // buffering all of it: a 3 MiB body yields 2097153 bytes and fails the next check.
            val bytes = connection.getInputStream().use { it.readNBytes(MAX_METADATA_BYTES + 1) }
            require(bytes.size <= MAX_METADATA_BYTES) { "STIG release metadata is too large." }
            parse(bytes)
        } catch (failure: Exception) {
            // The size check and every parse or validation error land here, so callers see a
            // single exception type with the location attached.
            throw IllegalStateException("Cannot read STIG releases from $location: ${failure.message}", failure)
        }
    }

    fun parse(bytes: ByteArray): List<String> {
        val factory = DocumentBuilderFactory.newInstance().apply {
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            // Together with the lines below, this rejects any DOCTYPE and disables external DTD
            // and schema access, so metadata containing a DOCTYPE fails to parse.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
            setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val root = ByteArrayInputStream(bytes).use { factory.newDocumentBuilder().parse(it).documentElement }
        // childText uses single(), so a missing or repeated groupId or artifactId throws from
        // single() instead of producing this message.
        require(root.tagName == "metadata" &&
            root.childText("groupId") == "ai.melrora.stig" &&
            root.childText("artifactId") == "ai.melrora.stig.gradle.plugin") {
            "Expected Maven metadata for ai.melrora.stig:ai.melrora.stig.gradle.plugin."
        }
        // Exactly one versioning and one versions element are required. Entries that are not valid
        // semver, or are pre-releases, are dropped, and distinct keeps the first occurrence in
        // document order.
        val versions = root.children("versioning").single()
            .children("versions").single()
            .children("version")
            .map { it.textContent.trim() }
            .filter { Semver.parse(it)?.isStable == true }
            .distinct()
        require(versions.isNotEmpty()) { "STIG release metadata contains no stable releases." }
        return versions
    }

    fun choices(currentVersion: String, releases: List<String>): List<StigReleaseChoice> {
        val current = Semver.parse(currentVersion)
            ?: throw IllegalArgumentException("Invalid STIG version '$currentVersion'; expected a semantic version.")
        // Unparsable releases are skipped silently, and only stable releases strictly greater than
        // the current version remain.
        val newer = releases.mapNotNull(Semver::parse).filter { it.isStable && it > current }
        // For current 1.2.3 and releases 1.2.5, 1.3.0, 1.4.1, 2.0.0 and 2.1.0-rc.1, the result is
        // PATCH 1.2.5, MINOR 1.4.1 and MAJOR 2.0.0. Levels without a candidate are omitted, and
        // the order follows the declaration order of StigUpdateLevel.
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
     * Only direct element children are returned, not deeper descendants.
     */
    private fun Element.children(name: String): List<Element> = (0 until childNodes.length)
        .mapNotNull { childNodes.item(it) as? Element }
        .filter { it.tagName == name }

    private fun Element.childText(name: String): String = children(name).single().textContent.trim()
}
