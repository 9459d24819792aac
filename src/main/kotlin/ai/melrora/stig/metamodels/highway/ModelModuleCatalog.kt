package ai.melrora.stig.metamodels.highway

/**
 * Which model modules a module's Kotlin sources refer to: [owners] maps each element id to the module that owns it,
 * and a source that names the id (as a name in code, or a string literal) needs that module to compile.
 */
class ModelModuleCatalog<T>(private val owners: Map<String, T>) {
    /** The owning modules of the element ids that [sources] name. */
    fun compilationCandidates(sources: Sequence<String>): Set<T> {
        if (owners.isEmpty()) return emptySet()
        val result = linkedSetOf<T>()
        for (source in sources) {
            for (token in KotlinSourceTokens.tokenize(source)) {
                val name = if (token.identifier) token.text else token.text.takeIf { it.length >= 2 && it.first() == '"' }
                    ?.let { if (it.startsWith("\"\"\"")) it.removeSurrounding("\"\"\"") else it.removeSurrounding("\"") }
                name?.let(owners::get)?.let(result::add)
            }
        }
        return result
    }
}
