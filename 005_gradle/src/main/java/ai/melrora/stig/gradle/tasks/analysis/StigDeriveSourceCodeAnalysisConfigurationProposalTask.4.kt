package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationMappingProblem
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.gradle.support.LlvmSymbolKind
import ai.melrora.stig.gradle.support.classifySymbol
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

// Gradle task that derives a source-code analysis configuration proposal and writes it
// as a Kotlin snippet for manual review.
@CacheableTask
abstract class StigDeriveSourceCodeAnalysisConfigurationProposalTask : DefaultTask() {
    private fun writeKotlinProposal(proposal: SourceCodeAnalysisConfigurationProposal) {
        val repoName = workspaceRepoName.get()
        val text =
            buildString {
                appendLine("// Generated review proposal. Apply manually to build.gradle.kts; do not commit this build output.")
                appendLine("// P3 provenanceBuild is derived automatically as:")
                appendLine("// softwareUnderAnalysis + ownerCompileUnit of every active transform.")
                appendLine("// Do not configure provenanceBuild separately for initialized source-code analysis.")
                // The union is deduplicated and sorted so the generated file is stable between
                // runs.
                appendLine("// Current resolved P3 units (informational only):")
                (proposal.selectedAnalysisCompileUnits + proposal.provenanceOwnerCompileUnits).distinct().sorted().forEach { owner ->
                    appendLine("// - repos[\"${escapeKotlin(repoName)}\"] / \"${escapeKotlin(owner)}\"")
                }
                if (proposal.staleTransformActivations.isNotEmpty()) {
                    appendLine()
                    appendLine("// Stale activity use(...) activations; remove them with stigUpdateSourceCodeAnalysisConfiguration:")
                    proposal.staleTransformActivations.forEach { appendLine("// - $it") }
                }
            }
        val output = kotlinProposalFile.get().asFile
        // Creates the output directory so writeText does not fail on a fresh build directory.
        output.parentFile.mkdirs()
        output.writeText(text)
    }

    private fun conciseFunctionName(display: String): String {
        // "foo(int)" becomes "foo"; the full display is kept when nothing precedes the '('.
        val parenthesized = display.substringBefore('(').trim()
        return parenthesized.ifBlank { display }
    }

    // An explicit mangled symbol must match exactly; otherwise the rule's symbol pattern is tried.
    private fun matches(rule: BitcodeTransformRule, mangled: String, demangled: String): Boolean =
        rule.mangledSymbol?.let { it == mangled }
            ?: (
                bitcodeTransformSymbolMatches(rule.symbol, mangled) ||
                    bitcodeTransformSymbolMatches(rule.symbol, demangled)
            )

    private fun expectedSymbolKind(rule: BitcodeTransformRule): LlvmSymbolKind =
        when (rule.kind) {
            // Only the two global rewrite kinds target globals; every other kind is checked
            // against functions.
            BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO,
            BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN,
            -> LlvmSymbolKind.GLOBAL

            else -> LlvmSymbolKind.FUNCTION
        }

    private fun providesSource(rule: BitcodeTransformRule): Boolean =
        rule.kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION ||
            rule.kind == BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION

    /**
     * Returns non-null only for the kinds providesSource accepts.
     */
    private fun providedSource(rule: BitcodeTransformRule): String? =
        when (rule.kind) {
            BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION -> rule.replacementSource
            BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> rule.sourceFile
            else -> null
        }

    private fun transformIdentity(rule: BitcodeTransformRule): String = analysisTransformIdentity(rule)

    // Turns absolute workspace paths and execroot paths into workspace-relative paths.
    private fun logicalPath(raw: String, workspace: File): String {
        // Blank input and the workspace root itself map to "", which callers such as
        // normalizeConfiguredUnits drop.
        if (raw.isBlank()) return ""
        val path = raw.replace('\\', '/')
        // Backslashes are normalized and a trailing slash is trimmed so Windows paths and "dir/"
        // compare like plain forward-slash paths.
        val prefix = workspace.absolutePath.replace('\\', '/').trimEnd('/')
        if (path == prefix) return ""
        // The trailing slash keeps a sibling such as "/home/ws2/a.c" from being stripped by the
        // prefix "/home/ws".
        if (path.startsWith("$prefix/")) return path.removePrefix("$prefix/")
        // Handles paths that are not under the workspace directory, e.g.
        // "/tmp/out/execroot/ws/src/a.c" with workspace name "ws" becomes "src/a.c".
        val execrootMarker = "/execroot/${workspace.name}/"
        val markerIndex = path.indexOf(execrootMarker)
        if (markerIndex >= 0) {
            return path.substring(markerIndex + execrootMarker.length).removePrefix("./")
        }
        return path.removePrefix("./")
    }

    private fun displayCustomPath(file: File, projectDir: File): String =
        if (file.toPath().startsWith(projectDir.toPath())) {
            projectDir.toPath().relativize(file.toPath()).toString().replace('\\', '/')
        } else {
            file.absolutePath.replace('\\', '/')
        }

    private fun normalizeConfiguredUnits(values: List<String>, workspace: File): Set<String> =
        values
            .filterNot(::isPatternSelection)
            .map { logicalPath(it, workspace) }
            .filter(String::isNotBlank)
            .toSet()

    /**
     * "regex:" values and glob characters are selections, not paths, so they are never normalized
     * as units.
     */
    private fun isPatternSelection(value: String): Boolean = value.startsWith("regex:") || value.any { it in "*?[{" }

    private fun escapeTable(value: String): String = value.replace("|", "\\|").replace("`", "\\`")

    /**
     * Backslashes are escaped before quotes; in the other order, the backslash added in front of
     * each quote would itself be doubled.
     */
    private fun escapeKotlin(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

    private companion object {
        fun calculateBoundary(
            includedBoundaryPaths: Set<String>,
            configuredAnalyzerInputSymbolsByUnit: Map<String, SourceCodeAnalysisUnitSymbols>,
            effectiveBoundaryReferences: Set<String>,
            displayBySymbol: Map<String, String>,
        ): BoundaryState {
            // Included units that have no configured symbol entry are skipped silently.
            val includedSymbols =
                includedBoundaryPaths
                    .mapNotNull(configuredAnalyzerInputSymbolsByUnit::get)
                val included = includedSymbols.flatMap(SourceCodeAnalysisUnitSymbols::defined).toSet()
                val required = linkedMapOf<String, MutableSet<String>>()
                // Requirements are keyed by symbol in insertion order, and "llvm." intrinsics are
                // never listed as required.
                includedBoundaryPaths.forEach { owner ->
                    configuredAnalyzerInputSymbolsByUnit[owner]
                        ?.undefined
                        .orEmpty()
                        .filterNot { symbol -> symbol.startsWith("llvm.") }
                        .forEach { symbol -> required.getOrPut(symbol) { linkedSetOf() }.add(owner) }
                }
                val exactUndefined = effectiveBoundaryReferences
                val categories =
                    exactUndefined
                        .mapNotNull { mangled ->
                            val display = displayBySymbol[mangled] ?: mangled
                            // The mangled name is passed only when it differs from the display
                            // name; symbols classifySymbol rejects stay in the third BoundaryState
                            // field.
                            classifySymbol(display, mangled.takeIf { it != display })?.let { mangled to it.name }
                        }
                        .toMap()
                return BoundaryState(
                    required,
                    categories,
                    exactUndefined - categories.keys,
                )
            }

        fun describeProblem(problem: SourceCodeAnalysisConfigurationMappingProblem): String =
            "${problem.code}: ${problem.path.orEmpty()} — ${problem.details}"

        // Uses the same classification as calculateBoundary, and never reports "llvm." symbols as
        // unclassified.
        fun String.isUnclassified(displayBySymbol: Map<String, String>): Boolean =
            !startsWith("llvm.") &&
                classifySymbol((displayBySymbol[this] ?: this), takeIf { it != displayBySymbol[this] ?: this }) == null
    }
}
