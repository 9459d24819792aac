package ai.melrora.stig.engine.model

import ai.melrora.stig.engine.specification.cheader.CHeaderLanguage
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Viewpoint
import java.io.File
import java.io.Serializable

/**
 * One import: the sources in [format] ([roots] with their target module roots, single [files], shared [definitions]
 * and, for code, the [codeSources] of the [modules]), the [viewpoints] it replaces, the [elementType] of new
 * elements, the selected [elementIds] and module [bindings], and how Context metadata is treated ([contextMode],
 * [missingInterfacePoints], [descriptionMode], [asilMode]).
 */
data class ModelInput(
    val format: ModelFormat,
    val roots: List<ModelRoot> = emptyList(),
    val files: List<File> = emptyList(),
    val definitions: List<File> = emptyList(),
    val viewpoints: Set<Viewpoint> = emptySet(),
    val elementType: ElementType = ElementType.COMPONENT,
    val elementIds: Set<String> = emptySet(),
    val bindings: Map<String, String> = emptyMap(),
    val sharedDefinitionsOwner: String? = null,
    val modules: Set<String> = emptySet(),
    val contextMode: ModelImportMode = ModelImportMode.OVERWRITE,
    val missingInterfacePoints: MissingInterfacePointPolicy = MissingInterfacePointPolicy.REPORT,
    val interfacesModule: String? = null,
    val descriptionMode: FieldImportMode = FieldImportMode.OVERWRITE,
    val asilMode: FieldImportMode = FieldImportMode.OVERWRITE,
    val language: CHeaderLanguage = CHeaderLanguage.C,
    val codeSources: List<CodeModelSource> = emptyList(),
) : Serializable {
    companion object {
        /** The form the import DSL builds, with its own names for the selections. */
        operator fun invoke(
            format: ModelFormat, roots: List<ModelRoot>, files: List<File>, definitionFiles: List<File>,
            selectedViewpoints: Set<Viewpoint>, defaultElementType: ElementType, selectedElementIds: Set<String>,
            moduleBindings: Map<String, String>, sharedDefinitionsOwner: String?, modules: Set<String>,
            contextMode: ModelImportMode, missingInterfacePoints: MissingInterfacePointPolicy, interfacesModule: String?,
            descriptionMode: FieldImportMode, asilMode: FieldImportMode, language: CHeaderLanguage,
        ): ModelInput = ModelInput(
            format = format, roots = roots, files = files, definitions = definitionFiles, viewpoints = selectedViewpoints,
            elementType = defaultElementType, elementIds = selectedElementIds, bindings = moduleBindings,
            sharedDefinitionsOwner = sharedDefinitionsOwner, modules = modules, contextMode = contextMode,
            missingInterfacePoints = missingInterfacePoints, interfacesModule = interfacesModule,
            descriptionMode = descriptionMode, asilMode = asilMode, language = language,
        )
    }
}
