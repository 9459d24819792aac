/*
 * Requirement entity held in exactly one containing Element, which may list other requirements it
 * is derived from.
 */
package ai.melrora.stig.metamodels.highway

@Name("Requirement")
open class Requirement(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    @Containment
    @Name("Element")
    val element: Element,
    @Description("Dependencies to other Requirements")
    val derivedFrom: List<Requirement> = emptyList()) : MetamodelEntity(name, description, asil)
