package ai.melrora.stig.engine.commands.importcomponent

import ai.melrora.stig.engine.InterfaceFormat
import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.types.BuildType
import java.nio.file.Path

/**
 * Only repositoryRoot and elementDir must be supplied; every other field has a default: OVERWRITE
 * mode, SKELETON templates, CMakeLists build, YAML interfaces, STIG_SUBDIR placement and the
 * "context" viewpoint. The inventory form instead names the [analysisInterfaceInventoryFile] of a source analysis
 * and the [kotlinOutputRoot] and [markdownOutputRoot] its specifications go to.
 */
data class ImportComponentRequest(
    val repositoryRoot: Path = Path.of(""),
    val elementDir: Path = Path.of(""),
    val componentName: String? = null,
    val componentsFile: Path? = null,
    val basePackage: String? = null,
    val placement: ViewpointsPlacement = ViewpointsPlacement.STIG_SUBDIR,
    val targetViewpoint: String = "context",
    val initMissing: Boolean = true,
    val mode: WriteMode = WriteMode.OVERWRITE,
    val templateMode: TemplateMode = TemplateMode.SKELETON,
    val buildType: BuildType = BuildType.CMAKELISTS,
    val interfaceFormat: InterfaceFormat = InterfaceFormat.YAML,
    val interfaceLocation: Path? = null,
    val annotationFiles: List<Path> = emptyList(),
    val elementType: String = "Component",
    val elementAsil: String? = null,
    val analysisInterfaceInventoryFile: Path? = null,
    val kotlinOutputRoot: Path? = null,
    val markdownOutputRoot: Path? = null,
)
