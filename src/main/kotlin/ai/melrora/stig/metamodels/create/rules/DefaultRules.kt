/*
 * Defines the four rules of the requirement-container check. Three are RequirementRule instances
 * whose lambda returns a message or null, and the fourth is a container-level rule. A check
 * receives the container and a map from property name to entity. RequirementRule looks only at the
 * Requirement values and tags each finding with the property it came from, while
 * ContainerAuthorsRule inspects only the container itself.
 */
package ai.melrora.stig.metamodels.create.rules

import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Requirement
import ai.melrora.stig.metamodels.highway.RequirementContainer
import ai.melrora.stig.metamodels.highway.Viewpoint

/** The rules the requirement-container check runs. */
object DefaultRules {
    val all: List<ModelRule> = listOf(
        RequirementRule("REQ-001", "Requirement has a description", "Every requirement states what it requires.", Severity.WARNING) { _, r ->
            "Requirement has no description.".takeIf { r.description.isNullOrBlank() }
        },
        RequirementRule("REQ-002", "Requirement has an ASIL", "Every requirement carries the ASIL it is developed to.", Severity.WARNING) { _, r ->
            "Requirement has no ASIL.".takeIf { r.asil == null }
        },
        RequirementRule("REQ-003", "Requirement is not derived from itself", "No requirement is derived from itself, directly or through others.", Severity.ERROR) { _, r ->
            "Requirement is derived from itself.".takeIf { derivesFromItself(r) }
        },
        ContainerAuthorsRule,
    )

    /**
     * Uses the same breadth-first identity walk as the model-level acyclicity rule. It returns
     * true only when the walk reaches this very instance, so a cycle among its ancestors alone
     * yields false.
     */
    private fun derivesFromItself(requirement: Requirement): Boolean {
        val seen = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Requirement, Boolean>())
        val pending = ArrayDeque(requirement.derivedFrom)
        while (pending.isNotEmpty()) {
            val next = pending.removeFirst()
            if (next === requirement) return true
            if (seen.add(next)) pending.addAll(next.derivedFrom)
        }
        return false
    }

    /** A rule over each requirement of a container: [finding] gives the message of a finding, or null. */
    private class RequirementRule(
        override val id: String,
        override val name: String,
        override val description: String,
        override val defaultSeverity: Severity,
        private val finding: (RequirementContainer, Requirement) -> String?,
    ) : ModelRule {
        override val viewpoint = Viewpoint.REQUIREMENTS

        /**
         * Entries that are not requirements are skipped. For example, a map holding "r1" to a
         * requirement with a blank description gives one REQ-001 finding carrying "r1".
         */
        override fun check(container: RequirementContainer, entities: Map<String, MetamodelEntity>): List<Finding> =
            entities.mapNotNull { (property, entity) ->
                (entity as? Requirement)?.let { finding(container, it) }?.let { Finding(this, defaultSeverity, it, property) }
            }
    }

    private object ContainerAuthorsRule : ModelRule {
        override val id = "REQ-004"
        override val name = "Requirement group names its authors"
        override val description = "Every requirement group names the authors of its requirements."
        override val defaultSeverity = Severity.INFO
        override val viewpoint = Viewpoint.REQUIREMENTS

        /**
         * Emits a single finding without a property, because it concerns the group rather than any
         * one requirement.
         */
        override fun check(container: RequirementContainer, entities: Map<String, MetamodelEntity>): List<Finding> =
            if (container.authors.isEmpty()) listOf(Finding(this, defaultSeverity, "Requirement group names no authors.")) else emptyList()
    }
}
