/*
 * Builds the navigation metadata for one module from the Stig Dokka configuration and the
 * compiled-model loader result. A model library gets the "libraries" group and is shown only if
 * some entity is owned by the review module. Any other module picks one owned subject element and
 * takes that element's navigation group and level, falling back to "modules" and Int.MAX_VALUE
 * when there is no subject.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.Element
import org.jetbrains.dokka.model.properties.ExtraProperty
import org.jetbrains.dokka.pages.ContentNode

/**
 * Navigation metadata attached to a content node as an extra property.
 */
data class StigNavigationMetadata(
    val projectPath: String,
    val group: String,
    val level: Int,
    val visible: Boolean = true
) : ExtraProperty<ContentNode> {

    /**
     * Returns the companion, so the property is stored and looked up under
     * StigNavigationMetadata.Key.
     */
    override val key: ExtraProperty.Key<ContentNode, *> get() = Key

    companion object Key : ExtraProperty.Key<ContentNode, StigNavigationMetadata> {
        internal fun from(
            configuration: StigDokkaConfiguration,
            loaded: CompiledModelLoader.Result?
        ): StigNavigationMetadata {
            if (configuration.modelLibrary) {
                // A null loader result, or no entity owned by the review module, leaves the
                // library hidden.
                val visible = loaded?.entityModules?.any { (entity, declaringProject) ->
                    val ownerProject = configuration.logicalOwnerProjects[entity.id] ?: declaringProject
                    ownerProject == configuration.reviewModuleId
                } ?: false
                return StigNavigationMetadata(
                    configuration.reviewModuleId,
                    "libraries",
                    Int.MAX_VALUE,
                    visible
                )
            }

            // Configured owner projects take precedence over the project that declares the entity.
            val candidates = loaded?.entityModules?.mapNotNull { (entity, declaringProject) ->
                val element = entity as? Element ?: return@mapNotNull null
                val ownerProject = configuration.logicalOwnerProjects[element.id] ?: declaringProject
                element.takeIf { ownerProject == configuration.reviewModuleId }
            } ?: emptyList()
            // Roots are owned elements whose parent is not also owned here; e.g. an owned system S
            // with an owned subsystem X under it gives roots [S].
            val roots = candidates.filter { element -> element.parent !in candidates }

            // An explicit element id takes precedence over the root check, but it must match
            // exactly one owned element or the build fails.
            val subject = if (configuration.elementId.isNotBlank()) {
                candidates.singleOrNull { it.id == configuration.elementId }
                    ?: throw IllegalArgumentException(
                        "Navigation cannot find element '${configuration.elementId}' in ${configuration.reviewModuleId}.")
            } else if (roots.size > 1) {
                throw IllegalArgumentException(
                    "Navigation requires one element per module. Set element.id for ${configuration.reviewModuleId}: ${
                        roots.joinToString { it.id }
                    }")
            } else {
                // With no owned elements the subject is null, which gives the group "modules".
                roots.singleOrNull()
            }

            return StigNavigationMetadata(
                configuration.reviewModuleId,
                subject?.elementType?.navigationGroup ?: "modules",
                subject?.level ?: Int.MAX_VALUE
            )
        }
    }
}
