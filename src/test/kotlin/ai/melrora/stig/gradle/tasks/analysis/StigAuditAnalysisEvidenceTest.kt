package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** `stigAuditAnalysisEvidence` on the example's root checks each evidence ZIP's payloads against its manifest. */
class StigAuditAnalysisEvidenceTest {
    private val status = """{"status":"SUCCEEDED","completeness":"COMPLETE"}"""

    /** A single-module evidence ZIP whose manifest records [status]; [stored] is what the ZIP really holds. */
    private fun evidenceZip(file: File, stored: String) = file.apply {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(status.toByteArray()).joinToString("") { "%02x".format(it) }
        val manifest = """{"schemaId":"ai.melrora.stig/analysis-evidence","schemaVersion":1,"activity":"brake",
            "gradleProjectPath":":brake","files":[{"path":"pipeline_status.json","bytes":${status.length},"sha256":"$sha256"}]}"""
        ZipOutputStream(outputStream()).use { zip ->
            mapOf("evidence_manifest.json" to manifest, "pipeline_status.json" to stored).forEach { (path, text) ->
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }

    @Test
    fun `the audit passes an intact archive and blocks one whose payload changed inside it`(@TempDir dir: File) {
        val source = File("example")
        source.walkTopDown().onEnter { it.name != "build" && it.name != ".gradle" }.filter(File::isFile)
            .forEach { it.copyTo(File(dir, it.relativeTo(source).path)) }
        evidenceZip(File(dir, "intact.zip"), status)
        evidenceZip(File(dir, "changed.zip"), status.replace("SUCCEEDED", "SUCCEEDEX"))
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
