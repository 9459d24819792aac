package ai.melrora.stig.engine.docs

import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import java.util.IdentityHashMap

/**
 * Where a loaded model's entities are documented and which issues are filed against them: each entity's page is
 * the page of the root declaration (a top-level value or object) that holds it, in the package declaring it.
 */
class ModelReportIndex(val issues: List<ModelIssueOccurrence>, val locations: Map<String, Location>) {
    /** The page of an entity: the package and the reference name of its root declaration. */
    data class Location(val packageName: String, val rootName: String)

    companion object {
        fun from(model: CompiledModelLoader.Result): ModelReportIndex {
            val locations = linkedMapOf<String, Location>()
            val issues = mutableListOf<ModelIssueOccurrence>()
            val visited = IdentityHashMap<MetamodelEntity, Boolean>()
            for (root in model.topLevelEntities + model.rootContainers) {
                val location = Location(root.declaringClassName.substringBeforeLast('.', ""), root.referenceName)
                fun visit(entity: MetamodelEntity) {
                    if (visited.put(entity, true) != null) return
                    val id = StigModelDocumentation.stableId(entity)
                    locations.putIfAbsent(id, location)
                    val occurrence = ModelIssueOccurrence.Entity(id, model.entityModules[entity].orEmpty(), location.packageName, location.rootName)
                    entity.issues.distinct().forEach { issues += ModelIssueOccurrence(it.reference.displayName, it.url, occurrence) }
                    StigModelDocumentation.children(entity).forEach(::visit)
                }
                visit(root.entity)
            }
            return ModelReportIndex(issues, locations)
        }
    }
}
