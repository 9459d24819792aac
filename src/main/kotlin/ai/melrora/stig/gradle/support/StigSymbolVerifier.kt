package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.engine.llvm.execution.NativeToolExecutor
import ai.melrora.stig.problems.MissingResource
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger
import org.gradle.process.ExecOperations

/**
 * Verifies that the required application symbols are present, running the native tools through
 * [execOperations] and reporting events under the operation derived from [taskName].
 * Returns the symbols that could not be resolved.
 */
internal fun verifyRequiredSymbolsPresent(
    inputs: SymbolVerifierInputs,
    execOperations: ExecOperations,
    logger: Logger,
    taskName: String,
    reporter: GradleStigProblemReporter,
    events: StigTaskReporter? = null,
): List<UnresolvedApplicationSymbol> =
    verifyRequiredSymbolsWithTools(
        inputs,
        execOperations.asNativeToolExecutor(),
        stigEventReporter(logger, stigOperationForTask(taskName).area, stigOperationForTask(taskName).operation),
        taskName,
        reporter,
        events,
    )

/**
 * The symbol verification with [tools] running opt, llvm-nm and llvm-cxxfilt. With
 * [SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS] every symbol the module still references after
 * `strip-dead-prototypes` without defining it is checked; with
 * [SymbolVerificationMode.CHECK_REQUIRED_ANALYZER_SYMBOLS] every symbol of the required-symbols file must be defined
 * in the module. A checked symbol matching an ignore pattern, or of a runtime the analyzer models (the C++ ABI, the
 * C++ standard library, POSIX, the modeled C library), is an allowed external symbol; the others are unresolved
 * application symbols, each with the provenance unit that references it when one does. Both reports are written,
 * and each unresolved symbol is reported as a HIGH problem.
 */
internal fun verifyRequiredSymbolsWithTools(
    inputs: SymbolVerifierInputs,
    tools: NativeToolExecutor,
    events: StigTaskReporter,
    taskName: String,
    reporter: GradleStigProblemReporter,
    taskEvents: StigTaskReporter? = null,
): List<UnresolvedApplicationSymbol> {
    val log = taskEvents ?: events
    val checked: List<Pair<String, UnresolvedApplicationSymbolReason>> = when (inputs.mode) {
        SymbolVerificationMode.CHECK_ALL_UNDEFINED_SYMBOLS -> {
            val moduleBc = inputs.moduleBcFile
                ?: throw GradleException("$taskName: symbol verification of all undefined symbols needs the module bitcode")
            llvmReferencedUndefinedSymbols(tools, moduleBc, inputs.prototypeStrippedModuleFile, inputs.optBinary, inputs.nmBinary)
                .map { it to UnresolvedApplicationSymbolReason.UNDEFINED_IN_BITCODE }
        }
        SymbolVerificationMode.CHECK_REQUIRED_ANALYZER_SYMBOLS -> {
            val requiredFile = inputs.requiredSymbolsFile
                ?: throw GradleException("$taskName: symbol verification of the analyzer symbols needs the required-symbols file")
            val defined = inputs.moduleLlFile.readLines().mapNotNull { line ->
                if (line.startsWith("define")) llDefineOrDeclareSymbolRegex.find(line)?.groupValues?.get(1)?.let(::normalizeLlSymbol) else null
            }.toSet()
            jacksonObjectMapper().readValue<StigSymbolSetFile>(requiredFile).symbols.map(::normalizeLlSymbol)
                .filter { it.isNotBlank() && it !in defined }.distinct()
                .map { it to UnresolvedApplicationSymbolReason.MISSING_DISCOVERED_SYMBOL }
        }
    }
    val demangled = demangleWithTools(tools, checked.map { it.first }, inputs.cxxfiltBinary)
    val ignore = inputs.ignorePatterns.filter(String::isNotBlank)
        .map { pattern -> Regex(pattern.split('*').joinToString(".*") { Regex.escape(it) }) }
    val referencingUnits by lazy { referencingProvenanceUnits(tools, inputs) }
    val allowed = mutableListOf<AllowedExternalSymbol>()
    val unresolved = mutableListOf<UnresolvedApplicationSymbol>()
    for ((mangled, reason) in checked.sortedBy { it.first }) {
        val symbol = demangled[mangled] ?: mangled
        val mangledName = mangled.takeIf { it != symbol }
        val category = if (ignore.any { it.matches(symbol) || it.matches(mangled) }) {
            SymbolCategory.CONFIGURED_IGNORE
        } else {
            classifySymbol(symbol, mangledName)
        }
        if (category != null) {
            allowed += AllowedExternalSymbol(symbol, mangledName, category)
        } else {
            unresolved += UnresolvedApplicationSymbol(symbol, mangledName, referencingUnits[mangled], reason)
        }
    }
    val mapper = jacksonObjectMapper().writerWithDefaultPrettyPrinter()
    inputs.unresolvedApplicationSymbolsOutFile.apply { parentFile?.mkdirs() }
        .let { mapper.writeValue(it, UnresolvedApplicationSymbolsReport(inputs.mode, unresolved.size, unresolved)) }
    inputs.allowedExternalSymbolsOutFile.apply { parentFile?.mkdirs() }
        .let { mapper.writeValue(it, AllowedExternalSymbolsReport(inputs.mode, allowed.size, allowed)) }
    log.lifecycle(
        StigLogEvent.PROGRESS,
        "symbol verification ({}): {} checked, {} allowed external, {} unresolved application symbol(s)",
        inputs.mode, checked.size, allowed.size, unresolved.size,
    )
    reporter.reportAll(
        unresolved.map { entry ->
            MissingResource(
                "Application symbol '${entry.symbol}' is referenced by the module of ${inputs.projectPath} but defined nowhere in it.",
                ProblemSeverity.HIGH,
                listOfNotNull(entry.mangled?.let { "mangled=$it" }, entry.filePath?.let { "referencedBy=$it" }, "reason=${entry.reason}")
                    .joinToString(", "),
            )
        },
    )
    return unresolved
}

/**
 * The symbols [moduleBc] references without defining them, after `opt -passes=strip-dead-prototypes` (written to
 * [strippedFile]) dropped the declarations nothing uses; LLVM intrinsics are left out.
 */
internal fun llvmReferencedUndefinedSymbols(
    tools: NativeToolExecutor,
    moduleBc: File,
    strippedFile: File,
    optBinary: String,
    nmBinary: String,
): Set<String> {
    strippedFile.parentFile?.mkdirs()
    val strip = tools.run(
        listOf(resolveExecutable(optBinary), "-passes=strip-dead-prototypes", moduleBc.absolutePath, "-o", strippedFile.absolutePath),
        null,
        null,
    )
    if (strip.exitCode != 0 || !strippedFile.isFile) {
        throw GradleException("opt strip-dead-prototypes failed for ${moduleBc.absolutePath}: ${strip.output.trim()}")
    }
    return nmSymbols(tools, nmBinary, strippedFile, defined = false).filterNot { it.startsWith("llvm.") }.toSortedSet()
}

/** The defined (or undefined) symbol names llvm-nm lists for [file]. */
internal fun nmSymbols(tools: NativeToolExecutor, nmBinary: String, file: File, defined: Boolean): Set<String> {
    val result = tools.run(
        listOf(resolveExecutable(nmBinary), if (defined) "--defined-only" else "--undefined-only", "--just-symbol-name", file.absolutePath),
        null,
        null,
    )
    if (result.exitCode != 0) throw GradleException("llvm-nm failed for ${file.absolutePath}: ${result.output.trim()}")
    return result.output.lineSequence().map(String::trim).filter(String::isNotEmpty).toSet()
}

/** Demangled names of [symbols] by `llvm-cxxfilt -n`; empty when the demangler fails or answers out of step. */
internal fun demangleWithTools(tools: NativeToolExecutor, symbols: List<String>, cxxfiltBinary: String): Map<String, String> {
    val unique = symbols.map(String::trim).filter(String::isNotBlank).distinct()
    if (unique.isEmpty()) return emptyMap()
    val cxxfilt = runCatching { resolveExecutable(cxxfiltBinary) }.getOrElse { return emptyMap() }
    val result = tools.run(listOf(cxxfilt, "-n"), null, unique.joinToString("\n", postfix = "\n"))
    val lines = result.output.lines().map(String::trimEnd).filter(String::isNotBlank)
    return if (result.exitCode == 0 && lines.size == unique.size) unique.zip(lines).toMap() else emptyMap()
}

/**
 * For each symbol some unit of the provenance build references without defining it, the source file of the first
 * such unit: the units are the bitcode files of [SymbolVerifierInputs.provenanceBcDir], whose compile commands (by
 * their `-o` output) name the source.
 */
private fun referencingProvenanceUnits(tools: NativeToolExecutor, inputs: SymbolVerifierInputs): Map<String, String> {
    val bcDir = inputs.provenanceBcDir?.takeIf(File::isDirectory) ?: return emptyMap()
    val sourceByBitcode = inputs.provenanceCompileCommandsFile?.takeIf(File::isFile)
        ?.let { jacksonObjectMapper().readValue<List<CompileCommandEntry>>(it) }.orEmpty()
        .mapNotNull { entry ->
            val arguments = entry.arguments.orEmpty()
            val output = arguments.getOrNull(arguments.indexOf("-o") + 1)?.takeIf { "-o" in arguments } ?: return@mapNotNull null
            val source = entry.file ?: return@mapNotNull null
            File(output).name to source
        }.toMap()
    val units = mutableMapOf<String, String>()
    bcDir.listFiles { file -> file.isFile && file.name.endsWith(".bc") }.orEmpty().sortedBy { it.name }.forEach { bc ->
        val source = sourceByBitcode[bc.name] ?: bc.absolutePath
        nmSymbols(tools, inputs.nmBinary, bc, defined = false).forEach { units.putIfAbsent(it, source) }
    }
    return units
}
