/*
 * Maps each prepared analyzer part to the configuration name carrying it.
 */
package ai.melrora.stig.gradle.plugin

internal enum class PreparedAnalyzerArtifact(val configurationName: String) {
    EXECUTABLE("stigPreparedAnalyzerExecutable"),
    RUNTIME_LIBRARIES("stigPreparedAnalyzerRuntimeLibraries");
}
