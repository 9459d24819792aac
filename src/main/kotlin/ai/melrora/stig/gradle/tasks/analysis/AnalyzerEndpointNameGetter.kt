/*
 * Wraps the name property of AnalyzerEndpointAsilIdentity as a reusable getter that returns a
 * non-null String.
 */
package ai.melrora.stig.gradle.tasks.analysis

private val AnalyzerEndpointNameGetter: (AnalyzerEndpointAsilIdentity) -> String =
  AnalyzerEndpointAsilIdentity::name
