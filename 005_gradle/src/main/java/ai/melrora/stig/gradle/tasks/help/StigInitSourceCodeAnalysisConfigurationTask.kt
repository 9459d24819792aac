/*
 * Builds a JSON snapshot describing every project in the build that has a StigExtension with an
 * elementConfig: its repo roots, source inputs, conventional activity files, stub paths and
 * bitcode transform rules. For each such project, repo roots are made canonical and the primary
 * repo is found by matching its resolved root directory. Configured source entries are then turned
 * into repo-relative snapshots through snapshotConfiguredSource. Entries that cannot be mapped,
 * and missing conventional header or source files, become problem strings in the snapshot instead
 * of failing the build. The per-project snapshots are serialized together by Jackson as one array.
 */
package ai.melrora.stig.gradle.tasks.help

import org.gradle.work.DisableCachingByDefault
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.dsl.ResolvedAnalyzerExecutionConfig
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.support.sourceCodeAnalysisActivityFiles
import ai.melrora.stig.references.StigRepoFile
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.Project

/**
 * Adds no members, so all behaviour comes from StigWriteSourceCodeAnalysisConfigurationTask; the
 * annotation only keeps Gradle from caching the task's output.
 */
@DisableCachingByDefault(because = "Writes reviewable source files outside build/ as an explicit edit operation.")
abstract class StigInitSourceCodeAnalysisConfigurationTask : StigWriteSourceCodeAnalysisConfigurationTask()

/**
 * mapNotNull skips projects without the extension or without an elementConfig, so the returned
 * JSON array can be empty.
 */
internal fun snapshotSourceCodeAnalysisElements(rootProject: Project): String {
    val rootDir = rootProject.projectDir.canonicalFile
    val elements = rootProject.allprojects.mapNotNull { candidate ->
        val extension = candidate.extensions.findByType(StigExtension::class.java) ?: return@mapNotNull null
        val element = extension.elementConfig ?: return@mapNotNull null
        val repoRoots: Map<String, String> = extension
            .resolveAnalyzerRepoMap(rootProject.name, rootDir)
            .mapValues { (_, path) -> File(path).canonicalPath }
        val primaryRepoRoot = extension.resolveRepoRootDir(rootDir).canonicalFile
        val primaryRepoName = repoRoots
            .entries
            .firstOrNull { (_, path) -> File(path) == primaryRepoRoot }
            ?.key
        val analyzerInput = extension.resolveAnalyzerInputDsl()
        val harness = analyzerInput.harness
        val interfacePoints = analyzerInput.interfacePoints
        val softwareUnderAnalysis = extension.resolveSoftwareUnderAnalysisConfig()
        val configuredAnalysisSources = softwareUnderAnalysis
            .includes
            .orEmpty()
            .takeIf { it.isNotEmpty() }
        val configuredAnalysisSourceFiles = configuredAnalysisSources?.associateWith { raw ->
            snapshotConfiguredSource(
                raw = raw,
                primaryRepoName = primaryRepoName,
                repoRoots = repoRoots
            )
        }
        // Entries that snapshotConfiguredSource could not map have null values; their raw strings
        // are reported as problems.
        val unresolvedAnalysisSources = configuredAnalysisSourceFiles
            .orEmpty()
            .filterValues { it == null }
            .keys
        val sourceProblems = unresolvedAnalysisSources.map { raw ->
            "softwareUnderAnalysis entry '$raw' cannot be mapped to a configured repo; use an explicit repo:path --analysisSource option"
        }
        val configuredAnalysisSourceSnapshots = configuredAnalysisSourceFiles
            ?.values
            ?.filterNotNull()
        val configuredTargetSourceTrees = softwareUnderAnalysis
            .targetSourceTrees
            .orEmpty()
            .takeIf { it.isNotEmpty() }
        val configuredTargetSourceTreeFiles = configuredTargetSourceTrees?.associateWith { raw ->
            snapshotConfiguredSource(
                raw = raw,
                primaryRepoName = primaryRepoName,
                repoRoots = repoRoots
            )
        }
        val unresolvedTargetSourceTrees = (configuredTargetSourceTreeFiles ?: emptyMap())
            .filterValues { it == null }
            .keys
        val targetSourceTreeProblems = unresolvedTargetSourceTrees.map { raw ->
            "softwareUnderAnalysis target source tree '$raw' cannot be mapped to a configured repo; use an explicit repo:path --analysisSourceTree option"
        }
        val configuredTargetSourceTreeSnapshots = configuredTargetSourceTreeFiles
            ?.values
            ?.filterNotNull()
        // A blank or absent implementationDir falls back to the project directory relative to the
        // root, with forward slashes and no trailing slash, e.g. root/apps/foo gives "apps/foo";
        // for the root project itself this yields an empty string.
        val sourceControlAnalysis = element.implementationDir
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?: candidate.projectDir
                .toRelativeString(rootDir)
                .replace('\\', '/')
                .trimEnd('/')
        val sourceControlFiles = sourceCodeAnalysisActivityFiles(
            candidate.name,
            sourceControlAnalysis
        )
        // The header snapshot exists only when both the primary repo name and its root are known;
        // a missing file on disk still yields a snapshot, and that case is checked below.
        val implementationHeader = primaryRepoName?.let { repoName ->
            repoRoots[repoName]?.let { root ->
                SourceCodeAnalysisFileSnapshot(
                    repoName = repoName,
                    relativePath = sourceControlFiles.headerRelativePath,
                    file = File(root, sourceControlFiles.headerRelativePath).canonicalPath
                )
            }
        }
        val conventionProblems = buildList {
            if (implementationHeader == null) {
                add("cannot resolve the owning repository for the activity file convention")
            } else if (!File(implementationHeader.file).isFile) {
                add("conventional activity header does not exist: ${implementationHeader.repoName}:${implementationHeader.relativePath}")
            }
            val implementationSource = primaryRepoName?.let { repoName ->
                repoRoots[repoName]?.let { root ->
                    File(root, sourceControlFiles.sourceRelativePath)
                }
            }
            // The comparison with true covers both an unresolvable repo (null) and a path that is
            // not an existing file.
            if (implementationSource?.isFile != true) {
                add("conventional activity source does not exist: ${sourceControlFiles.sourceRelativePath}")
            }
        }
        // The source root is tied to the header's repo, so it is present whenever the header
        // resolved, whether or not the directory exists.
        val implementationSourceRoot = implementationHeader?.let { header ->
            SourceCodeAnalysisFileSnapshot(
                repoName = header.repoName,
                relativePath = sourceControlAnalysis,
                file = File(
                    requireNotNull(repoRoots[header.repoName]),
                    sourceControlAnalysis
                ).canonicalPath
            )
        }
        // This is the fallback source tree. Glob and regex selections are dropped, the rest are
        // mapped and kept only if they are existing directories, and singleOrNull yields null when
        // zero or several directories remain.
        val sourceTreeSnapshot = extension.resolveSourceCodeSelectionConfig().includes
            .orEmpty()
            .asSequence()
            .filterNot(::isPatternSelection)
            .mapNotNull { raw ->
                snapshotConfiguredSource(
                    raw = raw,
                    primaryRepoName = primaryRepoName,
                    repoRoots = repoRoots
                )
            }
            .filter { File(it.file).isDirectory }
            .singleOrNull()
        // The conventional implementation directory takes precedence over the selection-derived
        // tree.
        val sourceTree = implementationSourceRoot ?: sourceTreeSnapshot
        // Disabled stub configuration is treated as absent, so it contributes no iQuote paths or
        // stub sources.
        val stubsConfig = extension.resolveStubsConfig()?.takeIf { it.enabled }
        val stigProjectRoot = candidate.projectDir
        SourceCodeAnalysisElementSnapshot(
            elementPath = candidate.path,
            projectDir = stigProjectRoot.canonicalPath,
            buildScript = candidate.buildFile.canonicalPath,
            repoRoots = repoRoots,
            inputs = SourceCodeAnalysisInputsSnapshot(
                bazelTarget = extension.resolveBazelConfig()?.target,
                implementationClassName = element.implementationClassName,
                implementationNamespace = element.implementationNamespace,
                implementationHeader = implementationHeader,
                implementationSourceRoot = sourceTree,
                implementationSourceRoots = configuredAnalysisSourceSnapshots,
                targetSourceTrees = configuredTargetSourceTreeSnapshots,
                topicsFile = interfacePoints.topicsFile?.toSnapshot(),
                interfacePointsAnnotationFile = interfacePoints.interfacePointsAnnotationFile?.toSnapshot(),
                analysisDepth = canonicalHarnessAnalysisDepth(extension.resolveAnalyzerExecutionDsl()),
                harnessLifecycleProfile = harness.lifecycleProfile
            ),
            compileCommandsFile = File(
                stigProjectRoot,
                "build/stig/stigAnalysisP1ExtractNativeCompileCommands/compile_commands.json"
            ).canonicalPath,
            stubIQuotePaths = stubsConfig
                ?.iQuotePaths
                ?.orEmpty()
                ?.map { candidate.file(it).canonicalPath }
                ?.distinct()
                ?.sorted()
                .orEmpty(),
            stubSourceFiles = buildList {
                // Harness includes count as stub sources only when the harness is enabled; blank
                // entries are dropped before the paths are resolved.
                if (harness.enabled) {
                    addAll(harness.includes)
                }
                addAll(stubsConfig?.stubSourceFiles.orEmpty())
            }
                .filter { it.isNotBlank() }
                .map { candidate.file(it).canonicalPath }
                .distinct()
                .sorted(),
            bitcodeTransforms = extension.resolveBitcodeTransformsConfig().let { transforms ->
                transforms.copy(
                    rules = transforms.rules.map { rule ->
                        rule.copy(
                            replacementSource = rule.replacementSource
                                ?.let { candidate.file(it).canonicalPath },
                            sourceFile = rule.sourceFile
                                ?.let { candidate.file(it).canonicalPath }
                        )
                    }
                )
            },
            problems = sourceProblems + targetSourceTreeProblems + conventionProblems,
            bitcodeRegistry = extension.resolveBitcodeTransformRegistryConfig()
        )
    }

    return jacksonObjectMapper().writeValueAsString(elements)
}

/**
 * Collects the modes of the enabled analyses: none gives null, any BOTH or a mix of GROUP and LEAF
 * gives BOTH, and otherwise the single distinct mode is returned; e.g. GROUP and GROUP gives
 * GROUP.
 */
private fun canonicalHarnessAnalysisDepth(
    execution: ResolvedAnalyzerExecutionConfig
): AnalysisDepth? {
    val selectedModes = buildList {
        if (execution.dataAndControlFlowAnalysis.enabled) add(execution.dataAndControlFlowAnalysis.mode)
        if (execution.cascadingFailuresAnalysis.enabled) add(execution.cascadingFailuresAnalysis.mode)
    }
    return when {
        selectedModes.isEmpty() -> null
        selectedModes.contains(AnalysisDepth.BOTH) -> AnalysisDepth.BOTH
        selectedModes.contains(AnalysisDepth.GROUP) && selectedModes.contains(AnalysisDepth.LEAF) -> AnalysisDepth.BOTH
        else -> selectedModes.distinct().single()
    }
}

// A selection is a pattern when it is an explicit regex or contains glob characters.
private fun isPatternSelection(value: String): Boolean =
    value.startsWith("regex:") || value.any { it in "*?[{" }

/**
 * Maps a configured path to a repo snapshot, or returns null when no owning repo can be found. A
 * relative path is assumed to belong to the primary repo and keeps its text apart from its
 * slashes, so "../x" stays as written. An absolute path is canonicalized and assigned to the
 * longest matching root, so nested repos win. For example, with roots a=/w and b=/w/sub, /w/sub/x
 * maps to b with path "x". Path.startsWith compares whole name elements, so /w2 is not treated as
 * lying under /w.
 */
private fun snapshotConfiguredSource(
    raw: String,
    primaryRepoName: String?,
    repoRoots: Map<String, String>
): SourceCodeAnalysisFileSnapshot? {
    val file = File(raw)
    if (!file.isAbsolute) {
        val repoName = primaryRepoName ?: return null
        val root = repoRoots[repoName] ?: return null
        return SourceCodeAnalysisFileSnapshot(
            repoName = repoName,
            relativePath = raw.replace('\\', '/'),
            file = File(root, raw).canonicalPath
        )
    }
    val absoluteFile = file.canonicalFile
    val ownerEntry = repoRoots.entries
        .filter { (_, root) ->
            absoluteFile.toPath().startsWith(File(root).toPath())
        }
        .maxByOrNull { (_, root) -> root.length }
        ?: return null
    val repoRoot = File(ownerEntry.value).canonicalFile
    val relativePath = repoRoot.toPath()
        .relativize(absoluteFile.toPath())
        .toString()
        .replace('\\', '/')
    return SourceCodeAnalysisFileSnapshot(
        repoName = ownerEntry.key,
        relativePath = relativePath,
        file = absoluteFile.path
    )
}

/**
 * Keeps the repo name and relative path as given, and canonicalizes only the absolute file path.
 */
private fun StigRepoFile.toSnapshot(): SourceCodeAnalysisFileSnapshot =
    SourceCodeAnalysisFileSnapshot(
        repoName = repoName,
        relativePath = relativePath,
        file = file.canonicalPath
    )

