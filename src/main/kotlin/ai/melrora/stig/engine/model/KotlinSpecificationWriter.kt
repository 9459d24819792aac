package ai.melrora.stig.engine.model

import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Viewpoint

/** A Kotlin value name made from [raw]: kept when it is one already, else built from its words ("Wheel speed" gives "wheelSpeed"). */
internal fun modelInstanceName(raw: String): String =
    raw.takeIf { Regex("[a-z_][A-Za-z0-9_]*").matches(it) } ?: KotlinNames.toInstanceName(KotlinNames.toTypeName(raw))

/**
 * Writes the Kotlin specifications of an element: its Context (the element class with its interface members and
 * its canonical value) and the declarations of its Requirements, Design and Analysis viewpoints, which name it.
 */
internal object KotlinSpecificationWriter {
    private const val HIGHWAY = "ai.melrora.stig.metamodels.highway"

    /** The metamodel class an element of [type] is declared with; an activity is a Component implemented by code. */
    private fun baseClass(type: ElementType): String = when (type) {
        ElementType.VEHICLE -> "Vehicle"
        ElementType.ITEM -> "Item"
        ElementType.SYSTEM -> "SystemElement"
        ElementType.SUBSYSTEM -> "Subsystem"
        ElementType.CLUSTER -> "Cluster"
        ElementType.COMPONENT, ElementType.ACTIVITY -> "Component"
        ElementType.UNIT -> "Unit"
    }

    fun context(packageName: String, typeName: String, instanceName: String, element: HighwayElement): String {
        val base = baseClass(element.type)
        val members = element.context.map { member ->
            val type = when (member.kind ?: HighwayMemberKind.EVENT) {
                HighwayMemberKind.EVENT -> "Event"
                HighwayMemberKind.FIELD -> "Field"
                HighwayMemberKind.METHOD -> "Method"
            }
            val extra = if (type == "Method") member.dataType?.let { "functionType = ${literal(it)}" }
            else "data = DataType(${member.dataType?.let(::literal).orEmpty()})"
            type to "    val ${modelInstanceName(member.id)} = $type(${arguments(member.name, member.description, member.asil?.name, extra)})"
        }
        val imports = setOf(base) + members.map { it.first } +
            listOfNotNull("DataType".takeIf { members.any { it.first != "Method" } },
                "ASIL".takeIf { element.asil != null || element.context.any { it.asil != null } })
        val body = if (members.isEmpty()) "" else members.joinToString("\n", " {\n", "\n}") { it.second }
        return file(packageName, Viewpoint.CONTEXT, imports.map { "$HIGHWAY.$it" }) +
            "class $typeName : $base(${arguments(element.name, element.description, element.asil?.name, null)})$body\n\n" +
            "val $instanceName = $typeName()\n"
    }

    /** The Requirements, Design or Analysis specification: one value per entity, each naming the element. */
    fun viewpoint(viewpoint: Viewpoint, packageName: String, instanceName: String, entities: List<HighwayEntity>): String {
        if (entities.isEmpty()) return "package ${qualified(packageName, viewpoint)}\n"
        val type = when (viewpoint) {
            Viewpoint.REQUIREMENTS -> "Requirement"
            Viewpoint.DESIGN -> "Design"
            else -> "ElementAnalysis"
        }
        val imports = listOfNotNull("ASIL".takeIf { entities.any { it.asil != null } }, type).map { "$HIGHWAY.$it" } +
            "${qualified(packageName, Viewpoint.CONTEXT)}.$instanceName"
        return file(packageName, viewpoint, imports) + entities.joinToString("\n") { entity ->
            val values = listOfNotNull(
                entity.name?.let { "name = ${literal(it)}" },
                entity.description?.let { "description = ${literal(it)}" },
                entity.asil?.let { "asil = ASIL.${it.name}" },
                "element = $instanceName",
            )
            "val ${modelInstanceName(entity.id)} = $type(\n${values.joinToString("") { "    $it,\n" }})\n"
        }
    }

    private fun file(packageName: String, viewpoint: Viewpoint, imports: Collection<String>): String =
        "package ${qualified(packageName, viewpoint)}\n\n" + imports.sorted().joinToString("") { "import $it\n" } + "\n"

    private fun qualified(packageName: String, viewpoint: Viewpoint): String =
        listOf(packageName, viewpoint.folderName).filter { it.isNotEmpty() }.joinToString(".")

    private fun arguments(name: String?, description: String?, asil: String?, extra: String?): String =
        listOfNotNull(
            name?.let { "name = ${literal(it)}" },
            description?.let { "description = ${literal(it)}" },
            asil?.let { "asil = ASIL.$it" },
            extra,
        ).joinToString(", ")

    /** A Kotlin string literal of [text]. */
    private fun literal(text: String): String =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("\n", "\\n") + "\""
}
