/*
 * Design entity tied to an optional Element, nesting child designs through subDesigns, which
 * defaults to an empty list.
 */
package ai.melrora.stig.metamodels.highway

open class Design(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    val element: Element? = null,
    val subDesigns: List<Design> = emptyList()
) : MetamodelEntity(name, description, asil)
