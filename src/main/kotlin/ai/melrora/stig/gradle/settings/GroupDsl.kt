package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.config.StigGroupConfig
import ai.melrora.stig.gradle.dsl.OverridableElementDsl
import ai.melrora.stig.gradle.dsl.StigRepoRef
import ai.melrora.stig.gradle.dsl.AnalyzerInputDsl
import ai.melrora.stig.gradle.dsl.resolveAnalyzerInputConfig

/** `group("name") { }`: the settings the group's elements take unless they set their own. */
open class GroupDsl(private val groupName: String) : OverridableElementDsl() {
    /** The repo (source profile) of the group's elements; only its name reaches the config. */
    var repo: StigRepoRef? = null

    internal fun toConfig(): StigGroupConfig =
        StigGroupConfig(
            name = groupName,
            sourceProfile = repo?.name?.trimToNull(),
            placement = placement,
            elementType = elementType,
            importEnabled = importEnabled,
            failAt = failAt,
            pathFeasibility = analyzerInputDsl.pathFeasibility,
            asil = asil,
            build = if (nativeBuildConfigured) nativeBuildDsl.bazelDsl.toConfigOrNull() else null,
            interfacePointMode = interfacePointMode,
            interfacePointLocation = interfacePointLocation?.file?.absolutePath,
            provenanceBuild = provenanceBuildDsl.toConfigOrNull(),
            softwareUnderAnalysis = softwareUnderAnalysisDsl.toConfigOrNull(),
            modelCheck = modelCheckDsl.toConfigOrNull(),
            stubs = analyzerInputStubsConfigOrNull(analyzerInputDsl),
            bitcodeTransforms = analyzerInputDsl.bitcodeTransformsDsl.toConfigOrNull(),
            enableComplexityAnalysis = complexityMetricsDsl.enabled,
        )
}

/** The trimmed string, or null when it is blank. */
internal fun String.trimToNull(): String? = ai.melrora.stig.engine.scm.trimToNull(this)

/** The stub enrichment one scope's [AnalyzerInputDsl] sets on its own; null when it sets none. */
internal fun analyzerInputStubsConfigOrNull(dsl: AnalyzerInputDsl) = resolveAnalyzerInputConfig(null, null, dsl).stubs
