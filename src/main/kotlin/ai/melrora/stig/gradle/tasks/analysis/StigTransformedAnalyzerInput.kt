/*
 * Reads captured transformed-analyzer evidence from a directory or ZIP, verifies its inventory and
 * every payload, then cross-checks the run plan, any P6 module selection, module bitcode and IR,
 * taint configs and endpoint sidecars. Only the files needed to replay are extracted.
 * readTransformedAnalyzerInput drives this flow, calling analyzerConfigurationFromRunPlan when no
 * captured analyzer output was extracted and validateTransformedConfiguration for each run.
 * validateTransformedOutputLocation separately limits where replay output may be written, and uses
 * the marker constant to recognize a directory this mode owns. Results come back as one
 * TransformedAnalyzerInput holding a TransformedAnalyzerRun for each chosen run.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import ai.melrora.stig.engine.analysis.StigRunPlanEndpointSummary
import ai.melrora.stig.gradle.support.loadLlDeclaredOrDefinedSymbols
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.GradleException
import java.io.File
import java.nio.file.Files

/**
 * Marker file name; validateTransformedOutputLocation accepts a non-empty output directory only
 * when this file exists and holds exactly "1\n".
 */
internal const val TRANSFORMED_OUTPUT_MARKER = ".stig-transformed-analyzer-output"

/**
 * When requestedRun is set, it must name a stem in the plan, and it limits both the extracted
 * analysis/<stem>/ files and the returned runs to that one stem. progress receives (verified,
 * total) payload counts.
 */
internal fun readTransformedAnalyzerInput(
    input: File,
    modulePath: String,
    extractedDirectory: File,
    requestedRun: String? = null,
    password: CharArray? = null,
    progress: (Int, Int) -> Unit = { _, _ -> },
): TransformedAnalyzerInput {
    val mapper = jacksonObjectMapper()
    // Any input that is not a directory is treated as a ZIP, including a path that does not exist.
    val kind = if (input.isDirectory) {
        "DIRECTORY"
    } else {
        "ZIP"
    }
    // use closes the evidence source on every exit, including each failed require below.
    return AuditEvidenceSource(
        input,
        kind,
        password,
        modulePath,
    ).use { evidence ->
        require(evidence.manifest.path("gradleProjectPath").asText() == modulePath) {
            "Captured module ${evidence.manifest.path("gradleProjectPath").asText()} differs from requested $modulePath."
        }
        // checkInventory collects problems into the list instead of throwing, so all of them are
        // reported together in one message.
        val issues = mutableListOf<StigEvidenceAuditIssue>()
        evidence.checkInventory(issues)
        require(
            issues.isEmpty(),
        ) { "Invalid transformed evidence inventory: ${issues.joinToString { "${it.artifact}: ${it.message}" }}" }
        evidence.payloads.forEachIndexed { index, _ ->
            evidence.verify(evidence.payloads[index])
            // Progress fires every 100 payloads and at the last one: 250 payloads give calls at
            // 100, 200 and 250, while zero payloads give none.
            if ((index + 1) % 100 == 0 || index + 1 == evidence.payloads.size) {
                progress(index + 1, evidence.payloads.size)
            }
        }

        // Archive paths used for existence checks; required() fails with a guidance message when a
        // needed path is absent.
        val paths = evidence.payloads.map(StigEvidenceAuditPayload::path).toSet()

        fun required(path: String): String {
            require(path in paths) {
                "Missing transformed analyzer input '$path'. This checkpoint needs the final P5 bitcode, " +
                    "its run plan and configurations. Older configuration-only archives did not capture these " +
                    "inputs; collect new configuration evidence with this STIG version."
            }
            return path
        }

        // The presence of the sliced plan alone selects P6 mode; otherwise the plain P5 plan must
        // exist.
        val sliced = "run-plan/stig_analyzer_runs.sliced.json" in paths
        val planPath = required(
            if (sliced) {
                "run-plan/stig_analyzer_runs.sliced.json"
            } else {
                "run-plan/stig_analyzer_runs.json"
            },
        )
        val runs = mapper.convertValue<List<StigAnalyzerRunPlanEntry>>(
            evidence.readVerifiedJson(planPath),
            mapper.typeFactory.constructCollectionType(
                List::class.java,
                StigAnalyzerRunPlanEntry::class.java,
            ),
        )
        require(runs.isNotEmpty()) { "Transformed analyzer run plan is empty: $planPath" }
        // Each stem must be a single path segment that safeAnalysisArchivePath leaves unchanged,
        // because it is interpolated into analysis/<stem>/ paths; stems must also be unique.
        val stems = runs.map { entry ->
            replayRunStem(entry) ?: throw IllegalArgumentException("Captured run has no identity.")
        }
        stems.forEach { stem ->
            require(safeAnalysisArchivePath(stem) == stem && '/' !in stem) { "Invalid run identity: $stem" }
        }
        require(stems.distinct().size == stems.size) { "Duplicate run identities in $planPath." }
        require(requestedRun == null || requestedRun in stems) {
            "Unknown captured run '$requestedRun'. Available runs: ${stems.joinToString()}."
        }
        // Sliced mode requires the selected-module inventory. Unsliced mode forbids every P6
        // artifact, requires the P5 bitcode and IR, and requires every run to yield the same
        // single --module value.
        val selected = if (sliced) {
            mapper.convertValue<List<ReplaySelectedP6Module>>(
                evidence.readVerifiedJson(required("selected_p6_modules.json")),
                mapper.typeFactory.constructCollectionType(
                    List::class.java,
                    ReplaySelectedP6Module::class.java,
                ),
            )
        } else {
            require("selected_p6_modules.json" !in paths && paths.none { it.startsWith("analysis/") }) {
                "Captured P6 evidence requires its sliced run plan and exact selected-module inventory."
            }
            required("llvm/p5/module.bc")
            required("llvm/p5/module.ll")
            val finalModules = runs.map { entry ->
                analyzerOptionValues(entry.args, "--module").singleOrNull()
            }
            require(finalModules.distinct().size == 1) {
                "An unsliced P5 plan must select one final P5 module."
            }
            emptyList()
        }
        // Stems are compared as sorted lists, so a missing, extra or duplicated selection fails.
        if (sliced) {
            require(
                selected.map(ReplaySelectedP6Module::runStem).sorted() == stems.sorted(),
            ) {
                "selected_p6_modules.json and the sliced run plan identify different runs."
            }
        }
        // Only the run plan, P5/P6 LLVM files, four fixed metadata files and the analysis outputs
        // of the replayed runs are extracted; other verified payloads stay in the source.
        val executionPaths = paths.filter { path ->
            path.startsWith("run-plan/") ||
                path.startsWith("llvm/p5/") ||
                path.startsWith("llvm/p6/") ||
                path in setOf(
                    "selected_p6_modules.json",
                    "pipeline_status.json",
                    "review/transform_review.json",
                    "configuration/bitcode_transform_registry.json",
                ) ||
                stems.filter { requestedRun == null || it == requestedRun }
                    .any { stem -> path.startsWith("analysis/$stem/") }
        }.toSet()
        // Maps archive path to extracted file; getValue below throws for any path that was not in
        // executionPaths.
        val files = evidence.materialize(
            extractedDirectory,
            executionPaths,
        ).associate { it.path to it.file }
        val prepared = runs.zip(stems)
            .filter { (_, stem) -> requestedRun == null || stem == requestedRun }
            .map { (entry, stem) ->
                val selectedModule = selected.singleOrNull { it.runStem == stem }
                // moduleBc takes precedence. An unsliced entry without it falls back to its sole
                // --module, while a sliced entry without it gets "", which then fails the blank
                // check.
                val configuredModule = entry.moduleBc ?: if (!sliced) {
                    analyzerOptionValues(entry.args, "--module").singleOrNull().orEmpty()
                } else {
                    ""
                }
                require(
                    configuredModule.isNotBlank() &&
                        analyzerOptionValues(entry.args, "--module").singleOrNull() == configuredModule,
                ) { "Run '$stem' has inconsistent moduleBc and --module identities." }
                // A run with no selection must not name a module profile; a selected run must
                // match that selection's configured bitcode and profile.
                if (selectedModule == null) {
                    require(entry.moduleProfile == null) {
                        "An unsliced P5 plan cannot name a P6 module profile: $stem"
                    }
                } else {
                    require(
                        selectedModule.configuredModuleBc == configuredModule &&
                            selectedModule.moduleProfile == entry.moduleProfile,
                    ) { "Run '$stem' differs from its captured P6 module selection." }
                }
                // P6 runs use their own archived module paths; P5 runs share the fixed P5 bitcode
                // and IR.
                val bcPath = selectedModule?.archiveBcPath ?: "llvm/p5/module.bc"
                val llPath = selectedModule?.archiveLlPath ?: "llvm/p5/module.ll"
                val bc = files.getValue(required(bcPath))
                val ll = files.getValue(required(llPath))
                // Both size and SHA-256 are checked for the .bc and the .ll, with hashes compared
                // case-insensitively.
                if (selectedModule != null) {
                    require(
                        selectedModule.bytes == bc.length() &&
                            selectedModule.sha256.equals(sha256(bc), ignoreCase = true) &&
                            selectedModule.llBytes == ll.length() &&
                            selectedModule.llSha256.equals(sha256(ll), ignoreCase = true),
                    ) { "selected_p6_modules.json does not match the exact module for '$stem'." }
                }
                // The archived config is looked up by file name alone under run-plan/all/. Its
                // .endpoints.json sidecar is fetched only to require that it was extracted, since
                // validateTransformedConfiguration reads it from beside the config.
                val originalConfig = entry.config.orEmpty()
                require(
                    originalConfig.isNotBlank() &&
                        analyzerOptionValues(entry.args, "--config").singleOrNull() == originalConfig,
                ) { "Run '$stem' has inconsistent config and --config identities." }
                val configFile = files.getValue(required("run-plan/all/${File(originalConfig).name}"))
                files.getValue(
                    required("run-plan/all/${File(originalConfig).nameWithoutExtension}.endpoints.json"),
                )
                // --out must appear exactly once. Its file name locates the captured analyzer
                // output under analysis/<stem>/; when that file was not extracted, the
                // configuration is rebuilt from the plan arguments instead.
                val originalOut = analyzerOptionValues(entry.args, "--out").singleOrNull()
                    ?: throw GradleException("Run '$stem' must declare exactly one --out.")
                val capturedConfiguration = files[
                    "analysis/$stem/${File(originalOut).name}",
                ]?.let(::readCapturedAnalyzerConfiguration)
                    ?: analyzerConfigurationFromRunPlan(entry)
                val selectedSources = entry.sources.orEmpty()
                val selectedSinks = entry.sinks.orEmpty()
                // Compared as sets, so order and duplicates in entry points, sources and sinks do
                // not matter here.
                require(
                    capturedConfiguration.entryPoints.toSet() == entry.entryPoints.toSet() &&
                        capturedConfiguration.configuredSources.toSet() == selectedSources.map { it.name }.toSet() &&
                        capturedConfiguration.configuredSinks.toSet() == selectedSinks.map { it.name }.toSet() &&
                        capturedConfiguration.analysisKind == entry.analysisKind,
                ) { "Run '$stem' differs from its captured analyzer configuration." }
                // Checks the plan arguments against the configuration, then the config file
                // against the run and its IR.
                validateArchivedAnalyzerSemantics(entry.args, capturedConfiguration)
                validateTransformedConfiguration(configFile, ll, entry)
                TransformedAnalyzerRun(
                    stem,
                    entry,
                    bc,
                    ll,
                    bcPath,
                    configFile,
                    capturedConfiguration,
                )
            }
        // payloadCount counts every verified payload, not only the extracted ones.
        TransformedAnalyzerInput(
            evidence.manifest,
            evidence.payloads.size,
            prepared,
        )
    }
}

/**
 * --max-sinks-per-solver may appear at most once and must be a positive integer: "0" or "abc"
 * throws, and absence gives a null capacity. Solver, alias, call-graph mode and analysis kind must
 * each appear exactly once with a non-blank value. Path feasibility falls back to "no-check" when
 * absent or repeated. Each emit flag is true when the bare flag is present, and the lists are
 * sorted.
 */
internal fun analyzerConfigurationFromRunPlan(
    run: StigAnalyzerRunPlanEntry,
): ReplayCapturedAnalyzerConfiguration {
    val maxSinks = analyzerOptionValues(run.args, "--max-sinks-per-solver")
    require(maxSinks.size <= 1) { "Duplicate --max-sinks-per-solver in transformed run plan." }
    val capacity = maxSinks.singleOrNull()?.let { value ->
        value.toIntOrNull()?.takeIf { it > 0 }
            ?: throw IllegalArgumentException("Invalid --max-sinks-per-solver=$value")
    }
    fun plannedValue(option: String): String =
        analyzerOptionValues(run.args, option).singleOrNull()?.takeIf(String::isNotBlank)
            ?: throw GradleException("Transformed run plan must declare one explicit $option value.")
    return ReplayCapturedAnalyzerConfiguration(
        solver = plannedValue("--solver"),
        alias = plannedValue("--alias-analysis"),
        callGraph = plannedValue("--call-graph-mode"),
        pathFeasibility = analyzerOptionValues(run.args, "--path-feasibility-mode").singleOrNull()
            ?: "no-check",
        analysisKind = plannedValue("--analysis-kind"),
        entryPoints = run.entryPoints.sorted(),
        configuredSources = run.sources.orEmpty().map { it.name }.sorted(),
        configuredSinks = run.sinks.orEmpty().map { it.name }.sorted(),
        maxSinksPerSolver = capacity,
        emitLeaks = "--emit-leaks" in run.args,
        emitDataFlowGraph = "--emit-data-flow-graph" in run.args,
        emitControlFlowGraph = "--emit-control-flow-graph" in run.args,
        emitFeasibility = "--emit-feasibility" in run.args,
    )
}

/**
 * Entry points are compared as ordered lists and must be non-empty, which is stricter than the set
 * comparison made by the caller.
 */
private fun validateTransformedConfiguration(
    config: File,
    moduleLl: File,
    run: StigAnalyzerRunPlanEntry,
) {
    val tree = jacksonObjectMapper().readTree(config)
    val configEntryPoints = tree.path("entryPoints").map(JsonNode::asText)
    require(
        configEntryPoints == run.entryPoints &&
            run.entryPoints.isNotEmpty(),
    ) {
        "Captured config and run plan disagree on entry points: ${config.name}."
    }
    // A function counts as an endpoint of a kind when its ret equals the kind or its params object
    // holds a non-empty array under that kind.
    fun endpointNames(kind: String): Set<String> =
        tree.path("functions").filter {
            it.path("ret").asText() == kind || it.path("params").path(kind).size() > 0
        }.map { it.path("name").asText() }.toSet()
    val sourceNames = run.sources.orEmpty().map(StigRunPlanEndpointSummary::name).toSet()
    val sinkNames = run.sinks.orEmpty().map(StigRunPlanEndpointSummary::name).toSet()
    require(
        endpointNames("source") == sourceNames &&
            endpointNames("sink") == sinkNames,
    ) { "Captured config and run plan disagree on selected sources/sinks: ${config.name}." }
    // For each endpoint, the ret flag must equal whether any function with that name returns the
    // kind. The parameter indices of all such functions, taken as a set, must equal the endpoint's
    // params: [0, 2] matches functions listing 2 and 0 in any order.
    listOf(
        "source" to run.sources.orEmpty(),
        "sink" to run.sinks.orEmpty(),
    ).forEach { (kind, endpoints) ->
        endpoints.forEach { endpoint ->
            val functions = tree.path("functions").filter { it.path("name").asText() == endpoint.name }
            val hasReturn = functions.any { it.path("ret").asText() == kind }
            val hasParameter = functions.flatMap {
                it.path("params").path(kind).map(JsonNode::asInt)
            }.toSet() == endpoint.params.orEmpty().toSet()
            require(
                hasReturn == endpoint.ret &&
                    hasParameter,
            ) {
                "Captured config differs from the run-plan $kind return/parameter selection for ${endpoint.name}."
            }
        }
    }
    val mapper = jacksonObjectMapper()
    // The sidecar is read from the config file's directory, and its sources and sinks are compared
    // with the plan as name/asil pairs sorted by name.
    val sidecar = mapper.readTree(
        config.parentFile.resolve("${config.nameWithoutExtension}.endpoints.json"),
    )
    listOf(
        "sources" to run.sources.orEmpty(),
        "sinks" to run.sinks.orEmpty(),
    ).forEach { (kind, endpoints) ->
        val expected = endpoints.map { it.name to it.asil }.sortedBy { it.first }
        val actual = sidecar.path(kind).map {
            it.path("name").asText() to it.path("asil").asText()
        }.sortedBy { it.first }
        require(actual == expected) {
            "Captured endpoint sidecar differs from run-plan $kind: ${config.name}."
        }
    }
    // Every entry point, source and sink name must be declared or defined in the module IR.
    val required = run.entryPoints +
        run.sources.orEmpty().map(StigRunPlanEndpointSummary::name) +
        run.sinks.orEmpty().map(StigRunPlanEndpointSummary::name)
    val missing = required.toSet() - loadLlDeclaredOrDefinedSymbols(moduleLl)
    require(missing.isEmpty()) {
        "Required analyzer symbols are absent from ${moduleLl.name}: ${missing.joinToString()}."
    }
}

/**
 * Paths are compared after canonicalization. The output needs at least two name components, must
 * not be the project root, and must neither contain nor lie inside the input or the normal
 * pipeline output.
 */
internal fun validateTransformedOutputLocation(
    input: File,
    output: File,
    normalOutput: File,
    projectRoot: File,
    checkOwnership: Boolean = true,
) {
    val target = output.canonicalFile.toPath()
    val source = input.canonicalFile.toPath()
    val normal = normalOutput.canonicalFile.toPath()
    require(target.nameCount >= 2 && target != projectRoot.canonicalFile.toPath()) {
        "Invalid analyzer output directory: $output"
    }
    require(!target.startsWith(source) && !source.startsWith(target)) {
        "Analyzer output must be outside and must not contain --from: $output"
    }
    require(!target.startsWith(normal) && !normal.startsWith(target)) {
        "Transformed output must be separate from normal pipeline output: $output"
    }
    // With checkOwnership false, only the location rules above apply.
    if (!checkOwnership) return
    require(!output.exists() || output.isDirectory) { "Analyzer output is not a directory: $output" }
    // listFiles yields null for a missing path, which becomes an empty array; for an existing
    // directory that cannot be listed, this throws.
    val entries = output.listFiles()
        ?: if (output.exists()) {
            throw IllegalArgumentException("Cannot inspect analyzer output: $output")
        } else {
            emptyArray()
        }
    fun File.text(): String? = takeIf(File::isFile)?.readText()
    // all() is true on an empty array, so a missing or empty output passes. An analyzer entry that
    // is a symbolic link, or that is not empty, does not count.
    val emptyAnalyzerDirectory = entries.all {
        it.name == "analyzer" && !Files.isSymbolicLink(it.toPath()) &&
            it.isDirectory && it.listFiles()?.isEmpty() == true
    }
    // Reuse an existing directory only if it holds nothing but an empty analyzer directory or carries the marker.
    require(
        emptyAnalyzerDirectory ||
            output.resolve(TRANSFORMED_OUTPUT_MARKER).text() == "1\n",
    ) { "Analyzer output directory is non-empty and is not owned by transformed mode: $output" }
}

/**
 * A captured analyzer run ready to replay: its [stem], the captured plan entry [run], its [module] (bitcode) and
 * [moduleLl] as extracted, the module's path in the archive, its taint [config] and the analyzer [configuration] it
 * ran with.
 */
internal data class TransformedAnalyzerRun(
    val stem: String,
    val run: StigAnalyzerRunPlanEntry,
    val module: File,
    val moduleLl: File,
    val moduleArchivePath: String,
    val config: File,
    val configuration: ReplayCapturedAnalyzerConfiguration,
)

/** Verified transformed evidence: its [manifest], the number of payloads verified, and the [runs] to replay. */
internal data class TransformedAnalyzerInput(
    val manifest: JsonNode,
    val payloadCount: Int,
    val runs: List<TransformedAnalyzerRun>,
)
