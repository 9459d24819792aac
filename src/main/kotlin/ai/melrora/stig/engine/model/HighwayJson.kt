package ai.melrora.stig.engine.model

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.Cluster
import ai.melrora.stig.metamodels.highway.Design
import ai.melrora.stig.metamodels.highway.ElementAnalysis
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Event
import ai.melrora.stig.metamodels.highway.Field
import ai.melrora.stig.metamodels.highway.Item
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.Method
import ai.melrora.stig.metamodels.highway.Requirement
import ai.melrora.stig.metamodels.highway.Subsystem
import ai.melrora.stig.metamodels.highway.SystemElement
import ai.melrora.stig.metamodels.highway.Vehicle
import ai.melrora.stig.metamodels.highway.Viewpoint
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.lang.reflect.Modifier

/** A Highway JSON document: the elements of a model with the entities of their viewpoints. */
data class HighwayDocument(val format: String = HighwayJson.FORMAT, val elements: List<HighwayElement> = emptyList())

/**
 * One element: its canonical [id], [type], name, description and ASIL, the [module] it is declared in (on export),
 * its interface members ([context]) and the entities of its [requirements], [design] and [analysis] viewpoints.
 */
data class HighwayElement(
    val id: String,
    val type: ElementType = ElementType.COMPONENT,
    val name: String? = null,
    val description: String? = null,
    val asil: ASIL? = null,
    val module: String? = null,
    val context: List<HighwayEntity> = emptyList(),
    val requirements: List<HighwayEntity> = emptyList(),
    val design: List<HighwayEntity> = emptyList(),
    val analysis: List<HighwayEntity> = emptyList(),
) {
    fun entities(viewpoint: Viewpoint): List<HighwayEntity> = when (viewpoint) {
        Viewpoint.CONTEXT -> context
        Viewpoint.REQUIREMENTS -> requirements
        Viewpoint.DESIGN -> design
        Viewpoint.ANALYSIS -> analysis
        Viewpoint.TESTS -> emptyList()
    }
}

/** What an interface member of an element is: an event, a field or a method. */
enum class HighwayMemberKind { EVENT, FIELD, METHOD }

/**
 * One entity: its [id] (the name the model declares it under), name, description and ASIL; for an interface member
 * its [kind] and [dataType] (the implementation type of its data, or a method's signature).
 */
data class HighwayEntity(
    val id: String,
    val name: String? = null,
    val description: String? = null,
    val asil: ASIL? = null,
    val kind: HighwayMemberKind? = null,
    val dataType: String? = null,
)

/** The Highway JSON format: reading, writing, and the document of a compiled model. */
object HighwayJson {
    const val FORMAT = "highway-json/1"

    /** The mapper of the format and of the import report; empty values are left out. */
    val mapper: ObjectMapper = jacksonObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

    fun read(file: File): HighwayDocument = mapper.readValue<HighwayDocument>(file).also {
        require(it.format == FORMAT) { "$file is no $FORMAT document (format '${it.format}')." }
    }

    fun write(file: File, document: HighwayDocument) {
        file.absoluteFile.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, document)
    }

    /** The document of [export]: the bound elements of its modules, narrowed to its elements and viewpoints. */
    fun export(bindings: ModelBindings, export: ModelExport): HighwayDocument {
        val viewpoints = export.viewpoints.ifEmpty { Viewpoint.entries.toSet() }
        return HighwayDocument(
            elements = bindings.targets
                .filter { (export.modules.isEmpty() || it.module.path in export.modules) && (export.elements.isEmpty() || it.elementId in export.elements) }
                .map { target -> element(bindings, target, viewpoints) },
        )
    }

    /** The element [target] as the model declares it, with the entities of [viewpoints]. */
    fun element(bindings: ModelBindings, target: ModelBindingTarget, viewpoints: Set<Viewpoint>): HighwayElement {
        val element = target.element
        fun entities(viewpoint: Viewpoint) =
            if (viewpoint !in viewpoints) emptyList() else bindings.entities(target, viewpoint).map(::entity)
        return HighwayElement(
            id = target.elementId,
            type = elementType(element),
            name = element.name,
            description = element.description,
            asil = element.asil,
            module = target.module.path,
            context = if (Viewpoint.CONTEXT in viewpoints) members(element) else emptyList(),
            requirements = entities(Viewpoint.REQUIREMENTS),
            design = entities(Viewpoint.DESIGN),
            analysis = entities(Viewpoint.ANALYSIS),
        )
    }

    private fun entity(entity: MetamodelEntity): HighwayEntity =
        HighwayEntity(entityId(entity), entity.name, entity.description, entity.asil)

    /** The name an entity is declared under, else one made from its name. */
    internal fun entityId(entity: MetamodelEntity): String =
        entity.referenceName ?: modelInstanceName(entity.name ?: entity.javaClass.simpleName)

    /** The interface members an element's own class declares, by property name. */
    private fun members(element: MetamodelEntity): List<HighwayEntity> {
        val members = mutableListOf<HighwayEntity>()
        var type: Class<*>? = element.javaClass
        while (type != null && !type.name.startsWith(Event::class.java.packageName + ".")) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || !MetamodelEntity::class.java.isAssignableFrom(field.type)) continue
                field.isAccessible = true
                val member = field.get(element) as? MetamodelEntity ?: continue
                val (kind, dataType) = when (member) {
                    is Event<*> -> HighwayMemberKind.EVENT to member.data.implementationType
                    is Field<*> -> HighwayMemberKind.FIELD to member.data.implementationType
                    is Method -> HighwayMemberKind.METHOD to member.functionType
                    else -> continue
                }
                members += HighwayEntity(field.name, member.name, member.description, member.asil, kind, dataType)
            }
            type = type.superclass
        }
        return members
    }

    private fun elementType(element: MetamodelEntity): ElementType = when (element) {
        is Vehicle -> ElementType.VEHICLE
        is Item -> ElementType.ITEM
        is SystemElement -> ElementType.SYSTEM
        is Subsystem -> ElementType.SUBSYSTEM
        is Cluster -> ElementType.CLUSTER
        is ai.melrora.stig.metamodels.highway.Unit -> ElementType.UNIT
        else -> ElementType.COMPONENT
    }

    /** Whether [entity] is of the kind a viewpoint's specification declares. */
    internal fun ofViewpoint(entity: MetamodelEntity, viewpoint: Viewpoint): Boolean = when (viewpoint) {
        Viewpoint.REQUIREMENTS -> entity is Requirement
        Viewpoint.DESIGN -> entity is Design
        Viewpoint.ANALYSIS -> entity is ElementAnalysis
        else -> false
    }

    /** The element [entity] refers to, for the viewpoints whose entities name one. */
    internal fun elementOf(entity: MetamodelEntity): Any? = when (entity) {
        is Requirement -> entity.element
        is Design -> entity.element
        is ElementAnalysis -> entity.element
        else -> null
    }
}
