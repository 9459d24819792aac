package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * P3 provenance filter. It turns source-tree rules plus exclusions into an
 * explicit compile database. The rules are user policy: this task does not
 * infer or hard-code a target or subsystem.
 */
@CacheableTask
abstract class StigAnalysisP3SelectProvenanceCompileCommandsTask : DefaultTask() {
    /**
     * Every rule list defaults to empty and codePresent to true, so a build that sets nothing
     * selects all entries; when codePresent is false, Gradle skips the action and writes no
     * outputs.
     */
    init {
        includePathRules.convention(emptyList())
        includeTargetSourceTrees.convention(emptyList())
        excludePathRules.convention(emptyList())
        codePresent.convention(true)
        onlyIf("code present") { codePresent.get() }
    }

    /**
     * A JSON array of CompileCommandEntry objects, read by select; relative path sensitivity lets
     * the cache key survive a moved checkout.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val llvmCompileCommandsFile: RegularFileProperty

    /**
     * Base for relative entries that lack a directory, and the root that project-relative variants
     * are computed against.
     */
    @get:Input
    abstract val workspaceRoot: Property<String>

    @get:Input
    abstract val includePathRules: ListProperty<String>

    @get:Input
    abstract val includeTargetSourceTrees: ListProperty<String>

    @get:Input
    abstract val excludePathRules: ListProperty<String>

    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:OutputFile
    abstract val selectedCompileCommandsFile: RegularFileProperty

    /**
     * This and the excluded list are newline-joined, normalized, distinct, sorted file paths with
     * no trailing newline.
     */
    @get:OutputFile
    abstract val selectedCompilationUnitsFile: RegularFileProperty

    @get:OutputFile
    abstract val excludedCompilationUnitsFile: RegularFileProperty

    @TaskAction
    fun select() {
        val mapper = jacksonObjectMapper()
        val entries = mapper.readValue<List<CompileCommandEntry>>(
            llvmCompileCommandsFile.get().asFile,
            object : TypeReference<List<CompileCommandEntry>>() {},
        )
        // An empty P2 database is treated as a pipeline failure, not as a valid empty selection.
        if (entries.isEmpty()) {
            throw GradleException("$name: P2 LLVM compile database is empty.")
        }
        // Canonicalized so that relativizing canonical candidate paths against it yields plain
        // relative paths.
        val root = File(workspaceRoot.get()).canonicalFile
        val includes = includePathRules.get().map(String::trim).filter(String::isNotBlank)
        val targetSourceTrees = includeTargetSourceTrees.get().map(String::trim).filter(String::isNotBlank)
        val excludes = excludePathRules.get().map(String::trim).filter(String::isNotBlank)
        // With no include rules or target trees, every entry starts included and only exclusions
        // remove entries.
        val hasInclusionRules = includes.isNotEmpty() || targetSourceTrees.isNotEmpty()

        // Exclusion wins over inclusion. An entry with a blank file has no variants, so it matches
        // no rule: it is selected only when there are no inclusion rules, and writeUnits leaves it
        // out of the unit lists.
        val (selected, excluded) = entries.partition { entry ->
            val variants = pathVariants(entry, root)
            val included = !hasInclusionRules ||
                includes.any { rule -> variants.any { candidate -> matches(rule, candidate) } } ||
                targetSourceTrees.any { targetSourceTree ->
                    variants.any { candidate -> compileUnitBelongsToTargetSourceTree(candidate, targetSourceTree) }
                }
            included && excludes.none { rule -> variants.any { candidate -> matches(rule, candidate) } }
        }
        // Null file names sort as empty strings, so they come first; the excluded list stays
        // unsorted because writeUnits sorts it.
        val selectedSorted = selected.sortedBy { it.file.orEmpty() }
        // With only exclusions, an empty selection is accepted.
        if (hasInclusionRules && selectedSorted.isEmpty()) {
            throw GradleException(
                "$name: provenance selection matched no P2 compilation unit " +
                    "(includeRules=${includes.size}, targetSourceTrees=${targetSourceTrees.size}).",
            )
        }

        selectedCompileCommandsFile.get().asFile.apply {
            parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(this, selectedSorted)
        }
        writeUnits(selectedCompilationUnitsFile.get().asFile, selectedSorted)
        writeUnits(excludedCompilationUnitsFile.get().asFile, excluded)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "selected {} of {} P2 LLVM compile command(s); excluded {}",
            selectedSorted.size,
            entries.size,
            excluded.size,
        )
    }

    private fun writeUnits(output: File, entries: List<CompileCommandEntry>) {
        output.parentFile.mkdirs()
        output.writeText(
            entries
                .asSequence()
                .mapNotNull { it.file?.trim()?.takeIf(String::isNotBlank) }
                .map(::normalize)
                .distinct()
                .sorted()
                .joinToString("\n"),
            Charsets.UTF_8,
        )
    }

    /**
     * Expand each compile unit to all string forms used by project rules.
     * Exact file filtering and directory-aware glob filtering must work for both
     * absolute input and relative compile-database paths.
     */
    private fun pathVariants(entry: CompileCommandEntry, root: File): Set<String> {
        // For example, file "src/a.c" with directory "/w/build" and root "/w" yields "src/a.c",
        // "/w/build/src/a.c", its canonical form, and "build/src/a.c".
        val rawFile = entry.file?.trim().orEmpty()
        if (rawFile.isBlank()) {
            return emptySet()
        }
        val rawFileCandidate = File(rawFile)
        val candidate = if (rawFileCandidate.isAbsolute) {
            rawFileCandidate
        } else {
            // A null or blank directory falls back to the workspace root.
            File(entry.directory?.takeIf(String::isNotBlank) ?: root.absolutePath, rawFile)
        }.absoluteFile.normalize()
        // Insertion-ordered set, so duplicate forms collapse without losing the raw form first.
        val values = linkedSetOf<String>()
        values += normalize(rawFile)
        values += normalize(candidate.path)
        // canonicalPath can throw on I/O errors; that variant is then just omitted.
        runCatching { values += normalize(candidate.canonicalPath) }
        // relativize throws when the paths cannot be related, such as different roots; a result
        // starting with ".." lies outside the workspace and is dropped.
        runCatching {
            root.toPath()
                .relativize(candidate.toPath())
                .toString()
                .takeIf { !it.startsWith("..") }
                ?.let { values += normalize(it) }
        }
        return values
    }

    /**
     * Supported rule forms:
     *   regex:<expression>  explicit regular expression escape hatch
     *   <glob-like path>    patterns containing * ? [ or {
     *   <path-or-basename>  exact path, directory prefix, suffix path, or inner path component range
     */
    private fun matches(rule: String, candidate: String): Boolean {
        // Regex rules are only trimmed, so backslashes in them stay regex escapes; every other
        // rule gets path normalization.
        val normalizedRule = rule.trim().takeIf { it.startsWith("regex:") } ?: normalize(rule)
        val normalizedCandidate = normalize(candidate)
        if (normalizedRule.startsWith("regex:")) {
            return try {
                // containsMatchIn is unanchored: "regex:foo" matches any candidate containing
                // "foo" anywhere.
                Regex(normalizedRule.removePrefix("regex:")).containsMatchIn(normalizedCandidate)
            } catch (exception: IllegalArgumentException) {
                throw GradleException("$name: invalid provenance regex '$rule'.", exception)
            }
        }
        // Any of these characters switches the rule to glob matching, even inside a name meant
        // literally.
        if (normalizedRule.any { it == '*' || it == '?' || it == '[' || it == '{' }) {
            return try {
                FileSystems.getDefault()
                    .getPathMatcher("glob:$normalizedRule")
                    .matches(Path.of(normalizedCandidate))
            } catch (exception: RuntimeException) {
                throw GradleException("$name: invalid provenance glob '$rule'.", exception)
            }
        }
        // Rule "lib/" becomes "lib" and matches "lib", "lib/x.c", "a/lib" and "a/lib/x.c"; a bare
        // basename like "a.c" matches "/w/src/a.c" via the suffix check.
        val exact = normalizedRule.trimEnd('/')
        return normalizedCandidate == exact ||
            normalizedCandidate.startsWith("$exact/") ||
            normalizedCandidate.endsWith("/$exact") ||
            normalizedCandidate.contains("/$exact/")
    }

    /**
     * Removes only one leading "./" and converts Windows separators, so rules and candidates
     * compare in one slash style.
     */
    private fun normalize(value: String): String =
        value.trim().removePrefix("./").replace('\\', '/')
}
