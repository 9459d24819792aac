package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationMappingProblem
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.gradle.support.LlvmSymbolKind
import ai.melrora.stig.gradle.support.classifySymbol
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask
import java.io.File

@CacheableTask
abstract class StigDeriveAnalysisConfigurationTask : DefaultTask() {

  private fun writeKotlinProposal(proposal: SourceCodeAnalysisConfigurationProposal) {
    val repoName = workspaceRepoName.get()
    val text = buildString {
      appendLine("// Generated review proposal. Apply manually to build.gradle.kts; do not commit this build output.")
      appendLine("// P3 provenanceBuild is derived automatically as:")
      appendLine("// softwareUnderAnalysis + originalCompileUnit of every active transform.")
      appendLine("// Do not configure provenanceBuild separately for initialized source-code analysis.")
      appendLine("// Current resolved P3 units (informational only):")
      (proposal.selectedAnalysisCompileUnits + proposal.provenanceOwnerCompileUnits)
          .distinct()
          .sorted()
          .forEach { path ->
            appendLine("// - repos[\"${repoName.escapeKotlin()}\"] / \"${path.escapeKotlin()}\"")
          }
      if (proposal.staleTransformActivations.isNotEmpty()) {
        appendLine()
        appendLine("// Activity use(...) entries without P3 matches; inspect P3 bitcode and intended rule use before removal:")
        proposal.staleTransformActivations.forEach { appendLine("// - $it") }
      }
    }
    kotlinProposalFile.get().asFile.apply {
      parentFile.mkdirs()
      writeText(text)
    }
  }

  /**
   * For example, "foo(int)" becomes "foo". A display that is blank before "(" is returned whole.
   */
  private fun conciseFunctionName(display: String): String =
    display.substringBefore('(').trim().ifBlank { display }

  private fun BitcodeTransformRule.matches(mangled: String, demangled: String): Boolean {
    // An explicit mangled name is matched exactly, and the symbol pattern and demangled form are
    // then ignored.
    if (mangledSymbol != null) return mangledSymbol == mangled
    return bitcodeTransformSymbolMatches(symbol, mangled) ||
        bitcodeTransformSymbolMatches(symbol, demangled)
  }

  private fun BitcodeTransformRule.expectedSymbolKind(): LlvmSymbolKind =
    if (kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_ZERO || kind == BitcodeRewriteKind.REWRITE_GLOBAL_TO_UNKNOWN)
      LlvmSymbolKind.GLOBAL
    else LlvmSymbolKind.FUNCTION

  private fun BitcodeTransformRule.providesSource(): Boolean =
    kind == BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION ||
        kind == BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION

  private fun BitcodeTransformRule.providedSource(): String? {
    return when (kind) {
      BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION -> replacementSource
      BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION -> sourceFile
      else -> null
    }
  }

  private fun BitcodeTransformRule.transformIdentity(): String = analysisTransformIdentity()

  private fun logicalPath(raw: String, workspace: File): String {
    if (raw.isBlank()) return ""
    val normalized = raw.replace('\\', '/')
    val workspacePath = workspace.absolutePath.replace('\\', '/').trimEnd('/')
    if (normalized == workspacePath) return ""
    // The trailing slash keeps a sibling like "/a/ws2" from matching workspace "/a/ws". For
    // example, "/a/ws/src/x.c" becomes "src/x.c".
    if (normalized.startsWith("$workspacePath/")) return normalized.removePrefix("$workspacePath/")
    // Paths inside the workspace's execroot are taken relative to that execroot.
    val marker = "/execroot/${workspace.name}/"
    val index = normalized.indexOf(marker)
    // Paths outside the workspace and its execroot stay as given, minus a leading "./".
    return if (index >= 0) normalized.substring(index + marker.length).removePrefix("./") else normalized.removePrefix("./")
  }

  /**
   * Paths under the project directory are shown relative to it, and others as absolute. Both use
   * forward slashes.
   */
  private fun File.displayCustomPath(projectDir: File): String =
    if (toPath().startsWith(projectDir.toPath())) projectDir.toPath().relativize(toPath()).toString().replace('\\', '/')
    else absolutePath.replace('\\', '/')

  private fun normalizeConfiguredUnits(values: List<String>, workspace: File): Set<String> =
    values
        .filterNot { it.isPatternSelection() }
        .map { logicalPath(it, workspace) }
        .filter { it.isNotBlank() }
        .toSet()

  private fun String.isPatternSelection(): Boolean =
    startsWith("regex:") || any { it in "*?[{" }

  private fun String.escapeTable(): String =
    replace("|", "\\|").replace("`", "\\`")

  /**
   * Backslashes are escaped first so the backslashes added for quotes are not doubled.
   */
  private fun String.escapeKotlin(): String =
    replace("\\", "\\\\").replace("\"", "\\\"")

  private fun symbolMatchesRule(
    symbolKinds: Map<String, LlvmSymbolKind>,
    displayBySymbol: Map<String, String>,
    rule: BitcodeTransformRule,
    mangled: String,
  ): Boolean =
    symbolKinds[mangled] == rule.expectedSymbolKind() &&
        rule.matches(mangled, displayBySymbol[mangled] ?: mangled)

  private companion object {
    private fun calculateBoundary(
      includedBoundaryPaths: Set<String>,
      effectiveBoundaryReferences: Set<String>,
      configuredAnalyzerInputSymbolsByUnit: Map<String, SourceCodeAnalysisUnitSymbols>,
      displayBySymbol: Map<String, String>,
    ): BoundaryState {
      // Maps each undefined non-intrinsic symbol to the set of included units that need it.
      val required =
        includedBoundaryPaths.flatMap { path ->
          configuredAnalyzerInputSymbolsByUnit[path]
              ?.undefined
              .orEmpty()
              .filterNot { it.startsWith("llvm.") }
              .map { symbol -> symbol to path }
        }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.toSet() }
      val allowedExternalSymbols =
        effectiveBoundaryReferences.mapNotNull { mangled ->
          val display = displayBySymbol[mangled] ?: mangled
          // The mangled name is passed as a second input only when it differs from the display
          // form.
          val category = classifySymbol(display, mangled.takeIf { it != display })
          category?.let { mangled to it.name }
        }
            .toMap()
      return BoundaryState(
        required,
        allowedExternalSymbols,
        effectiveBoundaryReferences - allowedExternalSymbols.keys,
      )
    }

    private fun SourceCodeAnalysisConfigurationMappingProblem.describeMappingProblem(): CharSequence =
      "$code: ${path.orEmpty()} — $details"

    private fun isUnclassifiedSymbol(
      displayBySymbol: Map<String, String>,
      mangled: String,
    ): Boolean {
      // Intrinsics are never reported as unclassified.
      if (mangled.startsWith("llvm.")) return false
      val display = displayBySymbol[mangled] ?: mangled
      return classifySymbol(display, mangled.takeIf { it != display }) == null
    }
  }
}
