package ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration

import ai.melrora.stig.engine.commands.common.parseEnumOption

/**
 * How the generated analysis harness drives the activity: run its initialization, then the explicit cycle, or the
 * explicit cycle only.
 */
enum class SourceCodeAnalysisLifecycleProfile {
    EXECUTE_INIT_THEN_EXPLICIT_CYCLE,
    EXPLICIT_CYCLE_ONLY;

    companion object {
        /** The profile [raw] names, ignoring case; unknown names throw. */
        fun parse(raw: String): SourceCodeAnalysisLifecycleProfile = parseEnumOption(raw, "lifecycleProfile")
    }
}
