package ai.melrora.stig.engine.model

import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.Element
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.metamodels.highway.WireModel
import java.io.File
import java.util.IdentityHashMap

/**
 * A canonical element of the compiled model, bound to where its specifications live: its [module], the Kotlin
 * [sourceDir] that holds its package, its base [packageName] (the package of its Context less the `context`
 * segment), the class and value it is declared as ([typeName], [instanceName]) and the [contextFile] declaring it.
 */
data class ModelBindingTarget(
    val elementId: String,
    val element: MetamodelEntity,
    val module: ModelModule,
    val sourceDir: File,
    val packageName: String,
    val typeName: String,
    val instanceName: String,
    val contextFile: File,
)

/**
 * The compiled model's canonical elements (the top-level elements of each module's Context) as import and export
 * [targets], with the entities each module declares in each viewpoint.
 */
class ModelBindings private constructor(
    val modules: List<ModelModule>,
    val targets: List<ModelBindingTarget>,
    private val located: List<Triple<MetamodelEntity, ModelModule, Viewpoint>>,
) {
    /** The target an import element binds to: the module [modulePath] names, else the element of that [elementId]. */
    fun target(elementId: String, modulePath: String?): ModelBindingTarget? =
        modulePath?.let { path -> targets.firstOrNull { it.module.path == path } } ?: targets.firstOrNull { it.elementId == elementId }

    /**
     * The entities of [viewpoint] that [target]'s module declares for it: those naming its element, and those naming
     * no element of the module when it is the module's first.
     */
    fun entities(target: ModelBindingTarget, viewpoint: Viewpoint): List<MetamodelEntity> {
        val moduleElements = targets.filter { it.module == target.module }.map { it.element }
        return located.filter { (entity, module, entityViewpoint) ->
            module == target.module && entityViewpoint == viewpoint && HighwayJson.ofViewpoint(entity, viewpoint) &&
                HighwayJson.elementOf(entity).let { element ->
                    element === target.element || (moduleElements.none { it === element } && moduleElements.first() === target.element)
                }
        }.map { it.first }
    }

    companion object {
        /** Binds the elements of the loaded [model] to [modules], by the source folder that holds their package. */
        fun from(model: CompiledModelLoader.Result, modules: List<ModelModule>): ModelBindings {
            val packageHomes = HashMap<String, Pair<ModelModule, File>?>()
            fun home(className: String?): Pair<ModelModule, File>? {
                val packagePath = className?.substringBeforeLast('.', "")?.replace('.', '/') ?: return null
                return packageHomes.getOrPut(packagePath) {
                    modules.firstNotNullOfOrNull { module ->
                        module.sourceDirs.firstOrNull { File(it, packagePath).isDirectory }?.let { module to it }
                    }
                }
            }
            val seen = IdentityHashMap<MetamodelEntity, Boolean>()
            val targets = (model.topLevelEntities + model.rootContainers).mapNotNull { declaration ->
                val className = declaration.declaringClassName
                val entity = declaration.entity
                if (entity !is Element || WireModel.inferPackageViewpoint(className) != Viewpoint.CONTEXT) return@mapNotNull null
                if (seen.put(entity, true) != null) return@mapNotNull null
                val (module, sourceDir) = home(className) ?: return@mapNotNull null
                val segments = className.substringBeforeLast('.').split('.')
                val packageName = segments.subList(0, segments.lastIndexOf(Viewpoint.CONTEXT.folderName)).joinToString(".")
                val typeName = entity.javaClass.takeUnless { it.packageName == Element::class.java.packageName }?.simpleName
                    ?: KotlinNames.toTypeName(entity.id)
                val contextDir = File(sourceDir, className.substringBeforeLast('.').replace('.', '/'))
                val fileName = className.substringAfterLast('.').takeIf { it.endsWith("Kt") }?.removeSuffix("Kt")
                    ?: "$typeName${Viewpoint.CONTEXT.fileSuffix}"
                ModelBindingTarget(entity.id, entity, module, sourceDir, packageName, typeName, declaration.referenceName, File(contextDir, "$fileName.kt"))
            }
            val located = MetamodelEntity.allInstancesSnapshot().mapNotNull { entity ->
                val viewpoint = WireModel.inferPackageViewpoint(entity.declaringClassName) ?: return@mapNotNull null
                val (module, _) = home(entity.declaringClassName) ?: return@mapNotNull null
                Triple(entity, module, viewpoint)
            }
            return ModelBindings(modules, targets, located)
        }
    }
}
