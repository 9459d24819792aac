package ai.melrora.stig.gradle.plugin

import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * Provider-backed analyzer inputs.
 *
 * Every field is a [Provider] rather than an eagerly resolved file.
 */
internal data class PreparedAnalyzerInputs(
  val executable: Provider<RegularFile>,
  val runtimeLibraries: Provider<RegularFile>,
)
