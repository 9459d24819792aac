package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Turns component interface points into an analyzer run plan, checking entry points and
 * source/sink symbols against module.ll.
 */
@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask : DefaultTask(), StigProblemProducerTask {

    // Checks that every resolved entry point and every run plan source/sink is declared or defined in module.ll.
    private fun validateRunPlanSymbolsAgainstModuleLl(
        moduleLlFile: File,
        resolvedEntryPoints: List<String>,
        runPlan: List<AnalyzerRunPlanEntry>,
        reporter: StigProblemReporter
    ) {
        val availableSymbols = loadLlDeclaredOrDefinedSymbols(moduleLlFile)
        // Entry points are compared as given, so they must already be normalized; missing ones
        // keep their input order in the report.
        val missingEntryPoints = resolvedEntryPoints.filter { it !in availableSymbols }
        if (missingEntryPoints.isNotEmpty()) {
            skipRunPlanGeneration(
                reporter,
                PostconditionViolated(
                    "${missingEntryPoints.size} entry point symbol(s) were not found in module.ll.",
                    details = missingEntryPoints.joinToString(", ")
                )
            )
        }

        // Insertion-ordered set, so a symbol used by several run plan entries is reported once.
        val missingPathSymbols = linkedSetOf<String>()
        runPlan.forEach { entry ->
            entry.sources.forEach { source ->
                val name = source.name.trim()
                // Names are only trimmed, not normalized, before lookup; blank names are ignored
                // rather than reported.
                if (name.isNotBlank() && name !in availableSymbols) {
                    missingPathSymbols += name
                }
            }
            entry.sinks.forEach { sink ->
                val name = sink.name.trim()
                if (name.isNotBlank() && name !in availableSymbols) {
                    missingPathSymbols += name
                }
            }
        }
        if (missingPathSymbols.isNotEmpty()) {
            skipRunPlanGeneration(
                reporter,
                PostconditionViolated(
                    "${missingPathSymbols.size} source/sink symbol(s) were not found in module.ll.",
                    details = missingPathSymbols.sorted().joinToString(", ")
                )
            )
        }
    }

    private fun readComponentInterfacePoints(
        reporter: StigProblemReporter
    ): StigComponentInterfacePointsFile {
        val objectMapper = jacksonObjectMapper()
        val interfacePointsFile = interfacePointsFile.get().asFile
        val model = objectMapper.readValue(
            interfacePointsFile,
            StigComponentInterfacePointsFile::class.java
        )
        // An empty points list and an empty entry point list are each reported as a HIGH data
        // contract violation.
        if (model.points.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                DataContractViolation(
                    "interfacePointsFile contains no interface points.",
                    severity = ProblemSeverity.HIGH,
                    artifactPath = interfacePointsFile.absolutePath
                )
            )
        }
        if (model.entryPoints.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                DataContractViolation(
                    "interfacePointsFile contains no entry points.",
                    severity = ProblemSeverity.HIGH,
                    artifactPath = interfacePointsFile.absolutePath
                )
            )
        }
        return model
    }

    private fun resolveEntryPointsFromInterfacePoints(
        pointsFile: StigComponentInterfacePointsFile,
        reporter: StigProblemReporter
    ): List<String> {
        // Entries whose normalized name is blank are dropped, and duplicates keep their first
        // position.
        val resolved = pointsFile.entryPoints
            .map { normalizeLlSymbol(it.name) }
            .filter { it.isNotBlank() }
            .distinct()
        if (resolved.isEmpty()) {
            skipRunPlanGeneration(
                reporter,
                DataContractViolation(
                    "No entry points were resolved from interfacePointsFile.",
                    severity = ProblemSeverity.HIGH
                )
            )
        }
        // Prefer demangled names for logging; fall back to the resolved symbols.
        val displayEntryPoints = pointsFile.entryPoints
            .mapNotNull { it.demangledName?.trim()?.takeIf { value -> value.isNotBlank() } }
            .ifEmpty { resolved }
        // The count is of resolved symbols, while the list may be shorter: with three entry points
        // and only one demangled name, it logs "3 entry point(s)" followed by that single name.
        stigReporter.lifecycle(StigLogEvent.PROGRESS,
            "resolved {} entry point(s): {}",
            resolved.size,
            displayEntryPoints.joinToString(", ")
        )
        return resolved
    }

}
