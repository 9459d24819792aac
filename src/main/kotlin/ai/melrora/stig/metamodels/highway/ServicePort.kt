/*
 * Entity that serves as a member of a service interface and carries an optional name, description
 * and ASIL.
 */
package ai.melrora.stig.metamodels.highway

@Name("Service Port")
open class ServicePort(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null) : MetamodelEntity(name, description, asil), ServiceInterfaceMember
