package ai.melrora.stig.gradle.config

import ai.melrora.stig.engine.config.BazelBuildConfig
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.ResolvedStigElementConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfig
import ai.melrora.stig.engine.config.StigBuildConfig
import ai.melrora.stig.engine.config.StigGroupConfig
import ai.melrora.stig.engine.config.StigProjectDefaults
import ai.melrora.stig.engine.config.StigSourceProfileConfig
import ai.melrora.stig.gradle.dsl.AnalyzerExecutionDsl
import ai.melrora.stig.gradle.dsl.AnalyzerInputDsl
import ai.melrora.stig.gradle.dsl.ComplexityMetricsConfig
import ai.melrora.stig.gradle.dsl.DiagramOutputFormatsDsl
import ai.melrora.stig.gradle.dsl.FunctionDescriptionsConfig
import ai.melrora.stig.gradle.dsl.ReviewConfig
import ai.melrora.stig.gradle.dsl.SourceCodeSelectionConfig
import ai.melrora.stig.gradle.dsl.StigElementExtension
import ai.melrora.stig.gradle.dsl.StigProjectExtension
import ai.melrora.stig.gradle.dsl.resolveBazelBuildConfig
import ai.melrora.stig.gradle.settings.BazelBuildDsl
import ai.melrora.stig.gradle.settings.GenerateHtmlConfig
import ai.melrora.stig.gradle.settings.PublishConfig
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project

/**
 * Resolved project settings together with the per-repo and per-group DSL overrides and their defaults. The
 * constructor takes the names `stigProject`'s resolveContext passes; the properties keep the names their readers use.
 */
internal class StigProjectConfigContext(
    val defaults: StigProjectDefaults,
    repos: Map<String, StigSourceProfileConfig>,
    groups: Map<String, StigGroupConfig>,
    val basePackagePrefix: String,
    val sourceCodeAnalysis: SourceCodeAnalysisConfig,
    val generateHtml: GenerateHtmlConfig,
    val publish: PublishConfig,
    val review: ReviewConfig = ReviewConfig(),
    bitcodeTransformRegistryConfig: BitcodeTransformRegistryConfig = BitcodeTransformRegistryConfig(),
    projectDir: File,
    groupAnalyzerExecution: Map<String, AnalyzerExecutionDsl> = emptyMap(),
    defaultAnalyzerExecution: AnalyzerExecutionDsl? = null,
    groupAnalyzerInput: Map<String, AnalyzerInputDsl> = emptyMap(),
    defaultAnalyzerInput: AnalyzerInputDsl? = null,
    repoBazelBuild: Map<String, BazelBuildDsl> = emptyMap(),
    groupBazelBuild: Map<String, BazelBuildDsl> = emptyMap(),
    defaultBazelBuild: BazelBuildDsl? = null,
    groupSourceCodeSelection: Map<String, SourceCodeSelectionConfig> = emptyMap(),
    defaultSourceCodeSelection: SourceCodeSelectionConfig? = null,
    groupComplexityMetrics: Map<String, ComplexityMetricsConfig> = emptyMap(),
    defaultComplexityMetrics: ComplexityMetricsConfig? = null,
    groupFunctionDescriptions: Map<String, FunctionDescriptionsConfig> = emptyMap(),
    defaultFunctionDescriptions: FunctionDescriptionsConfig? = null,
    groupDiagramOutputs: Map<String, DiagramOutputFormatsDsl> = emptyMap(),
    defaultDiagramOutputs: DiagramOutputFormatsDsl? = null,
) {
    val reposByName: Map<String, StigSourceProfileConfig> = repos
    val groupsByName: Map<String, StigGroupConfig> = groups
    val bitcodeTransformRegistry: BitcodeTransformRegistryConfig = bitcodeTransformRegistryConfig
    /** The directory relative repo roots resolve against: the directory of the root project's `stigProject`. */
    val settingsDir: File = projectDir
    val groupAnalyzerExecutionDsls: Map<String, AnalyzerExecutionDsl> = groupAnalyzerExecution
    val defaultsAnalyzerExecutionDsl: AnalyzerExecutionDsl? = defaultAnalyzerExecution
    val groupAnalyzerInputDsls: Map<String, AnalyzerInputDsl> = groupAnalyzerInput
    val defaultsAnalyzerInputDsl: AnalyzerInputDsl? = defaultAnalyzerInput
    val repoBazelBuildDsls: Map<String, BazelBuildDsl> = repoBazelBuild
    val groupBazelBuildDsls: Map<String, BazelBuildDsl> = groupBazelBuild
    val defaultsBazelBuildDsl: BazelBuildDsl? = defaultBazelBuild
    val groupSourceCodeSelectionConfigs: Map<String, SourceCodeSelectionConfig> = groupSourceCodeSelection
    val defaultsSourceCodeSelectionConfig: SourceCodeSelectionConfig? = defaultSourceCodeSelection
    val groupComplexityMetricsConfigs: Map<String, ComplexityMetricsConfig> = groupComplexityMetrics
    val defaultsComplexityMetricsConfig: ComplexityMetricsConfig? = defaultComplexityMetrics
    val groupFunctionDescriptionsConfigs: Map<String, FunctionDescriptionsConfig> = groupFunctionDescriptions
    val defaultsFunctionDescriptionsConfig: FunctionDescriptionsConfig? = defaultFunctionDescriptions
    val groupDiagramOutputDsls: Map<String, DiagramOutputFormatsDsl> = groupDiagramOutputs
    val defaultsDiagramOutputsDsl: DiagramOutputFormatsDsl? = defaultDiagramOutputs
}

internal fun Project.readStigProjectConfigContext(): StigProjectConfigContext? {
  // This is null when the root project has no stigProject extension.
  val ext = rootProject.extensions.findByType(StigProjectExtension::class.java) ?: return null
  return ext.resolveContext()
}

/** The same, called with the project as argument. */
@JvmName("readStigProjectConfigContextOf")
internal fun readStigProjectConfigContext(project: Project): StigProjectConfigContext? = project.readStigProjectConfigContext()

/**
 * Resolve a flat per-element configuration from:
 * - root project config (`stigProject { ... }`) as shared defaults
 * - element extension (`stigElement { ... }`) as optional per-element overrides
 */
internal fun resolveProjectStigElement(
    project: Project,
    element: StigElementExtension,
    context: StigProjectConfigContext,
): ResolvedStigElementConfig {
    // A blank group name counts as no group, so group-level values are skipped.
    val groupName = element.groupName?.trim()?.takeIf { it.isNotBlank() }
    val group = groupName
        ?.let { gName ->
            context.groupsByName[gName] ?: throw GradleException(
                "Element '${project.path}' references unknown group '$gName'. " +
                    "Declare it in root build.gradle.kts via `stigProject { group(\"$gName\") { ... } }`.",
            )
        }

    // The repo falls back to the group's sourceProfile, then the default. A name that is not
    // declared fails the build rather than being ignored.
    val repoName = element.repoName?.trim()?.takeIf { it.isNotBlank() }
        ?: group?.sourceProfile
        ?: context.defaults.sourceProfile
    val repo = repoName
        ?.let { name ->
            context.reposByName[name] ?: throw GradleException(
                "Element '${project.path}' references unknown repo '$name'. " +
                    "Declare it in root build.gradle.kts via `stigProject { repo(\"$name\") { ... } }`.",
            )
        }

    val placement = element.placement ?: group?.placement ?: context.defaults.placement
    val elementType = element.elementType ?: group?.elementType ?: context.defaults.elementType
    val importEnabled = element.importEnabled ?: group?.importEnabled ?: context.defaults.importEnabled
    val failAt = element.failAt ?: group?.failAt ?: context.defaults.failAt
    val pathFeasibility = element.analyzerInputDsl.pathFeasibility ?: group?.pathFeasibility ?: context.defaults.pathFeasibility

    // Unlike the settings above, the repo sits between group and defaults here.
    val interfacePointMode = element.interfacePointMode
        ?: group?.interfacePointMode
        ?: repo?.interfacePointMode
        ?: context.defaults.interfacePointMode
    val interfacePointLocation = element.interfacePointLocation?.file?.absolutePath
        ?: group?.interfacePointLocation
        ?: repo?.interfacePointLocation
        ?: context.defaults.interfacePointLocation

    // The element's Bazel DSL only counts once nativeBuild was configured on the element.
    val elementBazel = element.nativeBuildDsl.bazelDsl.takeIf { element.nativeBuildConfigured }?.toConfigOrNull()
    val mergedBuild = mergeBuildConfigs(
        context.defaults.build,
        repo?.build,
        group?.build,
        elementBazel,
    )
    // Only Bazel (or absent) build configs are completed from the Bazel DSL layers.
    val build = when (mergedBuild) {
        // The cast holds because this branch only sees null or Bazel. Non-Bazel configs are
        // returned as merged.
        null, is BazelBuildConfig -> resolveBazelBuildConfig(
            resolved = mergedBuild as BazelBuildConfig?,
            taskRootBazelBuild = context.defaultsBazelBuildDsl,
            repoBazelBuild = repoName?.let { context.repoBazelBuildDsls[it] },
            groupBazelBuild = groupName?.let { context.groupBazelBuildDsls[it] },
            elementBazelBuild = element.nativeBuildDsl.bazelDsl.takeIf { element.nativeBuildConfigured },
        )
        else -> mergedBuild
    }

    // "." resolves to settingsDir itself.
    val implementationRoot = repo?.implementationRoot?.trim()?.takeIf { it.isNotBlank() } ?: "."
    // Backslashes become '/', so the relative path reads the same on Windows.
    val moduleDirRel = project.projectDir.toRelativeString(context.settingsDir).replace('\\', '/').removeSuffix("/")
    // The module's path under settingsDir is reused under implementationRoot. For example,
    // settingsDir /ws, projectDir /ws/a/b and root "impl" give /ws/impl/a/b.
    val implementationDirRel = moduleDirRel
    val moduleDirAbs = project.projectDir.canonicalPath
    val implementationRootAbs = resolveRelative(context.settingsDir, implementationRoot).canonicalPath
    val implementationDirAbs = resolveRelative(File(implementationRootAbs), implementationDirRel).canonicalPath

    return ResolvedStigElementConfig(
        moduleName = project.name,
        modulePath = project.path,
        moduleDir = moduleDirRel,
        moduleDirAbsolute = moduleDirAbs,
        repoName = repoName,
        groupName = groupName,
        implementationRoot = implementationRoot,
        implementationRootAbsolute = implementationRootAbs,
        implementationDir = implementationDirRel,
        implementationDirAbsolute = implementationDirAbs,
        placement = placement,
        elementType = elementType,
        importEnabled = importEnabled,
        failAt = failAt,
        pathFeasibility = pathFeasibility,
        build = build,
        interfacePointMode = interfacePointMode,
        interfacePointLocation = interfacePointLocation,
    )
}

/**
 * Later configs win: order is defaults, repo, group, element. Two Bazel configs merge field by
 * field, where a non-null value or non-empty list from the later one replaces the earlier one. A
 * non-Bazel config replaces everything before it, and no configs give null.
 */
private fun mergeBuildConfigs(vararg configs: StigBuildConfig?): StigBuildConfig? =
    configs
        .filterNotNull()
        .fold<StigBuildConfig?, StigBuildConfig?>(null) { acc, next ->
            when {
                acc == null -> next
                acc is BazelBuildConfig && next is BazelBuildConfig -> BazelBuildConfig(
                    workspaceDir = next.workspaceDir ?: acc.workspaceDir,
                    target = next.target ?: acc.target,
                    targetPattern = next.targetPattern ?: acc.targetPattern,
                    buildOptions = next.buildOptions.takeIf { it.isNotEmpty() } ?: acc.buildOptions,
                    startupOptions = next.startupOptions.takeIf { it.isNotEmpty() } ?: acc.startupOptions,
                    compdbTargets = next.compdbTargets.takeIf { it.isNotEmpty() } ?: acc.compdbTargets,
                    interfaceTargets = next.interfaceTargets.takeIf { it.isNotEmpty() } ?: acc.interfaceTargets,
                    trackActionInputs = next.trackActionInputs ?: acc.trackActionInputs,
                )
                else -> next
            }
        }

/**
 * An absolute path is returned as given, and base is ignored.
 */
private fun resolveRelative(base: File, raw: String): File {
    val f = File(raw)
    return if (f.isAbsolute) f else File(base, raw)
}
