/*
 * Turns a component interface-points JSON file into per-sink taint-analysis configs and a JSON run
 * plan of phasar-cli command lines, as a cacheable Gradle task. run checks settings and inputs,
 * then reads the points and splits them into topic and field sources and sinks. It writes one
 * data-flow config per sink, plus optional lower-ASIL and combined control-flow configs, each with
 * a sibling .endpoints.json metadata file. It then builds one run-plan entry per config, with
 * summaries keyed by the config's absolute path carrying source and sink details from generation
 * to plan building. After writing, postconditions reread the plan and check every entry point,
 * source and sink name against the define/declare lines of moduleLl. When
 * continueOnCodeAnalysisErrors is set, a fixed set of empty-input failures replaces the outputs
 * with an empty plan instead of failing the build.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.analysis.StigPhasarRunPlanEntry
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.engine.model.StigComponentInterfacePoint
import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointMode
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.gradle.support.uniqueStem
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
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

@CacheableTask
abstract class StigGeneratePhasarRunPlanTask : DefaultTask() {
    /**
     * Read as StigComponentInterfacePointsFile; it must be an existing, non-empty file listing at
     * least one point and one entry point.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    /**
     * Only its absolute path is used, as the --module argument of every run; its content is not
     * read here.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBc: RegularFileProperty

    /**
     * Its define/declare lines are scanned after generation to check that every entry point,
     * source and sink name exists.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    /**
     * Holds the generated configs and their .endpoints.json files; matching files are deleted at
     * the start of each run, so configs from earlier runs with other topics do not stay in the
     * cached output.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * JSON array of StigPhasarRunPlanEntry; its parent directory is created if missing.
     */
    @get:OutputFile
    abstract val runPlanFile: RegularFileProperty

    /**
     * Internal, so Gradle neither fingerprints its contents nor treats it as an output; each run's
     * --out directory is resolved under it.
     */
    @get:Internal
    abstract val runPlanOutRoot: DirectoryProperty

    /**
     * Exposes the root as an absolute path string input, so moving the root changes the cache key
     * even though the directory itself is internal. The getter calls get(), so runPlanOutRoot must
     * be set before Gradle reads task inputs.
     */
    @get:Input
    val runPlanOutRootPath: String
        get() = runPlanOutRoot.get().asFile.absolutePath

    /**
     * At least one of topic and field mode must be on; this is checked before any file is read.
     */
    @get:Input
    abstract val topicModeEnabled: Property<Boolean>

    @get:Input
    abstract val fieldModeEnabled: Property<Boolean>

    /**
     * At least one of this and cascadingFailuresAnalysis must be true. This switch controls the
     * per-sink data-flow configs and, together with generateControlFlowAllSinks, the combined
     * config.
     */
    @get:Input
    abstract val dataAndControlFlowAnalysis: Property<Boolean>

    /**
     * Enables lower-rank configs, which pair a sink only with sources whose rank is strictly
     * lower.
     */
    @get:Input
    abstract val cascadingFailuresAnalysis: Property<Boolean>

    /**
     * Adds one combined config over all sinks; it has no effect unless dataAndControlFlowAnalysis
     * is also true.
     */
    @get:Input
    abstract val generateControlFlowAllSinks: Property<Boolean>

    /**
     * When true, failures whose message chain matches isContinuableCodeAnalysisError produce an
     * empty run plan instead of failing the task.
     */
    @get:Input
    abstract val continueOnCodeAnalysisErrors: Property<Boolean>

    /**
     * Becomes the first element of every run's args list.
     */
    @get:Input
    abstract val phasarCli: Property<String>

    /**
     * This value and the next two are trimmed and passed as the -D value, the -C value and
     * --alias-analysis= in every run's args.
     */
    @get:Input
    abstract val dataFlowAnalysis: Property<String>

    @get:Input
    abstract val callGraphAnalysis: Property<String>

    @get:Input
    abstract val aliasAnalysis: Property<String>

    /**
     * true adds --auto-globals and false adds --auto-globals=false, so one of the two flags is
     * always present.
     */
    @get:Input
    abstract val autoGlobals: Property<Boolean>

    /**
     * Each of the three emit switches adds one report option to every run; all three default to
     * true.
     */
    @get:Input
    abstract val emitTextReport: Property<Boolean>

    @get:Input
    abstract val emitRawResults: Property<Boolean>

    @get:Input
    abstract val emitGraphicalReport: Property<Boolean>

    /**
     * Conventions apply only when the build script leaves a property unset. The defaults are:
     * topic mode on, field mode off, data-flow and combined configs on, lower-rank configs off,
     * and failures not continued.
     */
    init {
        topicModeEnabled.convention(true)
        fieldModeEnabled.convention(false)
        dataAndControlFlowAnalysis.convention(true)
        cascadingFailuresAnalysis.convention(false)
        generateControlFlowAllSinks.convention(true)
        continueOnCodeAnalysisErrors.convention(false)
        phasarCli.convention("phasar-cli")
        dataFlowAnalysis.convention("ifds-taint")
        callGraphAnalysis.convention("otf")
        aliasAnalysis.convention("cflsteens")
        autoGlobals.convention(false)
        emitTextReport.convention(true)
        emitRawResults.convention(true)
        emitGraphicalReport.convention(true)
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigGeneratePhasarRunPlan: start")
        // The timer starts before validation, so the logged duration covers checks, generation and
        // postconditions.
        val startedAtNs = System.nanoTime()

        // Validation runs outside the try block. A disabled mode, a missing or empty input file,
        // or no enabled analysis therefore always fails the task, even when
        // continueOnCodeAnalysisErrors is true.
        validatePreconditions()

        // NON_NULL inclusion omits null fields, so a function spec with no ret or params writes
        // neither key into the config JSON.
        val mapper =
            jacksonObjectMapper().apply { setSerializationInclusion(JsonInclude.Include.NON_NULL) }
        val cfgDir = outputDir.get().asFile
        cfgDir.mkdirs()
        // Clearing old generated files first keeps outputDir limited to this run's configs; a
        // topic removed since the last run would otherwise leave its config behind.
        cleanupGeneratedConfigFiles(cfgDir)

        val runPlanFileAbsolute = runPlanFile.get().asFile
        // Creates the plan's directory, which can differ from outputDir.
        runPlanFileAbsolute.parentFile.mkdirs()

        val continuePhasar = continueOnCodeAnalysisErrors.get()

        try {
            // The order matters: entry points must resolve before configs are written, and the run
            // plan needs both the generated file lists and their summaries.
            val points = readComponentInterfacePoints()
            val entryPointsFromInterfacePoints = resolveEntryPointsFromInterfacePoints(points)
            val generated = generateConfigsFromInterfacePoints(points, cfgDir, mapper)
            val runPlan = buildRunPlan(generated, entryPointsFromInterfacePoints)

            // The plan is written before postconditions run, because validateRunPlanOutputFile
            // rereads this file from disk.
            mapper
                .writerWithDefaultPrettyPrinter()
                .writeValue(runPlanFileAbsolute, runPlan)
            validatePostconditions(generated, runPlan, runPlanFileAbsolute, entryPointsFromInterfacePoints)

            // The config count is data-flow and combined configs plus lower-rank configs. The run
            // count equals it, because buildRunPlan makes one entry per config.
            logger.lifecycle(
                "stigGeneratePhasarRunPlan: wrote {} config(s), {} run(s)",
                generated.allConfigs.size + generated.lowerConfigs.size,
                runPlan.size,
            )
        } catch (ex: Exception) {
            // Rethrows unless continuing is enabled and the message chain contains a known marker.
            // Other failures, such as a source or sink name missing from moduleLl, are still
            // rethrown.
            if (!continuePhasar || !isContinuableCodeAnalysisError(ex)) {
                throw ex
            }

            logger.warn(
                "Code-analysis check failed: {}. Continuing because continueOnCodeAnalysisErrors=true.",
                ex.message ?: ex.javaClass.simpleName,
            )

            // Drop any partial configs and fall back to an empty run plan.
            cleanupGeneratedConfigFiles(cfgDir)
            // Overwrites any plan already written in the try block, so later steps see an empty
            // array rather than entries that point at deleted configs.
            mapper
                .writerWithDefaultPrettyPrinter()
                .writeValue(runPlanFileAbsolute, emptyList<StigPhasarRunPlanEntry>())

            logger.lifecycle("stigGeneratePhasarRunPlan: wrote empty run plan (continueOnCodeAnalysisErrors=true)")
        }

        // For example, 2500 ms is logged as 2.5 s. This line is not reached when the catch block
        // rethrows.
        val elapsedMs = (System.nanoTime() - startedAtNs) / 1_000_000
        logger.lifecycle("stigGeneratePhasarRunPlan: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Builds one lowercase string from the messages of the exception and each of its causes,
     * joined by ' | ', and returns true if any marker appears in it. Both sides are lowercase, so
     * matching ignores case, and a wrapped cause still matches. Example:
     * 'stigGeneratePhasarRunPlan precondition failed: topic mode is enabled but no topic sinks
     * were found in interfacePointsFile' contains the fourth marker.
     */
    private fun isContinuableCodeAnalysisError(error: Exception): Boolean {
        val message =
            generateSequence<Throwable>(error) { it.cause }
                .mapNotNull { it.message?.lowercase() }
                .joinToString(" | ")
        // When no exception in the chain has a message, nothing can match, so the error is not
        // continuable.
        if (message.isBlank()) return false

        // Markers are lowercase fragments of messages thrown in readComponentInterfacePoints,
        // resolveEntryPointsFromInterfacePoints, generateConfigsFromInterfacePoints, buildRunPlan,
        // buildTaintRunPlan, validateGeneratedConfigOutputs and validateRunPlanContent. Changing
        // one of those texts without changing its marker makes that failure fatal.
        val continuableMarkers =
            listOf(
                "interfacepointsfile contains no interface points",
                "interfacepointsfile contains no entry points",
                "topic mode is enabled but no topic sources were found",
                "topic mode is enabled but no topic sinks were found",
                "field mode is enabled but no field sources were found",
                "field mode is enabled but no field sinks were found",
                "no entry points found in interfacepointsfile",
                "no taint entry points resolved",
                "postcondition failed: no entry points resolved",
                "postcondition failed: no config files were generated",
                "postcondition failed: run plan is empty",
            )
        return continuableMarkers.any { marker -> message.contains(marker) }
    }

    /**
     * Checks run in this order, and the first failing require throws IllegalArgumentException.
     */
    private fun validatePreconditions() {
        validateModePreconditions()
        validateInputFilesPreconditions()
        validateAnalysisEnablementPreconditions()
    }

    private fun validateModePreconditions() {
        require(topicModeEnabled.get() || fieldModeEnabled.get()) {
            "stigGeneratePhasarRunPlan precondition failed: " +
                "at least one mode must be enabled (topicModeEnabled or fieldModeEnabled)"
        }
    }

    /**
     * Each of the three files must be configured, be an existing regular file and have non-zero
     * length. requireNotNull on orNull yields a precondition message instead of Gradle's
     * missing-value error.
     */
    private fun validateInputFilesPreconditions() {
        val interfacePointsSource =
            requireNotNull(interfacePointsFile.orNull?.asFile) {
                "stigGeneratePhasarRunPlan precondition failed: interfacePointsFile must be configured"
            }
        require(interfacePointsSource.exists() && interfacePointsSource.isFile) {
            "stigGeneratePhasarRunPlan precondition failed: interfacePointsFile does not point to an existing file: " +
                interfacePointsSource.absolutePath
        }
        require(interfacePointsSource.length() > 0) {
            "stigGeneratePhasarRunPlan precondition failed: interfacePointsFile is empty: " +
                interfacePointsSource.absolutePath
        }

        val moduleBcSource =
            requireNotNull(moduleBc.orNull?.asFile) {
                "stigGeneratePhasarRunPlan precondition failed: moduleBc must be configured"
            }
        require(moduleBcSource.exists() && moduleBcSource.isFile) {
            "stigGeneratePhasarRunPlan precondition failed: moduleBc does not point to an existing file: " +
                moduleBcSource.absolutePath
        }
        require(moduleBcSource.length() > 0) {
            "stigGeneratePhasarRunPlan precondition failed: moduleBc is empty: " +
                moduleBcSource.absolutePath
        }

        val moduleLlSource =
            requireNotNull(moduleLl.orNull?.asFile) {
                "stigGeneratePhasarRunPlan precondition failed: moduleLl must be configured"
            }
        require(moduleLlSource.exists() && moduleLlSource.isFile) {
            "stigGeneratePhasarRunPlan precondition failed: moduleLl does not point to an existing file: " +
                moduleLlSource.absolutePath
        }
        require(moduleLlSource.length() > 0) {
            "stigGeneratePhasarRunPlan precondition failed: moduleLl is empty: " +
                moduleLlSource.absolutePath
        }
    }

    private fun validateAnalysisEnablementPreconditions() {
        require(dataAndControlFlowAnalysis.get() || cascadingFailuresAnalysis.get()) {
            "stigGeneratePhasarRunPlan precondition failed: " +
                "at least one analysis must be enabled (dataAndControlFlowAnalysis or cascadingFailuresAnalysis)"
        }
    }

    /**
     * Runs only after the plan file is written. It checks the config and metadata files on disk,
     * the plan entries, the reread plan file, and finally the symbol names against moduleLl.
     */
    private fun validatePostconditions(
        generated: GeneratedConfigs,
        runPlan: List<StigPhasarRunPlanEntry>,
        runPlanFile: File,
        resolvedEntryPoints: List<String>,
    ) {
        // Lower-rank configs are checked too. An empty combined list fails with the continuable
        // 'no config files were generated' message, for example when only
        // cascadingFailuresAnalysis is on and no source ranks below any sink.
        validateGeneratedConfigOutputs(generated.allConfigs + generated.lowerConfigs)
        validateRunPlanContent(runPlan)
        validateRunPlanOutputFile(runPlanFile, runPlan)
        validateRunPlanSymbolsAgainstModuleLl(moduleLl.get().asFile, resolvedEntryPoints, runPlan)
    }

    private fun validateGeneratedConfigOutputs(configFiles: List<File>) {
        check(configFiles.isNotEmpty()) {
            "stigGeneratePhasarRunPlan postcondition failed: no config files were generated"
        }
        configFiles.forEach { configFile ->
            check(configFile.exists() && configFile.isFile) {
                "stigGeneratePhasarRunPlan postcondition failed: generated config file is missing: " +
                    configFile.absolutePath
            }
            check(configFile.length() > 0) {
                "stigGeneratePhasarRunPlan postcondition failed: generated config file is empty: " +
                    configFile.absolutePath
            }
            // writeEndpointMetadata runs just before each config is written, so both files are
            // expected for every entry.
            val endpointMetadataFile = endpointMetadataFileForConfig(configFile)
            check(endpointMetadataFile.exists() && endpointMetadataFile.isFile) {
                "stigGeneratePhasarRunPlan postcondition failed: endpoint metadata file is missing: " +
                    endpointMetadataFile.absolutePath
            }
            check(endpointMetadataFile.length() > 0) {
                "stigGeneratePhasarRunPlan postcondition failed: endpoint metadata file is empty: " +
                    endpointMetadataFile.absolutePath
            }
        }
    }

    /**
     * Only an empty plan is continuable here; an entry lacking entry points, a config path,
     * sources or sinks fails even when continuing is enabled.
     */
    private fun validateRunPlanContent(runPlan: List<StigPhasarRunPlanEntry>) {
        check(runPlan.isNotEmpty()) {
            "stigGeneratePhasarRunPlan postcondition failed: run plan is empty"
        }
        runPlan.forEach { run ->
            check(run.entryPoints.isNotEmpty()) {
                "stigGeneratePhasarRunPlan postcondition failed: run '${run.view}' has no entry points"
            }
            check(!run.config.isNullOrBlank()) {
                "stigGeneratePhasarRunPlan postcondition failed: run '${run.view}' has no config path"
            }
            check(!run.sources.isNullOrEmpty()) {
                "stigGeneratePhasarRunPlan postcondition failed: run '${run.view}' has no sources"
            }
            check(!run.sinks.isNullOrEmpty()) {
                "stigGeneratePhasarRunPlan postcondition failed: run '${run.view}' has no sinks"
            }
        }
    }

    private fun validateRunPlanOutputFile(
        runPlanFile: File,
        runPlan: List<StigPhasarRunPlanEntry>,
    ) {
        check(runPlanFile.exists() && runPlanFile.isFile) {
            "stigGeneratePhasarRunPlan postcondition failed: run-plan file is missing: " +
                runPlanFile.absolutePath
        }
        check(runPlanFile.length() > 0) {
            "stigGeneratePhasarRunPlan postcondition failed: run-plan file is empty: " +
                runPlanFile.absolutePath
        }

        // A plain mapper is enough for reading. Only the top-level array size is compared with the
        // in-memory plan, not the contents of the entries.
        val mapper = jacksonObjectMapper()
        val root = mapper.readTree(runPlanFile)
        check(root.isArray) {
            "stigGeneratePhasarRunPlan postcondition failed: run-plan file is not a JSON array: " +
                runPlanFile.absolutePath
        }
        check(root.size() == runPlan.size) {
            "stigGeneratePhasarRunPlan postcondition failed: run-plan file count mismatch " +
                "(expected=${runPlan.size}, actual=${root.size()}): ${runPlanFile.absolutePath}"
        }
    }

    /**
     * Every entry point, and every trimmed non-blank source and sink name, must appear as a define
     * or declare symbol in moduleLl. Missing source and sink names go into a set, so a name used
     * in several runs is reported once; they are then sorted for a stable message.
     */
    private fun validateRunPlanSymbolsAgainstModuleLl(
        moduleLlFile: File,
        resolvedEntryPoints: List<String>,
        runPlan: List<StigPhasarRunPlanEntry>,
    ) {
        // Throws GradleException when the file has no define or declare line; that message is not
        // continuable.
        val declaredOrDefined = loadLlDeclaredOrDefinedSymbols(moduleLlFile)

        val missingEntryPoints =
            resolvedEntryPoints.filter { symbol -> symbol !in declaredOrDefined }
        check(missingEntryPoints.isEmpty()) {
            "stigGeneratePhasarRunPlan postcondition failed: ${missingEntryPoints.size} entry point symbol(s) not found in module.ll: " +
                missingEntryPoints.joinToString(", ")
        }

        val missingRunPlanSymbols =
            buildSet {
                runPlan.forEach { run ->
                    run.sources.orEmpty().forEach { src ->
                        val symbol = src.name.trim()
                        if (symbol.isNotBlank() && symbol !in declaredOrDefined) add(symbol)
                    }
                    run.sinks.orEmpty().forEach { sink ->
                        val symbol = sink.name.trim()
                        if (symbol.isNotBlank() && symbol !in declaredOrDefined) add(symbol)
                    }
                }
            }.sorted()
        check(missingRunPlanSymbols.isEmpty()) {
            "stigGeneratePhasarRunPlan postcondition failed: ${missingRunPlanSymbols.size} source/sink symbol(s) not found in module.ll: " +
                missingRunPlanSymbols.joinToString(", ")
        }
    }

    private fun readComponentInterfacePoints(): StigComponentInterfacePointsFile {
        val mapper = jacksonObjectMapper()
        val file = interfacePointsFile.get().asFile
        val model = mapper.readValue(file, StigComponentInterfacePointsFile::class.java)
        // Both emptiness checks use require, so they throw IllegalArgumentException with messages
        // that appear in the continuable list.
        require(model.points.isNotEmpty()) {
            "stigGeneratePhasarRunPlan precondition failed: interfacePointsFile contains no interface points: ${file.absolutePath}"
        }
        require(model.entryPoints.isNotEmpty()) {
            "stigGeneratePhasarRunPlan precondition failed: interfacePointsFile contains no entry points: ${file.absolutePath}"
        }
        return model
    }

    /**
     * Normalizes each entry-point name by trimming and removing surrounding double quotes, then
     * drops blanks and duplicates while keeping the first order. Example: ' main ', '"main"' and
     * 'init' resolve to [main, init]. demangledName values are used only for the log line; when
     * none is set, the resolved names are logged instead.
     */
    private fun resolveEntryPointsFromInterfacePoints(
        interfacePointsFile: StigComponentInterfacePointsFile,
    ): List<String> {
        val resolved =
            interfacePointsFile.entryPoints
                .map { normalizeLlSymbol(it.name) }
                .filter { it.isNotBlank() }
                .distinct()

        // Reached only when every name is blank after normalizing, since
        // readComponentInterfacePoints has already rejected an empty list.
        if (resolved.isEmpty()) {
            throw GradleException("No entry points found in interfacePointsFile")
        }

        val names =
            interfacePointsFile.entryPoints
                .mapNotNull { it.demangledName?.trim()?.takeIf { value -> value.isNotBlank() } }
                .ifEmpty { resolved }
        logger.lifecycle(
            "stigGeneratePhasarRunPlan: resolved {} entry point(s) from interfacePointsFile by name={}",
            resolved.size,
            names.joinToString(", "),
        )

        return resolved
    }

    /**
     * Splits the points by direction and mode and converts each to a StigAnalysisEndpoint. For
     * each sink it writes a config plus its .endpoints.json file and records a summary keyed by
     * the config's absolute path. allConfigs receives topic data-flow configs, then field
     * data-flow configs, then the combined config last; lowerConfigs receives the lower-rank
     * configs.
     */
    private fun generateConfigsFromInterfacePoints(
        file: StigComponentInterfacePointsFile,
        cfgDir: File,
        mapper: ObjectMapper,
    ): GeneratedConfigs {
        val points = file.points
        val includeTopics = topicModeEnabled.get()
        val includeFields = fieldModeEnabled.get()

        val sourcePoints = points.filter { point -> point.direction == StigComponentInterfacePointDirection.SOURCE }
        val sinkPoints = points.filter { point -> point.direction == StigComponentInterfacePointDirection.SINK }

        // Topic sources need no topic value. Duplicates are sources with equal name, ret, sorted
        // params and asil, as built by endpointKey.
        val topicSources =
            sourcePoints
                .filter { point -> point.mode == StigComponentInterfacePointMode.TOPIC }
                .map { point -> point.toEndpoint() }
                .distinctBy(::endpointKey)
        // Sinks without a non-blank topic are dropped. Two sinks on the same topic with different
        // endpoints both stay and get separate configs.
        val topicSinks =
            sinkPoints
                .filter { point -> point.mode == StigComponentInterfacePointMode.TOPIC }
                .map { point ->
                    TopicSink(
                        topic = point.topic?.trim().orEmpty(),
                        endpoint = point.toEndpoint(),
                    )
                }.filter { sink -> sink.topic.isNotBlank() }
                .distinctBy { sink -> sink.topic to endpointKey(sink.endpoint) }
        // Field points need both a topic and a field. Field sources are deduplicated later, once
        // per sink, and field sinks are not deduplicated at all.
        val fieldSources =
            sourcePoints
                .filter { point -> point.mode == StigComponentInterfacePointMode.FIELD }
                .map { point ->
                    FieldPoint(
                        topic = point.topic?.trim().orEmpty(),
                        field = point.field?.trim().orEmpty(),
                        endpoint = point.toEndpoint(),
                    )
                }.filter { point -> point.topic.isNotBlank() && point.field.isNotBlank() }
        val fieldSinks =
            sinkPoints
                .filter { point -> point.mode == StigComponentInterfacePointMode.FIELD }
                .map { point ->
                    FieldPoint(
                        topic = point.topic?.trim().orEmpty(),
                        field = point.field?.trim().orEmpty(),
                        endpoint = point.toEndpoint(),
                    )
                }.filter { point -> point.topic.isNotBlank() && point.field.isNotBlank() }

        // Checked after filtering, so points with a blank topic or field count as missing. These
        // require messages are continuable.
        if (includeTopics) {
            require(topicSources.isNotEmpty()) {
                "stigGeneratePhasarRunPlan precondition failed: " +
                    "topic mode is enabled but no topic sources were found in interfacePointsFile"
            }
            require(topicSinks.isNotEmpty()) {
                "stigGeneratePhasarRunPlan precondition failed: " +
                    "topic mode is enabled but no topic sinks were found in interfacePointsFile"
            }
        }
        if (includeFields) {
            require(fieldSources.isNotEmpty()) {
                "stigGeneratePhasarRunPlan precondition failed: " +
                    "field mode is enabled but no field sources were found in interfacePointsFile"
            }
            require(fieldSinks.isNotEmpty()) {
                "stigGeneratePhasarRunPlan precondition failed: " +
                    "field mode is enabled but no field sinks were found in interfacePointsFile"
            }
        }

        // configSummaries is insertion-ordered and keyed by absolute path; buildRunPlan looks up
        // each config there and fails if one is absent.
        val allConfigs = mutableListOf<File>()
        val lowerConfigs = mutableListOf<File>()
        val configSummaries = linkedMapOf<String, ConfigSummary>()

        val usedTopicStems = mutableSetOf<String>()
        // When the mode is on, the two emptiness checks here are already guaranteed by the
        // requires above.
        if (includeTopics && topicSources.isNotEmpty() && topicSinks.isNotEmpty()) {
            topicSinks.forEachIndexed { index, sink ->
                val stem = uniqueStem(sanitizeFileStem(sink.topic, fallback = "topicSink${index + 1}"), usedTopicStems)

                if (dataAndControlFlowAnalysis.get()) {
                    // A name such as vehicle_speed_topic_data_flow_view.json; buildTaintRunPlan
                    // uses this suffix to pick view3/data_flow_topics_all_sources.
                    val allCfg = cfgDir.resolve("${stem}_topic_data_flow_view.json")
                    val cfg =
                        buildTaintConfig(
                            name = "topic-data-flow-${stem}",
                            sources = topicSources,
                            sink = sink.endpoint,
                        )
                    // The metadata is written first, then the config;
                    // validateGeneratedConfigOutputs expects both files.
                    writeEndpointMetadata(mapper, allCfg, topicSources, listOf(sink.endpoint))
                    mapper.writerWithDefaultPrettyPrinter().writeValue(allCfg, cfg)
                    allConfigs += allCfg
                    // The summary takes per-name asil values from the endpoints, because
                    // PhasarConfig itself holds no asil.
                    configSummaries[allCfg.absolutePath] =
                        cfg.toSummary(
                            sourceAsilByName = topicSources.endpointAsilByName(),
                            sinkAsilByName = listOf(sink.endpoint).endpointAsilByName(),
                        )
                }

                // A sink without a recognized rank gets no lower-rank config. Example: a sink of
                // rank 3 (C) with sources QM, B, D and one unranked source keeps QM (0) and B (2),
                // and leaves out D and the unranked one.
                val sinkRank = sink.endpoint.asilRank()
                if (sinkRank != null && cascadingFailuresAnalysis.get()) {
                    val lowerSources =
                        topicSources.filter { src ->
                            val rank = src.asilRank()
                            rank != null && rank < sinkRank
                        }
                    // When no source ranks strictly lower, this sink gets no lower-rank config,
                    // and that is not an error.
                    if (lowerSources.isNotEmpty()) {
                        val lowerCfg = cfgDir.resolve("${stem}_topic_lower_asil.json")
                        val cfg =
                            buildTaintConfig(
                                name = "topic-lower-asil-${stem}",
                                sources = lowerSources,
                                sink = sink.endpoint,
                            )
                        writeEndpointMetadata(mapper, lowerCfg, lowerSources, listOf(sink.endpoint))
                        mapper.writerWithDefaultPrettyPrinter().writeValue(lowerCfg, cfg)
                        lowerConfigs += lowerCfg
                        configSummaries[lowerCfg.absolutePath] =
                            cfg.toSummary(
                                sourceAsilByName = lowerSources.endpointAsilByName(),
                                sinkAsilByName = listOf(sink.endpoint).endpointAsilByName(),
                            )
                    }
                }
            }
        }

        // Field stems use their own set, so a field stem may equal a topic stem; the file suffixes
        // still keep the names apart.
        val usedFieldStems = mutableSetOf<String>()
        if (includeFields && fieldSources.isNotEmpty() && fieldSinks.isNotEmpty()) {
            fieldSinks.forEachIndexed { index, sinkField ->
                val stem =
                    uniqueStem(
                        sanitizeFileStem(
                            value = "${sinkField.topic}__${sinkField.field}",
                            fallback = "fieldSink${index + 1}",
                        ),
                        usedFieldStems,
                    )
                val sinkEndpoint = sinkField.endpoint
                // Every field sink is paired with all field sources, whatever their topic,
                // deduplicated by endpointKey; the list is rebuilt for each sink with the same
                // result.
                val allSources = fieldSources.map { it.endpoint }.distinctBy(::endpointKey)

                if (dataAndControlFlowAnalysis.get()) {
                    val allCfg = cfgDir.resolve("${stem}_field_data_flow_view.json")
                    val cfg =
                        buildTaintConfig(
                            name = "field-data-flow-${stem}",
                            sources = allSources,
                            sink = sinkEndpoint,
                        )
                    writeEndpointMetadata(mapper, allCfg, allSources, listOf(sinkEndpoint))
                    mapper.writerWithDefaultPrettyPrinter().writeValue(allCfg, cfg)
                    allConfigs += allCfg
                    configSummaries[allCfg.absolutePath] =
                        cfg.toSummary(
                            sourceAsilByName = allSources.endpointAsilByName(),
                            sinkAsilByName = listOf(sinkEndpoint).endpointAsilByName(),
                        )
                }

                // Same rank rule as for topics: only sources whose rank is strictly below the
                // sink's rank are kept, and unranked sources never qualify.
                val sinkRank = sinkEndpoint.asilRank()
                if (sinkRank != null && cascadingFailuresAnalysis.get()) {
                    val lowerSources =
                        allSources.filter { src ->
                            val rank = src.asilRank()
                            rank != null && rank < sinkRank
                        }
                    if (lowerSources.isNotEmpty()) {
                        val lowerCfg = cfgDir.resolve("${stem}_field_lower_asil.json")
                        val cfg =
                            buildTaintConfig(
                                name = "field-lower-asil-${stem}",
                                sources = lowerSources,
                                sink = sinkEndpoint,
                            )
                        writeEndpointMetadata(mapper, lowerCfg, lowerSources, listOf(sinkEndpoint))
                        mapper.writerWithDefaultPrettyPrinter().writeValue(lowerCfg, cfg)
                        lowerConfigs += lowerCfg
                        configSummaries[lowerCfg.absolutePath] =
                            cfg.toSummary(
                                sourceAsilByName = lowerSources.endpointAsilByName(),
                                sinkAsilByName = listOf(sinkEndpoint).endpointAsilByName(),
                            )
                    }
                }
            }
        }

        // Runs after all per-sink configs, because it reads their summaries from configSummaries.
        if (generateControlFlowAllSinks.get() && dataAndControlFlowAnalysis.get()) {
            appendControlFlowAllSinksConfig(
                cfgDir = cfgDir,
                mapper = mapper,
                allConfigs = allConfigs,
                configSummaries = configSummaries,
            )
        }

        return GeneratedConfigs(
            allConfigs = allConfigs,
            lowerConfigs = lowerConfigs,
            configSummaries = configSummaries,
        )
    }

    /**
     * Collects the sources and sinks of every topic and field data-flow config through their
     * summaries, converts them back to endpoints, deduplicates them by endpointKey and writes one
     * config containing all of them. Lower-rank configs are not included. The new file's suffix
     * does not match isAllSourcesConfig, so the combined config never feeds into itself.
     */
    private fun appendControlFlowAllSinksConfig(
        cfgDir: File,
        mapper: ObjectMapper,
        allConfigs: MutableList<File>,
        configSummaries: MutableMap<String, ConfigSummary>,
    ) {
        val allSourcesConfigs =
            allConfigs
                .filter { cfg -> isAllSourcesConfig(cfg.name) }
                .distinctBy { it.absolutePath }
        // When no data-flow config was written, the method returns without adding a file.
        if (allSourcesConfigs.isEmpty()) return

        val aggregatedSources = mutableListOf<StigAnalysisEndpoint>()
        val aggregatedSinks = mutableListOf<StigAnalysisEndpoint>()
        allSourcesConfigs.forEach { cfg ->
            val summary = configSummaries[cfg.absolutePath] ?: return@forEach
            // Summary entries carry ret as true or false and params as null when empty.
            // endpointKey therefore treats the same name with different ret flags as different
            // endpoints, and buildTaintConfig later merges them by name.
            aggregatedSources +=
                summary.sources.map { source ->
                    StigAnalysisEndpoint(
                        name = source.name,
                        ret = source.ret,
                        params = source.params,
                        asil = source.asil,
                    )
                }
            aggregatedSinks +=
                summary.sinks.map { sink ->
                    StigAnalysisEndpoint(
                        name = sink.name,
                        ret = sink.ret,
                        params = sink.params,
                        asil = sink.asil,
                    )
                }
        }

        val uniqueSources = aggregatedSources.distinctBy(::endpointKey)
        val uniqueSinks = aggregatedSinks.distinctBy(::endpointKey)
        if (uniqueSources.isEmpty() || uniqueSinks.isEmpty()) return

        // The name is fixed, so at most one such file exists per run; in buildTaintRunPlan its
        // stem is AllConfiguredSinks.
        val cfg = cfgDir.resolve("AllConfiguredSinks_control_flow_all_sinks_view.json")
        val config =
            buildTaintConfig(
                name = "control-flow-all-sinks",
                sources = uniqueSources,
                sinks = uniqueSinks,
            )
        writeEndpointMetadata(mapper, cfg, uniqueSources, uniqueSinks)
        mapper.writerWithDefaultPrettyPrinter().writeValue(cfg, config)
        allConfigs += cfg
        configSummaries[cfg.absolutePath] =
            config.toSummary(
                sourceAsilByName = uniqueSources.endpointAsilByName(),
                sinkAsilByName = uniqueSinks.endpointAsilByName(),
            )
    }

    /**
     * Entry points are trimmed, freed of blanks and made distinct. Each config in allConfigs and
     * then lowerConfigs becomes one entry, so the plan order follows the config order.
     */
    private fun buildRunPlan(
        generated: GeneratedConfigs,
        normalizedEntryPoints: List<String>,
    ): List<StigPhasarRunPlanEntry> {
        val entryPoints =
            normalizedEntryPoints.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // This marker is continuable, but resolveEntryPointsFromInterfacePoints already throws
        // when the list is empty.
        check(entryPoints.isNotEmpty()) {
            "stigGeneratePhasarRunPlan postcondition failed: no entry points resolved"
        }

        val plan = mutableListOf<StigPhasarRunPlanEntry>()
        (generated.allConfigs + generated.lowerConfigs).forEach { cfg ->
            val summary =
                generated.configSummaries[cfg.absolutePath]
                    ?: error(
                        "stigGeneratePhasarRunPlan postcondition failed: missing config summary for ${cfg.absolutePath}",
                    )
            plan += buildTaintRunPlan(cfg, entryPoints, summary)
        }
        return plan
    }

    /**
     * The key includes sorted params and asil, so a different param order never splits duplicates.
     * Example: name f, ret true, params [2,1], asil B gives 'f|ret=true|params=1,2|asil=B'. A null
     * ret prints as 'null' and a null asil as an empty string.
     */
    private fun endpointKey(specEndpoint: StigAnalysisEndpoint): String = "${specEndpoint.name}|ret=${specEndpoint.ret}|params=${(specEndpoint.params.orEmpty().sorted().joinToString(","))}|asil=${specEndpoint.asil.orEmpty()}"

    /**
     * Trims the name, removes duplicate params and sorts them, and turns a blank asil into null;
     * for example, params [3,1,3] become [1,3].
     */
    private fun StigComponentInterfacePoint.toEndpoint(): StigAnalysisEndpoint =
        StigAnalysisEndpoint(
            name = name.trim(),
            ret = ret,
            params = params.distinct().sorted(),
            asil = asil?.trim()?.takeIf { it.isNotBlank() },
        )

    /**
     * Single-sink form, used for the per-sink configs.
     */
    private fun buildTaintConfig(
        name: String,
        sources: List<StigAnalysisEndpoint>,
        sink: StigAnalysisEndpoint,
    ): PhasarConfig =
        buildTaintConfig(
            name = name,
            sources = sources,
            sinks = listOf(sink),
        )

    /**
     * Merges endpoints by trimmed name in first-seen order, sources before sinks, and skips blank
     * names. Each distinct name becomes one PhasarFunctionSpec in the config.
     */
    private fun buildTaintConfig(
        name: String,
        sources: List<StigAnalysisEndpoint>,
        sinks: List<StigAnalysisEndpoint>,
    ): PhasarConfig {
        val byName = linkedMapOf<String, FunctionBuilder>()

        sources.forEach { src ->
            val srcName = src.name.trim()
            if (srcName.isBlank()) return@forEach
            val fb = byName.getOrPut(srcName) { FunctionBuilder(srcName) }
            fb.addSource(src)
        }

        sinks.forEach { sink ->
            val sinkName = sink.name.trim()
            if (sinkName.isBlank()) return@forEach
            val fb = byName.getOrPut(sinkName) { FunctionBuilder(sinkName) }
            fb.addSink(sink)
        }

        // ret is 'sink' if any sink endpoint had ret true, otherwise 'source' if any source did;
        // when both hold, only 'sink' is kept. Example: source f with ret true and params [1],
        // plus sink f with params [0], gives ret 'source' and params {source: [1], sink: [0]}.
        val functions =
            byName.values.map { builder ->
                val ret =
                    when {
                        builder.sinkRet -> "sink"
                        builder.sourceRet -> "source"
                        else -> null
                    }
                val params =
                    buildMap<String, List<Int>> {
                        if (builder.sourceParams.isNotEmpty()) {
                            put("source", builder.sourceParams.sorted())
                        }
                        if (builder.sinkParams.isNotEmpty()) {
                            put("sink", builder.sinkParams.sorted())
                        }
                    }

                PhasarFunctionSpec(
                    name = builder.name,
                    ret = ret,
                    params = params.ifEmpty { null },
                )
            }

        // The version is always 1.
        return PhasarConfig(
            name = name,
            version = 1,
            functions = functions,
        )
    }

    /**
     * Only ret == true sets the flag; null and false both leave it unchanged.
     */
    private fun FunctionBuilder.addSource(endpoint: StigAnalysisEndpoint) {
        if (endpoint.ret == true) sourceRet = true
        endpoint.params?.let(sourceParams::addAll)
    }

    private fun FunctionBuilder.addSink(endpoint: StigAnalysisEndpoint) {
        if (endpoint.ret == true) sinkRet = true
        endpoint.params?.let(sinkParams::addAll)
    }

    /**
     * Internal form of one source or sink: a function name, whether its return is marked, its
     * integer params, and optional asil text that asilRank maps to a number.
     */
    private data class StigAnalysisEndpoint(
        val name: String,
        val ret: Boolean? = null,
        val params: List<Int>? = null,
        val asil: String? = null,
    )

    private data class TopicSink(
        val topic: String,
        val endpoint: StigAnalysisEndpoint,
    )

    private data class FieldPoint(
        val topic: String,
        val field: String,
        val endpoint: StigAnalysisEndpoint,
    )

    /**
     * Accumulates all source and sink marks for one function name. The LinkedHashSet drops params
     * repeated across endpoints before they are sorted.
     */
    private class FunctionBuilder(
        val name: String,
    ) {
        var sourceRet = false
        var sinkRet = false
        val sourceParams = LinkedHashSet<Int>()
        val sinkParams = LinkedHashSet<Int>()
    }

    /**
     * Written as config JSON with NON_NULL inclusion, so a spec whose ret or params is null omits
     * that key.
     */
    private data class PhasarConfig(
        val name: String,
        val version: Int,
        val functions: List<PhasarFunctionSpec>,
    )

    private data class PhasarFunctionSpec(
        val name: String,
        val ret: String? = null,
        val params: Map<String, List<Int>>? = null,
    )

    /**
     * allConfigs holds the data-flow and combined configs and lowerConfigs the lower-rank ones;
     * configSummaries covers both, keyed by absolute path.
     */
    private data class GeneratedConfigs(
        val allConfigs: List<File>,
        val lowerConfigs: List<File>,
        val configSummaries: Map<String, ConfigSummary>,
    )

    /**
     * Reverses buildTaintConfig for the plan. A function goes to sources if its ret is 'source' or
     * it has source params, and to sinks under the same rule, so one function can appear in both.
     * asil is looked up by name in the given maps, and is null when the name is absent. Example:
     * spec f with ret 'sink' and params {source: [1]} yields source f (ret false, params [1]) and
     * sink f (ret true, params null).
     */
    private fun PhasarConfig.toSummary(
        sourceAsilByName: Map<String, String?>,
        sinkAsilByName: Map<String, String?>,
    ): ConfigSummary {
        val sources = mutableListOf<StigRunPlanEndpointSummary>()
        val sinks = mutableListOf<StigRunPlanEndpointSummary>()

        functions.forEach { fn ->
            val retIsSource = fn.ret == "source"
            val retIsSink = fn.ret == "sink"

            val sourceParams =
                fn.params?.get("source")
                    .orEmpty()
                    .sorted()
            val sinkParams =
                fn.params?.get("sink")
                    .orEmpty()
                    .sorted()

            if (retIsSource || sourceParams.isNotEmpty()) {
                sources +=
                    StigRunPlanEndpointSummary(
                        name = fn.name,
                        ret = retIsSource,
                        params = sourceParams.ifEmpty { null },
                        asil = sourceAsilByName[fn.name],
                    )
            }

            if (retIsSink || sinkParams.isNotEmpty()) {
                sinks +=
                    StigRunPlanEndpointSummary(
                        name = fn.name,
                        ret = retIsSink,
                        params = sinkParams.ifEmpty { null },
                        asil = sinkAsilByName[fn.name],
                    )
            }
        }

        return ConfigSummary(
            sources = sources.distinct(),
            sinks = sinks.distinct(),
        )
    }

    /**
     * Plan-side description of one config; its lists become the entry's sources and sinks and are
     * checked against moduleLl.
     */
    private data class ConfigSummary(
        val sources: List<StigRunPlanEndpointSummary>,
        val sinks: List<StigRunPlanEndpointSummary>,
    )

    /**
     * Content of the .endpoints.json sibling file: a name and asil for each source and sink.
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
     * For a name repeated with different asil values, associate keeps the last one.
     */
    private fun List<StigAnalysisEndpoint>.endpointAsilByName(): Map<String, String?> = associate { endpoint -> endpoint.name to endpoint.asil }

    /**
     * Turns one config file into a run-plan entry. The file-name suffix picks the view directory
     * and view name, and args builds the whole phasar-cli command line in a fixed order. Empty
     * sources or sinks fail here with messages that are not continuable.
     */
    private fun buildTaintRunPlan(
        configFile: File,
        entryPoints: List<String>,
        summary: ConfigSummary,
    ): StigPhasarRunPlanEntry {
        if (summary.sources.isEmpty()) {
            error("stigGeneratePhasarRunPlan postcondition failed: config '${configFile.name}' contains no sources")
        }
        if (summary.sinks.isEmpty()) {
            error("stigGeneratePhasarRunPlan postcondition failed: config '${configFile.name}' contains no sinks")
        }

        val outRoot = runPlanOutRoot.get().asFile
        val dataFlow = dataFlowAnalysis.get().trim()
        val callGraph = callGraphAnalysis.get().trim()
        val alias = aliasAnalysis.get().trim()

        // No suffix is the end of another, so the branch order does not change the result. The
        // stem element is discarded; only the directory and view name are used. Example:
        // vehicle_speed_topic_lower_asil.json gives
        // view4/data_flow_topics_lower_asil/vehicle_speed.
        val (_, viewDir, viewName) =
            when {
                configFile.name.endsWith("_field_lower_asil.json") -> {
                    val stem = configFile.name.removeSuffix("_field_lower_asil.json")
                    Triple(
                        stem,
                        "view6/data_flow_fields_lower_asil/$stem",
                        "view6-data-flow-fields-lower-asil",
                    )
                }

                configFile.name.endsWith("_field_data_flow_view.json") -> {
                    val stem = configFile.name.removeSuffix("_field_data_flow_view.json")
                    Triple(
                        stem,
                        "view5/data_flow_fields_all_sources/$stem",
                        "view5-data-flow-fields-all-sources",
                    )
                }

                configFile.name.endsWith("_topic_lower_asil.json") -> {
                    val stem = configFile.name.removeSuffix("_topic_lower_asil.json")
                    Triple(
                        stem,
                        "view4/data_flow_topics_lower_asil/$stem",
                        "view4-data-flow-topics-lower-asil",
                    )
                }

                // The combined config maps to view3/control_flow_all_sinks/AllConfiguredSinks,
                // sharing view3 with the topic data-flow runs.
                configFile.name.endsWith("_control_flow_all_sinks_view.json") -> {
                    val stem = configFile.name.removeSuffix("_control_flow_all_sinks_view.json")
                    Triple(
                        stem,
                        "view3/control_flow_all_sinks/$stem",
                        "view3-control-flow-all-sinks",
                    )
                }

                configFile.name.endsWith("_topic_data_flow_view.json") -> {
                    val stem = configFile.name.removeSuffix("_topic_data_flow_view.json")
                    Triple(
                        stem,
                        "view3/data_flow_topics_all_sources/$stem",
                        "view3-data-flow-topics-all-sources",
                    )
                }

                else -> {
                    // Any other name is treated as a topic data-flow view, with only .json removed
                    // to form the stem.
                    val stem = configFile.name.removeSuffix(".json")
                    Triple(
                        stem,
                        "view3/data_flow_topics_all_sources/$stem",
                        "view3-data-flow-topics-all-sources",
                    )
                }
            }

        // outDir is an absolute path under runPlanOutRoot.
        val outDir = outRoot.resolve(viewDir).absolutePath
        val autoGlobalsArgs = if (autoGlobals.get()) listOf("--auto-globals") else listOf("--auto-globals=false")
        // buildRunPlan has already normalized these entry points, so this check fails only when
        // the list passed in is empty.
        val taintEntryPoints =
            entryPoints.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (taintEntryPoints.isEmpty()) {
            throw GradleException("No taint entry points resolved for config '${configFile.name}'")
        }

        val entryArgs = taintEntryPoints.map { "--entry-points=$it" }

        val modeArgs =
            buildList {
                if (emitGraphicalReport.get()) add("--emit-graphical-report")
                if (emitTextReport.get()) add("--emit-text-report")
                if (emitRawResults.get()) add("--emit-raw-results")
            }

        val modulePath = moduleBc.get().asFile.absolutePath
        // With the defaults, args reads: phasar-cli --module=/abs/module.bc --entry-points=main
        // --auto-globals=false -D ifds-taint -C otf --alias-analysis=cflsteens
        // --analysis-config=/abs/cfg.json --emit-graphical-report --emit-text-report
        // --emit-raw-results --out=/abs/out/view3/.... -D and -C take their values as separate
        // elements.
        val args =
            buildList {
                add(phasarCli.get())
                add("--module=$modulePath")
                addAll(entryArgs)
                addAll(autoGlobalsArgs)
                add("-D")
                add(dataFlow)
                add("-C")
                add(callGraph)
                add("--alias-analysis=$alias")
                add("--analysis-config=${configFile.absolutePath}")
                addAll(modeArgs)
                add("--out=$outDir")
            }

        return StigPhasarRunPlanEntry(
            view = viewName,
            entryPoints = taintEntryPoints,
            config = configFile.absolutePath,
            sources = summary.sources,
            sinks = summary.sinks,
            outDir = outDir,
            args = args,
        )
    }

    /**
     * Replaces only a trailing .json, so a_topic_data_flow_view.json maps to
     * a_topic_data_flow_view.endpoints.json in the same directory.
     */
    private fun endpointMetadataFileForConfig(configFile: File): File {
        val name = configFile.name
        return configFile.resolveSibling(name.removeSuffix(".json") + ".endpoints.json")
    }

    /**
     * Deduplicates sources and sinks by name, keeping the first asil for each, and writes the file
     * at the path endpointMetadataFileForConfig gives for configFile, which is where validation
     * looks for it.
     */
    private fun writeEndpointMetadata(
        mapper: ObjectMapper,
        configFile: File,
        sources: List<StigAnalysisEndpoint>,
        sinks: List<StigAnalysisEndpoint>,
    ) {
        val metadata =
            EndpointAsilMetadata(
                sources = sources.map { EndpointAsilEntry(it.name, it.asil) }.distinctBy { it.name },
                sinks = sinks.map { EndpointAsilEntry(it.name, it.asil) }.distinctBy { it.name },
            )
        val metadataFile = endpointMetadataFileForConfig(configFile)
        mapper.writerWithDefaultPrettyPrinter().writeValue(metadataFile, metadata)
    }

    /**
     * Only the per-sink data-flow configs count; lower-rank and combined configs are excluded.
     */
    private fun isAllSourcesConfig(fileName: String): Boolean = fileName.endsWith("_topic_data_flow_view.json") || fileName.endsWith("_field_data_flow_view.json")

    /**
     * Deletes regular files in cfgDir that end in a generated suffix, including every
     * .endpoints.json, and returns how many deletions succeeded. listFiles returns null when
     * cfgDir is missing or unreadable, giving 0. Other files in the directory are left alone.
     */
    private fun cleanupGeneratedConfigFiles(cfgDir: File): Int {
        val deleted =
            cfgDir
                .listFiles { file: File ->
                    file.isFile &&
                        (
                            file.name.endsWith("_topic_data_flow_view.json") ||
                                file.name.endsWith("_topic_lower_asil.json") ||
                                file.name.endsWith("_field_data_flow_view.json") ||
                                file.name.endsWith("_field_lower_asil.json") ||
                                file.name.endsWith("_control_flow_all_sinks_view.json") ||
                                file.name.endsWith(".endpoints.json")
                        )
                }?.count { file -> file.delete() }
                ?: 0
        return deleted
    }

    private fun sanitizeFileStem(
        value: String,
        fallback: String,
    ): String {
        // Each run of characters other than letters, digits, dot, underscore and hyphen becomes
        // one underscore, then leading and trailing underscores are stripped. A blank result uses
        // the fallback.
        val normalized = value.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_')
        return normalized.ifBlank { fallback }
    }

    /**
     * Trims and uppercases first, so 'asil_b' and ' b ' both give 2, while 'ASIL B' with a space,
     * or any other text, gives null. QM ranks lowest at 0.
     */
    private fun StigAnalysisEndpoint.asilRank(): Int? =
        when (asil?.trim()?.uppercase()) {
            "A", "ASIL_A" -> 1
            "B", "ASIL_B" -> 2
            "C", "ASIL_C" -> 3
            "D", "ASIL_D" -> 4
            "QM" -> 0
            else -> null
        }

    /**
     * Keeps each symbol matched on a define or declare line, in file order, with surrounding
     * quotes removed.
     */
    private fun loadLlDeclaredOrDefinedSymbols(moduleLlFile: File): Set<String> {
        val symbols = linkedSetOf<String>()
        moduleLlFile.forEachLine { line ->
            val match = llDefineOrDeclareSymbolRegex.find(line) ?: return@forEachLine

            val symbol = normalizeLlSymbol(match.groupValues.getOrNull(1).orEmpty().trim())
            if (symbol.isNotBlank()) {
                symbols += symbol
            }
        }
        if (symbols.isEmpty()) {
            throw GradleException("No LLVM declared/defined symbols found in ${moduleLlFile.absolutePath}")
        }
        return symbols
    }

    private fun normalizeLlSymbol(symbol: String): String {
        return symbol.trim().removeSurrounding("\"")
    }

    companion object {
        private val llDefineOrDeclareSymbolRegex = Regex("^\\s*(?:define|declare)\\b.*@([^ (]+)\\(")
        /**
         * These suffixes name each kind of generated file. The same strings appear as literals in
         * buildTaintRunPlan, isAllSourcesConfig, cleanupGeneratedConfigFiles and the generation
         * code, so renaming one means changing every place it is used.
         */
        private const val topicAllSourcesSuffix = "_topic_data_flow_view.json"
        private const val topicLowerAsilSuffix = "_topic_lower_asil.json"
        private const val fieldAllSourcesSuffix = "_field_data_flow_view.json"
        private const val fieldLowerAsilSuffix = "_field_lower_asil.json"
        private const val controlFlowAllSinksSuffix = "_control_flow_all_sinks_view.json"
        private const val endpointMetadataSuffix = ".endpoints.json"
    }
}
