/*
 * Two template modes, which parse reads from raw text through parseEnumOption as "templateMode".
 */
package ai.melrora.stig.engine.commands.common

enum class TemplateMode {
    SKELETON, EXAMPLE;

    companion object {
        fun parse(raw: String): TemplateMode = parseEnumOption(raw, "templateMode")
    }
}
