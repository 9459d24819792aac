/*
 * Cross-checks three generated JSON inputs against each other and fails the build on any
 * disagreement. The configured analyzer entry point names in the harness contract must equal the
 * set of `demangledName` values in the interface points. Each of those names must map to a
 * non-blank `name` symbol, and every run in the analyzer run plan must list exactly that symbol
 * set. Failures throw a GradleException prefixed with the task path. Success writes a marker with
 * entry and run counts.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.commands.initsourceanalysis.SourceAnalysisHarnessContract
import ai.melrora.stig.gradle.support.writeMarker
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class StigCheckSourceAnalysisHarnessRunPlanTask : DefaultTask() {
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val harnessContractFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val analyzerRunPlanFile: RegularFileProperty

    @get:OutputFile
    abstract val markerFile: RegularFileProperty

    @TaskAction
    fun check() {
        val mapper = jacksonObjectMapper()
        val contract = mapper.readValue<SourceAnalysisHarnessContract>(harnessContractFile.get().asFile)
        // Converting to a set drops order and duplicates, so all later comparisons are
        // order-insensitive.
        val configuredEntries = contract.configuredAnalyzerEntryPoints.toSet()
        if (configuredEntries.isEmpty()) {
            throw GradleException("$path: generated harness contract has no configured analyzer entry points")
        }

        val interfacePoints = mapper.readTree(interfacePointsFile.get().asFile)
        // If `entryPoints` is absent, `path` yields a missing node that iterates as empty, so the
        // map is empty and the key check below fails. A duplicate `demangledName` keeps the last
        // `name`.
        val derivedEntries = interfacePoints.path("entryPoints").associate { entry ->
            entry.path("demangledName").asText() to entry.path("name").asText()
        }
        // For example, contract {a, b} against derived keys {a} throws with "[a]" versus "[a, b]".
        if (derivedEntries.keys != configuredEntries) {
            throw GradleException(
                "$path: derived analyzer entries ${derivedEntries.keys.sorted()} " +
                    "do not match generated-harness contract entries ${configuredEntries.sorted()}"
            )
        }
        // A missing `name` field reads as an empty string through `asText`, so this also catches
        // entries that lack the field entirely.
        if (derivedEntries.values.any(String::isBlank)) {
            throw GradleException("$path: one or more configured analyzer entries have no retained LLVM definition")
        }

        // Runs are compared by symbol names, not by demangled names. Two demangled names sharing
        // one symbol collapse into a single expected entry.
        val expectedSymbols = derivedEntries.values.toSet()
        val runPlan = mapper.readTree(analyzerRunPlanFile.get().asFile)
        // Required because `forEach` on a JSON object would iterate its field values instead of
        // runs.
        if (!runPlan.isArray) {
            throw GradleException("$path: analyzer run plan must be a JSON array")
        }
        // An empty array passes this loop, and the marker then reports 0 analyzer runs.
        runPlan.forEach { run ->
            val actualSymbols = run.path("entryPoints").map { it.asText() }.toSet()
            if (actualSymbols != expectedSymbols) {
                throw GradleException(
                    "$path: analyzer run '${run.path("view").asText()}' uses entries " +
                        "${actualSymbols.sorted()}, expected ${expectedSymbols.sorted()}"
                )
            }
        }

        writeMarker(
            markerFile,
            "status" to "ok (${configuredEntries.size} configured entries, ${runPlan.size()} analyzer runs)",
        )
    }
}
