package ai.melrora.stig.metamodels.highway

/**
 * The context of an element: what lies around it and meets it at its interface, modelled in its context viewpoint.
 */
open class Context(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
) : MetamodelEntity(name, description, asil)
