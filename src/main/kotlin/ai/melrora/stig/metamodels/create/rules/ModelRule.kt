package ai.melrora.stig.metamodels.create.rules

import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.RequirementContainer
import ai.melrora.stig.metamodels.highway.Viewpoint

/**
 * A check over the requirement containers of one [viewpoint]. [check] gets the container and its entities, each by
 * the name of the property that holds it.
 */
interface ModelRule {
    val id: String
    val name: String
    val description: String
    val defaultSeverity: Severity
    val viewpoint: Viewpoint

    fun check(container: RequirementContainer, entities: Map<String, MetamodelEntity>): List<Finding>
}
