package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.dsl.ResolvedAnalyzerExecutionConfig
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.support.sourceCodeAnalysisActivityFiles
import ai.melrora.stig.references.StigRepoFile
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.Project

/**
 * Serializes the resolved source-code analysis inputs of every project that configures a `stig`
 * element into a JSON array.
 */
internal fun snapshotSourceCodeAnalysisElements(rootProject: Project): String {
    val rootDir = rootProject.projectDir.canonicalFile
    val elements = rootProject.allprojects.mapNotNull { candidate ->
        val stig = candidate.extensions.findByType(StigExtension::class.java) ?: return@mapNotNull null
        // Projects without an element config are left out of the array entirely.
        val elementConfig = stig.elementConfig ?: return@mapNotNull null
        val configuredRepos = stig.resolveAnalyzerRepoMap(rootProject.name, rootDir)
            .mapValues { File(it.value).canonicalPath }
        val selectedRepoRoot = stig.resolveRepoRootDir(rootDir).canonicalFile
        // Both sides are canonical paths, so plain equality finds the repo whose root is the
        // selected repo root; with no match this is null and every relative source below fails to
        // resolve.
        val primaryRepoName = configuredRepos.entries.firstOrNull { File(it.value) == selectedRepoRoot }?.key

        val analyzerInput = stig.resolveAnalyzerInputDsl()
        val harnessConfig = analyzerInput.harness
        val interfacePointsConfig = analyzerInput.interfacePoints
        val softwareUnderAnalysisConfig = stig.resolveSoftwareUnderAnalysisConfig()
        // An empty list is treated like an absent one, so the snapshot fields stay null rather
        // than empty.
        val explicitIncludes = softwareUnderAnalysisConfig.includes?.takeIf { it.isNotEmpty() }
        val explicitTargetSourceTrees = softwareUnderAnalysisConfig.targetSourceTrees?.takeIf { it.isNotEmpty() }
        val explicitIncludeSnapshots = explicitIncludes?.associateWith { raw ->
            snapshotConfiguredSource(raw, primaryRepoName, configuredRepos)
        }
        // Each explicit entry that could not be attributed to a repo becomes one problem message.
        // Without explicit entries there are no problems.
        val softwareUnderAnalysisUnresolved = explicitIncludeSnapshots
            ?.filterValues { null == it }
            ?.keys
            ?.map { raw ->
                "softwareUnderAnalysis entry '$raw' cannot be mapped to a configured repo; use an explicit repo:path --analysisSource option"
            } ?: emptyList()
        val explicitTargetSourceTreeSnapshots = explicitTargetSourceTrees?.associateWith { raw ->
            snapshotConfiguredSource(raw, primaryRepoName, configuredRepos)
        }
        val targetSourceTreeUnresolved = explicitTargetSourceTreeSnapshots
            ?.filterValues { null == it }
            ?.keys
            ?.map { raw ->
                "softwareUnderAnalysis target source tree '$raw' cannot be mapped to a configured repo; use an explicit repo:path --analysisSourceTree option"
            } ?: emptyList()

        val implementationDir = elementConfig.implementationDir?.trim()?.takeIf { it.isNotBlank() }
            ?: candidate.projectDir.toRelativeString(rootDir).replace('\\', '/').trimEnd('/')
        val activityFiles = sourceCodeAnalysisActivityFiles(candidate.name, implementationDir)
        val implementationHeader = primaryRepoName?.let { repoName ->
            configuredRepos[repoName]?.let { repoRoot ->
                SourceCodeAnalysisFileSnapshot(
                    repoName = repoName,
                    relativePath = activityFiles.headerRelativePath,
                    file = File(repoRoot, activityFiles.headerRelativePath).canonicalPath,
                )
            }
        }
        val implementationSourceRoot = implementationHeader?.let {
            // This cannot fail, because the header is only built when this same lookup is
            // non-null.
            val repoRoot = requireNotNull(configuredRepos[it.repoName])
            SourceCodeAnalysisFileSnapshot(
                repoName = it.repoName,
                relativePath = implementationDir,
                file = File(repoRoot, implementationDir).canonicalPath,
            )
        }
        // Fallback source root: the only non-pattern source selection that resolves to a directory.
        val reportSourceRoot = stig.resolveSourceCodeSelectionConfig().includes.orEmpty().asSequence()
            .filterNot(::isPatternSelection)
            .mapNotNull { path -> snapshotConfiguredSource(path, primaryRepoName, configuredRepos) }
            .singleOrNull { File(it.file).isDirectory }
        // The report-based root is used only when no implementation root exists, which is when
        // there is no primary repo. If zero or several selections are directories, the fallback is
        // null too.
        val sourceRoot = implementationSourceRoot ?: reportSourceRoot
        // Disabled stubs contribute neither interface roots nor fallback sources.
        val stubs = stig.resolveStubsConfig()?.takeIf { it.enabled }
        SourceCodeAnalysisElementSnapshot(
            projectPath = candidate.path,
            projectDir = candidate.projectDir.canonicalPath,
            buildFile = candidate.buildFile.canonicalPath,
            configuredRepos = configuredRepos,
            compileCommandsPath = File(
                candidate.projectDir,
                "build/stig/stigAnalysisP1ExtractNativeCompileCommands/compile_commands.json",
            ).canonicalPath,
            stubInterfaceRoots = stubs?.iQuotePaths.orEmpty()
                .map { File(it).canonicalPath }
                .distinct()
                .sorted(),
            partialFallbackSources = (harnessConfig.includes.takeIf { harnessConfig.enabled }.orEmpty() + stubs?.stubSourceFiles.orEmpty())
                .filter(String::isNotBlank)
                .map { candidate.file(it).canonicalPath }
                .distinct()
                .sorted(),
            bitcodeTransformsConfig = stig.resolveBitcodeTransformsConfig().let { transforms ->
                transforms.copy(
                    rules = transforms.rules.map { rule ->
                        rule.copy(
                            replacementSource = rule.replacementSource?.let { candidate.file(it).canonicalPath },
                            sourceFile = rule.sourceFile?.let { candidate.file(it).canonicalPath },
                        )
                    },
                )
            },
            softwareUnderAnalysisResolutionProblems =
                softwareUnderAnalysisUnresolved + targetSourceTreeUnresolved,
            bitcodeTransformRegistryConfig = stig.resolveBitcodeTransformRegistryConfig(),
            inputs = SourceCodeAnalysisInputsSnapshot(
                bazelTarget = stig.resolveBazelConfig()?.target,
                compdbTargets = stig.resolveBazelConfig()?.compdbTargets.orEmpty(),
                interfaceTargets = stig.resolveBazelConfig()?.interfaceTargets.orEmpty(),
                implementationClassName = elementConfig.implementationClassName,
                implementationNamespace = elementConfig.implementationNamespace,
                activityContextType = harnessConfig.activityContextType,
                implementationHeader = implementationHeader,
                implementationSourceRoot = sourceRoot,
                softwareUnderAnalysisIncludes = explicitIncludeSnapshots?.values?.filterNotNull(),
                softwareUnderAnalysisTargetSourceTrees = explicitTargetSourceTreeSnapshots?.values?.filterNotNull(),
                topicsFile = interfacePointsConfig.topicsFile?.toSnapshot(),
                topicNamespace = interfacePointsConfig.topicNamespace,
                interfacePointsAnnotationFile = interfacePointsConfig.interfacePointsAnnotationFile?.toSnapshot(),
                harnessAnalysisDepth = canonicalHarnessAnalysisDepth(stig.resolveAnalyzerExecutionDsl()),
                harnessProfile = harnessConfig.lifecycleProfile,
            ),
        )
    }
    // Elements keep the order of allprojects, so the JSON is stable for an unchanged build.
    return jacksonObjectMapper().writeValueAsString(elements)
}

/**
 * Combines the modes of the enabled analyses into one depth; GROUP together with LEAF means BOTH.
 */
private fun canonicalHarnessAnalysisDepth(execution: ResolvedAnalyzerExecutionConfig): AnalysisDepth? {
    val enabledModes = buildList {
        execution.dataAndControlFlowAnalysis.takeIf { it.enabled }?.let { add(it.mode) }
        execution.cascadingFailuresAnalysis.takeIf { it.enabled }?.let { add(it.mode) }
    }
    return when {
        // Null means neither analysis is enabled, not a default depth.
        enabledModes.isEmpty() -> null
        AnalysisDepth.BOTH in enabledModes -> AnalysisDepth.BOTH
        // Two enabled analyses with different modes, GROUP and LEAF, collapse to BOTH; otherwise
        // every enabled mode is the same, so distinct leaves exactly one.
        AnalysisDepth.GROUP in enabledModes && AnalysisDepth.LEAF in enabledModes -> AnalysisDepth.BOTH
        else -> enabledModes.distinct().single()
    }
}

/** True for `regex:` selections and for values containing glob characters. */
private fun isPatternSelection(value: String): Boolean =
    value.startsWith("regex:") || value.any { it in "*?[{" }

/**
 * Relative paths resolve against the primary repo; absolute paths are attributed to the configured
 * repo with the longest root that contains them.
 */
private fun snapshotConfiguredSource(
    raw: String,
    primaryRepoName: String?,
    repoRoots: Map<String, String>,
): SourceCodeAnalysisFileSnapshot? =
    File(raw).let { file ->
        if (!file.isAbsolute) {
            // A relative path needs a primary repo; without one the result is null and the caller
            // reports the entry as unresolved.
            return@let primaryRepoName?.let { repoName ->
                val repoRoot = repoRoots[repoName] ?: return@let null
                val normalized = raw.replace('\\', '/')
                // The relative path is stored with forward slashes, but the file is resolved from
                // the raw string.
                SourceCodeAnalysisFileSnapshot(repoName, normalized, File(repoRoot, raw).canonicalPath)
            }
        }
        val canonical = file.canonicalFile
        // Path.startsWith compares whole name elements, so "/w/ab" is not under "/w/a". For nested
        // roots the longest one wins: with a=/w and b=/w/sub, "/w/sub/x.c" maps to b with relative
        // path "x.c".
        val owner = repoRoots.entries
            .filter { canonical.toPath().startsWith(File(it.value).toPath()) }
            .maxByOrNull { it.value.length } ?: return@let null
        val ownerRoot = File(owner.value).canonicalFile
        val relativePath = ownerRoot.toPath().relativize(canonical.toPath()).toString().replace('\\', '/')
        SourceCodeAnalysisFileSnapshot(owner.key, relativePath, canonical.path)
    }

private fun StigRepoFile.toSnapshot(): SourceCodeAnalysisFileSnapshot =
    SourceCodeAnalysisFileSnapshot(repoName, relativePath, file.canonicalPath)
