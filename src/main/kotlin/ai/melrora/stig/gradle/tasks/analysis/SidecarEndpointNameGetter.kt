/*
 * Holds a function that reads the non-null name of an AnalyzerEndpointAsilIdentity.
 */
package ai.melrora.stig.gradle.tasks.analysis

private val SidecarEndpointNameGetter: (AnalyzerEndpointAsilIdentity) -> String =
  AnalyzerEndpointAsilIdentity::name
