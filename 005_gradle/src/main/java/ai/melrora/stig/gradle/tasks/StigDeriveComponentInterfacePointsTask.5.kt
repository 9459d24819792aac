package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.analysis.StigSymbolSetFile
import ai.melrora.stig.engine.model.StigComponentEntryPoint
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask
import java.io.File

@CacheableTask
abstract class StigDeriveComponentInterfacePointsTask : DefaultTask() {

    /**
     * Rereads the written file and checks it against the in-memory results. Any failed check
     * throws IllegalStateException, so the task fails instead of leaving a bad output.
     */
    private fun validatePostconditions(
        outputFile: File,
        expectedPoints: List<StigComponentInterfacePoint>,
        expectedEntryPoints: List<StigComponentEntryPoint>,
        moduleLlFile: File,
    ) {
        check(outputFile.exists() && outputFile.isFile) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file is missing: ${outputFile.absolutePath}"
        }
        // Checked before parsing so that an empty file fails with this message rather than a
        // Jackson parse error.
        check(outputFile.length() > 0L) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file is empty: ${outputFile.absolutePath}"
        }

        val mapper = jacksonObjectMapper()
        val parsed = mapper.readValue(outputFile, StigComponentInterfacePointsFile::class.java)
        // An empty result fails here even when the expected lists are also empty.
        check(parsed.points.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file contains no interface points: ${outputFile.absolutePath}"
        }
        check(parsed.entryPoints.isNotEmpty()) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file contains no entry points: ${outputFile.absolutePath}"
        }
        check(parsed.points.none { it.demangledName.isNullOrBlank() }) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file contains interface points without demangled names: ${outputFile.absolutePath}"
        }
        check(parsed.entryPoints.none { it.demangledName.isNullOrBlank() }) {
            "stigDeriveComponentInterfacePoints postcondition failed: output file contains entry points without demangled names: ${outputFile.absolutePath}"
        }

        // Compared as key sets, so order and duplicates are ignored. Only fields in the key are
        // checked.
        val expectedKeys = expectedPoints.map(::pointKey).toSet()
        val actualKeys = parsed.points.map(::pointKey).toSet()
        check(expectedKeys == actualKeys) {
            "stigDeriveComponentInterfacePoints postcondition failed: output content mismatch " +
                    "(expected=${expectedKeys.size}, actual=${actualKeys.size})"
        }
        val expectedEntryKeys = expectedEntryPoints.map(::entryPointKey).toSet()
        val actualEntryKeys = parsed.entryPoints.map(::entryPointKey).toSet()
        check(expectedEntryKeys == actualEntryKeys) {
            "stigDeriveComponentInterfacePoints postcondition failed: entry point content mismatch " +
                    "(expected=${expectedEntryKeys.size}, actual=${actualEntryKeys.size})"
        }

        // Symbol checks against the module file run only after the content matches.
        validateOutputSymbolsAgainstModuleLl(parsed.points, moduleLlFile)
        validateEntryPointSymbolsAgainstModuleLl(parsed.entryPoints, moduleLlFile)
    }

    private fun validateDiscoverySymbolsPostconditions(
        outputFile: File?,
        expectedSymbols: List<String>,
    ) {
        // Null means no discovery symbols file was asked for, so there is nothing to check.
        if (outputFile == null) return

        check(outputFile.exists() && outputFile.isFile) {
            "stigDeriveComponentInterfacePoints postcondition failed: discovery symbols output file is missing: ${outputFile.absolutePath}"
        }
        check(outputFile.length() > 0L) {
            "stigDeriveComponentInterfacePoints postcondition failed: discovery symbols output file is empty: ${outputFile.absolutePath}"
        }

        val mapper = jacksonObjectMapper()
        val parsed = mapper.readValue(outputFile, StigSymbolSetFile::class.java)
        // Both sides are normalized, stripped of blanks, deduplicated and sorted, so only the
        // distinct symbol set must match.
        val expected = expectedSymbols.map(::normalizeLlSymbol).filter { it.isNotBlank() }.distinct().sorted()
        val actual = parsed.symbols.map(::normalizeLlSymbol).filter { it.isNotBlank() }.distinct().sorted()
        check(actual == expected) {
            "stigDeriveComponentInterfacePoints postcondition failed: discovery symbols output mismatch " +
                    "(expected=${expected.size}, actual=${actual.size})"
        }
    }
}
