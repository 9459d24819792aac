package ai.melrora.stig.metamodels.highway

import kotlin.reflect.KClass

/**
 * A kind of link between model entities: the [property] of a [source] entity that refers to [target] entities,
 * known by its stable [id].
 */
class Relation<S : MetamodelEntity, T : MetamodelEntity>(
    val id: String,
    val source: KClass<S>,
    val property: String,
    val target: KClass<T>,
) {
    /** The name of the link seen from a target entity, e.g. `elementOfRequirement` for `Requirement.element`. */
    val reverseName: String get() = "${property}Of${source.simpleName}"
}
