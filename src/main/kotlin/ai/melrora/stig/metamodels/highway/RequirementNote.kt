/*
 * Note entity with only a name and description, whose ASIL is always null.
 */
package ai.melrora.stig.metamodels.highway

@Name("Requirement Note")
open class RequirementNote(
    override val name: String? = null,
    override val description: String? = null) : MetamodelEntity(name, description, null)
