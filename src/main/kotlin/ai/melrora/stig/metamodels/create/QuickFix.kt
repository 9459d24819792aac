package ai.melrora.stig.metamodels.create

/**
 * A change an editor can offer to resolve a model-check problem.
 */
interface QuickFix {
    /** The label the fix is offered under. */
    val title: String
}

/**
 * Sets the build-configuration [argument] (e.g. `element.id`) to [value], asking the user to confirm the value.
 */
data class PromptSetArgumentFix(
    val value: String,
    val argument: String,
    val kind: FixValueKind,
) : QuickFix {
    override val title: String get() = "Set $argument to \"$value\""
}
