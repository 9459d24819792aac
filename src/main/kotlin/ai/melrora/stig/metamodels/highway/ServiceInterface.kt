/*
 * Entity that acts as an interface point and carries a name, description and optional ASIL through
 * MetamodelEntity.
 */
package ai.melrora.stig.metamodels.highway

@Name("Service Interface")
open class ServiceInterface(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null
) : MetamodelEntity(name, description, asil), InterfacePoint
