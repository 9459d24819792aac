package ai.melrora.stig.engine.config

/**
 * The software under analysis: the sources it includes, the source trees it targets, and whether those includes
 * must be given explicitly. Null fields are unset in that scope.
 */
data class SoftwareUnderAnalysisConfig(
    val includes: List<String>? = null,
    val targetSourceTrees: List<String>? = null,
    val requireExplicitIncludes: Boolean? = null,
)

/** Merges the scopes from broadest to narrowest: each field takes the last non-null value. */
fun mergeSoftwareUnderAnalysis(vararg configs: SoftwareUnderAnalysisConfig?): SoftwareUnderAnalysisConfig =
    configs.filterNotNull().fold(SoftwareUnderAnalysisConfig()) { acc, next ->
        SoftwareUnderAnalysisConfig(
            includes = next.includes ?: acc.includes,
            targetSourceTrees = next.targetSourceTrees ?: acc.targetSourceTrees,
            requireExplicitIncludes = next.requireExplicitIncludes ?: acc.requireExplicitIncludes,
        )
    }
