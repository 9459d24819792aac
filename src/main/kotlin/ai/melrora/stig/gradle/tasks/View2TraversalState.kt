/*
 * Immutable pair of nodeId and enteredDefaultNamespace; equality and hashing compare both fields.
 */
package ai.melrora.stig.gradle.tasks

private data class View2TraversalState(
    val nodeId: String,
    val enteredDefaultNamespace: Boolean,
)
