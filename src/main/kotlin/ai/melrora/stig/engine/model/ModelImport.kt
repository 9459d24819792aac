package ai.melrora.stig.engine.model

import ai.melrora.stig.engine.commands.initsourceanalysis.SourceInterfaceDirection
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceInterfaceInventory
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceInterfaceInventoryCommand
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.engine.specification.cheader.CHeaderLanguage
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.metamodels.highway.parseAsil
import org.yaml.snakeyaml.Yaml
import java.io.File

/** How grave an import finding is; a CRITICAL one keeps the import from writing anything. */
enum class ModelImportSeverity { CRITICAL, WARNING, INFO }

/** One finding of an import: its [code], the element or entity it is about ([subject]) and the [source] it came from. */
data class ModelImportDiagnostic(
    val severity: ModelImportSeverity,
    val code: String,
    val subject: String,
    val message: String,
    val source: String? = null,
)

/** An imported element that no module of the model declares yet, the sources naming it, and where to create it. */
data class MissingModelModule(
    val element: String,
    val elementType: ElementType,
    val originalPaths: List<String>,
    val targetDirectory: String,
)

/** What an import wrote (project-relative paths), what it found, and the elements that still need a module. */
data class ModelImportResult(
    val written: List<String>,
    val diagnostics: List<ModelImportDiagnostic>,
    val missingModules: List<MissingModelModule>,
) {
    val applicable: Boolean get() = diagnostics.none { it.severity == ModelImportSeverity.CRITICAL }
}

/** How to give the [missingModules] a module, so that a next import can write their specifications. */
fun modelImportInstructions(missingModules: List<MissingModelModule>): String =
    if (missingModules.isEmpty()) "" else buildString {
        appendLine("Create the missing elements, compile the model once in a separate invocation, then rerun stigImportModel:")
        missingModules.forEach {
            appendLine("  gradle stigInitElement --elementDir=${it.targetDirectory} --elementName=${KotlinNames.toTypeName(it.element)} --elementType=${it.elementType.name} --importEnabled=true")
        }
        append("  gradle classes")
    }

/**
 * Imports SYML component descriptions, C headers, Highway JSON documents and code interface inventories into the
 * Kotlin specifications of the bound elements. Every selected viewpoint of an element is overwritten; a Context
 * complement keeps the model's Context and takes the source's description, ASIL and, on request, interface members.
 */
object ModelImport {
    /**
     * An element read from a source: the element, the file it came from, the module root a new module goes to and,
     * for a code inventory, the module it belongs to.
     */
    private class Imported(val element: HighwayElement, val source: File, val into: String, val module: String? = null)

    fun run(inputs: List<ModelInput>, projectRoot: File, bindings: ModelBindings): ModelImportResult {
        val diagnostics = mutableListOf<ModelImportDiagnostic>()
        val missing = linkedMapOf<String, MissingModelModule>()
        val files = linkedMapOf<File, String>()
        val writers = mutableMapOf<Pair<String, Viewpoint>, String>()
        fun relative(file: File) = file.absoluteFile.relativeToOrSelf(projectRoot.absoluteFile).invariantSeparatorsPath

        for (input in inputs) {
            val imported = try {
                read(input, bindings)
            } catch (e: Exception) {
                diagnostics += ModelImportDiagnostic(ModelImportSeverity.CRITICAL, "unreadable-input", input.format.name, e.message ?: e.toString())
                continue
            }
            for (item in imported) {
                val element = item.element
                val source = relative(item.source)
                if (input.elementIds.isNotEmpty() && element.id !in input.elementIds) continue
                val target = bindings.target(element.id, input.bindings[element.id] ?: item.module)
                if (target == null) {
                    val known = missing[element.id]
                    missing[element.id] = known?.copy(originalPaths = known.originalPaths + source)
                        ?: MissingModelModule(element.id, element.type, listOf(source), "${item.into}/${KotlinNames.toPackageSegment(element.id)}")
                    diagnostics += ModelImportDiagnostic(ModelImportSeverity.WARNING, "element-not-found", element.id,
                        "No module of the model declares element '${element.id}'.", source)
                    continue
                }
                val viewpoints = input.viewpoints.filter { it != Viewpoint.TESTS } +
                    listOfNotNull(Viewpoint.CONTEXT.takeIf { input.contextMode == ModelImportMode.COMPLEMENT_WITH_DESCRIPTION_AND_ASIL })
                for (viewpoint in viewpoints.distinct()) {
                    writers.put(target.elementId to viewpoint, source)?.let { other ->
                        diagnostics += ModelImportDiagnostic(ModelImportSeverity.CRITICAL, "conflicting-inputs", target.elementId,
                            "Both $other and $source import the ${viewpoint.displayName} of '${target.elementId}'.", source)
                    }
                    if (viewpoint == Viewpoint.CONTEXT) {
                        val existing = HighwayJson.element(bindings, target, setOf(Viewpoint.CONTEXT))
                        val context = context(input, element, existing) { member ->
                            diagnostics += ModelImportDiagnostic(ModelImportSeverity.WARNING, "interface-point-missing", "${target.elementId}.${member.id}",
                                "The model's Context of '${target.elementId}' lacks interface member '${member.id}'.", source)
                        }
                        files[target.contextFile] = KotlinSpecificationWriter.context(target.packageName, target.typeName, target.instanceName, context)
                    } else {
                        val folder = File(target.sourceDir, (target.packageName.split('.').filter(String::isNotEmpty) + viewpoint.folderName).joinToString("/"))
                        val file = File(folder, "${target.typeName}${viewpoint.fileSuffix}.kt")
                        // A viewpoint the source leaves empty empties an existing specification and creates none.
                        if (element.entities(viewpoint).isEmpty() && !file.exists()) continue
                        files[file] = KotlinSpecificationWriter.viewpoint(viewpoint, target.packageName, target.instanceName, element.entities(viewpoint))
                    }
                }
            }
        }
        val result = ModelImportResult(files.keys.map(::relative), diagnostics, missing.values.toList())
        if (!result.applicable) return result.copy(written = emptyList())
        files.forEach { (file, text) -> file.absoluteFile.parentFile.mkdirs(); file.writeText(text) }
        return result
    }

    /** The Context to write: the source's (OVERWRITE) or the model's, complemented with the source's metadata. */
    private fun context(input: ModelInput, source: HighwayElement, existing: HighwayElement, onMissing: (HighwayEntity) -> Unit): HighwayElement {
        fun field(mode: FieldImportMode, sourceValue: String?, modelValue: String?) =
            if (mode == FieldImportMode.OVERWRITE) sourceValue else sourceValue?.takeIf(String::isNotBlank) ?: modelValue
        val description = field(input.descriptionMode, source.description, existing.description)
        val asil = field(input.asilMode, source.asil?.name, existing.asil?.name)?.let(ASIL::valueOf)
        if (input.contextMode != ModelImportMode.COMPLEMENT_WITH_DESCRIPTION_AND_ASIL) {
            return source.copy(name = source.name ?: existing.name, description = description, asil = asil)
        }
        val absent = source.context.filter { member -> existing.context.none { it.id == member.id } }
        if (input.missingInterfacePoints == MissingInterfacePointPolicy.REPORT) absent.forEach(onMissing)
        val members = if (input.missingInterfacePoints == MissingInterfacePointPolicy.ADD) existing.context + absent else existing.context
        return existing.copy(description = description, asil = asil, context = members)
    }

    private fun read(input: ModelInput, bindings: ModelBindings): List<Imported> {
        val defaultInto = if (input.elementType == ElementType.ACTIVITY) "activities" else "components"
        fun sources(extensions: Set<String>): List<Pair<File, String>> =
            input.roots.flatMap { root ->
                root.source.walkTopDown().filter { it.isFile && it.extension.lowercase() in extensions }.sorted().map { it to root.into }.toList()
            } + input.files.map { it to defaultInto }
        return when (input.format) {
            ModelFormat.SYML -> sources(setOf("syml")).flatMap { (file, into) -> readSyml(file, input.elementType).map { Imported(it, file, into) } }
            ModelFormat.C_HEADER -> {
                val extensions = if (input.language == CHeaderLanguage.C) setOf("h") else setOf("h", "hh", "hpp", "hxx")
                sources(extensions).map { (file, into) -> Imported(readCHeader(file, input.elementType), file, into) }
            }
            ModelFormat.HIGHWAY_JSON -> input.files.flatMap { file ->
                HighwayJson.read(file).elements.map { Imported(it, file, if (it.type == ElementType.ACTIVITY) "activities" else "components") }
            }
            ModelFormat.CODE -> input.codeSources.map { source -> Imported(readCode(source, bindings), source.inventory, defaultInto, source.module) }
        }
    }

    /**
     * A SYML file: one YAML document per component, with `name` (or `id`), `description`, `asil`, `type` (an
     * ElementType, else the input's) and its interface members under `events`, `fields` and `methods`, each with
     * `name`, `description`, `asil` and `type` (the data's implementation type, or a method's signature).
     */
    private fun readSyml(file: File, defaultType: ElementType): List<HighwayElement> =
        Yaml().loadAll(file.readText()).filterNotNull().map { document ->
            val component = document as? Map<*, *> ?: error("$file: a SYML document is a map of component properties.")
            val name = component["name"]?.toString()
            val id = component["id"]?.toString() ?: name?.let(::modelInstanceName) ?: error("$file: a component needs a name or id.")
            val members = HighwayMemberKind.entries.flatMap { kind ->
                (component[kind.name.lowercase() + "s"] as? List<*>).orEmpty().map { raw ->
                    val member = raw as? Map<*, *> ?: error("$file: each of ${kind.name.lowercase()}s is a map.")
                    val memberName = member["name"]?.toString() ?: error("$file: a member of $id needs a name.")
                    HighwayEntity(member["id"]?.toString() ?: modelInstanceName(memberName), memberName, member["description"]?.toString(),
                        parseAsil(member["asil"]?.toString()), kind, member["type"]?.toString())
                }
            }
            HighwayElement(
                id = id,
                type = component["type"]?.let { type -> ElementType.valueOf(type.toString().trim().uppercase()) } ?: defaultType,
                name = name ?: id,
                description = component["description"]?.toString(),
                asil = parseAsil(component["asil"]?.toString()),
                context = members,
            )
        }

    /**
     * A C header is one element, named after the file: its `@file` doc comment gives the element's description,
     * an `@asil` tag its ASIL; each function prototype becomes a method and each variable declaration a field, with
     * the doc comment before it.
     */
    private fun readCHeader(file: File, type: ElementType): HighwayElement {
        val text = file.readText()
        val members = mutableListOf<HighwayEntity>()
        var fileDoc: String? = null
        var doc: String? = null
        val statement = StringBuilder()
        var head = ""
        var depth = 0
        var index = 0
        fun declare(raw: String) {
            val declaration = raw.replace(Regex("\\s+"), " ").trim()
            val comment = doc.also { doc = null }
            if (declaration.isEmpty() || Regex("^(typedef|struct|union|enum|class|using|template|namespace|static_assert)\\b").containsMatchIn(declaration)) return
            val (description, asil) = docText(comment)
            val function = Regex("([A-Za-z_]\\w*)\\s*\\(([^()]*)\\)\\s*(const)?$").find(declaration)
            members += if (function != null) {
                HighwayEntity(modelInstanceName(function.groupValues[1]), function.groupValues[1], description, asil, HighwayMemberKind.METHOD, declaration)
            } else {
                val variable = Regex("^(?:extern\\s+)?(.*?)\\b([A-Za-z_]\\w*)\\s*(\\[[^\\]]*])?$").find(declaration) ?: return
                HighwayEntity(modelInstanceName(variable.groupValues[2]), variable.groupValues[2], description, asil, HighwayMemberKind.FIELD,
                    variable.groupValues[1].trim())
            }
        }
        while (index < text.length) {
            when {
                text.startsWith("/**", index) && !text.startsWith("/**/", index) -> {
                    val end = text.indexOf("*/", index + 3).let { if (it < 0) text.length else it }
                    val comment = text.substring(index + 3, end)
                    val trailing = comment.startsWith("<") || text.substring(text.lastIndexOf('\n', index - 1) + 1, index).isNotBlank()
                    if (Regex("[@\\\\]file\\b").containsMatchIn(comment)) fileDoc = comment else if (depth == 0 && !trailing) doc = comment
                    index = end + 2
                }
                text.startsWith("/*", index) -> index = text.indexOf("*/", index + 2).let { if (it < 0) text.length else it + 2 }
                text.startsWith("//", index) -> index = text.indexOf('\n', index).let { if (it < 0) text.length else it }
                text[index] == '#' && statement.isBlank() && depth == 0 -> {
                    // A directive runs to the end of its line, and on over lines ending in a backslash.
                    while (index < text.length && (text[index] != '\n' || text[index - 1] == '\\' ||
                            (text[index - 1] == '\r' && text[index - 2] == '\\'))) index++
                }
                else -> {
                    val c = text[index++]
                    when {
                        c == '{' && depth == 0 && Regex("^(extern\\s+\"C\\+?\\+?\"|namespace\\b.*)$").matches(statement.trim()) -> statement.clear()
                        c == '{' -> { if (depth++ == 0) head = statement.toString() }
                        c == '}' && depth == 0 -> statement.clear()
                        c == '}' -> if (--depth == 0 && head.trim().endsWith(")")) { declare(head); statement.clear() }
                        c == ';' && depth == 0 -> { declare(statement.toString()); statement.clear() }
                        depth == 0 -> statement.append(c)
                    }
                }
            }
        }
        val (description, asil) = docText(fileDoc)
        val name = file.nameWithoutExtension
        return HighwayElement(modelInstanceName(name), type, name, description, asil, context = members)
    }

    /** The text of a doc comment, without its tags, and the ASIL its `@asil` tag names. */
    private fun docText(comment: String?): Pair<String?, ASIL?> {
        if (comment == null) return null to null
        val asil = Regex("[@\\\\]asil\\s+(\\S+)").find(comment)?.let { parseAsil(it.groupValues[1]) }
        val text = comment.lines().map { it.trim().removePrefix("*").trim().replace(Regex("[@\\\\]asil\\s+\\S+"), "").trim() }
            .map { it.replace(Regex("^[@\\\\]brief\\s+"), "") }
            .filterNot { it.startsWith("@") || it.startsWith("\\") }
            .filter(String::isNotEmpty).joinToString(" ")
        return text.ifEmpty { null } to asil
    }

    /** A module's interface inventory: the element the module declares, with an event for each topic field. */
    private fun readCode(source: CodeModelSource, bindings: ModelBindings): HighwayElement {
        val inventory = SourceInterfaceInventoryCommand.read(source.inventory.toPath())
        val id = source.moduleAlias ?: bindings.target("", source.module)?.elementId ?: modelInstanceName(inventory.activityName)
        return HighwayElement(id, name = inventory.activityName, context = interfaceMembers(inventory))
    }
}

/**
 * The Context members of an activity's interface [inventory]: an event for each field of each topic (a topic without
 * fields is one event), described by its topic's T-number, direction and type, typed by the field.
 */
internal fun interfaceMembers(inventory: SourceInterfaceInventory): List<HighwayEntity> =
    inventory.topics.flatMap { topic ->
        val direction = if (topic.direction == SourceInterfaceDirection.SUBSCRIBED) "subscribed" else "published"
        topic.fields.ifEmpty { listOf(null) }.map { field ->
            val name = listOfNotNull(topic.name, field?.name).joinToString(".")
            HighwayEntity(modelInstanceName(name), name, "${topic.id}: $direction ${topic.type}", field?.asil?.let(::parseAsil),
                HighwayMemberKind.EVENT, field?.type ?: topic.type)
        }
    }
