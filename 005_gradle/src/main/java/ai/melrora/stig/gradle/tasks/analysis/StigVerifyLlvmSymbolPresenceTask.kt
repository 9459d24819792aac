package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.demangleSymbols
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.gradle.support.sha1Hex

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Verifies symbol availability in the aggregated LLVM module.
 *
 * Two modes:
 *  - `CHECK_DISCOVERED_SYMBOLS`: reads the discovered symbols as required set, checks against module.ll declarations/definitions.
 *  - `CHECK_ALL_UNDEFINED_SYMBOLS`: runs `llvm-nm --undefined-only` on the global .bc module, demangles, reports all undefined symbols.
 *
 * Also classifies known runtime/stdlib symbols and reports them separately.
 *
 * Outputs:
 * - missing symbols JSON (empty list if all resolved)
 * - known symbols JSON
 */
@CacheableTask
abstract class StigVerifyLlvmSymbolPresenceTask : DefaultTask() {

    init {
        codePresent.convention(true)
        verificationMode.convention(SymbolVerificationMode.CHECK_DISCOVERED_SYMBOLS)
        nmBinary.convention("llvm-nm")
        cxxfiltBinary.convention("llvm-cxxfilt")
        // When codePresent is false the action never runs and no report files are written.
        onlyIf("code present") { codePresent.get() }
    }

    @get:Inject
    abstract val execOperations: ExecOperations

    /** Aggregated module.ll (always required). */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLlFile: RegularFileProperty

    /** Discovered/required symbols JSON (required in CHECK_DISCOVERED_SYMBOLS mode). */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val requiredSymbolsFile: RegularFileProperty

    /** Global .bc module (required in CHECK_ALL_UNDEFINED_SYMBOLS mode for llvm-nm scanning). */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBcFile: RegularFileProperty

    /** Main PhASAR run plan file. */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val mainPhasarRunPlanFile: RegularFileProperty

    /** Prefiltered bitcode directory (for file path resolution). */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val prefilteredBcDir: DirectoryProperty

    /** Prefiltered compile commands JSON (hash→file mapping). */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val prefilteredCompileCommandsFile: RegularFileProperty

    /** Output: only unresolved symbols needing stubs (empty list = all resolved). */
    @get:OutputFile
    abstract val missingSymbolsFile: RegularFileProperty

    /** Output: known runtime/stdlib/modeled symbols (informational). */
    @get:OutputFile
    abstract val knownSymbolsFile: RegularFileProperty

    /** Code present marker. */
    @get:Input
    abstract val codePresent: Property<Boolean>

    /** Verification mode: discovered symbols or all undefined symbols. */
    @get:Input
    abstract val verificationMode: Property<SymbolVerificationMode>

    /** Optional fail threshold. */
    @get:Input
    @get:Optional
    abstract val failCodeAnalysisAt: Property<String>

    @get:Input
    abstract val nmBinary: Property<String>

    @get:Input
    abstract val cxxfiltBinary: Property<String>

    @TaskAction
    fun run() {
        val prefix = "stigAnalyzeP5VerifySymbols"
        val mode = verificationMode.get()
        logger.lifecycle("$prefix: start (mode={})", mode)
        val startNs = System.nanoTime()

        // 1. Precondition: module.ll must exist and be non-empty
        val moduleFile = moduleLlFile.get().asFile
        require(moduleFile.exists() && moduleFile.isFile) {
            "$prefix precondition failed: moduleLlFile does not point to an existing file: ${moduleFile.absolutePath}"
        }
        require(moduleFile.length() > 0L) {
            "$prefix precondition failed: moduleLlFile is empty: ${moduleFile.absolutePath}"
        }

        val objectMapper = jacksonObjectMapper().apply {
            // Null mangled and filePath values are left out of both JSON reports rather than
            // written as null.
            setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        }

        // 2. Mode-specific symbol collection
        val discoveredSymbols: List<MissingSymbolEntry> = when (mode) {
            SymbolVerificationMode.CHECK_DISCOVERED_SYMBOLS -> runDiscoveredSymbolsMode(prefix, moduleFile)
            SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS -> runAllSymbolsMode(prefix)
        }

        // 3. Classify: every discovered symbol is either KNOWN or MISSING (no middle ground)
        val missing = mutableListOf<MissingSymbolEntry>()
        val known = mutableListOf<KnownSymbolEntry>()

        // Both modes pass through the same classification. Entries from discovered mode carry only
        // the normalized name, with no mangled form.
        for (entry in discoveredSymbols) {
            val category = classifySymbol(entry.symbol, entry.mangled)
            if (category != null) {
                known.add(KnownSymbolEntry(symbol = entry.symbol, mangled = entry.mangled, category = category))
            } else {
                missing.add(entry)
            }
        }

        // Groups missing symbols by everything before the last "::", so members of the same class
        // or namespace sit together. A plain C name has no "::", so it sorts by its whole name. A
        // null file path sorts as "", ahead of resolved paths.
        val missingSorted = missing.sortedWith(compareBy({ it.symbol.substringBeforeLast("::") }, { it.filePath ?: "" }))
        val knownSorted = known.sortedWith(compareBy({ it.category.name }, { it.symbol }))

        // 4. Write missing symbols report (empty list if all resolved)
        val missingReport = MissingSymbolsReport(mode = mode, missingCount = missingSorted.size, symbols = missingSorted)
        // Creates the parent directories so the writer can open the report file.
        val missingOut = missingSymbolsFile.get().asFile.also { it.parentFile.mkdirs() }
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(missingOut, missingReport)

        // 5. Write known symbols report (runtime/stdlib info)
        val knownReport = KnownSymbolsReport(mode = mode, knownCount = knownSorted.size, symbols = knownSorted)
        val knownOut = knownSymbolsFile.get().asFile.also { it.parentFile.mkdirs() }
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(knownOut, knownReport)

        logger.lifecycle("$prefix: {} symbols needing stubs → {}", missingSorted.size, missingOut.absolutePath)
        logger.lifecycle("$prefix: {} known runtime/stdlib symbols → {}", knownSorted.size, knownOut.absolutePath)
        // The log shows only the first 20 entries; the full list is in the missing report.
        for (entry in missingSorted.take(20)) {
            val sourceFile = entry.filePath?.let { " ($it)" } ?: ""
            logger.lifecycle("$prefix:   STUB: {} [{}]{}", entry.symbol, entry.reason, sourceFile)
        }
        if (missingSorted.size > 20) {
            logger.lifecycle("$prefix:   ... and {} more", missingSorted.size - 20)
        }

        // Elapsed time in whole milliseconds, printed as seconds; for example 1234 ms logs as
        // 1.234 s.
        val durationMs = (System.nanoTime() - startNs) / 1_000_000
        logger.lifecycle("$prefix: done ({} s)", durationMs / 1000.0)

        // 6. Fail if configured and issues were found
        if (missingSorted.isNotEmpty()) {
            // Any non-blank value makes missing symbols fatal. The value itself only appears in
            // the message, and a blank value counts as unset.
            val configuredFail = failCodeAnalysisAt.orNull?.trim()?.takeIf { it.isNotBlank() }
            if (configuredFail != null) {
                throw GradleException(
                    "$prefix: ${missingSorted.size} unresolved application symbol(s) " +
                        "(severity=CRITICAL, failCodeAnalysisAt=$configuredFail). " +
                        "Provide stubs or add the missing compilation units. See ${missingOut.absolutePath}",
                )
            }
        }
    }

    private fun runDiscoveredSymbolsMode(
        prefix: String,
        moduleFile: java.io.File,
    ): List<MissingSymbolEntry> {
        // This mapper only reads, so it needs no NON_NULL setting.
        val objectMapper = jacksonObjectMapper()
        // Load discovered symbols
        val requiredFile = requiredSymbolsFile.orNull?.asFile
        require(requiredFile != null && requiredFile.exists() && requiredFile.isFile) {
            "$prefix precondition failed: requiredSymbolsFile must be set in DISCOVERED_SYMBOLS mode"
        }
        require(requiredFile.length() > 0L) {
            "$prefix precondition failed: requiredSymbolsFile is empty: ${requiredFile.absolutePath}"
        }

        val payload = objectMapper.readValue(requiredFile, SymbolSetFile::class.java)
        // Normalizing can turn entries blank or equal, so blanks are dropped and duplicates
        // removed before the emptiness check.
        val required = payload.symbols.map { normalizeLlSymbol(it) }.filter { it.isNotBlank() }.distinct()
        // A file with no "symbols" key parses to an empty list and fails here.
        require(required.isNotEmpty()) {
            "$prefix precondition failed: requiredSymbolsFile contains no symbols (DISCOVERED_SYMBOLS mode expects at least one discovered symbol): ${requiredFile.absolutePath}"
        }

        // Load module.ll defined/declared symbols
        val available = loadLlDeclaredOrDefinedSymbols(moduleFile)

        // Find missing: discovered symbols not present in module.ll
        return required.filter { it !in available }
            .map { sym -> MissingSymbolEntry(symbol = sym, reason = MissingSymbolReason.MISSING_DISCOVERED_SYMBOL) }
    }

    private fun runAllSymbolsMode(prefix: String): List<MissingSymbolEntry> {
        val bcFile = moduleBcFile.orNull?.asFile
        // Only existence is checked here; llvm-nm rejects a path that is not a readable module.
        require(bcFile != null && bcFile.exists()) {
            "$prefix precondition failed: moduleBcFile must be set and exist in ALL_SYMBOLS mode"
        }

        // Run llvm-nm --undefined-only on the global .bc
        val nmPath = resolveExecutable(nmBinary.get())
        // --just-symbol-name prints one bare name per line, which the parsing below depends on.
        val nmArgs = listOf(nmPath, "--undefined-only", "--just-symbol-name", bcFile.absolutePath)
        val nmResult = execAndCapture(execOperations, nmArgs, null)
        // If llvm-nm fails, the task fails rather than writing reports with no symbols.
        if (nmResult.exitCode != 0) {
            throw GradleException(
                "$prefix: llvm-nm returned rc=${nmResult.exitCode}: ${nmResult.output.trim().take(500)}",
            )
        }

        val rawSymbols = nmResult.output.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("llvm-nm:") }
            .filter { !it.startsWith("llvm.") }
            .distinct()
            .sorted()
            .toList()

        // Demangle symbols
        val cxxfiltPath = cxxfiltBinary.get().trim()
        // A demangler failure is not fatal; every symbol keeps its mangled name. Classification
        // then matches only the mangled ABI prefixes and plain C names.
        val demangled = try {
            demangleSymbols(execOperations, rawSymbols, cxxfiltPath)
        } catch (e: Exception) {
            logger.info("$prefix: demangling failed: {}", e.message)
            emptyMap()
        }

        // Try to resolve file paths using prefiltered bitcode + compile commands
        val symbolToFile = buildSymbolToFileMap(prefix, rawSymbols)

        return rawSymbols.map { mangled ->
            val demangledName = demangled[mangled] ?: mangled
            MissingSymbolEntry(
                symbol = demangledName,
                mangled = if (demangledName != mangled) mangled else null,
                filePath = symbolToFile[mangled],
                reason = MissingSymbolReason.UNDEFINED_IN_BITCODE,
            )
        }
    }

    /**
     * Builds a mapping from mangled symbol name → source file path.
     *
     * For each symbol undefined in the global .bc, find which prefiltered per-file
     * .bc module defines it, and map that module back to its source file via the
     * prefiltered compile commands.
     */
    private fun buildSymbolToFileMap(prefix: String, undefinedMangledSymbols: List<String>): Map<String, String> {
        val bcDir = prefilteredBcDir.orNull?.asFile
        val ccFile = prefilteredCompileCommandsFile.orNull?.asFile
        // Both optional inputs must be usable; otherwise every entry gets a null filePath.
        if (bcDir == null || !bcDir.isDirectory || ccFile == null || !ccFile.exists()) {
            logger.info("$prefix: prefiltered bitcode dir or compile commands not available, skipping file path resolution")
            return emptyMap()
        }

        // Build hash → file path map from compile commands
        val objectMapper = jacksonObjectMapper()
        val entries = try {
            // With Jackson's default settings, an unknown key in any entry fails the whole parse,
            // and that drops all file paths.
            objectMapper.readValue(ccFile, object : TypeReference<List<CompileCommandEntry>>() {})
        } catch (e: Exception) {
            logger.warn("$prefix: failed to parse prefiltered compile commands: {}", e.message)
            return emptyMap()
        }

        val hashToFile = mutableMapOf<String, String>()
        for (entry in entries) {
            // A blank directory resolves relative sources against the build process's working
            // directory.
            val workingDir = entry.directory?.takeIf { it.isNotBlank() } ?: ""
            // Entries without a "file" field contribute nothing.
            val sourceRaw = entry.file?.trim() ?: continue
            val sourceFile = if (File(sourceRaw).isAbsolute) {
                sourceRaw
            } else {
                java.io.File(workingDir.ifBlank { "." }, sourceRaw).absolutePath
            }
            // The key is the first 12 hex characters of the SHA-1 of "directory::absoluteSource".
            // Prefiltered .bc files are looked up by this key (their name without extension), so
            // both sides must build it from the same strings. The raw directory goes into the key,
            // even when blank, not the "." used for resolving.
            val hash = sha1Hex("$workingDir::$sourceFile").take(12)
            hashToFile[hash] = sourceFile
        }

        logger.info("$prefix: built hash→file map with {} entries", hashToFile.size)

        // For each prefiltered .bc, check which undefined symbols it defines
        val undefinedSet = undefinedMangledSymbols.toHashSet()
        val symbolToFile = mutableMapOf<String, String>()
        val nmPath = resolveExecutable(nmBinary.get())

        // listFiles returns null on an I/O error, which is treated as no files.
        for (bcFile in (bcDir.listFiles { f -> f.isFile && f.extension == "bc" } ?: emptyArray())) {
            val hash = bcFile.nameWithoutExtension
            // A .bc file whose name matches no compile-command hash is skipped without running
            // llvm-nm.
            val sourceFile = hashToFile[hash] ?: continue

            val nmArgs = listOf(nmPath, "--defined-only", "--just-symbol-name", bcFile.absolutePath)
            val nmResult = execAndCapture(execOperations, nmArgs, null)
            // A per-file llvm-nm failure only leaves that file's symbols without a path.
            if (nmResult.exitCode != 0) continue

            // When several prefiltered modules define the same symbol, the one listed last wins.
            // The listFiles order is not specified.
            nmResult.output.lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() && it in undefinedSet }
                .forEach { sym ->
                    symbolToFile[sym] = sourceFile
                }
        }

        logger.lifecycle("$prefix: resolved file paths for {}/{} undefined symbols", symbolToFile.size, undefinedMangledSymbols.size)
        return symbolToFile
    }

    internal data class CompileCommandEntry(
        val directory: String? = null,
        val file: String? = null,
        val command: String? = null,
        val arguments: List<String>? = null,
    )

    /**
     * The empty default lets a file without "symbols" parse, so the emptiness check can report it.
     */
    private data class SymbolSetFile(
        val symbols: List<String> = emptyList(),
    )

    companion object {
        /**
         * Symbols treated as modeled by PhASAR: memory/allocation functions
         * plus `new`/`delete` operators.
         */
        private val PHASAR_MODELED_SYMBOLS: Set<String> = setOf(
            "memcpy", "memmove", "memset",
            "malloc", "calloc", "realloc", "free",
            "operator new(unsigned long)",
            "operator new[](unsigned long)",
            "operator delete(void*)",
            "operator delete[](void*)",
            "operator delete(void*, unsigned long)",
        )

        /**
         * Demangled name prefixes of C++ ABI runtime symbols.
         */
        private val CXX_ABI_PREFIXES: List<String> = listOf(
            "__cxa_",           // C++ ABI: RTTI, exception handling, guard variables
            "__gxx_personality", // C++ exception personality
            "__dso_handle",     // DSO handle for atexit/__cxa_atexit
            "__libc_single_threaded", // libc single-thread flag
        )

        /**
         * Mangled C++ ABI symbol prefixes (from `__cxxabiv1` namespace with _Z mangling).
         * Catches mangled vtable/typeinfo symbols like:
         * - `_ZTVN10__cxxabiv117__class_type_infoE`  (vtable for __class_type_info)
         * - `_ZTIN10__cxxabiv120__function_type_infoE` (typeinfo for __function_type_info)
         */
        private val CXX_ABI_MANGLED_PREFIXES: List<String> = listOf(
            "_ZTVN10__cxxabiv1", // vtable for __cxxabiv1 type infos
            "_ZTIN10__cxxabiv1", // typeinfo for __cxxabiv1 type infos
        )

        /**
         * Runtime symbols classified as POSIX runtime.
         */
        private val POSIX_SYMBOLS: Set<String> = setOf(
            "pthread_self",
            "pthread_mutex_lock",
            "pthread_mutex_unlock",
            "pthread_getcpuclockid",
            "clock_gettime",
            "amp_isinff",
            "amp_isnanf",
        )

        /**
         * Classifies a discovered symbol as known runtime/stdlib or returns null if unclassified (missing).
         * Every symbol: either KNOWN (category is non-null) or MISSING (null → goes to the missing symbols report).
         */
        fun classifySymbol(demangled: String, mangled: String?): SymbolCategory? {
            // The first match wins. Modeled names are exact string matches against demangler
            // output, so a different spelling, such as "operator new(unsigned int)", falls through
            // to missing.
            if (demangled in PHASAR_MODELED_SYMBOLS) return SymbolCategory.PHASAR_MODELED
            if (CXX_ABI_PREFIXES.any { demangled.startsWith(it) }) return SymbolCategory.CXX_ABI_RUNTIME
            // The mangled name is non-null only when demangling changed the name, so C symbols
            // never reach this check.
            if (mangled != null && CXX_ABI_MANGLED_PREFIXES.any { mangled.startsWith(it) }) return SymbolCategory.CXX_ABI_RUNTIME
            if (demangled in POSIX_SYMBOLS) return SymbolCategory.POSIX_RUNTIME
            if (demangled.startsWith("std::")) return SymbolCategory.CXX_STDLIB
            return null
        }
    }
}
