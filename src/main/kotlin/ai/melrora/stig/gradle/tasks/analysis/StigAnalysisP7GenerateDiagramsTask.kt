/*
 * Renders diagrams from analyzer output as a cacheable Gradle task. It finds aggregate
 * analysis-<kind>-<ASIL>.json files, parses and validates each one, checks it against an optional
 * endpoint sidecar and expands it into one or more presentation views. Each view is loaded into a
 * Vista graph, labelled with source lines, scoped to its configured sources and sinks, given
 * propagated ASILs and enriched with demangled names, metrics, descriptions and source-browse
 * links. Every enabled pair of diagram type and summary type is then transformed, laid out,
 * endpoint-validated and written as SVG, Cytoscape or Sigma files. Counters and gap lists filled
 * during the loop become problems afterwards, and critical ones go to the reporter's failAll.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.engine.types.DiagramType
import ai.melrora.stig.gradle.dsl.AnalysisEvidenceMode
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.problems.ProblemSeverity
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.process.ExecOperations
import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.diagram.AnalysisJsonLoader
import ai.melrora.stig.engine.diagram.AnalysisResultJson
import ai.melrora.stig.engine.diagram.AsilPropagator
import ai.melrora.stig.engine.diagram.Enrichment
import ai.melrora.stig.engine.diagram.Layout
import ai.melrora.stig.engine.diagram.SourceLineLabeler
import ai.melrora.stig.engine.diagram.SwimlaneLayout
import ai.melrora.stig.engine.diagram.Transform
import ai.melrora.stig.engine.diagram.dataFlowEndpointSummary
import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.DiagramLayout
import ai.melrora.stig.engine.types.MergeMode
import ai.melrora.stig.engine.types.SummaryType
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.GradleStigProblemReporter
import ai.melrora.stig.gradle.support.LlvmToolChecker
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigSpriteIconValidator
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.CodeInstruction
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.createBoundElement
import ai.melrora.stig.problems.CanonicalStigProblem
import ai.melrora.stig.problems.PostconditionViolated
import ai.melrora.stig.problems.ProblemCategory
import ai.melrora.stig.problems.StigProblem
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.nio.file.Path
import ai.melrora.stig.engine.diagram.CytoscapeExporter
import ai.melrora.stig.engine.diagram.DataFlowEndpointSummary
import ai.melrora.stig.engine.diagram.SigmaExporter
import ai.melrora.stig.engine.diagram.SvgExporter
import ai.melrora.stig.metamodels.highway.CodeConstructKind
import ai.melrora.stig.metamodels.vista.Vista
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import ai.melrora.stig.engine.diagram.AnalysisResult
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.gradle.support.demangleSymbols

/**
 * Diagram-generation task: it sets the default values of its configuration
 * properties and decides which diagram types are enabled for an analysis.
 */
@CacheableTask
abstract class StigAnalysisP7GenerateDiagramsTask : DefaultTask(), StigProblemProducerTask {


    companion object {
        /**
         * Suffix of the marker file that the render loop writes for a view whose analysis produced
         * no nodes.
         */
        const val NO_DATA_MARKER_EXT = ".no-data.txt"

    }

    /**
     * Conventions give every toggle a value, so the get() calls in run and enabledDiagramTypes
     * succeed even when a build script sets nothing. With these defaults, data-flow and
     * control-flow diagrams are on for both analysis types and combined diagrams are off. SVG and
     * Cytoscape output are on and Sigma output is off. directInterfacesOnly has no convention
     * here; run reads it with getOrElse(false) instead.
     */
    init {
        // Default demangler command handed to demangleSymbols; the same value also appears in the
        // message of every unresolved-label problem.
        cxxfiltBinary.convention("llvm-cxxfilt-18")
        diagramOutputsSvg.convention(true)
        diagramOutputsCytoscape.convention(true)
        diagramOutputsSigma.convention(false)
        pruneDataFlowToSourceSinkPaths.convention(true)
        showDataFlowDiagramsForDataAndControlFlow.convention(true)
        showControlFlowDiagramsForDataAndControlFlow.convention(true)
        showCombinedDiagramsForDataAndControlFlow.convention(false)
        showDataFlowDiagramsForCascadingFailures.convention(true)
        showControlFlowDiagramsForCascadingFailures.convention(true)
        showCombinedDiagramsForCascadingFailures.convention(false)
        enableDetailedDiagramsForAllSinks.convention(false)
        // Only consulted when empty diagram cells are turned into problems, where it is passed to
        // emptyDiagramCellViolation.
        evidenceMode.convention(AnalysisEvidenceMode.EVIDENCE)
        // Empty lists mean evaluateKnownFlowGaps gets no known faults and no required flows to
        // compare the collected observations against.
        knownCascadingFaults.convention(emptyList())
        knownMissingExpectedFlows.convention(emptyList())
    }

    /**
     * Passed to the problem reporter to identify the project in every reported problem.
     */
    @get:Input
    abstract val projectPath: Property<String>

    /**
     * Root searched recursively for analysis-*.json files; when unset or missing, run stops after
     * cleaning outputDir. RELATIVE path sensitivity keeps the cache key stable when the checkout
     * moves.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val analyzerOutputDir: DirectoryProperty

    /**
     * Read whole as text and handed to Enrichment only when the file exists; a configured but
     * absent file is treated like an unset one.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val functionMetricsFile: RegularFileProperty

    /**
     * Holds one <kind>-<ASIL>.endpoints.json sidecar per aggregate analysis. When unset, every
     * analysis renders only its all-sinks view. When it is set but is not a directory, or lacks a
     * sidecar, readEndpointMetadata throws IllegalStateException and the run fails.
     */
    @get:InputDirectory
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val cfgDir: DirectoryProperty

    /**
     * Optional in the input model, yet run reads it with get(), so it relies on the convention set
     * in init.
     */
    @get:Input
    @get:Optional
    abstract val cxxfiltBinary: Property<String>

    /**
     * Read in run only to be passed to requireP7DetailedAllSinksDisabled before any output is
     * touched.
     */
    @get:Input
    abstract val enableDetailedDiagramsForAllSinks: Property<Boolean>

    /**
     * Deleted recursively at the start of every run, so nothing from an earlier execution
     * survives, even when the run then finds nothing to render.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * Maps the six show* toggles onto a set of diagram types for one analysis type. Only
     * data-flow, control-flow and combined diagrams can ever appear in the result, so the loop in
     * run counts the remaining DiagramType entries as skipped by configuration for every view.
     * Example: a cascading-failure analysis with the defaults yields DATA_FLOW_DIAGRAM and
     * CONTROL_FLOW_DIAGRAM.
     */
    private fun enabledDiagramTypes(analysisType: AnalysisType): Set<DiagramType> {
        // The destructured triple is ordered (data flow, control flow, combined); each flag is
        // read with get(), which the conventions in init satisfy.
        val (enableDataFlow, enableControlFlow, enableCombined) = when (analysisType) {
            AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS -> Triple(
                showDataFlowDiagramsForDataAndControlFlow.get(),
                showControlFlowDiagramsForDataAndControlFlow.get(),
                showCombinedDiagramsForDataAndControlFlow.get()
            )
            // collectKnownGapObservations matches exactly three analysis types with no else
            // branch, so the fallback below is reached only by CONTROL_FLOW_ANALYSIS, which keeps
            // all three types.
            AnalysisType.CASCADING_FAILURE_ANALYSIS -> Triple(
                showDataFlowDiagramsForCascadingFailures.get(),
                showControlFlowDiagramsForCascadingFailures.get(),
                showCombinedDiagramsForCascadingFailures.get()
            )
            // Do not disable diagram types for unknown analysis types
            else -> Triple(true, true, true)
        }
        // Insertion order follows the flags, but run only tests membership in the set.
        return buildSet {
            if (enableDataFlow) add(DiagramType.DATA_FLOW_DIAGRAM)
            if (enableControlFlow) add(DiagramType.CONTROL_FLOW_DIAGRAM)
            if (enableCombined) add(DiagramType.COMBINED_DATA_AND_CONTROL_FLOW_DIAGRAM)
        }
    }

    /**
     * Handled like functionMetricsFile: its text when the file exists, otherwise null is passed to
     * Enrichment.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val functionDescriptionsFile: RegularFileProperty

    /**
     * Blank counts as unset. When set, it becomes the subject element's id, which is passed to
     * enrichment and to every transform call.
     */
    @get:Input
    @get:Optional
    abstract val elementId: Property<String>

    /**
     * Matched against ASIL entry names exactly and case-sensitively. A value that matches no name
     * gives the element no ASIL and also suppresses the element-ASIL comparison at the end of run.
     */
    @get:Input
    @get:Optional
    abstract val elementAsil: Property<String>

    /**
     * Matched by exact ElementType name; a blank, unset or unknown value falls back to COMPONENT.
     */
    @get:Input
    @get:Optional
    abstract val elementType: Property<String>

    /**
     * Blank is treated as unset; otherwise passed to every transform as the subject namespace.
     */
    @get:Input
    @get:Optional
    abstract val elementNamespace: Property<String>

    /**
     * Has no convention; run reads it with getOrElse(false) for each transform call.
     */
    @get:Input
    abstract val directInterfacesOnly: Property<Boolean>

    /**
     * Read with get() once per rendered cell and passed to the transform.
     */
    @get:Input
    abstract val pruneDataFlowToSourceSinkPaths: Property<Boolean>

    /**
     * If all three output switches are false, run returns before parsing any analysis file.
     */
    @get:Input
    abstract val diagramOutputsSvg: Property<Boolean>

    /**
     * Cytoscape files of data-flow diagrams are read back from disk after writing and their
     * endpoints are validated.
     */
    @get:Input
    abstract val diagramOutputsCytoscape: Property<Boolean>

    /**
     * Sigma output gets the same read-back validation as Cytoscape output.
     */
    @get:Input
    abstract val diagramOutputsSigma: Property<Boolean>

    /**
     * The six show* flags are consulted only by enabledDiagramTypes, three for each analysis type.
     */
    @get:Input
    abstract val showDataFlowDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showControlFlowDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showCombinedDiagramsForDataAndControlFlow: Property<Boolean>

    @get:Input
    abstract val showDataFlowDiagramsForCascadingFailures: Property<Boolean>

    @get:Input
    abstract val showControlFlowDiagramsForCascadingFailures: Property<Boolean>

    @get:Input
    abstract val showCombinedDiagramsForCascadingFailures: Property<Boolean>

    /**
     * Label of the subject element; when blank or unset, the label falls back to elementId.
     */
    @get:Input
    @get:Optional
    abstract val activityName: Property<String>

    /**
     * Injected by Gradle; used to verify the LLVM tools and to run the demangler.
     */
    @get:Inject
    abstract val execOperations: ExecOperations

    /**
     * Severity threshold handed to the problem reporter; when unset, null is passed.
     */
    @get:Input
    @get:Optional
    abstract val failAt: Property<ProblemSeverity>

    @get:Input
    abstract val evidenceMode: Property<AnalysisEvidenceMode>

    /**
     * Entries are compared with the collected observations only after rendering, by
     * evaluateKnownFlowGaps.
     */
    @get:Input
    abstract val knownCascadingFaults: ListProperty<String>

    @get:Input
    abstract val knownMissingExpectedFlows: ListProperty<String>

    /**
     * Written through GradleStigProblemReporter, which the early returns in run never reach.
     */
    @get:OutputFile
    override abstract val problemsFile: RegularFileProperty

    /**
     * The five repo* lists are parallel: entry i of each one describes the same repository. Only
     * indices present in the roots, remote URLs and commits are used; the remote path and browser
     * lists may be shorter.
     */
    @get:Input
    @get:Optional
    abstract val repoGitRoots: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoRemoteUrls: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoRemotePaths: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoCommits: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val repoCodeBrowsers: ListProperty<String>



    /**
     * Drives the whole render. It cleans outputDir, returns early when there is no analyzer
     * output, no enabled format or no analysis file, and renders the cells of each presentation
     * view. It then turns the collected counters and lists into problems. The bookkeeping
     * collections are filled throughout the loop and read only after it ends.
     */
    @TaskAction
    fun run() {
        // Tool verification and sprite validation run before the output directory is deleted, so
        // if either throws, earlier outputs stay in place.
        LlvmToolChecker.verifyAllOnce(execOperations)
        stigReporter.lifecycle(StigLogEvent.START)
        val detailedAllSinks = enableDetailedDiagramsForAllSinks.getOrElse(false)
        // Checked before startedAt is taken and before outRoot is removed.
        requireP7DetailedAllSinksDisabled(detailedAllSinks)
        // Monotonic start time for the duration logged at the end; early returns log no duration.
        val startedAt = System.nanoTime()
        StigSpriteIconValidator.validate()
        val outRoot = outputDir.get().asFile
        // Deletion comes before the input checks below, so an early return leaves outputDir absent
        // rather than holding stale diagrams.
        if (outRoot.exists()) {
            outRoot.deleteRecursively()
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "cleaned output directory {}", outRoot.absolutePath)
        }

        val analyzerRoot = analyzerOutputDir.orNull?.asFile
        if (analyzerRoot == null || !analyzerRoot.exists()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "analyzer output dir absent, nothing to render.")
            return
        }

        // These getOrElse defaults repeat the init conventions, so unset providers behave the same
        // as defaulted ones.
        val emitSvg = diagramOutputsSvg.getOrElse(true)
        val emitCytoscape = diagramOutputsCytoscape.getOrElse(true)
        val emitSigma = diagramOutputsSigma.getOrElse(false)
        if (!emitSvg && !emitCytoscape && !emitSigma) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "all three output formats disabled — nothing to do.")
            return
        }
        // Created only once there is something to render; each cell creates its own subfolders
        // when its files are written.
        outRoot.mkdirs()

        // A configured path that does not exist yields null rather than a failure.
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
            // runCatching turns an unparsable path string into a skipped entry instead of an
            // exception; normalize removes redundant . and .. segments from the absolute root.
            val absoluteRoot = runCatching { Path.of(root).toAbsolutePath().normalize() }.getOrNull()
                ?: return@mapNotNull null
            // Slashes are stripped from both ends, so "/src/lib/" becomes "src/lib"; a missing
            // entry gives an empty prefix.
            val pathPrefix = remotePaths.getOrNull(i)?.trim('/').orEmpty()
            // valueOf needs the exact enum constant name, and a missing entry also yields AUTO.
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

        // Throws before any parsing when any per-sink file with -- in its name is found.
        val analyses = locateAggregateAnalysisFiles(analyzerRoot)
        if (analyses.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "no analysis.json files under {}", analyzerRoot.absolutePath)
            return
        }
        // These counters feed the summary arithmetic after the loop. In a non-empty view, each
        // enabled and valid cell is either rendered or recorded as empty.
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
        // Sorted sets deduplicate across views and give a stable order in the report.
        val missingSourceFiles = sortedSetOf<String>()
        // Keyed by repository name; only the first sample line seen for each repository is kept.
        val reposWithoutBrowseUrl = sortedMapOf<String, String>()
        val unresolvedFunctionLabels = sortedSetOf<String>()
        // Sorted and deduplicated; writeOutputs adds to the same set while exporting.
        val diagramEndpointScopeFailures = sortedSetOf<String>()
        // Filled by classifyAnalysisInput while the sequence below is being iterated, not when it
        // is declared.
        val analysisJsonValidationFailures = mutableListOf<String>()
        // highest ASIL propagated onto code constructs across the run, compared
        // against the configured element ASIL.
        var propagatedAsil: ASIL? = null
        // (analysisType, depth, mergeMode) for each analysis.json leaf actually loaded —
        // the set the per-view count summary enumerates.
        val loadedAnalysisViewAxes = mutableListOf<Triple<AnalysisType, AnalysisDepth, MergeMode>>()
        // Also filled lazily during iteration; read by evaluateKnownFlowGaps only after the loop
        // ends.
        val knownFlowGapObservations = mutableListOf<StigKnownGapObservation>()

        // A lazy sequence: each file is parsed, checked against its sidecar and expanded into
        // views only when the for loop reaches it. Parsing and rendering therefore interleave, and
        // the two lists passed in are complete only after the loop. Sidecar check failures are not
        // caught here, so they stop the run partway through the loop.
        val classifiedAnalyses = analyses
            .asSequence()
            .flatMap { classifyAnalysisInput(it, knownFlowGapObservations, analysisJsonValidationFailures) }

        // Created once per run, so symbols demangled for one view stay cached for all later views.
        val demangler = symbolDemangler(execOperations, cxxfiltBinary.get())
        for (located in classifiedAnalyses) {
            // Recorded before the emptiness check, so empty views still count toward the
            // theoretical diagram total.
            loadedAnalysisViewAxes.add(Triple(located.analysisType, located.depth, located.mergeMode))
            val analysis = located.analysis
            // Views focused on one logical sink require endpoint evidence; the all-sinks view does
            // not.
            val dataFlowEndpointSummary = dataFlowEndpointSummary(
                analysis = analysis,
                requireEndpointEvidence = located.mergeMode != MergeMode.ALL_SINKS,
                logicalSinkSymbol = located.logicalSinkSymbol,
            )
            // Initial scope taken from the summary, with analyzer segment-id validation switched
            // on.
            val rawDataFlowEndpointScope = dataFlowEndpointScope(dataFlowEndpointSummary)
            val asilBySymbol = located.asilBySymbol
            // Diagnostic only: logs how many control-flow function symbols and callee symbols have
            // an ASIL from the sidecar. Nothing downstream uses these counts.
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
            // All-sinks views load from the endpoint summary. Every other merge mode needs a
            // logical sink symbol, and checkNotNull throws IllegalStateException if a projection
            // left it null.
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
            // The order matters: lines are labelled, the graph is limited to the configured source
            // and sink ids, and only then is ASIL propagated, so propagation runs over the scoped
            // graph.
            val vista = SourceLineLabeler.label(parsed)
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
            // Example: a view with slug taint-B is listed for the HIGH problem as
            // <type>/<depth>/<mode>/taint-B, and its marker file is taint-B.no-data.txt under the
            // cfgParentDir folder of the same axes.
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
                // Because the view is skipped here, none of the per-cell counters sees its cells;
                // the arithmetic after the loop attributes them to empty analyses.
                continue
            }
            analysisFilesWithContent++
            // Collect every source line the analysis references that is not present
            // on disk: a stale checkout or a wrong repo path in the analyzer output.
            // Collected as a set for dedup across repeated nodes and leaves; filtering
            // by repoName + absolute path excludes synthesized source locations.
            for (view in propagated.codeConstructViews) {
                // Only instruction constructs are checked for missing files. Compiler-generated
                // instructions and those without a source or a line are ignored.
                val instruction = view.construct as? CodeInstruction ?: continue
                if (instruction.isCompilerGenerated) continue
                val src = instruction.source ?: continue
                val line = instruction.line ?: continue
                if (src.repoName.isNotEmpty() && src.file.isAbsolute && !src.file.isFile) {
                    missingSourceFiles.add("${src.repoName}:${src.relativePath}:$line")
                }
            }
            // Configured subject element. An unconfigured analysis leaves elementId empty
            // (no subject element); a configured one is built from the configured id,
            // type, label and ASIL. The configured ASIL is compared against the
            // propagated ASIL via the specification-problems list.
            val configuredElementId = elementId.orNull?.takeIf { it.isNotBlank() }
            // The label falls back to the element id, so a configured element always gets a
            // non-null label.
            val configuredActivityName = activityName.orNull?.takeIf { it.isNotBlank() } ?: configuredElementId
            // Rebuilt for every view from the same properties, so each view gets an equivalent
            // subject element; null when elementId is blank or unset.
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
            // Logged only when the batch demangled something new; a view whose symbols are all
            // cached logs nothing.
            if (preload.newSymbols > 0) {
                stigReporter.lifecycle(
                    StigLogEvent.PROGRESS,
                    "demangled {} new symbol(s) in one llvm-cxxfilt invocation ({} already cached, {} total cached)",
                    preload.newSymbols,
                    preload.cachedSymbols,
                    preload.totalCachedSymbols,
                )
            }
            // Output limiting is off and source lines are resolved. The metrics JSON, the
            // descriptions JSON and the subject element may each be null.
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
            // Checked on the enriched graph, after demangling has had its chance to replace
            // mangled labels.
            unresolvedFunctionLabels.addAll(collectUnresolvedMangledFunctionLabels(enrichedVista, located))
            // Every cell below is transformed from this scoped copy, while the source-URL and ASIL
            // loops read the enriched graph before this second scoping.
            val enrichedForTransforms = Transform.applyDiagramEndpointScope(
                vista = enrichedVista,
                sourceIds = dataFlowEndpointScope.configuredSourceIds,
                sinkIds = dataFlowEndpointScope.configuredSinkIds,
            )
            // A source line that exists on disk but has no browse URL marks a repository
            // without a resolvable remote + commit; one sample line is kept per repository.
            for (view in enrichedVista.codeConstructViews) {
                // Unlike the missing-file loop, this loop covers every construct kind, and the
                // source file must exist on disk.
                val src = view.construct.source ?: continue
                val line = view.construct.line ?: continue
                if (src.repoName.isNotEmpty() && src.file.isAbsolute && src.file.isFile && view.sourceUrl == null) {
                    reposWithoutBrowseUrl.putIfAbsent(src.repoName, "${src.relativePath}:$line")
                }
            }
            // Highest ASIL on the enriched code constructs (view override first, else
            // the construct's own ASIL).
            val observed = enrichedVista.codeConstructViews
                .mapNotNull { it.asilOverride ?: it.construct.asil }
                .maxOrNull()
            // Uses ASIL's own ordering. If no construct in the run carries an ASIL, propagatedAsil
            // stays null, which turns off the element comparison.
            if (observed != null && (propagatedAsil == null || observed > propagatedAsil)) propagatedAsil = observed

            // A diagram type that is disabled for this analysis type or merge mode
            // skips all of its summary types.
            val enabledTemplates = enabledDiagramTypes(located.analysisType)
            for (diagram in DiagramType.entries) {
                if (diagram !in enabledTemplates || !isP7DiagramTypeEnabledForMergeMode(diagram, located.mergeMode)) {
                    // Adds one per summary type, so the skipped count stays in units of cells.
                    totalSkippedByFilter += SummaryType.entries.size
                    continue
                }
                for (summary in SummaryType.entries) {
                    if (!isP7SummaryTypeValidForDiagram(summary, diagram)) {
                        // independent of config — never warned, just skipped.
                        totalSkippedInvalidCombination++
                        continue
                    }
                    // Filtering a summary type by merge mode counts as configuration, unlike an
                    // invalid pairing of diagram and summary type.
                    if (!isSummaryTypeEnabledForMergeMode(summary, located.mergeMode)) {
                        totalSkippedByFilter++
                        continue
                    }
                    val diagramType = diagram.toVista()
                    val summaryType = summary.toVista()
                    // A blank namespace is passed as null, and the subject element id is null when
                    // no element is configured.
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
                    // Only data-flow graphs have their unconfigured harness container labels
                    // hidden; every other diagram type passes through as is.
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
                        // Example: a detailed per-segment data-flow cell over a graph where no
                        // enriched view carries segment ids counts as lacking a segment DAG. The
                        // same empty result for any other pairing counts as projection pruning.
                        val noAnalyzerSegmentDag = diagram == DiagramType.DATA_FLOW_DIAGRAM &&
                            summary == SummaryType.DETAILED_PER_SEGMENT &&
                            enrichedVista.codeConstructViews.none { it.segmentIds.isNotEmpty() }
                        totalSkippedEmptyCell++
                        val cellLabel = "${located.analysisType.folderName()}/${located.depth.folderName()}/" +
                            "${located.mergeMode.folderName()}/${diagram.folderName()}/" +
                            "${summary.folderName()}/${located.slug}"
                        // A view focused on one sink looks only at its own logical sink; the
                        // all-sinks view, whose logical sink is null, accepts any configured sink
                        // that leaked.
                        val subjectSinkReachedEndpoint = analysis.sinks.any { sink ->
                            sink.isConfigured &&
                                sink.leaked &&
                                (
                                    located.logicalSinkSymbol == null ||
                                        sink.calleeSymbol == located.logicalSinkSymbol
                                )
                        }
                        // The two flags later decide which summary bucket the empty cell falls
                        // into and which problem, if any, it yields.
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
                    // Isolated elements are dropped only after the emptiness test, so a cell whose
                    // graph held only isolated elements is still written.
                    val interactiveTransformed = Transform.pruneIsolatedElements(roleAwareTransformed)
                    // The swimlane layout feeds the Cytoscape and Sigma exports; the SVG gets its
                    // own layout below.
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
                    // The summarized graph depends only on the diagram type, not on the summary
                    // type, so every summary cell of one diagram type writes its SVG from an equal
                    // summarized graph.
                    val svgGraph = if (emitSvg) {
                        Layout.layoutSvg(interactiveSummarizedGraph, svgDirection)
                    } else {
                        interactiveSummarizedGraph
                    }
                    // Same path shape as the empty-cell label; it prefixes every validation
                    // message raised for this cell.
                    val cfgPathLabel = "${located.analysisType.folderName()}/${located.depth.folderName()}/" +
                        "${located.mergeMode.folderName()}/${diagram.folderName()}/${summary.folderName()}/${located.slug}"
                    if (diagram == DiagramType.CONTROL_FLOW_DIAGRAM) {
                        // Control-flow endpoint edges are checked on the summarized SVG graph
                        // only.
                        diagramEndpointScopeFailures += validateControlFlowSummaryEndpointEdges(
                            graph = svgGraph,
                            graphLabel = "$cfgPathLabel summarized SVG graph",
                        )
                    }
                    // Data-flow endpoints are checked on the transformed cell graph and on the
                    // summarized graph here, and again on each exported JSON file inside
                    // writeOutputs.
                    if (diagram == DiagramType.DATA_FLOW_DIAGRAM) {
                        diagramEndpointScopeFailures += validateDataFlowEndpointScope(
                            scope = dataFlowEndpointScope,
                            graph = roleAwareTransformed,
                            graphLabel = "$cfgPathLabel transformed graph",
                        )
                        diagramEndpointScopeFailures += validateDataFlowEndpointScope(
                            scope = dataFlowEndpointScope,
                            graph = svgGraph,
                            graphLabel = "$cfgPathLabel summarized SVG graph",
                        )
                    }
                    // Passing the shared failure set lets writeOutputs add export-time validation
                    // results to the same report.
                    writeOutputs(
                        graph = laidOut,
                        svgGraph = svgGraph,
                        endpointScope = dataFlowEndpointScope,
                        located = located,
                        diagramType = diagram,
                        summaryType = summary,
                        outRoot = outRoot,
                        emitSvg = emitSvg,
                        emitCytoscape = emitCytoscape,
                        emitSigma = emitSigma,
                        iconSprite = spriteIconSvg,
                        exportedDiagramEndpointScopeFailures = diagramEndpointScopeFailures,
                    )
                    // Counted only after every requested format has been written.
                    totalRendered++
                }
            }
        }
        // Per-axis view summary: the number of views the analyzer produced per
        // analysis type × depth, counting all-sinks and one-sink views separately.
        val diagramTypeCount = DiagramType.entries.size
        val summaryTypeCount = SummaryType.entries.size
        val viewCount = loadedAnalysisViewAxes.size
        // Example: four loaded views give 4 × 5 diagram types × 3 summary types = 60 theoretical
        // cells.
        val expectedRenderedDiagrams = viewCount * diagramTypeCount * summaryTypeCount
        val skippedByConfig = totalSkippedByFilter
        // Subtracting configuration skips and invalid pairings leaves the cells that should have
        // produced either files or an empty-cell record.
        val enabledDiagrams = expectedRenderedDiagrams - skippedByConfig - totalSkippedInvalidCombination
        // Empty views skipped every per-cell counter, so their cells land here. Example: two
        // views, one empty: 30 theoretical cells; the other view has 9 configuration skips, 1
        // invalid pairing and 5 rendered cells. That gives 20 enabled cells and 20 − 5 − 0 = 15
        // from the empty view.
        val diagramsFromEmptyAnalyses = enabledDiagrams - totalRendered - totalSkippedEmptyCell
        // Grouping by type and depth in a sorted map gives a deterministic log order, with
        // axisTypeKey and axisDepthKey defining the sort.
        val viewsByAxis = loadedAnalysisViewAxes
            .groupBy { it.first to it.second }
            .toSortedMap(compareBy({ it.first.axisTypeKey() }, { it.second.axisDepthKey() }))
        for ((axis, views) in viewsByAxis) {
            // Only views in ALL_SINKS or ONE_SINK mode count toward the per-axis views total.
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
        // Cells lacking a segment DAG are split by whether a configured sink was reached. Without
        // a reached sink they are expected no-flow cells; with one, a DAG is absent for a flow
        // that reached a sink.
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

            // Semantic-validation and endpoint-scope failures are CRITICAL, empty analyses and
            // undemangled labels are HIGH, and missing source lines and browse URLs are MODERATE.
            // Empty cells get whatever emptyDiagramCellViolation decides for the evidence mode, or
            // nothing when it returns null.
            val violations = buildList {
                // Sorted so that the problem order does not depend on the order of the file walk.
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
                // Sorted by cell path for a stable output order.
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
            // Uses the same exact-name lookup as the element built in the loop, so an unknown
            // label never produces a mismatch.
            val elementAsilName = elementAsil.orNull?.takeIf { it.isNotBlank() }
            val configuredAsil = elementAsilName?.let { label -> ASIL.entries.firstOrNull { it.name == label } }
            val resolvedPropagatedAsil = propagatedAsil
            // No problem is added when either side is missing or the two agree.
            if (configuredAsil != null && resolvedPropagatedAsil != null && configuredAsil != resolvedPropagatedAsil) {
                // If the propagated ASIL orders above the configured one, the problem is HIGH and
                // asks for a higher rating; in the opposite case it is MODERATE and only asks for
                // the rating to be verified.
                val underRated = resolvedPropagatedAsil > configuredAsil
                add(
                    CanonicalStigProblem(
                        category = ProblemCategory.SPECIFICATION,
                        problemId = "element-asil-mismatch",
                        problemLabel = "Element ASIL mismatch",
                        subjectId = "element-asil",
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
                        evidence = mapOf(
                            "configuredAsil" to listOf(configuredAsil.name),
                            "propagatedAsil" to listOf(resolvedPropagatedAsil.name),
                        ),
                    ),
                )
            }
        }
        // Completeness violations become postcondition problems that keep their severities;
        // specification problems are appended as built.
        val allProblems = violations.map { PostconditionViolated(it.message, severity = it.severity) } + specificationProblems
            // The task name is a fixed string here rather than the name of the running task.
            val reporter = GradleStigProblemReporter(
                projectPath = projectPath.get(),
                taskName = "stigAnalysisP7GenerateDiagrams",
                logger = logger,
                problemsFile = problemsFile.get().asFile,
                failAt = failAt.orNull,
                stigReporter = stigReporter,
            )
            // Known-gap results are appended after the collected problems.
            val problems = allProblems +
                evaluateKnownFlowGaps(
                    observations = knownFlowGapObservations,
                    knownFaults = knownCascadingFaults.get(),
                    requiredFlows = knownMissingExpectedFlows.get(),
                )
            // Critical problems go to failAll as one batch, and only when there is at least one;
            // every other problem goes through reportAll.
            problems.filter { it.severity == ProblemSeverity.CRITICAL }.takeIf(List<StigProblem>::isNotEmpty)?.let(reporter::failAll)
            reporter.reportAll(problems.filter { it.severity != ProblemSeverity.CRITICAL })

        // Integer milliseconds converted to fractional seconds, so 2345 ms logs 2.345.
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        stigReporter.lifecycle(
            StigLogEvent.SUMMARY,
            "durationSeconds" to durationMs / 1_000.0,
        )
    }

    /**
     * Chooses where the exported JSON keeps its node list and supplies the format name used in
     * validation messages.
     */
    private enum class ExportedDiagramJsonFormat(val label: String) {
        CYTOSCAPE("Cytoscape"),
        SIGMA("Sigma"),
    }

    /**
     * Collects the instruction ids and segment ids that the graph marks as source or sink
     * endpoints and checks both sets against the scope. dataFlowEndpointScope always sets
     * validateAnalyzerSegmentIds to true, and the only copy in this class changes a different
     * field. requireReachedSinks here therefore reduces to whether the graph has any instruction
     * views.
     */
    private fun validateDataFlowEndpointScope(
        scope: DataFlowEndpointScope,
        graph: Vista,
        graphLabel: String,
    ): List<String> {
        val graphHasInstructionViews = graph.codeConstructViews.any { it.construct is CodeInstruction }
        val graphHasSegmentViews = graph.codeConstructViews.any { it.construct.kind == CodeConstructKind.SEGMENT }
        val renderedInstructionEndpoints = p7DataFlowEndpointInstructionIds(graph)
        // A segment view lists the analyzer segments it represents; when it lists none, its
        // construct id is used instead. LinkedHashSet keeps the first-seen order.
        val renderedSourceSegmentIds = graph.codeConstructViews
            .filter { it.construct.kind == CodeConstructKind.SEGMENT && it.isDiagramSourceEndpoint }
            .flatMapTo(LinkedHashSet()) { view ->
                view.segmentIds.ifEmpty { listOf(view.construct.id) }
            }
        val renderedSinkSegmentIds = graph.codeConstructViews
            .filter { it.construct.kind == CodeConstructKind.SEGMENT && it.isDiagramSinkEndpoint }
            .flatMapTo(LinkedHashSet()) { view ->
                view.segmentIds.ifEmpty { listOf(view.construct.id) }
            }
        return validateDataFlowEndpointIds(
            scope = scope,
            renderedSourceIds = renderedInstructionEndpoints.sourceIds,
            renderedSinkIds = renderedInstructionEndpoints.sinkIds,
            graphLabel = graphLabel,
            requireReachedSinks = graphHasInstructionViews || (
                !scope.validateAnalyzerSegmentIds &&
                    graphHasSegmentViews
            ),
        ) + validateDataFlowEndpointSegmentIds(
            scope = scope,
            renderedSourceSegmentIds = renderedSourceSegmentIds,
            renderedSinkSegmentIds = renderedSinkSegmentIds,
            graphLabel = graphLabel,
            requireReachedSinkSegments = graphHasSegmentViews,
        )
    }

    /**
     * Delegates unchanged to controlFlowSummaryEndpointViolations.
     */
    private fun validateControlFlowSummaryEndpointEdges(
        graph: Vista,
        graphLabel: String,
    ): List<String> = controlFlowSummaryEndpointViolations(graph, graphLabel)

    /**
     * Unpacks the instruction-level fields of the scope for
     * validateP7DataFlowEndpointInstructionIds; shared by the in-memory graph checks and the
     * exported-JSON checks.
     */
    private fun validateDataFlowEndpointIds(
        scope: DataFlowEndpointScope,
        renderedSourceIds: Set<String>,
        renderedSinkIds: Set<String>,
        graphLabel: String,
        requireReachedSinks: Boolean,
    ): List<String> = validateP7DataFlowEndpointInstructionIds(
        configuredSourceIds = scope.configuredSourceIds,
        configuredSinkIds = scope.configuredSinkIds,
        configuredSinkSymbols = scope.configuredSinkSymbols,
        leakedConfiguredSinkIds = scope.leakedConfiguredSinkIds,
        renderedSourceIds = renderedSourceIds,
        renderedSinkIds = renderedSinkIds,
        graphLabel = graphLabel,
        requireReachedSinks = requireReachedSinks,
    )

    /**
     * Segment-level counterpart; the scope's validateAnalyzerSegmentIds flag is passed through
     * unchanged.
     */
    private fun validateDataFlowEndpointSegmentIds(
        scope: DataFlowEndpointScope,
        renderedSourceSegmentIds: Set<String>,
        renderedSinkSegmentIds: Set<String>,
        graphLabel: String,
        requireReachedSinkSegments: Boolean,
    ): List<String> = validateP7DataFlowEndpointSegmentIds(
        validateAnalyzerSegmentIds = scope.validateAnalyzerSegmentIds,
        configuredSourceSegmentIds = scope.configuredSourceSegmentIds,
        configuredSinkSegmentIds = scope.configuredSinkSegmentIds,
        leakedConfiguredSinkSegmentIds = scope.leakedConfiguredSinkSegmentIds,
        renderedSourceSegmentIds = renderedSourceSegmentIds,
        renderedSinkSegmentIds = renderedSinkSegmentIds,
        graphLabel = graphLabel,
        requireReachedSinkSegments = requireReachedSinkSegments,
    )

    /**
     * Copies the summary's id sets one to one. validateAnalyzerSegmentIds is fixed to true, and
     * requireModelEndpointIds keeps its default of true until run relaxes it.
     */
    private fun dataFlowEndpointScope(summary: DataFlowEndpointSummary): DataFlowEndpointScope = DataFlowEndpointScope(
        configuredSourceIds = summary.configuredSourceInstructionIds,
        configuredSinkIds = summary.configuredSinkInstructionIds,
        configuredSinkSymbols = summary.configuredSinkSymbols,
        leakedConfiguredSinkIds = summary.leakedConfiguredSinkInstructionIds,
        configuredSourceSegmentIds = summary.configuredSourceSegmentIds,
        configuredSinkSegmentIds = summary.configuredSinkSegmentIds,
        leakedConfiguredSinkSegmentIds = summary.leakedConfiguredSinkSegmentIds,
        validateAnalyzerSegmentIds = true,
    )

    /**
     * Returns one "<type>/<depth>/<mode>/<slug>: <mangled>" entry per distinct function whose
     * mangled name starts with _Z and whose displayed label still does. The label is the first
     * non-null of view name, construct name, demangled name and mangled name. Example: a view
     * named foo() hides its mangled name, so nothing is reported for it.
     */
    private fun collectUnresolvedMangledFunctionLabels(
        graph: Vista,
        located: LocatedAnalysis,
    ): List<String> {
        val analysisPath = "${located.analysisType.folderName()}/${located.depth.folderName()}/" +
            "${located.mergeMode.folderName()}/${located.slug}"
        return graph.codeConstructViews
            .filter { it.construct.kind == CodeConstructKind.FUNCTION }
            .mapNotNull { view ->
                // "_Z" marks a C++ mangled symbol; report it only when no readable label replaced it.
                val mangled = view.construct.mangledName?.takeIf { it.startsWith("_Z") } ?: return@mapNotNull null
                val decodedLabel = view.name ?: view.construct.name ?: view.construct.demangledName
                    ?: view.construct.mangledName ?: return@mapNotNull null
                if (!decodedLabel.startsWith("_Z")) return@mapNotNull null
                "$analysisPath: $mangled"
            }
            .distinct()
    }

    /**
     * Writes up to three files for one cell, each at the path StigAnalysisPaths.diagramFile builds
     * from the cell axes and slug, with its own extension. The SVG comes from the summarized
     * svgGraph, while Cytoscape and Sigma come from the swimlane-laid-out cell graph. For
     * data-flow diagrams, each JSON export is read back and validated, and failures are added to
     * the shared collection.
     */
    private fun writeOutputs(
        graph: Vista,
        svgGraph: Vista,
        endpointScope: DataFlowEndpointScope,
        located: LocatedAnalysis,
        diagramType: DiagramType,
        summaryType: SummaryType,
        outRoot: File,
        emitSvg: Boolean,
        emitCytoscape: Boolean,
        emitSigma: Boolean,
        iconSprite: String?,
        exportedDiagramEndpointScopeFailures: MutableCollection<String>,
    ) {
        if (emitSvg) {
            val out = StigAnalysisPaths.diagramFile(
                outRoot = outRoot,
                analysisType = located.analysisType,
                depth = located.depth,
                mergeMode = located.mergeMode,
                diagramType = diagramType,
                summaryType = summaryType,
                slug = located.slug,
                extension = "svg",
            )
            // Parent folders are created per file, since the cell's folder may not exist yet.
            out.parentFile?.mkdirs()
            out.writeText(SvgExporter.toSvg(svgGraph, iconSprite = iconSprite))
        }
        if (emitCytoscape) {
            val out = StigAnalysisPaths.diagramFile(
                outRoot = outRoot,
                analysisType = located.analysisType,
                depth = located.depth,
                mergeMode = located.mergeMode,
                diagramType = diagramType,
                summaryType = summaryType,
                slug = located.slug,
                extension = "cyjson",
            )
            out.parentFile?.mkdirs()
            out.writeText(CytoscapeExporter.toCytoscapeJson(graph))
            // Validation reads the written file, so it checks what a viewer will load rather than
            // the graph held in memory.
            if (diagramType == DiagramType.DATA_FLOW_DIAGRAM) {
                exportedDiagramEndpointScopeFailures +=
                    validateExportedDataFlowEndpointScope(
                        scope = endpointScope,
                        file = out,
                        format = ExportedDiagramJsonFormat.CYTOSCAPE,
                        graphLabel = out.relativeTo(outRoot).invariantSeparatorsPath,
                    )
            }
            // Written next to the export only when the graph carries pruning reports.
            writePruningSidecar(out, graph)
        }
        if (emitSigma) {
            val out = StigAnalysisPaths.diagramFile(
                outRoot = outRoot,
                analysisType = located.analysisType,
                depth = located.depth,
                mergeMode = located.mergeMode,
                diagramType = diagramType,
                summaryType = summaryType,
                slug = located.slug,
                extension = "sigma.json",
            )
            out.parentFile?.mkdirs()
            out.writeText(SigmaExporter.toSigmaJson(graph))
            if (diagramType == DiagramType.DATA_FLOW_DIAGRAM) {
                exportedDiagramEndpointScopeFailures +=
                    validateExportedDataFlowEndpointScope(
                        scope = endpointScope,
                        file = out,
                        format = ExportedDiagramJsonFormat.SIGMA,
                        graphLabel = out.relativeTo(outRoot).invariantSeparatorsPath,
                    )
            }
            writePruningSidecar(out, graph)
        }
    }



    /**
     * Parses the exported file with Jackson and rebuilds the endpoint id sets from its nodes. A
     * parse failure returns one failure message instead of throwing. Fields read through path()
     * that are missing iterate as empty and give empty text, so a node without kind, id or flags
     * contributes nothing.
     */
    private fun validateExportedDataFlowEndpointScope(
        scope: DataFlowEndpointScope,
        file: File,
        format: ExportedDiagramJsonFormat,
        graphLabel: String
    ): List<String> {
        val root = try {
            ObjectMapper().readTree(file)
        } catch (exception: Exception) {
            return listOf(
                "data-flow diagram exported JSON is unreadable: $graphLabel file=${file.absolutePath}: ${exception.message}"
            )
        }
        val exportedNodes = when (format) {
            // Cytoscape keeps node fields under elements.nodes[].data; Sigma keeps them directly
            // on each entry of nodes[].
            ExportedDiagramJsonFormat.CYTOSCAPE -> {
                root.path("elements").path("nodes").map { node -> node.path("data") }
            }
            ExportedDiagramJsonFormat.SIGMA -> root.path("nodes").toList()
        }
        // Only nodes whose kind is exactly instruction or segment are considered; nodes of any
        // other kind are ignored.
        val instructionNodes = exportedNodes.filter { node ->
            node.path("kind").asText("") == "instruction"
        }
        val segmentNodes = exportedNodes.filter { node ->
            node.path("kind").asText("") == "segment"
        }
        // Source instruction ids come from flagged instruction nodes with a non-blank id and from
        // the sourceInstructionIds arrays of every segment node, whether it is flagged or not.
        val exportedSourceInstructionIds = buildSet {
            instructionNodes.filter { node ->
                node.path("isSource").asBoolean(false) && node.path("id").asText("").isNotBlank()
            }.forEach { add(it.path("id").asText("")) }
            segmentNodes.forEach { segment ->
                addAll(exportedInstructionIds(segment, "sourceInstructionIds"))
            }
        }
        val exportedSinkInstructionIds = buildSet {
            instructionNodes.filter { node ->
                node.path("isSink").asBoolean(false) && node.path("id").asText("").isNotBlank()
            }.forEach { add(it.path("id").asText("")) }
            segmentNodes.forEach { segment ->
                addAll(exportedInstructionIds(segment, "sinkInstructionIds"))
            }
        }
        // Segment endpoint ids come only from segment nodes flagged as source or sink, with each
        // node's own id used when it lists no segment ids.
        val exportedSourceSegmentIds = buildSet {
            segmentNodes
                .filter { node -> node.path("isSource").asBoolean(false) }
                .flatMap { node -> exportedSegmentIds(node) }
                .forEach(::add)
        }
        val exportedSinkSegmentIds = buildSet {
            segmentNodes
                .filter { node -> node.path("isSink").asBoolean(false) }
                .flatMap { node -> exportedSegmentIds(node) }
                .forEach(::add)
        }
        // requireReachedSinks mirrors the in-memory check, based on the node kinds found in the
        // exported file.
        return validateDataFlowEndpointIds(
            scope = scope,
            renderedSourceIds = exportedSourceInstructionIds,
            renderedSinkIds = exportedSinkInstructionIds,
            graphLabel = "$graphLabel exported ${format.label} JSON",
            requireReachedSinks = instructionNodes.isNotEmpty() || (!scope.validateAnalyzerSegmentIds && segmentNodes.isNotEmpty())
        ) + validateDataFlowEndpointSegmentIds(
            scope = scope,
            renderedSourceSegmentIds = exportedSourceSegmentIds,
            renderedSinkSegmentIds = exportedSinkSegmentIds,
            graphLabel = "$graphLabel exported ${format.label} JSON",
            requireReachedSinkSegments = segmentNodes.isNotEmpty()
        )
    }

    // Falls back to the node's own id when it lists no segment ids.
    private fun exportedSegmentIds(nodeData: JsonNode): List<String> =
        nodeData.path("segmentIds")
            .mapNotNull { node -> node.asText("").takeIf { it.isNotBlank() } }
            .ifEmpty { listOfNotNull(nodeData.path("id").asText("").takeIf { it.isNotBlank() }) }

    /**
     * A missing field gives an empty list; blank entries are dropped.
     */
    private fun exportedInstructionIds(nodeData: JsonNode, field: String): List<String> =
        nodeData.path(field)
            .mapNotNull { node -> node.asText("").takeIf { it.isNotBlank() } }

    /**
     * Example: x.cyjson gets x.cyjson.pruning.json in the same folder, holding the reports as
     * pretty-printed JSON.
     */
    private fun writePruningSidecar(diagramFile: File, graph: Vista) {
        val reports = graph.dataFlowPruningReports
        if (reports.isEmpty()) return
        val sidecar = File(diagramFile.parentFile, "${diagramFile.name}.pruning.json")
        sidecar.writeText(ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(reports))
    }

    /**
     * Walks the whole tree for regular files named analysis-*.json and refuses per-sink files. It
     * keeps only names that parse and map to a known analysis type; other names are dropped
     * silently. Results are sorted by kind, then ASIL text, then path, for a stable processing
     * order; as strings, A, B, C and D sort before QM.
     */
    private fun locateAggregateAnalysisFiles(root: File): List<LocatedAnalyzerInput> {
        if (!root.isDirectory) {
            return emptyList()
        }
        val candidates = root.walkTopDown()
            .filter { file ->
                file.isFile &&
                    file.name.startsWith("analysis-") &&
                    file.name.endsWith(".json")
            }
            .toList()

        // Per-sink artifacts carry "--" in their stem; only aggregate output is accepted.
        val staleDedicatedFiles = candidates
            .filter { file -> "--" in file.name.removeSuffix(".json") }

        // error throws IllegalStateException, which fails the task before any file is parsed.
        if (staleDedicatedFiles.isNotEmpty()) {
            error(
                "P7 rejects stale dedicated per-sink analyzer artifacts; " +
                    "regenerate P6 aggregate output. Found: ${staleDedicatedFiles.map { file -> file.absolutePath }.sorted()}",
            )
        }

        return candidates
            .mapNotNull { file ->
                val filename = parseAggregateAnalysisFilename(file.name) ?: return@mapNotNull null
                val analysisType = AnalysisType.fromAnalyzerAnalysisKind(filename.analysisKind) ?: return@mapNotNull null
                LocatedAnalyzerInput(
                    file = file,
                    analysisType = analysisType,
                    analysisKind = filename.analysisKind,
                    sinkASIL = filename.sinkASIL,
                )
            }
            .sortedWith(
                compareBy<LocatedAnalyzerInput> { input -> input.analysisKind }
                    .thenBy { input -> input.sinkASIL }
                    .thenBy { input -> input.file.path },
            )
    }

    /**
     * Example: analysis-data-flow-QM.json gives the stem data-flow-QM, which splits into kind
     * data-flow and ASIL QM. A stem without a hyphen, or one that starts or ends with a hyphen, is
     * rejected. So is an ASIL suffix outside QM, A, B, C and D.
     */
    private fun parseAggregateAnalysisFilename(name: String): ParsedAnalysisFilename? {
        if (!name.startsWith("analysis-") || !name.endsWith(".json")) {
            return null
        }
        val stem = name.removePrefix("analysis-").removeSuffix(".json")
        if ("--" in stem) {
            return null
        }
        // The last hyphen marks off the ASIL, so the kind itself may contain hyphens.
        val separatorIndex = stem.lastIndexOf('-')
        if (separatorIndex <= 0 || separatorIndex == stem.lastIndex) {
            return null
        }
        val analysisKind = stem.substring(0, separatorIndex)
        val sinkASIL = stem.substring(separatorIndex + 1)
        if (analysisKind.isBlank() || sinkASIL.isBlank() || sinkASIL !in setOf("QM", "A", "B", "C", "D")) {
            return null
        }
        return ParsedAnalysisFilename(analysisKind = analysisKind, sinkASIL = sinkASIL)
    }

    /**
     * Derives every view from one template: the all-sinks view at depth ANY, with slug
     * <kind>-<ASIL> such as taint-B. Without sidecar metadata the template is the only view. With
     * metadata, stigP7PresentationProjections turns the sidecar sinks into projections, and each
     * projection replaces the template's merge mode, slug and logical sink.
     */
    private fun buildPresentationViews(
        input: LocatedAnalyzerInput,
        aggregate: AnalysisResult,
        endpointMetadata: EndpointMetadata,
    ): Sequence<LocatedAnalysis> {
        val aggregateAnalysisSlug = "${input.analysisKind}-${input.sinkASIL}"
        val common = LocatedAnalysis(
            file = input.file,
            analysisType = input.analysisType,
            depth = AnalysisDepth.ANY,
            mergeMode = MergeMode.ALL_SINKS,
            slug = aggregateAnalysisSlug,
            analysisKind = input.analysisKind,
            sinkASIL = input.sinkASIL,
            analysis = aggregate,
            asilBySymbol = endpointMetadata.asilBySymbol,
            logicalSinkSymbol = null,
        )
        if (!endpointMetadata.isPresent) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "endpoint metadata absent for {}; rendering all-sinks view only",
                input.file.name,
            )
            return sequenceOf(common)
        }

        // Sidecar sink names become logical sink symbols and sidecar slugs become their slugs; the
        // projections decide which views result.
        return stigP7PresentationProjections(
            aggregateAnalysisSlug,
            endpointMetadata.sinks.map { sink ->
                StigP7LogicalSinkMetadata(
                    symbol = sink.name,
                    slug = sink.slug,
                )
            },
        ).map { projection ->
            common.copy(
                logicalSinkSymbol = projection.logicalSinkSymbol,
                mergeMode = projection.mergeMode,
                slug = projection.viewTitle,
            )
        }
    }

    /**
     * The presentation views of one analyzer output: parsed and checked (a file that fails is recorded in
     * [validationFailures] and yields none), its endpoint sidecar read, its known-gap observations recorded.
     */
    private fun classifyAnalysisInput(
        input: LocatedAnalyzerInput,
        observations: MutableList<StigKnownGapObservation>,
        validationFailures: MutableList<String>,
    ): Sequence<LocatedAnalysis> {
        // Only parse and semantic-validation failures are caught here; the message later becomes a
        // CRITICAL problem.
        val aggregate = try {
            AnalysisResultJson.parseAndValidate(input.file)
        } catch (failure: Exception) {
            validationFailures += "${input.file.absolutePath}: ${failure.message}"
            return emptySequence()
        }
        // Sidecar problems throw from readEndpointMetadata and are not caught here.
        val endpointMetadata = readEndpointMetadata(cfgDir.orNull?.asFile, input, aggregate)
        // Observations are recorded once per file, before its views are built.
        observations += collectKnownGapObservations(input, aggregate, endpointMetadata)
        return buildPresentationViews(input, aggregate, endpointMetadata)
    }

    /**
     * Exhaustive mapping with no else branch, so any new DiagramType entry must be added here
     * before the code compiles.
     */
    private fun DiagramType.toVista(): Transform.DiagramType =
        when (this) {
            DiagramType.DATA_FLOW_DIAGRAM -> Transform.DiagramType.DATA_FLOW
            DiagramType.CONTROL_FLOW_DIAGRAM -> Transform.DiagramType.CONTROL_FLOW
            DiagramType.COMBINED_DATA_AND_CONTROL_FLOW_DIAGRAM -> Transform.DiagramType.COMBINED
            DiagramType.ICFG_DIAGRAM -> Transform.DiagramType.ICFG
            DiagramType.DATA_RESTRICTED_CONTROL_FLOW_DIAGRAM -> Transform.DiagramType.DATA_RESTRICTED_CONTROL_FLOW
        }

    /**
     * Also exhaustive, so SummaryType has exactly these three entries, which the cell counts in
     * run rely on.
     */
    private fun SummaryType.toVista(): Transform.SummaryType =
        when (this) {
            SummaryType.DETAILED_PER_IR_INSTRUCTION -> Transform.SummaryType.DETAILED_PER_IR_INSTRUCTION
            SummaryType.DETAILED_PER_SEGMENT -> Transform.SummaryType.DETAILED_PER_SEGMENT
            SummaryType.SUMMARIZED -> Transform.SummaryType.SUMMARIZED
        }

    /**
     * Delegates to the shared rule for which summary types each merge mode allows.
     */
    private fun isSummaryTypeEnabledForMergeMode(summaryType: SummaryType, mergeMode: MergeMode): Boolean =
        isP7SummaryTypeEnabledForMergeMode(summaryType, mergeMode)

    /**
     * Symbols are trimmed, and empty results are dropped. Both sets feed only the diagnostic log
     * in run.
     */
    private fun collectAsilCandidateSymbols(analysis: AnalysisResult): Pair<Set<String>, Set<String>> {
        val functionSymbols = analysis.controlFlowGraph.nodes
            .mapNotNull { node -> node.functionMangled.trim().takeIf { it.isNotEmpty() } }
            .toSet()
        val calleeSymbols = analysis.controlFlowGraph.nodes
            .mapNotNull { node -> node.calleeSymbol.trim().takeIf { it.isNotEmpty() } }
            .toSet()
        return functionSymbols to calleeSymbols
    }



    /**
     * Reads the endpoint sidecar file for one analysis and checks its sources
     * and sinks against the aggregate analysis.
     */
    private fun readEndpointMetadata(
        cfgDir: File?,
        input: LocatedAnalyzerInput,
        aggregate: AnalysisResult,
    ): EndpointMetadata {
        // With no cfgDir there is no sidecar, and the analysis renders only its all-sinks view.
        val configuredCfgDir = cfgDir ?: return EndpointMetadata.ABSENT
        check(configuredCfgDir.isDirectory) { "Configured cfgDir is not a directory: ${configuredCfgDir.absolutePath}" }
        // Example: kind taint and ASIL B read taint-B.endpoints.json directly under cfgDir.
        val file = configuredCfgDir.resolve("${input.analysisKind}-${input.sinkASIL}.endpoints.json")
        check(file.isFile) { "Aggregate endpoint sidecar is missing: ${file.absolutePath}" }
        val root = ObjectMapper().readTree(file)
        // Missing arrays iterate as empty and missing fields read as empty strings; an empty ASIL
        // becomes null.
        val sources = root.path("sources").map { node ->
            val name = node.path("name").asText("").trim()
            val asil = node.path("asil").asText("").trim()
            EndpointMetadataEntry(name, asil.takeIf { it.isNotEmpty() })
        }
        val sinks = root.path("sinks").map { node ->
            val name = node.path("name").asText("").trim()
            val asil = node.path("asil").asText("").trim()
            val field = node.path("field").asText("").trim()
            val slug = node.path("slug").asText("").trim()
            EndpointMetadataEntry(name, asil.takeIf { it.isNotEmpty() }, field.takeIf { it.isNotEmpty() }, slug)
        }
        check(sources.all { it.name.isNotBlank() }) {
            "Endpoint sidecar sources[] contains a blank symbol: ${file.absolutePath}"
        }
        check(sinks.all { it.name.isNotBlank() && !it.field.isNullOrBlank() && it.slug.isNotBlank() }) {
            "Endpoint sidecar sinks[] requires non-blank name, field, and slug: ${file.absolutePath}"
        }
        // Example: symbol write listed twice with field f and slugs s1 and s2 gives two distinct
        // pairs and fails the check below; listed twice with the same pair, it is accepted.
        val fieldsBySymbol = sinks.groupBy { it.name }.mapValues { (_, entries) ->
            entries.map { it.field to it.slug }.distinct()
        }
        val ambiguousFields = fieldsBySymbol.filterValues { it.size != 1 }
        check(ambiguousFields.isEmpty()) {
            "Endpoint sidecar sink symbols map to multiple field/slug identities: $ambiguousFields"
        }
        val distinctSinks = sinks.distinctBy { it.name }
        // Example: distinct sinks a and b that both use slug out are reported as a collision and
        // fail the run.
        val slugCollisions = distinctSinks.groupBy({ it.slug }, { it.name }).filterValues { it.distinct().size > 1 }
        check(slugCollisions.isEmpty()) {
            "Endpoint sidecar has logical sink slug collisions: $slugCollisions"
        }
        // Set equality ignores order and duplicates: every configured analyzer sink callee must
        // appear in the sidecar, and every sidecar sink must be a configured callee.
        val rawSinkSymbols = aggregate.sinks
            .filter { it.isConfigured }
            .map { it.calleeSymbol }
            .toCollection(linkedSetOf())
        val sidecarSinkSymbols = sinks.map { it.name }.toCollection(linkedSetOf())
        check(sidecarSinkSymbols == rawSinkSymbols) {
            "Endpoint sidecar sink symbols do not match aggregate configured sinks: " +
                "metadata=${sidecarSinkSymbols.sorted()}, analysis=${rawSinkSymbols.sorted()}"
        }

        val asilBySymbol = linkedMapOf<String, ASIL>()
        // Sources and sinks share one map, so a symbol named in both must carry the same ASIL.
        // Missing or unparsable ASIL text is skipped, and the first parsed value for a symbol
        // wins.
        for (entry in sources + sinks) {
            val value = entry.asil ?: continue
            val parsed = parseAsil(value) ?: continue
            val previous = asilBySymbol.putIfAbsent(entry.name, parsed)
            check(previous == null || previous == parsed) {
                "Endpoint symbol '${entry.name}' has conflicting ASIL metadata: $previous and $parsed"
            }
        }
        // The returned sinks are deduplicated by name, keeping the first entry for each.
        return EndpointMetadata(true, distinctSinks, asilBySymbol)
    }

    /**
     * Produces one observation per distinct sidecar sink, for data-and-control-flow and
     * cascading-failure analyses only. Each observation gathers the configured analyzer sinks with
     * that callee symbol and passes their leaked flags to stigLogicalSinkGapPresent. The logical
     * sink is recorded by its sidecar field, not by its symbol.
     */
    private fun collectKnownGapObservations(
        input: LocatedAnalyzerInput,
        aggregate: AnalysisResult,
        endpointMetadata: EndpointMetadata,
    ): List<StigKnownGapObservation> {
        if (!endpointMetadata.isPresent) return emptyList()
        val kind =
            when (input.analysisType) {
                AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS -> StigKnownGapKind.MISSING_EXPECTED_FLOW
                AnalysisType.CASCADING_FAILURE_ANALYSIS -> StigKnownGapKind.CASCADING_FAULT
                // Control-flow analyses produce no known-gap observations.
                AnalysisType.CONTROL_FLOW_ANALYSIS -> return emptyList()
            }
        // A sidecar sink with no configured analyzer sink throws, although readEndpointMetadata
        // has already required the two symbol sets to match.
        val physicalSinksByCallee = aggregate.sinks.filter { it.isConfigured }.groupBy { it.calleeSymbol }
        return endpointMetadata.sinks.map { endpoint ->
            val matchingSinks =
                physicalSinksByCallee[endpoint.name]
                    ?: error("Endpoint sidecar sink '${endpoint.name}' has no configured analyzer sink in ${input.file.absolutePath}")
            StigKnownGapObservation(
                kind = kind,
                stigLogicalSinkSymbol = endpoint.field ?: error("Required value was null."),
                sinkASIL = input.sinkASIL,
                stigLogicalSinkGapPresent = stigLogicalSinkGapPresent(kind, matchingSinks.map { it.leaked }),
                analysisFile = input.file.absolutePath,
            )
        }
    }

    /**
     * Used bytes divided by one MiB with integer truncation, so 1.9 MiB in use logs 1.
     */
    private fun currentHeapUsedMiB(): Long {
        val runtime = Runtime.getRuntime()
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L)
    }

    /**
     * Each batch of unresolved symbols is demangled with a single demangleSymbols call using the
     * configured binary.
     */
    private fun symbolDemangler(
        execOperations: ExecOperations,
        cxxfiltBinary: String,
    ): P7SymbolDemangler =
        P7SymbolDemangler { unresolvedSymbols ->
            demangleSymbols(execOperations, unresolvedSymbols, cxxfiltBinary)
        }



    /**
     * One enabled, valid cell that produced no graph; its two flags place it in a summary bucket
     * and decide its problem.
     */
    private data class EmptyRenderableCell(
        val path: String,
        val noAnalyzerSegmentDag: Boolean,
        val hasReachedConfiguredSink: Boolean,
    )

    /**
     * Endpoint ids that a data-flow graph is checked against, at instruction level and at segment
     * level, plus the configured sink symbols and the subsets of sink ids that leaked.
     */
    private data class DataFlowEndpointScope(
        val configuredSourceIds: Set<String>,
        val configuredSinkIds: Set<String>,
        val configuredSinkSymbols: Set<String>,
        val leakedConfiguredSinkIds: Set<String>,
        val configuredSourceSegmentIds: Set<String>,
        val configuredSinkSegmentIds: Set<String>,
        val leakedConfiguredSinkSegmentIds: Set<String>,
        val validateAnalyzerSegmentIds: Boolean,
        val requireModelEndpointIds: Boolean = true,
    )

    /**
     * Sidecar contents for one analysis: whether a sidecar was read, its sinks deduplicated by
     * name, and the ASIL for each endpoint symbol.
     */
    private data class EndpointMetadata(
        val isPresent: Boolean,
        val sinks: List<EndpointMetadataEntry>,
        val asilBySymbol: Map<String, ASIL>,
    ) {
        /**
         * ABSENT is used when no cfgDir is set, which limits rendering to the all-sinks view and
         * yields no known-gap observations.
         */
        companion object {
            // Placeholder used when no endpoint metadata is available.
            val ABSENT = EndpointMetadata(
                isPresent = false,
                sinks = emptyList(),
                asilBySymbol = emptyMap(),
            )
        }
    }



    /**
     * One sidecar source or sink. Sources never set field or slug, so their slug stays empty;
     * sinks must supply both.
     */
    private data class EndpointMetadataEntry(val name: String, val asil: String?, val field: String? = null, val slug: String = "")

    /**
     * One presentation view of an aggregate analysis. It holds the view's axes, its folder slug,
     * the parsed result shared by reference with the other views of the same file, and the logical
     * sink it focuses on, which is null for the all-sinks view.
     */
    private data class LocatedAnalysis(
        val file: File,
        val analysisType: AnalysisType,
        val depth: AnalysisDepth,
        val mergeMode: MergeMode,
        val slug: String,
        val analysisKind: String,
        val sinkASIL: String,
        val analysis: AnalysisResult,
        val asilBySymbol: Map<String, ASIL>,
        val logicalSinkSymbol: String?,
    )

    /**
     * One accepted aggregate file, with the kind and ASIL parsed from its name.
     */
    private data class LocatedAnalyzerInput(
        val file: File,
        val analysisType: AnalysisType,
        val analysisKind: String,
        val sinkASIL: String,
    )

    /**
     * The parts of an accepted analysis-<kind>-<ASIL>.json file name.
     */
    private data class ParsedAnalysisFilename(
        val analysisKind: String,
        val sinkASIL: String,
    )

}

