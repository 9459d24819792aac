package ai.melrora.stig.gradle.tasks.docs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import org.gradle.api.GradleException

/**
 * A version the HTML is published as. Its [value] names a folder under `versions/`, so it is a plain name of
 * letters, digits, '.', '_', '+' and '-'; a `-SNAPSHOT` version is replaced by the next publication.
 */
internal data class StigPublicationVersion(val value: String) {
    val isSnapshot: Boolean get() = value.endsWith("-SNAPSHOT")

    /** `SNAPSHOT` or `RELEASE`, as the prepared manifest records it. */
    val mode: String get() = if (isSnapshot) "SNAPSHOT" else "RELEASE"

    companion object {
        private val valid = Regex("[0-9A-Za-z][0-9A-Za-z._+-]*")

        fun parse(raw: String): StigPublicationVersion {
            val value = raw.trim()
            if (!valid.matches(value) || ".." in value) {
                throw GradleException("Invalid publication version '$raw': use letters, digits, '.', '_', '+' and '-'.")
            }
            return StigPublicationVersion(value)
        }
    }
}

/** The folder of the Pages branch that this project owns ([path], '/'-separated, never the branch root). */
internal data class StigPagesSubtree(val path: String) {
    /** True for [candidate] itself and every path below it. */
    fun owns(candidate: String): Boolean = candidate == path || candidate.startsWith("$path/")

    companion object {
        fun parse(raw: String): StigPagesSubtree {
            val path = raw.trim().trim('/')
            val segments = path.split('/')
            if (path.isEmpty() || segments.any { it.isEmpty() || it == "." || it == ".." || '\\' in it }) {
                throw GradleException(
                    "pagesSubdir must name a folder inside the Pages branch (for example 'docs/my-project'); got '$raw'.",
                )
            }
            return StigPagesSubtree(path)
        }
    }
}

/** What `stigPreparePublishedHtmlVersions` prepared for one publication (`prepared-versions.json`). */
internal data class StigPreparedVersionsManifest(
    val baseCommit: String,
    val publishedVersion: String,
    val publicationMode: String,
    val retainedReleases: List<String>,
    val removedSnapshots: List<String>,
    val historyOrder: List<String>,
    val prunedSnapshotsInProject: Boolean,
    val prunedAllInProject: Boolean,
    val replacedExistingReleaseInProject: Boolean,
)

/** The version order of a published subtree (`.stig-publish-versions.json`), newest first. */
internal data class StigPublishedVersionsManifest(val versions: List<String>)

/** Reads and writes the JSON files of the HTML publication; a file that does not parse fails naming it. */
internal object StigPublishedHtmlJson {
    private val mapper = jacksonObjectMapper()

    fun readPreparedManifest(file: File): StigPreparedVersionsManifest =
        read(file, "prepared versions manifest") { mapper.readValue(file) }

    fun writePreparedManifest(file: File, manifest: StigPreparedVersionsManifest) = write(file, manifest)

    fun readPublishedManifest(file: File): StigPublishedVersionsManifest =
        read(file, "published version-order manifest") { parsePublishedManifest(file.readText(), file.path) }

    fun parsePublishedManifest(text: String, label: String): StigPublishedVersionsManifest =
        read(null, label) { mapper.readValue(text) }

    fun writePublishedManifest(file: File, manifest: StigPublishedVersionsManifest) = write(file, manifest)

    fun readHtmlOutputManifest(file: File): StigHtmlOutputManifest =
        read(file, "generated HTML output manifest") { mapper.readValue(file) }

    /** The `version` that Dokka's versioning plugin wrote into [file] (`version.json`). */
    fun readDokkaVersion(file: File, label: String): StigPublicationVersion =
        read(file, "$label version.json") { parseDokkaVersion(file.readText(), label) }

    fun parseDokkaVersion(text: String, label: String): StigPublicationVersion {
        val version = read(null, "$label version.json") { mapper.readTree(text).path("version").asText("") }
        return StigPublicationVersion.parse(version.ifBlank { throw GradleException("$label version.json names no version") })
    }

    private fun <T> read(file: File?, label: String, parse: () -> T): T {
        if (file != null && !file.isFile) throw GradleException("Missing $label: ${file.absolutePath}")
        return try {
            parse()
        } catch (error: GradleException) {
            throw error
        } catch (error: Exception) {
            throw GradleException("Invalid $label${file?.let { ": ${it.absolutePath}" }.orEmpty()}: ${error.message}", error)
        }
    }

    private fun write(file: File, value: Any) {
        file.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, value)
    }
}
