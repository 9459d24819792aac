/*
 * Collects project-level settings from build-script blocks into mutable DSL holders and turns them
 * into one StigProjectConfigContext. Repos and groups are kept in insertion-ordered maps keyed by
 * trimmed name, and every other block configures a single holder. Calling a block again runs its
 * configure lambda against the same holder instead of creating a new one. resolveContext reads
 * every holder when it is called, so it reflects only the blocks that ran before it.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.gradle.config.StigProjectConfigContext
import ai.melrora.stig.gradle.settings.DefaultsDsl
import ai.melrora.stig.gradle.settings.GenerateHtmlDsl
import ai.melrora.stig.gradle.settings.GroupDsl
import ai.melrora.stig.gradle.settings.PublishDsl
import ai.melrora.stig.gradle.settings.RepoDsl
import ai.melrora.stig.gradle.settings.SourceCodeAnalysisDsl
import java.io.File

/**
 * Project-level extension.
 * Supports: defaults {}, repo("id") { }, group("id") { }, sourceCodeAnalysis { } and related blocks.
 */
open class StigProjectExtension(
    private val projectDir: File,
    private val projectName: String = projectDir.name,
) {
    /** Default package prefix. */
    var basePackagePrefix: String = ""

    private val defaultsDsl = DefaultsDsl()
    /**
     * The same map instance is handed to repos below, so repos added through repo() go into the
     * map that accessor was given.
     */
    private val reposByName = LinkedHashMap<String, RepoDsl>()
    val repos = StigProjectReposAccessor(projectDir, reposByName)
    private val groupsByName = LinkedHashMap<String, GroupDsl>()
    private val sourceCodeAnalysisDsl = SourceCodeAnalysisDsl()
    private val generateHtmlDsl = GenerateHtmlDsl()
    private val publishDsl = PublishDsl()
    private val reviewDsl = ReviewDsl()
    private val bitcodeTransformRegistryDsl = BitcodeTransformRegistryDsl()
    internal val modelDsl = ModelDsl(projectDir)

    fun model(configure: ModelDsl.() -> Unit) {
        modelDsl.configure()
    }

    fun defaults(configure: DefaultsDsl.() -> Unit) {
        defaultsDsl.configure()
    }

    fun sourceCodeAnalysis(configure: SourceCodeAnalysisDsl.() -> Unit) {
        sourceCodeAnalysisDsl.configure()
    }

    fun bitcodeTransformRegistry(configure: BitcodeTransformRegistryDsl.() -> Unit) {
        bitcodeTransformRegistryDsl.configure()
    }

    fun generateHtml(configure: GenerateHtmlDsl.() -> Unit) {
        generateHtmlDsl.configure()
    }

    fun publish(configure: PublishDsl.() -> Unit) {
        publishDsl.configure()
    }

    fun review(configure: ReviewDsl.() -> Unit) {
        reviewDsl.configure()
    }

    /**
     * The name is trimmed first, so " core " and "core" share one RepoDsl, and a blank name fails
     * with IllegalArgumentException from require.
     */
    fun repo(name: String, configure: RepoDsl.() -> Unit): StigRepoRef {
        val key = name.trim()
        require(key.isNotBlank()) { "repo name must not be blank" }
        // getOrPut reuses an existing holder, so a second repo("x") call applies its lambda on top
        // of the earlier settings.
        val dsl = reposByName.getOrPut(key) { RepoDsl(key) }
        dsl.configure()
        val implicitRoot = projectDir
        // A relative root resolves against projectDir and is canonicalized: with projectDir
        // /w/app, root "../lib" gives /w/lib. An absolute root is only canonicalized, and with no
        // root the ref uses projectDir as given.
        val root = dsl.root?.let { rel ->
            File(rel).let { if (it.isAbsolute) it else File(projectDir, rel) }.canonicalFile
        } ?: implicitRoot
        return StigRepoRef(name = key, rootDir = root)
    }

    /**
     * Follows the same trim, blank-name and reuse rules as repo, and the returned ref carries only
     * the name.
     */
    fun group(name: String, configure: GroupDsl.() -> Unit): StigGroupRef {
        val key = name.trim()
        require(key.isNotBlank()) { "group name must not be blank" }
        val dsl = groupsByName.getOrPut(key) { GroupDsl(key) }
        dsl.configure()
        return StigGroupRef(name = key)
    }

    /**
     * Builds a new snapshot from the holders on each call. The review config gets its own map of
     * repo configs together with the project name and directory.
     */
    internal fun resolveContext(): StigProjectConfigContext {
        // Bazel builds are only passed on where a nativeBuild block was configured.
        val repoBazel = reposByName.mapNotNull { (k, v) ->
            val dsl = v.configuredBazelDsl
            if (dsl != null) k to dsl else null
        }.toMap()
        // A group adds a Bazel entry only when its nativeBuildConfigured flag is set, and is left
        // out of the map otherwise.
        val groupBazel = groupsByName.mapNotNull { (k, v) ->
            if (!v.nativeBuildConfigured) return@mapNotNull null
            k to v.nativeBuildDsl.bazelDsl
        }.toMap()
        // This is null unless the defaults nativeBuild block was configured, which sets
        // nativeBuildConfigured.
        val defaultsBazel = if (defaultsDsl.nativeBuildConfigured) defaultsDsl.nativeBuildDsl.bazelDsl else null
        // For source selection, complexity metrics and function descriptions, each group falls
        // back to a default-constructed config when toConfigOrNull returns null, while the
        // defaults-level values stay nullable. Analyzer execution, analyzer input and diagram
        // outputs are passed on as DSL objects without conversion.
        return StigProjectConfigContext(
            defaults = defaultsDsl.toConfig(),
            repos = reposByName.mapValues { (_, dsl) -> dsl.toConfig() },
            groups = groupsByName.mapValues { (_, dsl) -> dsl.toConfig() },
            basePackagePrefix = basePackagePrefix,
            sourceCodeAnalysis = sourceCodeAnalysisDsl.toConfig(),
            generateHtml = generateHtmlDsl.toConfig(),
            publish = publishDsl.toConfig(),
            review = reviewDsl.toConfig(projectName, projectDir, reposByName.mapValues { (_, dsl) -> dsl.toConfig() }),
            bitcodeTransformRegistryConfig = bitcodeTransformRegistryDsl.toConfig(),
            projectDir = projectDir,
            groupAnalyzerExecution = groupsByName.mapValues { (_, dsl) -> dsl.analyzerExecutionDsl },
            defaultAnalyzerExecution = defaultsDsl.analyzerExecutionDsl,
            groupAnalyzerInput = groupsByName.mapValues { (_, dsl) -> dsl.analyzerInputDsl },
            defaultAnalyzerInput = defaultsDsl.analyzerInputDsl,
            repoBazelBuild = repoBazel,
            groupBazelBuild = groupBazel,
            defaultBazelBuild = defaultsBazel,
            groupSourceCodeSelection = groupsByName.mapValues { (_, dsl) ->
                dsl.sourceCodeSelectionDsl.toConfigOrNull() ?: SourceCodeSelectionConfig()
            },
            defaultSourceCodeSelection = defaultsDsl.sourceCodeSelectionDsl.toConfigOrNull(),
            groupComplexityMetrics = groupsByName.mapValues { (_, dsl) ->
                dsl.complexityMetricsDsl.toConfigOrNull() ?: ComplexityMetricsConfig()
            },
            defaultComplexityMetrics = defaultsDsl.complexityMetricsDsl.toConfigOrNull(),
            groupFunctionDescriptions = groupsByName.mapValues { (_, dsl) ->
                dsl.functionDescriptionsDsl.toConfigOrNull() ?: FunctionDescriptionsConfig()
            },
            defaultFunctionDescriptions = defaultsDsl.functionDescriptionsDsl.toConfigOrNull(),
            groupDiagramOutputs = groupsByName.mapValues { (_, dsl) -> dsl.diagramOutputsDsl },
            defaultDiagramOutputs = defaultsDsl.diagramOutputsDsl,
        )
    }
}
