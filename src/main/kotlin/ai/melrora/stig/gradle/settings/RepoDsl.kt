/*
 * Collects one named repository's settings through a Gradle DSL and converts them with toConfig
 * into a StigSourceProfileConfig. The string fields pass through trimToNull, while commitRef,
 * codeBrowser and interfacePointMode are copied as set.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.config.StigSourceProfileConfig
import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.engine.scm.CommitRef
import ai.melrora.stig.engine.types.InterfacePointMode

open class RepoDsl(private val repoName: String) {
    var root: String? = null
    var remoteUrl: String? = null
    var remotePath: String? = null
    var commit: String? = null
    var commitRef: CommitRef? = null
    var codeBrowser: CodeBrowser = CodeBrowser.AUTO
    var editRef: String? = null
    var interfacePointMode: InterfacePointMode? = null
    var interfacePointLocation: String? = null
    private val bazelDsl = BazelBuildDsl()
    private var bazelConfigured: Boolean = false
    /**
     * Null until bazel has been called at least once, even though the builder always exists, so
     * callers can tell an untouched default from a configured block.
     */
    internal val configuredBazelDsl: BazelBuildDsl? get() = bazelDsl.takeIf { bazelConfigured }

    fun bazel(configure: BazelBuildDsl.() -> Unit) {
        bazelConfigured = true
        bazelDsl.configure()
    }

    internal fun toConfig(): StigSourceProfileConfig = StigSourceProfileConfig(
        name = repoName,
        implementationRoot = root?.trimToNull(),
        build = if (bazelConfigured) bazelDsl.toConfigOrNull() else null,
        interfacePointMode = interfacePointMode,
        interfacePointLocation = interfacePointLocation?.trimToNull(),
        remoteUrl = remoteUrl?.trimToNull(),
        remotePath = remotePath?.trimToNull(),
        commit = commit?.trimToNull(),
        commitRef = commitRef,
        codeBrowser = codeBrowser,
        editRef = editRef?.trimToNull(),
    )
}
