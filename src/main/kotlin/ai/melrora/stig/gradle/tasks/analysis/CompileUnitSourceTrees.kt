package ai.melrora.stig.gradle.tasks.analysis

/**
 * Whether the compile unit [path] lies in the target source tree [sourceTree]: the tree itself or a path below it,
 * both compared as written (relative to the same root, or both absolute) with '/' separators and no leading "./".
 */
internal fun compileUnitBelongsToTargetSourceTree(path: String, sourceTree: String): Boolean {
    fun normalize(value: String) = value.trim().replace('\\', '/').removePrefix("./").trimEnd('/')
    val unit = normalize(path)
    val tree = normalize(sourceTree)
    return tree.isNotEmpty() && (unit == tree || unit.startsWith("$tree/"))
}

/** The compile units of [prefilteredUnits] that lie in one of the [targetSourceTrees], in their order. */
internal fun selectTargetSourceTreeCompileUnits(prefilteredUnits: List<String>, targetSourceTrees: List<String>): List<String> =
    prefilteredUnits.filter { unit -> targetSourceTrees.any { compileUnitBelongsToTargetSourceTree(unit, it) } }
