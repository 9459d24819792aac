/*
 * ServiceInterfaceMember entity that is synchronous unless told otherwise, with an optional
 * function type and a raises list of CheckedErrors that is empty by default.
 */
package ai.melrora.stig.metamodels.highway

open class Method(
  override val name: String? = null,
  override val description: String? = null,
  override val asil: ASIL? = null,
  val isSynchronous: Boolean = true,
  val functionType: String? = null,
  val raises: List<CheckedError> = emptyList()
) : MetamodelEntity(name, description, asil), ServiceInterfaceMember
