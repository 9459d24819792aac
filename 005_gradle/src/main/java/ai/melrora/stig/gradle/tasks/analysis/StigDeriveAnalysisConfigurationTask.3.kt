package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompiledBitcodeIndexFile
import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.gradle.support.execAndCapture
import ai.melrora.stig.gradle.support.resolveExecutable
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveAnalysisConfigurationTask : DefaultTask() {
    private fun readIndex(
        file: File,
        label: String,
    ): CompiledBitcodeIndexFile {
        val index = jacksonObjectMapper().readValue(file, CompiledBitcodeIndexFile::class.java)
        // Only schema version 1 is accepted, and an index with no entries counts as unusable. Both
        // cases fail the build with the same message.
        if (index.schemaVersion != 1 || index.entries.isEmpty()) {
            throw GradleException("$label compiled-bitcode index is empty or unsupported: $file")
        }
        return index
    }

    private fun loadUnitSymbols(file: File, label: String): SourceCodeAnalysisUnitSymbols {
        // A missing bitcode file fails here, before `nm` is ever invoked.
        if (!file.isFile) {
            throw GradleException("$label bitcode is missing: $file")
        }
        return SourceCodeAnalysisUnitSymbols(
            loadNmSymbols(file = file, defined = true),
            loadNmSymbols(file = file, defined = false),
        )
    }

    private fun loadNmSymbols(
        file: File,
        defined: Boolean,
    ): Set<String> {
        // `nm` runs once per mode, so each bitcode file is read twice. `--just-symbol-name` yields
        // one bare name per line.
        val mode = if (defined) "--defined-only" else "--undefined-only"
        val result = execAndCapture(
            execOperations,
            listOf(
                resolveExecutable(nmBinary.get()),
                mode,
                "--just-symbol-name",
                file.absolutePath,
            ),
            null,
        )
        // A non-zero exit fails the build and includes the tool's trimmed output in the message.
        if (result.exitCode != 0) {
            throw GradleException("llvm-nm failed for ${file.absolutePath}: ${result.output.trim()}")
        }
        // Blank lines are dropped and repeated names collapse into the set, so the output order of
        // `nm` is not kept.
        return result.output
            .lineSequence()
            .map(String::trim)
            .filter { it.isNotEmpty() }
            .toSet()
    }

    private fun writeJson(proposal: SourceCodeAnalysisConfigurationProposal) {
        val output = proposalFile.get().asFile
        // The parent directory is created first so the write also succeeds on a clean build
        // directory.
        output.parentFile.mkdirs()
        jacksonObjectMapper()
            .writerWithDefaultPrettyPrinter()
            .writeValue(output, proposal)
    }

    private fun writeEffectiveInputs(
        configured: BitcodeTransformsConfig,
        matches: Map<BitcodeTransformRule, List<String>>,
        proposedP3: List<String>,
    ) {
        // Only rules with at least one matched symbol are kept. A rule that is absent from
        // `matches` counts as zero matches through `orEmpty()`.
        val effective = configured.copy(
            rules = configured.rules.filter { (matches[it].orEmpty()).isNotEmpty() },
        )
        val mapper = jacksonObjectMapper()
        effectiveTransformsFile.get().asFile.apply {
            parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(this, effective)
        }
        effectiveAdditionalSourcesFile.get().asFile.apply {
            parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                this,
                effective.rules
                    .mapNotNull { rule ->
                        when (rule.kind) {
                            // Rewrite rules contribute their replacement source, add rules
                            // contribute their source file, and other kinds contribute nothing.
                            // Blank paths are dropped, and the list is deduplicated and sorted so
                            // identical inputs always write identical JSON.
                            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION -> rule.replacementSource
                            BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> rule.sourceFile
                            else -> null
                        }
                    }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sorted(),
            )
        }
        // The proposed P3 owners are written as given, with no filtering or sorting.
        effectiveProvenanceUnitsFile.get().asFile.apply {
            parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(this, proposedP3)
        }
    }

    private fun writeBoundaryReport(
        proposal: SourceCodeAnalysisConfigurationProposal,
        sourceInclusionTriggerCount: Int,
    ) {
        val report = buildString {
            appendLine("# Source-code-analysis configuration proposal")
            appendLine()
            appendLine("This report is generated under `build/stig/`; `build.gradle.kts` remains the only persisted configuration.")
            appendLine()
            appendLine("- Full LLVM ownership inventory: ${proposal.nativeUniverse.size} native-target compile units")
            appendLine("- `softwareUnderAnalysis`: ${proposal.selectedAnalysisCompileUnits.size} resolved native-target compile units")
            // Harness sources are counted as the selected sources beyond the compile units. For
            // example, 12 sources with 9 compile units reports 3.
            appendLine("- P5-provided harness/model sources: ${proposal.selectedAnalysisSources.size - proposal.selectedAnalysisCompileUnits.size}")
            appendLine("- Exact application boundary: ${proposal.boundarySymbols.size} symbols")
            appendLine("- Source inclusion triggers: $sourceInclusionTriggerCount exact LLVM symbols")
            appendLine("- Additional P3 provenance owners proposed: ${proposal.provenanceOwnerCompileUnits.size}")
            appendLine("- Uncovered owner-backed symbols: ${proposal.externalCandidates.size}")
            appendLine("- Unresolved application symbols: ${proposal.unresolvedSymbols.size}")
            appendLine()
            appendLine("## Exact boundary")
            appendLine()
            appendLine("| Symbol | Required by software under analysis/harness | Native owner | Current effective transform | Proposed P3 provenance owner |")
            appendLine("|---|---|---|---|---|")
            // Multiple values are joined with `<br>` so each symbol stays on one table row. An
            // empty list shows placeholder text instead of an empty cell.
            proposal.boundarySymbols.forEach { boundary ->
                appendLine(
                    "| `${escapeTable(boundary.symbol)}` | " +
                        "${boundary.requiredBySources.joinToString("<br>") { "`${escapeTable(it)}`" }.ifEmpty { "—" }} | " +
                        "${boundary.ownerUnits.joinToString("<br>") { "`${escapeTable(it)}`" }.ifEmpty { "unresolved" }} | " +
                        "${boundary.effectiveTransforms.joinToString("<br>") { "`${escapeTable(it)}`" }.ifEmpty { "none — review required" }} | " +
                        "${boundary.proposedProvenanceOwnerUnits.joinToString("<br>") { "`${escapeTable(it)}`" }.ifEmpty { "none" }} |",
                )
            }
            appendLine()
            appendLine("## Resolved native-target analysis selection")
            appendLine()
            proposal.selectedAnalysisCompileUnits.forEach { unit ->
                appendLine("- `$unit`")
            }
            appendLine()
            appendLine("## Activity transform-rule use(...) entries without P3 matches")
            appendLine()
            appendLine(
                "These active activity transform rules have no P3 exact matched LLVM symbols. " +
                    "Inspect the P3 bitcode, selected inputs, and intended rule use before removing an activity `use(...)` entry.",
            )
            appendLine()
            // "None." is written so this section is never left empty.
            if (proposal.staleTransformActivations.isEmpty()) {
                appendLine("None.")
            } else {
                proposal.staleTransformActivations.forEach { unit ->
                    appendLine("- `$unit`")
                }
            }
            appendLine()
            appendLine("See `${kotlinProposalFile.get().asFile.name}` for the derived P3 explanation and activity `use(...)` entries without P3 matches.")
        }
        configuredAnalyzerInputReportFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(report)
        }
    }
}
