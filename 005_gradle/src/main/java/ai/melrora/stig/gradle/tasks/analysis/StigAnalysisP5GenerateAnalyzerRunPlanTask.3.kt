package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerSinkSelection
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.PostconditionViolated
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Checks that aggregate analyzer passes are generated exactly once,
     * consistently across the generated cfgs, the run plan and the serialized
     * run plan, and that each pass has the expected source and sink partitions.
     */
    private fun validateAggregateRunPlanCoverage(
        generated: List<GeneratedCfg>,
        runPlan: List<AnalyzerRunPlanEntry>,
        serializedRunPlan: JsonNode,
        pointsFile: StigComponentInterfacePointsFile,
        reporter: GradleStigProblemReporter
    ) {
        val generatedByPass = generated.groupBy { it.analysisKind to it.sinkASIL }
        generatedByPass.filterValues { it.size != 1 }.keys.takeIf { it.isNotEmpty() }?.let { duplicates ->
            reporter.fail(PostconditionViolated(
                "More than one analyzer cfg was generated for an aggregate pass.",
                message = duplicates.sortedWith(compareBy({ it.first }, { it.second }))
                    .joinToString { "analysisKind=${it.first}, sinkASIL=${it.second}" }
            ))
        }

        val runPlanByPass = runPlan.groupBy { it.analysisKind to it.sinkASIL }
        runPlanByPass.filterValues { it.size != 1 }.keys.takeIf { it.isNotEmpty() }?.let { duplicates ->
            reporter.fail(PostconditionViolated(
                "More than one run-plan entry was generated for an aggregate pass.",
                message = duplicates.sortedWith(compareBy({ it.first }, { it.second }))
                    .joinToString { "analysisKind=${it.first}, sinkASIL=${it.second}" }
            ))
        }

        // Missing fields do not throw here. Such an entry is still grouped, and then fails the
        // identity comparison below.
        val serializedRunPlanByPass = serializedRunPlan.groupBy {
            it.path("analysisKind").asText() to it.path("sinkASIL").asText()
        }
        serializedRunPlanByPass.filterValues { it.size != 1 }.keys.takeIf { it.isNotEmpty() }?.let { duplicates ->
            reporter.fail(PostconditionViolated(
                "Serialized run plan contains more than one entry for an aggregate pass.",
                message = duplicates.sortedWith(compareBy({ it.first }, { it.second }))
                    .joinToString { "analysisKind=${it.first}, sinkASIL=${it.second}" }
            ))
        }

        // Every entry must select all sinks. One aggregate pass per ASIL level is what the checks
        // below assume.
        runPlan.filter { it.sinkSelection != StigAnalyzerSinkSelection.ALL_SINKS }.takeIf { it.isNotEmpty() }
            ?.let { nonAggregateEntries ->
                reporter.fail(PostconditionViolated(
                    "Current run plans may contain only aggregate sink selections.",
                    message = nonAggregateEntries.joinToString {
                        "analysisKind=${it.analysisKind}, sinkASIL=${it.sinkASIL}, selection=${it.sinkSelection}"
                    }
                ))
            }

        val allSources = pointsFile.points
            .filter { it.direction == StigComponentInterfacePointDirection.SOURCE }
            .map { it.toEndpoint() }
            .distinctBy { it.endpointKey() }
        // Sinks with an unparseable ASIL or an ASIL of QM get no pass. Each remaining ASIL level
        // yields at most one pass per analysis kind.
        val sinksByAsil = pointsFile.points.asSequence()
            .filter { it.direction == StigComponentInterfacePointDirection.SINK }
            .map { it.toEndpoint() }
            .distinctBy { it.endpointKey() }
            .mapNotNull { point -> parseAsil(point.asil)?.let { it to point } }
            .filter { it.first > ASIL.QM }
            .groupBy({ it.first }, { it.second })

        val expectedSinksByPass = mutableMapOf<Pair<String, String>, Set<String>>()
        val expectedSourcesByPass = mutableMapOf<Pair<String, String>, Set<SourcePartitionKey>>()
        // Sorting fixes the insertion order of the expected maps, so the failure messages list
        // passes in ASIL order.
        sinksByAsil.keys.sorted().forEach { sinkASIL ->
            val expectedSinks = sinksByAsil.getValue(sinkASIL)
            val expectedSinkKeys = expectedSinks.mapTo(linkedSetOf()) { it.endpointKey() }
            // Sources are split by ASIL against the sink's ASIL. For a sink ASIL of C with sources
            // at B, C and D, the data-and-control-flow pass gets C and D and the cascading-failure
            // pass gets B. Sources with an unparseable ASIL go to neither pass.
            val verificationSources = allSources.filter { parseAsil(it.asil).let { asil -> asil != null && asil >= sinkASIL } }
            val compositionSources = allSources.filter { parseAsil(it.asil).let { asil -> asil != null && asil < sinkASIL } }
            // A pass is expected only when its analysis is enabled and its source partition is
            // non-empty. Otherwise no cfg or run-plan entry may exist for it.
            if (dataAndControlFlowAnalysis.get() && verificationSources.isNotEmpty()) {
                // The key uses the ASIL name, so the generated, run-plan and serialized keys must
                // use the same string form to compare equal at 103.
                val pass = AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS.toAnalyzerAnalysisKind()!! to sinkASIL.name
                expectedSinksByPass[pass] = expectedSinkKeys
                expectedSourcesByPass[pass] = verificationSources.mapTo(linkedSetOf()) { it.toSourcePartitionKey() }
            }
            if (cascadingFailuresAnalysis.get() && compositionSources.isNotEmpty()) {
                val pass = AnalysisType.CASCADING_FAILURE_ANALYSIS.toAnalyzerAnalysisKind()!! to sinkASIL.name
                expectedSinksByPass[pass] = expectedSinkKeys
                expectedSourcesByPass[pass] = compositionSources.mapTo(linkedSetOf()) { it.toSourcePartitionKey() }
            }
        }

        if (generatedByPass.keys != expectedSinksByPass.keys ||
            runPlanByPass.keys != expectedSinksByPass.keys ||
            serializedRunPlanByPass.keys != expectedSinksByPass.keys
        ) {
            reporter.fail(PostconditionViolated(
                "Aggregate run-plan pass identities do not match the enabled non-empty source policies.",
                message = "expected=${expectedSinksByPass.keys}, generated=${generatedByPass.keys}, runPlan=${runPlanByPass.keys}, serializedRunPlan=${serializedRunPlanByPass.keys}"
            ))
        }

        // getValue and single cannot throw here: fail never returns (the catch blocks below use it
        // as an expression), so the duplicate checks and the identity check at 103 have already
        // stopped any pass that is missing or repeated.
        expectedSinksByPass.forEach { (pass, expectedSinks) ->
            val cfg = generatedByPass.getValue(pass).single()
            val actualSinks = cfg.sinks.map { it.endpointKey() }
            // This rejects both a sink listed twice and a sink set that differs from the expected
            // one. Comparing sets alone would miss the duplicates.
            if (actualSinks.size != actualSinks.toSet().size || actualSinks.toSet() != expectedSinks) {
                reporter.fail(PostconditionViolated(
                    "Aggregate analyzer cfg does not contain every safety sink exactly once.",
                    message = "pass=$pass, expected=${expectedSinks.sorted()}, actual=${actualSinks.sorted()}"
                ))
            }
        }

        val mapper = jacksonObjectMapper()
        val postconditionInputs = expectedSourcesByPass.map { (pass, expectedSources) ->
            val cfg = generatedByPass.getValue(pass).single()
            val serializedEntry = serializedRunPlanByPass.getValue(pass).single()
            val sourceMetadata = try {
                mapper.readValue(cfg.endpointsFile, EndpointAsilMetadata::class.java)
            } catch (e: Exception) {
                reporter.fail(PostconditionViolated(
                    "Generated endpoint sidecar is not parseable for source-partition validation.",
                    message = "pass=$pass, file=${cfg.endpointsFile.absolutePath}",
                    cause = e
                ))
            }
            val analyzerConfig = try {
                mapper.readValue(cfg.cfgFile, AnalyzerConfig::class.java)
            } catch (e: Exception) {
                reporter.fail(PostconditionViolated(
                    "Generated analyzer cfg is not parseable for source-partition validation.",
                    message = "pass=$pass, file=${cfg.cfgFile.absolutePath}",
                    cause = e
                ))
            }
            SourcePartitionPostconditionInput(
                SourcePartitionPassKey(pass.first, pass.second),
                expectedSources,
                manifestSources = cfg.sources.map { it.toSourcePartitionKey() },
                serializedSources = serializedEntry.path("sources").map { it.toSourcePartitionKey() },
                manifestSourceASILs = cfg.sourceASILs,
                serializedSourceASILs = serializedEntry.path("sourceASILs").map { it.asText() },
                endpointSources = sourceMetadata.sources.map {
                    // The name is trimmed and the ASIL canonicalized so the sidecar can be
                    // compared with the other source views regardless of whitespace or ASIL
                    // spelling.
                    SourcePartitionAsilKey(it.name.trim(), canonicalSourceASIL(it.asil))
                },
                modeledSources = analyzerConfig.functions.mapNotNull { it.toSourcePartitionFunctionKey() },
                expectedDeclaredSources = analyzerConfig.stigDeclaredSources
            )
        }
        // Declared sources keep only those with a parseable ASIL. The expected symbols below
        // include every source name, trimmed.
        val declaredSources = allSources.filter { parseAsil(it.asil) != null }
            .mapTo(linkedSetOf()) { it.toSourcePartitionKey() }
        val expectedDeclaredSourceSymbols = allSources.mapTo(linkedSetOf()) { it.name.trim() }
        val sourcePartitionProblems = sourcePartitionPostconditionProblems(
            postconditionInputs,
            declaredSources,
            expectedDeclaredSourceSymbols,
            dataAndControlFlowAnalysis.get() && cascadingFailuresAnalysis.get()
        )
        if (sourcePartitionProblems.isNotEmpty()) {
            // All source-partition problems are reported together rather than stopping at the
            // first.
            reporter.failAll(sourcePartitionProblems)
        }
    }
}
