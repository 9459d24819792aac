package ai.melrora.stig.metamodels.create.rules

import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.RequirementContainer

/**
 * Runs [rules] over [container]. In [strict] mode a warning counts as an error.
 */
fun runModelChecks(rules: List<ModelRule>, container: RequirementContainer, strict: Boolean): List<Finding> {
    val entities = containerEntities(container)
    return rules.flatMap { rule -> rule.check(container, entities) }
        .map { if (strict && it.severity == Severity.WARNING) it.copy(severity = Severity.ERROR) else it }
}

/** The entities a container declares as properties, by property name, in declaration order. */
private fun containerEntities(container: RequirementContainer): Map<String, MetamodelEntity> {
    val result = linkedMapOf<String, MetamodelEntity>()
    generateSequence<Class<*>>(container.javaClass) { it.superclass }
        .takeWhile { it != RequirementContainer::class.java }
        .toList().asReversed()
        .forEach { type ->
            type.declaredFields.filter { MetamodelEntity::class.java.isAssignableFrom(it.type) && !it.isSynthetic }.forEach { field ->
                field.isAccessible = true
                (field.get(container) as? MetamodelEntity)?.let { result.putIfAbsent(field.name, it) }
            }
        }
    return result
}
