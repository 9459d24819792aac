/*
 * Holds a function that reads the nullable asil of an AnalyzerEndpointAsilIdentity.
 */
package ai.melrora.stig.gradle.tasks.analysis

private val SidecarEndpointAsilGetter: (AnalyzerEndpointAsilIdentity) -> String? =
  AnalyzerEndpointAsilIdentity::asil
