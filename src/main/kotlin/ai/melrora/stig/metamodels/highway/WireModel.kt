package ai.melrora.stig.metamodels.highway

import java.util.concurrent.ConcurrentHashMap

/**
 * How model declarations map onto the model's viewpoints: a declaration belongs to the viewpoint its package names.
 * Results are cached per class; [reset] drops the cache before a new model is read.
 */
object WireModel {
    private val viewpointByClass = ConcurrentHashMap<String, Viewpoint>()
    private val classesWithoutViewpoint = ConcurrentHashMap.newKeySet<String>()

    fun reset() {
        viewpointByClass.clear()
        classesWithoutViewpoint.clear()
    }

    /** The viewpoint of the package of [declaringClassName] ("a.design.PumpDesignKt" gives DESIGN); null for none. */
    fun inferPackageViewpoint(declaringClassName: String?): Viewpoint? {
        val className = declaringClassName ?: return null
        viewpointByClass[className]?.let { return it }
        if (className in classesWithoutViewpoint) return null
        val viewpoint = Viewpoint.fromPackageName(className.substringBeforeLast('.', ""))
        if (viewpoint == null) classesWithoutViewpoint += className else viewpointByClass[className] = viewpoint
        return viewpoint
    }
}
