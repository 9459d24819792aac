package ai.melrora.stig.metamodels.highway

import java.io.Closeable
import java.io.File
import java.lang.reflect.Modifier
import java.net.URLClassLoader
import java.util.Collections
import java.util.IdentityHashMap
import java.util.zip.ZipFile

/**
 * Loads a model from its compiled Kotlin classes: every top-level class of the model's output classpath is
 * initialised, which creates its entities in the active [ModelScope]. Top-level values (`val pump = Pump()`, read
 * from the file facade classes) and `object` declarations are the model's declarations; each entity is attributed to
 * the class that created it and, through the module directories, to its Gradle module.
 *
 * Run it inside [ModelScope.with]; the [Result] keeps the model's class loader open until it is closed.
 */
class CompiledModelLoader {
    /**
     * What to load: the model's runtime classpath and its compiled output ([outputClasspathFiles], whose classes are
     * scanned), the project and element directories, and the module directories by Gradle path. With
     * [elementDirExplicit] the element's own Kotlin outputs under its build directory are scanned too, when the
     * output classpath does not name them. [excludedModules] are the modules under work, kept apart from the
     * context: their declarations belong to the element (without them, the declarations under [elementDir] do).
     * Only those and the [explicitContextModules] are scanned when modules are known. [logicalOwnerProjects] maps
     * element ids to the module that owns them wherever they are declared.
     */
    data class Request(
        val classpathFiles: List<File>,
        val outputClasspathFiles: List<File>,
        val projectDir: File,
        val elementDir: File,
        val elementDirExplicit: Boolean = false,
        val moduleDirectories: Map<String, File> = emptyMap(),
        val excludedModules: Set<String> = emptySet(),
        val explicitContextModules: Set<String> = emptySet(),
        val logicalOwnerProjects: Map<String, String> = emptyMap(),
    ) {
        companion object {
            /** The form whose callers name the classpaths, roots and output discovery differently. */
            operator fun invoke(
                classpathJars: List<File>,
                outputClasspath: List<File>,
                projectRoot: File,
                elementDirectory: File,
                discoverIncrementalOutputs: Boolean,
                moduleDirectories: Map<String, File>,
            ): Request = Request(
                classpathFiles = classpathJars, outputClasspathFiles = outputClasspath, projectDir = projectRoot,
                elementDir = elementDirectory, elementDirExplicit = discoverIncrementalOutputs,
                moduleDirectories = moduleDirectories,
            )
        }
    }

    /** A declaration of the model: the [entity] a class ([declaringClassName]) declares as [referenceName]. */
    data class Declaration(
        val entity: MetamodelEntity,
        val declaringClassName: String,
        val referenceName: String,
        val belongsToElement: Boolean,
    )

    /** The loaded model. Closing it closes the model's class loader. */
    class Result internal constructor(
        private val classLoader: URLClassLoader,
        val topLevelEntities: List<Declaration>,
        val rootContainers: List<Declaration>,
        /** The declarations of the element, top-level values and objects alike. */
        val elementRoots: List<MetamodelEntity>,
        /** The module of each loaded entity. */
        val entityModules: Map<MetamodelEntity, String>,
        /** The module of each scanned class. */
        val declarationModules: Map<String, String>,
        /** The scanned classes of the element. */
        val elementClassNames: Set<String>,
        /** The modules whose classes were scanned. */
        val loadedModules: Set<String>,
    ) : Closeable {
        override fun close() = classLoader.close()
    }

    /** Loads [request]; a class that cannot be loaded is reported to [onError] and skipped. */
    fun load(request: Request, onError: (String, Throwable) -> kotlin.Unit): Result {
        val outputRoots = (request.outputClasspathFiles + discoveredOutputs(request))
            .map { it.absoluteFile.normalize() }.filter { it.exists() }.distinct()
        val urls = (outputRoots + request.classpathFiles.map { it.absoluteFile.normalize() }).distinct()
            .map { it.toURI().toURL() }.toTypedArray()
        val classLoader = URLClassLoader(urls, MetamodelEntity::class.java.classLoader)
        val scope = ModelScope.current
        val moduleDirs = request.moduleDirectories.mapValues { it.value.absoluteFile.normalize() }
        val selectedModules = request.excludedModules + request.explicitContextModules
        val elementDir = request.elementDir.absoluteFile.normalize()

        val topLevel = mutableListOf<Declaration>()
        val containers = mutableListOf<Declaration>()
        val entityModules = IdentityHashMap<MetamodelEntity, String>()
        val declarationModules = linkedMapOf<String, String>()
        val elementClasses = linkedSetOf<String>()
        val loadedModules = linkedSetOf<String>()
        for (root in outputRoots) {
            val module = moduleDirs.entries.filter { root.startsWith(it.value) }.maxByOrNull { it.value.path.length }?.key
            if (module != null && selectedModules.isNotEmpty() && module !in selectedModules) continue
            val ofElement = if (request.excludedModules.isNotEmpty()) module in request.excludedModules else root.startsWith(elementDir)
            for (className in classNames(root)) {
                module?.let { declarationModules[className] = it; loadedModules += it }
                if (ofElement) elementClasses += className
                val before = scope.instances().size
                val type = try {
                    Class.forName(className, true, classLoader)
                } catch (e: Throwable) {
                    if (e is VirtualMachineError) throw e
                    onError("Cannot load model class $className", e)
                    continue
                }
                // Entities created while the class initialised are its declarations and what they hold.
                scope.instances().drop(before).forEach { entity ->
                    if (entity.declaringClassName == null) entity.declaringClassName = className
                    if (module != null) entityModules.putIfAbsent(entity, module)
                }
                for ((name, entity) in declarations(type)) {
                    if (entity.referenceName == null) {
                        entity.referenceName = name
                        entity.declaringClassName = className
                    }
                    val owner = request.logicalOwnerProjects[entity.id]
                    val belongs = if (owner != null && request.excludedModules.isNotEmpty()) owner in request.excludedModules else ofElement
                    val declaration = Declaration(entity, className, name, belongs)
                    if (name == type.simpleName) containers += declaration else topLevel += declaration
                }
            }
        }
        val roots = distinctByIdentity((topLevel + containers).filter { it.belongsToElement }.map { it.entity })
        return Result(classLoader, topLevel, containers, roots, entityModules, declarationModules, elementClasses, loadedModules)
    }

    /** With an explicit element directory, its Kotlin compile outputs (main and context partitions). */
    private fun discoveredOutputs(request: Request): List<File> =
        if (!request.elementDirExplicit) emptyList()
        else listOf("main", "stigContext").map { File(request.elementDir, "build/classes/kotlin/$it") }.filter { it.isDirectory }

    /** The top-level classes in an output directory or jar, nested and local classes left out. */
    private fun classNames(root: File): List<String> {
        val paths = if (root.isDirectory) {
            root.walkTopDown().filter { it.isFile }.map { it.relativeTo(root).invariantSeparatorsPath }.toList()
        } else {
            ZipFile(root).use { zip -> zip.entries().asSequence().map { it.name }.toList() }
        }
        return paths.filter { it.endsWith(".class") && '$' !in it && !it.startsWith("META-INF/") && it != "module-info.class" }
            .map { it.removeSuffix(".class").replace('/', '.') }.sorted()
    }

    /**
     * The entities a class declares: the top-level values of a file facade (its static fields) by property name,
     * and the class itself, by its simple name, when it is an `object` that is an entity.
     */
    private fun declarations(type: Class<*>): List<Pair<String, MetamodelEntity>> {
        val result = mutableListOf<Pair<String, MetamodelEntity>>()
        for (field in type.declaredFields) {
            if (!Modifier.isStatic(field.modifiers) || !MetamodelEntity::class.java.isAssignableFrom(field.type)) continue
            field.isAccessible = true
            val value = field.get(null) as? MetamodelEntity ?: continue
            result += (if (field.name == "INSTANCE" && value.javaClass == type) type.simpleName else field.name) to value
        }
        return result
    }

    /** [entities] without a second entry for one entity, whatever its equals says. */
    private fun distinctByIdentity(entities: List<MetamodelEntity>): List<MetamodelEntity> {
        val seen = Collections.newSetFromMap(IdentityHashMap<MetamodelEntity, Boolean>())
        return entities.filter(seen::add)
    }
}
