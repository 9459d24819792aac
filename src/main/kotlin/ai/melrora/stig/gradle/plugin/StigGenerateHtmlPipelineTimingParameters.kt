/*
 * Build service parameters that carry a project path string and an events file location, both as
 * lazily set properties.
 */
package ai.melrora.stig.gradle.plugin

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildServiceParameters

internal interface StigGenerateHtmlPipelineTimingParameters : BuildServiceParameters {
  val projectPath: Property<String>
  val eventsFile: RegularFileProperty
}
