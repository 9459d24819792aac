package ai.melrora.stig.metamodels.highway

/**
 * Properties are open so subclasses can override them; all default to null.
 */
open class MetamodelEntity(
  open val name: String? = null,
  open val description: String? = null,
  open val asil: ASIL? = null
)
