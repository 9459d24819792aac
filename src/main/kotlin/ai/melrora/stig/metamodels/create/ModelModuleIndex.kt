package ai.melrora.stig.metamodels.create

import ai.melrora.stig.metamodels.highway.MetamodelEntity

/**
 * Which modules a check covers: the [modules] under check and the [contextModules] loaded for what they refer to.
 */
data class ModelModuleScope(val modules: Set<String>, val contextModules: Set<String> = emptySet()) {
    companion object {
        /** Only [modules] that were loaded, without context. */
        fun direct(modules: List<String>, loadedModules: Set<String>): ModelModuleScope =
            ModelModuleScope(modules.filter { it in loadedModules }.toSet())
    }
}

/**
 * Splits a loaded [model] by module: [moduleOf] gives the module that declares an entity, [logicalOwners] the
 * module that owns an element id wherever it is declared.
 */
class ModelModuleIndex(
    private val model: ModelIndex,
    private val moduleOf: (MetamodelEntity) -> String?,
    private val logicalOwners: Map<String, String>,
) {
    /** [modules] under check, with the [dependencies] they refer to as context. */
    fun connectedScope(modules: List<String>, dependencies: List<String>): ModelModuleScope =
        ModelModuleScope(modules.toSet(), dependencies.toSet() - modules.toSet())

    /**
     * The model as [scope] sees it: entities of loaded modules outside the scope are left out, entities of no
     * module (shared library types) stay as context, and the entities the scope's modules own are the subject.
     */
    fun forScope(scope: ModelModuleScope, loadedModules: Set<String>): ModelIndex {
        val visible = model.entities.filter { entity ->
            val module = moduleOf(entity)
            module == null || module !in loadedModules || module in scope.modules || module in scope.contextModules
        }
        val subjects = visible.filter { entity -> (logicalOwners[entity.id] ?: moduleOf(entity)) in scope.modules }
        return ModelIndex(visible, subjects, model.sourceFiles, model.allSourceFiles)
    }
}
