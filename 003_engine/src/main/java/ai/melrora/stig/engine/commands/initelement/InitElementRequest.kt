package ai.melrora.stig.engine.commands.initelement

import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode

import java.nio.file.Path

/**
 * Only repositoryRoot and elementDir are required. The defaults select every Viewpoint entry,
 * WriteMode.OVERWRITE and SKELETON templates, and turn on settings registration and build-file
 * creation.
 */
data class InitElementRequest(
    val repositoryRoot: Path,
    val elementDir: Path,
    val gradlePath: String? = null,
    val registerInSettings: Boolean = true,
    val createBuildFile: Boolean = true,
    val placement: ViewpointsPlacement = ViewpointsPlacement.STIG_SUBDIR,
    val basePackage: String? = null,
    val viewpoints: List<Viewpoint> = Viewpoint.entries,
    val mode: WriteMode = WriteMode.OVERWRITE,
    val createTemplates: Boolean = true,
    val templateMode: TemplateMode = TemplateMode.SKELETON,
    val elementType: String = "Component"
)
