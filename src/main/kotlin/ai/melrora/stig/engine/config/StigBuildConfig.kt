package ai.melrora.stig.engine.config

/**
 * How an element's native sources are built. The defaults, a repo (source profile), a group and the element each
 * may declare one; later scopes override earlier ones.
 */
interface StigBuildConfig

/**
 * A Bazel build: the workspace, the target (or a target pattern), the options passed to `bazel build` and to Bazel
 * itself, the targets whose compile commands are extracted and the interface targets. `trackActionInputs` is null
 * when no scope sets it.
 */
data class BazelBuildConfig(
    val workspaceDir: String? = null,
    val target: String? = null,
    val targetPattern: String? = null,
    val buildOptions: List<String> = emptyList(),
    val startupOptions: List<String> = emptyList(),
    val compdbTargets: List<String> = emptyList(),
    val interfaceTargets: List<String> = emptyList(),
    val trackActionInputs: Boolean? = null,
) : StigBuildConfig
