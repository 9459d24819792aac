package ai.melrora.stig.engine.config

/** The compile units whose provenance is recorded: include and exclude patterns, null when a scope sets none. */
data class ProvenanceBuildConfig(
    val includes: List<String>? = null,
    val excludes: List<String>? = null,
)

/** Merges the scopes from broadest to narrowest: each field takes the last non-null value. */
fun mergeProvenanceBuild(vararg configs: ProvenanceBuildConfig?): ProvenanceBuildConfig =
    configs.filterNotNull().fold(ProvenanceBuildConfig()) { acc, next ->
        ProvenanceBuildConfig(
            includes = next.includes ?: acc.includes,
            excludes = next.excludes ?: acc.excludes,
        )
    }
