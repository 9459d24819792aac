/*
 * Checks that three generated JSON inputs agree about analyzer entry points, and writes a marker
 * only when they do. The harness contract's configured entry points define the expected set. The
 * interface points file must map exactly those demangled names to non-blank LLVM names. Every run
 * in the analyzer run plan must list exactly that set of LLVM names. Any mismatch fails the build
 * with a GradleException naming the task path, so the marker output, and any cached result, exist
 * only for consistent inputs.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisHarnessContract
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
abstract class StigCheckAnalysisHarnessRunPlanTask : DefaultTask() {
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
        val objectMapper = jacksonObjectMapper()
        val contract =
            objectMapper.readValue<SourceCodeAnalysisHarnessContract>(
                harnessContractFile.get().asFile,
            )
        val configuredEntryPoints =
            contract.configuredAnalyzerEntryPoints.toSet()
        // An empty set is rejected up front; otherwise an empty interface points file and runs
        // with empty entry lists would all compare equal and pass.
        if (configuredEntryPoints.isEmpty()) {
            throw GradleException(
                "$path: generated harness contract has no configured analyzer entry points",
            )
        }

        val interfaceRoot = objectMapper.readTree(interfacePointsFile.get().asFile)
        val generatedEntries =
            interfaceRoot.path("entryPoints").associate {
                it.path("demangledName").asText() to it.path("name").asText()
            }
        if (generatedEntries.keys != configuredEntryPoints) {
            throw GradleException(
                "$path: derived analyzer entries ${generatedEntries.keys.sorted()} do not match generated-harness contract entries " +
                    "${configuredEntryPoints.sorted()}",
            )
        }
        // This also catches entries whose name field is absent, because asText on a missing
        // Jackson node returns blank text.
        if (generatedEntries.values.any { it.isBlank() }) {
            throw GradleException(
                "$path: one or more configured analyzer entries have no retained LLVM definition",
            )
        }

        val expectedLlvmEntryPoints = generatedEntries.values.toSet()
        val analyzerRuns = objectMapper.readTree(analyzerRunPlanFile.get().asFile)
        if (!analyzerRuns.isArray) {
            throw GradleException("$path: analyzer run plan must be a JSON array")
        }
        // Each run must match exactly, with order and duplicates ignored. A run without
        // entryPoints becomes an empty set and fails. An empty array of runs passes and reports
        // zero runs in the marker.
        for (run in analyzerRuns) {
            val actualLlvmEntryPoints =
                run.path("entryPoints").map { it.asText() }.toSet()
            if (actualLlvmEntryPoints != expectedLlvmEntryPoints) {
                throw GradleException(
                    "$path: analyzer run '${run.path("view").asText()}' uses entries " +
                        "${actualLlvmEntryPoints.sorted()}, expected ${expectedLlvmEntryPoints.sorted()}",
                )
            }
        }
        markerFile.writeMarker(
            "status" to
                "ok (${configuredEntryPoints.size} configured entries, ${analyzerRuns.size()} analyzer runs)",
        )
    }
}
