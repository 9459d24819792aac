package ai.melrora.stig.engine.elements

import ai.melrora.stig.engine.naming.KotlinNames
import java.io.File

/**
 * The viewpoint placement of the module whose build file is [buildFile]: a build file in a directory named "stig"
 * is the STIG_SUBDIR module of its element, any other one a DIRECT module.
 */
fun resolvePlacementName(buildFile: File): String =
    if (buildFile.absoluteFile.parentFile?.name == "stig") "STIG_SUBDIR" else "DIRECT"

/**
 * The base package of the element at [elementDir]: [basePackage] when given (trimmed), else one package segment per
 * directory of [elementDir] below [rootDir], so /repo + /repo/domains/calculator gives "domains.calculator". An
 * element outside [rootDir] uses all of its own path's names.
 */
fun inferBasePackage(rootDir: File, basePackage: String?, elementDir: File): String {
    if (!basePackage.isNullOrBlank()) return basePackage.trim()
    val root = rootDir.toPath().toAbsolutePath().normalize()
    val element = elementDir.toPath().toAbsolutePath().normalize()
    val relative = if (element.startsWith(root)) root.relativize(element) else element
    return relative.map { it.toString() }.filter { it.isNotEmpty() }.joinToString(".") { KotlinNames.toPackageSegment(it) }
}
