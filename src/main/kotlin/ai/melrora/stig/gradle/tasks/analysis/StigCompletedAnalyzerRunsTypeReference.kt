/*
 * Subclasses Jackson's TypeReference to supply StigCompletedAnalyzerRuns as the target type for
 * deserialization.
 */
package ai.melrora.stig.gradle.tasks.analysis

import com.fasterxml.jackson.core.type.TypeReference

private class StigCompletedAnalyzerRunsTypeReference :
  TypeReference<StigCompletedAnalyzerRuns>()
