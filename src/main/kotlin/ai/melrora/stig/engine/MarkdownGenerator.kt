/*
 * Renders a metamodel entity tree as Markdown, where children are the singleton objects nested
 * inside each entity's class. generateMarkdown starts a depth-first walk that shares one
 * identity-keyed visited map and one StringBuilder across every renderRec call. Each node writes a
 * heading, its class name in backticks, its description and property bullets, and then recurses
 * into its sorted children.
 */
package ai.melrora.stig.engine

import ai.melrora.stig.metamodels.highway.Cluster
import ai.melrora.stig.metamodels.highway.Component
import ai.melrora.stig.metamodels.highway.Element
import ai.melrora.stig.metamodels.highway.Item
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Requirement
import ai.melrora.stig.metamodels.highway.ServiceInterface
import ai.melrora.stig.metamodels.highway.Subsystem
import ai.melrora.stig.metamodels.highway.SystemElement
import java.io.PrintStream
import java.lang.reflect.Modifier
import java.util.IdentityHashMap

class MarkdownGenerator {

    fun generateMarkdown(root: MetamodelEntity): String {
        // Identity keys keep distinct instances apart even if they compare equal, and stop
        // revisits so cycles terminate.
        val visited = java.util.IdentityHashMap<MetamodelEntity, Boolean>()
        val sb = StringBuilder()
        renderRec(root, parentHeadingLevel = 0, visited = visited, sb = sb)
        // Trailing blank lines from the last section are dropped so the output ends in exactly one
        // newline.
        return sb.toString().trimEnd() + "\n"
    }

    fun printMarkdown(root: MetamodelEntity, out: PrintStream = System.out) {
        out.print(generateMarkdown(root))
    }

    private fun renderRec(
        node: MetamodelEntity,
        parentHeadingLevel: Int,
        visited: IdentityHashMap<MetamodelEntity, Boolean>,
        sb: StringBuilder
    ) {
        // A node reached a second time through another parent produces no output at all, not even
        // a heading.
        if (visited.containsKey(node)) return
        visited[node] = true

        val headingLevel = computeHeadingLevel(node, parentHeadingLevel)
        val typeLabel = typeLabel(node)
        val title = displayName(node)
        val id = node.javaClass.simpleName ?: node::class.java.name.substringAfterLast('.')

        sb.append("#".repeat(headingLevel)).append(" ")
          .append(typeLabel).append(": ").append(title)
          .append("\n\n")

        sb.append("`").append(id).append("`")
          .append("\n\n")

        // Null or blank descriptions are skipped; otherwise the trimmed text becomes its own
        // paragraph.
        node.description?.takeIf { it.isNotBlank() }?.let { d ->
            sb.append(d.trim()).append("\n\n")
        }

        val props = buildProperties(node)
        if (props.isNotEmpty()) {
            // Each pair becomes a bullet like "- **k:** v", and a blank line closes the list.
            for ((k, v) in props) {
                sb.append("- **").append(k).append(":** ").append(v).append("\n")
            }
            sb.append("\n")
        }

        val children = childObjects(node)
        // Children are written after all of the parent's content, so each subtree stays contiguous
        // in the output.
        for (child in children) {
            renderRec(child, headingLevel, visited, sb)
        }
    }

    private fun computeHeadingLevel(node: MetamodelEntity, parentHeadingLevel: Int): Int {
        // An Element uses its own level whatever its nesting, so level 9 gives 6 and level 0 gives
        // 1; other nodes get 1 at the root, and under a level-3 parent they get 4.
        return if (node is Element) {
            node.level.coerceIn(1, 6)
        } else {
            (if (parentHeadingLevel == 0) 1 else parentHeadingLevel + 1).coerceIn(1, 6)
        }
    }

    /**
     * The first matching branch wins, so the named kinds are tested before the general Element
     * check.
     */
    private fun typeLabel(node: MetamodelEntity): String = when (node) {
        is Item -> "Item"
        is Subsystem -> "Subsystem"
        is SystemElement -> "SystemElement"
        is Cluster -> "Cluster"
        is Component -> "Component"
        is Requirement -> "Requirement"
        is ServiceInterface -> "ServiceInterface"
        is Element -> "Element"
        else -> node.javaClass.simpleName ?: "MetamodelEntity"
    }

    private fun displayName(node: MetamodelEntity): String {
        return node.name
            ?: node.javaClass.simpleName
            ?: node::class.java.name.substringAfterLast('.')
    }

    private fun buildProperties(node: MetamodelEntity): List<Pair<String, String>> {
        val props = ArrayList<Pair<String, String>>()

        return props
    }

    // Children are the nested singleton objects (static INSTANCE fields) declared inside the parent's class.
    private fun childObjects(parent: MetamodelEntity): List<MetamodelEntity> {
        // Only classes declared directly in this class are scanned; deeper nesting is reached when
        // the child itself is rendered.
        val nested: List<Class<*>> = parent::class.java.declaredClasses.orEmpty().toList()
        return nested.mapNotNull { clazz ->
            val instanceField = try {
                clazz.getDeclaredField("INSTANCE")
            } catch (_: NoSuchFieldException) {
                null
            } ?: return@mapNotNull null

            // get(null) below only works for a static field, so non-static INSTANCE fields are
            // ignored.
            if (!Modifier.isStatic(instanceField.modifiers)) return@mapNotNull null
            instanceField.isAccessible = true
            val inst = instanceField.get(null)
            // Values that are not MetamodelEntity are dropped.
            inst as? MetamodelEntity
        }.sortedWith(
            compareBy(
                { sortKey(it) },
                { it.name ?: (it.javaClass.simpleName ?: "") },
                { it.javaClass.simpleName ?: "" }
            )
        )
    }

    /**
     * Sort rank: type group first, so a Component "A" (50) follows a Cluster "Z" (40); unknown
     * types take 99 and come last.
     */
    private fun sortKey(o: MetamodelEntity): Int = when (o) {
        is Item -> 10
        is Subsystem -> 20
        is SystemElement -> 30
        is Cluster -> 40
        is Component -> 50
        is ai.melrora.stig.metamodels.highway.ServiceInterface -> 60
        is ai.melrora.stig.metamodels.highway.Requirement -> 70
        is Element -> 80
        else -> 99
    }
}
