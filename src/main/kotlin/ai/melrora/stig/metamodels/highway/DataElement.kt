/*
 * Service interface member carrying a required payload of type T, a DataType subtype, and a queue
 * mode defaulting to UNQUEUED.
 */
package ai.melrora.stig.metamodels.highway

open class DataElement<T : DataType>(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    val data: T,
    val queueType: DataElementQueueType = DataElementQueueType.UNQUEUED
) : MetamodelEntity(name, description, asil),
    ServiceInterfaceMember
