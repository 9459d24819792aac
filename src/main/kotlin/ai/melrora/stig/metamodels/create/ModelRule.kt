package ai.melrora.stig.metamodels.create

import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import kotlin.reflect.KClass

/**
 * A model-check rule: it checks every entity of [containerType] declared in its [viewpoint] (or, with
 * [runOncePerViewpoint], one of them for the whole viewpoint) and reports the problems it finds. The defaults
 * derive [id] and [name] from the rule's class name ("RequirementDerivationAcyclicRule" gives
 * "requirement-derivation-acyclic" and "Requirement derivation acyclic").
 */
interface ModelRule {
    val id: String
        get() = words().joinToString("-") { it.lowercase() }

    val name: String
        get() = words().joinToString(" ").lowercase().replaceFirstChar { it.uppercaseChar() }

    val description: String

    /** How to resolve a problem of this rule; the rule's description unless it says more. */
    val remediation: String
        get() = description

    val category: ProblemCategory
        get() = ProblemCategory.SPECIFICATION

    val defaultSeverity: ProblemSeverity

    /** The severities this rule's problems can have. */
    val possibleSeverities: Set<ProblemSeverity>
        get() = setOf(defaultSeverity)

    val viewpoint: Viewpoint

    val evaluation: RuleEvaluation
        get() = RuleEvaluation.EXECUTABLE

    /** Whether a problem may have causes the rule cannot name, so that its absence proves less. */
    val hasUnidentifiedContributor: Boolean
        get() = false

    val containerType: KClass<out MetamodelEntity>

    val runOncePerViewpoint: Boolean
        get() = false

    fun check(container: MetamodelEntity): List<ModelProblem>

    private fun words(): List<String> =
        javaClass.simpleName.removeSuffix("Rule").split(Regex("(?<=[a-z0-9])(?=[A-Z])")).filter(String::isNotEmpty)
}

/**
 * A rule whose problems are about a source declaration: their subject id is the declaration's id.
 */
interface SourceDeclarationRule : ModelRule
