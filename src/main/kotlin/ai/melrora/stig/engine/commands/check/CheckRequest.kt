/*
 * Holds the inputs for `CheckCommand.check`: the two directories, viewpoint selectors, ruleset,
 * failure threshold, and an optional report format and directory. A report is written only when
 * both report fields are set.
 */
package ai.melrora.stig.engine.commands.check

import ai.melrora.stig.engine.commands.common.FailOn
import ai.melrora.stig.engine.commands.common.ReportFormat

import java.nio.file.Path

data class CheckRequest(
    val repositoryRoot: Path,
    val elementDir: Path,
    /**
     * Viewpoint selectors; empty by default.
     */
    val viewpoints: List<String> = emptyList(),
    val ruleset: String? = null,
    val failOn: FailOn = FailOn.WARNING,
    val reportFormat: ReportFormat? = null,
    val reportDir: Path? = null,
) {
    /**
     * Calls that name `repoRoot` reach this `invoke`, because only it has that parameter; it
     * forwards each argument by name to the constructor with the same defaults.
     */
    companion object {
        /** The form whose callers name the repository root repoRoot. */
        operator fun invoke(
            repoRoot: Path, elementDir: Path, viewpoints: List<String> = emptyList(), ruleset: String? = null,
            failOn: FailOn = FailOn.WARNING, reportFormat: ReportFormat? = null, reportDir: Path? = null,
        ): CheckRequest = CheckRequest(
            repositoryRoot = repoRoot, elementDir = elementDir, viewpoints = viewpoints, ruleset = ruleset, failOn = failOn,
            reportFormat = reportFormat, reportDir = reportDir,
        )
    }
}
