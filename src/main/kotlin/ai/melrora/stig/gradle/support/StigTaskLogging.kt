/*
 * Builds and caches one event reporter per task, taking its area and operation label from the task
 * name and its project from the task path. Task names resolve through an explicit table first,
 * then a phase-numbered pattern, then keyword matching, and the label is kebab-cased. Reporters
 * live in a weakly keyed map, so an entry can go once its task is unreachable. A separate factory
 * builds reporters with no task path, and formatMessage fills "{}" placeholders in log templates.
 */
package ai.melrora.stig.gradle.support

import org.gradle.api.Task
import org.gradle.api.logging.Logger
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

internal val Task.stigReporter: StigTaskReporter
    get() = synchronized(TASK_REPORTERS) {
        TASK_REPORTERS.getOrPut(this) {
            val operation = stigOperationForTask(name)
            // The project path is the task path without its last segment.
            val nearestProject = path.substringBeforeLast(':').ifEmpty { ":" }
            StigTaskReporter(
                logger,
                operation.area,
                operation.operation,
                path,
                nearestProject,
                nearestProject.takeIf { it != ":" }?.substringAfterLast(':'),
                temporaryDir.resolve("stig-events-v1.jsonl"),
                consoleRenderer = StigConsoleRenderer(),
            )
        }
    }

/**
 * The task's [stigReporter] under the name its JVM getter has; a distinct JVM name keeps the two
 * apart in this file's class.
 */
@JvmName("stigReporterFunction")
internal fun Task.getStigReporter(): StigTaskReporter = stigReporter

/**
 * Builds a reporter outside any task, so the task path is always null.
 */
internal fun stigEventReporter(
    logger: Logger,
    area: StigEventArea,
    operation: String,
    projectPath: String? = null,
    activity: String? = null,
    jsonlFile: File? = null,
): StigTaskReporter =
    StigTaskReporter(
        logger,
        area,
        operation,
        null,
        projectPath,
        activity,
        jsonlFile,
    )

/**
 * "stigAnalysisP2FooBar" is not in the table, so the regex gives area P2 and operation "foo-bar".
 */
internal fun stigOperationForTask(taskName: String): StigTaskOperation =
    STIG_TASK_OPERATIONS[taskName]
        ?: STIG_ANALYSIS_PHASE_TASK.matchEntire(taskName)?.let { match ->
            StigTaskOperation(
                area = StigEventArea.valueOf("P${match.groupValues[1]}"),
                operation = match.groupValues[2].camelCaseToKebabCase(),
            )
        }
        ?: run {
            // Keywords are checked in order and are case-insensitive, so "stigImportConfig" is
            // IMPORT because Import is tested before Config.
            val area = when {
                taskName.contains("Dokka", ignoreCase = true) ||
                    taskName.contains("Html", ignoreCase = true) ||
                    taskName.contains("Markdown", ignoreCase = true) -> StigEventArea.DOCS
                taskName.contains("Publish", ignoreCase = true) -> StigEventArea.PUBLISH
                taskName.contains("Import", ignoreCase = true) -> StigEventArea.IMPORT
                taskName.contains("Model", ignoreCase = true) ||
                    taskName.contains("Config", ignoreCase = true) -> StigEventArea.MODEL
                taskName.contains("Install", ignoreCase = true) ||
                    taskName.contains("Analyzer", ignoreCase = true) -> StigEventArea.TOOLCHAIN
                taskName.contains("List", ignoreCase = true) ||
                    taskName.contains("Init", ignoreCase = true) -> StigEventArea.HELP
                else -> StigEventArea.ANALYSIS
            }
            // "stigListTasks" gives HELP with operation "list-tasks".
            StigTaskOperation(area, taskName.removePrefix("stig").camelCaseToKebabCase())
        }

/**
 * A hyphen goes only between a lowercase letter or digit and the uppercase letter after it, so
 * "BuildNativeTarget" gives "build-native-target", while runs of capitals stay joined. An empty
 * name, such as "stig" once its prefix is removed, gives "task".
 */
private fun String.camelCaseToKebabCase(): String =
    replace(Regex("([a-z0-9])([A-Z])"), "$1-$2")
        .replace('_', '-')
        .lowercase()
        .ifBlank { "task" }

internal fun formatMessage(
    template: String,
    arguments: Array<out Any?>,
): String {
    // With no arguments the template is returned as is, and any "{}" in it stays literal.
    if (arguments.isEmpty()) {
        return template
    }

    // Declared outside buildString because the check for unused arguments after the loop needs it.
    var argumentIndex = 0
    val rendered = buildString {
        var cursor = 0
        while (cursor < template.length) {
            val placeholder = template.indexOf("{}", cursor)
            // Once the placeholders or the arguments run out, the rest of the template is copied
            // unchanged, so extra "{}" stay literal.
            if (placeholder < 0 || argumentIndex >= arguments.size) {
                append(template, cursor, template.length)
                break
            }
            append(template, cursor, placeholder)
            // A null argument is written as "null".
            append(arguments[argumentIndex++])
            cursor = placeholder + 2
        }
    }

    // Arguments left over are added in brackets: "a {} b" with (1, 2) gives "a 1 b [2]".
    return if (argumentIndex < arguments.size) {
        rendered + arguments.drop(argumentIndex).joinToString(prefix = " [", postfix = "]")
    } else {
        rendered
    }
}

/**
 * Must match the whole name. Group one is the phase digit and group two the rest, which cannot be
 * empty.
 */
private val STIG_ANALYSIS_PHASE_TASK = Regex("stigAnalysisP([1-7])(.+)")

/**
 * Keys are held weakly, and the wrapper locks each call on the map itself, the same lock the
 * getter takes.
 */
private val TASK_REPORTERS: MutableMap<Task, StigTaskReporter> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * Exact names here take precedence over the pattern and keyword rules.
 */
private val STIG_TASK_OPERATIONS: Map<String, StigTaskOperation> = mapOf(
    "stigAnalysisP1PatchNativeSources" to StigTaskOperation(StigEventArea.P1, "native-source-patch"),
    "stigAnalysisP1BuildNativeTarget" to StigTaskOperation(StigEventArea.P1, "native-build"),
    "stigAnalysisP1ExtractNativeCompileCommands" to StigTaskOperation(
        StigEventArea.P1,
        "native-compile-command-extraction",
    ),
    "stigAnalysisP2ConvertCompileCommandsToLlvm" to StigTaskOperation(
        StigEventArea.P2,
        "llvm-compile-command-conversion",
    ),
    "stigAnalysisP3SelectProvenanceCompileCommands" to StigTaskOperation(
        StigEventArea.P3,
        "provenance-selection",
    ),
    "stigAnalysisP3BuildProvenanceBitcode" to StigTaskOperation(StigEventArea.P3, "provenance-build"),
    "stigAnalysisP4SelectSoftwareUnderAnalysis" to StigTaskOperation(
        StigEventArea.P4,
        "software-under-analysis-selection",
    ),
    "stigAnalysisP5SelectAnalyzerInputCompileCommands" to StigTaskOperation(
        StigEventArea.P5,
        "analyzer-input-selection",
    ),
    "stigAnalysisP5BuildUntransformedAnalyzerInput" to StigTaskOperation(
        StigEventArea.P5,
        "untransformed-analyzer-input-build",
    ),
    "stigAnalysisP5ApplyBitcodeTransforms" to StigTaskOperation(StigEventArea.P5, "bitcode-transform"),
    "stigAnalysisP5DeriveInterfacePoints" to StigTaskOperation(
        StigEventArea.P5,
        "interface-point-derivation",
    ),
    "stigAnalysisP5GenerateAnalyzerRunPlan" to StigTaskOperation(
        StigEventArea.P5,
        "analyzer-run-plan",
    ),
    "stigAnalysisP6SliceAnalyzerInput" to StigTaskOperation(StigEventArea.P6, "analyzer-input-slice"),
    "stigAnalysisP6RunAnalyzer" to StigTaskOperation(StigEventArea.P6, "analyzer-run"),
    "stigAnalysisP7CollectDescriptions" to StigTaskOperation(StigEventArea.P7, "description-collection"),
    "stigAnalysisP7CollectMetrics" to StigTaskOperation(StigEventArea.P7, "metric-collection"),
    "stigAnalysisP7GenerateAppliedTransformations" to StigTaskOperation(
        StigEventArea.P7,
        "applied-transformation-report",
    ),
    "stigAnalysisP7GenerateDiagrams" to StigTaskOperation(StigEventArea.P7, "diagram-generation"),
)
