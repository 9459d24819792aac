/*
 * Sealed base for ports bound to one Topic, with Subscriber as a subclass. The topic is held as a
 * reference, not as contained data, and two optional identifiers cover cross-component and
 * intra-component lookup.
 */
package ai.melrora.stig.metamodels.highway

@Name("Topic Port")
sealed class TopicPort<T: Topic<*>>(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    @Description("Used for Cross-Component Referencing")
    val instanceSpecifier: String? = null,
    @Description("Used for Intra-Component Referencing")
    val instanceIdentifier: String? = null,
    @Reference
    val topic: T) : MetamodelEntity(name, description, asil), InterfacePoint
