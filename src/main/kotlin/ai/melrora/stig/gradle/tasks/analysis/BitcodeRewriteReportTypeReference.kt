/*
 * Subclasses Jackson's TypeReference to supply BitcodeRewriteReport as the target type for
 * deserialization.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.llvm.BitcodeRewriteReport
import com.fasterxml.jackson.core.type.TypeReference

private class BitcodeRewriteReportTypeReference : TypeReference<BitcodeRewriteReport>()
