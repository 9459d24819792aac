/*
 * Three possible results of writing one file.
 */
package ai.melrora.stig.engine.commands.common

enum class WriteAction {
    CREATED,
    OVERWRITTEN,
    SKIPPED
}
