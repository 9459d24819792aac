package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.analyzer.parsePackagedPhasarPin
import org.gradle.api.Project
import org.gradle.api.initialization.IncludedBuild
import org.gradle.api.provider.Provider

/**
 * The local STIG source build (`stigSource=local`, included as `stig`), whose `:stig-code-analyzer` project builds the
 * analyzer into the local analyzer cache. [expectedPhasarVersion] is the PhASAR pin of its native sources
 * (`stig-code-analyzer/scripts/pins.env`), which the locally built analyzer must report.
 */
internal class IncludedStigAnalyzerBuild(
    val build: IncludedBuild,
    val expectedPhasarVersion: Provider<String>,
)

/**
 * The included analyzer build under `stigSource=local`, or null for published STIG. The local sibling is
 * authoritative, so a local setup without the included STIG source build fails instead of taking the published analyzer.
 */
internal fun Project.includedStigAnalyzerBuild(): IncludedStigAnalyzerBuild? {
    if (stigSource() != StigSource.LOCAL) return null
    val build = requireNotNull(gradle.includedBuilds.singleOrNull { it.name == "stig" }) {
        "stigSource=local builds the analyzer with the included STIG source build; include it as 'stig'."
    }
    val pins = layout.projectDirectory.file(build.projectDir.resolve("stig-code-analyzer/scripts/pins.env").path)
    return IncludedStigAnalyzerBuild(build, providers.fileContents(pins).asText.map(::parsePackagedPhasarPin))
}
