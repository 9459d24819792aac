/*
 * Gradle-side helpers for the stig plugin: passing JVM proxy settings to the Dokka generator,
 * parsing enum-valued properties, choosing source and docs directories by placement, deciding
 * whether specification import is on, and assembling the repository location context. Several
 * directory helpers depend on the placement name, which is read reflectively from the `stig`
 * extension and is null when absent. resolveStigRepoLocationContext turns configured repo profiles
 * into canonical roots, collects per-root overrides, and resolves git info once per distinct root.
 * It then builds one provenance record per configured repo, preferring the resolved git info over
 * raw profile values.
 */
package ai.melrora.stig.gradle.config

import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.engine.scm.CommitRef
import ai.melrora.stig.engine.scm.findGitRoot
import ai.melrora.stig.engine.scm.normalizeRemotePath
import ai.melrora.stig.engine.scm.normalizeRemoteUrl
import ai.melrora.stig.engine.scm.readGitCurrentBranch
import ai.melrora.stig.engine.scm.readGitHeadCommit
import ai.melrora.stig.engine.scm.readRemoteDefaultBranchCommit
import ai.melrora.stig.engine.scm.resolveGitDir
import ai.melrora.stig.engine.scm.resolveGitRepoInfo
import ai.melrora.stig.engine.scm.trimToNull
import ai.melrora.stig.gradle.dsl.StigExtension
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.jetbrains.dokka.gradle.DokkaExtension
import org.jetbrains.dokka.gradle.workers.WorkerIsolation
import java.io.File
import java.util.Locale

/**
 * Only proxy keys that are set and non-blank are kept, so with just http.proxyHost set the map has
 * one entry.
 */
internal fun dokkaProxySystemProperties(): Map<String, Any> {
    val keys = listOf(
        "http.proxyHost",
        "http.proxyPort",
        "https.proxyHost",
        "https.proxyPort",
        "http.nonProxyHosts",
        "https.nonProxyHosts",
        "java.net.useSystemProxies"
    )
    return keys.mapNotNull { key ->
        val value = System.getProperty(key)
        if (value.isNullOrBlank()) null else key to value
    }.toMap()
}

internal fun DokkaExtension.applyProxySettings() {
    val proxyProps = dokkaProxySystemProperties()
    // With no proxy properties the isolation mode is left untouched instead of being forced to
    // process isolation.
    if (proxyProps.isEmpty()) {
        return
    }
    val isolation = dokkaGeneratorIsolation.orNull
    // An existing process isolation keeps its other settings and only gains these properties; any
    // other or unset mode is replaced by a new process isolation.
    if (isolation is WorkerIsolation.Process) {
        isolation.systemProperties.putAll(proxyProps)
    } else {
        dokkaGeneratorIsolation.set(
            ProcessIsolation {
                systemProperties.putAll(proxyProps)
            }
        )
    }
}

internal fun <T : Enum<T>> parseEnumPropertyValue(
    raw: String,
    enumClass: Class<T>,
    propertyName: String
): T {
    // Trimming and upper-casing with Locale.ROOT lets " direct " match DIRECT regardless of the
    // default locale.
    val normalized = raw.trim().uppercase(Locale.ROOT)
    return try {
        java.lang.Enum.valueOf(enumClass, normalized)
    } catch (ex: IllegalArgumentException) {
        // The message quotes the raw input and lists every constant name, e.g. "Expected one of:
        // A, B".
        val expected = enumClass.enumConstants.joinToString(", ") { it.name }
        throw GradleException(
            "Unknown $propertyName='$raw'. Expected one of: $expected",
            ex
        )
    }
}

internal fun Project.resolveElementSelectorValue(
    elementOverride: String?,
    implementationDirOverride: String? = null
): String {
    // The element override takes precedence over the implementation-dir override; when trimToNull
    // drops both, the result is the empty string.
    return trimToNull(elementOverride)
        ?: trimToNull(implementationDirOverride)
        ?: ""
}

// Reads `stig.placement` reflectively; any lookup or invocation failure yields null.
private fun Project.resolveStigPlacementName(): String? {
    val stigExtension = extensions.findByName("stig") ?: return null
    val placementProperty = runCatching {
        stigExtension.javaClass.methods
            .firstOrNull { it.name == "getPlacement" && it.parameterCount == 0 }
            ?.invoke(stigExtension)
    }.getOrNull() ?: return null

    // The placement value is converted with toString, so callers compare against constant names
    // such as "DIRECT" and "STIG_SUBDIR".
    return runCatching {
        placementProperty.javaClass.methods
            .firstOrNull { it.name == "getOrNull" && it.parameterCount == 0 }
            ?.invoke(placementProperty)
            ?.toString()
    }.getOrNull()
}

internal fun Project.stigDocsDirName(): String {
    // Only "DIRECT" yields "docs"; a null or any other placement yields "stig/docs".
    return if (resolveStigPlacementName() == "DIRECT") "docs" else "stig/docs"
}

internal fun Project.stigDocsDir(): Provider<Directory> = layout.buildDirectory.dir(stigDocsDirName())

/**
 * A build file inside a directory named "stig" marks the project as subdir-placed, and its element
 * base is then the parent directory.
 */
internal fun Project.isStigSubdirPlacementProject(): Boolean = buildFile.parentFile.name == "stig"

internal fun Project.elementBaseDir(): Directory =
    if (isStigSubdirPlacementProject()) {
        layout.projectDirectory.dir("..")
    } else {
        layout.projectDirectory
    }

internal fun Project.isSpecificationImportEnabled(): Boolean {
    // The root project never imports; a missing extension or element config also disables import.
    if (this == rootProject) {
        return false
    }
    val extension = extensions.findByType(StigExtension::class.java) ?: return false
    val element = extension.elementConfig ?: return false
    val context = readStigProjectConfigContext(this)
    val group = element.groupName
        ?.trim()
        ?.let { context?.groupsByName?.get(it) }
    // Precedence is element, then the group looked up by trimmed name, then config defaults, and
    // finally true.
    return element.importEnabled
        ?: group?.importEnabled
        ?: context?.defaults?.importEnabled
        ?: true
}

internal fun Project.stigAuthoredSourceRoots(): List<File> {
    // Both candidate roots are returned whether or not they exist on disk.
    return listOf(
        layout.projectDirectory.dir("src/main/kotlin").asFile,
        layout.projectDirectory.dir("stig/src/main/kotlin").asFile
    )
}

internal fun Project.stigKotlinSourceDirectory(): Directory {
    val placementDir = if (isStigSubdirPlacementProject()) {
        "src/main/kotlin"
    } else {
        // A project that is not itself inside a stig directory uses stig/src/main/kotlin only for
        // STIG_SUBDIR placement.
        when (resolveStigPlacementName()) {
            "STIG_SUBDIR" -> "stig/src/main/kotlin"
            else -> "src/main/kotlin"
        }
    }
    return layout.projectDirectory.dir(placementDir)
}

internal fun Project.stigDokkaSourceRoots(): List<File> = stigAuthoredSourceRoots()

internal fun Project.stigDokkaSourceInputs(): ConfigurableFileCollection {
    return files(stigDokkaSourceRoots())
}

internal fun Project.resolveStigRepoLocationContext(
    configContext: StigProjectConfigContext?
): StigRepoLocationContext {
    // Relative implementation roots resolve against the settings directory, or against the root
    // project directory when no config context exists.
    val settingsDir = configContext?.settingsDir ?: rootProject.projectDir

    data class RepoSpec(
        val name: String,
        val root: File,
        val remoteUrl: String?,
        val remotePath: String?,
        val commit: String?,
        val commitRef: CommitRef?,
        val codeBrowser: CodeBrowser,
        val editRef: String?
    )

    // These maps are keyed by canonical root so the lookups in resolveGitRepoInfo match the
    // deduplicated candidate list.
    val remoteUrlByRoot = HashMap<File, String>()
    val remotePathByRoot = HashMap<File, String>()
    val commitByRoot = HashMap<File, String>()
    val commitRefByRoot = HashMap<File, CommitRef>()
    val codeBrowserByRoot = HashMap<File, CodeBrowser>()
    val editRefByRoot = HashMap<File, String>()
    val configuredRepoSpecs = mutableListOf<RepoSpec>()
    configContext?.reposByName?.forEach { (repoName, repoProfile) ->
        val implementationRoot = repoProfile.implementationRoot?.trim().orEmpty()
        /**
         * Profiles with a blank implementation root are skipped entirely.
         */
        if (implementationRoot.isEmpty()) {
            return@forEach
        }
        val configuredRoot = File(implementationRoot).let { path ->
            if (path.isAbsolute) path else File(settingsDir, implementationRoot)
        }.canonicalFile
        configuredRepoSpecs.add(
            RepoSpec(
                name = repoName,
                root = configuredRoot,
                remoteUrl = trimToNull(repoProfile.remoteUrl),
                remotePath = trimToNull(repoProfile.remotePath),
                commit = trimToNull(repoProfile.commit),
                commitRef = repoProfile.commitRef,
                codeBrowser = repoProfile.codeBrowser,
                editRef = trimToNull(repoProfile.editRef)
            )
        )
    }

    val repoRootCandidates = mutableListOf<File>()
    // The root project directory is always the first candidate, and it has no overrides unless a
    // configured repo has the same canonical root.
    repoRootCandidates.add(rootProject.projectDir.canonicalFile)
    configuredRepoSpecs.forEach { repoSpec ->
        val resolvedRoot = repoSpec.root
        // Roots that are not existing directories are not candidates, but their specs still
        // produce provenance entries below.
        if (resolvedRoot.isDirectory) {
            repoRootCandidates.add(resolvedRoot)
            repoSpec.remoteUrl?.let { remoteUrlByRoot[resolvedRoot] = it }
            repoSpec.remotePath?.let { remotePathByRoot[resolvedRoot] = it }
            repoSpec.commit?.let { commitByRoot[resolvedRoot] = it }
            repoSpec.commitRef?.let { commitRefByRoot[resolvedRoot] = it }
            // codeBrowser is always recorded, and a later spec with the same root overwrites an
            // earlier spec's entries.
            codeBrowserByRoot[resolvedRoot] = repoSpec.codeBrowser
            repoSpec.editRef?.let { editRefByRoot[resolvedRoot] = it }
        }
    }

    // distinct keeps first-occurrence order, so the joined value looks like "/work/app;/work/lib".
    val repoRootDirs = repoRootCandidates.distinct()
    val resolvedPublishSourceRepos = repoRootDirs.joinToString(";") { it.absolutePath }

    // Roots for which resolveGitRepoInfo returns null are dropped, and when two results share a
    // root only the first is kept.
    val dokkaRepoInfos = repoRootDirs.mapNotNull { root ->
        resolveGitRepoInfo(
            repoDir = root,
            remoteUrl = remoteUrlByRoot[root],
            commit = commitByRoot[root],
            commitRef = commitRefByRoot[root],
            remotePath = remotePathByRoot[root],
            codeBrowser = codeBrowserByRoot[root] ?: CodeBrowser.AUTO,
            editRef = editRefByRoot[root]
        )
    }.distinctBy { it.root }

    // With no configured repos, provenance falls back to a single root-project entry that uses
    // HEAD.
    val buildProvenanceSpecs = if (configuredRepoSpecs.isEmpty()) {
        listOf(
            RepoSpec(
                name = rootProject.name,
                root = rootProject.projectDir.canonicalFile,
                remoteUrl = null,
                remotePath = null,
                commit = null,
                commitRef = null,
                codeBrowser = CodeBrowser.AUTO,
                editRef = null
            )
        )
    } else {
        configuredRepoSpecs
    }

    val buildProvenanceRepos = buildProvenanceSpecs.map { repoSpec ->
        val resolvedInfo = dokkaRepoInfos.firstOrNull { it.root == repoSpec.root }
        val headCommit = if (repoSpec.root.isDirectory) {
            // The head commit comes from the enclosing git root; it is null when the spec root is
            // missing or not inside a repository.
            findGitRoot(repoSpec.root)?.let { gitRoot ->
                resolveGitDir(gitRoot)?.let(::readGitHeadCommit)
            }
        } else {
            null
        }
        // PARENT falls back to HEAD when no remote default-branch commit is found; without a ref,
        // an explicit commit wins over HEAD; if everything is null the result is "".
        val normalizedCommit = when (repoSpec.commitRef) {
            CommitRef.HEAD -> headCommit
            CommitRef.PARENT -> readRemoteDefaultBranchCommit(repoSpec.root) ?: headCommit
            null -> repoSpec.commit ?: headCommit
        } ?: ""
        val normalizedRemoteUrl = repoSpec.remoteUrl?.let { normalizeRemoteUrl(it) ?: it } ?: ""
        val normalizedRemotePath = normalizeRemotePath(repoSpec.remotePath)

        StigRepoBuildProvenance(
            name = repoSpec.name,
            root = repoSpec.root,
            branch = if (repoSpec.root.isDirectory) readGitCurrentBranch(repoSpec.root) ?: "" else "",
            commitRefName = repoSpec.commitRef?.name ?: if (repoSpec.commit != null) "EXPLICIT" else "HEAD",
            remoteUrl = resolvedInfo?.remoteUrl ?: normalizedRemoteUrl,
            remotePath = resolvedInfo?.remotePath ?: normalizedRemotePath,
            commit = resolvedInfo?.commit ?: normalizedCommit,
            codeBrowser = resolvedInfo?.codeBrowser ?: repoSpec.codeBrowser,
            editRef = resolvedInfo?.editRef ?: ""
        )
    }

    return StigRepoLocationContext(
        repoRootDirs = repoRootDirs,
        resolvedPublishSourceRepos = resolvedPublishSourceRepos,
        repoInfos = dokkaRepoInfos,
        buildProvenanceRepos = buildProvenanceRepos
    )
}

internal fun Project.moduleDirRel(): String =
    projectDir.toRelativeString(rootProject.projectDir).replace('\\', '/').removeSuffix("/")

internal fun Project.taskOutputFile(task: String, fileName: String): Provider<RegularFile> =
    layout.buildDirectory.file("stig/$task/$fileName")

internal fun Project.taskOutputDir(task: String, dirName: String = ""): Provider<Directory> =
    layout.buildDirectory.dir("stig/$task/$dirName")
