/*
 * Element of type SYSTEM at fixed level 2, optionally nested under a parent Element.
 */
package ai.melrora.stig.metamodels.highway

@Name("System Element")
open class SystemElement(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    @Containment override val parent: Element? = null) : MetamodelEntity(name, description, asil), Element {
    /**
     * Level 2 places it between Vehicle at 0 and Subsystem at 3.
     */
    override val level: Int = 2
    override val elementType = ElementType.SYSTEM
}
