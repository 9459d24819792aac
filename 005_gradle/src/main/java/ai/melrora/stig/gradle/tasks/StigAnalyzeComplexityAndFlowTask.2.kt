package ai.melrora.stig.gradle.tasks

import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Synthesises .kt/.md artefacts in place; not audited for cache correctness.")
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {

    // Copies the processed analysis into the enriched directory, annotates every DOT file with
    // function metrics and descriptions, collects diagram entries for the view3 control-flow DOTs
    // (one for the whole graph and one per sink) and writes the sink metrics report.
    private fun enrichView3ControlFlowWithFunctionMetrics(projectRootPath: Path): EnrichmentResult {
        val sourceDir = analysisProcessedDir.orNull?.asFile
        val targetDir = enrichedAnalysisProcessedDir.orNull?.asFile
        val sinkReport = sinkMetricsReportFile.orNull?.asFile
        // Thresholds are normalised once and shared by every entry and by both report writes. An
        // absent map counts as empty.
        val normalizedSinkWarningThresholds = normalizeThresholdMap(
            sinkMetricWarningThresholds.orNull ?: emptyMap(),
        )
        val normalizedSinkErrorThresholds = normalizeThresholdMap(
            sinkMetricErrorThresholds.orNull ?: emptyMap(),
        )
        val normalizedSinkTooHighThresholds = normalizeThresholdMap(
            sinkMetricTooHighThresholds.orNull ?: emptyMap(),
        )
        val normalizedComponentWarningThresholds = normalizeThresholdMap(
            componentMetricWarningThresholds.orNull ?: emptyMap(),
        )
        val normalizedComponentErrorThresholds = normalizeThresholdMap(
            componentMetricErrorThresholds.orNull ?: emptyMap(),
        )
        val normalizedComponentTooHighThresholds = normalizeThresholdMap(
            componentMetricTooHighThresholds.orNull ?: emptyMap(),
        )

        // Without a readable processed directory, nothing is copied or rewritten. The sink report
        // is still written with no diagrams, so the report file exists on every run and both
        // counts come back as zero.
        if (sourceDir == null || targetDir == null || !sourceDir.exists() || !sourceDir.isDirectory) {
            val fallbackMetrics = functionMetricsReportFile.orNull?.asFile
            writeSinkMetricsReport(
                reportFile = sinkReport,
                projectRoot = projectRootPath,
                sourceDir = sourceDir,
                targetDir = targetDir,
                functionMetricsFile = fallbackMetrics,
                processedDots = emptyList(),
                sinkMetricWarningThresholds = normalizedSinkWarningThresholds,
                sinkMetricErrorThresholds = normalizedSinkErrorThresholds,
                sinkMetricTooHighThresholds = normalizedSinkTooHighThresholds,
                componentMetricWarningThresholds = normalizedComponentWarningThresholds,
                componentMetricErrorThresholds = normalizedComponentErrorThresholds,
                componentMetricTooHighThresholds = normalizedComponentTooHighThresholds,
            )
            logger.lifecycle(
                "stigAnalyzeComplexityAndFlow: DOT enrichment skipped; processed input directory missing",
            )
            return EnrichmentResult(0, 0, sinkReport?.absolutePath)
        }

        // The copy must come before the DOT scan, because files are found and rewritten in
        // targetDir. sourceDir is never modified.
        copyDirectoryRecursively(sourceDir, targetDir)

        val functionMetricsFile = functionMetricsReportFile.orNull?.asFile
        val functionDescriptionsFile = functionDescriptionsReportFile.orNull?.asFile
        // Metrics are read only from a regular file. A missing or directory path gives no metrics,
        // and enrichment still goes ahead.
        val metricsByToken = if (functionMetricsFile != null && functionMetricsFile.isFile) {
            readFunctionMetrics(functionMetricsFile)
        } else {
            emptyMap()
        }
        val descriptionsByToken = if (functionDescriptionsFile != null && functionDescriptionsFile.isFile) {
            readFunctionDescriptions(functionDescriptionsFile)
        } else {
            emptyMap()
        }
        // This only logs. Labels are still rendered, just without numeric values.
        if (metricsByToken.isEmpty()) {
            logger.lifecycle(
                "stigAnalyzeComplexityAndFlow: function metrics are empty or unavailable; DOT labels will not include numeric values",
            )
        }
        if (descriptionsByToken.isEmpty()) {
            logger.lifecycle(
                "stigAnalyzeComplexityAndFlow: function descriptions are empty or unavailable; DOT labels will not include descriptions",
            )
        }
        val functionUrlByToken = buildFunctionUrlByToken(metricsByToken, descriptionsByToken)

        val allDots = findDotFiles(targetDir)
        val detailedDots = findView3DetailedControlFlowDots(targetDir)
        // Membership uses absolute paths, so both finders must return File objects that resolve to
        // the same path.
        val detailedTargets = detailedDots.map { it.absolutePath }.toSet()
        val processedDots = mutableListOf<Map<String, Any?>>()

        allDots.forEach { dotFile ->
            val original = runCatching { dotFile.readText() }.getOrElse { "" }
            val graph = parseDotGraph(original) ?: return@forEach
            val nodeLookup = annotateNodesWithMetrics(
                graph = graph,
                metricsByToken = metricsByToken,
                descriptionsByToken = descriptionsByToken,
                functionUrlByToken = functionUrlByToken,
            )
            // Every parsed DOT is rewritten with annotations. Only the view3 detailed control-flow
            // files go on to produce diagram entries.
            dotFile.writeText(renderDotGraph(graph))

            if (!detailedTargets.contains(dotFile.absolutePath)) {
                return@forEach
            }

            val nodeIds = graph.nodes.map { it.id }.toSet()
            val dotPath = relativizeOrAbsolute(projectRootPath, dotFile.toPath())
            // The parent directory name becomes the set name. A file with no parent, or a name
            // that sanitises to nothing usable, falls back to "AllConfiguredSinks".
            val setName = sanitizeFileStem(
                dotFile.parentFile?.name ?: "AllConfiguredSinks",
                "AllConfiguredSinks",
            )
            processedDots += buildDiagramEntry(
                nodeLookup = nodeLookup,
                nodeIds = nodeIds,
                sinkSlug = setName,
                sinkDisplayName = if (setName.equals("AllConfiguredSinks", ignoreCase = true)) "All sinks" else setName,
                dotRelativePath = dotPath,
                thresholdProfile = selectThresholdProfile(setName),
                sinkMetricWarningThresholds = normalizedSinkWarningThresholds,
                sinkMetricErrorThresholds = normalizedSinkErrorThresholds,
                sinkMetricTooHighThresholds = normalizedSinkTooHighThresholds,
                componentMetricWarningThresholds = normalizedComponentWarningThresholds,
                componentMetricErrorThresholds = normalizedComponentErrorThresholds,
                componentMetricTooHighThresholds = normalizedComponentTooHighThresholds,
            )

            // The sorted set drops duplicate sink tokens and fixes the order in which per-sink
            // entries are added.
            val sinkTokens = graph.nodes.mapNotNull { node ->
                parseControlFlowEndpointNode(node)?.takeIf { it.isSink }?.functionToken
            }.toSortedSet()

            sinkTokens.forEach sinkToken@{ sinkToken ->
                val sinkNodeIds = sliceNodeIdsForSink(graph, sinkToken)
                // A sink whose slice has no nodes gets no entry.
                if (sinkNodeIds.isEmpty()) {
                    return@sinkToken
                }
                val sinkSlug = sanitizeFileStem(sinkToken, sinkToken)
                processedDots += buildDiagramEntry(
                    nodeLookup = nodeLookup,
                    nodeIds = sinkNodeIds,
                    sinkSlug = sinkSlug,
                    sinkDisplayName = sinkToken,
                    dotRelativePath = dotPath,
                    thresholdProfile = selectThresholdProfile(sinkSlug),
                    sinkMetricWarningThresholds = normalizedSinkWarningThresholds,
                    sinkMetricErrorThresholds = normalizedSinkErrorThresholds,
                    sinkMetricTooHighThresholds = normalizedSinkTooHighThresholds,
                    componentMetricWarningThresholds = normalizedComponentWarningThresholds,
                    componentMetricErrorThresholds = normalizedComponentErrorThresholds,
                    componentMetricTooHighThresholds = normalizedComponentTooHighThresholds,
                )
            }
        }

        // Entries with a slug that isAllSinksSlug accepts come first. The rest sort by lowercased
        // slug, then by exact slug to break ties. For example, slugs "b", "a", "B" end up as "a",
        // "B", "b".
        val orderedDiagrams = processedDots.sortedWith(
            compareBy<Map<String, Any?>> {
                if (isAllSinksSlug(it["sinkSlug"]?.toString().orEmpty())) 0 else 1
            }.thenBy { it["sinkSlug"]?.toString().orEmpty().lowercase() }
                .thenBy { it["sinkSlug"]?.toString().orEmpty() },
        )

        writeSinkMetricsReport(
            reportFile = sinkReport,
            projectRoot = projectRootPath,
            sourceDir = sourceDir,
            targetDir = targetDir,
            functionMetricsFile = functionMetricsFile,
            processedDots = orderedDiagrams,
            sinkMetricWarningThresholds = normalizedSinkWarningThresholds,
            sinkMetricErrorThresholds = normalizedSinkErrorThresholds,
            sinkMetricTooHighThresholds = normalizedSinkTooHighThresholds,
            componentMetricWarningThresholds = normalizedComponentWarningThresholds,
            componentMetricErrorThresholds = normalizedComponentErrorThresholds,
            componentMetricTooHighThresholds = normalizedComponentTooHighThresholds,
        )

        // The first count is every DOT file found, parsed or not. The second is the number of
        // diagram entries: whole-graph entries plus per-sink entries.
        return EnrichmentResult(allDots.size, orderedDiagrams.size, sinkReport?.absolutePath)
    }

}
