/*
 * Element of type VEHICLE at fixed level 0, optionally given a parent Element.
 */
package ai.melrora.stig.metamodels.highway

@Name("Vehicle")
open class Vehicle(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    @Containment override val parent: Element? = null) : MetamodelEntity(name, description, asil), Element {
    /**
     * Level 0 is the lowest value here, compared with SystemElement at 2, Subsystem at 3 and Unit
     * at 6.
     */
    override val level: Int = 0
    override val elementType = ElementType.VEHICLE
}
