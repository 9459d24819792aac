/*
 * Runs the model rules over compiled Kotlin model classes as a Gradle task and writes the results
 * as canonical JSON Lines, a rule inventory, SARIF, a remediation map, an optional report and,
 * outside automatic mode, a manual-review checklist. runCheck opens a fresh ModelScope and always
 * clears state afterwards. runScopedCheck loads the classpath, builds one shared model index and
 * source index, and then calls checkModule for each module. When completeModelScope is set, it
 * also merges the per-module results into the task-level files. The private fields set by
 * loadContainersFromClasspath are read by the owner lookup, checkModule and
 * isElementScopedProblem, so loading must happen before any module is checked.
 */
package ai.melrora.stig.gradle.tasks.validation

import ai.melrora.stig.engine.commands.common.ReportFormat
import ai.melrora.stig.gradle.dokka.KotlinSourceLocationIndex
import ai.melrora.stig.gradle.plugin.stigVersion
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.metamodels.create.DefaultRules
import ai.melrora.stig.metamodels.create.FixValueKind
import ai.melrora.stig.metamodels.create.KotlinModelSource
import ai.melrora.stig.metamodels.create.ModelCheckMode
import ai.melrora.stig.metamodels.create.ModelIndex
import ai.melrora.stig.metamodels.create.ModelModuleIndex
import ai.melrora.stig.metamodels.create.ModelModuleScope
import ai.melrora.stig.metamodels.create.ModelProblem
import ai.melrora.stig.metamodels.create.ModelRule
import ai.melrora.stig.metamodels.create.PromptSetArgumentFix
import ai.melrora.stig.metamodels.create.RuleEvaluation
import ai.melrora.stig.metamodels.create.SarifKind
import ai.melrora.stig.metamodels.create.SourceDeclarationRule
import ai.melrora.stig.metamodels.create.runInventoryChecks
import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.IssueReference
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.ModelScope
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.metamodels.highway.WireModel
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemRecord

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import io.github.oshai.kotlinlogging.KotlinLogging

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.api.tasks.options.OptionValues
import org.gradle.work.DisableCachingByDefault

/**
 * With caching disabled by default, Gradle runs the action again instead of restoring these
 * outputs from the build cache.
 */
@DisableCachingByDefault(because = "Model checks instantiate current compiled model classes.")
/**
 * `stigCheckModel` — runs the model checks against the compiled Kotlin model classes on the
 * model classpath. Writes canonical JSON Lines, a rule inventory, SARIF and an optional
 * report. Fails the build when any checked module has a violation at or above its failAt.
 *
 * Usage examples:
 *   ./gradlew stigCheckModel
 *   ./gradlew stigCheckModel --viewpoints design --reportFormat json --reportDir tmp/stig
 *   ./gradlew stigCheckModel --ruleset ruleset.toml
 */
abstract class StigCheckModelTask : DefaultTask(), StigProblemProducerTask {

    /**
     * Defaults: an empty viewpoints list means every viewpoint is requested, and enabledViewpoints
     * starts as every Viewpoint name. A blank configuredElementId turns the context id rule off.
     * With the failAt default of HIGH, only failing problems at or above HIGH break the build.
     * reportFormat and reportDir have no default, so no extra report is written unless both are
     * set.
     */
    init {
        projectPath.convention("")
        viewpoints.convention(emptyList<String>())
        checks.convention(ModelCheckMode.AUTOMATIC)
        ruleset.convention("")
        failAt.convention(ProblemSeverity.HIGH)
        enabledViewpoints.convention(Viewpoint.entries.map { it.name })
        reportClassificationDifferences.convention(true)
        configuredElementId.convention("")
        completeModelScope.convention(false)
        logicalOwnerProjects.convention(emptyMap<String, String>())
        modelModuleDependencies.convention(emptyMap<String, List<String>>())
        modelModuleDirectories.convention(emptyMap<String, String>())
        explicitContextModules.convention(emptyList<String>())
        checkedModules.convention(emptyList<ModelCheckModule>())
    }

    /**
     * Used only by loadContainersFromClasspath, for one info line per loaded declaration or
     * container.
     */
    private val log = KotlinLogging.logger {}

    /** Root path of the checked Gradle module, such as :examples:simple-machine. */
    @get:Input abstract val projectPath: Property<String>

    /** Root directory for repository-relative source coordinates in SARIF. */
    @get:Internal abstract val projectRoot: DirectoryProperty

    /** Model module directory; its sources live under src/main/kotlin. */
    @get:Internal abstract val elementDir: DirectoryProperty

    /** Viewpoints to check. Optional CLI: --viewpoints [viewpoint]. */
    @get:Input
    @get:Option(
        option = "viewpoints",
        description = "Viewpoint to check. Repeat the option to check multiple viewpoints.",
    )
    /**
     * Each value is parsed case-insensitively by parseViewpointOrFail, and an unknown name fails
     * the build. An empty list is treated as all Viewpoint entries, both in runScopedCheck and in
     * checkModule.
     */
    abstract val viewpoints: ListProperty<String>

    /** Report the default automatic checks, all executable checks, or manual checks. CLI: --checks. */
    @get:Input abstract val checks: Property<ModelCheckMode>

    /** Optional ruleset/profile selector for check selection. */
    @get:Input
    @get:Optional
    abstract val ruleset: Property<String>

    /** Output report format. */
    @get:Input
    @get:Optional
    abstract val reportFormat: Property<ReportFormat>

    /** Where to write the report file (stig-check.<ext>). */
    @get:OutputDirectory
    @get:Optional
    abstract val reportDir: DirectoryProperty

    /** Minimum severity that causes the build to fail. */
    @get:Input abstract val failAt: Property<ProblemSeverity>

    /** Viewpoints to enable/run (config driven). Values are Viewpoint names. */
    @get:Input abstract val enabledViewpoints: ListProperty<String>

    /** Whether classification-drift checks should report (config driven). */
    @get:Input abstract val reportClassificationDifferences: Property<Boolean>

    /** Optional logical element id compared against the context model element IDs. */
    @get:Input
    @get:Optional
    abstract val configuredElementId: Property<String>

    /** Classpath used to instantiate the compiled model classes. */
    @get:Classpath abstract val modelClasspath: ConfigurableFileCollection

    /** The model's compiled Kotlin output classes. */
    @get:Classpath abstract val modelOutputClasspath: ConfigurableFileCollection

    /** The model's Kotlin source files. */
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:InputFiles
    abstract val modelSourceFiles: ConfigurableFileCollection

    /** Whether this task intentionally checks the full model scope. */
    @get:Input abstract val completeModelScope: Property<Boolean>

    /** Logical project path owning each element id. */
    @get:Input abstract val logicalOwnerProjects: MapProperty<String, String>

    /** Directly selected module dependencies by logical project path. */
    @get:Input abstract val modelModuleDependencies: MapProperty<String, List<String>>

    /** Gradle project directories for logical provider-module paths. */
    @get:Input abstract val modelModuleDirectories: MapProperty<String, String>

    /** Explicitly configured context modules that are loaded but never checked. */
    @get:Input abstract val explicitContextModules: ListProperty<String>

    /** Direct model modules selected by this invocation. */
    @get:Nested abstract val checkedModules: ListProperty<ModelCheckModule>

    /** Canonical diagnostic SARIF and manual-review checklist. */
    @get:OutputDirectory abstract val sarifOutputDir: DirectoryProperty

    /** Canonical model-check diagnostic JSON Lines. */
    @get:OutputFile abstract override val problemsFile: RegularFileProperty

    /** Internal model-check rule inventory (JSON). */
    @get:OutputFile abstract val ruleInventoryFile: RegularFileProperty

    @Option(
        option = "checks",
        description = "Checks to report: automatic (default), all (automatic and manual), or manual.",
    )
    /**
     * Input is trimmed and matched against the ModelCheckMode names ignoring case, so " Automatic
     * " selects AUTOMATIC; an unmatched value throws before the task runs.
     */
    fun optChecks(raw: String) {
        val mode = ModelCheckMode.entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
            ?: throw IllegalArgumentException("--checks expects automatic, all, or manual; got '$raw'.")
        checks.set(mode)
    }

    /**
     * Offers the lowercase mode names for command-line completion; optChecks matches ignoring
     * case, so these parse back to the same entries.
     */
    @get:OptionValues("checks")
    val availableChecks: List<String>
        get() = ModelCheckMode.entries.map { it.name.lowercase() }

    @Option(option = "ruleset", description = "Ruleset/profile selector (optional).")
    fun optRuleset(raw: String) {
        ruleset.set(raw)
    }

    @Option(option = "reportFormat", description = "Report format: text | json | sarif | junit | html.")
    fun optReportFormat(raw: String) {
        reportFormat.set(ReportFormat.parse(raw))
    }

    @Option(option = "reportDir", description = "Directory for reports.")
    fun optReportDir(path: String) {
        // The path is resolved lazily through project.file, so a relative value such as tmp/stig
        // is taken relative to the project directory.
        reportDir.set(layoutDir(path))
    }

    /**
     * Outcome of one checkModule call. records are read back from the module's problems file.
     * failures counts only FAIL problems at or above the module's own failAt, and any value above
     * zero fails the build.
     */
    private data class ModuleResult(
        val module: ModelCheckModule,
        val records: List<StigProblemRecord>,
        val inventory: StigModelCheckRuleInventory,
        val failures: Int,
    )

    /**
     * Maps a declaring class name to the logical module path that declares it. It is filled by
     * loadContainersFromClasspath and read lazily by the owner lookup that runScopedCheck gives to
     * ModelModuleIndex.
     */
    private var declarationModules: Map<String, String> = emptyMap()
    /**
     * Module paths the loader reported as loaded; passed to every ModelModuleScope and
     * ModelModuleIndex.forScope call.
     */
    private var loadedModules: Set<String> = emptySet()
    /**
     * Owning module per loaded entity. It is consulted before declarationModules, written into
     * evidence as entityModulePath, and used by isElementScopedProblem.
     */
    private var entityModules: Map<MetamodelEntity, String> = emptyMap()
    /**
     * Holds the loader result open while checks run; only runCheck closes it.
     */
    private var compiledModel: CompiledModelLoader.Result? = null

    @TaskAction
    fun runCheck() {
        // Every check runs inside its own ModelScope. The finally block runs even when loading or
        // a module check throws, so no loaded model stays open or referenced on the task object.
        ModelScope.with(ModelScope()) {
            try {
                runScopedCheck()
            } finally {
                // The field is cleared before close is called, so the task never keeps a reference
                // to a closed result, even if close throws.
                val loaded = compiledModel
                compiledModel = null
                entityModules = emptyMap()
                declarationModules = emptyMap()
                loadedModules = emptySet()
                loaded?.close()
            }
        }
    }

    /**
     * Orchestrates one run. It chooses the modules, loads the model once, indexes sources once,
     * checks each module against the shared indexes, then merges outputs in full scope and fails
     * the build last.
     */
    @Suppress("LongMethod")
    private fun runScopedCheck() {
        getStigReporter().lifecycle(StigLogEvent.START)
        val startedAt = System.nanoTime()
        // WireModel is reset before any model class is loaded in this run.
        WireModel.reset()
        val fullScope = completeModelScope.get()
        // In full scope the configured checkedModules are used as given. Otherwise a single module
        // is built from this task's own properties, so that module's failAt and viewpoints come
        // from the task.
        val modules = if (fullScope) checkedModules.get() else listOf(
            ModelCheckModule(
                projectPath.get(),
                elementDir.get().asFile.absolutePath,
                enabledViewpoints.get(),
                configuredElementId.get(),
                failAt.get(),
                reportClassificationDifferences.get(),
            ),
        )

        // For example, --viewpoints design gives {DESIGN}, while no option gives every Viewpoint.
        val requestedViewpointsUnfiltered =
            viewpoints.get().map { parseViewpointOrFail(it, source = "--viewpoints") }.ifEmpty { Viewpoint.entries }
                .toSet()
        // True only if some module enables at least one requested viewpoint. A module enabling
        // only context, run with --viewpoints design, gives false, so nothing is loaded, the
        // source index stays empty and the rules see an empty model.
        val considered = modules.any { module ->
            module.enabledViewpoints.any { parseViewpointOrFail(it, "enabledViewpoints") in requestedViewpointsUnfiltered }
        }
        // Every viewpoint is loaded whatever was requested, and the returned map is not used here.
        // The call matters for the state fields and compiledModel that it sets.
        if (considered) loadContainersFromClasspath(Viewpoint.entries)
        ModelScope.current.complete = fullScope
        val loadedModel = ModelIndex.current()
        // The owner lookup tries entityModules first, then declarationModules by declaring class
        // name, then by the outer class name before '$'. For example, a.b.Door$Inner falls back to
        // a.b.Door when only the outer class is mapped.
        val moduleIndex = ModelModuleIndex(
            loadedModel,
            { entity ->
                entityModules[entity]
                    ?: entity.declaringClassName?.let { declaringClassName ->
                        declarationModules[declaringClassName]
                            ?: declarationModules[declaringClassName.substringBefore('$')]
                    }
            },
            logicalOwnerProjects.get(),
        )
        val sourceIndex = if (considered) buildSourceIndex() else emptyMap()
        // sourceIndex maps each file under two class names, with and without Kt, so distinct keeps
        // each file to one location index and one parse.
        val sourceLocations = sourceIndex.values.distinct().associateWith(KotlinSourceLocationIndex::from)
        val sourceModels = sourceLocations.keys
            .associateWith { file -> KotlinModelSource.parse(file.absolutePath, file.readText()) }
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "loaded {} model entities from {} module(s); prepared one shared index",
            loadedModel.entities.size,
            loadedModules.size,
        )
        // Full scope checks each module only against itself among the loaded modules. Otherwise
        // the scope is connected through the module's direct dependencies plus the explicitly
        // configured context modules.
        val moduleResults = modules.map { module ->
            val scope = if (fullScope) {
                ModelModuleScope.direct(listOf(module.path), loadedModules)
            } else {
                moduleIndex.connectedScope(
                    listOf(module.path),
                    modelModuleDependencies.get()[module.path].orEmpty() + explicitContextModules.get(),
                )
            }
            val scopedModel = moduleIndex.forScope(scope, loadedModules)
            // For example, :examples:simple-machine becomes modules/examples/simple-machine under
            // sarifOutputDir. A single module writes straight into sarifOutputDir.
            val moduleOutputDir = if (fullScope) {
                sarifOutputDir.get().asFile.resolve("modules/${module.path.trim(':').replace(':', '/')}")
            } else {
                sarifOutputDir.get().asFile
            }
            // A source file belongs to the module only if its canonical path lies under that
            // module's src/main/kotlin. Every parsed source is still passed as the second list.
            val moduleRoot = File(module.directory).resolve("src/main/kotlin").canonicalFile.toPath()
            val scopedSources = sourceModels
                .filterKeys { it.canonicalFile.toPath().startsWith(moduleRoot) }.values.toList()
            checkModule(
                module,
                scopedModel.withSourceFiles(scopedSources, sourceModels.values.toList()),
                sourceIndex,
                sourceLocations,
                moduleOutputDir,
            )
        }
        // Only full scope merges outputs here: records are concatenated in module order and
        // inventories are merged. Outside full scope, checkModule already wrote the task-level
        // problemsFile and ruleInventoryFile itself.
        if (fullScope) {
            val records = moduleResults.flatMap { it.records }
            val rules = mergeModelRuleInventories(moduleResults.map { it.inventory })
            val mapper = jacksonObjectMapper()
            // Writes one JSON record per line, replacing any earlier contents of the file.
            problemsFile.get().asFile.let { out ->
                out.parentFile.mkdirs()
                out.bufferedWriter().use { writer ->
                    records.forEach { writer.write(mapper.writeValueAsString(it)); writer.newLine() }
                }
            }
            ruleInventoryFile.get().asFile.let { out ->
                out.parentFile.mkdirs()
                mapper.writerWithDefaultPrettyPrinter()
                    .writeValue(out, StigModelCheckRuleInventory(rules = rules))
            }
            sarifOutputDir.get().asFile.resolve("stig-check.sarif")
                .writeText(
                    renderModelProblemsSarif(
                        records,
                        rules,
                        projectRoot.get().asFile.toPath(),
                        stigVersion,
                    ),
                )
            // Writes the merged checklist beside the combined SARIF file, or deletes it in
            // automatic mode.
            writeManualReviews(sarifOutputDir.get().asFile, records, rules)
        }
        // For example, 2_500_000_000 ns gives 2500 ms, which is logged as 2.5 seconds.
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        getStigReporter().lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to durationMs / 1000.0)
        getStigReporter().lifecycle(
            StigLogEvent.SUMMARY,
            "Internal model-check results (canonical JSON Lines; stays local): {}",
            problemsFile.get().asFile.toURI().toASCIIString(),
        )
        getStigReporter().lifecycle(
            StigLogEvent.SUMMARY,
            "Internal model-check rule inventory (JSON; stays local): {}",
            ruleInventoryFile.get().asFile.toURI().toASCIIString(),
        )
        getStigReporter().lifecycle(
            StigLogEvent.SUMMARY,
            "stigGenerateMarkdown or stigGenerateHtml produces the diagnostic and report JSON exports and prints their paths.",
        )
        // The checklist link is printed only in modes where writeManualReviews actually wrote the
        // file.
        if (checks.get() != ModelCheckMode.AUTOMATIC) {
            getStigReporter().lifecycle(
                StigLogEvent.SUMMARY,
                "Manual review checklist (human or AI): {}",
                sarifOutputDir.get().asFile.resolve("manual-reviews.md").toPath().toUri().toASCIIString(),
            )
        }
        // Thrown only after every module is checked and all files are written, so the outputs stay
        // available for a failed build. The message names each failing module with its count and
        // failAt.
        val failedModules = moduleResults.filter { it.failures > 0 }
        if (failedModules.isNotEmpty()) {
            throw GradleException(
                "stigCheckModel failed: " +
                    failedModules.joinToString { "${it.module.path}: ${it.failures} problem(s) at or above ${it.module.failAt}" },
            )
        }
    }

    private fun writeManualReviews(
        directory: File,
        records: List<StigProblemRecord>,
        rules: List<StigModelCheckRuleRecord>,
    ) {
        val file = directory.resolve("manual-reviews.md")
        // In automatic mode an existing checklist from an earlier run is deleted, so a stale file
        // never sits beside fresh results.
        if (checks.get() == ModelCheckMode.AUTOMATIC) file.delete() else {
            file.parentFile.mkdirs()
            file.writeText(renderManualReviewChecklist(records, rules))
        }
    }

    @Suppress(
        "CyclomaticComplexMethod",
        "LongMethod",
        "NestedBlockDepth",
    )
    /**
     * Checks one module against the scoped model index. It records element-scoped problems, writes
     * the module's problems, inventory, remediation map, SARIF and optional report, logs
     * summaries, and returns the count of policy violations.
     */
    private fun checkModule(
        module: ModelCheckModule,
        modelIndex: ModelIndex,
        sourceIndex: Map<String, File>,
        sourceLocations: Map<File, KotlinSourceLocationIndex>,
        moduleOutputDir: File,
    ): ModuleResult {
        // This local shadows the problemsFile property. Inside its own initializer the local is
        // not yet in scope, so the else branch reads the task property.
        val problemsFile = if (completeModelScope.get()) {
            moduleOutputDir.resolve("problems.jsonl")
        } else {
            problemsFile.get().asFile
        }
        // A module's file starts empty on each run, as the task's own problemsFile does (initializeProblemOutput):
        // the reporter appends to it and the records are read back from it below.
        if (completeModelScope.get()) problemsFile.apply { parentFile.mkdirs(); writeText("") }
        // In full scope each module gets its own inventory file, which runScopedCheck merges
        // later; otherwise the task-level file is written directly.
        val inventoryFile = if (completeModelScope.get()) {
            moduleOutputDir.resolve("model_check_rules.json")
        } else {
            ruleInventoryFile.get().asFile
        }
        // The reporter appends each canonical problem to problemsFile, and the records are read
        // back from that file after recordAll.
        val problemReporter = GradleStigProblemReporter(
            module.path,
            "stigCheckModel",
            logger,
            problemsFile,
            null,
            getStigReporter(),
        )
        val selectedFailAt = module.failAt
        val requestedViewpointsUnfiltered =
            viewpoints.get().map { parseViewpointOrFail(it, source = "--viewpoints") }.ifEmpty { Viewpoint.entries }
        val enabledViewpoints = module.enabledViewpoints
            .map { parseViewpointOrFail(it, "enabledViewpoints").name }.toSet()
        // Requested viewpoints narrowed to those the module enables, kept in requested order. With
        // no --viewpoints and enabled [context, design], the result is CONTEXT and DESIGN in
        // Viewpoint entry order.
        val requestedViewpoints = requestedViewpointsUnfiltered.filter { it.name in enabledViewpoints }
        val moduleRoot = File(module.directory).toPath().toAbsolutePath().normalize()
        var externalProblems = 0
        // An id maps to its entity only when every entity carrying that id is the same instance.
        // Two distinct objects sharing id x give null, which puts x into ambiguousEntityIds and
        // stops enrichment, issue lookup and entity evidence for it.
        val entityById = modelIndex.entities.groupBy { it.id }.mapValues {
            it.value.first().takeIf { entity -> it.value.all { candidate -> candidate === entity } }
        }
        val ambiguousEntityIds = entityById.filterValues { it == null }.keys
        // allRules lists every rule that gets an inventory entry. default holds only the
        // DefaultRules that the selected check mode includes; the configured-id rule is handled
        // separately.
        val allRules = DefaultRules.all + ConfiguredElementIdMatchesContextRule
        val selectedChecks = checks.get()
        val default = DefaultRules.all.filter { selectedChecks.includes(it.evaluation) }
        val allProblems = mutableListOf<ModelProblem>()
        // Every rule starts with an empty list, so rules with no problems still produce an
        // inventory record.
        val problemsByRule = allRules.associateWithTo(mutableMapOf<ModelRule, MutableList<ModelProblem>>()) {
            mutableListOf()
        }
        val invokedRuleIds = mutableSetOf<String>()
        // Selected means a default rule in a requested viewpoint. Invoked is filled by the
        // callback that runInventoryChecks calls, so the two sets can differ.
        val selectedRuleIds = default
            .filter { it.viewpoint in requestedViewpoints }
            .map { it.id }
            .toMutableSet()

        // getOrPut also accepts a rule outside allRules, though such a rule gets no inventory
        // record.
        fun recordProblem(problem: ModelProblem) {
            allProblems += problem
            problemsByRule.getOrPut(problem.rule) { mutableListOf() } += problem
        }
        // Each problem is first given a source location when its entityName, or failing that its
        // ownerElementId, resolves to a single entity. It is then kept only if it belongs to this
        // module; otherwise it is counted as external and dropped.
        runInventoryChecks(
            default,
            modelIndex,
            requestedViewpoints.toSet(),
            { invokedRuleIds += it.id },
            module.reportClassificationDifferences,
        ).forEach { problem ->
            val owner = (entityById[problem.entityName] ?: entityById[problem.ownerElementId])
                ?.let { entity ->
                    enrichProblemWithSourceLocation(problem, entity, sourceIndex, sourceLocations)
                } ?: problem
            if (isElementScopedProblem(module, entityById, modelIndex, owner)) recordProblem(owner)
            else externalProblems++
        }
        // The configured-id rule counts as selected and invoked only with executable checks, a
        // non-blank id and CONTEXT requested. The same conditions make configuredElementIdProblem
        // able to return a problem.
        if (selectedChecks.includes(RuleEvaluation.EXECUTABLE) && module.configuredElementId.isNotBlank() &&
            Viewpoint.CONTEXT in requestedViewpoints
        ) {
            selectedRuleIds += ConfiguredElementIdMatchesContextRule.id
            invokedRuleIds += ConfiguredElementIdMatchesContextRule.id
        }
        configuredElementIdProblem(
            configuredId = module.configuredElementId,
            requestedViewpoints = if (selectedChecks.includes(RuleEvaluation.EXECUTABLE)) {
                requestedViewpoints
            } else {
                emptyList()
            },
            index = modelIndex,
        )?.let(::recordProblem)

        // Written next to problemsFile on every run. It maps each remediation inventory id to its
        // guidance, and for a repeated id the last problem's guidance is kept.
        val remediationFile = problemsFile.resolveSibling("model_check_remediation.json")
        remediationFile.parentFile.mkdirs()
        jacksonObjectMapper().writeValue(
            remediationFile,
            allProblems.mapNotNull { it.remediationInventory }.associate { it.id to it.guidance },
        )
        // Issue links exist only for problems whose entity resolved uniquely. The count of
        // failures without a filed issue relies on this empty default.
        val issueLinksByProblem = allProblems.associateWith { problem ->
            entityById[problem.entityName]?.let { entity -> modelIndex.issuesFor(entity, problem.rule) }.orEmpty()
        }
        val problems = allProblems.map { problem ->
            val entity = entityById[problem.entityName]
            // subjectId falls back from the problem's subjectId to its trimmed non-blank
            // entityName, then to viewpoint and rule id, such as DESIGN:<rule id>.
            CanonicalStigProblem(
                category = problem.rule.category,
                problemId = problem.rule.id,
                problemLabel = problem.rule.name,
                subjectId = problem.subjectId ?: problem.entityName?.trim()?.takeIf(String::isNotEmpty)
                    ?: "${problem.rule.viewpoint.name}:${problem.rule.id}",
                severity = problem.severity,
                message = problem.message,
                evidence = buildMap {
                    put("viewpoint", listOf(problem.rule.viewpoint.name))
                    problem.sourceFile?.let { put("sourceFile", listOf(it)) }
                    problem.sourceLine?.let { put("sourceLine", listOf(it.toString())) }
                    if (problem.rule is SourceDeclarationRule) {
                        problem.subjectId?.let { put("sourceDeclarationId", listOf(it)) }
                    }
                    put("remediation", listOf(problem.effectiveRemediation))
                    put("remediationSummary", listOf(problem.effectiveRemediationSummary))
                    problem.remediationInventory?.let {
                        // Points at the remediation file relative to projectRoot with forward
                        // slashes, and the fragment selects the entry, such as <relative
                        // path>/model_check_remediation.json#<id>.
                        put(
                            "remediationInventory",
                            listOf(
                                "${remediationFile.relativeTo(projectRoot.get().asFile).invariantSeparatorsPath}#${it.id}",
                            ),
                        )
                    }
                    put("sarifKind", listOf(problem.kind.sarifValue))
                    put("ruleEvaluation", listOf(problem.rule.evaluation.name))
                    put("hasUnidentifiedContributor", listOf(problem.rule.hasUnidentifiedContributor.toString()))
                    put("ruleDefaultSeverity", listOf(problem.rule.defaultSeverity.name))
                    problem.entityName?.let { put("entityName", listOf(it)) }
                    // Ambiguous ids never resolve to an entity, so these problems carry this
                    // marker and none of the entity fields below.
                    if (problem.entityName in ambiguousEntityIds) put("entityResolution", listOf("ambiguous"))
                    if (entity != null) {
                        put("entityId", listOf(entity.id))
                        put("entityReference", listOfNotNull(entity.referenceName))
                        entity.name?.let { put("entityDisplayName", listOf(it)) }
                        entityModules[entity]?.let { put("entityModulePath", listOf(it)) }
                        problem.sourceFile?.let { source ->
                            sourceLocations[File(source)]?.let { put("entityPackageName", listOf(it.packageName)) }
                        }
                    }
                    problem.ownerElementId?.let { put("ownerElementId", listOf(it)) }
                    // Links are non-empty only when the entity resolved, which makes the
                    // requireNotNull below hold.
                    val links = issueLinksByProblem.getValue(problem)
                    if (links.isNotEmpty()) {
                        put("issueUrl", links.map(IssueReference::url).distinct())
                        put("issueContextEntityId", listOf(requireNotNull(entity).id))
                    }
                    if (problem.relatedEntityIds.isNotEmpty()) put("relatedEntityId", problem.relatedEntityIds)
                    if (problem.quickFixes.isNotEmpty()) put("quickFixTitle", problem.quickFixes.map { it.title })
                },
            )
        }
        // Records are read back from the file rather than built from problems, so in full scope
        // they match exactly what was written to the module's file; blank lines are skipped.
        problemReporter.recordAll(problems)
        val mapper = jacksonObjectMapper()
        val records = problemsFile.useLines { lines ->
            lines.filter { it.isNotBlank() }.map { mapper.readValue(it, StigProblemRecord::class.java) }.toList()
        }
        // For each rule the record receives its problems, whether it was selected and invoked, and
        // how many of its failing problems have no filed issue.
        val inventory = StigModelCheckRuleInventory(
            rules = allRules.map { rule ->
                val ruleProblems = problemsByRule[rule] ?: emptyList()
                rule.inventoryRecord(
                    ruleProblems,
                    rule.id in selectedRuleIds,
                    rule.id in invokedRuleIds,
                    ruleProblems.count {
                        it.kind == SarifKind.FAIL && issueLinksByProblem.getValue(it).isEmpty()
                    },
                )
            },
        )
        inventoryFile.parentFile.mkdirs()
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(inventoryFile, inventory)
        // Rendered once and reused both for the SARIF report format and for the module's
        // stig-check.sarif file.
        val sarif = renderModelProblemsSarif(
            records,
            inventory.rules,
            projectRoot.get().asFile.toPath(),
            stigVersion,
        )
        // Outside full scope moduleOutputDir is sarifOutputDir, so this is the task-level
        // checklist.
        writeManualReviews(moduleOutputDir, records, inventory.rules)

        if (externalProblems > 0) {
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "filtered {} cross-module problem(s) outside {}",
                externalProblems,
                moduleRoot,
            )
        }

        // Prints one header per requested viewpoint, followed by the inventory rules whose
        // viewpoint string equals the lowercased viewpoint name.
        requestedViewpoints.forEach { viewpoint ->
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "── {}: {} [failAt={}] ──",
                module.path,
                viewpoint.name.lowercase(),
                selectedFailAt,
            )
            inventory.rules
                .filter { it.viewpoint == viewpoint.name.lowercase() }
                .forEach { rule ->
                    getStigReporter().lifecycle(
                        StigLogEvent.PROGRESS,
                        "  {} ({}, {}) — {}",
                        rule.name,
                        rule.id,
                        rule.evaluation.name.lowercase(),
                        rule.executionSummary(),
                    )
                }
        }
        // Only FAIL problems count as violations. Severities are listed in enum order and those
        // with no matches are skipped, such as "high: 3 total / 1 without filed issue". No
        // violations at all gives "no reported violations".
        val reportedProblems = allProblems.filter { it.kind == SarifKind.FAIL }
        val breakdown = ProblemSeverity.entries.mapNotNull { severity ->
            reportedProblems.filter { it.severity == severity }.takeIf(List<*>::isNotEmpty)?.let { matches ->
                "${severity.name.lowercase()}: ${matches.size} total / ${
                    matches.count { issueLinksByProblem.getValue(it).isEmpty() }
                } without filed issue"
            }
        }.joinToString(", ").ifEmpty { "no reported violations" }
        // Every SarifKind entry gets a count, so getValue below cannot miss.
        val problemCounts = SarifKind.entries.associateWith { kind -> allProblems.count { it.kind == kind } }
        // Not selected is allRules minus selected: for example, 40 rules with 30 selected gives
        // 10. Selected but not invoked is the set difference of the two id sets.
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "{} rule(s) evaluated, {} not selected, {} selected but not invoked; " +
                "{} violation(s), {} pending review(s), {} unresolved assessment(s). {}.",
            invokedRuleIds.size,
            allRules.size - selectedRuleIds.size,
            (selectedRuleIds - invokedRuleIds).size,
            reportedProblems.size,
            problemCounts.getValue(SarifKind.REVIEW),
            problemCounts.getValue(SarifKind.OPEN),
            breakdown,
        )

        allProblems.forEach { problem ->
            val location = problem.sourceFile?.let { "$it:${problem.sourceLine ?: 1}: " }.orEmpty()
            val disposition = if (problem.kind == SarifKind.FAIL) {
                problem.severity.name.lowercase()
            } else {
                problem.kind.sarifValue
            }
            getStigReporter().info(
                StigLogEvent.DETAIL,
                "{}{}: [{}] {}",
                location,
                disposition,
                problem.rule.id,
                problem.message,
            )
        }

        // A report is written only when both format and directory are set; in full scope each
        // module gets a subdirectory named after its path.
        val format = reportFormat.orNull
        val outDir = reportDir.orNull?.asFile?.let { dir ->
            if (completeModelScope.get()) dir.resolve(module.path.trim(':').replace(':', '/')) else dir
        }?.toPath()
        if (format != null && outDir != null) {
            Files.createDirectories(outDir)
            val ext = when (format) {
                ReportFormat.TEXT -> "txt"
                ReportFormat.JSON -> "json"
                ReportFormat.SARIF -> "sarif"
                ReportFormat.JUNIT -> "xml"
                ReportFormat.HTML -> "html"
            }
            val out = outDir.resolve("stig-check.$ext")
            // JSON writes the read-back records pretty-printed and SARIF reuses the rendered
            // SARIF; the remaining formats use renderTextReport.
            val content = when (format) {
                ReportFormat.JSON -> mapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(records)
                ReportFormat.SARIF -> sarif
                else -> renderTextReport(allProblems, issueLinksByProblem)
            }
            Files.writeString(out, content)
            getStigReporter().lifecycle(StigLogEvent.PROGRESS, "report written to {}", out)
        }

        // The SARIF file is always written, whether or not a report format was chosen.
        val sarifDir = moduleOutputDir.toPath().also(Files::createDirectories)
        val sarifFile = sarifDir.resolve("stig-check.sarif")
        Files.writeString(sarifFile, sarif)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "SARIF → file://{} (File → Open)", sarifFile)

        // The build-failing count: kind FAIL and severity at least this module's failAt. A REVIEW
        // or OPEN problem never counts, whatever its severity.
        val reportablePolicyViolations = allProblems.filter { problem ->
            problem.kind == SarifKind.FAIL && problem.severity.isAtLeast(selectedFailAt)
        }
        return ModuleResult(module, records, inventory, reportablePolicyViolations.size)
    }

    /**
     * Maps the runtime class name of each Kotlin source file under the model source roots
     * (with and without the `Kt` suffix) to that file.
     */
    private fun buildSourceIndex(): Map<String, File> {
        // Without a source root no class names are indexed, so enrichment can only keep locations
        // that problems already carry.
        val roots = modelSourceRoots()
        if (roots.isEmpty()) return emptyMap()

        val db = mutableMapOf<String, File>()
        roots.forEach { root ->
            root.walkTopDown()
                .filter { it.isFile && it.extension == "kt" }
                .forEach { file ->
                    val className = sourceClassName(root, file)
                    // Roots are walked in modelSourceRoots order, so if two files yield the same
                    // class name, the file from the later root replaces the earlier one. For
                    // example, Door.kt in package a.b maps to a.b.Door.
                    db[className] = file
                    // Also map the file-facade class name with the `Kt` suffix
                    db["${className}Kt"] = file
                }
        }
        return db
    }

    /**
     * Collects the element module's src/main/kotlin first, then one for each project module found
     * above a classpath entry. The linked set drops repeated canonical roots and keeps the
     * first-seen order.
     */
    private fun modelSourceRoots(): List<File> {
        val projectDir = projectRoot.get().asFile.toPath().toAbsolutePath().normalize()
        val roots = linkedSetOf<File>()
        fun add(path: Path) {
            val root = path.resolve("src/main/kotlin").toFile()
            if (root.isDirectory) roots += root.canonicalFile
        }
        add(elementDir.get().asFile.toPath())
        // Classpath entries outside the project root, such as external jars, are skipped, and only
        // existing src/main/kotlin directories are added.
        modelClasspath.files.forEach { entry ->
            val path = entry.toPath().toAbsolutePath().normalize()
            if (path.startsWith(projectDir)) {
                moduleRootForClasspathEntry(path, projectDir)?.let(::add)
            }
        }
        return roots.toList()
    }

    /**
     * Walks up from the entry to the nearest ancestor named build while still inside projectDir,
     * and returns that ancestor's parent. For example,
     * <root>/models/door/build/classes/kotlin/main gives <root>/models/door; with no such ancestor
     * the result is null.
     */
    private fun moduleRootForClasspathEntry(path: Path, projectDir: Path): Path? {
        var current: Path? = path
        while (current != null && current.startsWith(projectDir)) {
            if (current.fileName?.toString() == "build") return current.parent
            current = current.parent
        }
        return null
    }

    /**
     * Given a source root and a `.kt` file, reconstruct the expected runtime class
     * name using the declared package and Kotlin naming convention.
     */
    private fun sourceClassName(root: File, file: File): String {
        // Takes the first line that starts with "package " once trimmed; a file without one gets
        // an empty package name.
        val packageName = file.useLines { lines ->
            lines.map(String::trim)
                .firstOrNull { it.startsWith("package ") }
                ?.removePrefix("package ")
                ?.trim()
                .orEmpty()
        }
        val relativePath = file.relativeTo(root).path
        val pathClassName = relativePath.removeSuffix(".kt").replace('/', '.').replace('\\', '.')
        // With package a.b, Door.kt gives a.b.Door. Without a package, the relative path
        // sub/Door.kt gives sub.Door, and backslashes are converted too.
        return if (packageName.isNotBlank()) "$packageName.${file.nameWithoutExtension}" else pathClassName
    }

    /**
     * Enrich a [ModelProblem] with the Kotlin source location of the entity that
     * triggered it. Prefers a unique declaration of the problem's entity name, then a
     * unique match of its name variants, and finally the first source file of the
     * container's class.
     */
    private fun enrichProblemWithSourceLocation(
        problem: ModelProblem,
        container: MetamodelEntity,
        sourceIndex: Map<String, File>,
        sourceLocations: Map<File, KotlinSourceLocationIndex>,
    ): ModelProblem {
        // Only a problem that already has both file and line is returned as is; one with only a
        // file is located again.
        if (problem.sourceFile != null && problem.sourceLine != null) return problem

        // Container files are those indexed under the container's declaring or runtime class name,
        // plus any file whose location index declares a type of that name.
        val containerClassNames = listOfNotNull(container.declaringClassName, container.javaClass.name).distinct()
        val containerFiles = containerClassNames
            .flatMap { className ->
                listOfNotNull(sourceIndex[className]) +
                    sourceLocations.filterValues { it.type(className) != null }.keys
            }
            .distinctBy { it.absolutePath }
        val containerFile = containerFiles.firstOrNull()

        // Without an entity name, still attribute the problem to the owning source file
        // for best-effort navigation.
        val name = problem.entityName ?: return containerFile?.let {
            problem.copy(sourceFile = it.absolutePath, sourceLine = 1)
        } ?: problem

        val variants = sourceDeclarationNameCandidates(name)
        val candidateFiles = (containerFiles + sourceIndex.values)
            .distinctBy { it.absolutePath }

        // An exact property or type declaration named like the entity is used only if exactly one
        // candidate file has it; two matching files fall through to the variant search.
        val exactMatches = candidateFiles
            .mapNotNull { file ->
                val index = sourceLocations.getValue(file)
                (index.property(name) ?: index.type(name))?.let { file to it.line }
            }

        val exactMatch = exactMatches.singleOrNull()
        if (exactMatch != null) {
            return problem.copy(sourceFile = exactMatch.first.absolutePath, sourceLine = exactMatch.second)
        }

        val searchFiles = containerFiles.ifEmpty { candidateFiles }
        val fallbackMatches = searchFiles.mapNotNull { file ->
            val index = sourceLocations.getValue(file)
            variants.mapNotNull { variant ->
                index.property(variant)?.line ?: index.type(variant)?.line
            }
                .minOrNull()
                ?.let { file to it }
        }
        val fallback = fallbackMatches.singleOrNull()
        if (fallback != null) {
            return problem.copy(sourceFile = fallback.first.absolutePath, sourceLine = fallback.second)
        }

        // If we can't pinpoint the entity declaration, or if same-named entities make
        // matching ambiguous, fall back to the container's source file.
        return if (containerFile != null) {
            problem.copy(sourceFile = containerFile.absolutePath, sourceLine = 1)
        } else {
            problem
        }
    }

    /**
     * Builds the declaration names to try for an entity name. Each trimmed, non-blank form is
     * added together with its first-letter-lowercased form, and duplicates are dropped while the
     * first-seen order is kept.
     */
    private fun sourceDeclarationNameCandidates(entityName: String): List<String> {
        val variants = mutableListOf<String>()
        fun add(name: String) {
            val trimmed = name.trim()
            if (trimmed.isBlank()) return
            variants += trimmed
            val decapitalized = trimmed.replaceFirstChar { it.lowercase() }
            if (decapitalized != trimmed) variants += decapitalized
        }

        add(entityName)
        add(entityName.substringAfterLast('.'))
        // The suffixes are removed one after another in this order and are matched
        // case-sensitively. For example, "Brake design" gives "Brake", so the candidates are
        // "Brake design", "brake design", "Brake" and "brake".
        val stripped = entityName
            .removeSuffix(" design")
            .removeSuffix(" requirements")
            .removeSuffix(" tests")
            .removeSuffix(" analysis")
            .trim()
        if (stripped != entityName) {
            add(stripped)
            add(stripped.substringAfterLast('.'))
        }

        return variants.distinct()
    }

    /**
     * Load container instances from the classpath matching the given viewpoints.
     *
     * Loading is delegated to [CompiledModelLoader]; the loaded result is kept open until
     * the task action ends. Top-level entities and root containers of the checked element
     * are grouped by the viewpoint inferred from their declaring class name.
     *
     * @return aggregated containers keyed by the inferred viewpoint.
     */
    private fun loadContainersFromClasspath(
        viewpoints: List<Viewpoint>,
    ): Map<Viewpoint, List<MetamodelEntity>> {
        // With an empty classpath, nothing is loaded: compiledModel stays null and every owner map
        // stays empty.
        if (modelClasspath.isEmpty) {
            getStigReporter().lifecycle(StigLogEvent.PROGRESS, "no model classpath — skipping container loading.")
            return emptyMap()
        }

        val result = mutableMapOf<Viewpoint, MutableList<MetamodelEntity>>()
        val loadingProblems = mutableListOf<String>()
        val loader = CompiledModelLoader()
        // In full scope every module with a configured directory is loaded. Otherwise only this
        // task's project is loaded. The context modules are this project's dependencies plus
        // explicit ones, kept only if they have a directory. The callback collects every loading
        // problem instead of stopping at the first.
        val loaded = loader.load(
            CompiledModelLoader.Request(
                modelClasspath.files.toList(),
                modelOutputClasspath.files.toList(),
                projectRoot.get().asFile,
                elementDir.get().asFile,
                true,
                modelModuleDirectories.get().mapValues { File(it.value) },
                if (completeModelScope.get()) {
                    modelModuleDirectories.get().keys
                } else {
                    setOf(projectPath.get())
                },
                (modelModuleDependencies.get()[projectPath.get()].orEmpty() +
                    explicitContextModules.get())
                    .filter { it in modelModuleDirectories.get() }
                    .toSet(),
                logicalOwnerProjects.get(),
            ),
        ) { message, cause ->
            loadingProblems += "$message: ${cause?.message.orEmpty()}"
        }
        // Stored before the loading problems are checked, so runCheck's finally still closes the
        // result when this method throws.
        compiledModel = loaded
        if (loadingProblems.isNotEmpty()) {
            throw GradleException(
                "Cannot load the selected model modules:\n" + loadingProblems.joinToString("\n"),
            )
        }
        // If the loader reports no declaration owners, every element class name is attributed to
        // this task's projectPath.
        declarationModules = loaded.declarationModules.ifEmpty {
            loaded.elementClassNames.associateWith { projectPath.get() }
        }
        loadedModules = loaded.loadedModules
        entityModules = loaded.entityModules
        // The state fields are already set here, so an empty element still leaves the owner maps
        // usable.
        if (loaded.elementClassNames.isEmpty()) {
            getStigReporter().lifecycle(StigLogEvent.PROGRESS, "no compiled model classes on classpath — skipping.")
            return emptyMap()
        }

        // Keeps declarations that belong to the element and whose declaring class name implies one
        // of the given viewpoints; names matching no viewpoint are skipped.
        loaded.topLevelEntities
            .filter { it.belongsToElement }
            .forEach { declaration ->
                inferViewpoint(declaration.declaringClassName)?.let { viewpoint ->
                    if (viewpoint in viewpoints) {
                        result.getOrPut(viewpoint) { mutableListOf() }.add(declaration.entity)
                        log.info {
                            "Loaded model val: ${declaration.declaringClassName}." +
                                "${declaration.referenceName} → viewpoint=$viewpoint"
                        }
                    }
                }
            }

        loaded.rootContainers
            .filter { it.belongsToElement }
            .forEach { container ->
                inferViewpoint(container.declaringClassName)?.let { viewpoint ->
                    if (viewpoint in viewpoints) {
                        result.getOrPut(viewpoint) { mutableListOf() }.add(container.entity)
                        log.info {
                            "Loaded container: ${container.declaringClassName}" +
                                " → viewpoint=$viewpoint"
                        }
                    }
                }
            }
        return result
    }

    /**
     * Reports a HIGH problem when a non-blank configured element id, checked with CONTEXT
     * requested, matches none of the context element ids in the index.
     */
    private fun configuredElementIdProblem(
        configuredId: String,
        requestedViewpoints: List<Viewpoint>,
        index: ModelIndex,
    ): ModelProblem? {
        val configured = configuredId.trim().takeIf { it.isNotBlank() } ?: return null
        if (Viewpoint.CONTEXT !in requestedViewpoints) return null

        // Context ids come from the subject elements whose declaring package WireModel infers as
        // CONTEXT, deduplicated and sorted, so the message lists them in a stable order.
        val contextIds = index.subjectElements
            .filter {
                WireModel.inferPackageViewpoint((it as MetamodelEntity).declaringClassName) == Viewpoint.CONTEXT
            }
            .map { (it as MetamodelEntity).id }
            .distinct()
            .sorted()
        // No problem if the model declares no context ids at all. For example, configured door
        // with context ids brake and motor gives a problem listing 'brake', 'motor' and offering a
        // quick fix that prompts for element.id.
        if (contextIds.isEmpty() || contextIds.contains(configured)) return null

        return ModelProblem(
            ConfiguredElementIdMatchesContextRule,
            ProblemSeverity.HIGH,
            "Configured element.id '$configured' does not match context model element ID(s): " +
                contextIds.joinToString(", ") { "'$it'" } + ".",
            configured,
            null,
            null,
            "Set the element id configuration to one of the context element IDs listed in this problem, " +
                "or update the context model so it declares the intended element id.",
            listOf(
                PromptSetArgumentFix(
                    configured,
                    "element.id",
                    FixValueKind.STRING,
                ),
            ),
        )
    }

    /**
     * Infer the [Viewpoint] from the fully qualified class name.
     *
     * Convention: a package segment or the end of the name carries the viewpoint name:
     * - `...requirements...` → REQUIREMENTS
     * - `...analysis...`      → ANALYSIS
     * - `...design...`        → DESIGN
     * - `...context...`       → CONTEXT
     * - `...tests...`         → TESTS
     */
    private fun inferViewpoint(className: String): Viewpoint? {
        // Checks run in the listed order and the first match wins, so a.design.context.X gives
        // DESIGN. A name ending without a dot also matches: a.b.SystemDesign gives DESIGN, and a
        // .test. segment also gives TESTS.
        val lower = className.lowercase()
        return when {
            lower.contains(".requirements.") || lower.endsWith("requirements") -> Viewpoint.REQUIREMENTS
            lower.contains(".analysis.") || lower.endsWith("analysis")        -> Viewpoint.ANALYSIS
            lower.contains(".design.") || lower.endsWith("design")            -> Viewpoint.DESIGN
            lower.contains(".context.") || lower.endsWith("context")         -> Viewpoint.CONTEXT
            lower.contains(".tests.") || lower.contains(".test.") || lower.endsWith("tests") -> Viewpoint.TESTS
            else -> null
        }
    }

    /**
     * Plain-text report: a header with the counts of violations, violations without a filed issue,
     * pending reviews and unresolved assessments, then one block per problem in the order given.
     */
    private fun renderTextReport(
        problems: List<ModelProblem>,
        issueLinksByProblem: Map<ModelProblem, List<IssueReference>>,
    ): String = buildString {
        appendLine("STIG Model Check Report")
        appendLine("=".repeat(60))
        appendLine("Violations: ${problems.count { it.kind == SarifKind.FAIL }}")
        appendLine("Without filed issue: " +
            problems.count { it.kind == SarifKind.FAIL && issueLinksByProblem.getValue(it).isEmpty() })
        appendLine("Pending reviews: ${problems.count { it.kind == SarifKind.REVIEW }}")
        appendLine("Unresolved assessments: ${problems.count { it.kind == SarifKind.OPEN }}")
        appendLine()
        // The location shows file:line when both are known, the file alone when only it is known,
        // and nothing otherwise.
        problems.forEach { problem ->
            val location = when {
                problem.sourceFile != null && problem.sourceLine != null ->
                    "${problem.sourceFile}:${problem.sourceLine}: "
                problem.sourceFile != null -> "${problem.sourceFile}: "
                else -> ""
            }
            appendLine("${location}[${problem.kind.sarifValue}, ${problem.severity}] ${problem.rule.id}: ${problem.message}")
            if (problem.entityName != null) {
                appendLine("  Entity: ${problem.entityName}")
            }
            appendLine("  Suggested fix: ${problem.effectiveRemediation}")
            if (problem.quickFixes.isNotEmpty()) {
                appendLine("  Quick fixes: ${problem.quickFixes.joinToString { it.title }}")
            }
        }
    }

    /**
     * Trims and uppercases before the lookup, so " Design " parses to DESIGN. An unknown value
     * becomes a GradleException that names the option or property it came from and lists the valid
     * names.
     */
    private fun parseViewpointOrFail(rawViewpoint: String, source: String): Viewpoint {
        return try {
            Viewpoint.valueOf(rawViewpoint.trim().uppercase())
        } catch (ex: IllegalArgumentException) {
            throw GradleException(
                "Unknown viewpoint '$rawViewpoint' in $source. Expected one of: " +
                    Viewpoint.entries.joinToString { it.name.lowercase() },
                ex,
            )
        }
    }

    /**
     * The directory is resolved lazily through a provider; project.file takes relative paths from
     * the project directory.
     */
    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })

    private fun isElementScopedProblem(
        module: ModelCheckModule,
        entityById: Map<String, MetamodelEntity?>,
        modelIndex: ModelIndex,
        problem: ModelProblem,
    ): Boolean {
        // When the owner id has a logical owner project, that project alone decides, through an
        // early return. Otherwise the entity is resolved by entityName, then ownerElementId, and
        // an unresolved problem is kept. For example, owner brake mapped to :models:brake is
        // external while checking :models:door. An entity with no module falls back to whether the
        // index counts it as a subject.
        val entity = problem.ownerElementId?.let { ownerId -> logicalOwnerProjects.get()[ownerId] }
            ?.let { return it == module.path }
            ?: entityById[problem.entityName] ?: entityById[problem.ownerElementId] ?: return true
        return entityModules[entity]?.let { it == module.path } ?: modelIndex.isSubject(entity)
    }
}
