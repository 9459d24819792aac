package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformReviewStatus
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.requiresConcreteModel
import ai.melrora.stig.engine.llvm.BitcodeRewriteReport
import ai.melrora.stig.engine.llvm.LlvmIrTransformValidationReport
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.loadGeneratedAnalysisTransforms
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigAnalysisP6RunAnalyzerTask : DefaultTask(), StigProblemProducerTask {
    /**
     * Checks the cross-stage transform evidence against the configured rule inventory and returns
     * the transform rules that are still provisional for this analysis element.
     */
    internal fun validateAnalysisEvidenceMode(taskName: String, problemReporter: GradleStigProblemReporter): List<ProvisionalAnalysisBoundary> {
        val configuredBitcodeTransforms =
            readAnalysisBitcodeTransforms(
                bitcodeTransformsFile.orNull?.asFile,
                bitcodeTransformsJson.get(),
            )
        val rewriteReport = jacksonObjectMapper().readValue<BitcodeRewriteReport>(bitcodeRewriteReportFile.get().asFile)
        val p5Context = readTransformReviewContext(transformReviewContextFile.orNull?.asFile)
        val finalModuleValidation =
            jacksonObjectMapper().readValue<LlvmIrTransformValidationReport>(bitcodeTransformValidationFile.get().asFile)
        // Rewrite entries without a ruleId are dropped; names per rule are deduplicated and
        // sorted, so (r1,"b"), (r1,"a"), (r1,"a") gives r1 -> ["a", "b"].
        val actualToolMatches =
            rewriteReport.entries
                .mapNotNull { entry -> entry.ruleId?.let { it to entry.name } }
                .groupBy({ it.first }, { it.second })
                .mapValues { (_, symbols) -> symbols.distinct().sorted() }
        val stageEvidence =
            if (configuredBitcodeTransforms.rules.isEmpty()) {
                // With no configured rules there is nothing to cross-check, so evaluation is
                // skipped and no contradictions can arise.
                StigP5TransformEvidence(emptyMap(), emptyList())
            } else {
                evaluateP5TransformEvidence(
                    configuredBitcodeTransforms.rules.map { rule ->
                        val ruleId = analysisTransformIdentity(rule)
                        StigP5TransformReviewInput(
                            rule = rule,
                            p3PluginMatches = p5Context.p3Matches[ruleId] ?: actualToolMatches[ruleId] ?: emptyList(),
                            p5InputMatches = p5Context.p5InputMatches[ruleId] ?: actualToolMatches[ruleId] ?: emptyList(),
                        )
                    },
                    rewriteReport,
                    finalModuleValidation,
                )
            }
        if (stageEvidence.contradictions.isNotEmpty()) {
            problemReporter.fail(
                CanonicalStigProblem(
                    category = ProblemCategory.TOOLCHAIN,
                    problemId = "contradictory-transform-stage-evidence",
                    componentIdentity = "${progressContextProjectPath.get()}:P3-P5-P6-transform-inventory",
                    severity = ProblemSeverity.CRITICAL,
                    summary = "Contradictory transform stage evidence",
                    details = "Cross-stage transform evidence contradicts the P6 configured rule inventory.",
                    additionalFacts = mapOf("contradictions" to stageEvidence.contradictions),
                ),
            )
        }
        val configuredProvisional =
            configuredBitcodeTransforms.rules.mapNotNull { rule ->
                val ruleId = analysisTransformIdentity(rule)
                val matches = actualToolMatches[ruleId] ?: emptyList()
                val ruleEvidence = stageEvidence.rules[ruleId]
                val entries = rewriteReport.entries.filter { it.ruleId == ruleId }
                // Owner units from the P5 context win; otherwise the compile-unit source is
                // preferred over the plain source file, deduplicated and sorted.
                val originalUnit = p5Context.ownerUnits[ruleId] ?: entries.mapNotNull { it.originalCompileUnitSourceFile ?: it.originalSourceFile }.distinct().sorted()
                val originalDefinitions =
                    entries.mapNotNull { entry ->
                        entry.originalSourceFile?.let { source -> entry.originalSourceLine?.let { "$source:$it" } ?: source }
                    }.distinct().sorted()
                val unavailableProblems = mutableListOf<String>()
                // Any unavailable P5 evidence marks every configured rule, not only the rule it
                // concerns.
                if (p5Context.unavailable.isNotEmpty()) {
                    unavailableProblems += "original LLVM definition evidence is unavailable"
                }
                if (requiresConcreteModel(rule)) {
                    unavailableProblems += "a concrete semantic model is missing"
                }
                if (matches.isEmpty()) {
                    unavailableProblems += "P5 reported no exact transform match"
                }
                // A rule with no stage evidence counts as not passed and is reported as NOT_RUN.
                if (ruleEvidence?.state != StigP5TransformValidationState.PASSED) {
                    unavailableProblems += "P5 application or final-module validation is ${ruleEvidence?.state?.name ?: "NOT_RUN"}"
                }
                val reviewSeverity = rule.reviewStatus.warningSeverity
                // The review-status problem is kept out of unavailableProblems, so it alone never
                // raises the severity to HIGH.
                val problems =
                    unavailableProblems +
                        if (reviewSeverity != null) {
                            listOf("project rule reviewStatus=${rule.reviewStatus}; semantic review is required")
                        } else {
                            emptyList()
                        }
                if (problems.isEmpty()) {
                    // A rule with no problems is evidence-ready and is left out of the result.
                    null
                } else {
                    ProvisionalAnalysisBoundary(
                        ruleId,
                        rule.kind.name,
                        rule.symbol,
                        rule.mangledSymbol,
                        rule.reason,
                        matches,
                        originalUnit,
                        originalDefinitions,
                        rule.reviewStatus,
                        if (unavailableProblems.isEmpty()) {
                            // Problems are non-empty while unavailableProblems is empty, so the
                            // review-status entry must be present and reviewSeverity is non-null
                            // here.
                            requireNotNull(reviewSeverity)
                        } else {
                            // Any missing evidence raises the severity to HIGH, whatever the
                            // review status asks for.
                            ProblemSeverity.HIGH
                        },
                        problems + (ruleEvidence?.problems ?: emptyList()),
                        ruleEvidence?.facts ?: emptyList(),
                    )
                }
            }
        // Legacy entries are read only when a generated transforms file is configured.
        val legacyProvisional =
            generatedAnalysisTransformsFile.orNull?.asFile?.let { generatedAnalysisTransformFile ->
                val generated = loadGeneratedAnalysisTransforms(generatedAnalysisTransformFile, generatedAnalysisTransformsOwner.get())
                generated.provisionalSymbols.map { symbol ->
                    ProvisionalAnalysisBoundary(
                        ruleId = symbol,
                        kind = "LEGACY_GENERATED_PROVISIONAL",
                        symbol = symbol,
                        reviewStatus = BitcodeTransformReviewStatus.NEW,
                        problems = listOf("legacy generated transform is provisional"),
                    )
                }
            } ?: emptyList()
        // Configured entries come first, so on a shared mangled symbol (or symbol) the configured
        // boundary wins over the legacy one; sorting keeps the output order stable.
        val provisional =
            (configuredProvisional + legacyProvisional)
                .distinctBy { it.mangledSymbol ?: it.symbol }
                .sortedBy { it.mangledSymbol ?: it.symbol }
        // When every rule is evidence-ready, nothing is logged.
        if (provisional.isEmpty()) {
            return emptyList()
        }
        stigReporter.warn(
            StigLogEvent.WARNING,
            "{} bitcode transform rule(s) are not evidence-ready in this analysis element's resolved bitcodeTransforms configuration:",
            provisional.size,
        )
        // The listing is capped at 50; with 73 provisional rules, 50 are listed and the tail
        // reports 23 additional.
        provisional.take(50).forEachIndexed { index, symbol ->
            stigReporter.warn(StigLogEvent.WARNING, "  {}. {}", index + 1, symbol.mangledSymbol ?: symbol.symbol)
        }
        if (provisional.size > 50) {
            stigReporter.warn(
                StigLogEvent.WARNING,
                "  ... {} additional incomplete bitcode transform review(s) used by this analysis element",
                provisional.size - 50,
            )
        }
        stigReporter.warn(
            StigLogEvent.WARNING,
            "output is caveated while these analysis-element transform models require action.",
        )
        return provisional
    }
}
