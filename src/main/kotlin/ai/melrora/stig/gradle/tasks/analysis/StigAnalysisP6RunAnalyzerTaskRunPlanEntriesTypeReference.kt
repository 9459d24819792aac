/*
 * Subclasses Jackson's TypeReference so that a JSON array reads as List<StigAnalyzerRunPlanEntry>,
 * keeping the element type that erasure would lose.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigAnalyzerRunPlanEntry
import com.fasterxml.jackson.core.type.TypeReference

private class StigAnalysisP6RunAnalyzerTaskRunPlanEntriesTypeReference : TypeReference<List<StigAnalyzerRunPlanEntry>>()
