/*
 * Merges per-activity source-analysis review JSON files into one project-level review, written as
 * pretty-printed JSON to reviewFile. Each existing input file is parsed and checked for schema id,
 * schema version and producing STIG version, and its evidence references are validated. The inputs
 * are sorted by activity project path before anything else, so groupings, first-element choices
 * and output order are deterministic. From that list the action builds, in order: shared transform
 * reviews grouped by identity, boundary actions, summed problem counts, a deduplicated action-code
 * set, and finally the overall status.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Aggregate verification task over activity-owned evidence outputs.")
internal abstract class StigAggregateAnalysisConfigurationEvidenceTask : DefaultTask() {

    /**
     * Entries that are not regular files at execution time are silently skipped, so a missing
     * activity output does not fail the task.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val activityReviewFiles: ConfigurableFileCollection

    /**
     * Its canonical parent directory is the project root that every evidence reference is resolved
     * against. The file itself is also listed as the project's own evidence.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val rootBuildFile: RegularFileProperty

    @get:Input
    abstract val rootProjectName: Property<String>

    @get:Input
    abstract val rootProjectPath: Property<String>

    /**
     * Must equal each activity report's producer version exactly. Any mismatch aborts the
     * aggregate, and the value is also stamped as this review's producer.
     */
    @get:Input
    abstract val stigVersion: Property<String>

    @get:OutputFile
    abstract val reviewFile: RegularFileProperty

    @TaskAction
    fun aggregate() {
        val mapper = jacksonObjectMapper()
        val rootBuild = rootBuildFile.get().asFile.canonicalFile
        // A build file without a parent makes requireNotNull throw IllegalArgumentException before
        // any report is read.
        val projectRoot = requireNotNull(rootBuild.parentFile) { "Root build file has no parent: $rootBuild" }.canonicalFile
        val reports = activityReviewFiles.files
            .asSequence()
            .filter(File::isFile)
            .map { file ->
                val report = mapper.readValue(file, StigSourceCodeAnalysisReviewReport::class.java)
                // Schema id is checked before version. Either failed require throws
                // IllegalArgumentException and stops the task on the first bad file.
                require(report.schemaId == "ai.melrora.stig/source-code-analysis-activity-review") {
                    "Unsupported activity review schema '${report.schemaId}' in ${file.absolutePath}."
                }
                require(report.schemaVersion == 3) {
                    "Unsupported activity review schema version ${report.schemaVersion} in ${file.absolutePath}."
                }
                // A valid schema from a different STIG version is rejected with GradleException.
                // Mixed-version reports are never merged.
                if (report.producer.stigVersion != stigVersion.get()) {
                    throw GradleException(
                        "Activity review ${file.absolutePath} was produced by STIG ${report.producer.stigVersion}; " +
                            "the current aggregate uses STIG ${stigVersion.get()}."
                    )
                }
                // Evidence is validated before the input is kept, so a report with bad references
                // never reaches grouping.
                validateEvidenceReferences(projectRoot, file, report.evidenceFileReferences)
                ActivityReviewInput(report = report, reference = evidenceReference(projectRoot, file))
            }
            .sortedBy { it.report.activityProjectPath }
            .toList()

        // Transform reviews from all activities, grouped by transform identity.
        val sharedTransformReviews = reports
            .flatMap { input -> input.report.transformReviews.map { Triple(input.report, input.reference, it) } }
            .groupBy { (_, _, review) -> review.identity }
            .toSortedMap()
            .map { (identity, triples) ->
                val sharedSemantics = triples.map { (_, _, review) ->
                    StigSourceCodeAnalysisSharedSemantics(review.kind, review.rule)
                }.distinct().sortedWith(compareBy<StigSourceCodeAnalysisSharedSemantics>({ it.kind }, { it.rule.toString() }))
                // Example: if :a reports identity X with rule R1 and :b reports X with the same
                // kind but rule R2, sharedSemantics holds two entries. The identity is then marked
                // inconsistent and SHARED_TRANSFORM_CONTRADICTION is appended to its codes.
                val identityContradiction = sharedSemantics.size > 1
                val actionCodes = triples.flatMap { (_, _, review) -> review.actionCodes } + buildList {
                    if (identityContradiction) add(StigSourceCodeAnalysisActionCode.SHARED_TRANSFORM_CONTRADICTION)
                }
                // The group keeps the order of the sorted reports, so reviewStatus comes from the
                // activity whose path sorts first among those using this identity.
                StigSourceCodeAnalysisSharedTransformReview(
                    identity = identity,
                    reviewStatus = triples.first().third.reviewStatus,
                    semanticsConsistentAcrossActivities = !identityContradiction,
                    observedSemantics = sharedSemantics,
                    actionCodes = actionCodes.distinct().sortedBy { it.name },
                    uses = triples
                        .sortedBy { (report, _, _) -> report.activityProjectPath }
                        .map { (report, reference, review) ->
                            StigSourceCodeAnalysisTransformUse(
                                activityProjectPath = report.activityProjectPath,
                                exactMatchedSymbols = review.exactMatchedSymbols.distinct().sorted(),
                                ownerCompilationUnits = review.ownerEvidence.distinct().sorted(),
                                p5Validation = review.p5Validation,
                                p5ValidationEvidence = review.p5ValidationEvidence.distinct().sorted(),
                                actionCodes = review.actionCodes.distinct().sortedBy { it.name },
                                activityReview = reference,
                            )
                        },
                )
            }
        // The three-key sort (path, action code name, symbol) keeps the output stable across runs
        // regardless of file-collection order.
        val sourceModelActions = reports
            .flatMap { input -> input.report.activityBoundaryActionRecords.map { action -> StigSourceCodeAnalysisProjectAction(input.report.activityProjectPath, action) } }
            .sortedWith(compareBy({ it.activityProjectPath }, { it.action.actionCode.name }, { it.action.symbol }))

        // Low problems are summed and reported but do not affect the status below.
        val problems = StigSourceCodeAnalysisProblemCounts(
            critical = reports.sumOf { it.report.problemCounts.critical },
            high = reports.sumOf { it.report.problemCounts.high },
            moderate = reports.sumOf { it.report.problemCounts.moderate },
            low = reports.sumOf { it.report.problemCounts.low },
        )
        // Codes from activity reports, shared transforms and boundary actions are pooled,
        // deduplicated and sorted by enum name. With no reports, NO_ACTIVITIES_CONFIGURED is the
        // only code.
        val actionCodes = buildList {
            addAll(reports.flatMap { it.report.activityActionCodes })
            addAll(sharedTransformReviews.flatMap { it.actionCodes })
            addAll(sourceModelActions.map { it.action.actionCode })
            if (reports.isEmpty()) add(StigSourceCodeAnalysisActionCode.NO_ACTIVITIES_CONFIGURED)
        }.distinct().sortedBy { it.name }
        // Branch order matters: an empty report list yields NO_ACTIVITIES even though an action
        // code exists. Otherwise any critical, high or moderate problem, or any action code,
        // forces ACTION_REQUIRED. For example, three low problems and no codes still give PASS.
        val status = when {
            reports.isEmpty() -> StigSourceCodeAnalysisReviewStatus.NO_ACTIVITIES
            problems.critical > 0 || problems.high > 0 || problems.moderate > 0 || actionCodes.isNotEmpty() -> StigSourceCodeAnalysisReviewStatus.ACTION_REQUIRED
            else -> StigSourceCodeAnalysisReviewStatus.PASS
        }
        val projectReview = StigSourceCodeAnalysisProjectReview(
            producer = StigReviewProducer(stigVersion = stigVersion.get()),
            project = StigSourceCodeAnalysisRootProject(name = rootProjectName.get(), path = rootProjectPath.get()),
            status = status,
            actionCodes = actionCodes,
            summary = StigSourceCodeAnalysisProjectSummary(
                activityCount = reports.size,
                transformIdentityCount = sharedTransformReviews.size,
                transformUseCount = sharedTransformReviews.sumOf { it.uses.size },
                transformUseActionCount = sharedTransformReviews.sumOf { review -> review.uses.count { it.actionCodes.isNotEmpty() } },
                sourceModelActionCount = sourceModelActions.size,
                problems = problems,
            ),
            evidence = listOf(evidenceReference(projectRoot, rootBuild, "text/x-kotlin")),
            activities = reports.map { input ->
                val report = input.report
                // Each activity's evidence combines its own references with the reference to its
                // review file, deduplicated by path and sorted by path.
                StigSourceCodeAnalysisActivitySummary(
                    elementProjectPath = report.activityProjectPath,
                    elementProjectDir = report.directoryPath,
                    nativeEngine = report.nativeTarget,
                    status = report.status,
                    actionCodes = report.activityActionCodes,
                    problems = report.problemCounts,
                    evidence = (report.evidenceFileReferences + input.reference).distinctBy { it.path }.sortedBy { it.path },
                )
            },
            transforms = sharedTransformReviews,
            sourceModelActions = sourceModelActions,
        )
        // Parent directories are created first so the write does not fail on a fresh build
        // directory.
        reviewFile.get().asFile.let { output ->
            output.parentFile.mkdirs()
            mapper.writerWithDefaultPrettyPrinter().writeValue(output, projectReview)
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "source-analysis project review: {} (status={}, activities={}, transform identities={})", output.absolutePath, status.name, reports.size, sharedTransformReviews.size)
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "Use `\$stig:source-analysis` to review {}.", output.absolutePath)
        }
    }

    /**
     * Pairs a parsed report with the evidence reference to the file it was read from, computed
     * against the project root.
     */
    private data class ActivityReviewInput(
        val report: StigSourceCodeAnalysisReviewReport,
        val reference: StigEvidenceReference,
    )
}
