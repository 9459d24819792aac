/*
 * Holds one native provider output's path, optional action key, target and role.
 */
package ai.melrora.stig.gradle.tasks.analysis

internal data class StigNativeProviderArtifact(
    val path: String,
    val actionKey: String?,
    val target: String?,
    val role: String,
)
