/*
 * Collects the files an analyzer run plan reads: module bitcode and config files, with an
 * endpoints file beside each config, deduplicated and sorted by absolute path.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File

/**
 * Parses the JSON plan as a list of entries and merges their inputs across all entries.
 */
public fun analyzerRunPlanInputFiles(runPlan: String): List<File> =
    jacksonObjectMapper().readValue<List<StigAnalyzerRunPlanEntry>>(runPlan)
        .flatMap(::analyzerRunInputFiles)
        .distinctBy { it.absolutePath }
        .sortedBy { it.absolutePath }

public fun analyzerRunInputFiles(run: StigAnalyzerRunPlanEntry): List<File> {
    // Includes moduleBc and every --module= argument; substringAfter splits at the first '=', so
    // "--module=a=b" yields "a=b".
    val modules = listOfNotNull(run.moduleBc) + run.args
        .filter { it.startsWith("--module=") }
        .map { it.substringAfter('=') }
    val configs = listOfNotNull(run.config) + run.args
        .filter { it.startsWith("--config=") }
        .map { it.substringAfter('=') }
    return buildList {
        modules.filter(String::isNotBlank).forEach { add(File(it)) }
        configs.filter(String::isNotBlank).forEach { configPath ->
            val config = File(configPath)
            add(config)
            // /x/cfg.json also adds /x/cfg.endpoints.json, whether or not it exists.
            add(File(config.parentFile, "${config.nameWithoutExtension}.endpoints.json"))
        }
    }.distinctBy { it.absolutePath }.sortedBy { it.absolutePath }
}
