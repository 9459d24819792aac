/*
 * Jackson type token for reading a JSON array into CompileCommandEntry values.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry

import com.fasterxml.jackson.core.type.TypeReference

internal class CompileCommandListType : TypeReference<List<CompileCommandEntry>>()
