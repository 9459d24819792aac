/*
 * Analysis entity bound to exactly one required Element; name, description and ASIL are optional.
 */
package ai.melrora.stig.metamodels.highway

open class ElementAnalysis(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    val element: Element,
) : MetamodelEntity(name, description, asil)
