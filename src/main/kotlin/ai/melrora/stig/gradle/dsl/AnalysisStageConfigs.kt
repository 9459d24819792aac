package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.commands.common.CodeMetricsCommitRef
import ai.melrora.stig.engine.config.ProvenanceBuildConfig
import ai.melrora.stig.engine.config.SoftwareUnderAnalysisConfig

/** The compile commands an analysis stage produces, which a later stage may read (`from = analyzerInput.compileCommands`). */
data class StigCompileCommandsSource(val stage: String)

/** An analysis stage of the element, named as in the DSL. */
class StigAnalysisStage(val name: String) {
    val compileCommands = StigCompileCommandsSource(name)
}

/** Which compile units the source-code selection takes, and which commit code-browser links point at. Null is unset. */
data class SourceCodeSelectionConfig(
    val from: StigCompileCommandsSource? = null,
    val includes: List<String>? = null,
    val excludes: List<String>? = null,
    val codeBrowserCommitRef: CodeMetricsCommitRef? = null,
)

/** Whether complexity metrics are collected, and from which compile commands. Null is unset. */
data class ComplexityMetricsConfig(
    val from: StigCompileCommandsSource? = null,
    val enabled: Boolean? = null,
)

/** Whether function descriptions are collected, and from which compile commands. Null is unset. */
data class FunctionDescriptionsConfig(
    val from: StigCompileCommandsSource? = null,
    val enabled: Boolean? = null,
)

/** Merges the scopes from broadest to narrowest: each field takes the last value set. */
fun mergeSourceCodeSelection(vararg configs: SourceCodeSelectionConfig?): SourceCodeSelectionConfig =
    configs.filterNotNull().fold(SourceCodeSelectionConfig()) { acc, next ->
        SourceCodeSelectionConfig(
            from = next.from ?: acc.from,
            includes = next.includes ?: acc.includes,
            excludes = next.excludes ?: acc.excludes,
            codeBrowserCommitRef = next.codeBrowserCommitRef ?: acc.codeBrowserCommitRef,
        )
    }

fun mergeComplexityMetrics(vararg configs: ComplexityMetricsConfig?): ComplexityMetricsConfig =
    configs.filterNotNull().fold(ComplexityMetricsConfig()) { acc, next ->
        ComplexityMetricsConfig(from = next.from ?: acc.from, enabled = next.enabled ?: acc.enabled)
    }

fun mergeFunctionDescriptions(vararg configs: FunctionDescriptionsConfig?): FunctionDescriptionsConfig =
    configs.filterNotNull().fold(FunctionDescriptionsConfig()) { acc, next ->
        FunctionDescriptionsConfig(from = next.from ?: acc.from, enabled = next.enabled ?: acc.enabled)
    }

/** `sourceCodeSelection { }` of one scope. */
class SourceCodeSelectionDsl {
    var from: StigCompileCommandsSource? = null
    var includes: List<String>? = null
    var excludes: List<String>? = null
    var codeBrowserCommitRef: CodeMetricsCommitRef? = null

    /** Null when this scope sets nothing. */
    internal fun toConfigOrNull(): SourceCodeSelectionConfig? =
        SourceCodeSelectionConfig(from, includes, excludes, codeBrowserCommitRef).takeIf { it != SourceCodeSelectionConfig() }
}

/** `complexityMetrics { }` of one scope. */
class ComplexityMetricsDsl {
    var from: StigCompileCommandsSource? = null
    var enabled: Boolean? = null

    internal fun toConfigOrNull(): ComplexityMetricsConfig? =
        ComplexityMetricsConfig(from, enabled).takeIf { it != ComplexityMetricsConfig() }
}

/** `functionDescriptions { }` of one scope. */
class FunctionDescriptionsDsl {
    var from: StigCompileCommandsSource? = null
    var enabled: Boolean? = null

    internal fun toConfigOrNull(): FunctionDescriptionsConfig? =
        FunctionDescriptionsConfig(from, enabled).takeIf { it != FunctionDescriptionsConfig() }
}

/** `provenanceBuild { }` of one scope. */
class ProvenanceBuildDsl {
    var includes: List<String>? = null
    var excludes: List<String>? = null

    internal fun toConfigOrNull(): ProvenanceBuildConfig? =
        ProvenanceBuildConfig(includes, excludes).takeIf { it != ProvenanceBuildConfig() }
}

/** `softwareUnderAnalysis { }` of one scope. */
class SoftwareUnderAnalysisDsl {
    var includes: List<String>? = null
    var targetSourceTrees: List<String>? = null
    var requireExplicitIncludes: Boolean? = null

    internal fun toConfigOrNull(): SoftwareUnderAnalysisConfig? =
        SoftwareUnderAnalysisConfig(includes, targetSourceTrees, requireExplicitIncludes)
            .takeIf { it != SoftwareUnderAnalysisConfig() }
}
