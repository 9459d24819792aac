/*
 * Model entity joining two required InterfacePoint ends, from and to; name, description and ASIL
 * are optional.
 */
package ai.melrora.stig.metamodels.highway

open class Connector(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    val from: InterfacePoint,
    val to: InterfacePoint
) : MetamodelEntity(name, description, asil)
