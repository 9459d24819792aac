/*
 * Subclasses Jackson's TypeReference so that an LlvmIrTransformValidationReport can be read with
 * its declared type kept at runtime.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.llvm.LlvmIrTransformValidationReport
import com.fasterxml.jackson.core.type.TypeReference

private class LlvmIrTransformValidationReportTypeReference :
  TypeReference<LlvmIrTransformValidationReport>()
