/*
 * Turns an element's Kotlin sources that sit under a viewpoint folder into one Markdown page per
 * file. generate first finds the source root and deletes the old .md files from the output
 * directory. It then walks the sources and mirrors each file's relative path under the output
 * directory. Each page gets a package heading, a file heading and, if enabled, the source in a
 * fenced block.
 */
package ai.melrora.stig.engine.commands.generatedocs

import ai.melrora.stig.metamodels.highway.Viewpoint
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.relativeTo

object GenerateDocsCommand {
    private val log = KotlinLogging.logger {}
    /**
     * Multiline mode lets ^ match at each line start, so this finds the first package declaration;
     * group 1 is the dotted name.
     */
    private val packageRegex = Regex("""(?m)^\s*package\s+([A-Za-z0-9_.]+)""")
    private val viewpointNames = Viewpoint.entries.map { it.folderName }.toSet()

    fun generate(request: GenerateDocsRequest): GenerateDocsResult {
        Files.createDirectories(request.outputDir)
        val sourceRoot = resolveSourceRoot(request.elementDir)
        // When this returns early, the output directory exists but its old .md files are left in
        // place.
        if (sourceRoot == null) {
            log.info { "GenerateDocs found no viewpoints under ${request.elementDir.toAbsolutePath().normalize()}" }
            return GenerateDocsResult(emptyList())
        }
        // Clear Markdown files already present in the output directory
        Files.walk(request.outputDir).use { paths ->
            paths.filter { Files.isRegularFile(it) && it.extension == "md" }.forEach { Files.deleteIfExists(it) }
        }
        // Trimming and lowercasing let " Design " match the folder "design". An empty set left
        // after blanks drop out selects every viewpoint.
        val requestedViewpoints = request.viewpoints
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
            .toSet()

        val generatedFiles = mutableListOf<java.nio.file.Path>()
        Files.walk(sourceRoot).use { paths ->
            paths.filter { it.extension == "kt" && !Files.isDirectory(it) }.forEach { ktFile ->
                val rel = ktFile.relativeTo(sourceRoot)
                val segments = rel.map { it.toString() }
                // The first segment that names a viewpoint folder picks the viewpoint, so
                // "pump/design/Valve.kt" gives "design". Files with no such segment are skipped.
                val viewpoint = segments.firstOrNull { it in viewpointNames } ?: return@forEach
                if (requestedViewpoints.isNotEmpty() && viewpoint !in requestedViewpoints) {
                    return@forEach
                }

                val sourceText = Files.readString(ktFile).trimEnd()
                // Without a package line, the folder path joined with dots is used instead.
                val packageName = packageRegex.find(sourceText)?.groupValues?.get(1)
                    ?: rel.parent?.joinToString(".") { it.toString() }
                    ?: ""

                // For example, "pump/design/Valve.kt" is written as "pump/design/Valve.md" under
                // the output directory.
                val outFile = request.outputDir
                    .resolve(rel.parent ?: java.nio.file.Path.of(""))
                    .resolve("${ktFile.nameWithoutExtension}.md")
                Files.createDirectories(outFile.parent)

                val doc = buildString {
                    appendLine("# Package $packageName")
                    appendLine()
                    appendLine("## ${ktFile.name}")
                    if (request.enableListings) {
                        appendLine()
                        appendLine("```kotlin")
                        appendLine(sourceText)
                        appendLine("```")
                    }
                }
                Files.writeString(outFile, doc)
                generatedFiles.add(outFile)
            }
        }

        // If the walk throws, nothing has been logged yet.
        generatedFiles.forEach { file ->
            log.info { "GenerateDocs wrote ${file.toAbsolutePath().normalize()}" }
        }
        return GenerateDocsResult(generatedFiles)
    }

    /**
     * Only existence is checked, and the stig layout wins when both roots exist.
     */
    private fun resolveSourceRoot(elementDir: java.nio.file.Path): java.nio.file.Path? {
        val stigRoot = elementDir.resolve("stig/src/main/kotlin")
        if (Files.exists(stigRoot)) {
            return stigRoot
        }
        val directRoot = elementDir.resolve("src/main/kotlin")
        return if (Files.exists(directRoot)) directRoot else null
    }

}
