package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import java.io.File

/**
 * Check explicitly supplied captured analysis evidence and write per-source audit reports
 * plus an original rewrite definition coverage report. The output directory is task-owned:
 * it must lie outside directory evidence, and no input may lie inside it.
 */
@DisableCachingByDefault(because = "Checks explicit captured evidence and always reports its current integrity.")
abstract class StigAuditAnalysisEvidenceTask : StigAnalysisEvidenceInputTask() {
    @get:Input
    abstract val allChecks: Property<Boolean>

    init {
        allChecks.convention(false)
    }

    @Option(
        option = "all-checks",
        description = "Continue independent mechanical checks after a recorded blocker; never use corrupt payloads."
    )
    fun enableAllChecks() {
        allChecks.set(true)
    }

    @TaskAction
    fun audit() {
        // Sources are numbered in this order (zips, then directories, then indexes), which fixes
        // the report directory prefixes.
        val supplied = evidenceZips.get().map { "ZIP" to resolve(it) } +
            evidenceDirectories.get().map { "DIRECTORY" to resolve(it) } +
            evidenceIndexes.get().map { "INDEX" to resolve(it) }
        // A collection expands into one entry per contained module; anything else stays a single entry.
        val sources = supplied.flatMap { (kind, file) ->
            analysisEvidenceCollectionModules(file, kind, archivePassword.orNull?.toCharArray())
                ?.map { Triple(kind, file, it) }
                ?: listOf(Triple(kind, file, null))
        }

        // This also fails when inputs were supplied but every one is a collection with no modules,
        // since an empty module list is not null and expands to nothing.
        require(sources.isNotEmpty()) {
            "Specify --evidence-zip, --evidence-directory or --evidence-index."
        }

        val destination = outputDirectory.get().asFile.canonicalFile
        val mapper = jacksonObjectMapper()
        val encryptedSources = mutableMapOf<File, String>()
        val reports = sources.mapIndexed { index, (kind, source, modulePath) ->
            require(!(kind == "DIRECTORY" && destination.toPath().startsWith(source.canonicalFile.toPath()))) {
                "Audit output must be outside immutable input evidence: $source"
            }
            // This applies to every kind, so no input can be overwritten by the reports written
            // below.
            require(!source.canonicalFile.toPath().startsWith(destination.toPath())) {
                "Audit input must be outside task-owned outputs: $source"
            }
            // The 1-based index keeps directories distinct when sources share a name, e.g. two
            // modules of one collection become "1-foo" and "2-foo".
            val reportDirectory = destination.resolve("${index + 1}-${source.nameWithoutExtension}")
            val archiveDigest = if (kind == "ZIP") {
                // The digest is computed once per archive and reused for its other modules; a
                // hashing failure gives a null digest instead of stopping the audit, and is
                // retried for the next entry.
                runCatching { encryptedSources.getOrPut(source) { analysisSha256(source) } }.getOrNull()
            } else null
            auditCapturedAnalysisEvidence(
                source, kind, reportDirectory, archivePassword.orNull?.toCharArray(), allChecks.get(),
                execOperations, modulePath, archiveDigest
            ) { message -> getStigReporter().lifecycle(StigLogEvent.PROGRESS, "{}: {}", source.name, message) }.also { report ->
                reportDirectory.mkdirs()
                mapper.writerWithDefaultPrettyPrinter()
                    .writeValue(reportDirectory.resolve("analysis_evidence_audit.json"), report)
                reportDirectory.resolve("analysis_evidence_audit.md").writeText(renderAnalysisEvidenceAudit(report))
                getStigReporter().lifecycle(
                    StigLogEvent.PROGRESS,
                    "{}: {} — {}",
                    source.name,
                    report.outcome,
                    reportDirectory.resolve("analysis_evidence_audit.md").absolutePath
                )
            }
        }
        destination.mkdirs()
        // The combined reports are written only after every source has been audited; a failing
        // require leaves no top-level files.
        mapper.writerWithDefaultPrettyPrinter()
            .writeValue(destination.resolve("analysis_evidence_audit.json"), reports)
        destination.resolve("analysis_evidence_audit.md")
            .writeText(reports.joinToString("\n") { renderAnalysisEvidenceAudit(it) })
        // Records the original rewrite definition coverage of each audited source,
        // including the definitions still awaiting review.
        val rewriteLedgers = reports.map { report ->
            StigActivityRewriteDefinitionCoverage(
                report.gradleProjectPath
                    ?: report.activity ?: report.source,
                report.source,
                report.details?.originalDefinitions
            )
        }
        mapper.writerWithDefaultPrettyPrinter()
            .writeValue(destination.resolve("original_definition_coverage.json"), rewriteLedgers)
        val coverageFile = destination.resolve("original_definition_coverage.md")
        coverageFile.writeText(renderRewriteDefinitionCoverage(rewriteLedgers))
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "original rewrite definition coverage and review backlog: {}",
            coverageFile.absolutePath
        )
    }
}
