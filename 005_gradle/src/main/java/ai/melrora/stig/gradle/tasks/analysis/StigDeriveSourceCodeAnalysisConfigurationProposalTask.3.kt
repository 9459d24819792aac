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
abstract class StigDeriveSourceCodeAnalysisConfigurationProposalTask : DefaultTask() {
    private fun readIndex(file: File, label: String): CompiledBitcodeIndexFile {
        val index = jacksonObjectMapper().readValue(file, CompiledBitcodeIndexFile::class.java)
        // Both an unknown schema version and an index with no entries fail the build with the same
        // message, so an empty index is never treated as "nothing to analyse".
        if (index.schemaVersion != 1 || index.entries.isEmpty()) throw GradleException("$label compiled-bitcode index is empty or unsupported: $file")
        return index
    }

    private fun loadUnitSymbols(file: File, label: String): SourceCodeAnalysisUnitSymbols {
        if (!file.isFile) throw GradleException("$label bitcode is missing: $file")
        // This runs nm twice on the same file, once for defined symbols and once for undefined
        // ones.
        return SourceCodeAnalysisUnitSymbols(
            defined = loadNmSymbols(file, defined=true),
            undefined = loadNmSymbols(file, defined=false),
        )
    }

    private fun loadNmSymbols(file: File, defined: Boolean): Set<String> {
        val mode = if (defined) "--defined-only" else "--undefined-only"
        val result = execOperations.execAndCapture(
            listOf(
                nmBinary.get().resolveExecutable(),
                mode,
                "--just-symbol-name",
                file.absolutePath,
            ),
            null,
        )
        // A non-zero exit fails the build and includes the tool's trimmed output, instead of
        // returning a partial or empty symbol set.
        if (result.exitCode != 0) {
            throw GradleException("llvm-nm failed for ${file.absolutePath}: ${result.output.trim()}")
        }
        // llvm-nm prints one symbol per line. Lines are trimmed, blank ones are dropped, and
        // duplicates collapse in the set, so the output order is not kept.
        return result.output.lineSequence().map(String::trim).filter { it.isNotEmpty() }.toSet()
    }

    private fun writeJson(proposal: SourceCodeAnalysisConfigurationProposal) {
        proposalFile.get().asFile.also {
            // The output may be the first file in its directory, so the parent folders are created
            // before writing.
            it.parentFile.mkdirs()
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(it, proposal)
        }
    }

    private fun writeEffectiveInputs(configured: BitcodeTransformsConfig, matches: Map<BitcodeTransformRule, List<String>>, proposedP3: List<String>) {
        // Only rules that actually matched something stay effective.
        val effective = configured.copy(rules = configured.rules.filter { matches[it].orEmpty().isNotEmpty() })
        val mapper = jacksonObjectMapper()
        effectiveTransformsFile.get().asFile.also {
            it.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(it, effective)
        }
        effectiveAdditionalSourcesFile.get().asFile.also {
            it.parentFile.mkdirs()
            // Only the two rewrite kinds below carry a source file. Blank paths are dropped, and
            // the list is de-duplicated and sorted so the same rules always write the same file.
            mapper.writerWithDefaultPrettyPrinter().writeValue(
                it,
                effective.rules.mapNotNull { rule ->
                    when (rule.kind) {
                        BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION -> rule.replacementSource
                        BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> rule.sourceFile
                        else -> null
                    }
                }.filter(String::isNotBlank).distinct().sorted(),
            )
        }
        effectiveProvenanceUnitsFile.get().asFile.also {
            it.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(it, proposedP3)
        }
    }

    private fun writeBoundaryReport(proposal: SourceCodeAnalysisConfigurationProposal, providedReplacementCount: Int) {
        val report = buildString {
            appendLine("# Source-code-analysis configuration proposal")
            appendLine()
            appendLine("This report is generated under `build/stig/`; `build.gradle.kts` remains the only persisted configuration.")
            appendLine()
            appendLine("- Full LLVM ownership inventory: ${proposal.nativeUniverse.size} native-target compile units")
            appendLine("- `softwareUnderAnalysis`: ${proposal.selectedAnalysisCompileUnits.size} resolved native-target compile units")
            // This is the number of selected sources minus the number of selected compile units.
            // For example, 12 sources and 10 units report 2.
            appendLine("- P5-provided harness/model sources: ${proposal.selectedAnalysisSources.size - proposal.selectedAnalysisCompileUnits.size}")
            appendLine("- Exact application boundary: ${proposal.boundarySymbols.size} symbols")
            appendLine("- Symbols closed by configured replacement sources: $providedReplacementCount")
            appendLine("- Additional P3 provenance owners proposed: ${proposal.provenanceOwnerCompileUnits.size}")
            appendLine("- Uncovered owner-backed symbols: ${proposal.externalCandidates.size}")
            appendLine("- Unresolved application symbols: ${proposal.unresolvedSymbols.size}")
            appendLine()
            appendLine("## Exact boundary")
            appendLine()
            appendLine("| Symbol | Required by software under analysis/harness | Native owner | Current effective transform | Proposed P3 provenance owner |")
            appendLine("|---|---|---|---|---|")
            proposal.boundarySymbols.forEach { s ->
                append("| `${escapeTable(s.symbol)}` | ")
                // Each empty list gets a placeholder, so no cell in the table is left blank. An
                // empty transform list is flagged for review.
                append(s.requiredBySources.joinToString("<br>") { escapeTable(it) }.ifEmpty { "—" })
                append(" | ")
                append(s.ownerUnits.joinToString("<br>") { escapeTable(it) }.ifEmpty { "unresolved" })
                append(" | ")
                append(s.effectiveTransforms.joinToString("<br>") { escapeTable(it) }.ifEmpty { "none — review required" })
                append(" | ")
                append(s.proposedProvenanceOwnerUnits.joinToString("<br>") { escapeTable(it) }.ifEmpty { "none" })
                appendLine(" |")
            }
            appendLine()
            appendLine("## Resolved native-target analysis selection")
            appendLine()
            proposal.selectedAnalysisCompileUnits.forEach { appendLine("- `$it`") }
            appendLine()
            appendLine("## Stale activity transform activations")
            appendLine()
            appendLine("These registry definitions remain available, but this activity no longer needs their `use(...)` activation.")
            appendLine()
            // An empty list prints "None." so the section never appears without content.
            if (proposal.staleTransformActivations.isEmpty()) appendLine("None.")
            else proposal.staleTransformActivations.forEach { appendLine("- `$it`") }
            appendLine()
            appendLine("See `${kotlinProposalFile.get().asFile.name}` for the derived P3 explanation and stale activations.")
        }
        configuredAnalyzerInputReportFile.get().asFile.also { it.parentFile.mkdirs(); it.writeText(report) }
    }
}
