/*
 * Patches files in place during a build. Each spec names a target file, a literal or regex find, a
 * replacement that may embed another file's text, and an optional guard regex meaning the patch is
 * already applied. Text is matched with CRLF normalized to LF and written back only when it
 * changed. A required spec fails the build when its file or match is missing; any other spec is
 * counted, and a summary is logged.
 */
package ai.melrora.stig.gradle.tasks

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Mutates source files in place; not safe for Gradle build cache.")
abstract class StigPatchCodeTask : DefaultTask() {

    init {
        patches.convention(emptyList())
        codePresent.convention(true)

        // The task is skipped when codePresent is false, which defaults to true; patches defaults
        // to empty, so get() in run() always has a list.
        onlyIf("code present") { codePresent.get() }
    }

    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Nested
    abstract val patches: ListProperty<StigPatchSpec>

    /**
     * For "a\r\nb\nc" this returns ("a\nb\nc", "\r\n"): a single CRLF anywhere makes CRLF the
     * ending restored on write.
     */
    private fun normalizeLineEndings(text: String): Pair<String, String> {
        val normalized = text.replace("\r\n", "\n")
        val lineEnding = if (text.contains("\r\n")) "\r\n" else "\n"
        return normalized to lineEnding
    }

    /**
     * Without replaceFromFile the replace string is used unchanged; otherwise every {{CONTENT}} in
     * it becomes the file's text, with CRLF made LF and trailing whitespace trimmed.
     */
    private fun resolveReplaceText(spec: StigPatchSpec): String {
        val contentFile = spec.replaceFromFile ?: return spec.replace
        if (!contentFile.exists()) {
            throw GradleException("replaceFromFile target does not exist: ${contentFile.absolutePath}")
        }

        val content = contentFile.readText(Charsets.UTF_8).replace("\r\n", "\n").trimEnd()
        // In regex mode, any $ or backslash in the content is escaped so Regex.replace inserts it
        // literally instead of reading a group reference.
        val insert = if (spec.regex) Regex.escapeReplacement(content) else content
        return spec.replace.replace("{{CONTENT}}", insert)
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigPatchCode: start")
        val startedAt = System.nanoTime()

        val patchSpecs = patches.get()
        if (patchSpecs.isEmpty()) {
            logger.lifecycle("stigPatchCode: no patches configured; skipping.")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigPatchCode: done ({} s)", elapsedMs / 1000.0)
            return
        }

        var applied = 0
        var skipped = 0
        var missing = 0

        for (spec in patchSpecs) {
            val targetFile = spec.file
            // Log and error label: "description (file name)" for a non-blank description, else
            // only the file name.
            val label = spec.description
                ?.takeIf { it.isNotBlank() }
                ?.let { "$it (${targetFile.name})" }
                ?: targetFile.name

            if (!targetFile.exists()) {
                if (spec.required) {
                    throw GradleException("Patch target missing: ${targetFile.absolutePath} ($label)")
                }
                logger.warn("stigPatchCode: target missing; skipping {}", label)
                missing++
                continue
            }

            val rawText = targetFile.readText(Charsets.UTF_8)
            val (text, lineEnding) = normalizeLineEndings(rawText)

            // A non-blank guard is a multiline regex, so ^ and $ match at line boundaries; a match
            // leaves the file untouched.
            val guard = spec.skipIfContains?.trim().orEmpty()
            if (guard.isNotEmpty()) {
                val guardRegex = Regex(guard, setOf(RegexOption.MULTILINE))
                if (guardRegex.containsMatchIn(text)) {
                    logger.lifecycle("stigPatchCode: already applied {}", label)
                    skipped++
                    continue
                }
            }

            val replaceText = resolveReplaceText(spec)
            val updatedText = if (spec.regex) {
                val regex = Regex(spec.find, setOf(RegexOption.MULTILINE))
                // Matches are counted only to detect zero; replace below rewrites every match, as
                // the literal branch replaces every occurrence.
                val matches = regex.findAll(text).count()
                if (matches == 0) {
                    if (spec.required) {
                        throw GradleException("Patch pattern not found in ${targetFile.absolutePath} ($label)")
                    }
                    logger.warn("stigPatchCode: pattern not found; skipping {}", label)
                    skipped++
                    continue
                }
                regex.replace(text, replaceText)
            } else {
                if (!text.contains(spec.find)) {
                    if (spec.required) {
                        throw GradleException("Patch text not found in ${targetFile.absolutePath} ($label)")
                    }
                    logger.warn("stigPatchCode: text not found; skipping {}", label)
                    skipped++
                    continue
                }
                text.replace(spec.find, replaceText)
            }

            // A match whose replacement reproduces the same text counts as skipped, and the file
            // is not rewritten.
            if (updatedText == text) {
                logger.lifecycle("stigPatchCode: no changes for {}", label)
                skipped++
                continue
            }

            // Every LF, including those from the replacement, becomes CRLF, so mixed endings come
            // out as uniform CRLF.
            val finalText = if (lineEnding == "\r\n") updatedText.replace("\n", "\r\n") else updatedText
            targetFile.writeText(finalText, Charsets.UTF_8)
            logger.lifecycle("stigPatchCode: patched {}", label)
            applied++
        }

        // Whole milliseconds divided by 1000.0 give seconds, e.g. 1534 ms is logged as 1.534 s.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigPatchCode: summary applied={}, skipped={}, missing={}", applied, skipped, missing)
        logger.lifecycle("stigPatchCode: done ({} s)", elapsedMs / 1000.0)
    }
}
