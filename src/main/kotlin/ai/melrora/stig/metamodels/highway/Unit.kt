/*
 * Element of type UNIT at fixed level 6, optionally nested under a parent Element.
 */
package ai.melrora.stig.metamodels.highway

@Name("Unit")
open class Unit(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    @Containment override val parent: Element? = null) : MetamodelEntity(name, description, asil), Element {
    /**
     * Level 6 is the highest value among these element classes, above Subsystem at 3.
     */
    override val level: Int = 6
    override val elementType = ElementType.UNIT
}
