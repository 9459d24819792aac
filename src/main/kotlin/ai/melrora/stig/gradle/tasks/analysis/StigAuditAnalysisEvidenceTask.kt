/*
 * Audits captured analysis evidence supplied as ZIP archives, directories or indexes, and writes a
 * JSON and Markdown report per source plus combined reports and an original definition coverage
 * ledger in the output directory. The task action expands each supplied file into sources, one per
 * module when it is a collection, checks that inputs and output do not overlap, and calls
 * auditCapturedAnalysisEvidence for each. That function runs three gates in order: metadata,
 * payload integrity, then LLVM and transform mechanics. A metadata blocker skips the later gates
 * unless all-checks is set, and corrupt payloads always skip the mechanics gate.
 * renderAnalysisEvidenceAudit turns one resulting report into Markdown.
 */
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
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.gradle.process.ExecOperations

// ---- top-level from StigAuditAnalysisEvidenceTask.kt ----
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
        // Defaults to false, so a metadata blocker ends the audit unless --all-checks is given.
        allChecks.convention(false)
    }

    @Option(
        option = "all-checks",
        description = "Continue independent mechanical checks after a recorded blocker; never use corrupt payloads."
    )
    /**
     * Only relaxes the metadata gate; corrupt payloads still skip extraction and the mechanics
     * checks.
     */
    fun enableAllChecks() {
        allChecks.set(true)
    }

    @TaskAction
    fun audit() {
        // Sources are numbered in this order (ZIPs, then directories, then indexes), which fixes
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

        // Also fails when every supplied file is a collection listing no modules, since an empty
        // module list adds no entries.
        require(sources.isNotEmpty()) {
            "Specify --evidence-zip, --evidence-directory or --evidence-index."
        }

        // Canonical so the startsWith overlap checks below compare resolved paths rather than
        // relative or linked ones.
        val destination = outputDirectory.get().asFile.canonicalFile
        val mapper = jacksonObjectMapper()
        val encryptedSources = mutableMapOf<File, String>()
        // Before auditing, a directory source must not contain the output, and no source may lie
        // inside the output, so reports never land in evidence and old reports are never read as
        // evidence.
        val reports = sources.mapIndexed { index, (kind, source, modulePath) ->
            require(!(kind == "DIRECTORY" && destination.toPath().startsWith(source.canonicalFile.toPath()))) {
                "Audit output must be outside immutable input evidence: $source"
            }
            require(!source.canonicalFile.toPath().startsWith(destination.toPath())) {
                "Audit input must be outside task-owned outputs: $source"
            }
            // The third source "app.zip" gets "3-app"; the index prefix keeps names distinct when
            // sources share a file name, as modules of one collection do.
            val reportDirectory = destination.resolve("${index + 1}-${source.nameWithoutExtension}")
            // The ZIP digest is cached per file so modules of one archive hash it once; a failed
            // hash becomes null and the audit then computes its own, recording any failure as an
            // input issue.
            val archiveDigest = if (kind == "ZIP") {
                runCatching { encryptedSources.getOrPut(source) { analysisSha256(source) } }.getOrNull()
            } else null
            // Progress messages are prefixed with the source file name.
            auditCapturedAnalysisEvidence(
                source, kind, reportDirectory, archivePassword.orNull?.toCharArray(), allChecks.get(),
                execOperations, modulePath, archiveDigest
            ) { message -> getStigReporter().lifecycle(StigLogEvent.PROGRESS, "{}: {}", source.name, message) }.also { report ->
                reportDirectory.mkdirs()
                // The report directory is created first because the audit may not have created it.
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
        // The combined JSON is an array of all per-source reports, and the combined Markdown
        // concatenates their renderings.
        destination.mkdirs()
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
        // Each ledger is labelled by Gradle project path, then activity, then source; sources
        // whose mechanics never ran carry null definitions.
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

// ---- top-level from StigAuditAnalysisEvidenceTask.2.kt ----
fun auditCapturedAnalysisEvidence(
    file: File, kind: String, output: File, password: CharArray? = null, allChecks: Boolean = false,
    execOperations: ExecOperations? = null, modulePath: String? = null,
    capturedArchiveSha256: String? = null, progress: (String) -> Unit = {},
): StigAnalysisEvidenceAudit {
    // Shared accumulator: checkInventory and auditAnalysisMechanics append to it, and gate
    // outcomes are derived from it.
    val issues = mutableListOf<StigEvidenceAuditIssue>()
    // Insertion order fixes the order of gates in the report; each starts NOT_RUN.
    val sequentialGates = linkedMapOf(
        "metadata" to "NOT_RUN",
        "payloadIntegrity" to "NOT_RUN",
        "llvmAndTransforms" to "NOT_RUN",
    )
    // Declared outside the try so whatever was read before an exception still reaches the returned
    // report.
    var metadata: JsonNode? = null
    var pipeline: JsonNode? = null
    var payloads: List<StigEvidenceAuditPayload> = emptyList()
    var verified = 0
    var mechanical: StigEvidenceMechanicalAudit? = null
    var archiveSha256: String? = null
    val supportingStatus = linkedMapOf<String, JsonNode>()
    try {
        // use closes the source even when a check throws.
        AuditEvidenceSource(file, kind, password, modulePath).use { source ->
            metadata = source.manifest
            payloads = source.payloads
            if (kind == "ZIP") archiveSha256 = capturedArchiveSha256 ?: file.analysisSha256()
            source.checkInventory(issues)
            // The dedicated status file is preferred; the manifest's pipeline field is the
            // fallback.
            pipeline = source.readVerifiedJson("pipeline_status.json")
                ?: source.manifest["pipeline"]
            val index = source.readVerifiedJson("review/evidence_index.json")
            // Only schema versions 1 and 2 of the evidence index are understood.
            index?.takeIf {
                // A missing schemaId or schemaVersion reads as "" or 0 and is rejected; the throw
                // is caught below and reported as an evidenceInput issue.
                it.path("schemaId").asText() != "ai.melrora.stig/analysis-evidence-index" ||
                    it.path("schemaVersion").asInt() !in 1..2
            }?.let {
                throw IllegalArgumentException("Unsupported review/evidence_index.json schema.")
            }
            // Each index entry must match exactly one payload by path (singleOrNull treats
            // duplicates as absent) with equal size and case-insensitively equal SHA-256.
            index?.path("entries")?.forEach { entry ->
                val path = safeAnalysisArchivePath(entry.path("path").asText())
                val payload = payloads.singleOrNull { it.path == path }
                if (payload == null || payload.bytes != entry.path("bytes").asLong() ||
                    !payload.sha256.equals(entry.path("sha256").asText(), true)
                ) {
                    // Payloads with the same size and hash are only named in the finding; the
                    // index entry is never remapped to them.
                    val declaredElsewhere = payloads.filter {
                        it.bytes == entry.path("bytes").asLong() &&
                            it.sha256.equals(entry.path("sha256").asText(), true)
                    }.map { it.path }.sorted()
                    // A missing path with a content match elsewhere is reported as a path-mapping
                    // fault; other mismatches as a plain payload fault.
                    issues += if (payload == null && declaredElsewhere.isNotEmpty()) {
                        StigEvidenceAuditIssue("indexedPayloadPath", path,
                            "Indexed path is absent; the manifest declares the same size and SHA-256 at " +
                                "${declaredElsewhere.joinToString()}. The producer's path mapping is inconsistent; no substitute is used.")
                    } else {
                        StigEvidenceAuditIssue("indexedPayload", path,
                            if (payload == null) "Indexed payload is absent, including by declared size and SHA-256."
                            else "Indexed size or SHA-256 disagrees with the payload inventory.")
                    }
                }
            }
            // FAILED or INCOMPLETE status, or PARTIAL completeness, adds one summary issue.
            pipeline?.let { status ->
                if (status.path("status").asText() in setOf("FAILED", "INCOMPLETE") ||
                    status.path("completeness").asText() == "PARTIAL"
                ) {
                    issues += StigEvidenceAuditIssue("pipeline", "pipeline_status.json / evidence_manifest.json",
                        "Captured pipeline is ${status.path("status").asText("UNAVAILABLE")} / " +
                            "${status.path("completeness").asText("UNAVAILABLE")}.")
                }
                // Every element of stageFailures and collectionErrors becomes its own issue.
                listOf("stageFailures", "collectionErrors").forEach { field ->
                    status.path(field).forEach { issues += StigEvidenceAuditIssue("pipeline",
                        "pipeline_status.json:$field", it.asText()) }
                }
                // Each failed task is recorded with its whole JSON node as the message.
                status.path("tasks").filter { it.path("outcome").asText() == "FAILED" }.forEach {
                    issues += StigEvidenceAuditIssue("producer", "pipeline_status.json:tasks", it.toString())
                }
            }
            // Present supporting files are kept for the report whatever their outcome; only a FAIL
            // or FAILED outcome adds an issue.
            listOf(
                "llvm/p5/stage_status.json", "review/diagnostic_status.json",
                "excluded_evidence.json",
                "review/evidence-support/repository_revisions.json",
            ).forEach { path ->
                source.readVerifiedJson(path)?.also { supportingStatus[path] = it }
                    ?.takeIf { it.path("outcome").asText() in setOf("FAIL", "FAILED") }
                    ?.let { issues += StigEvidenceAuditIssue("producerStatus", path, it.toString()) }
            }
            // Any issue so far, including inventory and index findings, blocks the metadata gate.
            sequentialGates["metadata"] =
                if (issues.isEmpty()) "PASSED" else "BLOCKED"
            // Without all-checks, no payload is verified and nothing is extracted after a metadata
            // blocker.
            if (issues.isNotEmpty() && !allChecks) {
                sequentialGates["payloadIntegrity"] = "SKIPPED_AFTER_BLOCKER"
                sequentialGates["llvmAndTransforms"] = "SKIPPED_AFTER_BLOCKER"
                progress("stopped after metadata blocker; LLVM modules were not extracted or indexed")
            } else {
                // Each payload is verified independently, so one failure neither stops the loop
                // nor hides later failures.
                var payloadCorrupt = false
                payloads.forEachIndexed { index, payload ->
                    try {
                        source.verify(payload)
                        verified++
                    } catch (failure: Exception) {
                        payloadCorrupt = true
                        issues += StigEvidenceAuditIssue("payloadIntegrity", payload.path,
                            failure.message ?: failure::class.java.name)
                    }
                    // With 45 payloads progress is reported at 20, 40 and 45; with none it is
                    // never reported.
                    if ((index + 1) % 20 == 0 || index + 1 == payloads.size) {
                        progress("verified $verified/${payloads.size} payloads")
                    }
                }
                sequentialGates["payloadIntegrity"] =
                    if (payloadCorrupt) "BLOCKED" else "PASSED"
                // Corrupt payloads are never materialized or fed to the mechanical checks.
                if (payloadCorrupt) {
                    sequentialGates["llvmAndTransforms"] = "SKIPPED_CORRUPT_PAYLOADS"
                } else {
                    // Evidence is extracted under the report's own _evidence directory.
                    val items = source.materialize(output.resolve("_evidence"))
                    mechanical = auditAnalysisMechanics(items, execOperations, issues, progress)
                    sequentialGates["llvmAndTransforms"] = when {
                        // Issues whose check starts with llvm or transform block the gate; missing
                        // tooling only makes it INCOMPLETE.
                        issues.any { it.check.startsWith("llvm") || it.check.startsWith("transform") } -> "BLOCKED"
                        // mechanical was assigned just above, so the assertion holds.
                        mechanical!!.unavailableChecks.isNotEmpty() -> "INCOMPLETE"
                        else -> "PASSED"
                    }
                }
            }
        }
    } catch (failure: Exception) {
        // Gates already decided keep their outcome; those not yet run become UNAVAILABLE.
        issues += StigEvidenceAuditIssue("evidenceInput", file.absolutePath,
            failure.message ?: failure::class.java.name)
        sequentialGates.replaceAll { _, status ->
            if (status == "NOT_RUN") "UNAVAILABLE" else status
        }
    }
    // A module source is labelled "file#module"; blank activity or project path becomes null, the
    // metadata copy drops "files" because payloads are listed separately, and archive size is set
    // only for ZIP files.
    return StigAnalysisEvidenceAudit(file.absolutePath + (modulePath?.let { "#$it" }.orEmpty()),
        metadata?.path("activity")?.textValue()?.ifBlank { null },
        metadata?.path("gradleProjectPath")?.textValue()?.ifBlank { null },
        metadata?.deepCopy<JsonNode>()?.also {
            (it as? ObjectNode)?.remove("files")
        }, pipeline, payloads, verified,
        sequentialGates, issues, supportingStatus, mechanical,
        file.length().takeIf { kind == "ZIP" && file.isFile }, archiveSha256,
    )
}

// ---- top-level from StigAuditAnalysisEvidenceTask.2.kt ----
fun renderAnalysisEvidenceAudit(report: StigAnalysisEvidenceAudit): String = buildString {
    // Falls back to the source file name when no activity was captured.
    appendLine("# Analysis evidence audit — ${report.activity ?: File(report.source).name}")
    appendLine()
    appendLine("Outcome: **${report.outcome}**. Input: `${report.source}`.")
    appendLine("Payload integrity pass: ${report.verifiedPayloadCount}/${report.payloads.size} payloads verified. Semantic review and engineering acceptance remain separate.")
    appendLine()
    appendLine("| Check | Outcome |")
    appendLine("|---|---|")
    // Gates appear in the order they were run.
    report.checks.forEach { (check, outcome) -> appendLine("| $check | $outcome |") }
    // The findings table is omitted when there are no issues.
    if (report.issues.isNotEmpty()) {
        appendLine()
        appendLine("| Check | Artifact | Finding |")
        appendLine("|---|---|---|")
        report.issues.forEach {
            appendLine("| ${it.check} | `${reviewMarkdownText(it.artifact)}` | ${reviewMarkdownText(it.message)} |")
        }
    }
    appendLine()
    appendLine("Producer and captured status:")
    appendLine("```json")
    appendLine(jacksonObjectMapper().writerWithDefaultPrettyPrinter()
        .writeValueAsString(report.metadata))
    appendLine("```")
    // The pipeline status comes first, then each supporting status file under its path.
    linkedMapOf<String, JsonNode>().apply {
        report.pipeline?.let { put("pipeline", it) }
        putAll(report.supportingMetadata)
    }.forEach { (path, status) ->
        appendLine()
        appendLine("`$path`:")
        appendLine("```json")
        appendLine(jacksonObjectMapper().writerWithDefaultPrettyPrinter()
            .writeValueAsString(status))
        appendLine("```")
    }
    // The mechanical section appears only when the mechanics gate produced details.
    report.details?.let { appendLine(renderAnalysisMechanicalAudit(it)) }
    appendLine()
    appendLine("| Payload | Bytes | SHA-256 |")
    appendLine("|---|---:|---|")
    // Lists every inventoried payload, verified or not.
    report.payloads.forEach { appendLine("| `${it.path}` | ${it.bytes} | `${it.sha256}` |") }
}

