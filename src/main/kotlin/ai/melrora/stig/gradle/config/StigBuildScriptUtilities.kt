/*
 * Derives settings and locations for the STIG Gradle plugin from the project, its `stig` extension
 * and its git checkouts. It copies JVM proxy properties into Dokka's generator process and parses
 * enum-valued properties. It works out placement, source roots and output directories from where
 * the build file sits and from `stig.placement`. `resolveStigRepoLocationContext` turns configured
 * repositories into per-root maps, resolves git information per root and returns the root list
 * with Dokka and build-provenance entries. Every function reads the project or system properties
 * afresh; nothing is cached between calls.
 */
package ai.melrora.stig.gradle.config

import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.engine.scm.CommitRef
import ai.melrora.stig.engine.scm.GitOwnership
import ai.melrora.stig.engine.scm.findGitRoot
import ai.melrora.stig.engine.scm.normalizeRemotePath
import ai.melrora.stig.engine.scm.normalizeRemoteUrl
import ai.melrora.stig.engine.scm.readGitCurrentBranch
import ai.melrora.stig.engine.scm.readGitHeadCommit
import ai.melrora.stig.engine.scm.readRemoteDefaultBranchCommit
import ai.melrora.stig.engine.scm.resolveGitDir
import ai.melrora.stig.engine.scm.resolveGitRepoInfo
import ai.melrora.stig.engine.scm.resolveGitRepoRoot
import ai.melrora.stig.engine.scm.trimToNull
import ai.melrora.stig.gradle.dsl.StigExtension
import java.io.File
import java.util.Locale
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.jetbrains.dokka.gradle.DokkaExtension
import org.jetbrains.dokka.gradle.workers.WorkerIsolation

/**
 * Only properties that are set and non-blank are returned, keyed by property name; the map is
 * empty when no proxy is configured.
 */
internal fun dokkaProxySystemProperties(): Map<String, Any> {
    val proxyKeys =
        listOf(
            "http.proxyHost",
            "http.proxyPort",
            "https.proxyHost",
            "https.proxyPort",
            "http.nonProxyHosts",
            "https.nonProxyHosts",
            "java.net.useSystemProxies",
        )
    return proxyKeys
        .mapNotNull { key ->
            System.getProperty(key)?.takeIf { it.isNotBlank() }?.let { key to it }
        }.toMap()
}

/**
 * If a process isolation is already configured, the proxy properties are merged into it, replacing
 * values under the same keys. Any other mode, including an unset one, is replaced by a new process
 * isolation carrying only these properties.
 */
internal fun DokkaExtension.applyProxySettings() {
    val proxyProps = dokkaProxySystemProperties()
    // With no proxy properties the isolation setting is left exactly as configured.
    if (proxyProps.isEmpty()) return

    when (val isolation = dokkaGeneratorIsolation.orNull) {
        is WorkerIsolation.Process -> {
            isolation.systemProperties.putAll(proxyProps)
        }
        else -> {
            dokkaGeneratorIsolation.set(
                ProcessIsolation {
                    systemProperties.putAll(proxyProps)
                },
            )
        }
    }
}

/**
 * Matching ignores surrounding whitespace and case, so " direct " becomes "DIRECT". `Locale.ROOT`
 * keeps the upper-casing independent of the JVM's default locale.
 */
internal fun <T : Enum<T>> parseEnumPropertyValue(
    raw: String,
    enumClass: Class<T>,
    propertyName: String,
): T {
    val normalized = raw.trim().uppercase(Locale.ROOT)
    return try {
        java.lang.Enum.valueOf(enumClass, normalized)
    } catch (ex: IllegalArgumentException) {
        val expected = enumClass.enumConstants.joinToString(", ") { it.name }
        // The message quotes the raw input and lists every constant, for example "Expected one of:
        // DIRECT, STIG_SUBDIR" for an enum with those two constants.
        throw GradleException("Unknown $propertyName='$raw'. Expected one of: $expected", ex)
    }
}

/**
 * The element override wins over the implementation-directory override, and both are trimmed
 * first. The result is an empty string when both are null or blank.
 */
internal fun Project.resolveElementSelectorValue(
    elementOverride: String?,
    implementationDirOverride: String? = null,
): String {
    trimToNull(elementOverride)?.let { return it }
    trimToNull(implementationDirOverride)?.let { return it }
    return ""
}

// Reads `stig.placement` reflectively; null when the extension, the property or its value is missing.
private fun Project.resolveStigPlacementName(): String? {
    val stigExtension = extensions.findByName("stig") ?: return null
    // Any reflection failure, or a missing no-argument `getPlacement`, yields null instead of an
    // exception.
    val placementProvider = runCatching { stigExtension.javaClass.methods.firstOrNull { it.name == "getPlacement" && it.parameterCount == 0 }?.invoke(stigExtension) }.getOrNull() ?: return null
    // `toString()` on an enum value gives its constant name, which callers compare with strings
    // such as "DIRECT".
    return runCatching { placementProvider.javaClass.methods.firstOrNull { it.name == "getOrNull" && it.parameterCount == 0 }?.invoke(placementProvider)?.toString() }.getOrNull()
}

// DIRECT placement uses build/docs; every other placement keeps the nested build/stig/docs location.
internal fun Project.stigDocsDirName(): String = if (resolveStigPlacementName() == "DIRECT") "docs" else "stig/docs"

/**
 * The result resolves to either build/docs or build/stig/docs under the project's build directory.
 */
internal fun Project.stigDocsDir(): Provider<Directory> = layout.buildDirectory.dir(stigDocsDirName())

/**
 * True when the build file's directory is named exactly "stig", for example
 * module/stig/build.gradle.kts.
 */
internal fun Project.isStigSubdirPlacementProject(): Boolean = buildFile.parentFile.name == "stig"

internal fun Project.elementBaseDir(): Directory =
    if (isStigSubdirPlacementProject()) {
        // A project inside a `stig` subdirectory takes its elements from the enclosing directory.
        layout.projectDirectory.dir("..")
    } else {
        layout.projectDirectory
    }

/**
 * The root project, or a project without the extension or element config, never imports. Otherwise
 * the element's own flag wins, then its group's flag (group name trimmed), then the repo defaults,
 * and finally true.
 */
internal fun Project.isSpecificationImportEnabled(): Boolean {
    if (this == rootProject) return false
    val stigExtension = extensions.findByType(StigExtension::class.java) ?: return false
    val cfg = stigExtension.elementConfig ?: return false
    val repoConfig = readStigProjectConfigContext(this)
    val groupCfg = cfg.groupName?.trim()?.let { repoConfig?.groupsByName?.get(it) }
    return cfg.importEnabled ?: groupCfg?.importEnabled ?: repoConfig?.defaults?.importEnabled ?: true
}

/**
 * Both roots are always listed, whether or not they exist on disk.
 */
internal fun Project.stigAuthoredSourceRoots(): List<File> =
    listOf(
        layout.projectDirectory.dir("src/main/kotlin").asFile,
        layout.projectDirectory.dir("stig/src/main/kotlin").asFile,
    )

/**
 * A project that is itself the `stig` subdirectory uses its own src/main/kotlin. A parent project
 * with STIG_SUBDIR placement points into stig/src/main/kotlin.
 */
internal fun Project.stigKotlinSourceDirectory(): Directory =
    layout.projectDirectory.dir(
        when {
            isStigSubdirPlacementProject() -> "src/main/kotlin"
            resolveStigPlacementName() == "STIG_SUBDIR" -> "stig/src/main/kotlin"
            else -> "src/main/kotlin"
        },
    )

internal fun Project.stigDokkaSourceRoots(): List<File> = stigAuthoredSourceRoots()

internal fun Project.stigDokkaSourceInputs(): ConfigurableFileCollection = files(stigDokkaSourceRoots())

/**
 * Repo settings are indexed by canonical root directory, one git-info lookup runs per distinct
 * root, and one provenance entry is built per configured repo. Without a config context, paths
 * resolve against the root project directory.
 */
internal fun Project.resolveStigRepoLocationContext(configContext: StigProjectConfigContext?): StigRepoLocationContext {
    val settingsDir = configContext?.settingsDir ?: rootProject.projectDir
    val rootDirCandidates = mutableListOf<File>()
    // The root project directory is always the first candidate, even when no repos are configured.
    rootDirCandidates += rootProject.projectDir.canonicalFile
    val remoteUrlByRoot = HashMap<File, String>()
    val remotePathByRoot = HashMap<File, String>()
    val explicitCommitByRoot = HashMap<File, String>()
    val commitRefByRoot = HashMap<File, CommitRef>()
    val codeBrowserByRoot = HashMap<File, CodeBrowser>()
    val editRefByRoot = HashMap<File, String>()
    val gitOwnershipByRoot = HashMap<File, GitOwnership>()
    data class RepoSpec(
        val name: String,
        val root: File,
        val remoteUrl: String?,
        val remotePath: String?,
        val commit: String?,
        val commitRef: CommitRef?,
        val codeBrowser: CodeBrowser,
        val editRef: String?,
        val gitOwnership: GitOwnership,
    )
    val configuredRepoSpecs = mutableListOf<RepoSpec>()
    // Repos with a missing or blank implementation root are skipped. A relative root resolves
    // against the settings directory, so "../lib" from /w/app becomes /w/lib after
    // canonicalization.
    configContext?.reposByName?.forEach { (name, repo) ->
        val implRoot = repo.implementationRoot?.trim()?.takeIf { it.isNotBlank() } ?: return@forEach
        val root =
            File(implRoot).let { f ->
                if (f.isAbsolute) f else File(settingsDir, implRoot)
            }.canonicalFile
        configuredRepoSpecs +=
            RepoSpec(
                name = name,
                root = root,
                remoteUrl = repo.remoteUrl?.let { trimToNull(it) },
                remotePath = repo.remotePath?.let { trimToNull(it) },
                commit = repo.commit?.let { trimToNull(it) },
                commitRef = repo.commitRef,
                codeBrowser = repo.codeBrowser,
                editRef = repo.editRef?.let { trimToNull(it) },
                gitOwnership = repo.gitOwnership,
            )
    }
    // Only roots that exist as directories feed the maps and the candidate list. Specs for missing
    // directories still produce provenance entries later.
    configuredRepoSpecs.forEach { spec ->
        if (spec.root.isDirectory) {
            rootDirCandidates += spec.root
            gitOwnershipByRoot[spec.root] = spec.gitOwnership
            spec.remoteUrl?.let { remoteUrlByRoot[spec.root] = it }
            spec.remotePath?.let { remotePathByRoot[spec.root] = it }
            spec.commit?.let { explicitCommitByRoot[spec.root] = it }
            spec.commitRef?.let { commitRefByRoot[spec.root] = it }
            // AUTO is not stored, so `forRoot` can fall back to a value set on the enclosing git
            // root before defaulting to AUTO.
            if (spec.codeBrowser != CodeBrowser.AUTO) {
                codeBrowserByRoot[spec.root] = spec.codeBrowser
            }
            spec.editRef?.let { editRefByRoot[spec.root] = it }
        }
    }

    // Canonical files make one directory reached by two paths collapse into a single entry; first
    // occurrence order is kept.
    val rootDirs = rootDirCandidates.distinct()
    val rootsSpec = rootDirs.joinToString(";") { it.absolutePath }

    fun gitOwnershipFor(root: File): GitOwnership = gitOwnershipByRoot[root] ?: GitOwnership.CHECKOUT

    fun provenanceRootFor(root: File): File = resolveGitRepoRoot(root, gitOwnershipFor(root)) ?: root

    // A setting on an exact root wins; otherwise the setting recorded for that root's git
    // repository root applies, so nested roots inherit it.
    fun <T> Map<File, T>.forRoot(root: File): T? {
        this[root]?.let { return it }
        val sharedRoot = provenanceRootFor(root)
        return this[sharedRoot]
    }

    val repoInfosByRoot =
        rootDirs.associateWith { root ->
            resolveGitRepoInfo(
                repoRoot = provenanceRootFor(root),
                explicitRemoteUrl = remoteUrlByRoot.forRoot(root),
                explicitCommit = explicitCommitByRoot.forRoot(root),
                explicitCommitRef = commitRefByRoot.forRoot(root),
                explicitRemotePath = remotePathByRoot.forRoot(root),
                explicitCodeBrowser = codeBrowserByRoot.forRoot(root) ?: CodeBrowser.AUTO,
                explicitEditRef = editRefByRoot.forRoot(root),
                gitOwnership = gitOwnershipFor(root),
            )
        }
    // Several roots inside one git repository yield a single Dokka entry, and roots whose lookup
    // returned null are dropped.
    val dokkaRepoInfos = repoInfosByRoot.values.filterNotNull().distinctBy { it.root }

    // Without configured repos, provenance falls back to the root project as a CHECKOUT repo with
    // AUTO browser.
    val buildProvenanceSpecs =
        if (configuredRepoSpecs.isEmpty()) {
            listOf(
                RepoSpec(
                    name = rootProject.name,
                    root = rootProject.projectDir.canonicalFile,
                    remoteUrl = null,
                    remotePath = null,
                    commit = null,
                    commitRef = null,
                    codeBrowser = CodeBrowser.AUTO,
                    editRef = null,
                    gitOwnership = GitOwnership.CHECKOUT,
                ),
            )
        } else {
            configuredRepoSpecs
        }
    val buildProvenanceRepos =
        buildProvenanceSpecs.map { spec ->
            val info = repoInfosByRoot[spec.root]
            // Map values come first; the spec's own values cover roots whose directory does not
            // exist, because those never reached the maps.
            val commitRef = commitRefByRoot.forRoot(spec.root) ?: spec.commitRef
            val explicitCommit = explicitCommitByRoot.forRoot(spec.root) ?: spec.commit
            // Local git state is read only for CHECKOUT repos whose root exists.
            val usesCheckout = spec.gitOwnership == GitOwnership.CHECKOUT && spec.root.isDirectory
            val localHeadCommit =
                spec.root
                    .takeIf { usesCheckout }
                    ?.let { findGitRoot(it) }
                    ?.let { resolveGitDir(it) }
                    ?.let { readGitHeadCommit(it) }
            // Without a ref, an explicit commit beats the local HEAD. HEAD ignores any explicit
            // commit. PARENT prefers the remote default branch commit, then HEAD, and only for
            // checkouts. An unresolved commit becomes "".
            val resolvedCommit =
                when (commitRef) {
                    null -> explicitCommit ?: localHeadCommit
                    CommitRef.HEAD -> localHeadCommit
                    CommitRef.PARENT ->
                        spec.root
                            .takeIf { usesCheckout }
                            ?.let { readRemoteDefaultBranchCommit(it) ?: localHeadCommit }
                }.orEmpty()
            // A URL that normalization rejects is kept as written.
            val configuredRemoteUrl = spec.remoteUrl?.let { normalizeRemoteUrl(it) ?: it }.orEmpty()
            val configuredRemotePath = normalizeRemotePath(spec.remotePath)
            // Values from resolved git info take precedence over configured ones. The
            // commit-source label is the ref name, "EXPLICIT" or "HEAD", and the edit ref comes
            // only from git info.
            StigRepoBuildProvenance(
                spec.name,
                spec.root,
                spec.root.takeIf { usesCheckout }?.let { readGitCurrentBranch(it) }.orEmpty(),
                commitRef?.name ?: if (explicitCommit != null) "EXPLICIT" else "HEAD",
                info?.remoteUrl ?: configuredRemoteUrl,
                info?.remotePath ?: configuredRemotePath,
                info?.commit ?: resolvedCommit,
                info?.codeBrowser ?: spec.codeBrowser,
                info?.editRef.orEmpty(),
            )
        }

    return StigRepoLocationContext(
        rootDirs,
        rootsSpec,
        dokkaRepoInfos,
        buildProvenanceRepos,
    )
}

/**
 * Path of this project's Gradle project directory relative to the Gradle root project, using `/` as the
 * separator and without a trailing slash.
 */
internal fun Project.moduleDirRel(): String {
    // For root /w and project /w/libs/core the result is "libs/core"; the root project itself
    // gives "".
    val projectDirValue = projectDir
    val rootDir = rootProject.projectDir
    // Backslashes are turned into slashes so Windows paths produce the same string.
    return projectDirValue.toRelativeString(rootDir).replace('\\', '/').removeSuffix("/")
}

/**
 * File declaration under this project's STIG derivative root (`build/stig/<task>/<fileName>`).
 */
internal fun Project.taskOutputFile(
    task: String,
    fileName: String,
): Provider<RegularFile> = layout.buildDirectory.file("stig/$task/$fileName")

/** Directory under the STIG derivative root for the given task and optional nested directory name. */
internal fun Project.taskOutputDir(
    task: String,
    dirName: String = "",
): org.gradle.api.provider.Provider<Directory> =
    layout.buildDirectory.dir("stig/$task/$dirName")

/** An element path as the user wrote it, trimmed and without a leading "./" or a trailing "/". */
internal fun normalizeElementPath(raw: String): String = raw.trim().removePrefix("./").removeSuffix("/")
