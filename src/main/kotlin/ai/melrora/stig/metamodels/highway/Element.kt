package ai.melrora.stig.metamodels.highway

/**
 * Implementations fix level as a constant (Cluster 4, Component 5); parent may be null.
 */
interface Element {

    /** The canonical model id; every MetamodelEntity has one. */
    val id: String

    val name: String?

    val description: String?

    val asil: ASIL?

    val level: Int

    /** The kind of element, fixed by the implementation like [level]. */
    val elementType: ElementType

    val parent: Element?
}
