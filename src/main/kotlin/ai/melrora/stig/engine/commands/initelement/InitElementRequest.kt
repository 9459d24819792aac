package ai.melrora.stig.engine.commands.initelement

import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.Viewpoint
import java.nio.file.Path

/**
 * Only repositoryRoot and elementDir are required. The defaults select every Viewpoint entry,
 * WriteMode.OVERWRITE and SKELETON templates, and turn on settings registration and build-file
 * creation. With dryRun nothing is written and the result tells what would be. elementName replaces the type name
 * derived from elementDir. importEnabled, asil, sourceCodeAnalysisConfiguration and elementGroup are the element's
 * configuration, which the engine writes into the module's `stig { element { } }` block.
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
    val elementType: String = "Component",
    val userRepositoryRoot: Path? = null,
    val importEnabled: Boolean = false,
    val asil: ASIL? = null,
    val sourceCodeAnalysisConfiguration: InitSourceCodeAnalysisConfiguration = InitSourceCodeAnalysisConfiguration.DISABLED,
    val dryRun: Boolean = false,
    val elementGroup: String? = null,
    val elementName: String? = null,
) {
    /** The form the newer tasks build: the root is baseRoot, and the element's configuration follows. */
    constructor(
        baseRoot: Path, userRepositoryRoot: Path?, elementDir: Path, gradlePath: String? = null, importEnabled: Boolean = false,
        createBuildFile: Boolean = true, placement: ViewpointsPlacement = ViewpointsPlacement.STIG_SUBDIR,
        basePackage: String? = null, viewpoints: List<Viewpoint> = Viewpoint.entries, mode: WriteMode = WriteMode.OVERWRITE,
        createTemplates: Boolean = true, templateMode: TemplateMode = TemplateMode.SKELETON, elementType: String = "Component",
        asil: ASIL? = null,
        sourceCodeAnalysisConfiguration: InitSourceCodeAnalysisConfiguration = InitSourceCodeAnalysisConfiguration.DISABLED,
        dryRun: Boolean = false, elementGroup: String? = null, elementName: String? = null,
    ) : this(
        baseRoot, elementDir, gradlePath, true, createBuildFile, placement, basePackage, viewpoints, mode, createTemplates,
        templateMode, elementType, userRepositoryRoot, importEnabled, asil, sourceCodeAnalysisConfiguration, dryRun,
        elementGroup, elementName,
    )

    /** The same form with the root named rootDir. */
    constructor(
        rootDir: Path, userRepositoryRoot: Path?, elementDir: Path, gradlePath: String?, importEnabled: Boolean,
        createBuildFile: Boolean, placement: ViewpointsPlacement, basePackage: String?, viewpoints: List<Viewpoint>,
        mode: WriteMode, createTemplates: Boolean, templateMode: TemplateMode, elementType: String, elementGroup: String?,
    ) : this(
        baseRoot = rootDir, userRepositoryRoot = userRepositoryRoot, elementDir = elementDir, gradlePath = gradlePath,
        importEnabled = importEnabled, createBuildFile = createBuildFile, placement = placement, basePackage = basePackage,
        viewpoints = viewpoints, mode = mode, createTemplates = createTemplates, templateMode = templateMode,
        elementType = elementType, elementGroup = elementGroup,
    )
}
