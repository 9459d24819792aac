/*
 * Narrows a compile database to the entries an analyzer should see, adds entries where needed, and
 * writes the result. The task reads the input JSON, builds the selection from the unit file, list
 * properties and appended files, and filters the entries by exact path, path suffix, target source
 * tree or native-unit match. Appended files with no surviving entry get a command built from a
 * template entry. Selected entries then get `-iquote` paths prepended, and the harness-consumer
 * check runs. Both outputs are written before the flag-policy check runs, and that check can still
 * fail the task.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.analysisCompilePolicy
import ai.melrora.stig.engine.analysis.prependIquoteIncludePaths
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.verifyCompileFlagsMatchPolicy
import ai.melrora.stig.engine.types.StigLlvmToolchain
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Filters `compile_commands.json` down to the selected compilation units,
 * native implementation inputs and target source trees, synthesizes compile
 * commands for appended source files that have none, prepends analysis-stub
 * and harness `-iquote` include directories where they apply, and verifies
 * that the filtered database still matches
 * `ai.melrora.stig.engine.types.StigLlvmToolchain.analysisFlags()`.
 */
@CacheableTask
abstract class StigAnalysisP5SelectAnalyzerInputCompileCommandsTask : DefaultTask() {

    /**
     * Gradle's `get()` on a list property with no value fails, so these defaults let each list
     * input be left unset and read as empty.
     */
    init {
        selectedCompilationUnits.convention(emptyList())
        selectedTargetSourceTrees.convention(emptyList())
        appendFiles.convention(emptyList())
        nativeImplementationUnits.convention(emptyList())
        analysisStubIQuotePaths.convention(emptyList())
        analysisStubPathPrefixes.convention(emptyList())
        analysisStubFiles.convention(emptyList())
        harnessIQuotePaths.convention(emptyList())
        harnessFiles.convention(emptyList())
        harnessInterfaceConsumerFiles.convention(emptyList())
    }

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val inputCompileCommandsFile: RegularFileProperty

    /**
     * One path per line. Absolute lines match an entry's absolute or
     * canonical file path exactly; relative lines match as a path suffix of
     * the entry's absolute or canonical file path.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val selectedCompilationUnitsFile: RegularFileProperty

    /**
     * Additional selected compilation units, merged with the lines of
     * [selectedCompilationUnitsFile].
     */
    @get:Input
    abstract val selectedCompilationUnits: ListProperty<String>

    /**
     * Source trees whose compile entries are kept even when the exact file
     * path is not among the selected compilation units.
     */
    @get:Input
    abstract val selectedTargetSourceTrees: ListProperty<String>

    /**
     * Extra source files that must also be analysed. Files without a retained
     * compile command get one synthesized from the first retained entry, or
     * from the first input entry when nothing was retained.
     */
    @get:Input
    abstract val appendFiles: ListProperty<String>

    /**
     * Native implementation units whose compile commands are always kept.
     */
    @get:Input
    abstract val nativeImplementationUnits: ListProperty<String>

    /**
     * Optional JSON string-array file of further files handled like [appendFiles].
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val appendFilesFile: RegularFileProperty

    /**
     * Analysis-stub include directories prepended as `-iquote` to entries
     * matched by [analysisStubPathPrefixes] or [analysisStubFiles].
     * Blank values are ignored.
     */
    @get:Input
    abstract val analysisStubIQuotePaths: ListProperty<String>

    /**
     * Path prefixes whose entries receive [analysisStubIQuotePaths]. A prefix
     * matches the whole path, its leading directories, or any inner
     * directory sequence of the entry's file path.
     */
    @get:Input
    abstract val analysisStubPathPrefixes: ListProperty<String>

    /**
     * Source files that receive [analysisStubIQuotePaths] regardless of
     * [analysisStubPathPrefixes].
     */
    @get:Input
    abstract val analysisStubFiles: ListProperty<String>

    /**
     * Include directories for generated harness sources and for consumers of
     * generated harness interfaces. Blank values are ignored.
     */
    @get:Input
    abstract val harnessIQuotePaths: ListProperty<String>

    /**
     * Generated harness sources; each matching entry receives [harnessIQuotePaths].
     */
    @get:Input
    abstract val harnessFiles: ListProperty<String>

    /**
     * Sources that consume generated harness interfaces. Each listed entry
     * receives [harnessIQuotePaths] and must be present in the filtered output.
     */
    @get:Input
    abstract val harnessInterfaceConsumerFiles: ListProperty<String>

    /** The filtered compile database. */
    @get:OutputFile
    abstract val outputCompileCommandsFile: RegularFileProperty

    /** Newline-delimited, sorted list of the emitted source files. */
    @get:OutputFile
    abstract val outputCompilationUnitsFile: RegularFileProperty

    /**
     * Steps run in a fixed order: select, filter, synthesize, prepend includes, check consumers,
     * write, verify flags. The later steps read sets built from the earlier results.
     */
    @TaskAction
    fun run() {
        val taskName = this.name
        getStigReporter().lifecycle(StigLogEvent.START)
        val mapper = jacksonObjectMapper()
        val file = inputCompileCommandsFile.get().asFile
        // Entry order from the input is kept through filtering and into the output.
        val raw: List<CompileCommandEntry> = mapper.readValue(
            file,
            object : TypeReference<List<CompileCommandEntry>>() {},
        )

        val selectedFile = selectedCompilationUnitsFile.orNull?.asFile
        // Lines are trimmed and blanks dropped, and the set removes duplicates before the property
        // values are merged in.
        val fileSelectedCus = selectedFile?.readLines().orEmpty()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toMutableSet()
        fileSelectedCus += selectedCompilationUnits.get()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // This local shadows the property. The progress message later reports the size of this
        // trimmed list.
        val selectedTargetSourceTrees = selectedTargetSourceTrees.get()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // The file must hold a JSON array of strings, and Jackson throws on any other shape.
        val appendFilesFromFile = appendFilesFile.orNull?.asFile?.let { appendFile ->
            mapper.readValue(appendFile, Array<String>::class.java).toList()
        }.orEmpty()
        // Blank values are dropped before trimming and duplicates after it, so " a.c" and "a.c"
        // collapse to one value.
        val normalisedExtras = (appendFiles.get() + appendFilesFromFile)
            .filter { it.isNotBlank() }
            .map { it.trim() }
            .distinct()
        // Taken before the appended files are merged, so the logged CU count excludes them.
        val selectedCuCount = fileSelectedCus.size
        // Because appended files join the selection, an appended file that already has an input
        // entry keeps its recorded command.
        fileSelectedCus += normalisedExtras

        // Fails the task unless each native unit matches exactly one input entry. The matched
        // entries are then kept unconditionally by set membership below.
        val nativeCommands = selectNativeImplementationCommands(raw, nativeImplementationUnits.get()).toSet()
        val exactSelectedAbs = linkedSetOf<String>()
        val suffixSelectedRel = linkedSetOf<String>()
        // Absolute selections are stored in both absolute and canonical form for exact matching.
        // Relative ones get forward slashes and are used as suffixes.
        fun addSelectedPath(path: String) {
            val normalized = path.replace('\\', '/')
            val file = File(path)
            if (file.isAbsolute) {
                exactSelectedAbs.add(file.absolutePath)
                exactSelectedAbs.add(file.canonicalPath)
            } else {
                suffixSelectedRel.add(normalized)
            }
        }
        fileSelectedCus.forEach(::addSelectedPath)

        // Suffix matching requires a "/" before the selected path, so "src/x.c" keeps "/w/src/x.c"
        // but not "/w/mysrc/x.c".
        val filtered = raw.filter { entry ->
            if (entry in nativeCommands) return@filter true
            val sourceRaw = entry.file?.trim().orEmpty()
            if (sourceRaw.isBlank()) return@filter false
            // A relative entry is resolved against its recorded directory. Without a directory it
            // stays relative, so the canonical form below resolves against the JVM working
            // directory.
            val absoluteSource = if (File(sourceRaw).isAbsolute) {
                sourceRaw
            } else {
                val dir = entry.directory?.trim().orEmpty()
                if (dir.isNotBlank()) File(dir, sourceRaw).absolutePath else sourceRaw
            }
            // Unlike in entryFilePathVariants, a failure to canonicalise is not caught here and
            // fails the task.
            val canonicalSource = File(absoluteSource).canonicalPath
            // Checking the raw, resolved and canonical forms lets a selection "/w/c.c" match an
            // entry recorded as "/w/b/../c.c".
            if (
                absoluteSource in exactSelectedAbs ||
                sourceRaw in exactSelectedAbs ||
                canonicalSource in exactSelectedAbs
            ) {
                return@filter true
            }
            // Fall back to suffix matching for relative selected paths, then
            // to membership in one of the selected target source trees.
            suffixSelectedRel.any { selectedRel ->
                absoluteSource.replace('\\', '/').endsWith("/$selectedRel") ||
                    canonicalSource.replace('\\', '/').endsWith("/$selectedRel")
            } || selectedTargetSourceTrees.any { targetTree ->
                compileUnitBelongsToTargetSourceTree(sourceRaw, targetTree) ||
                    compileUnitBelongsToTargetSourceTree(absoluteSource, targetTree) ||
                    compileUnitBelongsToTargetSourceTree(canonicalSource, targetTree)
            }
        }

        // An appended file counts as present when any of its exact-match variants equals any
        // variant of a retained entry, or, when relative, is a path suffix after "/" of one.
        // Only absent files get a synthesized command.
        val filteredSources = filtered.flatMap(::entryFilePathVariants).toSet()
        // Absolute appended files are looked up only by exact variants. Relative ones may also
        // match as a "/"-prefixed suffix of a retained path.
        val missingAppendFiles = normalisedExtras.filter { source ->
            val variants = pathVariantsForExactMatch(source)
            variants.none { it in filteredSources } &&
                (File(source).isAbsolute || variants.none { rel -> filteredSources.any { it.endsWith("/$rel") } })
        }

        // All synthesized commands copy the same template. An input file with no entries makes any
        // missing appended file fail the task.
        val appendedFromCommands = missingAppendFiles.map { source ->
            val template = filtered.firstOrNull() ?: raw.firstOrNull() ?: throw org.gradle.api.GradleException(
                "$taskName: cannot append $source because input compile commands are empty.",
            )
            // Fails if the appended file is not a file on disk.
            synthesizeCompileCommandForSource(
                template = template,
                source = source,
                taskName = taskName,
            )
        }

        // Include directories and file sets that decide which entries get
        // extra `-iquote` paths prepended.
        val analysisStubIQuotePathList = analysisStubIQuotePaths.get()
            .filter { it.isNotBlank() }
        // Prefixes are normalised to match the normalised path variants, so "./stubs/" becomes
        // "stubs".
        val analysisStubPathPrefixList = analysisStubPathPrefixes.get()
            .map { it.normalisePath() }
            .filter { it.isNotBlank() }
            .distinct()
        // Each listed file expands to its normalised and, when absolute, canonical forms, so
        // either form of an entry path can hit.
        val analysisStubFileSet = analysisStubFiles.get()
            .flatMap { pathVariantsForExactMatch(it) }
            .filter { it.isNotBlank() }
            .toSet()
        val harnessIQuotePathList = harnessIQuotePaths.get()
            .filter { it.isNotBlank() }
        val harnessFileSet = harnessFiles.get()
            .flatMap { pathVariantsForExactMatch(it) }
            .filter { it.isNotBlank() }
            .toSet()
        val harnessConsumerFileSet = harnessInterfaceConsumerFiles.get()
            .flatMap { pathVariantsForExactMatch(it) }
            .filter { it.isNotBlank() }
            .toSet()

        // Counts every entry whose arguments changed from any extra include, harness paths
        // included, not only stub paths.
        var stubRewritten = 0
        // Synthesized entries are rewritten too, and they follow the filtered entries in the
        // output.
        val includePathRewritten = filtered + appendedFromCommands
        val augmented = includePathRewritten.map { entry ->
            val filePathVariants = entryFilePathVariants(entry)
            val needsAnalysisStubIQuote =
                shouldUseAnalysisStubHeaders(entry, analysisStubPathPrefixList, analysisStubFileSet)
            val needsHarnessIQuote =
                filePathVariants.any { it in harnessFileSet }
            val needsHarnessConsumerIQuote =
                filePathVariants.any { it in harnessConsumerFileSet }
            // Stub paths come before harness paths. Harness files and consumers add the same list,
            // and distinct keeps each path's first position: stub [s] plus harness [h, s] gives
            // [s, h].
            val extraIncludePaths = buildList {
                if (needsAnalysisStubIQuote) addAll(analysisStubIQuotePathList)
                if (needsHarnessIQuote) addAll(harnessIQuotePathList)
                if (needsHarnessConsumerIQuote) addAll(harnessIQuotePathList)
            }.distinct()
            // Only entries that need extra includes must carry `arguments`. Other entries pass
            // through even if they have only `command`.
            if (extraIncludePaths.isNotEmpty()) {
                val templateArgs = entry.arguments
                    ?: throw org.gradle.api.GradleException(
                        "$taskName: compile-command entry for ${entry.file ?: "<unknown>"} is missing " +
                            "`arguments`; P5 needs structured arguments to apply analysis headers.",
                    )
                val rewrittenArgs = prependIquoteIncludePaths(templateArgs, extraIncludePaths)
                // The counter rises only when the prepend call returns a list that differs from
                // the original.
                if (rewrittenArgs != templateArgs) {
                    stubRewritten++
                }
                // `command` is rebuilt from the new arguments so both fields describe the same
                // invocation.
                entry.copy(
                    arguments = rewrittenArgs,
                    command = shellJoin(rewrittenArgs),
                )
            } else {
                entry
            }
        }

        val augmentedFilePathVariants = augmented
            .flatMap(::entryFilePathVariants)
            .toSet()
        // Consumers are not added to the selection here, so each one must already be kept by
        // another rule. Matching uses exact variants only, with no suffix fallback.
        val missingHarnessConsumers = harnessInterfaceConsumerFiles.get().filter { source ->
            pathVariantsForExactMatch(source).none { it in augmentedFilePathVariants }
        }
        if (missingHarnessConsumers.isNotEmpty()) {
            throw org.gradle.api.GradleException(
                "$taskName postcondition failed: generated harness interface consumer source(s) " +
                    "are absent from the filtered compile commands: ${missingHarnessConsumers.joinToString()}",
            )
        }

        val outFile = outputCompileCommandsFile.get().asFile
        outFile.parentFile?.mkdirs()
        // Written as a pretty-printed JSON array in the order of `augmented`.
        mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, augmented)

        val cuOut = outputCompilationUnitsFile.get().asFile
        cuOut.parentFile?.mkdirs()
        // Uses each entry's recorded `file` text, not its resolved path. An empty result still
        // writes a lone newline.
        val selected = augmented.mapNotNull { it.file?.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        cuOut.writeText(selected.joinToString(separator = "\n") + "\n")

        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "kept {} of {} entries ({} selected CUs, {} target source trees, {} native implementation inputs, {} appended files, {} synthesized, {} analysis-stubbed entries)",
            augmented.size,
            raw.size,
            selectedCuCount,
            selectedTargetSourceTrees.size,
            nativeCommands.size,
            normalisedExtras.size,
            appendedFromCommands.size,
            stubRewritten,
        )

        // Flag-policy postcondition: every emitted entry must still match
        // `StigLlvmToolchain.analysisFlags()`; any divergence fails the build.
        val expectedFlags = StigLlvmToolchain.analysisFlags()
        // Checks every emitted entry, synthesized ones included. The failure message lists at most
        // five violations.
        val alignment = verifyCompileFlagsMatchPolicy(augmented)
        if (alignment.violations.isNotEmpty()) {
            throw org.gradle.api.GradleException(
                "$taskName postcondition failed: ${alignment.violations.size}/${alignment.checkedEntries} " +
                    "filtered entries diverge from StigLlvmToolchain.analysisFlags() — P5 may add analysis headers, but must preserve analysis flags. " +
                    "First ${minOf(5, alignment.violations.size)}: " +
                    alignment.violations.take(5).joinToString(" | "),
            )
        }
        // The C and C++ standards in this message are fixed strings, not values taken from the
        // check result.
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "flag-policy postcondition passed ({} entries, C std={}, C++ std={}, flags={})",
            alignment.checkedEntries,
            "c17",
            "c++17",
            expectedFlags,
        )
    }

    /**
     * A prefix matches a path equal to it, a path that starts with it and "/", or one that holds
     * it between slashes. So "stubs/net" matches "/w/stubs/net/a.c" but not "/w/mystubs/net/a.c".
     */
    private fun shouldUseAnalysisStubHeaders(
        entry: CompileCommandEntry,
        analysisStubPathPrefixes: List<String>,
        analysisStubFiles: Set<String>,
    ): Boolean {
        val pathVariants = entryFilePathVariants(entry)
        return pathVariants.any { it in analysisStubFiles } ||
            analysisStubPathPrefixes.any { prefix ->
                pathVariants.any { path ->
                    path == prefix || path.startsWith("$prefix/") || path.contains("/$prefix/")
                }
            }
    }

    /**
     * Returns up to three normalised forms: raw, resolved against the directory, and canonical.
     * For file "./src/a.c" in "/w" these are "src/a.c", "/w/./src/a.c" and "/w/src/a.c". A failure
     * to canonicalise just omits the third form.
     */
    private fun entryFilePathVariants(entry: CompileCommandEntry): Set<String> {
        val rawFile = entry.file?.trim().orEmpty()
        if (rawFile.isBlank()) return emptySet()
        val variants = linkedSetOf(rawFile.normalisePath())
        val absFile = if (File(rawFile).isAbsolute) {
            rawFile
        } else {
            val dir = entry.directory?.trim().orEmpty()
            if (dir.isBlank()) rawFile else File(dir, rawFile).absolutePath
        }
        variants += absFile.normalisePath()
        runCatching { File(absFile).canonicalPath }
            .getOrNull()
            ?.let { variants += it.normalisePath() }
        return variants
    }

    /**
     * Reuses the template's arguments and swaps in the appended source. The compiler and language
     * standard are replaced from the suffix-based policy, and old `-x`/`-std` options are dropped.
     * Other options, output flags included, are copied from the template. Fails if the source is
     * missing on disk, the template lacks `arguments`, no source argument is found or the suffix
     * is unsupported.
     */
    private fun synthesizeCompileCommandForSource(
        template: CompileCommandEntry,
        source: String,
        taskName: String,
    ): CompileCommandEntry {
        val sourceFile = File(source)
        if (!sourceFile.isFile) {
            throw org.gradle.api.GradleException("$taskName: appended source file does not exist: $source")
        }
        val templateArgs = template.arguments
            ?: throw org.gradle.api.GradleException(
                "$taskName: cannot synthesize compile command for $source because the template entry " +
                    "${template.file ?: "<unknown>"} has no structured arguments.",
            )

        val templateFile = template.file?.trim().orEmpty()
        val templateFilePathVariants = entryFilePathVariants(template)
        // The argument after the first "-c" is taken as the source. If "-c" is absent or last, the
        // search falls back to matching the template's file path.
        val compileSourceIndex = templateArgs.indexOf("-c")
            .takeIf { it >= 0 && it + 1 < templateArgs.size }
            ?.plus(1)
        val sourceIndexes = buildSet {
            if (compileSourceIndex != null) {
                add(compileSourceIndex)
            } else {
                // The fallback may mark several positions. An argument counts when it equals the
                // file text, equals a variant, or is a "/"-suffix of one in either direction.
                templateArgs.indices.forEach { index ->
                    val arg = templateArgs[index]
                    val normalizedArg = arg.normalisePath()
                    val matchesTemplateSource = arg == templateFile ||
                        normalizedArg in templateFilePathVariants ||
                        templateFilePathVariants.any { variant ->
                            variant.endsWith("/$normalizedArg") || normalizedArg.endsWith("/$variant")
                        }
                    if (matchesTemplateSource) add(index)
                }
            }
        }
        if (sourceIndexes.isEmpty()) {
            throw org.gradle.api.GradleException(
                "$taskName: cannot synthesize compile command for $source because no source argument matched " +
                    "template entry ${template.file ?: "<unknown>"}.",
            )
        }

        // Returns null for suffixes it does not treat as C or C++, which fails the task.
        val languagePolicy = analysisCompilePolicy(
            sourceFile.path,
            emptyList(),
        ) ?: throw org.gradle.api.GradleException(
            "$taskName: cannot determine supported C/C++ language for appended source $source from its suffix.",
        )
        // The argument list is non-empty here because a source index was found.
        val templateCompiler = File(templateArgs.first())
        val expectedCompiler = languagePolicy.compiler
        // An absolute template compiler keeps its directory, so "/usr/bin/cc" with policy compiler
        // "P" becomes "/usr/bin/P".
        val rewrittenCompiler = if (templateCompiler.isAbsolute) {
            File(templateCompiler.parentFile, expectedCompiler).path
        } else {
            expectedCompiler
        }
        // The new `-std` always sits right after the compiler. For ["cc","-std=c11","-c","a.c"]
        // this gives [compiler, "-std=<policy>", "-c", "<abs source>"].
        val rewrittenArgs = buildList {
            add(rewrittenCompiler)
            add("-std=${languagePolicy.standard}")
            // Starts at 1 because index 0 held the template compiler, which has already been
            // replaced.
            var i = 1
            while (i < templateArgs.size) {
                val arg = templateArgs[i]
                // The source-position check comes first, so the source slot is replaced even if
                // its text looks like an option.
                when {
                    i in sourceIndexes -> add(sourceFile.absolutePath)
                    // Separate-value forms: skip the option and its value.
                    arg == "-x" || arg == "-std" -> i++
                    arg.startsWith("-x") || arg.startsWith("-std=") -> Unit
                    else -> add(arg)
                }
                // For the separate forms "-x c" and "-std c11", this increment plus the one in the
                // branch skip both the option and its value.
                i++
            }
        }
        // Positional copy: directory, file, arguments, command. The remaining three fields are set
        // to null rather than inherited from the template.
        return template.copy(
            template.directory,
            sourceFile.absolutePath,
            rewrittenArgs,
            shellJoin(rewrittenArgs),
            null,
            null,
            null,
        )
    }

    /**
     * Relative paths yield only their normalised text and are not resolved against any directory.
     * Absolute paths also yield their canonical form, and a failure to canonicalise is ignored.
     */
    private fun pathVariantsForExactMatch(path: String): Set<String> {
        val normalized = path.normalisePath()
        if (normalized.isBlank()) return emptySet()
        val variants = linkedSetOf(normalized)
        val file = File(path)
        if (file.isAbsolute) {
            runCatching { File(path).canonicalPath }
                .getOrNull()
                ?.let { variants += it.normalisePath() }
        }
        return variants
    }

    /**
     * " ./src\\a.c/ " becomes "src/a.c". Because "./" is removed before backslashes are converted,
     * ".\\a.c" becomes "./a.c".
     */
    private fun String.normalisePath(): String =
        trim()
            .removePrefix("./")
            .replace('\\', '/')
            .removeSuffix("/")
}

/**
 * Returns one entry per distinct unit, in unit order. A unit matches an entry whose recorded file
 * equals it, or whose normalised path ends with "/" plus the unit. So "native/a.c" matches
 * "/w/native/a.c", but fails if "/x/native/a.c" is also recorded.
 */
fun selectNativeImplementationCommands(
  entries: List<CompileCommandEntry>,
  units: List<String>,
): List<CompileCommandEntry> =
  units.distinct().map { unit: String ->
    val logical = unit.replace('\\', '/').removePrefix("./")
    // Units must be relative, non-blank and free of ".." segments. Otherwise an
    // IllegalArgumentException stops selection.
    require(logical.isNotBlank() && !File(logical).isAbsolute && ".." !in logical.split('/')) {
      "Native implementation must name a logical compilation unit: $unit"
    }
    val matches = entries.filter { entry: CompileCommandEntry ->
      val source = (entry.file ?: "").trim().replace('\\', '/').removePrefix("./")
      if (source.isBlank()) return@filter false
      // `normalize()` folds "." and ".." without reading the file system. A relative recorded file
      // with no directory throws instead of being skipped.
      val recordedPath =
        if (File(source).isAbsolute) File(source).normalize().path
        else File(requireNotNull(entry.directory) { "Native compiler input '$source' has no working directory." }, source)
          .normalize()
          .path
      // A recorded input matches either verbatim or by its trailing logical path segments.
      source == logical || recordedPath.replace('\\', '/').endsWith("/$logical")
    }.distinct()
    // Zero or several distinct matches are both rejected, and duplicate equal entries collapse to
    // one first.
    require(matches.size == 1) {
      "Native implementation '$unit' must match exactly one recorded compiler input; found ${matches.size}. Restore or disambiguate the native compilation database; no compiler command will be synthesized."
    }
    matches.single()
  }

/**
 * Resolves a relative file against the recorded directory, then canonicalises it. A missing file
 * name, or a relative one with no directory, throws IllegalArgumentException.
 */
fun CompileCommandEntry.recordedSourceFile(): File {
  val source = file ?: throw IllegalArgumentException("A native compiler input must name its source file.")
  val path = File(source)
  return (
    if (path.isAbsolute) path
    else File(requireNotNull(directory) { "A relative native compiler input requires its recorded working directory: $file" }, path.path)
  ).canonicalFile
}

