/*
 * Turns a JSON compile database of native compile entries into a matching database whose commands
 * use clang to emit LLVM bitcode, written as pretty-printed JSON. convert() reads the entries, and
 * for each one rewrites its argument list through ensureEmitLlvm, which runs dropOutputFlags,
 * dropDependencyFlags and forceStandard in that order. For entries without an input snapshot, it
 * then rewrites include paths through remapBazelExternalIncludePaths and its path helpers. Each
 * bitcode file gets a hashed name inside bitcodeOutputDir. The converted list is sorted, written,
 * and then checked against the shared compile policy, and any violation fails the build.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.AnalysisCompileLanguage
import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.analysisCompilePolicy
import ai.melrora.stig.engine.analysis.isDebugInfoModeOption
import ai.melrora.stig.engine.analysis.isDebugTypeModeOption
import ai.melrora.stig.engine.analysis.shellJoin
import ai.melrora.stig.engine.analysis.verifyCompileFlagsMatchPolicy
import ai.melrora.stig.engine.analysis.withNativeCompilationInputSnapshot
import ai.melrora.stig.engine.types.StigLlvmToolchain
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.gradle.support.sha1Hex
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Converts native compile commands into compile commands that emit LLVM bitcode
 * with the configured clang binaries, language standards and analysis flags.
 */
@CacheableTask
abstract class StigAnalysisP2ConvertCompileCommandsToLlvmTask : DefaultTask() {
    /**
     * The onlyIf predicate skips the whole action when codePresent is false; the remaining lines
     * only set conventions, so build scripts can still override each value.
     */
    init {
        onlyIf("code present") { codePresent.get() }
        clangBinary.convention("clang++-18")
        clangCBinary.convention("clang-18")
        cStandard.convention("c17")
        cxxStandard.convention("c++17")
        extraFlags.convention(StigLlvmToolchain.analysisFlags())
        unsupportedFlags.convention(listOf("-fno-canonical-system-headers"))
        codePresent.convention(true)
    }

    @get:Inject
    abstract val execOperations: ExecOperations

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    @get:OutputFile
    abstract val llvmCompileCommandsFile: RegularFileProperty

    @get:Input
    abstract val clangBinary: Property<String>

    @get:Input
    abstract val clangCBinary: Property<String>

    @get:Input
    abstract val cStandard: Property<String>

    @get:Input
    abstract val cxxStandard: Property<String>

    @get:Input
    abstract val extraFlags: ListProperty<String>

    @get:Input
    abstract val unsupportedFlags: ListProperty<String>

    /**
     * The bitcode directory only supplies the path written into each "-o". Only its absolute path
     * is tracked as a task input; its contents are not.
     */
    @get:Internal
    abstract val bitcodeOutputDir: DirectoryProperty

    /**
     * Reading this getter calls get() on bitcodeOutputDir, so the directory must be configured
     * before Gradle snapshots task inputs.
     */
    @get:Input
    val bitcodeOutputDirPath: String
        get() = bitcodeOutputDir.get().asFile.absolutePath

    @get:Input
    abstract val codePresent: Property<Boolean>

    @TaskAction
    fun convert() {
        val taskName = name
        val reporter = getStigReporter()
        reporter.lifecycle(StigLogEvent.START)
        // The toolchain check runs before any file is read, so a missing LLVM tool fails before
        // any input or output is touched.
        LlvmToolChecker.verifyAllOnce(execOperations)
        val started = System.nanoTime()
        val source = compileCommandsFile.get().asFile
        val out = llvmCompileCommandsFile.get().asFile
        reporter.inputPaths(linkedMapOf("compileCommandsFile" to source))
        reporter.optionValues(
            linkedMapOf(
                "clangCBinary" to clangCBinary.get(),
                "clangBinary" to clangBinary.get(),
                "cStandard" to cStandard.get(),
                "cxxStandard" to cxxStandard.get(),
            )
        )
        reporter.outputPaths(linkedMapOf("llvmCompileCommandsFile" to out))

        val mapper = jacksonObjectMapper()
        // The TypeReference keeps the generic element type, so Jackson builds CompileCommandEntry
        // objects instead of plain maps.
        val entries = mapper.readValue<List<CompileCommandEntry>>(
            source,
            object : TypeReference<List<CompileCommandEntry>>() {},
        )
        // An empty database is an error rather than an empty output, so later analysis steps never
        // run on nothing.
        if (entries.isEmpty()) {
            throw GradleException("$taskName: native compile database is empty: ${source.absolutePath}")
        }
        // The execroot is the first non-blank directory in file order. It is the fallback working
        // directory for entries without their own and the base from which the external repository
        // root is found.
        val execroot = File(
            entries.firstNotNullOfOrNull { it.directory?.trim()?.takeIf(String::isNotBlank) }
                ?: throw GradleException("$taskName: native compile database has no working directory")
        )
        val configuredFlags = extraFlags.get().map(String::trim).filter(String::isNotBlank)
        val unsupported = unsupportedFlags.get().map(String::trim).filter(String::isNotBlank).toSet()
        val bitcodeDir = bitcodeOutputDir.get().asFile
        // Each entry is converted independently, then the result is ordered by file, target and
        // actionKey, with null treated as an empty string, so the output order does not depend on
        // input order except for full ties.
        val converted = entries.mapIndexed { index, entry ->
            val nativeArguments = entry.arguments
                ?: throw GradleException("$taskName: ${entry.file ?: "<unknown>"} has only the unsupported legacy command string; rerun stigAnalysisP1ExtractNativeCompileCommands")
            if (nativeArguments.isEmpty()) {
                throw GradleException("$taskName: empty native arguments for ${entry.file}")
            }
            // A blank or missing directory falls back to the execroot, so relative sources and
            // include paths always resolve against some directory.
            val workingDirectory = entry.directory?.trim()?.takeIf(String::isNotBlank) ?: execroot.absolutePath
            val sourcePath = entry.file?.trim()?.takeIf(String::isNotBlank)
                ?: throw GradleException("$taskName: native compile entry $index has no source file")
            val absoluteSource = File(sourcePath).let { if (it.isAbsolute) it else File(workingDirectory, sourcePath) }
            // The name is the first 12 hex characters of a SHA-1 over index, working directory,
            // absolute source and the NUL-joined arguments. Because the index is included, two
            // identical entries at positions 0 and 1 still get different .bc files.
            val bitcode = File(
                bitcodeDir,
                "${sha1Hex("$index::$workingDirectory::${absoluteSource.absolutePath}::${nativeArguments.joinToString("\u0000")}").take(12)}.bc",
            )
            val withOutput = ensureEmitLlvm(
                nativeArguments,
                absoluteSource.absolutePath,
                configuredFlags,
                unsupported,
                bitcode.absolutePath,
            )
            // Entries that already carry an input snapshot keep their include paths exactly as
            // ensureEmitLlvm produced them; only the others are remapped.
            val remapped = if (entry.inputSnapshot != null) {
                withOutput
            } else {
                remapBazelExternalIncludePaths(withOutput, File(workingDirectory), execroot)
            }
            // The command string is rebuilt from the final arguments, so both forms in the written
            // entry describe the same invocation.
            entry.copy(
                directory = workingDirectory,
                file = absoluteSource.absolutePath,
                arguments = remapped,
                command = shellJoin(remapped),
            ).withNativeCompilationInputSnapshot()
        }.sortedWith(compareBy<CompileCommandEntry> { it.file ?: "" }.thenBy { it.target ?: "" }.thenBy { it.actionKey ?: "" })
        out.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(out, converted)
        // The policy check runs on the converted list after the file is written, and any violation
        // throws.
        verifyEmittedFlagsMatchPolicy(taskName, converted)
        reporter.validationResult("complete LLVM conversion", true, 2, "nativeEntries=${entries.size} llvmEntries=${converted.size}")
        reporter.lifecycle(
            StigLogEvent.SUMMARY,
            "nativeEntries" to entries.size,
            "llvmEntries" to converted.size,
            "outputBytes" to out.length(),
            "durationSeconds" to (System.nanoTime() - started) / 1_000_000_000.0,
        )
    }

    /**
     * The failure message shows the violation count against the number of checked entries,
     * followed by at most the first five violations.
     */
    private fun verifyEmittedFlagsMatchPolicy(
        taskName: String,
        entries: List<CompileCommandEntry>,
    ) {
        val result = verifyCompileFlagsMatchPolicy(entries)
        if (result.violations.isNotEmpty()) {
            throw GradleException(
                "$taskName: ${result.violations.size}/${result.checkedEntries} LLVM compile commands diverge from StigLlvmToolchain policy: " +
                    result.violations.take(5).joinToString(" | ")
            )
        }
    }

    /**
     * The result starts with the language-specific clang, then -emit-llvm and any added extra
     * flags, then the surviving native arguments and -std. Any -c is appended after those, and "-o
     * outBc" always comes last.
     */
    internal fun ensureEmitLlvm(
        args: List<String>,
        sourceFile: String,
        extraFlags: List<String>,
        unsupportedFlags: Set<String>,
        outBc: String,
    ): List<String> {
        if (args.isEmpty()) {
            return emptyList()
        }
        // The language comes from the file suffix or an explicit -x option. A null policy means
        // neither was recognized, and the task fails rather than guessing C or C++.
        val policy = analysisCompilePolicy(sourceFile, args)
            ?: throw GradleException(
                "$name: unable to determine supported C/C++ language for $sourceFile " +
                    "from its suffix or explicit -x option"
            )
        val clangBin = when (policy.language) {
            AnalysisCompileLanguage.C -> clangCBinary.get().trim()
            AnalysisCompileLanguage.CXX -> clangBinary.get().trim()
        }
        val std = when (policy.language) {
            AnalysisCompileLanguage.C -> cStandard.get().trim()
            AnalysisCompileLanguage.CXX -> cxxStandard.get().trim()
        }

        var out = args.toMutableList()
        // The first argument is taken to be the compiler and is overwritten, so any native
        // compiler path is replaced by the configured clang.
        out[0] = clangBin
        // Existing outputs are removed before the new -o is appended, so only one output path
        // remains. Unsupported and debug-mode options are matched per token, and a value in a
        // separate token would stay behind.
        out = dropOutputFlags(out)
        out = dropDependencyFlags(out)
        out = out
            .filterNot { it in unsupportedFlags || isDebugInfoModeOption(it) || isDebugTypeModeOption(it) }
            .toMutableList()
        out = forceStandard(out, std)

        // "-c" is appended at the end only when no token equals it exactly.
        if (!out.contains("-c")) {
            out.add("-c")
        }
        if (!out.contains("-emit-llvm")) {
            // Inserting at index 1 puts -emit-llvm directly after the compiler, so the extra flags
            // below land right behind it.
            out.add(1, "-emit-llvm")
        }

        // Extra flags go after -emit-llvm in their configured order, skipping any already present.
        // With extras [X, Y] and Y already in the list, only X is inserted at the position after
        // -emit-llvm.
        var idx = out.indexOf("-emit-llvm") + 1
        extraFlags.forEach { flag ->
            if (!out.contains(flag)) {
                out.add(idx, flag)
                idx++
            }
        }

        out.addAll(listOf("-o", outBc))
        return out
    }

    // Rewrites include paths that point into Bazel's external repositories so they resolve
    // against the output base's "external" directory.
    private fun remapBazelExternalIncludePaths(
        args: List<String>,
        workingDirectory: File,
        execroot: File,
    ): List<String> {
        // The external root is two levels above the execroot: "/ob/execroot/ws" gives
        // "/ob/external". If that directory is missing, the arguments are returned untouched.
        val externalRoot = execroot.parentFile?.parentFile?.resolve("external") ?: return args
        if (!externalRoot.isDirectory) return args

        val remapped = args.toMutableList()
        // These flags take their path in the next token. "-isysroot" is handled only in this
        // separate form, not by the joined forms in remapCombinedInclude.
        val includeFlagsWithValue = setOf("-I", "-iquote", "-isystem", "-idirafter", "-isysroot")

        var index = 0
        while (index < remapped.size) {
            val arg = remapped[index]
            // A flag with a value that ends the list has no value to rewrite. It falls to the else
            // branch, where remapCombinedInclude returns it unchanged because it is no longer than
            // its prefix.
            if (arg in includeFlagsWithValue && index + 1 < remapped.size) {
                remapped[index + 1] = remapIncludePath(
                    path = remapped[index + 1],
                    workingDirectory = workingDirectory,
                    externalRoot = externalRoot,
                )
                index += 2
            } else {
                remapped[index] = remapCombinedInclude(
                    arg = arg,
                    workingDirectory = workingDirectory,
                    externalRoot = externalRoot,
                )
                index += 1
            }
        }
        return remapped
    }

    /**
     * Forms with "=" are tried before compact forms, so "-isystem=dir" is not read as "-isystem"
     * with a path of "=dir". A compact token whose character after the prefix is '-' is left as
     * is.
     */
    private fun remapCombinedInclude(arg: String, workingDirectory: File, externalRoot: File): String {
        val combinedPrefixes = listOf("-I=", "-iquote=", "-isystem=", "-idirafter=")
        combinedPrefixes.firstOrNull { arg.startsWith(it) && arg.length > it.length }?.let { prefix ->
            return prefix + remapIncludePath(arg.substring(prefix.length), workingDirectory, externalRoot)
        }

        val compactPrefixes = listOf("-I", "-iquote", "-isystem", "-idirafter")
        compactPrefixes.firstOrNull { prefix ->
            arg.startsWith(prefix) && arg.length > prefix.length && arg[prefix.length] != '-'
        }?.let { prefix ->
            return prefix + remapIncludePath(arg.substring(prefix.length), workingDirectory, externalRoot)
        }
        return arg
    }

    /**
     * Rewrite order: blank paths stay as they are, and existing absolute paths are kept. Missing
     * absolute paths go through remapAbsoluteExternalPath. Relative paths that exist under the
     * working directory are kept. Otherwise "external/foo/include" or
     * "bazel-out/k/bin/external/foo/include" become "<externalRoot>/foo/include" when that exists,
     * and anything else is returned unchanged.
     */
    private fun remapIncludePath(path: String, workingDirectory: File, externalRoot: File): String {
        if (path.isBlank()) return path
        val candidate = File(path)
        if (candidate.isAbsolute) {
            return if (candidate.exists()) path else remapAbsoluteExternalPath(path, externalRoot) ?: path
        }
        // Only one leading "./" is removed before the checks.
        val normalized = path.removePrefix("./")
        if (File(workingDirectory, normalized).exists()) {
            return path
        }
        if (normalized.startsWith("external/")) {
            val direct = File(externalRoot, normalized.removePrefix("external/"))
            if (direct.exists()) return direct.absolutePath
        }
        // The tail starts after the first "/external/" segment, so only that part of a bazel-out
        // path is mapped onto the external root.
        if (normalized.startsWith("bazel-out/") && normalized.contains("/external/")) {
            val tail = normalized.substringAfter("/external/")
            val remapped = File(externalRoot, tail)
            if (remapped.exists()) return remapped.absolutePath
        }
        return path
    }

    /**
     * Only absolute paths containing "/execroot/" or "/bazel-out/" qualify. Backslashes are
     * normalized first, and "/a/execroot/ws/external/foo/inc" maps to "<externalRoot>/foo/inc" if
     * that exists; otherwise the result is null.
     */
    private fun remapAbsoluteExternalPath(path: String, externalRoot: File): String? {
        val normalized = path.replace('\\', '/')
        if (!normalized.contains("/execroot/") && !normalized.contains("/bazel-out/")) return null
        val tail = normalized.substringAfter("/external/", missingDelimiterValue = "")
        if (tail.isBlank()) return null
        val remapped = File(externalRoot, tail)
        return remapped.takeIf(File::exists)?.absolutePath
    }

    /**
     * A bare "-o" is removed together with its value, and any token longer than two characters
     * that starts with "-o" is removed by itself. A trailing "-o" moves the index past the end,
     * which ends the loop.
     */
    private fun dropOutputFlags(args: List<String>): MutableList<String> {
        val out = mutableListOf<String>()
        var i = 0

        while (i < args.size) {
            val token = args[i]
            when {
                token == "-o" -> {
                    i += 2
                }

                token.startsWith("-o") && token.length > 2 -> {
                    i += 1
                }

                else -> {
                    out.add(token)
                    i += 1
                }
            }
        }

        return out
    }

    /**
     * -MF, -MT and -MQ are removed together with the following token; the flags without values are
     * removed alone. Other dependency spellings pass through.
     */
    private fun dropDependencyFlags(args: List<String>): MutableList<String> {
        val out = mutableListOf<String>()
        val flagsWithValue = setOf("-MF", "-MT", "-MQ")
        val flagsNoValue = setOf("-M", "-MM", "-MD", "-MMD", "-MP", "-MG")
        var i = 0

        while (i < args.size) {
            val token = args[i]
            when {
                token in flagsWithValue -> {
                    i += 2
                }

                token in flagsNoValue -> {
                    i += 1
                }

                else -> {
                    out.add(token)
                    i += 1
                }
            }
        }

        return out
    }

    /**
     * "-std" is removed with its value only when a value follows; a trailing "-std" is kept. The
     * configured standard is appended at the end, and a blank std leaves the command with no -std
     * option at all.
     */
    private fun forceStandard(args: List<String>, std: String): MutableList<String> {
        val out = mutableListOf<String>()
        var i = 0

        while (i < args.size) {
            val token = args[i]
            when {
                token == "-std" && i + 1 < args.size -> {
                    i += 2
                }

                token.startsWith("-std=") -> {
                    i += 1
                }

                else -> {
                    out.add(token)
                    i += 1
                }
            }
        }

        if (std.isNotBlank()) {
            out.add("-std=$std")
        }
        return out
    }

}
