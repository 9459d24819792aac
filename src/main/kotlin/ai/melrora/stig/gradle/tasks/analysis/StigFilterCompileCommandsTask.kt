/*
 * Narrows a compile-commands JSON database to the entries whose source file was selected. Selected
 * compilation-unit lines are merged with appended paths and split into absolute and relative
 * forms, and each entry's file is resolved and matched against them. Kept entries are written back
 * as pretty-printed JSON, and their distinct, sorted paths as a text list.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.tasks.support.CompileCommandEntry

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File

import kotlin.text.Charsets

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class StigFilterCompileCommandsTask : DefaultTask() {
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val inputCompileCommandsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val selectedCompilationUnitsFile: RegularFileProperty

    @get:Input
    abstract val appendFiles: ListProperty<String>

    @get:OutputFile
    abstract val outputCompileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val outputCompilationUnitsFile: RegularFileProperty

    init {
        // Defaults to no appended files, so callers may leave the property unset.
        appendFiles.convention(emptyList())
    }

    @TaskAction
    fun run() {
        logger.lifecycle("$name: start")
        val mapper = jacksonObjectMapper()
        val entries =
            mapper.readValue(
                inputCompileCommandsFile.get().asFile,
                object : TypeReference<List<CompileCommandEntry>>() {},
            )
        // The selection file holds one path per line; surrounding whitespace and blank lines are
        // dropped, and duplicates collapse in the set.
        val selectedPaths =
            selectedCompilationUnitsFile.get()
                .asFile
                .readLines(Charsets.UTF_8)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toMutableSet()
        val extraFiles =
            appendFiles.get()
                .filter { it.isNotBlank() }
                .map { it.trim() }
        // Captured before merging, so the log reports selected units separately from appended
        // ones, even where the two overlap.
        val selectedCount = selectedPaths.size
        selectedPaths.addAll(extraFiles)
        val selectedAbsolute = linkedSetOf<String>()
        val selectedRelative = linkedSetOf<String>()
        for (path in selectedPaths) {
            val f = File(path)
            // Absolute selections are stored in both absolute and canonical forms, so symlinked or
            // dot-segment paths still match; relative ones get forward slashes for suffix
            // matching.
            if (f.isAbsolute) {
                selectedAbsolute += f.absolutePath
                selectedAbsolute += f.canonicalPath
            } else {
                selectedRelative += path.replace('\\', '/')
            }
        }
        // Matches an entry by absolute/canonical path, or by a selected relative path as its suffix.
        fun isSelected(filePath: String, dir: String): Boolean {
            // A relative entry file is resolved against its directory; with no directory it stays
            // relative, and its canonical path then depends on the JVM working directory.
            val absPath =
                if (File(filePath).isAbsolute) {
                    filePath
                } else if (dir.isNotBlank()) {
                    File(dir, filePath).absolutePath
                } else {
                    filePath
                }
            val canonPath = File(absPath).canonicalPath
            if (absPath in selectedAbsolute || filePath in selectedAbsolute || canonPath in selectedAbsolute) return true
            val normalizedAbs = absPath.replace('\\', '/')
            val normalizedCanon = canonPath.replace('\\', '/')
            // The leading slash makes the suffix match whole segments: a selected src/a.c matches
            // /w/src/a.c but not /w/xsrc/a.c.
            return selectedRelative.any { rel ->
                normalizedAbs.endsWith("/$rel") || normalizedCanon.endsWith("/$rel")
            }
        }
        val kept =
            entries.filter { entry ->
                val filePath = entry.file?.trim().orEmpty()
                // Entries with a missing or blank file field are never kept.
                if (filePath.isBlank()) return@filter false
                isSelected(filePath, entry.directory?.trim().orEmpty())
            }
        val outFile = outputCompileCommandsFile.get().asFile
        outFile.parentFile?.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, kept)
        val unitsFile = outputCompilationUnitsFile.get().asFile
        unitsFile.parentFile?.mkdirs()
        // Paths are written as they appear in the entries, not resolved, and are deduplicated
        // because one file can have several entries.
        val keptPaths =
            kept.mapNotNull { entry -> entry.file?.trim()?.takeIf { it.isNotBlank() } }
                .distinct()
                .sorted()
        // The text always ends with a newline, so an empty result yields a single blank line.
        unitsFile.writeText(keptPaths.joinToString("\n") + "\n")
        logger.lifecycle(
            "$name: kept {} of {} entries ({} selected CUs, {} appended files)",
            kept.size,
            entries.size,
            selectedCount,
            extraFiles.size,
        )
    }
}
