/*
 * Jackson type token carrying the SourceCodeAnalysisHarnessContract type so JSON can be read into
 * it.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisHarnessContract

import com.fasterxml.jackson.core.type.TypeReference

internal class SourceCodeAnalysisHarnessContractType : TypeReference<SourceCodeAnalysisHarnessContract>()
