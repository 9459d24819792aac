/*
 * Defines a singleton model rule, in the configuration category at high severity and scoped to the
 * context viewpoint, requiring a configured Gradle element id to match the context element's
 * canonical model ID; its check reports no problems for any container.
 */
package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.metamodels.create.ModelProblem
import ai.melrora.stig.metamodels.create.ModelRule
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import kotlin.reflect.KClass

internal object ConfiguredElementIdMatchesContextRule : ModelRule {

    override val category: ProblemCategory = ProblemCategory.CONFIGURATION

    override val description: String =
        "Configured Gradle `element.id` shall match the context viewpoint element's canonical model ID."

    override val defaultSeverity: ProblemSeverity = ProblemSeverity.HIGH

    override val viewpoint: Viewpoint = Viewpoint.CONTEXT

    /**
     * Uses the base entity class, so the container type does not narrow which entities qualify.
     */
    override val containerType: KClass<out MetamodelEntity> = MetamodelEntity::class

    override val runOncePerViewpoint: Boolean = true

    // The model itself yields no findings for this rule.
    override fun check(container: MetamodelEntity): List<ModelProblem> = emptyList()
}
