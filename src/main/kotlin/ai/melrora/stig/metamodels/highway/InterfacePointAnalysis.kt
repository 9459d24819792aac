/*
 * Metamodel entity that always refers to exactly one InterfacePoint, such as a Port, alongside
 * name, description and ASIL.
 */
package ai.melrora.stig.metamodels.highway

open class InterfacePointAnalysis(
  override val name: String? = null,
  override val description: String? = null,
  override val asil: ASIL? = null,
  val interfacePoint: InterfacePoint
) : MetamodelEntity(name, description, asil)
