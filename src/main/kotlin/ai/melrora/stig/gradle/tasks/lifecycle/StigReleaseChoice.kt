/*
 * Pairs an update level with a version and prints it, e.g. "Minor: 1.4.1".
 */
package ai.melrora.stig.gradle.tasks.lifecycle

internal data class StigReleaseChoice(val level: StigUpdateLevel, val version: String) {
    override fun toString(): String =
        "${level.name.lowercase().replaceFirstChar(Char::uppercase)}: $version"
}
