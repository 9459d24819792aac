/*
 * Three failOn levels, which parse reads from raw text through parseEnumOption as "failOn".
 */
package ai.melrora.stig.engine.commands.common

enum class FailOn {
    ERROR, WARNING, NONE;

    companion object {
        fun parse(raw: String): FailOn = parseEnumOption(raw, "failOn")
    }
}
