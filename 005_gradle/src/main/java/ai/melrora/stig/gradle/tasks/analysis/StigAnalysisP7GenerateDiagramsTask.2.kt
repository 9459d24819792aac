package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.diagram.AnalysisJsonLoader
import ai.melrora.stig.engine.diagram.AsilPropagator
import ai.melrora.stig.engine.diagram.Enrichment
import ai.melrora.stig.engine.diagram.Layout
import ai.melrora.stig.engine.diagram.SourceLineLabeler
import ai.melrora.stig.engine.diagram.SwimlaneLayout
import ai.melrora.stig.engine.diagram.Transform
import ai.melrora.stig.engine.diagram.dataFlowEndpointSummary
import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.engine.types.DiagramLayout
import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.engine.types.MergeMode
import ai.melrora.stig.engine.types.SummaryType
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.support.StigSpriteIconValidator
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.CodeInstruction
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.createBoundElement
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblem
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.TaskAction
import org.gradle.api.DefaultTask
import java.io.File
import java.nio.file.Path

/**
 * Renders diagrams for every analysis.json leaf under the analyzer output, across each enabled
 * diagram type × summary type pair, and reports completeness problems for the run.
 */
@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {

    companion object

    @TaskAction
    fun run() {
        LlvmToolChecker.verifyAllOnce(execOperations)
        stigReporter.lifecycle(StigLogEvent.START)
        val detailedAllSinks = enableDetailedDiagramsForAllSinks.getOrElse(false)
        // Checked before the output directory is cleared, so a configuration rejected here leaves
        // the previous outputs untouched.
        requireP7DetailedAllSinksDisabled(detailedAllSinks)
        val startedAt = System.nanoTime()
        StigSpriteIconValidator.validate()
        val outRoot = outputDir.get().asFile
        // Stale diagrams are removed before any early return below, so a run with no input or no
        // enabled format leaves no output directory at all.
        if (outRoot.exists()) {
            outRoot.deleteRecursively()
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "cleaned output directory {}", outRoot.absolutePath)
        }

        val analyzerRoot = analyzerOutputDir.orNull?.asFile
        // Returning here builds no problem reporter, so no problems file is written for this run.
        if (analyzerRoot == null || !analyzerRoot.exists()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "analyzer output dir absent, nothing to render.")
            return
        }

        val emitSvg = diagramOutputsSvg.getOrElse(true)
        val emitCytoscape = diagramOutputsCytoscape.getOrElse(true)
        val emitSigma = diagramOutputsSigma.getOrElse(false)
        // Exits before mkdirs, so the cleared output directory is not recreated when every format
        // is off.
        if (!emitSvg && !emitCytoscape && !emitSigma) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "all three output formats disabled — nothing to do.")
            return
        }
        outRoot.mkdirs()

        // An absent file becomes null rather than an error; enrichment then receives no metrics or
        // descriptions.
        val metricsJson = functionMetricsFile.orNull?.asFile?.takeIf { it.exists() }?.readText()
        val descriptionsJson = functionDescriptionsFile.orNull?.asFile?.takeIf { it.exists() }?.readText()
        // One code-browser context per repository (root + remote + commit + browser).
        val gitRoots = repoGitRoots.orNull ?: emptyList()
        val remoteUrls = repoRemoteUrls.orNull ?: emptyList()
        val remotePaths = repoRemotePaths.orNull ?: emptyList()
        val commits = repoCommits.orNull ?: emptyList()
        val browsers = repoCodeBrowsers.orNull ?: emptyList()
        // Entries with a blank root, remote URL or commit, or an unparsable root, are skipped;
        // an unknown browser name falls back to AUTO.
        val codeBrowserContexts = (0 until minOf(gitRoots.size, remoteUrls.size, commits.size)).mapNotNull { i ->
            val root = gitRoots[i].trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val url = remoteUrls[i].trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val commit = commits[i].trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // An unparsable root makes Path.of throw; runCatching turns that into a skipped entry.
            val absoluteRoot = runCatching { Path.of(root).toAbsolutePath().normalize() }.getOrNull()
                ?: return@mapNotNull null
            // Missing entries are allowed because remotePaths may be shorter than the other lists;
            // "/src/lib/" becomes "src/lib" and a missing entry becomes "".
            val pathPrefix = remotePaths.getOrNull(i)?.trim('/').orEmpty()
            // valueOf needs the exact enum constant name, so a case variant also falls back to
            // AUTO.
            val browser = browsers.getOrNull(i)?.let { runCatching { CodeBrowser.valueOf(it) }.getOrNull() }
                ?: CodeBrowser.AUTO
            CodeBrowserUrl.Context(
                gitRoot = absoluteRoot,
                remoteUrl = url,
                commit = commit,
                pathPrefix = pathPrefix,
                browser = browser,
            )
        }
        // Icon sprite bundled as a classpath resource; null when the resource is absent.
        val spriteIconSvg = javaClass.classLoader
            .getResourceAsStream("dokka/assets/stig-icons.svg")
            ?.bufferedReader()
            ?.use { it.readText() }

        // No analysis files means no problems report, as with the absent analyzer directory.
        val analyses = locateAggregateAnalysisFiles(analyzerRoot)
        if (analyses.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "no analysis.json files under {}", analyzerRoot.absolutePath)
            return
        }
        var totalRendered = 0
        var totalSkippedByFilter = 0
        var totalSkippedInvalidCombination = 0
        var totalSkippedEmptyCell = 0
        var analysisFilesWithContent = 0
        var analysisFilesEmpty = 0
        val emptyAnalysisLeafPaths = mutableListOf<String>()
        // Enabled, valid cells that could not be rendered. Some are expected because
        // no reached path ends at a configured sink; the rest become actionable only
        // when the generator has an exact segment DAG and the transform/projection
        // removes every renderable item.
        val emptyRenderableCells = mutableListOf<EmptyRenderableCell>()
        val missingSourceFiles = sortedSetOf<String>()
        val reposWithoutBrowseUrl = sortedMapOf<String, String>()
        val unresolvedFunctionLabels = sortedSetOf<String>()
        val diagramEndpointScopeFailures = sortedSetOf<String>()
        val analysisJsonValidationFailures = mutableListOf<String>()
        // highest ASIL propagated onto code constructs across the run, compared
        // against the configured element ASIL.
        var propagatedAsil: ASIL? = null
        // (analysisType, depth, mergeMode) for each analysis.json leaf actually loaded —
        // the set the per-view count summary enumerates.
        val loadedAnalysisViewAxes = mutableListOf<Triple<AnalysisType, AnalysisDepth, MergeMode>>()
        val knownFlowGapObservations = mutableListOf<KnownFlowGapObservation>()

        // The sequence is lazy, so classification runs during the loop below and fills
        // knownFlowGapObservations and analysisJsonValidationFailures as it goes. Both are read
        // only after the loop. One file can yield zero or more located views.
        val classifiedAnalyses = analyses
            .asSequence()
            .flatMap { classifyAnalysisInput(it, knownFlowGapObservations, analysisJsonValidationFailures) }

        // Created once for the whole run so symbols demangled for one leaf stay cached for later
        // leaves.
        val demangler = symbolDemangler(execOperations, cxxfiltBinary.get())
        for (located in classifiedAnalyses) {
            // Recorded before the empty-leaf check, so empty leaves still count toward viewCount
            // and the theoretical diagram total.
            loadedAnalysisViewAxes.add(Triple(located.analysisType, located.depth, located.mergeMode))
            val analysis = located.analysis
            // One-sink views require endpoint evidence; all-sinks views do not.
            val dataFlowEndpointSummary = dataFlowEndpointSummary(
                analysis = analysis,
                requireEndpointEvidence = located.mergeMode != MergeMode.ALL_SINKS,
                logicalSinkSymbol = located.logicalSinkSymbol,
            )
            val rawDataFlowEndpointScope = dataFlowEndpointScope(dataFlowEndpointSummary)
            val asilBySymbol = located.asilBySymbol
            if (asilBySymbol.isNotEmpty() && located.mergeMode == MergeMode.ALL_SINKS) {
                val (inFunctions, callees) = collectAsilCandidateSymbols(analysis)
                stigReporter.info(
                    StigLogEvent.DETAIL,
                    "analysisFile" to located.file.name,
                    "asilEndpoints" to asilBySymbol.size,
                    "matchedInFunctions" to inFunctions.count { it in asilBySymbol },
                    "inFunctions" to inFunctions.size,
                    "matchedCallees" to callees.count { it in asilBySymbol },
                    "callees" to callees.size,
                )
            }
            // One-sink views must carry a logical sink symbol; checkNotNull throws
            // IllegalStateException if it is null.
            val parsed = if (located.mergeMode == MergeMode.ALL_SINKS) {
                AnalysisJsonLoader.loadEndpointSummaryVista(
                    analysis = analysis,
                    summary = dataFlowEndpointSummary,
                    asilBySymbol = located.asilBySymbol,
                    sourceRoot = located.file.parentFile,
                )
            } else {
                AnalysisJsonLoader.loadOneSinkPresentationVista(
                    analysis = analysis,
                    sinkSymbol = checkNotNull(located.logicalSinkSymbol),
                    asilBySymbol = located.asilBySymbol,
                    sourceRoot = located.file.parentFile,
                )
            }
            val vista = SourceLineLabeler.label(parsed)
            // ASIL propagation runs on the graph restricted to the raw configured sources and
            // sinks, so constructs outside that scope do not raise the propagated ASIL.
            val vistaForPropagation = Transform.applyDiagramEndpointScope(
                vista = vista,
                sourceIds = rawDataFlowEndpointScope.configuredSourceIds,
                sinkIds = rawDataFlowEndpointScope.configuredSinkIds,
            )
            val propagated = AsilPropagator.propagate(vistaForPropagation)
            // The configured scope is a rendering scope for analyzer results. The exact
            // DAG segments are authoritative endpoint evidence, including contracts
            // whose summary endpoint IDs do not literally appear in the model.
            val dataFlowEndpointScope = if (propagated.dataFlowSegmentDags.any { it.retainsAnalyzerEvidenceIds }) {
                // Only relaxes whether endpoint IDs must appear in the model; the configured
                // source and sink IDs stay the same.
                rawDataFlowEndpointScope.copy(requireModelEndpointIds = false)
            } else {
                rawDataFlowEndpointScope
            }
            val parsedDags = propagated.dataFlowSegmentDags
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "loaded view={} mode={} codeConstructs={} segmentDags={} presentationSegments={} presentationEdges={} representedSegments={} representedEdges={} heapUsed={} MiB",
                located.slug,
                located.mergeMode.folderName(),
                propagated.codeConstructViews.size,
                parsedDags.size,
                parsedDags.sumOf { it.segments.size.toLong() },
                parsedDags.sumOf { it.edges.size.toLong() },
                parsedDags.sumOf { it.representedSegmentCount.toLong() },
                parsedDags.sumOf { it.representedEdgeCount.toLong() },
                currentHeapUsedMiB(),
            )
            // A leaf with zero nodes contributes no diagrams: the analyzer produced
            // no code-construct / function / path nodes for it. The `*.no-data.txt`
            // marker records it for anyone browsing the output dir.
            val isEmpty = propagated.elementViews.isEmpty() &&
                propagated.interfacePointViews.isEmpty() &&
                propagated.codeConstructViews.isEmpty()
            // An empty leaf never enters the diagram loop, so its cells fall into none of the skip
            // counters and appear later only in diagramsFromEmptyAnalyses.
            if (isEmpty) {
                analysisFilesEmpty++
                emptyAnalysisLeafPaths += "${located.analysisType.folderName()}/${located.depth.folderName()}/${located.mergeMode.folderName()}/${located.slug}"
                val marker = File(
                    outRoot,
                    "${StigAnalysisPaths.cfgParentDir(located.analysisType, located.depth, located.mergeMode)}/${located.slug}.no-data.txt",
                )
                marker.parentFile.mkdirs()
                marker.writeText(
                    "The analyzer was given this leaf but produced no nodes / edges / paths.\n",
                )
                stigReporter.info(
                    StigLogEvent.DETAIL,
                    "empty analysis {} ({}/{}/{}/{}) — no nodes or edges",
                    located.file.name,
                    located.analysisType.folderName(),
                    located.depth.folderName(),
                    located.mergeMode.folderName(),
                    located.slug,
                )
                continue
            }
            analysisFilesWithContent++
            // Collect every source line the analysis references that is not present
            // on disk: a stale checkout or a wrong repo path in the analyzer output.
            // Collected as a set for dedup across repeated nodes and leaves; filtering
            // by repoName + absolute path excludes synthesized source locations.
            for (view in propagated.codeConstructViews) {
                val instruction = view.construct as? CodeInstruction ?: continue
                // Compiler-generated instructions have no real source line to check.
                if (instruction.isCompilerGenerated) continue
                val src = instruction.source ?: continue
                val line = instruction.line ?: continue
                // A missing file is reported only for an absolute path with a repository name; a
                // path that exists is handled by the browse-URL check below instead.
                if (src.repoName.isNotEmpty() && src.file.isAbsolute && !src.file.isFile) {
                    missingSourceFiles.add("${src.repoName}:${src.relativePath}:$line")
                }
            }
            // Configured subject element. An unconfigured analysis leaves elementId empty
            // (no subject element); a configured one is built from the configured id,
            // type, label and ASIL. The configured ASIL is compared against the
            // propagated ASIL via the specification-problems list.
            val configuredElementId = elementId.orNull?.takeIf { it.isNotBlank() }
            // With no activity name, the element label falls back to the element id.
            val configuredActivityName = activityName.orNull?.takeIf { it.isNotBlank() } ?: configuredElementId
            val analyzedElement = configuredElementId?.let { id ->
                val asil = elementAsil.orNull?.takeIf { it.isNotBlank() }
                    ?.let { label -> ASIL.entries.firstOrNull { asil -> asil.name == label } }
                val type = elementType.orNull?.takeIf { it.isNotBlank() }
                    ?.let { label -> ElementType.entries.firstOrNull { it.name == label } }
                    ?: ElementType.COMPONENT
                createBoundElement(
                    id = id,
                    type = type,
                    label = configuredActivityName,
                    asil = asil,
                )
            }
            // preload mangled names in one llvm-cxxfilt pass; enrichment then reads the memo map.
            val preload = demangler.preload(propagated.codeConstructViews
                .asSequence()
                .filter { isDemanglableView(it) }
                .mapNotNull(::demangleCandidate))
            // Logged only when this leaf added symbols the cache did not already hold.
            if (preload.newSymbols > 0) {
                stigReporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "demangled {} new symbol(s) in one llvm-cxxfilt invocation ({} already cached, {} total cached)",
                    preload.newSymbols,
                    preload.cachedSymbols,
                    preload.totalCachedSymbols,
                )
            }
            // Enrichment runs on the propagated graph; the relaxed endpoint scope is applied
            // afterwards.
            val enrichedVista = Enrichment.enrich(
                vista = propagated,
                demangler = demangler::demangle,
                functionMetricsJson = metricsJson,
                functionDescriptionsJson = descriptionsJson,
                contexts = codeBrowserContexts,
                analyzedElement = analyzedElement,
                applyOutputLimit = false,
                resolveSourceLines = true,
            )
            unresolvedFunctionLabels.addAll(collectUnresolvedMangledFunctionLabels(enrichedVista, located))
            // The second scoping uses dataFlowEndpointScope, which may have
            // requireModelEndpointIds relaxed, unlike the raw scope used before propagation.
            val enrichedForTransforms = Transform.applyDiagramEndpointScope(
                vista = enrichedVista,
                sourceIds = dataFlowEndpointScope.configuredSourceIds,
                sinkIds = dataFlowEndpointScope.configuredSinkIds,
            )
            // A source line that exists on disk but has no browse URL marks a repository
            // without a resolvable remote + commit; one sample line is kept per repository.
            for (view in enrichedVista.codeConstructViews) {
                val src = view.construct.source ?: continue
                val line = view.construct.line ?: continue
                // Only files that exist on disk count here, so a repository is not flagged for
                // both a missing file and a missing URL on the same line. putIfAbsent keeps the
                // first sample seen.
                if (src.repoName.isNotEmpty() && src.file.isAbsolute && src.file.isFile && view.sourceUrl == null) {
                    reposWithoutBrowseUrl.putIfAbsent(src.repoName, "${src.relativePath}:$line")
                }
            }
            // Highest ASIL on the enriched code constructs (view override first, else
            // the construct's own ASIL).
            val observed = enrichedVista.codeConstructViews
                .mapNotNull { it.asilOverride ?: it.construct.asil }
                .maxOrNull()
            // Running maximum across all leaves, so the element check later compares against the
            // highest ASIL seen anywhere in the run.
            if (observed != null && (propagatedAsil == null || observed > propagatedAsil)) propagatedAsil = observed

            // A diagram type that is disabled for this analysis type or merge mode
            // skips all of its summary types.
            val enabledTemplates = enabledDiagramTypes(located.analysisType)
            for (diagram in DiagramType.entries) {
                // Every summary type of a disabled diagram counts as filtered, including
                // combinations that would also be invalid, so each cell lands in exactly one
                // counter.
                if (diagram !in enabledTemplates || !isP7DiagramTypeEnabledForMergeMode(diagram, located.mergeMode)) {
                    totalSkippedByFilter += SummaryType.entries.size
                    continue
                }
                for (summary in SummaryType.entries) {
                    // The validity check comes before the config check, so an invalid pair is
                    // never counted as filtered while its diagram is enabled.
                    if (!isP7SummaryTypeValidForDiagram(summary, diagram)) {
                        // independent of config — never warned, just skipped.
                        totalSkippedInvalidCombination++
                        continue
                    }
                    if (!isSummaryTypeEnabledForMergeMode(summary, located.mergeMode)) {
                        totalSkippedByFilter++
                        continue
                    }
                    val diagramType = toVista(diagram)
                    val summaryType = toVista(summary)
                    val transformed = Transform.transform(
                        vista = enrichedForTransforms,
                        type = diagramType,
                        summaryType = summaryType,
                        directInterfacesOnly = directInterfacesOnly.getOrElse(false),
                        subjectElementId = analyzedElement?.id,
                        subjectNamespace = elementNamespace.orNull?.takeIf { it.isNotBlank() },
                        pruneDataFlowToSourceSinkPaths = pruneDataFlowToSourceSinkPaths.get(),
                        configuredSourceEndpointIds = dataFlowEndpointScope.configuredSourceIds,
                        configuredSinkEndpointIds = dataFlowEndpointScope.configuredSinkIds,
                        requireConfiguredEndpoints = false,
                    )
                    // Harness label hiding applies only to data-flow diagrams.
                    val roleAwareTransformed = if (diagram == DiagramType.DATA_FLOW_DIAGRAM) {
                        Transform.hideUnconfiguredHarnessEndpointContainerLabels(transformed)
                    } else {
                        transformed
                    }
                    // `transform(...)` can produce an empty cell in two ways: the
                    // analyzer emitted no segment DAG for a detailed per-segment
                    // data-flow diagram, or the projection pruned a populated view to
                    // nothing. Both are recorded and reported after the run.
                    if (roleAwareTransformed.elementViews.isEmpty() &&
                        roleAwareTransformed.interfacePointViews.isEmpty() &&
                        roleAwareTransformed.codeConstructViews.isEmpty()
                    ) {
                        // Only a detailed per-segment data-flow cell over constructs that carry no
                        // segment IDs counts as a missing segment DAG; every other empty cell
                        // counts as pruned by the projection.
                        val noAnalyzerSegmentDag = diagram == DiagramType.DATA_FLOW_DIAGRAM &&
                            summary == SummaryType.DETAILED_PER_SEGMENT &&
                            enrichedVista.codeConstructViews.none { it.segmentIds.isNotEmpty() }
                        totalSkippedEmptyCell++
                        val cellLabel = "${located.analysisType.folderName()}/${located.depth.folderName()}/" +
                            "${located.mergeMode.folderName()}/${diagram.folderName()}/" +
                            "${summary.folderName()}/${located.slug}"
                        // For all-sinks views, where logicalSinkSymbol is null, any configured
                        // leaked sink counts; for one-sink views, only the view's own sink counts.
                        val subjectSinkReachedEndpoint = analysis.sinks.any { sink ->
                            sink.isConfigured &&
                                sink.leaked &&
                                (
                                    located.logicalSinkSymbol == null ||
                                        sink.calleeSymbol == located.logicalSinkSymbol
                                )
                        }
                        emptyRenderableCells.add(
                            EmptyRenderableCell(
                                path = cellLabel,
                                noAnalyzerSegmentDag = noAnalyzerSegmentDag,
                                hasReachedConfiguredSink = subjectSinkReachedEndpoint,
                            ),
                        )
                        stigReporter.info(
                            StigLogEvent.DETAIL,
                            "empty cell {} × {} × {} — {}",
                            located.slug,
                            diagram.folderName(),
                            summary.folderName(),
                            if (noAnalyzerSegmentDag) {
                                "analyzer emitted no segment DAG for detailed_per_segment"
                            } else {
                                "transform pruned to nothing"
                            },
                        )
                        continue
                    }
                    // The swimlane layout used for the interactive outputs comes from the detailed
                    // transform, not the summarized graph.
                    val interactiveTransformed = Transform.pruneIsolatedElements(roleAwareTransformed)
                    val laidOut = SwimlaneLayout.layout(interactiveTransformed)
                    // CFG diagrams are oriented for top-down reading; DFDs use the
                    // left-to-right flow flavour.
                    val svgDirection = if (diagram == DiagramType.CONTROL_FLOW_DIAGRAM) {
                        DiagramLayout.TOP_DOWN
                    } else {
                        DiagramLayout.LEFT_RIGHT
                    }
                    // The SVG graph is the summarized view of the same scoped, enriched
                    // graph; only the SVG output pays the layout cost.
                    val interactiveSummarizedGraph = Transform.pruneIsolatedElements(
                        Transform.toSummarized(enrichedForTransforms, diagramType),
                    )
                    // Without SVG output the graph stays unlaid out but is still validated below.
                    val svgGraph = if (emitSvg) {
                        Layout.layoutSvg(interactiveSummarizedGraph, svgDirection)
                    } else {
                        interactiveSummarizedGraph
                    }
                    val cfgPathLabel = "${located.analysisType.folderName()}/${located.depth.folderName()}/" +
                        "${located.mergeMode.folderName()}/${diagram.folderName()}/${summary.folderName()}/${located.slug}"
                    if (diagram == DiagramType.CONTROL_FLOW_DIAGRAM) {
                        // Control-flow diagrams check only the summarized graph; data-flow
                        // diagrams check both the transformed and the summarized graph.
                        diagramEndpointScopeFailures += validateControlFlowSummaryEndpointEdges(
                            vista = svgGraph,
                            label = "$cfgPathLabel summarized SVG graph",
                        )
                    }
                    if (diagram == DiagramType.DATA_FLOW_DIAGRAM) {
                        diagramEndpointScopeFailures += validateDataFlowEndpointScope(
                            scope = dataFlowEndpointScope,
                            vista = roleAwareTransformed,
                            label = "$cfgPathLabel transformed graph",
                        )
                        diagramEndpointScopeFailures += validateDataFlowEndpointScope(
                            scope = dataFlowEndpointScope,
                            vista = svgGraph,
                            label = "$cfgPathLabel summarized SVG graph",
                        )
                    }
                    // writeOutputs can add further failures to the same sorted set the checks
                    // above use.
                    writeOutputs(
                        laidOut = laidOut,
                        svgGraph = svgGraph,
                        dataFlowEndpointScope = dataFlowEndpointScope,
                        located = located,
                        diagram = diagram,
                        summary = summary,
                        outRoot = outRoot,
                        emitSvg = emitSvg,
                        emitCytoscape = emitCytoscape,
                        emitSigma = emitSigma,
                        spriteIconSvg = spriteIconSvg,
                        failureSink = diagramEndpointScopeFailures,
                    )
                    totalRendered++
                }
            }
        }
        // Per-axis view summary: the number of views the analyzer produced per
        // analysis type × depth, counting all-sinks and one-sink views separately.
        val diagramTypeCount = DiagramType.entries.size
        val summaryTypeCount = SummaryType.entries.size
        val viewCount = loadedAnalysisViewAxes.size
        // For example, 2 loaded views × 3 diagram types × 4 summary types gives 24 theoretical
        // cells.
        val expectedRenderedDiagrams = viewCount * diagramTypeCount * summaryTypeCount
        val skippedByConfig = totalSkippedByFilter
        val enabledDiagrams = expectedRenderedDiagrams - skippedByConfig - totalSkippedInvalidCombination
        // Empty leaves skip every counter, so whatever stays unaccounted is attributed to them.
        // For example, 24 enabled − 15 rendered − 3 empty cells = 6.
        val diagramsFromEmptyAnalyses = enabledDiagrams - totalRendered - totalSkippedEmptyCell
        val viewsByAxis = loadedAnalysisViewAxes
            .groupBy { it.first to it.second }
            .toSortedMap(compareBy({ it.first.axisTypeKey() }, { it.second.axisDepthKey() }))
        for ((axis, views) in viewsByAxis) {
            val allSinkViews = views.count { it.third == MergeMode.ALL_SINKS }
            val singleSinkViews = views.count { it.third == MergeMode.ONE_SINK }
            stigReporter.lifecycle(
                StigLogEvent.DETAIL,
                "analysisType" to axis.first.folderName(),
                "depth" to axis.second.folderName(),
                "allSinkViews" to allSinkViews,
                "oneSinkViews" to singleSinkViews,
                "views" to allSinkViews + singleSinkViews,
            )
        }
        val noFlowCells = emptyRenderableCells.count { it.noAnalyzerSegmentDag && !it.hasReachedConfiguredSink }
        val dagOmittedReachedSinks = emptyRenderableCells.count { it.noAnalyzerSegmentDag && it.hasReachedConfiguredSink }
        // Empty cells caused by projection pruning rather than a missing segment DAG.
        val renderableRendererEmpties = totalSkippedEmptyCell - noFlowCells - dagOmittedReachedSinks
        stigReporter.lifecycle(
            StigLogEvent.SUMMARY,
            "analyzerInputs" to analyses.size,
            "presentationViews" to viewCount,
            "diagramTypes" to diagramTypeCount,
            "summaryTypes" to summaryTypeCount,
            "theoreticalDiagrams" to expectedRenderedDiagrams,
            "disabledByConfiguration" to skippedByConfig,
            "invalidAxisCombinations" to totalSkippedInvalidCombination,
            "enabledDiagrams" to enabledDiagrams,
            "renderedDiagrams" to totalRendered,
            "emptyAnalysisDiagrams" to diagramsFromEmptyAnalyses,
            "emptyEnabledCells" to totalSkippedEmptyCell,
            "expectedNoFlowCells" to noFlowCells,
            "missingReachedDagCells" to dagOmittedReachedSinks,
            "projectionPrunedCells" to renderableRendererEmpties,
        )

            // Order matters for the report: semantic validation failures first, then
            // endpoint-scope failures, then empty leaves, empty cells, missing files, missing URLs
            // and undemangled labels, each in sorted order.
            val violations = buildList {
                analysisJsonValidationFailures.sorted().forEach {
                    add(
                        DiagramCompletenessViolation(
                            ProblemSeverity.CRITICAL,
                            "analysis.json semantic validation failed: $it",
                        ),
                    )
                }
                diagramEndpointScopeFailures.forEach {
                    add(DiagramCompletenessViolation(ProblemSeverity.CRITICAL, it))
                }
                emptyAnalysisLeafPaths.sorted().forEach {
                    add(DiagramCompletenessViolation(ProblemSeverity.HIGH, "analysis.json had 0 nodes (analyzer-side gap): $it"))
                }
                // The violation factory may return null, depending on the evidence mode and cell
                // kind, and then the cell is not reported.
                emptyRenderableCells.sortedBy { it.path }.forEach {
                    emptyDiagramCellViolation(
                        path = it.path,
                        noAnalyzerSegmentDag = it.noAnalyzerSegmentDag,
                        hasReachedConfiguredSink = it.hasReachedConfiguredSink,
                        evidenceMode = evidenceMode.get(),
                    )?.let(::add)
                }
                missingSourceFiles.forEach {
                    add(DiagramCompletenessViolation(ProblemSeverity.MODERATE, "source line not found on disk (stale checkout or wrong repo path): $it"))
                }
                reposWithoutBrowseUrl.forEach { (repo, sample) ->
                    add(
                        DiagramCompletenessViolation(
                            ProblemSeverity.MODERATE,
                            "no source-browse URL for repo '$repo' (e.g. $sample) — the repo has no resolvable git remote + commit; source links are lost",
                        ),
                    )
                }
                unresolvedFunctionLabels.forEach {
                    add(DiagramCompletenessViolation(ProblemSeverity.HIGH, "function label was not demangled by ${cxxfiltBinary.get()}: $it"))
                }
            }
        // Element-ASIL compare: the configured element ASIL vs the ASIL propagated from the
        // input analysis (the max it carries onto code). A mismatch is reported as an
        // element-asil-mismatch specification problem.
        val specificationProblems = buildList {
            val elementAsilName = elementAsil.orNull?.takeIf { it.isNotBlank() }
            val configuredAsil = elementAsilName?.let { label -> ASIL.entries.firstOrNull { it.name == label } }
            val resolvedPropagatedAsil = propagatedAsil
            // Reported only when both ASILs are known and differ; an unconfigured or unparsable
            // element ASIL, or a run with no propagated ASIL, reports nothing.
            if (configuredAsil != null && resolvedPropagatedAsil != null && configuredAsil != resolvedPropagatedAsil) {
                // Relies on ASIL ordering: a propagated level above the configured one is
                // under-rating (HIGH), and below it is over-rating (MODERATE).
                val underRated = resolvedPropagatedAsil > configuredAsil
                add(
                    CanonicalStigProblem(
                        category = ProblemCategory.SPECIFICATION,
                        type = "element-asil-mismatch",
                        name = "Element ASIL mismatch",
                        target = "element-asil",
                        severity = if (underRated) ProblemSeverity.HIGH else ProblemSeverity.MODERATE,
                        message =
                            if (underRated) {
                                "element ASIL mismatch: configured ${configuredAsil.name}, but the analysis " +
                                    "propagates ASIL ${resolvedPropagatedAsil.name} onto its code — the element " +
                                    "handles higher-criticality data than it is rated for. Raise the element " +
                                    "ASIL or justify."
                            } else {
                                "element ASIL over-rated: configured ${configuredAsil.name}, but the analysis " +
                                    "propagates only ASIL ${resolvedPropagatedAsil.name} — conservative; verify the rating."
                            },
                        rawDetails = mapOf(
                            "configuredAsil" to listOf(configuredAsil.name),
                            "propagatedAsil" to listOf(resolvedPropagatedAsil.name),
                        ),
                    ),
                )
            }
        }
        // Each violation keeps its severity when it becomes a postcondition problem.
        val allProblems = violations.map { PostconditionViolated(it.message, severity = it.severity) } + specificationProblems
            val reporter = GradleStigProblemReporter(
                projectPath = projectPath.get(),
                taskPath = "stigAnalysisP7GenerateDiagrams",
                logger = logger,
                problemsFile = problemsFile.get().asFile,
                failAt = failAt.orNull,
                stigReporter = stigReporter,
            )
            // Known flow gaps are evaluated only after all leaves are classified, since the lazy
            // sequence fills the observations during the loop.
            val problems = allProblems +
                evaluateKnownFlowGaps(
                    observations = knownFlowGapObservations,
                    knownFaults = knownCascadingFaults.get(),
                    requiredFlows = knownMissingExpectedFlows.get(),
                )
            // CRITICAL problems are passed to failAll as one batch and never to reportAll; the
            // rest go to reportAll, which is subject to the failAt threshold.
            problems.filter { it.severity == ProblemSeverity.CRITICAL }.takeIf(List<StigProblem>::isNotEmpty)?.let(reporter::failAll)
            reporter.reportAll(problems.filter { it.severity != ProblemSeverity.CRITICAL })

        // Includes validation, rendering and reporting time. The early returns above skip this
        // summary.
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        stigReporter.lifecycle(
            StigLogEvent.SUMMARY,
            "durationSeconds" to durationMs / 1_000.0,
        )
    }
}
