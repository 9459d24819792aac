package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** `stigGenerateArchivedAnalysisReview` on the example's root writes the review of a verified evidence ZIP. */
class StigGenerateArchivedAnalysisReviewTest {
    @Test
    fun `the review of an evidence ZIP names its activity and lands under the activity's project path`(@TempDir dir: File) {
        copyExample(dir)
        evidenceZip(File(dir, "brake.zip"), """{"status":"SUCCEEDED","completeness":"COMPLETE"}""")
        GradleBuild(dir).run("stigGenerateArchivedAnalysisReview", "--evidence-zip=brake.zip")

        val output = File(dir, "build/stig/stigGenerateArchivedAnalysisReview")
        val combined = output.resolve("analysis_review.template.md").readText()
        assertTrue(combined.contains("| Check (unit) | brake |"), combined)
        val review = output.resolve("brake/analysis_review.template.md").readText()
        assertTrue(review.contains(":brake"), review)
        assertTrue(output.resolve("brake/review_evidence_index.json").isFile)
    }
}
