/*
 * Wraps the nullable asil property of AnalyzerEndpointAsilIdentity as a reusable getter function.
 */
package ai.melrora.stig.gradle.tasks.analysis

private val AnalyzerEndpointAsilGetter: (AnalyzerEndpointAsilIdentity) -> String? =
  AnalyzerEndpointAsilIdentity::asil
