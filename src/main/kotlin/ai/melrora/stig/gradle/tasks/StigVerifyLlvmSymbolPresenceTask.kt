/*
 * Checks that every required symbol, read from a JSON list, is declared or defined in an LLVM IR
 * text module and, when a main PhASAR run-plan is given, is also named in that plan. The run()
 * method validates its inputs and normalizes the required names. It then scans the module line by
 * line through loadLlDeclaredOrDefinedSymbols and fails with a GradleException that lists any
 * names not found. Next it checks the plan's entry points, source names and sink names, and writes
 * a JSON report of counts only after both checks pass.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.analysis.StigPhasarRunPlanEntry
import ai.melrora.stig.gradle.tasks.support.stigLogInputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogOutputPaths
import ai.melrora.stig.gradle.tasks.support.stigLogValidationResult

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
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
abstract class StigVerifyLlvmSymbolPresenceTask : DefaultTask() {

    /**
     * The convention gives the onlyIf predicate a value when nothing is configured; if codePresent
     * is set to false, Gradle skips the action and no report is written.
     */
    init {
        codePresent.convention(true)
        onlyIf("code present") { codePresent.get() }
    }

    /**
     * RELATIVE path sensitivity keys the build cache on the path below the project, not the
     * absolute location, so moving the checkout does not by itself invalidate cached results.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLlFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val requiredSymbolsFile: RegularFileProperty

    /**
     * When this is unset the plan check is skipped, and the report then shows mainPlanSymbolsCount
     * -1 and mainPlanMissingCount 0.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val mainPhasarRunPlanFile: RegularFileProperty

    @get:OutputFile
    abstract val reportFile: RegularFileProperty

    @get:Input
    abstract val codePresent: Property<Boolean>

    @TaskAction
    fun run() {
        val taskName = "stigVerifyLlvmSymbolPresence"
        logger.lifecycle("$taskName: start")
        val taskStartNanos = System.nanoTime()
        val moduleLl = moduleLlFile.get().asFile
        val requiredFile = requiredSymbolsFile.get().asFile
        val report = reportFile.get().asFile
        logger.stigLogInputPaths(taskName, linkedMapOf(
            "moduleLlFile" to moduleLl,
            "requiredSymbolsFile" to requiredFile
        ))
        logger.stigLogOutputPaths(taskName, linkedMapOf("reportFile" to report))

        // These require calls throw IllegalArgumentException before any parsing, so an absent or
        // zero-length input never reaches Jackson or the line scanner.
        require(moduleLl.exists() && moduleLl.isFile) {
            "$taskName precondition failed: moduleLlFile does not point to an existing file: ${moduleLl.absolutePath}"
        }
        require(moduleLl.length() > 0L) {
            "$taskName precondition failed: moduleLlFile is empty: ${moduleLl.absolutePath}"
        }
        require(requiredFile.exists() && requiredFile.isFile) {
            "$taskName precondition failed: requiredSymbolsFile does not point to an existing file: ${requiredFile.absolutePath}"
        }
        require(requiredFile.length() > 0L) {
            "$taskName precondition failed: requiredSymbolsFile is empty: ${requiredFile.absolutePath}"
        }

        val mapper = jacksonObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
        // Names are trimmed and stripped of surrounding quotes, for example `  "foo"  ` becomes
        // foo, and blanks are dropped. Duplicates are removed and the list is sorted, so the
        // missing-symbol list below comes out in a stable order. A JSON object without a symbols
        // key falls back to the empty default and is rejected at the next check.
        val requiredSymbols = mapper.readValue(requiredFile, SymbolSetFile::class.java).symbols
            .map { it.normalizeLlSymbol() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
        require(requiredSymbols.isNotEmpty()) {
            "$taskName precondition failed: requiredSymbolsFile contains no symbols: ${requiredFile.absolutePath}"
        }
        logger.stigLogValidationResult(
            taskName,
            "input validation",
            true,
            5,
            "requiredSymbols=${requiredSymbols.size}"
        )

        // The loader itself throws if the module yields no symbols at all, so an empty set never
        // reaches the comparison.
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLl)
        // Because requiredSymbols is sorted, missing keeps that order, and the exception message
        // stays the same across runs for the same inputs.
        val missing = requiredSymbols.filter { it !in availableSymbols }
        if (missing.isNotEmpty()) {
            throw GradleException(
                "$taskName failed: ${missing.size} required symbol(s) are missing in module.ll: ${missing.joinToString(", ")}"
            )
        }

        // -1 means no main run-plan was checked
        var mainPlanSymbolsCount = -1
        var mainPlanMissingCount = 0
        mainPhasarRunPlanFile.orNull?.asFile?.let { planFile ->
            require(planFile.exists() && planFile.isFile && planFile.length() > 0L) {
                "$taskName precondition failed: mainPhasarRunPlanFile does not point to a non-empty file: ${planFile.absolutePath}"
            }
            // Sources and sinks may be null in an entry and are treated as empty. Entry points are
            // concatenated directly, and all three lists go through the same normalization as the
            // required names.
            val planEntries = mapper.readValue(planFile, object : TypeReference<List<StigPhasarRunPlanEntry>>() {})
            val planSymbols = planEntries
                .flatMap { entry ->
                    val sourceNames = entry.sources.orEmpty().map { it.name }
                    val sinkNames = entry.sinks.orEmpty().map { it.name }
                    entry.entryPoints + sourceNames + sinkNames
                }
                .map { it.normalizeLlSymbol() }
                .filter { it.isNotBlank() }
                .toSet()
            mainPlanSymbolsCount = planSymbols.size
            // Every required symbol must appear somewhere in the plan, in any entry and in any
            // role; being present in module.ll alone is not enough.
            val planMissing = requiredSymbols.filter { it !in planSymbols }
            mainPlanMissingCount = planMissing.size
            if (planMissing.isNotEmpty()) {
                throw GradleException(
                    "$taskName failed: ${planMissing.size} required symbol(s) are absent from the main PhASAR run-plan (${planFile.absolutePath}): ${planMissing.joinToString(", ")}"
                )
            }
        }

        // The parent directory is created first because writeValue does not create missing
        // directories.
        report.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(
            report,
            mapOf(
                "requiredSymbolsCount" to requiredSymbols.size,
                "availableSymbolsCount" to availableSymbols.size,
                "missingSymbolsCount" to 0,
                "mainPlanSymbolsCount" to mainPlanSymbolsCount,
                "mainPlanMissingCount" to mainPlanMissingCount
            )
        )
        require(report.exists() && report.isFile && report.length() > 0L) {
            "$taskName postcondition failed: report file missing or empty: ${report.absolutePath}"
        }
        logger.stigLogValidationResult(
            taskName,
            "output generation",
            true,
            2,
            "missingSymbols=0 reportBytes=${report.length()}"
        )

        // Integer division gives whole milliseconds, which are then shown as seconds; for example,
        // 1234 ms is logged as 1.234 s.
        val elapsedMs = (System.nanoTime() - taskStartNanos) / 1_000_000
        logger.lifecycle(
            "stigVerifyLlvmSymbolPresence: validated {} required symbol(s) in {} ({} s)",
            requiredSymbols.size, moduleLl.absolutePath, elapsedMs / 1000.0
        )
    }

    /**
     * The file is streamed line by line, and only the first regex match on each line is used. The
     * linked set drops names defined more than once while keeping first-seen order.
     */
    private fun loadLlDeclaredOrDefinedSymbols(moduleLlFile: File): Set<String> {
        val symbols = linkedSetOf<String>()
        moduleLlFile.forEachLine { line ->
            val match = llDefineOrDeclareSymbolRegex.find(line) ?: return@forEachLine
            val symbol = match.groupValues.getOrNull(1).orEmpty().trim().normalizeLlSymbol()
            if (symbol.isNotBlank()) symbols += symbol
        }
        if (symbols.isEmpty()) {
            throw GradleException("No LLVM declared/defined symbols found in ${moduleLlFile.absolutePath}")
        }
        return symbols
    }

    /**
     * removeSurrounding strips quotes only when both ends have one, so a value like "abc is
     * returned unchanged apart from trimming.
     */
    private fun String.normalizeLlSymbol(): String = trim().removeSurrounding("\"")

    private data class SymbolSetFile(
        val symbols: List<String> = emptyList()
    )

    companion object {
        // Captures the symbol name after '@' on LLVM IR define/declare lines
        private val llDefineOrDeclareSymbolRegex = Regex("""^\s*(?:define|declare)\b.*@([^ (]+)\(""")
    }
}
