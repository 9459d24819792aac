/*
 * Shares the outputs of the analyzer setup task between projects through Gradle variants. The root
 * project exposes each PreparedAnalyzerArtifact entry in a consumable configuration named with an
 * Elements suffix. Any project resolves that configuration through a project dependency on the
 * root and gets back a single-file provider. Publication must be set up on the root for that
 * dependency to find a matching configuration.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.tasks.StigSetupAnalyzerTask
import org.gradle.api.Project
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

internal fun Project.publishPreparedAnalyzer(setup: TaskProvider<StigSetupAnalyzerTask>) {
  // Only the root project publishes; for every other project this call does nothing.
  if (path != ":") {
    return
  }
  PreparedAnalyzerArtifact.entries.forEach { artifact ->
    configurations.consumable("${artifact.configurationName}Elements") { elements ->
      elements.outgoing.artifact(
          when (artifact) {
            // builtBy makes resolving the published file run the setup task first.
            PreparedAnalyzerArtifact.EXECUTABLE -> setup.flatMap { it.analyzerBinary }
            PreparedAnalyzerArtifact.RUNTIME_LIBRARIES ->
                setup.flatMap { it.runtimeLibrariesManifestFile }
          }) { published ->
            published.builtBy(setup)
          }
    }
  }
}

internal fun preparedAnalyzerInputs(project: Project): PreparedAnalyzerInputs =
    PreparedAnalyzerInputs(
        project.preparedAnalyzerInput(PreparedAnalyzerArtifact.EXECUTABLE),
        project.preparedAnalyzerInput(PreparedAnalyzerArtifact.RUNTIME_LIBRARIES))

/**
 * Declarations go into a dependency-scope configuration, and a separate resolvable configuration
 * extends it to produce the files.
 */
private fun Project.preparedAnalyzerInput(artifact: PreparedAnalyzerArtifact): Provider<RegularFile> {
  val dependencies =
      configurations.dependencyScope("${artifact.configurationName}Dependencies")
  val configuration =
      configurations.resolvable(artifact.configurationName) { resolvable ->
        resolvable.extendsFrom(dependencies.get())
      }
  // Resolve the artifact published by the root project's matching consumable configuration.
  this.dependencies.add(
      dependencies.name,
      this.dependencies.project(
          mapOf("path" to ":", "configuration" to "${artifact.configurationName}Elements")))
  // Resolution must yield exactly one file; otherwise a message such as "Expected one executable
  // artifact, found 0." is thrown.
  return objects
      .fileProperty()
      .fileProvider(
          configuration.flatMap { files ->
            files.elements.map { locations ->
              require(locations.size == 1) {
                "Expected one ${artifact.name.lowercase()} artifact, found ${locations.size}."
              }
              locations.single().asFile
            }
          })
}
