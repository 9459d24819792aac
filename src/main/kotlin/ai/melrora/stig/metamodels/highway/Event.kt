/*
 * Service interface member carrying a required payload of type T, a DataType subtype; unlike
 * DataElement, it has no queue mode.
 */
package ai.melrora.stig.metamodels.highway

open class Event<T : DataType>(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    val data: T
) : MetamodelEntity(name, description, asil),
    ServiceInterfaceMember
