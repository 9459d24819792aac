package ai.melrora.stig.metamodels.highway

/**
 * Entity labelled as a requirement group that holds an author list and always passes a null ASIL
 * upward.
 */
@Name("Requirement Group")
open class RequirementContainer(
    override val name: String? = null,
    override val description: String? = null,
    @Description("Authors of the requirements")
    open val authors: List<String> = emptyList()) : MetamodelEntity(name, description, null)
