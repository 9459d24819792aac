package ai.melrora.stig.metamodels.create

/**
 * The kind of value a quick fix writes, so an editor knows how to quote it.
 */
enum class FixValueKind {
    STRING
}
