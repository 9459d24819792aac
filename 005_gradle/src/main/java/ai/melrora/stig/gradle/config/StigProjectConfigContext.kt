package ai.melrora.stig.gradle.config

import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfig
import ai.melrora.stig.engine.config.StigGroupConfig
import ai.melrora.stig.engine.config.StigProjectDefaults
import ai.melrora.stig.engine.config.StigSourceProfileConfig
import ai.melrora.stig.gradle.dsl.AnalyzerExecutionDsl
import ai.melrora.stig.gradle.dsl.AnalyzerInputDsl
import ai.melrora.stig.gradle.dsl.ComplexityMetricsConfig
import ai.melrora.stig.gradle.dsl.DiagramOutputFormatsDsl
import ai.melrora.stig.gradle.dsl.FunctionDescriptionsConfig
import ai.melrora.stig.gradle.dsl.ReviewConfig
import ai.melrora.stig.gradle.dsl.SourceCodeSelectionConfig
import ai.melrora.stig.gradle.settings.BazelBuildDsl
import ai.melrora.stig.gradle.settings.GenerateHtmlConfig
import ai.melrora.stig.gradle.settings.PublishConfig
import java.io.File

/**
 * Resolved project settings together with the per-repo and per-group DSL overrides and their defaults.
 */
internal data class StigProjectConfigContext(
    val defaults: StigProjectDefaults,
    val reposByName: Map<String, StigSourceProfileConfig>,
    val groupsByName: Map<String, StigGroupConfig>,
    val basePackagePrefix: String,
    val sourceCodeAnalysis: SourceCodeAnalysisConfig,
    val generateHtml: GenerateHtmlConfig,
    val publish: PublishConfig,
    val review: ReviewConfig = ReviewConfig(),
    val bitcodeTransformRegistry: BitcodeTransformRegistryConfig = BitcodeTransformRegistryConfig(),
    val settingsDir: File,
    val groupAnalyzerExecutionDsls: Map<String, AnalyzerExecutionDsl> = emptyMap(),
    val defaultsAnalyzerExecutionDsl: AnalyzerExecutionDsl? = null,
    val groupAnalyzerInputDsls: Map<String, AnalyzerInputDsl> = emptyMap(),
    val defaultsAnalyzerInputDsl: AnalyzerInputDsl? = null,
    val repoBazelBuildDsls: Map<String, BazelBuildDsl> = emptyMap(),
    val groupBazelBuildDsls: Map<String, BazelBuildDsl> = emptyMap(),
    val defaultsBazelBuildDsl: BazelBuildDsl? = null,
    val groupSourceCodeSelectionConfigs: Map<String, SourceCodeSelectionConfig> = emptyMap(),
    val defaultsSourceCodeSelectionConfig: SourceCodeSelectionConfig? = null,
    val groupComplexityMetricsConfigs: Map<String, ComplexityMetricsConfig> = emptyMap(),
    val defaultsComplexityMetricsConfig: ComplexityMetricsConfig? = null,
    val groupFunctionDescriptionsConfigs: Map<String, FunctionDescriptionsConfig> = emptyMap(),
    val defaultsFunctionDescriptionsConfig: FunctionDescriptionsConfig? = null,
    val groupDiagramOutputDsls: Map<String, DiagramOutputFormatsDsl> = emptyMap(),
    val defaultsDiagramOutputsDsl: DiagramOutputFormatsDsl? = null
)
