package ai.melrora.stig.engine.commands.common

import ai.melrora.stig.engine.commands.analyzefunctionmetrics.AnalyzeFunctionMetricsOutputFormat
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * The file format of the function metrics and function descriptions reports (P7): JSON or YAML, one document of the
 * same shape.
 */
enum class FunctionMetricsFormat {
    JSON,
    YAML;

    /** The output format of the function metrics command with the same name. */
    fun toEngine(): AnalyzeFunctionMetricsOutputFormat = AnalyzeFunctionMetricsOutputFormat.valueOf(name)

    companion object {
        /** "json" or "yaml", ignoring case; unknown names throw. */
        fun parse(raw: String): FunctionMetricsFormat = parseEnumOption(raw, "outputFormat")
    }
}

/** [report] (maps, lists and plain values) as a JSON or YAML document. */
fun renderFunctionReport(report: Any, yaml: Boolean): String =
    if (yaml) {
        Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(report)
    } else {
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(report) + "\n"
    }
