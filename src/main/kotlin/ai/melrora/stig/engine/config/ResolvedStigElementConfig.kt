package ai.melrora.stig.engine.config

import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity

/**
 * One element's configuration with the group, repo and project defaults applied: its Gradle module, the module
 * directory and the implementation directory (relative to the settings directory and absolute), and the settings
 * in force for it.
 */
data class ResolvedStigElementConfig(
    val moduleName: String,
    val modulePath: String,
    val moduleDir: String,
    val moduleDirAbsolute: String,
    val repoName: String?,
    val groupName: String?,
    val implementationRoot: String,
    val implementationRootAbsolute: String,
    val implementationDir: String,
    val implementationDirAbsolute: String,
    val placement: StigElementPlacement,
    val elementType: ElementType,
    val importEnabled: Boolean,
    val failAt: ProblemSeverity,
    val pathFeasibility: PathFeasibility?,
    val build: StigBuildConfig?,
    val interfacePointMode: InterfacePointMode?,
    val interfacePointLocation: String?,
)
