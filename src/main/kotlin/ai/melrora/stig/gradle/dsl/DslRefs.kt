package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.config.BazelBuildConfig
import ai.melrora.stig.engine.config.ModelCheckViewpointConfig
import ai.melrora.stig.engine.model.MarkdownExport
import ai.melrora.stig.gradle.config.StigProjectConfigContext
import ai.melrora.stig.gradle.settings.BazelBuildDsl
import ai.melrora.stig.references.StigRepoFile
import java.io.File

/** A directory of a declared repo; [file] names a file in it as a [StigRepoFile]. */
open class StigRepoDir(val name: String, val rootDir: File) {
    fun file(relativePath: String): StigRepoFile = StigRepoFile(name, relativePath, File(rootDir, relativePath))
}

/** A repo declared with `stigProject { repo("name") { } }`, with its root directory. */
class StigRepoRef(name: String, rootDir: File) : StigRepoDir(name, rootDir)

/** A group declared with `stigProject { group("name") { } }`. */
data class StigGroupRef(val name: String)

/** `stig { repos.name }`: the repos declared in `stigProject`, by name; an undeclared name throws. */
class StigReposAccessor internal constructor(private val context: StigProjectConfigContext?) {
    operator fun get(name: String): StigRepoDir {
        val repo = requireNotNull(context?.reposByName?.get(name)) { "Unknown repo '$name'. Declare it via `stigProject { repo(\"$name\") { } }`." }
        val root = File(repo.implementationRoot ?: ".").let { if (it.isAbsolute) it else File(context!!.settingsDir, it.path) }
        return StigRepoDir(name, root.canonicalFile)
    }
}

/** `stig { groups.name }`: the groups declared in `stigProject`, by name; an undeclared name throws. */
class StigGroupsAccessor internal constructor(private val context: StigProjectConfigContext?) {
    operator fun get(name: String): StigGroupRef {
        requireNotNull(context?.groupsByName?.get(name)) { "Unknown group '$name'. Declare it via `stigProject { group(\"$name\") { } }`." }
        return StigGroupRef(name)
    }
}

/** `stigProject { repos.name }`: the repos declared so far in this block, by name. */
class StigProjectReposAccessor internal constructor(
    private val projectDir: File,
    private val reposByName: Map<String, ai.melrora.stig.gradle.settings.RepoDsl>,
) {
    operator fun get(name: String): StigRepoRef {
        val repo = requireNotNull(reposByName[name]) { "Unknown repo '$name'. Declare it via `repo(\"$name\") { }` first." }
        return StigRepoRef(name, repo.root?.let { File(projectDir, it).canonicalFile } ?: projectDir)
    }
}

/** The model check of one viewpoint (`modelCheck { design { } }`); null values are left to the broader scope. */
open class ViewpointCheckConfig {
    var enabled: Boolean? = null
    var strict: Boolean? = null

    internal fun toConfigOrNull(): ModelCheckViewpointConfig? =
        if (enabled == null && strict == null) null else ModelCheckViewpointConfig(enabled, strict)
}

/** A viewpoint's check as it runs: enabled and not strict unless a scope says otherwise. */
internal fun resolveModelCheckViewpoint(config: ModelCheckViewpointConfig?): ModelCheckViewpointConfig =
    ModelCheckViewpointConfig(enabled = config?.enabled ?: true, strict = config?.strict ?: false)

/** How the pages browse the analysed sources: not at all, or through a generated source browser. */
enum class SourceBrowserMode { NONE, GENERATE }

/** `diagramOutputs { }` of one scope: the formats diagrams are written in; null is unset. */
open class DiagramOutputFormatsDsl {
    var svg: Boolean? = null
    var cytoscape: Boolean? = null
    var sigma: Boolean? = null
    var sourceBrowser: SourceBrowserMode? = null
    var maxArtifactSizeMiB: Int? = null
}

/** The diagram formats of an element, resolved through the scopes. */
data class DiagramOutputFormats(
    val svg: Boolean = true,
    val cytoscape: Boolean = false,
    val sigma: Boolean = false,
    val sourceBrowser: SourceBrowserMode = SourceBrowserMode.NONE,
    val maxArtifactSizeMiB: Int? = null,
) {
    companion object {
        /** Each format from the element, else the group, else the defaults, else the factory value. */
        fun resolve(
            perElementDsl: DiagramOutputFormatsDsl?,
            groupDsl: DiagramOutputFormatsDsl?,
            defaultsDsl: DiagramOutputFormatsDsl?,
        ): DiagramOutputFormats {
            val scopes = listOfNotNull(perElementDsl, groupDsl, defaultsDsl)
            val factory = DiagramOutputFormats()
            return DiagramOutputFormats(
                svg = scopes.firstNotNullOfOrNull { it.svg } ?: factory.svg,
                cytoscape = scopes.firstNotNullOfOrNull { it.cytoscape } ?: factory.cytoscape,
                sigma = scopes.firstNotNullOfOrNull { it.sigma } ?: factory.sigma,
                sourceBrowser = scopes.firstNotNullOfOrNull { it.sourceBrowser } ?: factory.sourceBrowser,
                maxArtifactSizeMiB = scopes.firstNotNullOfOrNull { it.maxArtifactSizeMiB },
            )
        }
    }
}

/**
 * Applies the Bazel blocks of the scopes (root defaults, repo, group, element, in that order) to the merged
 * [resolved] build: a list option a block assigns replaces the one before it, even when it assigns an empty list.
 * Null when no scope declares anything.
 */
internal fun resolveBazelBuildConfig(
    resolved: BazelBuildConfig?,
    taskRootBazelBuild: BazelBuildDsl?,
    repoBazelBuild: BazelBuildDsl?,
    groupBazelBuild: BazelBuildDsl?,
    elementBazelBuild: BazelBuildDsl?,
): BazelBuildConfig? {
    val layers = listOfNotNull(taskRootBazelBuild, repoBazelBuild, groupBazelBuild, elementBazelBuild)
    if (resolved == null && layers.all { it.toConfigOrNull() == null }) return null
    fun List<String>.take(override: CascadingOverride<List<String>>): List<String> =
        (override as? CascadingOverride.Set)?.value?.mapNotNull { it.trim().ifEmpty { null } } ?: this
    return layers.fold(resolved ?: BazelBuildConfig()) { acc, dsl ->
        acc.copy(
            buildOptions = acc.buildOptions.take(dsl.buildOptionsOverride),
            startupOptions = acc.startupOptions.take(dsl.startupOptionsOverride),
            compdbTargets = acc.compdbTargets.take(dsl.compdbTargetsOverride),
            interfaceTargets = acc.interfaceTargets.take(dsl.interfaceTargetsOverride),
        )
    }
}

/**
 * `model { exports { mkdocs { } } }`: a Markdown (MkDocs) export of the model, into [output] or the [directory] of
 * the docs folder of the MkDocs [config]; with [updateNavigation] its pages become the config's `Model` navigation.
 */
class MarkdownExportDsl internal constructor(private val projectRoot: File) {
    var enabled: Boolean = true
    var updateNavigation: Boolean = false
    var directory: String = "model"
    internal val modules = linkedSetOf<String>()
    private var output: File? = null
    private var configFile: File? = null

    fun fromModules(vararg selected: String) {
        modules.addAll(selected)
    }

    /** The folder the pages go to; relative paths resolve against the project root. */
    fun output(path: String) {
        output = projectRoot.resolve(path)
    }

    /** The MkDocs configuration (`mkdocs.yml`); relative paths resolve against the project root. */
    fun config(path: String) {
        configFile = projectRoot.resolve(path)
    }

    /** The export of [resolvedModules]; without an output the pages go to [directory] of the config's docs folder. */
    internal fun export(resolvedModules: Set<String>, docsDirectory: (File) -> File): MarkdownExport {
        val config = configFile
        val folder = output ?: config?.let { docsDirectory(it).resolve(directory) }
        requireNotNull(folder) { "Specify the Markdown export's output(path) or its MkDocs config(path)." }
        require(!updateNavigation || config != null) { "updateNavigation needs the MkDocs config(path)." }
        return MarkdownExport(resolvedModules, folder, config, updateNavigation)
    }
}

/** GitHub settings of `review { github { } }`; null values take the defaults derived from the repo. */
open class GitHubReviewDsl {
    var webUrl: String? = null
    var apiUrl: String? = null
    var tokenCreationUrl: String? = null
    var tokenExpirationDays: Int = 90
    var tokenRequestMessage: String? = null
}

/** The access a fine-grained GitHub token asks for on one permission: its form label and its URL value. */
enum class GitHubTokenAccess(val displayName: String, val queryValue: String) {
    READ("Read-only", "read"),
    WRITE("Read and write", "write"),
}

/** The resolved, non-secret review settings the pages are given; disabled by default. */
data class ReviewConfig(
    val enabled: Boolean = false,
    val provider: String = "",
    val projectId: String = "",
    val webUrl: String = "",
    val apiUrl: String = "",
    val repository: String = "",
    val tokenCreationUrl: String = "",
    val issueLabel: String = "",
    val tokenCreationParameters: List<ReviewTokenSetting> = emptyList(),
)
