package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.writeMarker
import ai.melrora.stig.gradle.tasks.StigPatchSpec
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Not cacheable because it rewrites the target source files in place.
 */
@DisableCachingByDefault(because = "Mutates source files in place; not safe for Gradle build cache.")
abstract class StigBuildPatchCodeTask : DefaultTask() {
    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Nested
    abstract val patches: ListProperty<StigPatchSpec>

    @get:OutputFile
    abstract val markerFile: RegularFileProperty

    init {
        patches.convention(emptyList())
        codePresent.convention(true)

        // When codePresent is false the whole action is skipped and no marker file is written.
        onlyIf("code present") { codePresent.get() }
    }

    /**
     * Finds and regexes always see LF-only text. A file with any CRLF counts as CRLF throughout:
     * "a\r\nb\n" becomes "a\nb\n" and is written back as "a\r\nb\r\n".
     */
    private fun normalizeLineEndings(text: String): Pair<String, String> {
        val normalized = text.replace("\r\n", "\n")
        val lineEnding = if (text.contains("\r\n")) "\r\n" else "\n"
        return normalized to lineEnding
    }

    private fun resolveReplaceText(spec: StigPatchSpec): String {
        val contentFile = spec.replaceFromFile ?: return spec.replace
        if (!contentFile.exists()) {
            throw GradleException("replaceFromFile target does not exist: ${contentFile.absolutePath}")
        }
        // Trailing whitespace is trimmed so the file's final newline doesn't add a blank line. The
        // content is used only where replace contains {{CONTENT}}.
        val content = normalizeLineEndings(contentFile.readText(Charsets.UTF_8)).first.trimEnd()
        return spec.replace.replace("{{CONTENT}}", if (spec.regex) Regex.escapeReplacement(content) else content)
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigPatchCode: start")
        val startedAt = System.nanoTime()

        val patchSpecs = patches.get()
        if (patchSpecs.isEmpty()) {
            logger.lifecycle("stigPatchCode: no patches configured; skipping.")
            // The marker is still written with zero counts, so the declared output exists.
            writeMarker(
                markerFile,
                "applied" to 0,
                "skipped" to 0,
                "missing" to 0,
            )
            val durationMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigPatchCode: done ({} s)", durationMs / 1000.0)
            return
        }

        var applied = 0
        var skipped = 0
        var missing = 0

        patchSpecs.forEach { spec ->
            val targetFile = spec.file
            val label = spec.description?.takeIf { it.isNotBlank() }?.let { "$it (${targetFile.name})" }
                ?: targetFile.name

            // A missing required target fails the task, but files patched by earlier specs are
            // already written.
            if (!targetFile.exists()) {
                if (spec.required) {
                    throw GradleException("Patch target missing: ${targetFile.absolutePath} ($label)")
                }
                logger.warn("stigPatchCode: target missing; skipping {}", label)
                missing += 1
                return@forEach
            }

            val raw = targetFile.readText(Charsets.UTF_8)
            val (text, lineEnding) = normalizeLineEndings(raw)

            // The guard is always a regex, even when spec.regex is false. A blank guard turns it
            // off. It keeps repeat runs from patching the same file twice.
            val skipIfContains = spec.skipIfContains?.trim().orEmpty()
            if (skipIfContains.isNotEmpty()) {
                val guardRegex = Regex(skipIfContains, RegexOption.MULTILINE)
                if (guardRegex.containsMatchIn(text)) {
                    logger.lifecycle("stigPatchCode: already applied {}", label)
                    skipped += 1
                    return@forEach
                }
            }

            val replacement = resolveReplaceText(spec)
            val updated = if (spec.regex) {
                val regex = Regex(spec.find, RegexOption.MULTILINE)
                // The count only tells "no match" apart from "some match"; every match is
                // replaced.
                val matchCount = regex.findAll(text).count()
                if (matchCount == 0) {
                    if (spec.required) {
                        throw GradleException("Patch pattern not found in ${targetFile.absolutePath} ($label)")
                    }
                    logger.warn("stigPatchCode: pattern not found; skipping {}", label)
                    skipped += 1
                    return@forEach
                }
                // In regex mode, $ and \ in the replacement are read as group references and
                // escapes.
                regex.replace(text, replacement)
            } else {
                if (!text.contains(spec.find)) {
                    if (spec.required) {
                        throw GradleException("Patch text not found in ${targetFile.absolutePath} ($label)")
                    }
                    logger.warn("stigPatchCode: text not found; skipping {}", label)
                    skipped += 1
                    return@forEach
                }
                text.replace(spec.find, replacement)
            }

            // A replacement that leaves the text unchanged counts as skipped, and the file is not
            // rewritten.
            if (updated == text) {
                logger.lifecycle("stigPatchCode: no changes for {}", label)
                skipped += 1
                return@forEach
            }

            // Restore the file's original line endings before writing.
            val output = if (lineEnding == "\r\n") {
                updated.replace("\n", "\r\n")
            } else {
                updated
            }
            targetFile.writeText(output, Charsets.UTF_8)
            logger.lifecycle("stigPatchCode: patched {}", label)
            applied += 1
        }

        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle(
            "stigPatchCode: summary applied={}, skipped={}, missing={}",
            applied,
            skipped,
            missing,
        )
        writeMarker(
            markerFile,
            "applied" to applied,
            "skipped" to skipped,
            "missing" to missing,
        )
        logger.lifecycle("stigPatchCode: done ({} s)", durationMs / 1000.0)
    }
}
