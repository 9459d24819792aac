package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.engine.model.StigComponentEntryPoint
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.nio.charset.StandardCharsets
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Internal

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {
    @get:Internal
    abstract val moduleLlFile: RegularFileProperty

    @get:Internal
    abstract val llvmDemanglerExecutable: Property<String>

    private fun optionalLlSymbolsFromFile(file: File): List<String> {
        // A missing path or a directory yields an empty list rather than an error.
        if (!file.exists() || !file.isFile) return emptyList()
        return file.readLines(StandardCharsets.UTF_8)
            .map(::normalizeLlSymbol)
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }

    /**
     * The key includes definedInModule and declaredOnly, so the same symbol with different flags
     * counts as a different point.
     */
    private fun pointKey(point: StigComponentInterfacePoint): String =
        "${point.symbol}|${point.kind.name}|${point.definedInModule}|${point.declaredOnly}"

    private fun entryPointKey(entryPoint: StigComponentEntryPoint): String =
        "${entryPoint.symbol}|${entryPoint.provider.name}"

    private fun validateEntryPointSymbolsAgainstModuleLl(
        entryPoints: List<StigComponentEntryPoint>,
        moduleLlFile: File
    ) {
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        // Blank normalized names are dropped here, so they are never reported as missing from
        // module.ll.
        val missing = entryPoints
            .map { normalizeLlSymbol(it.name) }
            .distinct()
            .filter { it.isNotBlank() }
            .filterNot(availableSymbols::contains)
        check(missing.isEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: ${missing.size} entry point symbol(s) are missing in module.ll: " +
                missing.joinToString(", ")
        }
    }

    private fun validatePostconditions(
        outputFile: File,
        expectedPoints: List<StigComponentInterfacePoint>,
        expectedEntryPoints: List<StigComponentEntryPoint>,
        moduleLlFile: File
    ) {
        check(outputFile.exists() && outputFile.isFile) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file is missing: ${outputFile.absolutePath}"
        }
        // A zero-length file is rejected here with a clear message before Jackson tries to parse
        // it.
        check(outputFile.length() > 0L) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file is empty: ${outputFile.absolutePath}"
        }
        val mapper = jacksonObjectMapper()
        val parsed = mapper.readValue(outputFile, StigComponentInterfacePointsFile::class.java)
        check(parsed.points.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file contains no interface points: ${outputFile.absolutePath}"
        }
        check(parsed.entryPoints.isNotEmpty()) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file contains no entry points: ${outputFile.absolutePath}"
        }
        // Null and blank demangled names both fail.
        check(parsed.points.all { !it.demangledName.isNullOrBlank() }) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file contains interface points without demangled names: ${outputFile.absolutePath}"
        }
        check(parsed.entryPoints.all { !it.demangledName.isNullOrBlank() }) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output file contains entry points without demangled names: ${outputFile.absolutePath}"
        }
        // Keys are compared as sets, so order and duplicate entries in the file never cause a
        // mismatch. Only the two set sizes appear in the failure message.
        val expectedKeys = expectedPoints.map(::pointKey).toSet()
        val actualKeys = parsed.points.map(::pointKey).toSet()
        check(expectedKeys == actualKeys) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: output content mismatch (expected=${expectedKeys.size}, actual=${actualKeys.size})"
        }
        val expectedEntryKeys = expectedEntryPoints.map(::entryPointKey).toSet()
        val actualEntryKeys = parsed.entryPoints.map(::entryPointKey).toSet()
        check(expectedEntryKeys == actualEntryKeys) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: entry point content mismatch (expected=${expectedEntryKeys.size}, actual=${actualEntryKeys.size})"
        }
        // The module.ll symbol lookups run only after all the structural and content checks have
        // passed.
        validateOutputSymbolsAgainstModuleLl(parsed.points, moduleLlFile)
        validateEntryPointSymbolsAgainstModuleLl(parsed.entryPoints, moduleLlFile)
    }

    private fun validateDiscoverySymbolsPostconditions(
        outputFile: File?,
        expectedSymbols: List<String>
    ) {
        // A null file means no discovery output is expected, and every check is skipped.
        if (outputFile == null) return
        check(outputFile.exists() && outputFile.isFile) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: discovery symbols output file is missing: ${outputFile.absolutePath}"
        }
        check(outputFile.length() > 0L) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: discovery symbols output file is empty: ${outputFile.absolutePath}"
        }
        val mapper = jacksonObjectMapper()
        val parsed = mapper.readValue(outputFile, StigSymbolSetFile::class.java)
        // Both sides are normalized, stripped of blanks, deduplicated and sorted the same way.
        // Order, duplicates and blank entries in the written file therefore never fail this check.
        val expected = expectedSymbols.map(::normalizeLlSymbol).filter { it.isNotBlank() }.distinct().sorted()
        val actual = parsed.symbols.map(::normalizeLlSymbol).filter { it.isNotBlank() }.distinct().sorted()
        check(actual == expected) {
            "stigAnalyzeP5DeriveInterfacePoints postcondition failed: discovery symbols output mismatch (expected=${expected.size}, actual=${actual.size})"
        }
    }

}
