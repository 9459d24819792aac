/*
 * Turns a resolved component-interface-points JSON file into PhASAR taint configuration files and
 * a run-plan JSON array, each plan entry holding the full `phasar-cli` argument list for one
 * config. `run` checks the preconditions, reads the points, normalises the entry-point names and
 * then has `generateConfigsFromInterfacePoints` write one config per sink. Configs for
 * data/control flow are written always; configs for cascading failures keep only the sources whose
 * ASIL is lower than the sink's. Each config gets a `.endpoints.json` sidecar with the ASIL
 * levels, and its `ConfigSummary` is stored in a map keyed by absolute path, which the merge
 * configs and `buildRunPlan` read afterwards. The merge steps must therefore run after the
 * per-sink loops. After the plan is written, postconditions check it again, including checking
 * every symbol against `module.ll`. If `failCodeAnalysisAt` is blank, errors marked as continuable
 * end in an empty run plan instead of a failed build.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.StigCodeAnalysisContinuableException
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import ai.melrora.stig.gradle.support.uniqueStem

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * The task's outputs may come from the Gradle build cache when all declared inputs match. File
 * inputs are compared by content and relative path, so moving the project directory does not
 * invalidate cached results.
 */
@CacheableTask
abstract class StigGeneratePhasarRunPlanTask : DefaultTask() {
    companion object {
        /**
         * Suffix of the ASIL sidecar written next to each config, for example `foo.json` gets
         * `foo.endpoints.json`. `endpointMetadataFileForConfig` builds the name and
         * `validateGeneratedConfigOutputs` requires that the file exists.
         */
        private const val endpointMetadataSuffix = ".endpoints.json"
    }

    /** Root dir for all per-kind/depth output configs. The hierarchy below is defined by
     * [StigAnalysisPaths.phasarConfigRelPath]:
     * ```
     * <analysis_type>/<depth>/<sub_category>/<stem>.json
     * ```
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Receives a JSON array of `PhasarRunPlanEntry`. The array is empty when both analyses are
     * disabled, or when a continuable failure is swallowed.
     */
    @get:OutputFile
    abstract val runPlanFile: RegularFileProperty

    /** Root for each run-plan entry's `outDir`. */
    @get:Internal
    abstract val runPlanOutRoot: DirectoryProperty

    @get:Input
    val runPlanOutRootPath: String
        get() = runPlanOutRoot.get().asFile.absolutePath

    /** AUTO or INLINE — selects which classes of declared points get a config emitted. */
    @get:Input
    abstract val interfacePointMode: Property<InterfacePointMode>

    /** GROUP / LEAF / BOTH — selects group-level and/or leaf-level configs. */
    @get:Input
    abstract val analysisDepth: Property<AnalysisDepth>

    /**
     * When both this and `cascadingFailuresAnalysis` are false, `run` writes an empty plan at once
     * and skips every check. Otherwise this flag gates every `data_and_control_flow_analysis`
     * config, including both data-flow merges.
     */
    @get:Input
    abstract val dataAndControlFlowAnalysis: Property<Boolean>

    /**
     * Gates every `cascading_failure_analysis` config. Even when it is true, a sink whose ASIL
     * can't be ranked, or which has no lower-ranked source, gets no cascading config.
     */
    @get:Input
    abstract val cascadingFailuresAnalysis: Property<Boolean>

    /** Emit a control-flow config merging the sources and sinks of every generated
     * data-flow config. */
    @get:Input
    abstract val generateControlFlowAllSinks: Property<Boolean>

    /** Emit an AllConfiguredSinks data-flow / control-flow merge config when LEAF is
     * requested. Default true. */
    @get:Input
    abstract val dataAndControlFlowAllSinksMergeInLeafMode: Property<Boolean>

    /** Emit an AllConfiguredSinks lower-ASIL cascading-failure merge config when LEAF is
     * requested. Default true. */
    @get:Input
    abstract val cascadingFailuresAllSinksMergeInLeafMode: Property<Boolean>

    /** When blank, continuable code-analysis failures are logged as warnings and an empty run plan is written. */
    @get:Input
    abstract val failCodeAnalysisAt: Property<String>

    /**
     * Becomes the first element of every run-plan `args` list, as written (not trimmed).
     */
    @get:Input
    abstract val phasarCli: Property<String>

    /**
     * Trimmed and passed as the value following `-D` in each run's arguments.
     */
    @get:Input
    abstract val dataFlowAnalysis: Property<String>

    /**
     * Trimmed and passed as the value following `-C` in each run's arguments.
     */
    @get:Input
    abstract val callGraphAnalysis: Property<String>

    /**
     * Trimmed and passed as `--alias-analysis=<value>`.
     */
    @get:Input
    abstract val aliasAnalysis: Property<String>

    /**
     * True gives `--auto-globals`; false gives the explicit `--auto-globals=false`.
     */
    @get:Input
    abstract val autoGlobals: Property<Boolean>

    /**
     * Each of the three report flags below adds one CLI switch. They are added in the fixed order
     * graphical, text, raw, after `--analysis-config`.
     */
    @get:Input
    abstract val emitTextReport: Property<Boolean>

    @get:Input
    abstract val emitRawResults: Property<Boolean>

    @get:Input
    abstract val emitGraphicalReport: Property<Boolean>

    /** Sanitizer symbol names — typical AUTOSAR `SchM_Enter_*` / `SchM_Exit_*` helpers.
     * Written into every config under `functions[*].ret = "sanitizer"`. Default empty. */
    @get:Input
    abstract val sanitizerSymbols: ListProperty<String>

    /**
     * Defaults used when the build script sets nothing. Because `failCodeAnalysisAt` defaults to
     * the non-blank "CRITICAL", continuable code-analysis errors fail the build unless it is
     * explicitly set blank.
     */
    init {
        interfacePointMode.convention(InterfacePointMode.AUTO)
        analysisDepth.convention(AnalysisDepth.BOTH)
        dataAndControlFlowAnalysis.convention(true)
        cascadingFailuresAnalysis.convention(false)
        generateControlFlowAllSinks.convention(true)
        dataAndControlFlowAllSinksMergeInLeafMode.convention(true)
        cascadingFailuresAllSinksMergeInLeafMode.convention(true)
        failCodeAnalysisAt.convention("CRITICAL")
        phasarCli.convention("phasar-cli")
        dataFlowAnalysis.convention("ide-xtaint")
        callGraphAnalysis.convention("otf")
        aliasAnalysis.convention("union-find")
        autoGlobals.convention(false)
        emitTextReport.convention(true)
        emitRawResults.convention(true)
        emitGraphicalReport.convention(true)
        sanitizerSymbols.convention(emptyList())
    }

    /** Domain-agnostic path composer — caller passes the analysis/depth/sub_category
     * values. The layout itself lives in [StigAnalysisPaths]. */
    private fun cfgFile(
        cfgDir: File,
        analysisType: String,
        depth: AnalysisDepth,
        subCategory: String,
        stem: String,
    ): File {
        // The relative layout comes from `StigAnalysisPaths`. `classifyConfig` later parses paths
        // back and accepts only four segments with a `per_group` or `per_leaf` depth, so the two
        // must stay in step.
        val rel = StigAnalysisPaths.phasarConfigRelPath(
            analysisType = analysisType,
            depth = depth,
            subCategory = subCategory,
            stem = stem,
        )
        val file = cfgDir.resolve(rel)
        // Creates the parent directories up front, because the Jackson writers and the sidecar
        // write expect the directory to exist.
        file.parentFile.mkdirs()
        return file
    }

    /**
     * Relative path sensitivity means only the file's content and its path relative to the project
     * affect cache keys.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    /**
     * Only its absolute path is used, inside each run's `--module=` argument. Its content is never
     * read here, but it is still fingerprinted as an input.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBc: RegularFileProperty

    /**
     * Read only in the postcondition that checks every entry point and source/sink name against
     * the symbols this module declares or defines.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    /**
     * Single transformation: the resolved component-interface-points file →
     *   (PhASAR config JSON files  +  PhASAR run-plan JSON).
     *
     * Hard-fails when prerequisites are not met.
     */
    @TaskAction
    fun run() {
        logger.lifecycle("stigGenerateAnalysisRunPlan: start")
        // Nanosecond start time. Both exit paths divide by 1_000_000 for milliseconds and then by
        // 1000.0 for the logged seconds.
        val startedAt = System.nanoTime()

        // Short-circuit when no analysis is enabled. It runs before `validatePreconditions`, so
        // the input files are not required in this case.
        if (!dataAndControlFlowAnalysis.get() && !cascadingFailuresAnalysis.get()) {
            val mapper = jacksonObjectMapper()
            // Even when skipped, the task writes its declared run-plan output as `[]`, so
            // downstream consumers always find a file.
            val runPlanFile = runPlanFile.get().asFile.also { it.parentFile.mkdirs() }
            mapper.writerWithDefaultPrettyPrinter().writeValue(runPlanFile, emptyList<PhasarRunPlanEntry>())
            val cfgDir = outputDir.get().asFile.also { it.mkdirs() }
            logger.lifecycle("stigGenerateAnalysisRunPlan: PhASAR analysis disabled; wrote empty run plan")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigGenerateAnalysisRunPlan: done ({} s)", elapsedMs / 1000.0)
            return
        }

        // This call sits outside the `try`, so `require` failures (`IllegalArgumentException`)
        // always fail the build, whatever `failCodeAnalysisAt` is set to.
        validatePreconditions()

        // `NON_NULL` keeps null `ret`, `params`, `config` and similar fields out of every emitted
        // config, sidecar and run-plan JSON.
        val mapper = jacksonObjectMapper().setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
        val cfgDir = outputDir.get().asFile
        cfgDir.mkdirs()
        // Drop everything a previous run emitted so the output tree matches the current input.
        cleanupGeneratedConfigFiles(cfgDir)
        // The parent directory is created before the `try`, so the fallback empty-plan write in
        // `catch` can also succeed.
        val runPlanFile = runPlanFile.get().asFile
        runPlanFile.parentFile.mkdirs()
        // A blank value (empty or whitespace) is the only way to turn continuable errors into
        // warnings.
        val continueOnErrors = failCodeAnalysisAt.get().isBlank()

        // The order matters: the configs must exist, and their summaries must be stored, before
        // `buildRunPlan` looks them up. The plan file must be written before
        // `validatePostconditions` re-reads it.
        try {
            val pointsFile = readComponentInterfacePoints()
            val entryPoints = resolveEntryPointsFromInterfacePoints(pointsFile)
            val generated = generateConfigsFromInterfacePoints(pointsFile, cfgDir, mapper)
            val runPlan = buildRunPlan(generated, entryPoints)
            mapper.writerWithDefaultPrettyPrinter().writeValue(runPlanFile, runPlan)
            validatePostconditions(generated, runPlan, runPlanFile, entryPoints)

            // Logs the number of config files, which includes merge configs, and the number of
            // runs. The two are normally equal, because every config becomes exactly one run.
            logger.lifecycle(
                "stigGenerateAnalysisRunPlan: wrote {} config(s), {} run(s)",
                generated.allConfigs.size + generated.lowerConfigs.size,
                runPlan.size,
            )
        } catch (error: Exception) {
            // Rethrows unless both conditions hold: continuation is enabled, and some exception in
            // the cause chain is a `StigCodeAnalysisContinuableException`. `check` failures,
            // `IllegalStateException` and Jackson parse errors therefore always escape.
            if (!continueOnErrors || !error.isContinuableCodeAnalysisError()) {
                throw error
            }
            // Falls back to the exception's simple class name when it has no message, so the
            // warning is never empty.
            val detail = error.message ?: error.javaClass.simpleName
            logger.warn(
                "Code-analysis check failed: {}. Continuing because failCodeAnalysisAt is not set.",
                detail,
            )
            // Wipes any configs half-written before the failure, so the output tree stays
            // consistent with the empty plan written next.
            cleanupGeneratedConfigFiles(cfgDir)
            mapper.writerWithDefaultPrettyPrinter().writeValue(runPlanFile, emptyList<PhasarRunPlanEntry>())
            logger.lifecycle("stigGenerateAnalysisRunPlan: wrote empty run plan (failCodeAnalysisAt not set)")
        }

        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigGenerateAnalysisRunPlan: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Walks the exception and all of its causes. An `IOException` that wraps a continuable
     * exception two levels deep still counts as continuable.
     */
    private fun Throwable.isContinuableCodeAnalysisError(): Boolean =
        generateSequence(this) { it.cause }.any { it is StigCodeAnalysisContinuableException }

    /**
     * These run in this order, so a bad mode is reported before any missing file.
     */
    private fun validatePreconditions() {
        validateModePreconditions()
        validateInputFilesPreconditions()
        validateAnalysisEnablementPreconditions()
    }

    private fun validateModePreconditions() {
        val mode = interfacePointMode.get()
        // Rejects any `InterfacePointMode` value other than AUTO or INLINE with an
        // `IllegalArgumentException`.
        require(mode == InterfacePointMode.AUTO || mode == InterfacePointMode.INLINE) {
            "stigGenerateAnalysisRunPlan precondition failed: interfacePointMode must be AUTO or INLINE (got $mode)"
        }
    }

    /**
     * For each of the three inputs in turn (points JSON, bitcode, textual IR), the property must
     * be set, must name a regular file, and must be non-empty. Each failure names the absolute
     * path.
     */
    private fun validateInputFilesPreconditions() {
        val pointsFile = interfacePointsFile.orNull?.asFile
        require(pointsFile != null) {
            "stigGenerateAnalysisRunPlan precondition failed: interfacePointsFile must be configured"
        }
        require(pointsFile.exists() && pointsFile.isFile) {
            "stigGenerateAnalysisRunPlan precondition failed: interfacePointsFile does not point to an existing file: ${pointsFile.absolutePath}"
        }
        require(pointsFile.length() > 0L) {
            "stigGenerateAnalysisRunPlan precondition failed: interfacePointsFile is empty: ${pointsFile.absolutePath}"
        }

        val moduleBcFile = moduleBc.orNull?.asFile
        require(moduleBcFile != null) {
            "stigGenerateAnalysisRunPlan precondition failed: moduleBc must be configured"
        }
        require(moduleBcFile.exists() && moduleBcFile.isFile) {
            "stigGenerateAnalysisRunPlan precondition failed: moduleBc does not point to an existing file: ${moduleBcFile.absolutePath}"
        }
        require(moduleBcFile.length() > 0L) {
            "stigGenerateAnalysisRunPlan precondition failed: moduleBc is empty: ${moduleBcFile.absolutePath}"
        }

        val moduleLlFile = moduleLl.orNull?.asFile
        require(moduleLlFile != null) {
            "stigGenerateAnalysisRunPlan precondition failed: moduleLl must be configured"
        }
        require(moduleLlFile.exists() && moduleLlFile.isFile) {
            "stigGenerateAnalysisRunPlan precondition failed: moduleLl does not point to an existing file: ${moduleLlFile.absolutePath}"
        }
        require(moduleLlFile.length() > 0L) {
            "stigGenerateAnalysisRunPlan precondition failed: moduleLl is empty: ${moduleLlFile.absolutePath}"
        }
    }

    private fun validateAnalysisEnablementPreconditions() {
        // Guards the same rule that `run` already short-circuits on, so the method is also correct
        // when called on its own.
        require(
            dataAndControlFlowAnalysis.get() || cascadingFailuresAnalysis.get(),
        ) {
            "stigGenerateAnalysisRunPlan precondition failed: at least one analysis must be enabled " +
                "(dataAndControlFlowAnalysis or cascadingFailuresAnalysis)"
        }
    }

    /**
     * Checks, in order: the config files and sidecars on disk, the in-memory run entries, the
     * written plan file, the symbol names against `module.ll`, and finally the LEAF-mode merge
     * rule.
     */
    private fun validatePostconditions(
        generated: GeneratedConfigs,
        runPlan: List<PhasarRunPlanEntry>,
        runPlanFile: File,
        resolvedEntryPoints: List<String>,
    ) {
        validateGeneratedConfigOutputs(generated.allConfigs + generated.lowerConfigs)
        validateRunPlanContent(runPlan)
        validateRunPlanOutputFile(runPlanFile, runPlan)
        validateRunPlanSymbolsAgainstModuleLl(moduleLl.get().asFile, resolvedEntryPoints, runPlan)
        // Merge configs sit in both lists (data-flow merges in `allConfigs`, the cascading merge
        // in `lowerConfigs`), so both lists are scanned.
        validateNoAllSinksConfigsInLeafMode(generated.allConfigs + generated.lowerConfigs)
    }

    /**
     * When `analysisDepth = LEAF`, the AllConfiguredSinks merge configs are
     * ONLY allowed for the analysis kinds whose per-kind `showAllSinksMergeInLeafMode`
     * toggle is true. One produced for a kind whose toggle is false fails the task.
     */
    private fun validateNoAllSinksConfigsInLeafMode(configFiles: List<File>) {
        val depthMode = analysisDepth.get()
        // The rule applies only to depth LEAF. With GROUP or BOTH, merge configs are always
        // allowed.
        if (depthMode != AnalysisDepth.LEAF) return
        val dcfAllowed = dataAndControlFlowAllSinksMergeInLeafMode.get()
        val casAllowed = cascadingFailuresAllSinksMergeInLeafMode.get()
        // If both toggles allow merges, there is nothing to check.
        if (dcfAllowed && casAllowed) return

        val cfgDir = outputDir.get().asFile
        val offenders = configFiles.filter { file ->
            val c = classifyConfig(cfgDir, file)
            // Both merge sub-categories count as AllConfiguredSinks configs: `all_sinks` and the
            // control-flow merge `control_flow`. Per-sink configs use `data_flow` and never match.
            val isAllSinksMerge = c.subCategory == "all_sinks" ||
                c.subCategory == "control_flow"
            if (!isAllSinksMerge) return@filter false
            // A merge config of an unknown analysis type is always counted as an offender,
            // whatever the toggles say.
            when (c.analysisType) {
                "data_and_control_flow_analysis" -> !dcfAllowed
                "cascading_failure_analysis" -> !casAllowed
                else -> true
            }
        }
        if (offenders.isNotEmpty()) {
            // Continuable, so with a blank `failCodeAnalysisAt` this is only a warning and an
            // empty plan.
            throw StigCodeAnalysisContinuableException(
                "stigGenerateAnalysisRunPlan postcondition failed: LEAF-only depth produced " +
                    "${offenders.size} AllConfiguredSinks merge config(s) for an analysis kind whose " +
                    "`showAllSinksMergeInLeafMode` toggle is false: " +
                    offenders.joinToString(", ") { it.name },
            )
        }
    }

    private fun validateGeneratedConfigOutputs(configFiles: List<File>) {
        // No config at all happens, for example, when sources and sinks exist only in different
        // kinds (topic sources with inline sinks only). This is continuable and not a hard
        // failure.
        if (configFiles.isEmpty()) {
            throw StigCodeAnalysisContinuableException("stigGenerateAnalysisRunPlan: no config files were generated")
        }
        configFiles.forEach { configFile ->
            check(configFile.exists() && configFile.isFile) {
                "stigGenerateAnalysisRunPlan postcondition failed: generated config file is missing: ${configFile.absolutePath}"
            }
            // Each config must also be non-empty; a zero-length file means the Jackson write did
            // not complete.
            check(configFile.length() > 0L) {
                "stigGenerateAnalysisRunPlan postcondition failed: generated config file is empty: ${configFile.absolutePath}"
            }
            // Each config's sidecar is verified as well, because `writeEndpointMetadata` runs
            // before the config write and could fail on its own.
            val endpointMetadataFile = endpointMetadataFileForConfig(configFile)
            check(endpointMetadataFile.exists() && endpointMetadataFile.isFile) {
                "stigGenerateAnalysisRunPlan postcondition failed: endpoint metadata file is missing: ${endpointMetadataFile.absolutePath}"
            }
            check(endpointMetadataFile.length() > 0L) {
                "stigGenerateAnalysisRunPlan postcondition failed: endpoint metadata file is empty: ${endpointMetadataFile.absolutePath}"
            }
        }
    }

    private fun validateRunPlanContent(runPlan: List<PhasarRunPlanEntry>) {
        // An empty plan is treated as a continuable code-analysis problem, like an empty config
        // list.
        if (runPlan.isEmpty()) {
            throw StigCodeAnalysisContinuableException("stigGenerateAnalysisRunPlan: run plan is empty")
        }
        // Every run needs entry points, a non-blank config path, and at least one source and one
        // sink. A null list counts as empty.
        runPlan.forEach { run ->
            check(run.entryPoints.isNotEmpty()) {
                "stigGenerateAnalysisRunPlan postcondition failed: run '${run.view}' has no entry points"
            }
            check(!run.config.isNullOrBlank()) {
                "stigGenerateAnalysisRunPlan postcondition failed: run '${run.view}' has no config path"
            }
            check((run.sources ?: emptyList()).isNotEmpty()) {
                "stigGenerateAnalysisRunPlan postcondition failed: run '${run.view}' has no sources"
            }
            check((run.sinks ?: emptyList()).isNotEmpty()) {
                "stigGenerateAnalysisRunPlan postcondition failed: run '${run.view}' has no sinks"
            }
        }
    }

    private fun validateRunPlanOutputFile(runPlanFile: File, runPlan: List<PhasarRunPlanEntry>) {
        check(runPlanFile.exists() && runPlanFile.isFile) {
            "stigGenerateAnalysisRunPlan postcondition failed: run-plan file is missing: ${runPlanFile.absolutePath}"
        }
        check(runPlanFile.length() > 0L) {
            "stigGenerateAnalysisRunPlan postcondition failed: run-plan file is empty: ${runPlanFile.absolutePath}"
        }

        // Re-parses the file just written and compares its element count with the in-memory plan.
        // This catches a truncated or non-array write.
        val root = jacksonObjectMapper().readTree(runPlanFile)
        check(root.isArray) {
            "stigGenerateAnalysisRunPlan postcondition failed: run-plan file is not a JSON array: ${runPlanFile.absolutePath}"
        }
        check(root.size() == runPlan.size) {
            "stigGenerateAnalysisRunPlan postcondition failed: run-plan file count mismatch " +
                "(expected=${runPlan.size}, actual=${root.size()}): ${runPlanFile.absolutePath}"
        }
    }

    private fun validateRunPlanSymbolsAgainstModuleLl(
        moduleLlFile: File,
        resolvedEntryPoints: List<String>,
        runPlan: List<PhasarRunPlanEntry>,
    ) {
        // The set of symbol names that `module.ll` declares or defines. Both entry points and
        // endpoint names are checked against it.
        val available = loadLlDeclaredOrDefinedSymbols(moduleLlFile)

        // The entry points must all be present; any missing name is reported as a continuable
        // failure listing the names.
        val missingEntryPoints = resolvedEntryPoints.filterNot(available::contains)
        if (missingEntryPoints.isNotEmpty()) {
            throw StigCodeAnalysisContinuableException(
                "stigGenerateAnalysisRunPlan postcondition failed: ${missingEntryPoints.size} entry point symbol(s) not found in module.ll: ${missingEntryPoints.joinToString(", ")}",
            )
        }

        // Keeps each missing source/sink name once, in the order first seen. The message sorts
        // them alphabetically.
        val missingEndpoints = LinkedHashSet<String>()
        runPlan.forEach { run ->
            (run.sources ?: emptyList()).forEach { entry ->
                val name = entry.name.trim()
                // Names are trimmed and blank ones skipped, so an empty endpoint name never counts
                // as missing.
                if (name.isNotBlank() && name !in available) missingEndpoints.add(name)
            }
            (run.sinks ?: emptyList()).forEach { entry ->
                val name = entry.name.trim()
                if (name.isNotBlank() && name !in available) missingEndpoints.add(name)
            }
        }
        if (missingEndpoints.isNotEmpty()) {
            throw StigCodeAnalysisContinuableException(
                "stigGenerateAnalysisRunPlan postcondition failed: ${missingEndpoints.size} source/sink symbol(s) not found in module.ll: ${
                    missingEndpoints.sorted().joinToString(", ")
                }",
            )
        }
    }

    private fun readComponentInterfacePoints(): StigComponentInterfacePointsFile {
        // A plain mapper for reading. A malformed or mismatched JSON file makes Jackson throw, and
        // that error is not continuable.
        val mapper = jacksonObjectMapper()
        val file = interfacePointsFile.get().asFile
        val model = mapper.readValue<StigComponentInterfacePointsFile>(file)
        // An empty `points` or `entryPoints` list is continuable, because it reflects the analysed
        // code rather than the build setup.
        if (model.points.isEmpty()) {
            throw StigCodeAnalysisContinuableException(
                "stigGenerateAnalysisRunPlan: interfacePointsFile contains no interface points: ${file.absolutePath}",
            )
        }
        if (model.entryPoints.isEmpty()) {
            throw StigCodeAnalysisContinuableException(
                "stigGenerateAnalysisRunPlan: interfacePointsFile contains no entry points: ${file.absolutePath}",
            )
        }
        return model
    }

    /**
     * Resolves taint-config entry points (= PhASAR `--entry-points` values) from
     * the normalized `entryPoints[].name` of the resolved component interface points.
     *
     * `demangledName` is only used for logging.
     */
    private fun resolveEntryPointsFromInterfacePoints(pointsFile: StigComponentInterfacePointsFile): List<String> {
        // Names go through `normalizeLlSymbol`. Blanks are dropped afterwards, so an entry that
        // normalises to blank is ignored instead of failing.
        val trimmedNames = pointsFile.entryPoints
            .map { it.name.normalizeLlSymbol() }
            .filter { it.isNotBlank() }
        // `distinct` keeps the first occurrence of each name, so the order of `--entry-points`
        // follows the input file.
        val resolved = trimmedNames.distinct()
        if (resolved.isEmpty()) {
            throw StigCodeAnalysisContinuableException(
                "stigGenerateAnalysisRunPlan: no entry points found in interfacePointsFile",
            )
        }
        // Demangled names, trimmed and non-blank, are preferred for the log line. If none are
        // present, the resolved symbol names are logged instead.
        val demangledNames = pointsFile.entryPoints.mapNotNull { it.demangledName?.trim()?.takeIf(String::isNotBlank) }
        val logNames = if (demangledNames.isNotEmpty()) demangledNames else resolved
        logger.lifecycle(
            "stigGenerateAnalysisRunPlan: resolved {} entry point(s) from interfacePointsFile by name={}",
            resolved.size,
            logNames.joinToString(", "),
        )
        return resolved
    }

    /**
     * Emits the PhASAR taint configs selected by `interfacePointMode`, `analysisDepth`,
     * `dataAndControlFlowAnalysis` and `cascadingFailuresAnalysis`.
     *
     * Group-level (topic / inline) configs are emitted for depth GROUP or BOTH, leaf-level
     * (field) configs for depth LEAF or BOTH in AUTO mode. Each sink gets its own config;
     * cascading-failure configs only keep sources with a lower ASIL than the sink.
     * AllConfiguredSinks merge configs are appended at the end.
     */
    private fun generateConfigsFromInterfacePoints(
        pointsFile: StigComponentInterfacePointsFile,
        cfgDir: File,
        mapper: ObjectMapper,
    ): GeneratedConfigs {
        val pointRows = pointsFile.points
        // Mode and depth together decide which config levels are written. For example, INLINE with
        // depth BOTH writes group-level configs only, because field configs require AUTO.
        val mode = interfacePointMode.get()
        val depth = analysisDepth.get()

        // Group-level (topic / inline) configs need depth GROUP or BOTH; leaf-level (field)
        // configs need depth LEAF or BOTH and AUTO mode.
        val wantGroup = depth == AnalysisDepth.GROUP || depth == AnalysisDepth.BOTH
        val wantLeaf = depth == AnalysisDepth.LEAF || depth == AnalysisDepth.BOTH
        val includeTopics = mode == InterfacePointMode.AUTO || mode == InterfacePointMode.INLINE
        val includeTopicConfigs = includeTopics && wantGroup
        // Field (leaf) configs require AUTO mode. INLINE never produces them, whatever the depth.
        val includeFields = mode == InterfacePointMode.AUTO && wantLeaf

        val rows = pointRows
        // Topic sources are deduplicated by the full `endpointKey`. The same function with
        // different params or ASIL therefore stays as two sources.
        val topicSources = rows
            .filter { it.direction == StigComponentInterfacePointDirection.SOURCE }
            .filter { it.mode == StigComponentInterfacePointMode.TOPIC }
            .map { it.toEndpoint() }
            .distinctBy { endpointKey(it) }
        // Sinks are kept as distinct topic+endpoint pairs, and blank topics are dropped. One
        // endpoint listed under two topics gives two separate sink configs.
        val topicSinks = rows
            .filter { it.direction == StigComponentInterfacePointDirection.SINK }
            .filter { it.mode == StigComponentInterfacePointMode.TOPIC }
            .map { TopicSink(topic = it.topic.trim(), endpoint = it.toEndpoint()) }
            .filter { it.topic.isNotBlank() }
            .distinctBy { it.topic to endpointKey(it.endpoint) }
        val inlineSources = rows
            .filter { it.direction == StigComponentInterfacePointDirection.SOURCE }
            .filter { it.mode == StigComponentInterfacePointMode.INLINE }
            .map { it.toEndpoint() }
            .distinctBy { endpointKey(it) }
        // The raw interface point is kept here, rather than an endpoint, because the inline loop
        // needs `demangledName` to build the file stem.
        val inlineSinkPoints = rows
            .filter { it.direction == StigComponentInterfacePointDirection.SINK }
            .filter { it.mode == StigComponentInterfacePointMode.INLINE }
            .distinctBy { endpointKey(it.toEndpoint()) }

        // Field points with a blank topic or field are dropped. Sources are not deduplicated yet;
        // the field loop applies `distinctBy(::endpointKey)` at each use.
        val fieldSources = rows
            .filter { it.direction == StigComponentInterfacePointDirection.SOURCE }
            .filter { it.mode == StigComponentInterfacePointMode.FIELD }
            .map { FieldPoint(topic = it.topic.trim(), field = it.field?.trim().orEmpty(), endpoint = it.toEndpoint()) }
            .filter { it.topic.isNotBlank() && it.field.isNotBlank() }
        val fieldSinks = rows
            .filter { it.direction == StigComponentInterfacePointDirection.SINK }
            .filter { it.mode == StigComponentInterfacePointMode.FIELD }
            .map { FieldPoint(topic = it.topic.trim(), field = it.field?.trim().orEmpty(), endpoint = it.toEndpoint()) }
            .filter { it.topic.isNotBlank() && it.field.isNotBlank() }

        if (includeTopicConfigs) {
            // The group-level check covers topic and inline together: any source of either kind
            // plus any sink of either kind passes. Configs are only written for matching kinds,
            // though, so topic-only sources with inline-only sinks pass here and yield no group
            // configs.
            if ((topicSources.isEmpty() && inlineSources.isEmpty())) {
                throw StigCodeAnalysisContinuableException(
                    "stigGenerateAnalysisRunPlan: interfacePoints.mode=$mode + depth=$depth requested " +
                        "group-level (topic / inline) sources, but interfacePointsFile contains none. " +
                        "Either set the per-analysis-kind `mode = AnalysisDepth.LEAF` in " +
                        "dataAndControlFlowAnalysis / cascadingFailuresAnalysis (to skip group-level discovery) or add SourceGroup / inline source declarations.",
                )
            }
            if ((topicSinks.isEmpty() && inlineSinkPoints.isEmpty())) {
                throw StigCodeAnalysisContinuableException(
                    "stigGenerateAnalysisRunPlan: interfacePoints.mode=$mode + depth=$depth requested " +
                        "group-level (topic / inline) sinks, but interfacePointsFile contains none. " +
                        "Either set the per-analysis-kind `mode = AnalysisDepth.LEAF` in " +
                        "dataAndControlFlowAnalysis / cascadingFailuresAnalysis (to skip group-level discovery) or add SinkGroup / inline sink declarations.",
                )
            }
        }
        if (includeFields) {
            // For leaf level, both field sources and field sinks must be present. Either list
            // being empty is continuable.
            if (fieldSources.isEmpty()) {
                throw StigCodeAnalysisContinuableException(
                    "stigGenerateAnalysisRunPlan: interfacePoints.mode=$mode + depth=$depth requested " +
                        "leaf-level (field) sources, but interfacePointsFile contains none. " +
                        "Either set the per-analysis-kind `mode = AnalysisDepth.GROUP` in " +
                        "dataAndControlFlowAnalysis / cascadingFailuresAnalysis (to skip leaf-level discovery) or add SourceLeaf declarations.",
                )
            }
            if (fieldSinks.isEmpty()) {
                throw StigCodeAnalysisContinuableException(
                    "stigGenerateAnalysisRunPlan: interfacePoints.mode=$mode + depth=$depth requested " +
                        "leaf-level (field) sinks, but interfacePointsFile contains none. " +
                        "Either set the per-analysis-kind `mode = AnalysisDepth.GROUP` in " +
                        "dataAndControlFlowAnalysis / cascadingFailuresAnalysis (to skip leaf-level discovery) or add SinkLeaf declarations.",
                )
            }
        }

        // Data/control-flow configs go to allConfigs, cascading-failure (lower-ASIL)
        // configs to lowerConfigs.
        val allConfigs = mutableListOf<File>()
        // This list receives only the cascading-failure configs and, later, their merge.
        val lowerConfigs = mutableListOf<File>()
        // Keyed by each config's absolute path. The merge steps and `buildRunPlan` look summaries
        // up by `cfg.absolutePath`, so the keys must use the same `File` resolution.
        val summaries = mutableMapOf<String, ConfigSummary>()

        // The same set is handed to every `uniqueStem` call in the topic, inline and field loops.
        // Within one sink, the data-flow config and the cascading config reuse one stem under
        // different analysis-type directories.
        val usedStems = mutableSetOf<String>()
        if (includeTopicConfigs && topicSources.isNotEmpty() && topicSinks.isNotEmpty()) {
            // One iteration per topic sink. Every config for that sink uses all topic sources,
            // filtered for the cascading variant.
            topicSinks.forEachIndexed { index, sink ->
                val stem = uniqueStem(sanitizeFileStem(sink.topic, "topicSink${index + 1}"), usedStems)
                if (dataAndControlFlowAnalysis.get()) {
                    val allCfg = cfgFile(cfgDir, "data_and_control_flow_analysis", AnalysisDepth.GROUP, "data_flow", stem)
                    val allConfig = buildTaintConfig(
                        name = "topic-data-flow-$stem",
                        sources = topicSources,
                        sink = sink.endpoint,
                    )
                    // The sidecar is written before the config itself. Both writes must succeed
                    // for `validateGeneratedConfigOutputs` to pass.
                    writeEndpointMetadata(mapper, allCfg, topicSources, listOf(sink.endpoint))
                    mapper.writerWithDefaultPrettyPrinter().writeValue(allCfg, allConfig)
                    allConfigs.add(allCfg)
                    // The summary records this config's sources and sinks with their ASIL levels.
                    // The merge configs and the run-plan entry are built from it, not by
                    // re-reading the file.
                    summaries[allCfg.absolutePath] = summarizeConfig(
                        config = allConfig,
                        sourceAsilByName = topicSources.endpointAsilByName(),
                        sinkAsilByName = listOf(sink.endpoint).endpointAsilByName(),
                    )
                }

                // Example: a sink at ASIL_C has rank 3. Sources QM (0), B (2), D (4) and an
                // unrecognised ASIL (null) reduce to QM and B. If the sink's own rank is null, no
                // cascading config is written.
                val sinkRank = asilRank(sink.endpoint.asil)
                if (sinkRank != null && cascadingFailuresAnalysis.get()) {
                    val lowerSources = topicSources.filter { src ->
                        val rank = asilRank(src.asil)
                        rank != null && rank < sinkRank
                    }
                    // A sink with no lower-ranked source gets no cascading config, and so no run.
                    if (lowerSources.isNotEmpty()) {
                        val lowerCfg = cfgFile(cfgDir, "cascading_failure_analysis", AnalysisDepth.GROUP, "data_flow", stem)
                        val lowerConfig = buildTaintConfig(
                            name = "topic-lower-asil-$stem",
                            sources = lowerSources,
                            sink = sink.endpoint,
                        )
                        writeEndpointMetadata(mapper, lowerCfg, lowerSources, listOf(sink.endpoint))
                        mapper.writerWithDefaultPrettyPrinter().writeValue(lowerCfg, lowerConfig)
                        lowerConfigs.add(lowerCfg)
                        summaries[lowerCfg.absolutePath] = summarizeConfig(
                            config = lowerConfig,
                            sourceAsilByName = lowerSources.endpointAsilByName(),
                            sinkAsilByName = listOf(sink.endpoint).endpointAsilByName(),
                        )
                    }
                }
            }
        }

        // Mirrors the topic loop, but uses inline sources and inline sink points. The stem comes
        // from the sink function's short name.
        if (includeTopicConfigs && inlineSources.isNotEmpty() && inlineSinkPoints.isNotEmpty()) {
            inlineSinkPoints.forEachIndexed { index, sinkPoint ->
                val sinkEndpoint = sinkPoint.toEndpoint()
                // Example: demangled `ns::Cls::send(int)` becomes `send(int)` after the last `::`,
                // and then `send` once the `(int)` suffix is removed. Only these two exact
                // suffixes are removed.
                val sinkShortName = (sinkPoint.demangledName ?: sinkPoint.name)
                    .substringAfterLast("::")
                    .removeSuffix("()")
                    .removeSuffix("(int)")
                    .trim()
                    .ifBlank { "inlineSink${index + 1}" }
                val stem = uniqueStem(sanitizeFileStem(sinkShortName, "inlineSink${index + 1}"), usedStems)
                if (dataAndControlFlowAnalysis.get()) {
                    val allCfg = cfgFile(cfgDir, "data_and_control_flow_analysis", AnalysisDepth.GROUP, "data_flow", stem)
                    val allConfig = buildTaintConfig(
                        name = "inline-data-flow-$stem",
                        sources = inlineSources,
                        sink = sinkEndpoint,
                    )
                    writeEndpointMetadata(mapper, allCfg, inlineSources, listOf(sinkEndpoint))
                    mapper.writerWithDefaultPrettyPrinter().writeValue(allCfg, allConfig)
                    allConfigs.add(allCfg)
                    summaries[allCfg.absolutePath] = summarizeConfig(
                        config = allConfig,
                        sourceAsilByName = inlineSources.endpointAsilByName(),
                        sinkAsilByName = listOf(sinkEndpoint).endpointAsilByName(),
                    )
                }

                val sinkRank = asilRank(sinkEndpoint.asil)
                if (sinkRank != null && cascadingFailuresAnalysis.get()) {
                    val lowerSources = inlineSources.filter { src ->
                        val rank = asilRank(src.asil)
                        rank != null && rank < sinkRank
                    }
                    if (lowerSources.isNotEmpty()) {
                        val lowerCfg = cfgFile(cfgDir, "cascading_failure_analysis", AnalysisDepth.GROUP, "data_flow", stem)
                        val lowerConfig = buildTaintConfig(
                            name = "inline-lower-asil-$stem",
                            sources = lowerSources,
                            sink = sinkEndpoint,
                        )
                        writeEndpointMetadata(mapper, lowerCfg, lowerSources, listOf(sinkEndpoint))
                        mapper.writerWithDefaultPrettyPrinter().writeValue(lowerCfg, lowerConfig)
                        lowerConfigs.add(lowerCfg)
                        summaries[lowerCfg.absolutePath] = summarizeConfig(
                            config = lowerConfig,
                            sourceAsilByName = lowerSources.endpointAsilByName(),
                            sinkAsilByName = listOf(sinkEndpoint).endpointAsilByName(),
                        )
                    }
                }
            }
        }

        // Runs only with AUTO mode and depth LEAF or BOTH. Configs go under the LEAF depth
        // directory.
        if (includeFields && fieldSources.isNotEmpty() && fieldSinks.isNotEmpty()) {
            fieldSinks.forEachIndexed { index, sinkField ->
                val stem = uniqueStem(sanitizeFileStem("${sinkField.topic}__${sinkField.field}", "fieldSink${index + 1}"), usedStems)
                if (dataAndControlFlowAnalysis.get()) {
                    val allCfg = cfgFile(cfgDir, "data_and_control_flow_analysis", AnalysisDepth.LEAF, "data_flow", stem)
                    val allConfig = buildTaintConfig(
                        name = "field-data-flow-$stem",
                        sources = fieldSources.map { it.endpoint }.distinctBy(::endpointKey),
                        sink = sinkField.endpoint,
                    )
                    writeEndpointMetadata(mapper, allCfg, fieldSources.map { it.endpoint }.distinctBy(::endpointKey), listOf(sinkField.endpoint))
                    mapper.writerWithDefaultPrettyPrinter().writeValue(allCfg, allConfig)
                    allConfigs.add(allCfg)
                    summaries[allCfg.absolutePath] = summarizeConfig(
                        config = allConfig,
                        sourceAsilByName = fieldSources.map { it.endpoint }.distinctBy(::endpointKey).endpointAsilByName(),
                        sinkAsilByName = listOf(sinkField.endpoint).endpointAsilByName(),
                    )
                }

                val sinkRank = asilRank(sinkField.endpoint.asil)
                if (sinkRank != null && cascadingFailuresAnalysis.get()) {
                    // ASIL filtering as in the topic loop, applied to the deduplicated field
                    // sources.
                    val lowerSources = fieldSources.map { it.endpoint }.distinctBy(::endpointKey).filter { src ->
                        val rank = asilRank(src.asil)
                        rank != null && rank < sinkRank
                    }
                    if (lowerSources.isNotEmpty()) {
                        val lowerCfg = cfgFile(cfgDir, "cascading_failure_analysis", AnalysisDepth.LEAF, "data_flow", stem)
                        val lowerConfig = buildTaintConfig(
                            name = "field-lower-asil-$stem",
                            sources = lowerSources,
                            sink = sinkField.endpoint,
                        )
                        writeEndpointMetadata(mapper, lowerCfg, lowerSources, listOf(sinkField.endpoint))
                        mapper.writerWithDefaultPrettyPrinter().writeValue(lowerCfg, lowerConfig)
                        lowerConfigs.add(lowerCfg)
                        summaries[lowerCfg.absolutePath] = summarizeConfig(
                            config = lowerConfig,
                            sourceAsilByName = lowerSources.endpointAsilByName(),
                            sinkAsilByName = listOf(sinkField.endpoint).endpointAsilByName(),
                        )
                    }
                }
            }
        }

        // AllConfiguredSinks merge configs. Under depth=LEAF the per-kind
        // `*AllSinksMergeInLeafMode` toggles suppress them for any kind whose value
        // is false; the control-flow merge additionally needs `generateControlFlowAllSinks`.
        val isLeafOnly = analysisDepth.get() == AnalysisDepth.LEAF
        // Outside LEAF-only depth, both merges are always allowed. Under LEAF, each analysis kind
        // follows its own toggle.
        val emitDcfAllSinks = !isLeafOnly || dataAndControlFlowAllSinksMergeInLeafMode.get()
        val emitCasAllSinks = !isLeafOnly || cascadingFailuresAllSinksMergeInLeafMode.get()
        // The control-flow merge runs before the data-flow `all_sinks` merge. It picks only
        // `data_flow` configs, so at this point it sees just the per-sink configs. The later merge
        // then also picks up this control-flow config; its sources and sinks are already part of
        // the union.
        if (emitDcfAllSinks && generateControlFlowAllSinks.get() && dataAndControlFlowAnalysis.get()) {
            appendControlFlowAllSinksConfig(
                cfgDir = cfgDir,
                mapper = mapper,
                allConfigs = allConfigs,
                summaries = summaries,
            )
        }
        if (emitDcfAllSinks && dataAndControlFlowAnalysis.get()) {
            appendAllSinksConfig(
                cfgDir = cfgDir,
                mapper = mapper,
                sourceConfigs = allConfigs,
                summaries = summaries,
                analysisType = "data_and_control_flow_analysis",
                subCategory = "all_sinks",
                configName = "data-flow-all-sinks",
                slug = "AllConfiguredSinks",
            )
        }
        // The cascading merge unions only the lower-ASIL per-sink configs in `lowerConfigs`, so it
        // holds sources that were lower-ranked than at least one sink.
        if (emitCasAllSinks && cascadingFailuresAnalysis.get()) {
            appendAllSinksConfig(
                cfgDir = cfgDir,
                mapper = mapper,
                sourceConfigs = lowerConfigs,
                summaries = summaries,
                analysisType = "cascading_failure_analysis",
                subCategory = "all_sinks",
                configName = "cascading-failure-all-sinks",
                slug = "AllConfiguredSinks",
            )
        }

        // The lists are returned as built. The merge configs were appended to them in place by the
        // helpers above.
        return GeneratedConfigs(
            allConfigs = allConfigs,
            lowerConfigs = lowerConfigs,
            configSummaries = summaries,
        )
    }

    /**
     * Writes one control-flow config whose sources and sinks are the union of every data-flow
     * per-sink config. It does nothing when there are no such configs or when either union is
     * empty.
     */
    private fun appendControlFlowAllSinksConfig(
        cfgDir: File,
        mapper: ObjectMapper,
        allConfigs: MutableList<File>,
        summaries: MutableMap<String, ConfigSummary>,
    ) {
        // Merge only the data-and-control-flow data_flow configs emitted in this run.
        val sourceConfigs = allConfigs
            .filter { f -> isAllSourcesConfig(cfgDir, f) }
            .distinctBy { it.absolutePath }
        if (sourceConfigs.isEmpty()) return
        // Union of the sources and sinks of every selected config.
        val mergedSources = mutableListOf<StigAnalysisEndpoint>()
        val mergedSinks = mutableListOf<StigAnalysisEndpoint>()
        sourceConfigs.forEach { cfg ->
            val summary = summaries[cfg.absolutePath] ?: return@forEach
            summary.sources.forEach { ep ->
                mergedSources.add(StigAnalysisEndpoint(name = ep.name, ret = ep.ret, params = ep.params, asil = ep.asil))
            }
            summary.sinks.forEach { ep ->
                mergedSinks.add(StigAnalysisEndpoint(name = ep.name, ret = ep.ret, params = ep.params, asil = ep.asil))
            }
        }
        // Deduplication uses `endpointKey`, so one function that is a source in two configs with
        // the same params and ASIL appears once.
        val uniqueSources = mergedSources.distinctBy(::endpointKey)
        val uniqueSinks = mergedSinks.distinctBy(::endpointKey)
        if (uniqueSources.isEmpty() || uniqueSinks.isEmpty()) return
        // The fixed stem `AllConfiguredSinks` sits under the GROUP depth directory, even when
        // depth is LEAF.
        val cfg = cfgFile(cfgDir, "data_and_control_flow_analysis", AnalysisDepth.GROUP, "control_flow", "AllConfiguredSinks")
        val config = buildTaintConfig(
            name = "control-flow-all-sinks",
            sources = uniqueSources,
            sinks = uniqueSinks,
        )
        writeEndpointMetadata(mapper, cfg, uniqueSources, uniqueSinks)
        mapper.writerWithDefaultPrettyPrinter().writeValue(cfg, config)
        // Appended to `allConfigs`, so the control-flow merge gets its own run-plan entry.
        allConfigs.add(cfg)
        summaries[cfg.absolutePath] = summarizeConfig(
            config = config,
            sourceAsilByName = uniqueSources.endpointAsilByName(),
            sinkAsilByName = uniqueSinks.endpointAsilByName(),
        )
    }

    /**
     * A generic union merge over the given config list. It is used for the data-flow `all_sinks`
     * merge and the cascading-failure `all_sinks` merge.
     */
    private fun appendAllSinksConfig(
        cfgDir: File,
        mapper: ObjectMapper,
        sourceConfigs: MutableList<File>,
        summaries: MutableMap<String, ConfigSummary>,
        analysisType: String,
        subCategory: String,
        configName: String,
        slug: String,
    ) {
        // An empty input list means nothing to merge, and no file is written.
        if (sourceConfigs.isEmpty()) return
        val mergedSources = mutableListOf<StigAnalysisEndpoint>()
        val mergedSinks = mutableListOf<StigAnalysisEndpoint>()
        sourceConfigs.forEach { cfg ->
            val summary = summaries[cfg.absolutePath] ?: return@forEach
            summary.sources.forEach { ep ->
                mergedSources.add(StigAnalysisEndpoint(name = ep.name, ret = ep.ret, params = ep.params, asil = ep.asil))
            }
            summary.sinks.forEach { ep ->
                mergedSinks.add(StigAnalysisEndpoint(name = ep.name, ret = ep.ret, params = ep.params, asil = ep.asil))
            }
        }
        val uniqueSources = mergedSources.distinctBy(::endpointKey)
        val uniqueSinks = mergedSinks.distinctBy(::endpointKey)
        if (uniqueSources.isEmpty() || uniqueSinks.isEmpty()) return
        // Like the control-flow merge, this file is always placed at depth GROUP and named after
        // `slug`.
        val cfg = cfgFile(cfgDir, analysisType, AnalysisDepth.GROUP, subCategory, slug)
        val config = buildTaintConfig(
            name = configName,
            sources = uniqueSources,
            sinks = uniqueSinks,
        )
        writeEndpointMetadata(mapper, cfg, uniqueSources, uniqueSinks)
        mapper.writerWithDefaultPrettyPrinter().writeValue(cfg, config)
        // Appended in place to the caller's list (`allConfigs` or `lowerConfigs`), so
        // `buildRunPlan` produces a run for the merge.
        sourceConfigs.add(cfg)
        summaries[cfg.absolutePath] = summarizeConfig(
            config = config,
            sourceAsilByName = uniqueSources.endpointAsilByName(),
            sinkAsilByName = uniqueSinks.endpointAsilByName(),
        )
    }

    /**
     * Builds one run entry per config, with data/control-flow configs first and cascading configs
     * after, each group in the order written.
     */
    private fun buildRunPlan(generated: GeneratedConfigs, entryPoints: List<String>): List<PhasarRunPlanEntry> {
        val normalizedEntryPoints = entryPoints
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // The entry points are re-normalised (trim, drop blanks, deduplicate) as a safeguard. An
        // empty result is continuable.
        if (normalizedEntryPoints.isEmpty()) {
            throw StigCodeAnalysisContinuableException("stigGenerateAnalysisRunPlan: no entry points resolved")
        }
        // A config without a summary is an internal inconsistency and throws
        // `IllegalStateException`, which is never treated as continuable.
        return (generated.allConfigs + generated.lowerConfigs).map { cfg ->
            val summary = generated.configSummaries[cfg.absolutePath]
                ?: throw IllegalStateException(
                    "stigGenerateAnalysisRunPlan postcondition failed: missing config summary for " +
                        cfg.absolutePath,
                )
            buildTaintRunPlan(
                configFile = cfg,
                entryPoints = normalizedEntryPoints,
                summary = summary,
            )
        }
    }

    /**
     * Identity key for deduplication. Example: name `f`, ret true, params [2,0], ASIL `B` gives
     * `f|ret=true|params=0,2|asil=B`. Param order is therefore ignored, but ret and ASIL are part
     * of the key.
     */
    private fun endpointKey(endpoint: StigAnalysisEndpoint): String {
        val params = (endpoint.params ?: emptyList()).sorted().joinToString(",")
        return "${endpoint.name}|ret=${endpoint.ret}|params=$params|asil=${endpoint.asil ?: ""}"
    }

    /**
     * Converts an interface point into an endpoint: the name is trimmed, params are deduplicated
     * and sorted, and a blank or whitespace ASIL becomes null.
     */
    private fun StigComponentInterfacePoint.toEndpoint(): StigAnalysisEndpoint = StigAnalysisEndpoint(
        name = name.trim(),
        ret = ret,
        params = params.distinct().sorted(),
        asil = asil?.trim()?.ifBlank { null },
    )

    /**
     * Single-sink convenience overload used by all per-sink configs. It delegates to the list
     * form.
     */
    private fun buildTaintConfig(
        name: String,
        sources: List<StigAnalysisEndpoint>,
        sink: StigAnalysisEndpoint,
    ): PhasarConfig = buildTaintConfig(
        name = name,
        sources = sources,
        sinks = listOf(sink),
    )

    /**
     * Groups endpoints by trimmed function name, so a function listed several times, or as both
     * source and sink, becomes one `functions` entry. Endpoints with blank names are skipped.
     */
    private fun buildTaintConfig(
        name: String,
        sources: List<StigAnalysisEndpoint>,
        sinks: List<StigAnalysisEndpoint>,
    ): PhasarConfig {
        // Insertion-ordered, so sources come first in the output in input order, then functions
        // that appear only as sinks.
        val builders = linkedMapOf<String, FunctionBuilder>()
        for (endpoint in sources) {
            val fnName = endpoint.name.trim()
            if (fnName.isBlank()) continue
            builders.getOrPut(fnName) { FunctionBuilder(fnName) }.addSource(endpoint)
        }
        for (endpoint in sinks) {
            val fnName = endpoint.name.trim()
            if (fnName.isBlank()) continue
            builders.getOrPut(fnName) { FunctionBuilder(fnName) }.addSink(endpoint)
        }
        val functions = builders.values.map { builder ->
            val ret = when {
                builder.sinkRet -> "sink"
                builder.sourceRet -> "source"
                else -> null
            }
            // Param indices are stored per role as sorted lists, for example
            // `{"source":[0],"sink":[1,2]}`.
            val params = buildMap {
                if (builder.sourceParams.isNotEmpty()) put("source", builder.sourceParams.sorted())
                if (builder.sinkParams.isNotEmpty()) put("sink", builder.sinkParams.sorted())
            }.ifEmpty { null }
            PhasarFunctionSpec(
                name = builder.name,
                ret = ret,
                params = params,
            )
        }.toMutableList()
        // Append `ret = "sanitizer"` entries for the configured sanitizer symbols
        // (typically the AUTOSAR `SchM_Enter_*` / `SchM_Exit_*` helpers). PhASAR
        // treats sanitizer functions as cut points: a datum that flows through
        // one is no longer counted as tainted. Names that already appear on
        // source/sink lines are skipped.
        val declaredNames = functions.map { it.name }.toMutableSet()
        sanitizerSymbols.get()
            .distinct()
            .map { it.trim() }
            .filter { it.isNotBlank() && declaredNames.add(it) }
            .forEach { sanName ->
                functions.add(PhasarFunctionSpec(name = sanName, ret = "sanitizer"))
            }
        // Version is always 1. The config name is the caller's label, for example
        // `topic-data-flow-<stem>`.
        return PhasarConfig(
            name = name,
            version = 1,
            functions = functions,
        )
    }

    /**
     * If two endpoints share a name, `associate` keeps the later one's ASIL.
     */
    private fun List<StigAnalysisEndpoint>.endpointAsilByName(): Map<String, String?> = associate { entry ->
        entry.name to entry.asil
    }

    /**
     * Reverses `buildTaintConfig`: each function is listed as a source when its ret is "source" or
     * it has source params, and as a sink in the same way. A function can appear in both lists,
     * and sanitizer entries in neither.
     */
    private fun summarizeConfig(
        config: PhasarConfig,
        sourceAsilByName: Map<String, String?>,
        sinkAsilByName: Map<String, String?>,
    ): ConfigSummary {
        val sources = mutableListOf<StigRunPlanEndpointSummary>()
        val sinks = mutableListOf<StigRunPlanEndpointSummary>()
        config.functions.forEach { function ->
            val sourceRet = function.ret == "source"
            val sinkRet = function.ret == "sink"
            // Missing params or role keys give empty lists. Those become null `params` in the
            // summary entry.
            val sourceParams = function.params?.get("source").orEmpty().sorted()
            val sinkParams = function.params?.get("sink").orEmpty().sorted()

            if (sourceRet || sourceParams.isNotEmpty()) {
                sources.add(
                    StigRunPlanEndpointSummary(
                        name = function.name,
                        ret = sourceRet,
                        params = sourceParams.ifEmpty { null },
                        asil = sourceAsilByName[function.name],
                    ),
                )
            }
            if (sinkRet || sinkParams.isNotEmpty()) {
                sinks.add(
                    StigRunPlanEndpointSummary(
                        name = function.name,
                        ret = sinkRet,
                        params = sinkParams.ifEmpty { null },
                        asil = sinkAsilByName[function.name],
                    ),
                )
            }
        }
        // `distinct` relies on data-class equality, so only fully identical summary entries are
        // collapsed.
        return ConfigSummary(
            sources = sources.distinct(),
            sinks = sinks.distinct(),
        )
    }

    /**
     * Converts one config and its summary into a `PhasarRunPlanEntry`. It derives the view label
     * and output directory from where the config sits in the tree.
     */
    private fun buildTaintRunPlan(
        configFile: File,
        entryPoints: List<String>,
        summary: ConfigSummary,
    ): PhasarRunPlanEntry {
        // Empty sources or sinks here throw a non-continuable `IllegalStateException`. The merge
        // helpers only write configs with both present.
        if (summary.sources.isEmpty()) {
            throw IllegalStateException(
                "stigGenerateAnalysisRunPlan postcondition failed: config '${configFile.name}' contains no sources",
            )
        }
        if (summary.sinks.isEmpty()) {
            throw IllegalStateException(
                "stigGenerateAnalysisRunPlan postcondition failed: config '${configFile.name}' contains no sinks",
            )
        }
        val outRoot = runPlanOutRoot.get().asFile
        val dataFlowAlgorithm = dataFlowAnalysis.get().trim()
        val callGraph = callGraphAnalysis.get().trim()
        val aliasAlgorithm = aliasAnalysis.get().trim()
        val cfgDir = outputDir.get().asFile
        // The config's path determines the track. `control_flow` gives
        // `data_and_control_flow_analysis-control`; any other cascading config gives
        // `cascading_failure_analysis`; everything else gives
        // `data_and_control_flow_analysis-data`.
        val classification = classifyConfig(cfgDir, configFile)
        val track = if (classification.subCategory == "control_flow") {
            "data_and_control_flow_analysis-control"
        } else {
            if (classification.analysisType == "cascading_failure_analysis") {
                "cascading_failure_analysis"
            } else {
                "data_and_control_flow_analysis-data"
            }
        }
        // The output subdirectory is built from the same four classification parts as the config
        // path, so each config gets its own output directory under `runPlanOutRoot`.
        val viewDir = StigAnalysisPaths.buildDir(
            analysisType = classification.analysisType,
            depth = classification.depth,
            subCategory = classification.subCategory,
            stem = classification.stem,
        )
        val outDir = outRoot.resolve(viewDir).absolutePath
        val autoGlobalsArg = if (autoGlobals.get()) "--auto-globals" else "--auto-globals=false"
        val taintEntryPoints = entryPoints
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // Continuable when normalisation leaves no entry point for this config.
        if (taintEntryPoints.isEmpty()) {
            throw StigCodeAnalysisContinuableException(
                "stigGenerateAnalysisRunPlan: no taint entry points resolved for config '${configFile.name}'",
            )
        }
        // One `--entry-points=` switch per name, in the same order as the resolved names.
        val entryPointArgs = taintEntryPoints.map { "--entry-points=$it" }
        val modeArgs = buildList {
            if (emitGraphicalReport.get()) add("--emit-graphical-report")
            if (emitTextReport.get()) add("--emit-text-report")
            if (emitRawResults.get()) add("--emit-raw-results")
        }
        // Full argument order: CLI, `--module=`, the entry points, the auto-globals flag, `-D
        // <algo>`, `-C <callgraph>`, `--alias-analysis=`, `--analysis-config=`, the optional
        // report switches, then `--out=`. For example, `phasar-cli --module=/m.bc
        // --entry-points=main --auto-globals=false -D ide-xtaint -C otf
        // --alias-analysis=union-find --analysis-config=/c.json ... --out=/o`.
        val baseArgs = listOf(
            phasarCli.get(),
            "--module=${moduleBc.get().asFile.absolutePath}",
        ) +
            entryPointArgs +
            listOf(
                autoGlobalsArg,
                "-D",
                dataFlowAlgorithm,
                "-C",
                callGraph,
                "--alias-analysis=$aliasAlgorithm",
                "--analysis-config=${configFile.absolutePath}",
            ) +
            modeArgs +
            listOf("--out=$outDir")

        // `moduleBc`, `moduleProfile` and `sliceFunctions` are left null, so the `NON_NULL` writer
        // leaves them out of the plan file.
        return PhasarRunPlanEntry(
            view = track,
            entryPoints = taintEntryPoints,
            config = configFile.absolutePath,
            sources = summary.sources,
            sinks = summary.sinks,
            outDir = outDir,
            args = baseArgs,
        )
    }

    /**
     * Replaces only a trailing `.json`. A name without that suffix just gets `.endpoints.json`
     * appended.
     */
    private fun endpointMetadataFileForConfig(configFile: File): File =
        configFile.resolveSibling(configFile.name.removeSuffix(".json") + endpointMetadataSuffix)

    private fun writeEndpointMetadata(
        mapper: ObjectMapper,
        configFile: File,
        sources: List<StigAnalysisEndpoint>,
        sinks: List<StigAnalysisEndpoint>,
    ) {
        // Each side lists each function name once, keeping the first endpoint's ASIL when the same
        // name occurs with different levels.
        val metadata = EndpointAsilMetadata(
            sources = sources.map { EndpointAsilEntry(name = it.name, asil = it.asil) }.distinctBy { it.name },
            sinks = sinks.map { EndpointAsilEntry(name = it.name, asil = it.asil) }.distinctBy { it.name },
        )
        val metadataFile = endpointMetadataFileForConfig(configFile)
        mapper.writerWithDefaultPrettyPrinter().writeValue(metadataFile, metadata)
    }

    /**
     * Per-kind / per-depth layout — the only layout produced by this task:
     * `<output>/<analysis_type>/<depth>/<sub_category>/<stem>.json`
     */
    private data class ConfigClassification(
        val analysisType: String,
        val depth: AnalysisDepth,
        val subCategory: String,
        val stem: String,
    )

    /**
     * Parses a config path back into its parts. Example:
     * `data_and_control_flow_analysis/per_group/data_flow/foo.json` gives type
     * `data_and_control_flow_analysis`, GROUP, `data_flow`, stem `foo`. Any other shape is
     * continuable.
     */
    private fun classifyConfig(cfgDir: File, config: File): ConfigClassification {
        /**
         * Converts the separators to forward slashes, so the split by `/` works on Windows paths
         * too.
         */
        val relPath = cfgDir.toPath().relativize(config.toPath()).toString().replace('\\', '/')
        val parts = relPath.split('/')
        if (parts.size == 4 && parts.last().endsWith(".json")) {
            // Only `per_group` and `per_leaf` are accepted as the depth segment. They map to GROUP
            // and LEAF; BOTH never occurs in a path.
            val depth = when (parts[1]) {
                "per_group" -> AnalysisDepth.GROUP
                "per_leaf" -> AnalysisDepth.LEAF
                else -> throw StigCodeAnalysisContinuableException(
                    "stigGenerateAnalysisRunPlan: config file '$relPath' has unrecognized depth segment '${parts[1]}'",
                )
            }
            return ConfigClassification(
                analysisType = parts[0],
                depth = depth,
                subCategory = parts[2],
                stem = parts.last().removeSuffix(".json"),
            )
        }
        throw StigCodeAnalysisContinuableException(
            "stigGenerateAnalysisRunPlan: config file '$relPath' does not match the canonical " +
                "<analysis_type>/<depth>/<sub_category>/<stem>.json layout",
        )
    }

    /**
     * True only for per-sink data/control-flow configs, at either depth. This is the input set for
     * the control-flow merge.
     */
    private fun isAllSourcesConfig(cfgDir: File, config: File): Boolean {
        val c = classifyConfig(cfgDir, config)
        return c.analysisType == "data_and_control_flow_analysis" &&
            c.subCategory == "data_flow"
    }

    /**
     * Deletes everything below the output directory, files first and then the emptied
     * subdirectories. Returns the number of entries deleted.
     */
    private fun cleanupGeneratedConfigFiles(cfgDir: File): Int {
        // A missing output directory, or a path that is not a directory, means nothing to delete.
        if (!cfgDir.isDirectory) return 0
        var deleted = 0
        // Bottom-up order deletes files before their parent directories, so each directory is
        // already empty when its own `delete()` is tried. The root itself is kept.
        cfgDir.walkBottomUp().forEach { entry ->
            if (entry == cfgDir) return@forEach
            // Only successful deletions are counted; failures are ignored without an error.
            if (entry.delete()) deleted += 1
        }
        return deleted
    }

    /**
     * Replaces runs of characters other than letters, digits, `.`, `_` and `-` with one
     * underscore, then trims the outer underscores. Example: ` Vehicle Speed/Topic ` gives
     * `Vehicle_Speed_Topic`; `///` gives the fallback.
     */
    private fun sanitizeFileStem(value: String, fallback: String): String {
        val normalized = value.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')
        return if (normalized.isBlank()) fallback else normalized
    }

    /**
     * Maps ASIL levels to a rank from QM=0 to D=4, accepting `B` or `ASIL_B` in any case after
     * trimming. Anything else, including null, gives null, which keeps an endpoint out of every
     * lower-ASIL comparison.
     */
    private fun asilRank(asil: String?): Int? = when (asil?.trim()?.uppercase()) {
        "QM" -> 0
        "A", "ASIL_A" -> 1
        "B", "ASIL_B" -> 2
        "C", "ASIL_C" -> 3
        "D", "ASIL_D" -> 4
        else -> null
    }

    /**
     * One taint endpoint. `ret` marks the return value, `params` holds the parameter indices in
     * sorted order, and `asil` is either null or a non-blank trimmed level.
     */
    private data class StigAnalysisEndpoint(
        val name: String,
        val ret: Boolean? = null,
        val params: List<Int>? = null,
        val asil: String? = null,
    )

    /**
     * A topic-mode sink point, kept together with its trimmed topic for the stem and for
     * deduplication.
     */
    private data class TopicSink(
        val topic: String,
        val endpoint: StigAnalysisEndpoint,
    )

    /**
     * A field-mode point, whose topic and field are both guaranteed non-blank by the filters that
     * build it.
     */
    private data class FieldPoint(
        val topic: String,
        val field: String,
        val endpoint: StigAnalysisEndpoint,
    )

    /**
     * Result of config generation: config files per list, plus summaries keyed by absolute path
     * for every file in both lists.
     */
    private data class GeneratedConfigs(
        val allConfigs: List<File>,
        val lowerConfigs: List<File>,
        val configSummaries: Map<String, ConfigSummary>,
    )

    /**
     * Sources and sinks of one config as recorded in its run-plan entry; each list is
     * deduplicated.
     */
    private data class ConfigSummary(
        val sources: List<StigRunPlanEndpointSummary>,
        val sinks: List<StigRunPlanEndpointSummary>,
    )

    /**
     * Serialised form of a PhASAR taint config: name, version and one entry per function.
     */
    private data class PhasarConfig(
        val name: String,
        val version: Int,
        val functions: List<PhasarFunctionSpec>,
    )

    /**
     * `ret` is "source", "sink", "sanitizer" or null. `params` maps a role to its sorted parameter
     * indices, or is null.
     */
    private data class PhasarFunctionSpec(
        val name: String,
        val ret: String? = null,
        val params: Map<String, List<Int>>? = null,
    )

    /**
     * One run of the plan. The defaults give Jackson values when a field is absent, and
     * `buildTaintRunPlan` sets all fields except the last three.
     */
    private data class PhasarRunPlanEntry(
        val view: String = "",
        val entryPoints: List<String> = emptyList(),
        val config: String? = null,
        val sources: List<StigRunPlanEndpointSummary>? = null,
        val sinks: List<StigRunPlanEndpointSummary>? = null,
        val outDir: String = "",
        val args: List<String> = emptyList(),
        val moduleBc: String? = null,
        val moduleProfile: String? = null,
        val sliceFunctions: List<String>? = null,
    )

    /**
     * Summary entry; `ret` is true when the function's return value carries this role.
     */
    private data class StigRunPlanEndpointSummary(
        val name: String = "",
        val ret: Boolean = false,
        val params: List<Int>? = null,
        val asil: String? = null,
    )

    /**
     * Sidecar content: the ASIL level for each source and sink function name of one config.
     */
    private data class EndpointAsilMetadata(
        val sources: List<EndpointAsilEntry>,
        val sinks: List<EndpointAsilEntry>,
    )

    private data class EndpointAsilEntry(
        val name: String,
        val asil: String?,
    )

    /**
     * Collects the source and sink roles of one function name across all endpoints passed to
     * `buildTaintConfig`.
     */
    private class FunctionBuilder(val name: String) {
        var sourceRet = false
        var sinkRet = false
        // Linked sets keep each index once. `buildTaintConfig` sorts them on output, so their
        // insertion order does not reach the file.
        val sourceParams = linkedSetOf<Int>()
        val sinkParams = linkedSetOf<Int>()

        fun addSource(endpoint: StigAnalysisEndpoint) {
            // A `ret` set to null or false never clears a flag already set by an earlier endpoint;
            // the roles only accumulate.
            if (endpoint.ret == true) sourceRet = true
            endpoint.params?.let { sourceParams.addAll(it) }
        }

        fun addSink(endpoint: StigAnalysisEndpoint) {
            if (endpoint.ret == true) sinkRet = true
            endpoint.params?.let { sinkParams.addAll(it) }
        }
    }
}
