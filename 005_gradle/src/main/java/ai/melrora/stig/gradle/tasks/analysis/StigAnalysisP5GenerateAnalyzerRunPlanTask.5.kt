package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.model.StigComponentInterfacePointDirection
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.engine.types.AnalysisType
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.DataContractViolation
import ai.melrora.stig.problems.ProblemSeverity
import ai.melrora.stig.problems.StigProblemReporter
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

/**
 * Builds the analyzer configurations by pairing source and sink endpoints per ASIL level and
 * checks the sink metadata for ambiguous symbols and slug collisions.
 */
@CacheableTask
abstract class StigAnalysisP5GenerateAnalyzerRunPlanTask : DefaultTask(), StigProblemProducerTask {

  private fun generateConfigsV4(
    pointsFile: StigComponentInterfacePointsFile,
    cfgDir: File,
    mapper: ObjectMapper,
    entryPoints: List<String>,
    reporter: StigProblemReporter,
  ): List<GeneratedCfg> {
    // distinctBy keeps the first endpoint for each key.
    val allSources =
      pointsFile.points
        .filter { it.direction == StigComponentInterfacePointDirection.SOURCE }
        .map { it.toEndpoint() }
        .distinctBy(::endpointKey)
    val allSinks =
      pointsFile.points
        .filter { it.direction == StigComponentInterfacePointDirection.SINK }
        .map { it.toEndpoint() }
        .distinctBy(::endpointKey)

    if (allSources.isEmpty()) skipRunPlanGeneration(reporter, DataContractViolation("interfacePointsFile contains no SOURCE entries.", ProblemSeverity.HIGH))
    if (allSinks.isEmpty()) skipRunPlanGeneration(reporter, DataContractViolation("interfacePointsFile contains no SINK entries.", ProblemSeverity.HIGH))

    // Sinks whose ASIL does not parse are left out here but still reach emitCfg through allSinks.
    val sinksByAsil =
      allSinks
        .mapNotNull { sink -> parseAsil(sink.asil)?.let { asil -> asil to sink } }
        .groupBy({ it.first }, { it.second })
    if (sinksByAsil.isEmpty()) {
      skipRunPlanGeneration(
        reporter,
        DataContractViolation(
          "No SINK entries carry a recognized ASIL.",
          ProblemSeverity.HIGH,
          "Expected QM/A/B/C/D. Got: ${allSinks.map { it.asil }.distinct()}",
        ),
      )
    }

    val out = mutableListOf<GeneratedCfg>()
    val dcfEnabled = dataAndControlFlowAnalysis.get()
    val casEnabled = cascadingFailuresAnalysis.get()

    // Sink levels below A get no config. Sorting makes configs come out lowest level first.
    for (sinkAsil in sinksByAsil.keys.filter { it >= ASIL.a }.sorted()) {
      val sinksAtAsil = sinksByAsil.getValue(sinkAsil)
      // Data and control flow pairs these sinks with sources at the same or a higher ASIL, and
      // cascading failure with strictly lower ones. For a sink at B, sources at B, C and D go to
      // the first, QM and A to the second. Sources with an unrecognized ASIL go to neither.
      val dcfSources = allSources.filter { src -> parseAsil(src.asil)?.let { it >= sinkAsil } == true }
      val casSources = allSources.filter { src -> parseAsil(src.asil)?.let { it < sinkAsil } == true }

      validateLogicalSinkMetadata(sinksAtAsil, sinkAsil, reporter)
      // An analysis with no matching sources at this level produces no config.
      if (dcfEnabled && dcfSources.isNotEmpty()) {
        out +=
          emitCfg(
            cfgDir = cfgDir,
            mapper = mapper,
            type = AnalysisType.DATA_AND_CONTROL_FLOW_ANALYSIS,
            sinkAsil = sinkAsil,
            sources = dcfSources,
            sinks = sinksAtAsil,
            allSources = allSources,
            allSinks = allSinks,
            entryPoints = entryPoints,
          )
      }
      if (casEnabled && casSources.isNotEmpty()) {
        out +=
          emitCfg(
            cfgDir = cfgDir,
            mapper = mapper,
            type = AnalysisType.CASCADING_FAILURE_ANALYSIS,
            sinkAsil = sinkAsil,
            sources = casSources,
            sinks = sinksAtAsil,
            allSources = allSources,
            allSinks = allSinks,
            entryPoints = entryPoints,
          )
      }
    }
    return out
  }

  private fun validateLogicalSinkMetadata(
    sinks: List<StigAnalysisEndpoint>,
    sinkAsil: ASIL,
    reporter: StigProblemReporter,
  ) {
    // The set collapses repeats of the same field and slug pair, so duplicates alone do not count
    // as ambiguous.
    val metadataBySymbol =
      sinks
        .groupBy { it.name }
        .mapValues { (_, endpoints) -> endpoints.mapTo(linkedSetOf()) { endpoint -> endpoint.field to endpoint.sinkSlug() } }
    val ambiguousSymbols = metadataBySymbol.filterValues { it.size != 1 }
    if (ambiguousSymbols.isNotEmpty()) {
      reporter.fail(
        DataContractViolation(
          "A sink symbol maps to more than one logical field or slug.",
          ProblemSeverity.CRITICAL,
          "sinkASIL=${sinkAsil.name}, mappings=$ambiguousSymbols",
        ),
      )
    }
    // single() throws when a symbol has more than one mapping, so this must stay after the
    // ambiguity check.
    val symbolsBySlug = metadataBySymbol.entries.groupBy({ it.value.single().second }, { it.key })
    // A slug reached from two or more symbols is a collision.
    val collisions = symbolsBySlug.filterValues { it.distinct().size > 1 }
    if (collisions.isNotEmpty()) {
      reporter.fail(
        DataContractViolation(
          "Distinct sink symbols produce the same logical sink slug.",
          ProblemSeverity.CRITICAL,
          "sinkASIL=${sinkAsil.name}, collisions=$collisions",
        ),
      )
    }
  }
}
