package ai.melrora.stig.engine.docs

import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Name
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * What documentation shows of a model entity, read from its compiled class: its fields, its attributes, the
 * entities it holds (its structural children), the name of its metamodel type and its stable id.
 *
 * A field value that is an entity, or a collection or array of entities, is a child when the entity is not a
 * declaration of the model itself (no [MetamodelEntity.referenceName]); a declared entity is only referred to.
 */
object StigModelDocumentation {
    /** A documented value of an entity: the field [name], its [value] and the label shown for it. */
    data class Attribute(val name: String, val value: Any?, val label: String)

    private const val METAMODEL_PACKAGE = "ai.melrora.stig.metamodels.highway"

    /** The id anchors, links and issue records use: the entity's canonical model id. */
    fun stableId(entity: MetamodelEntity): String = entity.id

    /** The instance fields of the entity's class and its superclasses, base class first, each name once. */
    fun fields(entity: MetamodelEntity): List<Field> =
        generateSequence<Class<*>>(entity.javaClass) { it.superclass }
            .toList()
            .asReversed()
            .flatMap { type -> type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && '$' !in it.name } }
            .distinctBy { it.name }

    /** The loader's bookkeeping on [MetamodelEntity] (declaring class, reference name), which is not model content. */
    fun isInternal(field: Field): Boolean =
        field.declaringClass == MetamodelEntity::class.java && field.name !in setOf("name", "description", "asil")

    fun readField(field: Field, entity: MetamodelEntity): Any? {
        field.isAccessible = true
        return field.get(entity)
    }

    /** The entities [entity] holds, in field order, each once. */
    fun children(entity: MetamodelEntity): List<MetamodelEntity> =
        fields(entity).filterNot(::isInternal)
            .flatMap { entities(readField(it, entity)) }
            .filter { it !== entity && it.referenceName == null }
            .distinctByIdentity()

    /**
     * The id, then each field with a value; fields that only hold children are left out, as the children are shown
     * beneath the entity.
     */
    fun attributes(entity: MetamodelEntity): List<Attribute> {
        val children = children(entity)
        return listOf(Attribute("id", stableId(entity), StigModelLabels.attribute("id"))) +
            fields(entity).filterNot(::isInternal).mapNotNull { field ->
                val value = readField(field, entity)
                val held = entities(value)
                when {
                    value == null || value is Collection<*> && value.isEmpty() -> null
                    held.isNotEmpty() && held.all { child -> children.any { it === child } } -> null
                    else -> Attribute(field.name, value, StigModelLabels.attribute(field.name))
                }
            }
    }

    /** The nearest metamodel type's display name ([Name], else its class name): "Requirement Group" for a container. */
    fun typeName(entity: MetamodelEntity): String {
        val type = generateSequence<Class<*>>(entity.javaClass) { it.superclass }
            .firstOrNull { it.packageName == METAMODEL_PACKAGE } ?: MetamodelEntity::class.java
        return type.getAnnotation(Name::class.java)?.value ?: type.simpleName
    }

    /** The entities a field value holds: the value itself, or the entities of a collection or array. */
    internal fun entities(value: Any?): List<MetamodelEntity> = when (value) {
        is MetamodelEntity -> listOf(value)
        is Collection<*> -> value.filterIsInstance<MetamodelEntity>()
        is Array<*> -> value.filterIsInstance<MetamodelEntity>()
        else -> emptyList()
    }

    private fun List<MetamodelEntity>.distinctByIdentity(): List<MetamodelEntity> {
        val seen = java.util.IdentityHashMap<MetamodelEntity, Boolean>()
        return filter { seen.put(it, true) == null }
    }
}
