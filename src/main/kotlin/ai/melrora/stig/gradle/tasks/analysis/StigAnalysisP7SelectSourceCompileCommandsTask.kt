/*
 * Narrows a JSON compile-command list to the entries whose source path passes include and exclude
 * rules, then writes the kept entries and a sorted, de-duplicated list of their source files. Each
 * entry is tested through several spellings of its path, built by pathVariants. Rules are cleaned
 * by normalizePattern and checked by matchesRule as a regex (with the "regex:" prefix), a glob, or
 * a plain path prefix. An empty selection is reported as a postcondition failure through the
 * problem reporter.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class StigAnalysisP7SelectSourceCompileCommandsTask : DefaultTask(), StigProblemProducerTask {
    init {
        // Unset rule lists read as empty, and an empty include list means every entry with a file
        // is included.
        includePatterns.convention(emptyList())
        excludePatterns.convention(emptyList())
    }

    @get:Input
    abstract val projectPath: Property<String>

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val inputCompileCommandsFile: RegularFileProperty

    @get:Input
    abstract val includePatterns: ListProperty<String>

    @get:Input
    abstract val excludePatterns: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:OutputFile
    abstract val outputCompileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val outputSourceFilesFile: RegularFileProperty

    @get:OutputFile
    abstract override val problemsFile: RegularFileProperty

    @TaskAction
    fun run() {
        val reporter = GradleStigProblemReporter(
            projectPath = projectPath.get(),
            taskName = name,
            logger = logger,
            problemsFile = problemsFile.get().asFile,
            failAt = failAt.orNull,
            stigReporter = getStigReporter(),
        )
        val mapper = jacksonObjectMapper()
        val input = inputCompileCommandsFile.get().asFile
        val entries = mapper.readValue(input, object : TypeReference<List<CompileCommandEntry>>() {})
        val includes = includePatterns.get().mapNotNull(::normalizePattern)
        val excludes = excludePatterns.get().mapNotNull(::normalizePattern)

        // An entry is kept when any variant matches any include rule and no variant matches any
        // exclude rule, so exclusion wins over inclusion.
        val filtered = entries.filter { entry ->
            val file = entry.file?.trim().orEmpty()
            if (file.isBlank()) {
                return@filter false
            }
            // The folder holding the input JSON is the base for relative files only when the entry
            // has no directory of its own.
            val variants = pathVariants(entry, input.parentFile)
            val included = if (includes.isEmpty()) {
                true
            } else {
                includes.any { rule -> variants.any { matchesRule(rule, it) } }
            }
            val excluded = excludes.any { rule -> variants.any { matchesRule(rule, it) } }
            included && !excluded
        }

        // The counts of rules in the details are taken after normalization, so blank patterns are
        // already dropped.
        if (filtered.isEmpty()) {
            reporter.fail(
                PostconditionViolated(
                    message = "Source-code selection produced an empty compile database.",
                    details = "input=${input.absolutePath}, includes=$includes, excludes=$excludes",
                ),
            )
        }

        val output = outputCompileCommandsFile.get().asFile
        output.parentFile.mkdirs()
        // Entries are sorted by file so the output order does not depend on input order; blank
        // files were filtered out above.
        mapper.writerWithDefaultPrettyPrinter().writeValue(output, filtered.sortedBy { it.file })

        val outputSourceFiles = outputSourceFilesFile.get().asFile
        outputSourceFiles.parentFile.mkdirs()
        // A source compiled by several entries appears once; even an empty list still writes a
        // single newline.
        outputSourceFiles.writeText(
            filtered.mapNotNull { it.file?.trim()?.takeIf(String::isNotBlank) }
                .distinct()
                .sorted()
                .joinToString(separator = "\n", postfix = "\n"),
        )

        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "selected {} of {} compile-command entries (includes={}, excludes={})",
            filtered.size,
            entries.size,
            includes.size,
            excludes.size,
        )
    }

    /**
     * Builds the path spellings an entry is matched under, for example file "src/a.c" with
     * directory "/w" gives "src/a.c" and "/w/src/a.c", plus the canonical path if symlinks change
     * it, and "src/a.c" again after an "/execroot/_main/" marker.
     */
    private fun pathVariants(entry: CompileCommandEntry, compileCommandsDir: File?): Set<String> {
        val file = entry.file?.trim().orEmpty()
        val directory = entry.directory?.trim().orEmpty()
        val variants = linkedSetOf<String>()
        fun addVariant(value: String) {
            // Backslashes become slashes and trailing slashes go, so rules and variants compare in
            // one form; the linked set drops repeats and keeps insertion order.
            value.replace('\\', '/').trimEnd('/').takeIf(String::isNotBlank)?.let(variants::add)
        }
        addVariant(file)
        // An absolute file wins, then the entry directory, then the JSON folder, and last the
        // current working directory.
        val absolute = when {
            File(file).isAbsolute -> File(file)
            directory.isNotBlank() -> File(directory, file)
            compileCommandsDir != null -> File(compileCommandsDir, file)
            else -> File(file)
        }
            .toPath()
            .toAbsolutePath()
            .normalize()
            .toFile()
        addVariant(absolute.absolutePath)
        addVariant(absolute.canonicalPath)
        // Also offer the path relative to the "/execroot/_main/" directory, if present.
        val normalizedAbsolute = absolute.absolutePath.replace('\\', '/')
        val index = normalizedAbsolute.indexOf(EXECROOT_MAIN_PREFIX)
        if (index >= 0) {
            addVariant(normalizedAbsolute.substring(index + EXECROOT_MAIN_PREFIX.length))
        }
        return variants
    }

    /**
     * Returns null for blank input so mapNotNull drops it.
     */
    private fun normalizePattern(raw: String): String? {
        val value = raw.trim()
        if (value.isBlank()) {
            return null
        }
        // Regex rules are only trimmed here; a trailing slash is still stripped below, so
        // "regex:foo/" becomes "regex:foo".
        val normalized = if (value.startsWith(REGEX_PREFIX)) {
            REGEX_PREFIX + value.removePrefix(REGEX_PREFIX)
        } else {
            val slashNormalized = value.replace('\\', '/')
            val file = File(slashNormalized)
            // Absolute paths are canonicalized so they line up with the canonical variant;
            // relative rules stay as written.
            if (file.isAbsolute) {
                file.canonicalFile.toPath().toAbsolutePath().normalize().toString()
            } else {
                slashNormalized
            }
        }
        val slashed = if (normalized.startsWith(REGEX_PREFIX)) normalized else normalized.replace('\\', '/')
        return slashed.trimEnd('/').takeIf(String::isNotBlank)
    }

    private fun matchesRule(rule: String, variant: String): Boolean {
        val normalizedVariant = variant.replace('\\', '/').trimEnd('/')
        if (rule.startsWith(REGEX_PREFIX)) {
            // An invalid regex makes the rule match nothing instead of stopping the task; an empty
            // one such as "regex:" matches every path.
            return runCatching {
                Regex(rule.removePrefix(REGEX_PREFIX)).containsMatchIn(normalizedVariant)
            }.getOrDefault(false)
        }
        if (hasGlobSyntax(rule)) {
            return runCatching {
                FileSystems.getDefault()
                    .getPathMatcher("glob:$rule")
                    .matches(Path.of(normalizedVariant))
            }.getOrDefault(false)
        }
        // Plain rules match the path itself or anything under it: "src" matches "src/a.c" but not
        // "srcx/a.c".
        return normalizedVariant == rule || normalizedVariant.startsWith("$rule/")
    }

    private fun hasGlobSyntax(pattern: String): Boolean {
        // Any of these characters switches the rule to glob handling, even in a plain path that
        // happens to contain '['.
        return pattern.any { it == '*' || it == '?' || it == '[' || it == '{' }
    }

    companion object {
        private const val REGEX_PREFIX = "regex:"
        private const val EXECROOT_MAIN_PREFIX = "/execroot/_main/"
    }
}
