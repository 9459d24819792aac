/*
 * Pairs data of type T with an optional direction; because T is declared out, a Parameter of a
 * subtype is accepted where a wider one is expected.
 */
package ai.melrora.stig.metamodels.highway

open class Parameter<out T : DataType>(
  override val name: String? = null,
  override val description: String? = null,
  override val asil: ASIL? = null,
  val data: T,
  val direction: ParameterDirection? = null
) : MetamodelEntity(name, description, asil)
