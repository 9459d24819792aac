/*
 * Records which files a Gradle task changed as a JSON manifest and reads that manifest back with
 * checks. write turns absolute paths into slash-separated paths relative to the project directory,
 * rejecting any path outside it. It then passes them through the same validatePaths that read
 * uses. read accepts only schema 1 and a path list that is already sorted and distinct.
 */
package ai.melrora.stig.gradle.support

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.gradle.api.GradleException
import java.io.File
import java.nio.file.Path

internal object GeneratedSourceChangeManifests {
    private val mapper = jacksonObjectMapper()

    fun write(
        file: File,
        taskPath: String,
        projectDirectory: File,
        changedFiles: Collection<Path>,
    ) {
        val root = projectDirectory.toPath().toAbsolutePath().normalize()
        val relative = changedFiles.map { path ->
            val resolved = path.toAbsolutePath().normalize()
            // Path.startsWith compares whole name elements, so /proj-other is not counted as lying
            // under /proj.
            if (!resolved.startsWith(root)) {
                throw GradleException("$taskPath changed a file outside the STIG project directory: $resolved")
            }
            // Separators become '/' so the stored text matches across platforms; for example,
            // src\a\B.kt on Windows is stored as src/a/B.kt.
            root.relativize(resolved).toString().replace(File.separatorChar, '/')
        }
        val validated = validatePaths(relative, taskPath)
        file.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            file,
            GeneratedSourceChangeManifest(
                taskPath = taskPath,
                projectDirectory = root.toString(),
                changedFiles = validated,
            ),
        )
    }

    fun read(file: File): GeneratedSourceChangeManifest {
        val manifest = try {
            mapper.readValue<GeneratedSourceChangeManifest>(file)
        } catch (error: Throwable) {
            throw GradleException("Invalid generated-source change manifest ${file.absolutePath}", error)
        }
        if (manifest.schemaVersion != 1) {
            throw GradleException(
                "Unsupported generated-source change manifest schema " +
                    "${manifest.schemaVersion} in ${file.absolutePath}",
            )
        }
        val validated = validatePaths(manifest.changedFiles, manifest.taskPath)
        // validatePaths trims, swaps backslashes, drops duplicates and sorts, so any difference
        // means the stored list was out of order, duplicated or not yet normalized.
        if (validated != manifest.changedFiles) {
            throw GradleException(
                "Generated-source change manifest paths must be sorted and distinct: ${file.absolutePath}",
            )
        }
        return manifest
    }

    private fun validatePaths(paths: Collection<String>, owner: String): List<String> {
        val validated = paths.map { raw ->
            val normalized = raw.trim().replace('\\', '/')
            val candidate = Path.of(normalized)
            if (
                normalized.isEmpty() ||
                candidate.isAbsolute ||
                candidate.any { it.toString() == "." || it.toString() == ".." }
            ) {
                throw GradleException("$owner produced an unsafe generated-source path: '$raw'")
            }
            normalized
        }
        return validated.distinct().sorted()
    }
}
