/*
 * Holds the options that ImportComponentsCommand applies to every manifest entry; only
 * repositoryRoot and componentsFile have no default.
 */
package ai.melrora.stig.engine.commands.importcomponents

import ai.melrora.stig.engine.InterfaceFormat
import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.types.BuildType
import java.nio.file.Path

/**
 * defaultElementType is used only for entries whose elementType is missing or blank.
 * registerInSettings and createBuildFile reach only the init step, while buildType,
 * interfaceFormat, interfaceLocation and annotationFiles reach only the import step.
 */
data class ImportComponentsRequest(
    val repositoryRoot: Path,
    val componentsFile: Path,
    val placement: ViewpointsPlacement = ViewpointsPlacement.STIG_SUBDIR,
    val initMissing: Boolean = true,
    val mode: WriteMode = WriteMode.OVERWRITE,
    val registerInSettings: Boolean = true,
    val createBuildFile: Boolean = true,
    val templateMode: TemplateMode = TemplateMode.SKELETON,
    val buildType: BuildType = BuildType.CMAKELISTS,
    val interfaceFormat: InterfaceFormat = InterfaceFormat.YAML,
    val interfaceLocation: Path? = null,
    val annotationFiles: List<Path> = emptyList(),
    val defaultElementType: String = "Component"
)
