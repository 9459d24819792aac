package ai.melrora.stig.engine.commands.initelement

import ai.melrora.stig.engine.commands.common.parseEnumOption

/**
 * Source-code-analysis policy a new element starts with: DISABLED (analysis stays off until configured) or INHERIT
 * (the project defaults apply).
 */
enum class InitSourceCodeAnalysisConfiguration {
    DISABLED,
    INHERIT;

    companion object {
        fun parse(raw: String): InitSourceCodeAnalysisConfiguration = parseEnumOption(raw, "sourceCodeAnalysis")
    }
}
