package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigPhasarRunPlanEntry

import com.fasterxml.jackson.core.type.TypeReference

/** Jackson type reference for reading a list of [StigPhasarRunPlanEntry]. */
class RunPlanEntryListTypeReference : TypeReference<List<StigPhasarRunPlanEntry>>()
