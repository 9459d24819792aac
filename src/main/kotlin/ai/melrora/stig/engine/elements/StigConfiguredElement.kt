package ai.melrora.stig.engine.elements

import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity
import java.io.File

/**
 * One element as the settings declare it: its unique name, Gradle project and module directory, where its
 * implementation sources lie (below an implementation root, or a named source profile), its placement, type and
 * group, whether its specification is imported, the severity its checks fail at, and how its sources are built.
 */
data class StigConfiguredElement(
    val name: String,
    val projectPath: String,
    val moduleDirRelative: String,
    val moduleDirAbsolute: File,
    val implementationRootRelative: String,
    val implementationRootAbsolute: File,
    val implementationDirRelative: String,
    val implementationDirAbsolute: File,
    val placementName: String,
    val elementType: ElementType,
    val group: String? = null,
    val sourceProfile: String? = null,
    val importEnabled: Boolean = true,
    val continueOnCodeAnalysisErrors: Boolean = false,
    val importFromName: String? = null,
    val importFromLocation: String? = null,
    val failAt: ProblemSeverity? = null,
    val pathFeasibility: PathFeasibility? = null,
    val interfacePointModeName: String? = null,
    val interfacePointLocation: String? = null,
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
