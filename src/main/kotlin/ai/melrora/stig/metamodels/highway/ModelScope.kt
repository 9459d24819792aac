package ai.melrora.stig.metamodels.highway

import java.util.Collections
import java.util.IdentityHashMap

/**
 * The model entities of one piece of work (a check, a documentation run): entities created while a scope is
 * active join it, so a model loaded twice in two scopes is kept apart. [complete] tells rules whether the whole
 * model is loaded, not only one module and what it depends on.
 */
class ModelScope {
    var complete: Boolean = false

    private val members = Collections.newSetFromMap(IdentityHashMap<MetamodelEntity, Boolean>())
    private val ordered = mutableListOf<MetamodelEntity>()

    internal fun register(entity: MetamodelEntity) {
        synchronized(members) { if (members.add(entity)) ordered += entity }
    }

    /** The entities of this scope, in creation order. */
    fun instances(): List<MetamodelEntity> = synchronized(members) { ordered.toList() }

    companion object {
        private val activeScope = ThreadLocal<ModelScope?>()

        /** The scope active on this thread. */
        val current: ModelScope
            get() = activeScope.get() ?: throw IllegalStateException("No ModelScope is active; run inside ModelScope.with.")

        internal fun active(): ModelScope? = activeScope.get()

        /** Runs [block] with [scope] active on this thread, then restores the scope that was active before. */
        fun <T> with(scope: ModelScope, block: () -> T): T {
            val previous = activeScope.get()
            activeScope.set(scope)
            try {
                return block()
            } finally {
                activeScope.set(previous)
            }
        }
    }
}
