package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.metamodels.highway.ASIL

/** How the engine consumes a declared source. */
enum class SourceUsage { USED }

/** A source or sink declared in `interfacePoints { }`: its label, the parameter it is carried in, and its ASIL. */
data class DslDeclaredInterfacePoint(
    val token: String,
    val paramIndex: Int? = null,
    val asil: ASIL? = null,
    val usage: SourceUsage = SourceUsage.USED,
)

/** `interfacePoints { diagrams { } }`: the diagram toggles of this scope (each on by default). */
class DiagramsDsl {
    private val separateControlFlowProperty = CascadingDslProperty(true)
    var separateControlFlow: Boolean by separateControlFlowProperty
    internal val separateControlFlowOverride get() = separateControlFlowProperty.override

    private val separateDataFlowProperty = CascadingDslProperty(true)
    var separateDataFlow: Boolean by separateDataFlowProperty
    internal val separateDataFlowOverride get() = separateDataFlowProperty.override

    private val combinedControlAndDataFlowProperty = CascadingDslProperty(true)
    var combinedControlAndDataFlow: Boolean by combinedControlAndDataFlowProperty
    internal val combinedControlAndDataFlowOverride get() = combinedControlAndDataFlowProperty.override
}
