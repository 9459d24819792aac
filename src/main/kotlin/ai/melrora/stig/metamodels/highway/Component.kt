/*
 * Element at fixed level 5, with an optional parent and an optional Complexity rating.
 */
package ai.melrora.stig.metamodels.highway

open class Component(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    override val parent: Element? = null,
    val complexity: Complexity? = null
) : MetamodelEntity(name, description, asil),
    Element {
    /**
     * Level and type come from the class, not the constructor.
     */
    override val level = 5
    override val elementType = ElementType.COMPONENT
}
