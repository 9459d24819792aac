package ai.melrora.stig.engine.elements

import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity
import java.io.File

/**
 * A [StigConfiguredElement] resolved against its Gradle project: the project's directory, the element's base
 * package and effective placement.
 */
data class StigElementSpec(
    val name: String,
    val projectPath: String,
    val projectDir: File,
    val moduleDirRelative: String,
    val moduleDirAbsolute: File,
    val implementationRootAbsolute: File,
    val implementationDirRelative: String,
    val implementationDirAbsolute: File,
    val basePackage: String,
    val placementName: String,
    val elementType: ElementType,
    val importEnabled: Boolean,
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
