package ai.melrora.stig.metamodels.create

import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.metamodels.highway.WireModel

/**
 * A rule that reports where the model's own classifications disagree (e.g. an ASIL that differs from its element's);
 * such rules run only when classification differences are to be reported.
 */
internal interface ClassificationDifferenceRule : ModelRule

/**
 * Runs [rules] over the subject entities of [index]: each rule of a selected [viewpoints] checks the entities of its
 * container type declared in its viewpoint (one of them for a rule that runs once per viewpoint). [onInvoked] hears
 * of each rule that had something to check.
 */
fun runInventoryChecks(
    rules: List<ModelRule>,
    index: ModelIndex,
    viewpoints: Set<Viewpoint>,
    onInvoked: (ModelRule) -> Unit,
    reportClassificationDifferences: Boolean,
): List<ModelProblem> = rules
    .filter { it.viewpoint in viewpoints && (reportClassificationDifferences || it !is ClassificationDifferenceRule) }
    .flatMap { rule ->
        val containers = index.entities.filter { entity ->
            rule.containerType.isInstance(entity) && index.isSubject(entity) &&
                WireModel.inferPackageViewpoint(entity.declaringClassName) == rule.viewpoint
        }
        if (containers.isEmpty()) return@flatMap emptyList()
        onInvoked(rule)
        (if (rule.runOncePerViewpoint) containers.take(1) else containers).flatMap(rule::check)
    }
