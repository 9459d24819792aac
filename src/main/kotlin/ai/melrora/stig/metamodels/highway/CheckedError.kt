/*
 * Error entity usable as a ServiceInterfaceMember, carrying a required payload DataType and an
 * optional integer code.
 */
package ai.melrora.stig.metamodels.highway

open class CheckedError(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    val data: DataType,
    val errorCode: Int? = null,
) : MetamodelEntity(name, description, asil),
    ServiceInterfaceMember
