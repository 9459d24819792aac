package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.gradle.support.AuthoredDocumentation
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.ProblemSeverity
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

/**
 * Generates Markdown documentation, including the module overview and flow scaffold files.
 */
@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {
    /** Matches the start marker of a STIG-generated section. */
    private val generatedDokkaSectionStartRegex = Regex("(?m)^<!-- STIG: .+ start -->")

    /**
     * Writes or replaces the section between [startMarker] and [endMarker] in `module.md`.
     * The authored intro is synced first; a blank [section] removes an existing marked section,
     * otherwise the section replaces the marked one or is appended when no markers exist yet.
     */
    private fun upsertModuleMarkdownSection(outputRoot: File, startMarker: String, endMarker: String, section: String) {
        outputRoot.mkdirs()
        val moduleName = dokkaBuildProvenanceModuleName.orNull?.trim().orEmpty().ifBlank { "unnamed" }
        val moduleFile = outputRoot.resolve("module.md")
        syncGeneratedModuleMarkdownIntro(moduleFile, moduleName)
        val current = moduleFile.readText()
        val block = if (section.isBlank()) "" else buildString {
            append(startMarker).append('\n')
            append('\n')
            append(section.trimEnd()).append('\n')
            append('\n')
            append(endMarker).append('\n')
        }

        // A blank section with no existing start marker leaves nothing to remove, so the file is
        // not rewritten.
        if (block.isEmpty() && current.contains(startMarker) == false) return

        // Replacement needs both markers. With only one present, the new block is appended after
        // the existing text instead.
        val updated = if (current.contains(startMarker) && current.contains(endMarker)) {
            // Whitespace around the old section is trimmed so exactly one blank line separates the
            // block from the text before and after it.
            val before = current.substringBefore(startMarker).trimEnd()
            val after = current.substringAfter(endMarker).trimStart()
            buildString {
                append(before).append('\n')
                append('\n')
                append(block)
                if (after.isNotBlank()) {
                    append('\n')
                    append(after)
                }
            }
        } else {
            buildString {
                append(current.trimEnd())
                append('\n')
                append('\n')
                append(block)
            }
        }
        moduleFile.writeText(updated)
    }

    /** Keep the authored source-set `module.md` as the complete intro above generated provenance. */
    private fun syncGeneratedModuleMarkdownIntro(moduleFile: File, moduleName: String) {
        val sourceModuleMarkdown = sourceModuleMarkdownFile()?.let { sourceFile ->
            AuthoredDocumentation.relocate(sourceFile.readText(), sourceFile, moduleFile).trimEnd()
        }
        if (sourceModuleMarkdown == null) {
            // Without an authored source, an existing module file is left as it is. Only a missing
            // file gets the default heading.
            if (moduleFile.exists() == false) {
                moduleFile.writeText("# Module $moduleName\n")
            }
            return
        }

        val current = if (moduleFile.isFile) moduleFile.readText() else ""
        // Everything from the first STIG start marker to the end of the file is kept as generated
        // output. Text above that marker is always replaced by the authored source intro.
        val generatedTail = generatedDokkaSectionStartRegex.find(current)
            ?.let { current.substring(it.range.first).trimStart() }
            .orEmpty()
        val updated = buildString {
            append(sourceModuleMarkdown).append('\n')
            if (generatedTail.isNotBlank()) {
                append('\n')
                append(generatedTail.trimEnd()).append('\n')
            }
        }
        // The file is written only when its content changes, so repeated runs leave an unchanged
        // file untouched.
        if (current != updated) {
            moduleFile.parentFile.mkdirs()
            moduleFile.writeText(updated)
        }
    }

    private fun sourceModuleMarkdownFile(): File? =
        dokkaSourceRoots.files
            .asSequence()
            .filter { it.isDirectory }
            .map { it.resolve("jvmMain/kotlin/Module.md") }
            .firstOrNull { it.isFile }

    private fun severitySummaryText(severities: List<ProblemSeverity>): String {
        // An empty list yields the OK icon with "none" rather than an empty string.
        if (severities.isEmpty()) return "${StigIcon.OK.toHtml()} none"
        return ProblemSeverity.entries
            .mapNotNull { severity ->
                val count = severities.count { it == severity }
                // Output follows the declaration order of ProblemSeverity entries and skips
                // severities with a zero count.
                if (count > 0) "${severity.iconHtml()} $count ${severity.name.lowercase()}" else null
            }
            .joinToString(", ")
    }

    private fun ProblemSeverity.iconHtml(): String = StigIcon.forProblemSeverity(this).toHtml()

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time.
     */
    private fun escapeHtmlText(raw: String): String = raw
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    private fun escapeHtmlAttribute(raw: String): String = escapeHtmlText(raw).replace("\"", "&quot;")

    private fun writeFlowScaffolds() {
        val sourceRoots = dokkaSourceRoots.files.filter { it.isDirectory }
        if (sourceRoots.isEmpty()) return

        val selectedViewpoint = analysisViewpoint.orNull?.trim().orEmpty().ifBlank { "design" }
        val componentFlowFileName = "${KotlinNames.toTypeName(elementDir.get().asFile.name)}Flow.md"
        val scaffoldMarker = "This package contains generated flow and complexity views."
        val packageByRelativeDir = linkedMapOf<String, String>()

        sourceRoots.forEach { sourceRoot ->
            sourceRoot.walkTopDown()
                .filter { it.isFile && it.name.endsWith("Flow.md") }
                .filter { it.readText().contains("viewpoint=$selectedViewpoint") }
                .forEach { markdownFile ->
                    val relativeParent = sourceRoot.toPath()
                        .relativize(markdownFile.parentFile.toPath())
                        .toString()
                        .replace('\\', '/')
                    // For example, "com/acme/api" becomes "com.acme.api". A flow file at the
                    // source root gives an empty name, which is replaced by
                    // "generated.<viewpoint>" below.
                    val packageName = relativeParent.replace('/', '.').trim('.')
                    // The same relative directory found under several source roots produces only
                    // one scaffold.
                    packageByRelativeDir.putIfAbsent(relativeParent, packageName)
                }
        }

        var scaffoldCount = 0
        val docsRoot = outputDir.get().asFile
        // Sorting makes creation order, and therefore output, deterministic.
        packageByRelativeDir.toSortedMap().forEach { (relativeParent, rawPackageName) ->
            val packageName = rawPackageName.ifBlank { "generated.$selectedViewpoint" }
            val targetDir = if (relativeParent.isBlank()) docsRoot else docsRoot.resolve(relativeParent)
            val targetFile = targetDir.resolve(componentFlowFileName)
            // An existing scaffold is never overwritten, so edits made to it are kept.
            if (targetFile.exists()) return@forEach

            targetDir.mkdirs()
            targetFile.writeText(
                buildString {
                    append("# Package ").append(packageName).append('\n').append('\n')
                    append(scaffoldMarker).append('\n')
                },
            )
            scaffoldCount++
        }

        if (scaffoldCount > 0) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "prepared {} flow markdown scaffold file(s) for viewpoint={}",
                scaffoldCount,
                selectedViewpoint,
            )
        }
    }
}
