package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.resolveExecutable
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class StigAnalyzeP7ConvertPhasarToDotTask : DefaultTask() {
    companion object {}

    enum class IndirectDispatchResolutionMode {
        STRICT,
        SLOT_SIGNATURE_FALLBACK,
    }

    /**
     * Main conversion loop.
     *
     * Responsibilities:
     * 1) Deletes previous converted output.
     * 2) Resolves optional dependencies (cxxfilt, entry-point map).
     * 3) Iterates configured views (cfg root + view root) and executes conversion for each sink.
     * 4) Aggregates success/skip metrics for deterministic lifecycle logging.
     */
    @TaskAction
    fun run() {
        logger.lifecycle("stigConvertPhasarRawToDot: start")

        val startedAt = System.nanoTime()
        // Postcondition violations are collected across all sinks and reported together at the end.
        val accumulatedPostconditionViolations = ArrayList<String>()

        // The output directory is emptied before any skip check. Every early return below still
        // leaves an empty directory, and no diagrams from an earlier run survive.
        val convertedRoot = convertedOutputDir.get().asFile
        if (convertedRoot.exists()) {
            convertedRoot.deleteRecursively()
        }
        convertedRoot.mkdirs()

        val generateReduced = enableReducedDataFlowGraph.get()
        val generateFull = enableFullDataFlowGraph.get()
        // With both graph kinds disabled, nothing is read, not even the phasar output. The emptied
        // output directory is the only result.
        if (!generateReduced && !generateFull) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: both reduced and full graph generation disabled; skipping",
            )
            // Integer division truncates nanoseconds to whole milliseconds, and dividing by 1000.0
            // then prints seconds. For example, 1_534_900_000 ns gives 1534 ms and "1.534 s".
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigConvertPhasarRawToDot: done (${elapsedMs / 1000.0} s)")
            return
        }

        val outRoot = phasarOutputDir.orNull?.asFile
        val cfgRoot = configDir.orNull?.asFile
        // Missing inputs end the task without an error. The output directory has already been
        // emptied by this point.
        if (outRoot == null || !outRoot.exists()) {
            logger.lifecycle("stigConvertPhasarRawToDot: phasar output dir missing; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigConvertPhasarRawToDot: done (${elapsedMs / 1000.0} s)")
            return
        }
        if (cfgRoot == null || !cfgRoot.exists()) {
            logger.lifecycle("stigConvertPhasarRawToDot: config dir missing; skipping")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigConvertPhasarRawToDot: done (${elapsedMs / 1000.0} s)")
            return
        }

        // With demangling off, no binary is resolved. A failed resolution gives null instead of
        // failing the task, so conversion goes on without demangling.
        val cxxfiltResolved = if (demangle.get()) runCatching { resolveExecutable(cxxfiltBinary.get()) }.getOrNull() else null
        // Keep strict vtable-resolution capability independent from the demangle toggle.
        val cxxfiltResolvedForStrictResolution = runCatching { resolveExecutable(cxxfiltBinary.get()) }.getOrNull()
        // The run plan is optional. When it is unset or absent on disk, no entry points are loaded
        // and every sink gets an empty list.
        val runPlanFile = phasarRunPlanFile.orNull?.asFile?.takeIf { it.exists() }
        val entryPointsByViewAndSink = if (runPlanFile != null) {
            parseEntryPointsByViewAndSink(runPlanFile, outRoot)
        } else {
            emptyMap()
        }
        if (entryPointsByViewAndSink.isNotEmpty()) {
            logger.lifecycle(
                "stigConvertPhasarRawToDot: loaded entry points for {} view/sink pair(s) from '{}'",
                entryPointsByViewAndSink.size,
                phasarRunPlanFile.get().asFile.absolutePath,
            )
        }
        logger.lifecycle(
            "stigConvertPhasarRawToDot: settings reduced={}, full={}, includeControlFlowInFullGraph={}, trimFullToSourceSinkPaths={}, simplifyMode={}, asilColoring={}, asilPaletteStyle='{}', controlFlowEntryPointAsil='{}'",
            generateReduced,
            generateFull,
            includeControlFlowInFullGraph.get(),
            trimFullGraphToSourceSinkPaths.get(),
            simplifyFullGraphMode.get(),
            enableAsilColoring.get(),
            asilPaletteStyle.get(),
            controlFlowEntryPointAsil.get(),
        )
        logger.lifecycle(
            "stigConvertPhasarRawToDot: controlFlowOnly trim to endpoints={}",
            trimControlFlowOnlyGraphToEndpoints.get(),
        )

        // These are read once here and passed unchanged to every sink.
        val paletteStyle = asilPaletteStyle.get()
        val entryPointAsil = FullGraphAsil.fromAsil(controlFlowEntryPointAsil.get())
        val indirectDispatchMode = controlFlowIndirectDispatchMode.get()

        logger.lifecycle(
            "stigConvertPhasarRawToDot: control-flow indirect dispatch mode='{}'",
            indirectDispatchMode,
        )

        val converted = mutableListOf<String>()
        val skipped = mutableListOf<String>()

        // Default for group views that only publish *_data_flow (and combined variants).
        val defaultIncludeControlFlowInFullGraph = includeControlFlowInFullGraph.get()

        val depth = analysisDepth.get()
        val wantGroup = depth == AnalysisDepth.GROUP || depth == AnalysisDepth.BOTH
        val wantLeaf = depth == AnalysisDepth.LEAF || depth == AnalysisDepth.BOTH
        val showDcfData = showDataFlowDiagramsForDataAndControlFlow.get()
        val showDcfControl = showControlFlowDiagramsForDataAndControlFlow.get()
        val showDcfCombined = showCombinedDiagramsForDataAndControlFlow.get()
        val showCasData = showDataFlowDiagramsForCascadingFailures.get()
        val showCasCombined = showCombinedDiagramsForCascadingFailures.get()

        // Views are processed in this list order. The control_flow and all_sinks views are added
        // whatever the analysis depth. Only the data_flow views depend on it, and BOTH adds both
        // the group and the leaf variant.
        val allViewSpecs = buildList {
            if (showDcfControl) {
                add(
                    ViewSpec(
                        viewPath = StigAnalysisPaths.buildParentDir(
                            "data_and_control_flow_analysis",
                            AnalysisDepth.GROUP,
                            view = "control_flow",
                        ),
                        cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                            "data_and_control_flow_analysis",
                            AnalysisDepth.GROUP,
                            "control_flow",
                        ),
                        includeControlFlowInFullGraph = true,
                        controlFlowOnly = true,
                    ),
                )
            }
            if (showDcfData) {
                add(
                    ViewSpec(
                        viewPath = StigAnalysisPaths.buildParentDir(
                            "data_and_control_flow_analysis",
                            AnalysisDepth.GROUP,
                            view = "all_sinks",
                        ),
                        cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                            "data_and_control_flow_analysis",
                            AnalysisDepth.GROUP,
                            "all_sinks",
                        ),
                        includeControlFlowInFullGraph = showDcfCombined || defaultIncludeControlFlowInFullGraph,
                    ),
                )
            }
            if (showCasData) {
                add(
                    ViewSpec(
                        viewPath = StigAnalysisPaths.buildParentDir(
                            "cascading_failure_analysis",
                            AnalysisDepth.GROUP,
                            view = "all_sinks",
                        ),
                        cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                            "cascading_failure_analysis",
                            AnalysisDepth.GROUP,
                            "all_sinks",
                        ),
                        includeControlFlowInFullGraph = showCasCombined || defaultIncludeControlFlowInFullGraph,
                    ),
                )
            }
            if (wantGroup) {
                if (showDcfData) {
                    add(
                        ViewSpec(
                            viewPath = StigAnalysisPaths.buildParentDir(
                                "data_and_control_flow_analysis",
                                AnalysisDepth.GROUP,
                                view = "data_flow",
                            ),
                            cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                                "data_and_control_flow_analysis",
                                AnalysisDepth.GROUP,
                                "data_flow",
                            ),
                            includeControlFlowInFullGraph = showDcfCombined || defaultIncludeControlFlowInFullGraph,
                        ),
                    )
                }
                if (showCasData) {
                    add(
                        ViewSpec(
                            viewPath = StigAnalysisPaths.buildParentDir(
                                "cascading_failure_analysis",
                                AnalysisDepth.GROUP,
                                view = "data_flow",
                            ),
                            cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                                "cascading_failure_analysis",
                                AnalysisDepth.GROUP,
                                "data_flow",
                            ),
                            includeControlFlowInFullGraph = showCasCombined || defaultIncludeControlFlowInFullGraph,
                        ),
                    )
                }
            }
            if (wantLeaf) {
                if (showDcfData) {
                    add(
                        ViewSpec(
                            viewPath = StigAnalysisPaths.buildParentDir(
                                "data_and_control_flow_analysis",
                                AnalysisDepth.LEAF,
                                view = "data_flow",
                            ),
                            cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                                "data_and_control_flow_analysis",
                                AnalysisDepth.LEAF,
                                "data_flow",
                            ),
                            includeControlFlowInFullGraph = showDcfCombined || defaultIncludeControlFlowInFullGraph,
                        ),
                    )
                }
                if (showCasData) {
                    add(
                        ViewSpec(
                            viewPath = StigAnalysisPaths.buildParentDir(
                                "cascading_failure_analysis",
                                AnalysisDepth.LEAF,
                                view = "data_flow",
                            ),
                            cfgRelDir = StigAnalysisPaths.phasarConfigParentDir(
                                "cascading_failure_analysis",
                                AnalysisDepth.LEAF,
                                "data_flow",
                            ),
                            includeControlFlowInFullGraph = showCasCombined || defaultIncludeControlFlowInFullGraph,
                        ),
                    )
                }
            }
        }
        val viewSpecs = allViewSpecs

        // Strict vtable-resolution must be explicit: only run and validate preconditions
        // when control-flow-only views are actually present in this conversion run.
        val strictControlFlowRequested = viewSpecs.any { spec ->
            spec.controlFlowOnly && run {
                val viewRoot = outRoot.resolve(spec.viewPath)
                viewRoot.exists() && viewRoot.isDirectory
            }
        }
        // This is called even when no control-flow view is requested; the flag decides whether
        // anything is checked. The returned index is shared by every sink of every view.
        val vtableDispatchIndex = runPreconditionChecksForControlFlowResolution(
            controlFlowViewRequested = strictControlFlowRequested,
            llvmModuleLlFile = llvmModuleLlFile.orNull?.asFile,
            cxxfiltResolvedForStrictResolution = cxxfiltResolvedForStrictResolution,
        )

        for (spec in viewSpecs) {
            val sourceViewRoot = outRoot.resolve(spec.viewPath)
            val outputViewRoot = convertedRoot.resolve(spec.viewPath)
            // A view with no directory in the phasar output is passed over silently and is not
            // counted as skipped.
            if (!sourceViewRoot.exists() || !sourceViewRoot.isDirectory) continue

            // listFiles gives null on an I/O error, which leaves the view with no sinks. Sinks are
            // sorted by name so that the log lines and the order of accumulated violations stay
            // the same between runs.
            sourceViewRoot.listFiles()
                ?.filter { it.isDirectory }
                ?.sortedBy { it.name }
                ?.forEach sinkLoop@{ sourceSinkDir ->
                    val sink = sourceSinkDir.name
                    val outputSinkDir = outputViewRoot.resolve(sink)
                    // This must match the keys built by parseEntryPointsByViewAndSink. For
                    // viewPath "a/b" and sink "s" the key is "a/b/s". A sink missing from the run
                    // plan gets an empty entry-point list.
                    val runPlanKey = "${spec.viewPath}/${sink}"
                    val runPlanEntryPoints = entryPointsByViewAndSink[runPlanKey].orEmpty()
                    val cfgFile = resolveConfigFile(cfgRoot, spec.cfgRelDir, sink)
                    val rawFile = findRawResultsFile(sourceSinkDir)

                    // A sink without a resolvable config file or raw results file is counted as
                    // skipped, not as a failure.
                    if (cfgFile == null || rawFile == null || !rawFile.exists()) {
                        skipped += sourceSinkDir.absolutePath
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: skip sink='{}' (cfgResolved={}, rawExists={})",
                            sink,
                            cfgFile != null,
                            rawFile?.exists() == true,
                        )
                        return@sinkLoop
                    }

                    logger.lifecycle(
                        "stigConvertPhasarRawToDot: diagram start view='{}' sink='{}' raw='{}' cfg='{}' out={}",
                        spec.viewPath,
                        sink,
                        rawFile.absolutePath,
                        cfgFile.absolutePath,
                        outputSinkDir.absolutePath,
                    )

                    val sinkStartedAt = System.nanoTime()
                    // A GradleException from convertOneSink counts as a postcondition violation.
                    // It is recorded for the final failure, and the sink is counted as neither
                    // converted nor skipped. Any other Throwable, Errors included, only marks the
                    // sink skipped and the run goes on. The GradleException clause has to stay
                    // first, or the Throwable clause would take it.
                    val result = try {
                        convertOneSink(
                            outputSinkDir = outputSinkDir,
                            cfgFile = cfgFile,
                            rawFile = rawFile,
                            runPlanEntryPoints = runPlanEntryPoints,
                            cxxfilt = cxxfiltResolved,
                            paletteStyle = paletteStyle,
                            controlFlowEntryPointAsil = entryPointAsil,
                            includeControlFlowInFullGraph = spec.includeControlFlowInFullGraph,
                            controlFlowOnly = spec.controlFlowOnly,
                            vtableDispatchIndex = vtableDispatchIndex,
                            indirectDispatchMode = indirectDispatchMode,
                        )
                    } catch (ex: GradleException) {
                        val sinkElapsedMs = (System.nanoTime() - sinkStartedAt) / 1_000_000
                        // This falls back to the class name when the exception has no message, so
                        // every violation still gets a line in the final report.
                        accumulatedPostconditionViolations += "view='${spec.viewPath}' sink='$sink': ${ex.message ?: ex.javaClass.simpleName}"
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: postcondition VIOLATION (accumulated) view='{}' sink='{}' ({} s)",
                            spec.viewPath,
                            sink,
                            sinkElapsedMs / 1000.0,
                        )
                        return@sinkLoop
                    } catch (ex: Throwable) {
                        val sinkElapsedMs = (System.nanoTime() - sinkStartedAt) / 1_000_000
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: diagram failed view='{}' sink='{}' ({}) ({} s)",
                            spec.viewPath,
                            sink,
                            ex.message ?: ex.javaClass.simpleName,
                            sinkElapsedMs / 1000.0,
                        )
                        skipped += sourceSinkDir.absolutePath
                        return@sinkLoop
                    }
                    val sinkElapsedMs = (System.nanoTime() - sinkStartedAt) / 1_000_000
                    // A conversion that produced no graph counts as skipped, so converted holds
                    // only sinks that have output.
                    if (result.hasAnyGraph) {
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: diagram done view='{}' sink='{}' hasGraph={} reducedEdges={} fullNodes={} fullEdges={} ({} s)",
                            spec.viewPath,
                            sink,
                            result.hasAnyGraph,
                            result.reducedEdgeCount,
                            result.fullNodeCount,
                            result.fullEdgeCount,
                            sinkElapsedMs / 1000.0,
                        )
                        converted += "${outputSinkDir.absolutePath} (reducedEdges=${result.reducedEdgeCount}, fullNodes=${result.fullNodeCount}, fullEdges=${result.fullEdgeCount})"
                    } else {
                        logger.lifecycle(
                            "stigConvertPhasarRawToDot: diagram done view='{}' sink='{}' hasGraph={} ({} s)",
                            spec.viewPath,
                            sink,
                            result.hasAnyGraph,
                            sinkElapsedMs / 1000.0,
                        )
                        skipped += sourceSinkDir.absolutePath
                    }
                }
        }

        logger.lifecycle(
            "stigConvertPhasarRawToDot: converted {} sink(s), skipped {} sink(s)",
            converted.size,
            skipped.size,
        )
        // The full per-sink lists are joined only when info logging is on, since they can be long.
        if (logger.isInfoEnabled) {
            if (converted.isNotEmpty()) logger.info("stigConvertPhasarRawToDot: converted sinks: {}", converted.joinToString(", "))
            if (skipped.isNotEmpty()) logger.info("stigConvertPhasarRawToDot: skipped sinks: {}", skipped.joinToString(", "))
        }
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigConvertPhasarRawToDot: done (${elapsedMs / 1000.0} s)")

        // This is thrown only after every view and sink has run and the summary is logged. One
        // failed build therefore lists all violations, not just the first, and the output
        // directory keeps whatever the other sinks wrote.
        if (accumulatedPostconditionViolations.isNotEmpty()) {
            throw GradleException(
                "stigConvertPhasarRawToDot: ${accumulatedPostconditionViolations.size} postcondition violation(s) " +
                    "across all sinks/views (CRITICAL — build blocked):\n" +
                    "  - ${accumulatedPostconditionViolations.joinToString("\n  - ")}",
            )
        }
    }
}
