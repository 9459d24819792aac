/*
 * Holds one module eligible for source analysis as a serializable record of path strings, and
 * resolves a --modules request against the eligible set. Selection validates path syntax, rejects
 * duplicates and unknown paths, then returns the modules sorted by project path.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.Serializable

data class StigAnalysisEvidenceModule(
    val projectPath: String,
    val projectDirectory: String,
    val outputDirectory: String,
    val diagnosticStatusPath: String,
) : Serializable

internal fun selectAnalysisEvidenceModules(
    requested: List<String>,
    available: Map<String, StigAnalysisEvidenceModule>
): List<StigAnalysisEvidenceModule> {
    // An empty request selects every eligible module. Otherwise each argument may hold
    // comma-separated paths, so [":a, :b", ":c"] becomes :a, :b, :c after trimming.
    val selected = if (requested.isEmpty()) available.keys.sorted()
    else requested.flatMap { it.split(',') }.map { it.trim() }
    require(
        selected.all {
            // A path must start with a colon and have non-empty segments. The character class also
            // admits "." and "..", so those segments are rejected separately, and :a:.. fails.
            it.matches(Regex(":[A-Za-z0-9_.-]+(?::[A-Za-z0-9_.-]+)*")) &&
                it.split(':').none { part -> part == "." || part == ".." }
        }
    ) {
        "--modules requires non-blank, absolute Gradle project paths, for example --modules=:components:one,:components:two."
    }
    // Duplicates are checked after splitting and trimming, so ":a, :a" fails here.
    require(selected.distinct().size == selected.size) { "--modules contains duplicate project paths." }
    val unknown = selected.filterNot(available::containsKey)
    require(unknown.isEmpty()) {
        "Unknown or ineligible source-analysis modules: ${unknown.joinToString()}. " +
            "Eligible modules: ${available.keys.sorted().joinToString().ifEmpty { "none" }}"
    }
    // Sorting makes the result independent of request order, and getValue cannot fail because
    // unknown paths were rejected above.
    return selected.sorted().map(available::getValue)
}
