/*
 * Value-equal record of a function name with an optional caller context.
 */
package ai.melrora.stig.gradle.tasks

private data class AliasState(val function: String, val callerContext: String?)
