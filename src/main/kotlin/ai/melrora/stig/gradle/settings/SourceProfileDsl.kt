/*
 * Collects one named source profile's settings through mutable properties and an optional bazel
 * block, then builds a StigSourceProfileConfig from them when toConfig is called.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.config.StigBuildConfig
import ai.melrora.stig.engine.config.StigImportSource
import ai.melrora.stig.engine.config.StigSourceProfileConfig

class SourceProfileDsl(private val profileName: String) {
    var implementationRoot: String? = null
    var importFrom: StigImportSource? = null
    var importFromLocation: String? = null
    private val bazelDsl = BazelBuildDsl()
    /**
     * Records whether bazel was ever called; without it, toConfig passes a null build even though
     * bazelDsl always exists.
     */
    private var bazelConfigured = false

    /**
     * Each call applies configure to the same bazelDsl instance, so repeated blocks add to one
     * configuration.
     */
    fun bazel(configure: BazelBuildDsl.() -> Unit) {
        bazelConfigured = true
        bazelDsl.configure()
    }

    internal fun toConfig(): StigSourceProfileConfig {
        val bazelConfig: StigBuildConfig? = if (bazelConfigured) {
            bazelDsl.toConfigOrNull()
        } else {
            null
        }
        return StigSourceProfileConfig(
            name = profileName,
            implementationRoot = implementationRoot?.trimToNull(),
            build = bazelConfig,
            importFrom = importFrom,
            importFromLocation = importFromLocation?.trimToNull(),
        )
    }
}
