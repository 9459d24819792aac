/*
 * Collects Bazel build settings as mutable DSL fields and turns them into a BazelBuildConfig. Four
 * list settings are stored through CascadingDslProperty delegates. Each delegate serves both the
 * public list property and an internal accessor for that delegate's override object.
 * toConfigOrNull trims every value and returns null when nothing is left set.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.config.BazelBuildConfig
import ai.melrora.stig.gradle.dsl.CascadingDslProperty
import ai.melrora.stig.gradle.dsl.CascadingOverride

open class BazelBuildDsl {
    var workspaceDir: String? = null

    var target: String? = null

    var targetPattern: String? = null

    /**
     * The delegate starts as an empty list. The buildOptions property and buildOptionsOverride
     * both read this one delegate object, so they work on the same stored setting.
     */
    private val buildOptionsProperty = CascadingDslProperty<List<String>>(emptyList<String>())

    var buildOptions: List<String> by buildOptionsProperty

    /**
     * This is a new read of the delegate's override on each access. It is not a separate copy held
     * by this class.
     */
    internal val buildOptionsOverride: CascadingOverride<List<String>>
        get() = buildOptionsProperty.override

    private val startupOptionsProperty = CascadingDslProperty<List<String>>(emptyList<String>())

    var startupOptions: List<String> by startupOptionsProperty

    internal val startupOptionsOverride: CascadingOverride<List<String>>
        get() = startupOptionsProperty.override

    private val compdbTargetsProperty = CascadingDslProperty<List<String>>(emptyList<String>())

    var compdbTargets: List<String> by compdbTargetsProperty

    internal val compdbTargetsOverride: CascadingOverride<List<String>>
        get() = compdbTargetsProperty.override

    private val interfaceTargetsProperty = CascadingDslProperty<List<String>>(emptyList<String>())

    var interfaceTargets: List<String> by interfaceTargetsProperty

    internal val interfaceTargetsOverride: CascadingOverride<List<String>>
        get() = interfaceTargetsProperty.override

    /**
     * Null means unset, which is different from false. An explicit false still counts as a setting
     * in toConfigOrNull.
     */
    var trackActionInputs: Boolean? = null

    internal fun toConfigOrNull(): BazelBuildConfig? {
        // mapNotNull drops every entry for which trimToNull yields null. The list passed on can
        // therefore be shorter than the one the user assigned.
        val normalizedBuildOptions = buildOptions.mapNotNull { it.trimToNull() }
        val normalizedStartupOptions = startupOptions.mapNotNull { it.trimToNull() }
        val normalizedCompdbTargets = compdbTargets.mapNotNull { it.trimToNull() }
        val normalizedInterfaceTargets = interfaceTargets.mapNotNull { it.trimToNull() }
        val normalizedWorkspaceDir = workspaceDir?.trimToNull()
        val normalizedTarget = target?.trimToNull()
        val normalizedTargetPattern = targetPattern?.trimToNull()
        val config =
            BazelBuildConfig(
                workspaceDir = normalizedWorkspaceDir,
                target = normalizedTarget,
                targetPattern = normalizedTargetPattern,
                buildOptions = normalizedBuildOptions,
                startupOptions = normalizedStartupOptions,
                compdbTargets = normalizedCompdbTargets,
                interfaceTargets = normalizedInterfaceTargets,
                trackActionInputs = trackActionInputs,
            )
        // The check runs on the normalized values, so entries that trimming removed do not count.
        // For example, if every field is empty or null except trackActionInputs = false, the
        // result is false, because false != null, and the config is returned.
        val isEmpty =
            config.workspaceDir.isNullOrBlank() &&
                config.target.isNullOrBlank() &&
                config.targetPattern.isNullOrBlank() &&
                config.buildOptions.isEmpty() &&
                config.startupOptions.isEmpty() &&
                config.compdbTargets.isEmpty() &&
                config.interfaceTargets.isEmpty() &&
                config.trackActionInputs == null
        // Returning null lets a caller tell a block with no usable content apart from one that has
        // at least one setting.
        return if (isEmpty) null else config
    }
}
