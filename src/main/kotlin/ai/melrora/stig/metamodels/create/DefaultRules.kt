/*
 * Defines the six default model-check rules and a helper that turns a finding into a ModelProblem.
 * Each rule declares a viewpoint and a container type, and runInventoryChecks uses these to hand
 * the rule only entities of that type declared in that viewpoint. Each check returns either an
 * empty list or one problem. The two context rules admit any MetamodelEntity and look for Element
 * themselves, while the others cast the entity straight to their container type. DesignReviewRule
 * is SEMANTIC, so its problems default to review items. RequirementAsilMatchesElementRule is a
 * ClassificationDifferenceRule, so it runs only when classification differences are reported.
 */
package ai.melrora.stig.metamodels.create

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.Design
import ai.melrora.stig.metamodels.highway.Element
import ai.melrora.stig.metamodels.highway.Failure
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Requirement
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.metamodels.highway.label
import ai.melrora.stig.problems.ProblemSeverity
import kotlin.reflect.KClass

/** The rules every model check runs. */
object DefaultRules {
    /**
     * A caller that passes this list to runInventoryChecks gets problems grouped rule by rule in
     * this order, because that function filters and flatMaps the list in sequence.
     */
    val all: List<ModelRule> = listOf(
        ElementHasAsilRule,
        ElementParentLevelRule,
        RequirementDerivationAcyclicRule,
        RequirementAsilMatchesElementRule,
        FailureRatedRule,
        DesignReviewRule,
    )
}

/**
 * Fills both entityName and subjectId with the entity's own id and takes the severity from the
 * rule's default. Related entities are recorded by id only.
 */
private fun MetamodelEntity.problem(rule: ModelRule, message: String, related: List<MetamodelEntity> = emptyList()) =
    ModelProblem(rule, rule.defaultSeverity, message, entityName = id, subjectId = id, relatedEntityIds = related.map { it.id })

internal object ElementHasAsilRule : ModelRule {
    override val description = "Every element in the context viewpoint shall have an ASIL (QM or A to D)."
    override val remediation = "Set the element's asil to its rating from the hazard analysis."
    override val defaultSeverity = ProblemSeverity.HIGH
    override val viewpoint = Viewpoint.CONTEXT
    override val containerType: KClass<out MetamodelEntity> = MetamodelEntity::class

    // Because the container type admits every entity, entities that are not Elements pass
    // silently. A null ASIL and an UNDEFINED ASIL both count as unrated.
    override fun check(container: MetamodelEntity): List<ModelProblem> =
        if (container is Element && (container.asil == null || container.asil == ASIL.UNDEFINED)) {
            listOf(container.problem(this, "Element '${container.id}' has no ASIL."))
        } else emptyList()
}

internal object ElementParentLevelRule : ModelRule {
    override val description =
        "An element's parent shall be an element of a higher level (vehicle, item, system, subsystem, cluster, component, unit)."
    override val remediation = "Make the element's parent the element of the next higher level that contains it."
    override val defaultSeverity = ProblemSeverity.HIGH
    override val viewpoint = Viewpoint.CONTEXT
    override val containerType: KClass<out MetamodelEntity> = MetamodelEntity::class

    override fun check(container: MetamodelEntity): List<ModelProblem> {
        val element = container as? Element ?: return emptyList()
        val parent = element.parent ?: return emptyList()
        // Only a strictly lower level value passes, so a parent whose level equals the element's
        // is reported just like one below it.
        if (parent.level < element.level) return emptyList()
        // When the parent is not a MetamodelEntity, the problem lists no related entity.
        val parentEntity = parent as? MetamodelEntity
        return listOf(container.problem(this, "Element '${element.id}' (level ${element.level}) has parent " +
            "'${parent.id}' of level ${parent.level}, which is not above it.", listOfNotNull(parentEntity)))
    }
}

internal object RequirementDerivationAcyclicRule : ModelRule {
    override val description = "A requirement shall not be derived from itself, directly or through other requirements."
    override val remediation = "Remove the derivedFrom link that closes the cycle."
    override val defaultSeverity = ProblemSeverity.HIGH
    override val viewpoint = Viewpoint.REQUIREMENTS
    override val containerType: KClass<out MetamodelEntity> = Requirement::class

    override fun check(container: MetamodelEntity): List<ModelProblem> {
        val requirement = container as Requirement
        // Walks derivedFrom breadth-first. The identity set keeps shared ancestors from being
        // queued twice and ends loops that do not pass through this requirement; those loops are
        // reported by the other requirements' own checks. For example, if A derives from B, B from
        // C and C from A, then starting at A the walk visits B, then C, then meets A and reports.
        val seen = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Requirement, Boolean>())
        val pending = ArrayDeque(requirement.derivedFrom)
        while (pending.isNotEmpty()) {
            val next = pending.removeFirst()
            if (next === requirement) return listOf(requirement.problem(this, "Requirement '${requirement.id}' is derived from itself."))
            if (seen.add(next)) pending.addAll(next.derivedFrom)
        }
        return emptyList()
    }
}

internal object RequirementAsilMatchesElementRule : ClassificationDifferenceRule {
    override val description = "A requirement's ASIL shall be the ASIL of the element it is allocated to."
    override val remediation = "Align the requirement's asil with its element's, or allocate it to an element of its ASIL."
    override val defaultSeverity = ProblemSeverity.MODERATE
    override val viewpoint = Viewpoint.REQUIREMENTS
    override val containerType: KClass<out MetamodelEntity> = Requirement::class

    override fun check(container: MetamodelEntity): List<ModelProblem> {
        val requirement = container as Requirement
        // If either ASIL is missing there is nothing to compare, so no problem is reported.
        // UNDEFINED is compared like any other value here.
        val own = requirement.asil ?: return emptyList()
        val elementAsil = requirement.element.asil ?: return emptyList()
        if (own == elementAsil) return emptyList()
        return listOf(requirement.problem(this, "Requirement '${requirement.id}' is ${own.label}, but its element " +
            "'${requirement.element.id}' is ${elementAsil.label}.", listOfNotNull(requirement.element as? MetamodelEntity)))
    }
}

internal object FailureRatedRule : ModelRule {
    override val description = "Every failure in the analysis viewpoint shall be rated for severity and occurrence."
    override val remediation = "Set the failure's severity and occurrence from the failure analysis."
    override val defaultSeverity = ProblemSeverity.MODERATE
    override val viewpoint = Viewpoint.ANALYSIS
    override val containerType: KClass<out MetamodelEntity> = Failure::class

    override fun check(container: MetamodelEntity): List<ModelProblem> {
        val failure = container as Failure
        // Collects the names of the missing ratings so that one problem names them all: a failure
        // with neither rating gives "has no severity and occurrence."
        val missing = listOfNotNull("severity".takeIf { failure.severity == null }, "occurrence".takeIf { failure.occurrence == null })
        return if (missing.isEmpty()) emptyList()
        else listOf(failure.problem(this, "Failure '${failure.id}' has no ${missing.joinToString(" and ")}."))
    }
}

internal object DesignReviewRule : ModelRule {
    override val description =
        "A design shall capture the structure and behaviour of its element so that its requirements can be met."
    override val remediation = "Review the design against its element's requirements and record the outcome."
    override val defaultSeverity = ProblemSeverity.LOW
    override val viewpoint = Viewpoint.DESIGN
    override val evaluation = RuleEvaluation.SEMANTIC
    override val containerType: KClass<out MetamodelEntity> = Design::class

    /**
     * Reports every design without a condition. Because the rule is SEMANTIC, the ModelProblem
     * kind defaults to REVIEW.
     */
    override fun check(container: MetamodelEntity): List<ModelProblem> =
        listOf(container.problem(this, "Review whether design '${container.id}' captures its element's structure and behaviour."))
}
