/*
 * Gives each Gradle module a STIG DSL and works out its effective configuration by layering
 * settings-level defaults, the element's group (found by `groupName`) and, where present,
 * repository profiles under the module's own element and module declarations. The settings context
 * is read once at construction and may be null, in which case every resolver falls back to
 * built-in values or to the module-level DSL alone. The `element { }` and `module { }` blocks fill
 * mutable DSL objects that the `resolve*` methods read on each call, with no caching. Those blocks
 * must therefore run before any resolver is queried for their values to take effect.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.commands.common.CodeMetricsCommitRef
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.config.BazelBuildConfig
import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.BitcodeTransformScope
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.ModelCheckConfig
import ai.melrora.stig.engine.config.ProvenanceBuildConfig
import ai.melrora.stig.engine.config.SoftwareUnderAnalysisConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfig
import ai.melrora.stig.engine.config.StigBuildConfig
import ai.melrora.stig.engine.config.StigGroupConfig
import ai.melrora.stig.engine.config.StigSourceProfileConfig
import ai.melrora.stig.engine.config.StubsConfig
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.mergeBitcodeTransformActivations
import ai.melrora.stig.engine.config.mergeModelCheck
import ai.melrora.stig.engine.config.mergeProvenanceBuild
import ai.melrora.stig.engine.config.mergeSoftwareUnderAnalysis
import ai.melrora.stig.engine.types.BuildType
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.config.StigProjectConfigContext
import ai.melrora.stig.gradle.config.StigRepoLocationContext
import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.resolveStigRepoLocationContext
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity

import java.io.File

import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property

/**
 * STIG extension on a Gradle project.
 */
open class StigExtension(project: Project) {

    /** STIG configuration read from the settings; null when none is available. */
    private val configContext: StigProjectConfigContext? =
        readStigProjectConfigContext(project)

    /** The Gradle project path; used as owner of element-scoped bitcode transforms. */
    private val projectPath: String = project.path

    /** Path to the root of the repository. Defaults to the root project directory. */
    val projectRoot: DirectoryProperty = project.objects.directoryProperty()
        .convention(project.rootProject.layout.projectDirectory)

    /** Build system type. Defaults to [BuildType.BAZEL]. */
    val buildType: Property<BuildType> = project.objects
        .property(BuildType::class.java)
        .convention(BuildType.BAZEL)

    /** Mode used to determine interface points for decomposition. */
    val interfacePointMode: Property<InterfacePointMode> = project.objects
        .property(InterfacePointMode::class.java)
        .convention(InterfacePointMode.LLVM_HARNESS_DISCOVERY)

    /** Optional directory containing interface descriptors. */
    val interfaceLocation: DirectoryProperty = project.objects.directoryProperty()

    /** Annotation files to process. */
    val annotationFiles: ConfigurableFileCollection = project.files()

    /** Placement strategy for the viewpoints directory. Defaults to [ViewpointsPlacement.STIG_SUBDIR]. */
    val placement: Property<ViewpointsPlacement> = project.objects
        .property(ViewpointsPlacement::class.java)
        .convention(ViewpointsPlacement.STIG_SUBDIR)

    /** Reference to the root-level stigProject extension for project-wide defaults. */
    private val stigProjectExtension: StigProjectExtension? =
        project.rootProject.extensions.findByType(StigProjectExtension::class.java)

    /**
     * Used only to build the lazy convention of `basePackagePrefix`, so the root extension's
     * prefix is read when the property is queried rather than when this extension is created.
     */
    private val providerFactory = project.providers

    /**
     * Base package prefix.
     *
     * When not explicitly set, the convention uses
     * [stigProjectExtension.basePackagePrefix] when available, or an empty string.
     */
    val basePackagePrefix: Property<String> = project.objects
        .property(String::class.java)
        .convention(providerFactory.provider {
            // The root extension is looked up at construction, but its prefix is read here lazily,
            // so a prefix set later on that extension is still seen; if no root extension was
            // found, the convention is the empty string.
            stigProjectExtension?.basePackagePrefix ?: ""
        })

    /**
     * Resolved eagerly at construction from the project and the possibly-null settings context,
     * unlike the lazily evaluated Gradle properties above.
     */
    val repoLocations: StigRepoLocationContext = resolveStigRepoLocationContext(project, configContext)

    /** The analysis stages a stage's `from` may name (`from = analyzerInput.compileCommands`). */
    val analyzerInput = StigAnalysisStage("analyzerInput")
    /**
     * Its `compileCommands` is the default `from` of complexity metrics and function descriptions,
     * while `analyzerInput.compileCommands` is the default `from` of source-code selection, giving
     * the chain analyzerInput → sourceCodeSelection → metrics.
     */
    val sourceCodeSelection = StigAnalysisStage("sourceCodeSelection")

    /** Accessor for named STIG groups. */
    val groups: StigGroupsAccessor = StigGroupsAccessor(configContext)

    /** Accessor for named source-root profiles. */
    val repos: StigReposAccessor = StigReposAccessor(configContext)

    /** Set by `element { }`. Null until `element` is called. */
    var elementConfig: StigElementExtension? = null
        /**
         * Only `element` assigns this, so every resolver reads null here until that block has run.
         */
        private set

    /** Set by `module { }`. Null until `module` is called. */
    var moduleConfig: StigModuleExtension? = null
        /**
         * Only `module` assigns this; `isModelLibrary` is false while it stays null.
         */
        private set

    /** Model-check declarations for the current module. */
    val modelCheckDsl: ModelCheckDsl = ModelCheckDsl()

    /** Model-document composition declarations. */
    val modelDocumentationDsl: ModelDocumentationDsl = ModelDocumentationDsl()

    /** Query helper for the current module's model-document composition mode. */
    fun modelDocumentationMode(): ModelDocumentationMode =
        modelDocumentationDsl.mode ?: if (isModelLibrary()) ModelDocumentationMode.COMPACT else ModelDocumentationMode.FULL

    /** Module-level diagram formats, used where the settings defaults leave a format unset. */
    val diagramOutputsDsl: DiagramOutputFormatsDsl = DiagramOutputFormatsDsl()

    /** Resolved diagram format flags for the current element. */
    fun resolveDiagramOutputFormats(): DiagramOutputFormats {
        // Read once into a local so every lookup below uses the same element snapshot.
        val elem = elementConfig
        // A blank or whitespace-only group name counts as no group, the same rule every resolver
        // in this class applies.
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        // An unknown group name, or a settings context without diagram DSLs, leaves the group
        // layer null rather than failing.
        val group = groupName?.let { configContext?.groupDiagramOutputDsls?.get(it) }
        val defaults = configContext?.defaultsDiagramOutputsDsl
        // Per format field, the settings defaults win and the module-level DSL only fills the
        // fields the defaults leave null; for example defaults `svg = true` with module `svg =
        // false` merges to `true`, while defaults `svg = null` takes the module's `false`.
        val defaultsMerged = DiagramOutputFormatsDsl().apply {
            svg = defaults?.svg ?: diagramOutputsDsl.svg
            cytoscape = defaults?.cytoscape ?: diagramOutputsDsl.cytoscape
            sigma = defaults?.sigma ?: diagramOutputsDsl.sigma
            sourceBrowser = defaults?.sourceBrowser ?: diagramOutputsDsl.sourceBrowser
            maxArtifactSizeMiB = defaults?.maxArtifactSizeMiB ?: diagramOutputsDsl.maxArtifactSizeMiB
        }
        // The element's own diagram DSL, the group DSL and the merged defaults are handed over
        // separately, so their precedence is decided inside `DiagramOutputFormats.resolve`.
        return DiagramOutputFormats.resolve(
            perElementDsl = elementConfig?.diagramOutputsDsl,
            groupDsl = group,
            defaultsDsl = defaultsMerged,
        )
    }

    /** Declares an architectural element for this module. */
    fun element(configure: StigElementExtension.() -> Unit) {
        // Checked before the extension is created, so a MODEL_LIBRARY module never gets an element
        // config; together with the check in `module`, the rule holds whichever block runs first.
        require(!isModelLibrary()) {
            "A MODEL_LIBRARY module cannot declare an architectural element."
        }
        // Repeated `element { }` calls configure the same instance, so later blocks add to or
        // overwrite earlier settings instead of replacing them.
        val ext = elementConfig ?: StigElementExtension().also { elementConfig = it }
        ext.configure()
    }

    /** True when the current Gradle module is a reusable model type library. */
    fun isModelLibrary(): Boolean = moduleConfig?.kind == StigModuleKind.MODEL_LIBRARY

    /** Declares the kind of STIG module represented by this Gradle module. */
    fun module(configure: StigModuleExtension.() -> Unit) {
        // Reuses the existing instance, so several `module { }` blocks accumulate on one config.
        val config = moduleConfig ?: StigModuleExtension().also { moduleConfig = it }
        config.configure()
        // Checked after `configure` because the kind is only known once the block has run; this
        // catches an `element { }` that was declared before the module became a MODEL_LIBRARY.
        require(!isModelLibrary() || elementConfig == null) {
            "A MODEL_LIBRARY module cannot declare an architectural element."
        }
    }

    /** Configures model checking for the current module. */
    fun modelCheck(configure: ModelCheckDsl.() -> Unit) {
        // Each call configures the same DSL object, so declarations from several blocks
        // accumulate.
        modelCheckDsl.configure()
    }

    /** Configures model-document composition for the current module. */
    fun modelDocumentation(configure: ModelDocumentationDsl.() -> Unit) {
        modelDocumentationDsl.configure()
    }

    /** Configures the module-level diagram formats. */
    fun diagramOutputs(configure: DiagramOutputFormatsDsl.() -> Unit) {
        diagramOutputsDsl.configure()
    }

    /**
     * Resolves the repository root on disk for the STIG source-code analyzer.
     *
     * Resolution order:
     * 1. `repo(name).implementationRoot` — explicit `element { repoName = ... }`
     * 2. `repo(name).implementationRoot` — `group { sourceProfile = ... }`
     * 3. `repo(name).implementationRoot` — defaults `sourceProfile`
     *
     * Returns [fallback] when none of those apply.
     * Relative paths are resolved against the Settings root, not the calling project directory.
     */
    fun resolveRepoRootDir(fallback: File): File {
        // Without settings or an element there is nothing to look up, so the caller's fallback is
        // used as is.
        val ctx = configContext ?: return fallback
        val elem = elementConfig ?: return fallback
        // An explicit element `repoName` wins even when it names no known repository; in that case
        // the lookup below returns the fallback instead of trying the group or defaults profile.
        val repoName = elem.repoName?.trim()?.takeIf { it.isNotBlank() }
            ?: elem.groupName?.trim()?.takeIf { it.isNotBlank() }?.let { ctx.groupsByName[it]?.sourceProfile }
            ?: ctx.defaults.sourceProfile
            ?: return fallback
        // An unknown profile name gives the fallback rather than an error.
        val profile = ctx.reposByName[repoName] ?: return fallback
        // A missing or blank `implementationRoot` also gives the fallback.
        val implRoot = profile.implementationRoot?.trim()?.takeIf { it.isNotBlank() } ?: return fallback
        val f = File(implRoot)
        // Canonicalising removes `..` segments; for example `../src` with settings dir `/ws/build`
        // becomes `/ws/src`.
        return if (f.isAbsolute) f.canonicalFile else File(ctx.settingsDir, implRoot).canonicalFile
    }

    /**
     * Builds the repository map for the STIG Clang analyzer.
     *
     * Maps each repository symbolic name to its resolved `implementationRoot`
     * path when that path is an existing directory.
     *
     * When no repositories are declared or none resolves, falls back to
     * mapping the root project itself.
     */
    fun resolveAnalyzerRepoMap(rootProjectName: String, rootProjectDir: File): Map<String, String> {
        // Without settings the map has exactly one entry, the root project name mapped to its
        // absolute directory.
        val ctx = configContext ?: return mapOf(rootProjectName to rootProjectDir.absolutePath)
        if (ctx.reposByName.isEmpty()) {
            return mapOf(rootProjectName to rootProjectDir.absolutePath)
        }
        val out = linkedMapOf<String, String>()
        for ((name, profile) in ctx.reposByName) {
            // Profiles with no usable `implementationRoot` are skipped instead of failing.
            val implRoot = profile.implementationRoot?.trim()?.takeIf { it.isNotBlank() } ?: continue
            val resolved = File(implRoot).let {
                if (it.isAbsolute) it.canonicalFile else File(ctx.settingsDir, implRoot).canonicalFile
            }
            // Roots that do not exist or are not directories are left out silently, so a
            // misdeclared path only shows up as a missing entry.
            if (resolved.isDirectory) out[name] = resolved.absolutePath
        }
        // The linked map keeps the iteration order of `reposByName`; if every profile was skipped,
        // the result is the same single root-project entry as when no repositories are declared.
        return out.ifEmpty { mapOf(rootProjectName to rootProjectDir.absolutePath) }
    }

    /**
     * Resolves the Bazel section for the current element.
     *
     * Build configs of the global defaults, repository, group and element are
     * merged in that order, later ones overriding the fields they set; the
     * Bazel DSL blocks of those scopes are then applied. Returns null when
     * nothing is declared.
     */
    fun resolveBazelConfig(): BazelBuildConfig? {
        val ctx = configContext
        val elem = elementConfig

        // --- Per-element Bazel config (from nativeBuild { bazel { ... } }) ---
        val elementBazel = if (elem?.nativeBuildConfigured == true) {
            // The element's Bazel block counts only after `nativeBuild` was configured; otherwise
            // the element contributes no build config.
            elem.nativeBuildDsl.bazelDsl.toConfigOrNull()
        } else {
            null
        }

        // --- Group-level config ---
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        // An unknown group name makes the group layer null, so the repository choice below falls
        // through to the defaults profile.
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }

        // --- Repo-level config (elementRepoOverride > group.sourceProfile > defaults.sourceProfile) ---
        val repoName = elem?.repoName?.trim()?.takeIf { it.isNotBlank() }
            ?: group?.sourceProfile
            ?: ctx?.defaults?.sourceProfile
        // An unknown repository name gives no repository layer, with no error.
        val repo: StigSourceProfileConfig? = repoName?.let { ctx?.reposByName?.get(it) }

        // These raw DSL blocks are collected separately from the build configs and are applied in
        // `resolveBazelBuildConfig`.
        val defaultBazelDsl = ctx?.defaultsBazelBuildDsl
        val repoBazelDsl = repoName?.let { ctx?.repoBazelBuildDsls?.get(it) }
        val groupBazelDsl = groupName?.let { ctx?.groupBazelBuildDsls?.get(it) }
        val elementBazelDsl = if (elem?.nativeBuildConfigured == true) {
            elem.nativeBuildDsl?.bazelDsl
        } else {
            null
        }

        // Merge order from lowest to highest precedence: defaults, repository, group, element;
        // scopes that are not declared are dropped.
        val configs: List<StigBuildConfig> = listOfNotNull(
            ctx?.defaults?.build,
            repo?.build,
            group?.build,
            elementBazel,
        )
        // Null is returned only when no scope has a build config and no scope has a Bazel DSL
        // block.
        if (configs.isEmpty() &&
            listOf(defaultBazelDsl, repoBazelDsl, groupBazelDsl, elementBazelDsl).all { it == null }
        ) {
            return null
        }

        // Build configs that are not `BazelBuildConfig` are skipped, so `merged` stays null if
        // every declared build is of another type.
        var merged: BazelBuildConfig? = null
        for (cfg in configs) {
            if (cfg is BazelBuildConfig) {
                val previous = merged
                merged = if (previous == null) {
                    cfg
                } else {
                    // Scalars are replaced when the later scope sets them; lists are replaced
                    // whole when the later list is non-empty, never concatenated. For example
                    // defaults `buildOptions = [-c opt]` with element `[]` keeps `[-c opt]`, but
                    // element `[--config=x]` yields only `[--config=x]`, so an empty list cannot
                    // clear an inherited one.
                    BazelBuildConfig(
                        workspaceDir = cfg.workspaceDir ?: previous.workspaceDir,
                        target = cfg.target ?: previous.target,
                        targetPattern = cfg.targetPattern ?: previous.targetPattern,
                        buildOptions = cfg.buildOptions.ifEmpty { previous.buildOptions },
                        startupOptions = cfg.startupOptions.ifEmpty { previous.startupOptions },
                        compdbTargets = cfg.compdbTargets.ifEmpty { previous.compdbTargets },
                        interfaceTargets = cfg.interfaceTargets.ifEmpty { previous.interfaceTargets },
                        trackActionInputs = cfg.trackActionInputs ?: previous.trackActionInputs,
                    )
                }
            }
        }

        // `merged` may be null here when only DSL blocks were declared or no config was of Bazel
        // type.
        return resolveBazelBuildConfig(merged, defaultBazelDsl, repoBazelDsl, groupBazelDsl, elementBazelDsl)
    }

    /**
     * Resolves whether the STIG Clang analyzer should track action inputs.
     * Defaults to true.
     */
    fun resolveTrackActionInputs(): Boolean = resolveBazelConfig()?.trackActionInputs ?: true

    /** Convenience accessor for per-element ASIL (nullable when not set). */
    fun resolveElementAsil(): ASIL? {
        // The settings context and the element may each be null; every lookup below handles that
        // through null-safe calls.
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }
        // The most specific non-null value wins: element, then group, then settings defaults; null
        // when none sets an ASIL.
        return elem?.asil ?: group?.asil ?: ctx?.defaults?.asil
    }

    /** Convenience accessor for per-element type (with settings/group defaults fallback). */
    fun resolveElementType(): ElementType {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }
        // Same precedence as the ASIL lookup, but it never returns null because COMPONENT is the
        // last fallback.
        return elem?.elementType ?: group?.elementType ?: ctx?.defaults?.elementType ?: ElementType.COMPONENT
    }

    /** Resolves model-check policy for the current element/module. */
    fun resolveModelCheckConfig(): ModelCheckConfig {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }
        // Four layers in argument order: settings defaults, group, the element's model-check
        // block, then the module-level `modelCheck { }` block.
        val merged = mergeModelCheck(
            ctx?.defaults?.modelCheck,
            group?.modelCheck,
            elem?.modelCheckDsl?.toConfigOrNull(),
            modelCheckDsl.toConfigOrNull(),
        )
        // Each viewpoint of the merged result goes through `resolveModelCheckViewpoint`;
        // classification differences are reported unless some layer sets that flag to false.
        return ModelCheckConfig(
            context = resolveModelCheckViewpoint(merged.context),
            requirements = resolveModelCheckViewpoint(merged.requirements),
            design = resolveModelCheckViewpoint(merged.design),
            analysis = resolveModelCheckViewpoint(merged.analysis),
            tests = resolveModelCheckViewpoint(merged.tests),
            reportClassificationDifferences = merged.reportClassificationDifferences ?: true,
        )
    }

    /**
     * Merges provenance-build includes and excludes across defaults, group and element.
     */
    fun resolveProvenanceBuildConfig(): ProvenanceBuildConfig {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }
        // The element layer counts only when its DSL yields a config; otherwise the group and
        // defaults layers decide.
        val merged = mergeProvenanceBuild(
            ctx?.defaults?.provenanceBuild,
            group?.provenanceBuild,
            elem?.provenanceBuildDsl?.toConfigOrNull(),
        )
        // Missing lists become empty, so callers never receive null includes or excludes.
        return ProvenanceBuildConfig(
            includes = merged.includes.orEmpty(),
            excludes = merged.excludes.orEmpty(),
        )
    }

    /**
     * Merges the software-under-analysis scope across defaults, group and element.
     */
    fun resolveSoftwareUnderAnalysisConfig(): SoftwareUnderAnalysisConfig {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }
        // Layer order matches the provenance merge: defaults, group, element.
        val merged = mergeSoftwareUnderAnalysis(
            ctx?.defaults?.softwareUnderAnalysis,
            group?.softwareUnderAnalysis,
            elem?.softwareUnderAnalysisDsl?.toConfigOrNull(),
        )
        // `requireExplicitIncludes` is false unless some layer sets it.
        return SoftwareUnderAnalysisConfig(
            includes = merged.includes.orEmpty(),
            targetSourceTrees = merged.targetSourceTrees.orEmpty(),
            requireExplicitIncludes = merged.requireExplicitIncludes ?: false,
        )
    }

    /**
     * Reads the selection defaults and the per-group selection map from the settings context, not
     * from `StigGroupConfig`.
     */
    fun resolveSourceCodeSelectionConfig(): SourceCodeSelectionConfig {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        // An unknown group name leaves the group layer null.
        val merged = mergeSourceCodeSelection(
            ctx?.defaultsSourceCodeSelectionConfig,
            groupName?.let { ctx?.groupSourceCodeSelectionConfigs?.get(it) },
            elem?.sourceCodeSelectionDsl?.toConfigOrNull(),
        )
        // With nothing declared, selection reads `analyzerInput.compileCommands` and the code
        // browser uses the UPSTREAM_PARENT commit reference.
        return SourceCodeSelectionConfig(
            from = merged.from ?: analyzerInput.compileCommands,
            includes = merged.includes.orEmpty(),
            excludes = merged.excludes.orEmpty(),
            codeBrowserCommitRef = merged.codeBrowserCommitRef ?: CodeMetricsCommitRef.UPSTREAM_PARENT,
        )
    }

    /**
     * Merges the complexity-metrics stage across defaults, group and element.
     */
    fun resolveComplexityMetricsConfig(): ComplexityMetricsConfig {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        // The group layer comes from its own per-group map, keyed by the trimmed group name.
        val merged = mergeComplexityMetrics(
            ctx?.defaultsComplexityMetricsConfig,
            groupName?.let { ctx?.groupComplexityMetricsConfigs?.get(it) },
            elem?.complexityMetricsDsl?.toConfigOrNull(),
        )
        // With nothing declared, metrics read the source-code-selection output and are enabled.
        return ComplexityMetricsConfig(
            from = merged.from ?: sourceCodeSelection.compileCommands,
            enabled = merged.enabled ?: true,
        )
    }

    /**
     * Merges the function-descriptions stage across defaults, group and element.
     */
    fun resolveFunctionDescriptionsConfig(): FunctionDescriptionsConfig {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        // Same layering and group lookup as the complexity metrics above.
        val merged = mergeFunctionDescriptions(
            ctx?.defaultsFunctionDescriptionsConfig,
            groupName?.let { ctx?.groupFunctionDescriptionsConfigs?.get(it) },
            elem?.functionDescriptionsDsl?.toConfigOrNull(),
        )
        // Defaults match the complexity metrics: input from source-code selection, enabled unless
        // a layer says otherwise.
        return FunctionDescriptionsConfig(
            from = merged.from ?: sourceCodeSelection.compileCommands,
            enabled = merged.enabled ?: true,
        )
    }

    /** Resolves stub generation declarations from the analyzer input. */
    fun resolveStubsConfig(): StubsConfig? = resolveAnalyzerInputDsl().stubs

    /**
     * Shared by the stubs, path-feasibility and detailed-diagram lookups, each of which
     * re-resolves the layers on every call.
     */
    internal fun resolveAnalyzerInputDsl(): ResolvedAnalyzerInputConfig {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        // The element layer is its whole analyzer-input DSL, passed on unconverted.
        return resolveAnalyzerInputConfig(
            defaults = ctx?.defaultsAnalyzerInputDsl,
            group = groupName?.let { ctx?.groupAnalyzerInputDsls?.get(it) },
            element = elem?.analyzerInputDsl,
        )
    }

    /** Resolves the project-wide bitcode transform registry. */
    fun resolveBitcodeTransformRegistryConfig(): BitcodeTransformRegistryConfig =
        configContext?.bitcodeTransformRegistry ?: BitcodeTransformRegistryConfig()

    /**
     * Resolves model-level bitcode LLVM transform activations for the current
     * element. Activations come from the defaults, group or element scope and
     * are matched against the settings-level registry rules.
     */
    fun resolveBitcodeTransformsConfig(): BitcodeTransformsConfig {
        // Resolves the element layer first; the registry checks below need the merged activations.
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }
        val defaultsActivations = ctx?.defaults?.bitcodeTransforms
        val groupActivations = group?.bitcodeTransforms
        // The element's activations come from inside its analyzer-input DSL.
        val elementActivations = elem?.analyzerInputDsl?.bitcodeTransformsDsl?.toConfigOrNull()
        // Combines the three activation layers into one list of patterns to validate against the
        // registry.
        val activations = mergeBitcodeTransformActivations(
            defaultsActivations,
            groupActivations,
            elementActivations,
        )
        // A settings context without a registry gives an empty rule list, which makes every
        // activation unknown.
        val registry = ctx?.bitcodeTransformRegistry?.rules.orEmpty()
        // Rules are keyed by their analysis identity; if two rules share an identity,
        // `associateBy` keeps the last one.
        val registryByPattern = registry.associateBy { analysisTransformIdentity(it) }
        // Activation patterns that match no registry identity.
        val unknown = activations.activations.map { it.pattern }.filterNot(registryByPattern::containsKey)
        // Only the unknown patterns are examined for selector-shape mismatches against the
        // registry.
        val selectorShapeMismatches = findBitcodeTransformSelectorShapeMismatches(unknown, registry)
        // Checked before the plain unknown-pattern check, so a selector that differs only in shape
        // gets the more specific message.
        require(selectorShapeMismatches.isEmpty()) {
            "Bitcode transform registry/use selector mismatch: ${selectorShapeMismatches.joinToString()}. " +
                "`qualifiedFunctionName` is always required; `mangledSymbol` must be present in both the registry rule and `use(...)`, or absent from both."
        }
        // Sorting makes the error message stable regardless of activation order.
        require(unknown.isEmpty()) {
            "Unknown bitcode transform registry selector(s): ${unknown.sorted().joinToString()}. " +
                "Define them once in `stigProject { bitcodeTransformRegistry { ... } }`."
        }
        // Each activation becomes a registry rule tagged with the scope that declared it.
        val rules = activations.activations.map { activation ->
            val (scope, owner) = when {
                // If the same pattern is activated at several levels, the element scope wins and
                // its owner is this project's Gradle path.
                elementActivations?.activations?.any { it.pattern == activation.pattern } == true ->
                    BitcodeTransformScope.ELEMENT to projectPath
                // A pattern activated in the group but not the element is owned by the group name.
                groupActivations?.activations?.any { it.pattern == activation.pattern } == true ->
                    BitcodeTransformScope.GROUP to groupName
                else ->
                    BitcodeTransformScope.DEFAULTS to null
            }
            // `getValue` cannot throw here because the `require` above guarantees every pattern is
            // in the registry.
            val rule = registryByPattern.getValue(activation.pattern)
            // `copy` builds a new rule per activation, so the shared registry entry keeps its own
            // scope and owner.
            rule.copy(
                scope = scope,
                owner = owner,
            )
        }
        // Rules keep the order of the merged activations.
        return BitcodeTransformsConfig(rules = rules)
    }

    /** Extra source files required by rewrite rules that supply replacement definitions. */
    fun resolveBitcodeAdditionalSourceFiles(): List<String> =
        resolveBitcodeTransformsConfig().rules.mapNotNull { rule ->
            when (rule.kind) {
                // Replacement sources come only from rewrite rules; blank paths are dropped.
                BitcodeRewriteKind.REWRITE_FUNCTION_WITH_IMPLEMENTATION ->
                    rule.replacementSource?.trim()?.takeIf { it.isNotBlank() }
                // Added implementations supply their own source file; other rewrite kinds
                // contribute nothing.
                BitcodeRewriteKind.ADD_FUNCTION_IMPLEMENTATION ->
                    rule.sourceFile?.trim()?.takeIf { it.isNotBlank() }
                else ->
                    null
            }
        }

    /** Resolves the merged source-code analysis feature configuration. */
    fun resolveSourceCodeAnalysis(): SourceCodeAnalysisConfig {
        // A model library gets all four analyses switched off; its remaining fields keep the
        // constructor defaults.
        if (isModelLibrary()) return SourceCodeAnalysisConfig(
            enableComplexityAnalysis = false,
            enableControlFlowAnalysis = false,
            enableDataAndControlFlowAnalysis = false,
            enableCascadingFailuresAnalysis = false,
        )
        // Settings context and element for the layered lookups below.
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        // The group layer of the complexity flag below.
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }

        // The project-wide settings are the last fallback when no narrower scope sets a flag.
        val projectWide = ctx?.sourceCodeAnalysis ?: SourceCodeAnalysisConfig()

        // Precedence for complexity: the element's complexity-metrics `enabled`, then group, then
        // settings defaults, then project-wide.
        val enableComplexity = elem?.complexityMetricsDsl?.enabled
            ?: group?.enableComplexityAnalysis
            ?: ctx?.defaults?.enableComplexityAnalysis
            ?: projectWide.enableComplexityAnalysis
        // The control-flow, data-flow and cascading-failure flags all come from the merged
        // analyzer-execution settings.
        val execution = resolveAnalyzerExecutionDsl()

        // Detailed diagrams for all sinks come from the analyzer-input layers and fall back to the
        // project-wide value.
        return SourceCodeAnalysisConfig(
            enableComplexityAnalysis = enableComplexity,
            enableControlFlowAnalysis = execution.controlFlowAnalysisEnabled,
            enableDataAndControlFlowAnalysis = execution.dataAndControlFlowAnalysis.enabled,
            enableCascadingFailuresAnalysis = execution.cascadingFailuresAnalysis.enabled,
            showDataFlowDiagrams = execution.dataAndControlFlowAnalysis.showDataFlowDiagrams,
            showControlFlowDiagrams = execution.dataAndControlFlowAnalysis.showControlFlowDiagrams,
            showCombinedDataAndControlFlowDiagrams = execution.dataAndControlFlowAnalysis.showCombinedDataAndControlFlowDiagrams,
            showCascadingDataFlowDiagrams = execution.cascadingFailuresAnalysis.showDataFlowDiagrams,
            showCascadingControlFlowDiagrams = execution.cascadingFailuresAnalysis.showControlFlowDiagrams,
            showCascadingCombinedDataAndControlFlowDiagrams =
                execution.cascadingFailuresAnalysis.showCombinedDataAndControlFlowDiagrams,
            enableDetailedDiagramsForAllSinks = resolveAnalyzerInputDsl().enableDetailedDiagramsForAllSinks
                ?: projectWide.enableDetailedDiagramsForAllSinks,
        )
    }

    /** Convenience accessor for per-element failure threshold (nullable when not set). */
    fun resolveFailAt(): ProblemSeverity? {
        // Same null-safe lookup of settings, element and group as the ASIL and element-type
        // accessors.
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        val group: StigGroupConfig? = groupName?.let { ctx?.groupsByName?.get(it) }
        // Element, then group, then settings defaults; null means no failure threshold was
        // declared.
        return elem?.failAt ?: group?.failAt ?: ctx?.defaults?.failAt
    }

    /** Resolved path feasibility mode. */
    fun resolvePathFeasibility(): PathFeasibility = resolveAnalyzerInputDsl().pathFeasibility

    /**
     * Merges analyzer-execution settings from defaults, group and element.
     */
    internal fun resolveAnalyzerExecutionDsl(): ResolvedAnalyzerExecutionConfig {
        val ctx = configContext
        val elem = elementConfig
        val groupName = elem?.groupName?.trim()?.takeIf { it.isNotBlank() }
        // The project-wide `sourceCodeAnalysis` goes in as `legacySourceCode`, so those settings
        // also feed the merged execution flags.
        return resolveAnalyzerExecutionConfig(
            settingsDefaults = ctx?.defaultsAnalyzerExecutionDsl,
            settingsGroup = groupName?.let { ctx?.groupAnalyzerExecutionDsls?.get(it) },
            element = elem?.analyzerExecutionDsl,
            legacySourceCode = ctx?.sourceCodeAnalysis,
        )
    }

}
