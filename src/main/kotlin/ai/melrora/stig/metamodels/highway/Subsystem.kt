/*
 * Element of type SUBSYSTEM at fixed level 3, optionally nested under a parent Element.
 */
package ai.melrora.stig.metamodels.highway

@Name("Subsystem")
open class Subsystem(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    @Containment override val parent: Element? = null) : MetamodelEntity(name, description, asil), Element {
    /**
     * Level 3 falls between SystemElement at 2 and Unit at 6.
     */
    override val level: Int = 3
    override val elementType = ElementType.SUBSYSTEM
}
