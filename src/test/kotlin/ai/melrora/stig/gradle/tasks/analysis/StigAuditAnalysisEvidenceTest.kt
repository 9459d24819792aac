package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** `stigAuditAnalysisEvidence` on the example's root checks each evidence ZIP's payloads against its manifest. */
class StigAuditAnalysisEvidenceTest {
    private val status = """{"status":"SUCCEEDED","completeness":"COMPLETE"}"""

    @Test
    fun `the audit passes an intact archive and blocks one whose payload changed inside it`(@TempDir dir: File) {
        copyExample(dir)
        evidenceZip(File(dir, "intact.zip"), status)
        evidenceZip(File(dir, "changed.zip"), status, status.replace("SUCCEEDED", "SUCCEEDEX"))
        GradleBuild(dir).run("stigAuditAnalysisEvidence", "--evidence-zip=intact.zip", "--evidence-zip=changed.zip")

        val reports = jacksonObjectMapper().readTree(File(dir, "build/stig/stigAuditAnalysisEvidence/analysis_evidence_audit.json"))
        assertEquals(listOf("intact", "changed"), reports.map { File(it.path("source").asText()).nameWithoutExtension })
        assertEquals("PASSED", reports[0].path("checks").path("payloadIntegrity").asText(), reports[0].toString())
        assertTrue(reports[0].path("issues").isEmpty, reports[0].toString())
        assertEquals("BLOCKED", reports[1].path("outcome").asText())
        assertEquals("SHA-256 mismatch for pipeline_status.json.", reports[1].path("issues")[0].path("message").asText())
        assertTrue(File(dir, "build/stig/stigAuditAnalysisEvidence/original_definition_coverage.md").isFile)
    }
}
