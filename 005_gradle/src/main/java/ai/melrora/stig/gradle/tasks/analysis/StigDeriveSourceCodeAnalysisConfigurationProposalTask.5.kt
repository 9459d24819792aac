package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationUnit
import ai.melrora.stig.engine.config.SourceCodeAnalysisUnitReason
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigDeriveSourceCodeAnalysisConfigurationProposalTask : DefaultTask() {

    private data class BoundaryState(
        val requiredBySymbol: Map<String, Set<String>>,
        val allowedExternalSymbols: Map<String, String>,
        val applicationBoundary: Set<String>,
    )

    internal data class BoundaryUnit(
        val path: String,
        val sourceFile: File,
        val bitcodeFile: File,
        val selectedNative: Boolean,
        val custom: Boolean,
        val alwaysIncluded: Boolean,
    )

    internal data class NativeUnit(
        val path: String,
        val sourceFile: String,
        val bitcodeFile: File,
        val target: String,
        val selectedTarget: String,
        val actionKey: String?,
    )

    internal class UnitBuilder(private val unit: NativeUnit) {
        /**
         * Linked sets drop duplicate reasons and transforms.
         */
        val reasons = linkedSetOf<SourceCodeAnalysisUnitReason>()
        val transforms = linkedSetOf<String>()

        /**
         * Sorting reasons by name and transforms alphabetically makes the output independent of
         * insertion order, so repeated runs produce the same configuration.
         */
        fun build() = SourceCodeAnalysisConfigurationUnit(
            path = unit.path,
            target = unit.target,
            selectedTarget = unit.selectedTarget,
            actionKey = unit.actionKey,
            reasons = reasons.sortedBy { it.name },
            transforms = transforms.sorted(),
        )
    }

    private fun isMatchingSymbol(
        symbolKinds: Map<String, LlvmSymbolKind>,
        displayBySymbol: Map<String, String>,
        rule: BitcodeTransformRule,
        mangled: String,
    ): Boolean {
        // Both the symbol kind and the name must match. Symbols without a display entry are
        // matched by their mangled name.
        return symbolKinds[mangled] == expectedSymbolKind(rule) &&
            matches(rule, mangled, displayBySymbol[mangled] ?: mangled)
    }

    // Maps a source-providing transform to the path of the boundary unit that compiled its replacement source.
    private fun resolveSourcePath(
        boundaryUnitBySource: Map<File, BoundaryUnit>,
        rule: BitcodeTransformRule,
    ): String {
        // Canonicalizing lets a relative or symlinked path match its map key, as long as the keys
        // were canonicalized too. A rule that provides no source fails here instead of resolving
        // to nothing.
        val source = File(requireNotNull(providedSource(rule)) { "Source-providing transform '${rule.symbol}' has no replacement source." }).canonicalFile
        return boundaryUnitBySource[source]?.path ?: throw GradleException(
            "Source-providing transform '${rule.symbol}' was activated at the boundary, but its source was not compiled by the boundary build: $source",
        )
    }

    private fun isNmSymbolLine(line: String): Boolean {
        // Drops blank lines and diagnostics that llvm-nm prefixes with its own name.
        return line.isNotBlank() && !line.startsWith("llvm-nm:")
    }

    private fun formatBoundaryReportCell(value: String): CharSequence {
        return "`${escapeTable(value)}`"
    }

}
