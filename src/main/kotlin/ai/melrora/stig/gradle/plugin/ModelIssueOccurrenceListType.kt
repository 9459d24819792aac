/*
 * Jackson type token so a ModelIssueOccurrence list deserializes with its element type kept.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.docs.ModelIssueOccurrence

import com.fasterxml.jackson.core.type.TypeReference

class ModelIssueOccurrenceListType : TypeReference<List<ModelIssueOccurrence>>()
