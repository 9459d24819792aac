/*
 * Three login choices, AUTO, DEVICE and NEVER; no behaviour is attached to them here.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

enum class CodexLogin {
    AUTO,
    DEVICE,
    NEVER,
}
