package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.engine.diagram.materializedDataFlowDAG
import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerIdentity
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {

    private fun validateAnalysisJsonContent(
        run: StigAnalyzerRunPlanEntry,
        analysisFile: File,
        analysis: AnalysisResult,
        problemReporter: GradleStigProblemReporter,
        analyzerIdentity: StigCodeAnalyzerIdentity,
        expectedStigVersion: String,
    ) {
        // Only schemaVersion and codeAnalysisConfiguration are rebuilt into a JSON tree, so the
        // three validators below see just these two fields of the parsed result.
        val metadataTree = jacksonObjectMapper().createObjectNode().apply {
            put("schemaVersion", analysis.schemaVersion)
            set<JsonNode>("codeAnalysisConfiguration", jacksonObjectMapper().valueToTree(analysis.codeAnalysisConfiguration))
        }
        validateAnalyzerProvenance(metadataTree, analysisFile, analyzerIdentity, expectedStigVersion, problemReporter)
        validateAnalyzerSinkCapacity(metadataTree, analysisFile, maxSinksPerSolver.orNull, problemReporter)
        validateAnalyzerRunEndpointAgreement(run, metadataTree, analysisFile, problemReporter)

        val sinks = analysis.sinks
        // Only configured sinks go through the A2/A4/A5 checks. Unconfigured leaks are only
        // counted in the summary.
        val configuredSinks = sinks.filter { it.isConfigured }
        val configuredStats = summarizeAnalyzerSinks(sinks)
        val unconfiguredLeaks = configuredStats.unconfiguredLeakCount
        val totalSinks = configuredStats.configuredLogicalSinkCount
        val reachedSinks = configuredStats.reachedLogicalSinkCount

        val cfgNodes = analysis.controlFlowGraph.nodes
        val totalNodes = cfgNodes.size
        val compilerGeneratedNodes = cfgNodes.count { it.isCompilerGenerated }
        // Compiler-generated nodes are excluded, so a node counts as stripped only if it should
        // have had a source file.
        val strippedDebugNodes = cfgNodes.count { !it.isCompilerGenerated && it.sourceFile.isEmpty() }

        val sinkAsil = run.sinkASIL.orEmpty().trim()
        val analysisKindText = run.analysisKind.orEmpty().trim()
        val structuralProblems = mutableListOf<PostconditionViolated>()
        val passLabel = "analysisKind='$analysisKindText' sinkASIL='$sinkAsil'"
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "${analysisFile.name} → $reachedSinks/$totalSinks configured logical sink(s) reached (" +
                "${configuredStats.reachedPhysicalSinkCount}/${configuredStats.configuredPhysicalSinkCount} " +
                "physical call site(s); sinkASIL=$sinkAsil), $unconfiguredLeaks unconfigured leak(s) | ICFG: " +
                "$totalNodes nodes, $compilerGeneratedNodes compiler-generated, " +
                "$strippedDebugNodes with stripped debug info",
        )

        val cfgIdSet = cfgNodes.mapTo(HashSet()) { it.id }
        val schemaVersion = analysis.schemaVersion
        // Schema 6+ states DAG emission in its configuration; older schemas infer it from any non-empty DAG.
        val dagEmitted = if (schemaVersion >= 6) {
            analysis.codeAnalysisConfiguration.emitDataFlowGraph == true
        } else {
            configuredSinks.any { it.dataFlowDAG.segments.isNotEmpty() }
        }

        configuredSinks.filter { it.leaked }.forEach { sink ->
            val sym = sink.calleeSymbol.ifEmpty { sink.id }
            // The retained evidence is counted from a different field for each schema: DAG
            // components for 6, evidence component indices for 7, and DAG segments for every other
            // version.
            val retainedEvidenceCount = when (schemaVersion) {
                6 -> sink.dataFlowDAG.components.size
                7 -> sink.evidenceComponentIndices.size
                else -> sink.dataFlowDAG.segments.size
            }
            // An empty evidence set is a fault only when DAG emission was on. Without emission,
            // empty evidence is the expected state.
            if (dagEmitted && retainedEvidenceCount == 0) {
                structuralProblems += PostconditionViolated(
                    "A2: sink '$sym' is leaked but its dataFlow DAG is empty (leak reported with no path evidence).",
                    ProblemSeverity.CRITICAL,
                    "analysisFile=${analysisFile.absolutePath}",
                )
            }
            val sinkId = sink.id
            // An empty ICFG id set means there is nothing to check against, so A4 is skipped
            // rather than flagging every sink. Sinks with an empty id are skipped too.
            if (cfgIdSet.isNotEmpty() && sinkId.isNotEmpty() && sinkId !in cfgIdSet) {
                structuralProblems += PostconditionViolated(
                    "A4: sink '$sym' leaked at instruction '$sinkId' which is absent from the ICFG.",
                    ProblemSeverity.CRITICAL,
                    "analysisFile=${analysisFile.absolutePath}",
                )
            }
            if (cfgIdSet.isNotEmpty()) {
                // The instruction ids carried as evidence live in a different place for each schema version.
                val evidenceInstructionIds = when (schemaVersion) {
                    7 -> analysis.materializedDataFlowDAG(sink).states.asSequence().map { state -> state.instructionId }
                    6 -> sink.dataFlowDAG.states.asSequence().map { state -> state.instructionId }
                    else -> sink.dataFlowDAG.segments.asSequence().flatMap { segment -> segment.instructionIds.asSequence() }
                }
                // Each missing id is listed once, in order of first appearance. For example,
                // evidence ids [a, x, b, x] with x absent from the ICFG gives [x].
                val phantom = evidenceInstructionIds.filter { it !in cfgIdSet }.distinct().toList()
                if (phantom.isNotEmpty()) {
                    structuralProblems += PostconditionViolated(
                        "A5: sink '$sym' dataFlow DAG references instruction id(s) absent from the ICFG: $phantom.",
                        ProblemSeverity.CRITICAL,
                        "analysisFile=${analysisFile.absolutePath}",
                    )
                }
            }
        }
        // Problems from every leaked sink are gathered first and then reported in one call, so one
        // bad sink does not hide the checks on the rest.
        reportAnalyzerStructuralProblems(problemReporter, passLabel, structuralProblems)
    }

    private fun logDotArtifacts(scope: String, root: File, atLifecycle: Boolean) {
        // A missing root is only logged and does not fail the task.
        if (!root.exists()) {
            logByLevel(atLifecycle, "{}: artifact root missing: {}", scope, root.absolutePath)
            return
        }
        val dots = root.walkTopDown()
            .filter { it.isFile && it.extension.equals("dot", ignoreCase = true) }
            .sortedBy { it.path }
            .toList()
        if (dots.isEmpty()) {
            logByLevel(atLifecycle, "{}: dot artifacts: <none> under {}", scope, root.absolutePath)
            return
        }
        val totalBytes = dots.sumOf { it.length() }
        logByLevel(atLifecycle, "{}: dot artifacts count={} totalBytes={} under {}", scope, dots.size, totalBytes, root.absolutePath)
        // At most 30 files are named. With 45 files, 30 are listed and the next line reports "15
        // more".
        val preview = dots.take(30)
        logByLevel(
            atLifecycle,
            "{}: dot files: {}",
            scope,
            preview.joinToString(", ") { f -> "${f.relativeTo(root).invariantSeparatorsPath} (${f.length()} B)" },
        )
        if (dots.size > preview.size) {
            logByLevel(atLifecycle, "{}: dot list truncated ({} more)", scope, dots.size - preview.size)
        }
    }

    private fun logByLevel(atLifecycle: Boolean, message: String, vararg args: Any?) {
        if (atLifecycle) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, message, *args)
        } else {
            stigReporter.info(StigLogEvent.DETAIL, message, *args)
        }
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the JVM locale is, so 1.5 becomes
     * "1.500".
     */
    private fun formatSeconds(seconds: Double): String = "%.3f".format(Locale.ROOT, seconds)

    companion object
}
