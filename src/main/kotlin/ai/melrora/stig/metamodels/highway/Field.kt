/*
 * Service interface member with a typed payload, getter and setter flags both true by default, and
 * optional min, max and unit, which are stored unchecked.
 */
package ai.melrora.stig.metamodels.highway

open class Field<T: DataType>(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    val data: T,
    val hasGetter: Boolean = true,
    val hasSetter: Boolean = true,
    val min: Double? = null,
    val max: Double? = null,
    val unit: String? = null,
) : MetamodelEntity(name, description, asil),
    ServiceInterfaceMember
