package ai.melrora.stig.engine.docs

/**
 * An issue filed against a model entity, as `issues.json` records it: the issue's [id] (its link text) and [url],
 * and the [entity] it is filed against.
 */
data class ModelIssueOccurrence(val id: String, val url: String, val entity: Entity) {
    /** The entity by its id, its Gradle module and the package and root declaration whose page shows it. */
    data class Entity(val entityId: String, val modulePath: String, val packageName: String, val rootName: String)
}
