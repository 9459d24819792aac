/*
 * Gathers STIG project tree settings from a Gradle settings script and turns them into one
 * StigProjectConfigContext. The configuring methods each run a block against a holder kept in this
 * extension: one shared holder for defaults, source code analysis, bitcode transforms and HTML
 * generation, and one holder per name for repos and groups. Calling a method again reuses the same
 * holder. The holders are read only when resolveContext runs, so changes made after that call do
 * not reach a context that was already built.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.gradle.config.StigProjectConfigContext
import ai.melrora.stig.gradle.dsl.BitcodeTransformRegistryDsl
import ai.melrora.stig.gradle.dsl.ComplexityMetricsConfig
import ai.melrora.stig.gradle.dsl.FunctionDescriptionsConfig
import ai.melrora.stig.gradle.dsl.SourceCodeSelectionConfig
import ai.melrora.stig.gradle.dsl.StigGroupRef
import ai.melrora.stig.gradle.dsl.StigRepoRef
import java.io.File
import javax.inject.Inject
import org.gradle.api.initialization.Settings

/**
 * Declarative STIG project tree configuration.
 */
open class StigProjectSettingsExtension @Inject constructor(
    private val settings: Settings,
) {
    /**
     * Copied unchanged into the context by resolveContext.
     */
    var basePackagePrefix: String = ""

    /**
     * Created once, so each later call to the matching method adds to the same object and does not
     * start a new one.
     */
    private val defaultsDsl = DefaultsDsl()
    /**
     * Insertion order is kept, so the maps that resolveContext builds with mapValues list repos
     * and groups in the order they were first declared.
     */
    private val repos: LinkedHashMap<String, RepoDsl> = LinkedHashMap()
    private val groups: LinkedHashMap<String, GroupDsl> = LinkedHashMap()
    private val sourceCodeAnalysisDsl = SourceCodeAnalysisDsl()
    private val generateHtmlDsl = GenerateHtmlDsl()
    private val bitcodeTransformRegistryDsl = BitcodeTransformRegistryDsl()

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

    fun repo(name: String, configure: RepoDsl.() -> Unit): StigRepoRef {
        // Trimmed before lookup, so "core " and "core" share one holder.
        val n = name.trim()
        require(n.isNotBlank()) { "repo name must not be blank" }
        // A second repo call with the same name reuses this holder, so its block adds to or
        // overrides what earlier calls set.
        val dsl = repos.getOrPut(n) { RepoDsl(n) }
        dsl.configure()
        val rootPath = dsl.root
        // With no root set, the settings root is used. Otherwise the path is resolved against it
        // and canonicalised: root "../lib" under /ws/app gives /ws/lib. The directory reflects the
        // root as configured when this call returns.
        val rootDir = if (rootPath == null) {
            settings.rootDir
        } else {
            File(settings.rootDir, rootPath).canonicalFile
        }
        return StigRepoRef(name = n, rootDir = rootDir)
    }

    fun group(name: String, configure: GroupDsl.() -> Unit): StigGroupRef {
        val n = name.trim()
        require(n.isNotBlank()) { "group name must not be blank" }
        val dsl = groups.getOrPut(n) { GroupDsl(n) }
        dsl.configure()
        // Unlike a repo reference, this holds only the name.
        return StigGroupRef(n)
    }

    internal fun resolveContext(): StigProjectConfigContext {
        val d = defaultsDsl.toConfig()
        val resolvedRepos = repos.mapValues { (_, dsl) -> dsl.toConfig() }
        val resolvedGroups = groups.mapValues { (_, dsl) -> dsl.toConfig() }
        val sc = sourceCodeAnalysisDsl.toConfig()
        val gh = generateHtmlDsl.toConfig()
        // Built with its default values because no publish block exists here.
        val pub = PublishConfig()
        val bc = bitcodeTransformRegistryDsl.toConfig()
        // Native Bazel entries are kept only for repos with a Bazel DSL or groups whose native
        // build was configured. For each group, a null selection, complexity or
        // function-description config falls back to a default-constructed one. The matching
        // defaults-level values stay null.
        return StigProjectConfigContext(
            defaults = d,
            repos = resolvedRepos,
            groups = resolvedGroups,
            basePackagePrefix = basePackagePrefix,
            sourceCodeAnalysis = sc,
            generateHtml = gh,
            publish = pub,
            bitcodeTransformRegistry = bc,
            settingsDir = settings.settingsDir,
            groupAnalyzerExecutionDsls = groups.mapValues { (_, dsl) -> dsl.analyzerExecutionDsl },
            defaultAnalyzerExecutionDsl = defaultsDsl.analyzerExecutionDsl,
            groupAnalyzerInputDsls = groups.mapValues { (_, dsl) -> dsl.analyzerInputDsl },
            defaultAnalyzerInputDsl = defaultsDsl.analyzerInputDsl,
            repoNativeBazelDsls = repos.entries
                .mapNotNull { (name, dsl) -> dsl.configuredBazelDsl?.let { name to it } }
                .toMap(),
            groupNativeBazelDsls = groups.entries
                .mapNotNull { (name, dsl) -> dsl.nativeBuildDsl.bazelDsl.takeIf { dsl.nativeBuildConfigured }?.let { name to it } }
                .toMap(),
            defaultNativeBazelDsl = defaultsDsl.nativeBuildDsl.bazelDsl.takeIf { defaultsDsl.nativeBuildConfigured },
            groupSourceCodeSelectionDsls = groups.mapValues { (_, dsl) -> dsl.sourceCodeSelectionDsl.toConfigOrNull() ?: SourceCodeSelectionConfig() },
            defaultSourceCodeSelectionDsl = defaultsDsl.sourceCodeSelectionDsl.toConfigOrNull(),
            groupComplexityDsls = groups.mapValues { (_, dsl) -> dsl.complexityMetricsDsl.toConfigOrNull() ?: ComplexityMetricsConfig() },
            defaultComplexityDsl = defaultsDsl.complexityMetricsDsl.toConfigOrNull(),
            groupFunctionDescriptionsDsls =
                groups.mapValues { (_, dsl) -> dsl.functionDescriptionsDsl.toConfigOrNull() ?: FunctionDescriptionsConfig() },
            defaultFunctionDescriptionsDsl = defaultsDsl.functionDescriptionsDsl.toConfigOrNull(),
            groupDiagramOutputsDsls = groups.mapValues { (_, dsl) -> dsl.diagramOutputsDsl },
            defaultDiagramOutputsDsl = defaultsDsl.diagramOutputsDsl,
        )
    }

}
