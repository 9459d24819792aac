package ai.melrora.stig.engine.elements

import ai.melrora.stig.metamodels.highway.ElementType
import java.io.File

/**
 * A configured element resolved against its Gradle project: the project's module directory, the element's base
 * package and placement, where its implementation sources lie, and how they are built and imported.
 */
data class StigComponentSpec(
    val name: String,
    val projectPath: String,
    val moduleDir: File,
    val moduleDirRelative: String,
    val moduleDirAbsolute: File,
    val implementationRootAbsolute: File,
    val implementationDirRelative: String,
    val implementationDirAbsolute: File,
    val basePackage: String,
    val placementName: String,
    val elementType: ElementType,
    val importEnabled: Boolean,
    val continueOnCodeAnalysisErrors: Boolean = false,
    val importFromName: String? = null,
    val importFromLocation: String? = null,
    val buildSystemName: String? = null,
    val bazelTarget: String? = null,
    val bazelTargetPattern: String? = null,
    val bazelWorkspaceDir: String? = null,
    val bazelBuildOptions: List<String> = emptyList(),
    val bazelStartupOptions: List<String> = emptyList(),
    val bazelCompdbTargets: List<String> = emptyList(),
    val bazelInterfaceTargets: List<String> = emptyList(),
    val bazelCompilationUnits: List<String> = emptyList(),
)
