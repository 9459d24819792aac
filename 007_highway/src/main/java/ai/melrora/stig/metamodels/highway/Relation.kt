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
)
