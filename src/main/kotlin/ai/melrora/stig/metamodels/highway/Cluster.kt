/*
 * Element at fixed level 4 with an optional parent Element; name, description and ASIL are
 * optional.
 */
package ai.melrora.stig.metamodels.highway

open class Cluster(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    override val parent: Element? = null
) : MetamodelEntity(name, description, asil), Element {
    /**
     * Level is set by the class, not the constructor; nothing checks the parent's level.
     */
    override val level = 4
    override val elementType = ElementType.CLUSTER
}
