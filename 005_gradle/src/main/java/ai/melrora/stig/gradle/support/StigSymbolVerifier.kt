package ai.melrora.stig.gradle.support

import org.gradle.api.logging.Logger
import org.gradle.process.ExecOperations

/**
 * Verifies that the required application symbols are present, running the native tools through
 * [execOperations] and reporting events under the operation derived from [taskName].
 * Returns the symbols that could not be resolved.
 */
fun verifyRequiredSymbolsPresent(
    inputs: SymbolVerifierInputs,
    execOperations: ExecOperations,
    logger: Logger,
    taskName: String,
    reporter: GradleStigProblemReporter,
    events: StigTaskReporter? = null,
): List<UnresolvedApplicationSymbol> =
    verifyRequiredSymbolsWithTools(
        inputs,
        execOperations.asNativeToolExecutor(),
        stigEventReporter(logger, stigOperationForTask(taskName).area, stigOperationForTask(taskName).operation),
        taskName,
        reporter,
        events,
    )
