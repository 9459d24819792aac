package ai.melrora.stig.engine.docs

import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Name
import ai.melrora.stig.metamodels.highway.Relation
import java.lang.reflect.Field
import java.util.IdentityHashMap
import kotlin.reflect.KClass

/**
 * The links between model entities: a field of an entity that refers to entities declared elsewhere in the model
 * (not to its own children, see [StigModelDocumentation]). Its [Relation] is named by the class declaring the field.
 */
object StigModelRelations {
    /** For each referred-to entity, the entities that refer to it, by relation, in the order of [entities]. */
    fun incoming(entities: List<MetamodelEntity>): IdentityHashMap<MetamodelEntity, Map<Relation<*, *>, List<MetamodelEntity>>> {
        val relations = HashMap<Field, Relation<*, *>>()
        val incoming = IdentityHashMap<MetamodelEntity, LinkedHashMap<Relation<*, *>, MutableList<MetamodelEntity>>>()
        for (source in entities) {
            for (field in StigModelDocumentation.fields(source).filterNot(StigModelDocumentation::isInternal)) {
                val targets = references(source, field)
                if (targets.isEmpty()) continue
                val relation = relations.getOrPut(field) { relation(field) }
                targets.forEach { target -> incoming.getOrPut(target) { LinkedHashMap() }.getOrPut(relation) { mutableListOf() } += source }
            }
        }
        return IdentityHashMap<MetamodelEntity, Map<Relation<*, *>, List<MetamodelEntity>>>(incoming)
    }

    /** The relation of [entity]'s field [property] when it refers to entities, else null. */
    fun forProperty(entity: MetamodelEntity, property: String): Relation<*, *>? =
        StigModelDocumentation.fields(entity)
            .firstOrNull { it.name == property && !StigModelDocumentation.isInternal(it) }
            ?.takeIf { references(entity, it).isNotEmpty() }
            ?.let(::relation)

    private fun references(entity: MetamodelEntity, field: Field): List<MetamodelEntity> =
        StigModelDocumentation.entities(StigModelDocumentation.readField(field, entity))
            .filter { it !== entity && it.referenceName != null }

    @Suppress("UNCHECKED_CAST")
    private fun relation(field: Field): Relation<*, *> {
        val target = field.type.takeIf { MetamodelEntity::class.java.isAssignableFrom(it) } ?: MetamodelEntity::class.java
        return Relation(
            "${field.declaringClass.simpleName}.${field.name}",
            field.declaringClass.kotlin as KClass<MetamodelEntity>,
            field.name,
            target.kotlin as KClass<MetamodelEntity>,
        )
    }
}

/** The label of a relation seen from its target: "Element of (Requirement)" for `Requirement.element`. */
val Relation<*, *>.reverseLabel: String
    get() = "${StigModelLabels.attribute(property)} of (${source.java.getAnnotation(Name::class.java)?.value ?: source.simpleName})"
