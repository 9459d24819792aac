/*
 * Three policies for handling a target file that may already exist.
 */
package ai.melrora.stig.engine.commands.common

enum class WriteMode {
    CREATE_MISSING,
    OVERWRITE,
    FAIL_IF_EXISTS;

    companion object {
        fun parse(raw: String): WriteMode = parseEnumOption(raw, "mode")
    }
}
