/*
 * Merges per-activity source analysis review JSON files into one project review written to
 * reviewFile. The aggregate action reads each existing review file and checks its schema id,
 * schema version and producer version. It then checks every evidence reference through
 * validateEvidenceReferences, which resolves paths under the project root and compares sha256
 * hashes. It also hashes the review file itself through evidenceReference. From the accepted
 * activities it builds shared transform reviews grouped by identity, a flat action item list,
 * summed problem counts, a set of action codes and a status. Every list is sorted before writing,
 * so the JSON does not depend on the order of the input files.
 */
package ai.melrora.stig.gradle.tasks.analysis

import org.gradle.api.GradleException
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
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

// ---- top-level from StigCheckAnalysisConfigurationAggregateTask.kt ----
internal const val SOURCE_ANALYSIS_PROJECT_REVIEW_SCHEMA = "ai.melrora.stig/source-code-analysis-review"

// ---- top-level from StigCheckAnalysisConfigurationAggregateTask.kt ----
internal const val SOURCE_ANALYSIS_ACTIVITY_REVIEW_SCHEMA =
    "ai.melrora.stig/source-code-analysis-activity-review"

// ---- top-level from StigCheckAnalysisConfigurationAggregateTask.kt ----
internal const val SOURCE_ANALYSIS_REVIEW_SCHEMA_VERSION = 1

// ---- top-level from StigCheckAnalysisConfigurationAggregateTask.kt ----
internal fun evidenceReference(
    projectRoot: File,
    file: File,
    mediaType: String = "application/json",
): StigEvidenceReference {
    // Both sides are made canonical, which resolves symlinks and "..", so the containment test
    // compares real locations and not spellings.
    val root = projectRoot.canonicalFile.toPath()
    val canonical = file.canonicalFile.toPath()
    // Path.startsWith matches whole name components, so a root of /p/app does not contain
    // /p/apple/x.json.
    if (!canonical.startsWith(root)) {
        throw GradleException("Review evidence must be inside the consumer project: $canonical (root $root).")
    }
    // The relative path is joined with "/" on every platform. For example, root /p and file
    // /p/app/review.json give "app/review.json".
    return StigEvidenceReference(
        path = root.relativize(canonical).joinToString("/"),
        sha256 = sha256(canonical),
        mediaType = mediaType,
    )
}

// ---- top-level from StigCheckAnalysisConfigurationAggregateTask.kt ----
internal fun sha256(file: Path): String {
    // Reads the file in DEFAULT_BUFFER_SIZE chunks, so memory use stays flat however large the
    // evidence file is.
    val digest = MessageDigest.getInstance("SHA-256")
    Files.newInputStream(file).buffered().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var read: Int
        // InputStream.read returns -1 at end of stream, which ends the loop. Only the bytes
        // actually read are fed to the digest.
        while (input.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read)
    }
    // Each byte becomes two lowercase hex digits, and negative bytes print as their unsigned value
    // (-1 gives "ff"). The 32-byte digest therefore always yields 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it) }
}

// ---- top-level from StigCheckAnalysisConfigurationAggregateTask.kt ----
internal fun validateEvidenceReferences(
    projectRoot: File,
    activityReviewFile: File,
    references: List<StigEvidenceReference>,
) {
    // Every declared path is resolved against this canonical root. The first reference that fails
    // any check throws, and the remaining references are not examined.
    val canonicalRoot = projectRoot.canonicalFile.toPath()
    references.forEach { reference ->
        if (reference.path.isBlank()) {
            throw GradleException(
                "Activity review ${activityReviewFile.absolutePath} contains a blank evidence path.",
            )
        }
        val declaredPath = Path.of(reference.path)
        // This check must come before resolve, because resolving an absolute path returns it
        // unchanged and would ignore the root.
        if (declaredPath.isAbsolute) {
            throw GradleException(
                "Activity review ${activityReviewFile.absolutePath} contains an absolute evidence path: ${reference.path}",
            )
        }
        // normalize removes ".." segments by text, and canonicalFile then also follows symlinks.
        // For example, "../other/x.json" lands outside the root and fails the next check.
        val evidencePath = canonicalRoot.resolve(declaredPath).normalize().toFile().canonicalFile.toPath()
        if (!evidencePath.startsWith(canonicalRoot)) {
            throw GradleException(
                "Activity review evidence must stay inside the consumer project: ${reference.path} (review ${activityReviewFile.absolutePath}).",
            )
        }
        // Only regular files pass. A path naming a directory is reported as missing evidence.
        if (!Files.isRegularFile(evidencePath)) {
            throw GradleException(
                "Activity review evidence does not exist: ${reference.path} (review ${activityReviewFile.absolutePath}).",
            )
        }
        // The hashes are compared as exact strings, so a declared hash only matches if it is
        // written in lowercase hex like the output of sha256.
        val actualHash = sha256(evidencePath)
        if (reference.sha256 != actualHash) {
            throw GradleException(
                "Activity review evidence hash mismatch for ${reference.path}: declared=${reference.sha256}, actual=$actualHash (review ${activityReviewFile.absolutePath}).",
            )
        }
    }
}

// ---- top-level from StigCheckAnalysisConfigurationAggregateTask.2.kt ----
@DisableCachingByDefault(because = "Aggregate verification task over activity-owned evidence outputs.")
abstract class StigCheckAnalysisConfigurationAggregateTask : DefaultTask() {
    /**
     * Entries that are not existing files are skipped during aggregation rather than reported.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val activityReviewFiles: ConfigurableFileCollection

    /**
     * The parent directory of this file is the project root that bounds all evidence paths. The
     * file itself is also hashed as evidence of the project review.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val rootBuildFile: RegularFileProperty

    @get:Input
    abstract val rootProjectName: Property<String>

    @get:Input
    abstract val rootProjectPath: Property<String>

    /**
     * Each activity review's producer version must equal this value exactly. The same value is
     * written as the producer of the aggregate.
     */
    @get:Input
    abstract val stigVersion: Property<String>

    @get:OutputFile
    abstract val reviewFile: RegularFileProperty

    /**
     * Every activity review is fully validated before any output is written, so a bad review
     * leaves the previous reviewFile untouched.
     */
    @TaskAction
    fun aggregate() {
        val mapper = jacksonObjectMapper()
        val rootBuild = rootBuildFile.get().asFile.canonicalFile
        // requireNotNull throws IllegalArgumentException when the canonical build file has no
        // parent directory.
        val projectRoot = requireNotNull(rootBuild.parentFile) {
            "Root build file has no parent: $rootBuild"
        }.canonicalFile
        // The results are sorted by elementProjectPath, so the activity order in the output does
        // not depend on how the file collection was ordered.
        val activities = activityReviewFiles.files
            .asSequence()
            .filter(File::isFile)
            .map { file ->
                val report = mapper.readValue(file, StigSourceCodeAnalysisReviewReport::class.java)
                // require throws IllegalArgumentException, while the version mismatch below throws
                // GradleException. The schema and version checks both run before the evidence is
                // validated.
                require(
                    report.schemaId == "ai.melrora.stig/source-code-analysis-activity-review"
                ) {
                    "Unsupported activity review schema '${report.schemaId}' in ${file.absolutePath}."
                }
                require(
                    report.schemaVersion == 1
                ) {
                    "Unsupported activity review schema version ${report.schemaVersion} " +
                        "in ${file.absolutePath}."
                }
                if (report.producer.version != stigVersion.get()) {
                    throw GradleException(
                        "Activity review ${file.absolutePath} was produced by STIG " +
                            "${report.producer.version}; the current aggregate uses STIG " +
                            stigVersion.get() + "."
                    )
                }
                // The evidence the report declares is checked before the review file's own
                // reference is taken.
                validateEvidenceReferences(projectRoot, file, report.evidence)
                ActivityReviewInput(report, evidenceReference(projectRoot, file))
            }
            .sortedBy { input -> input.report.elementProjectPath }
            .toList()

        // One shared review is made per transform identity. toSortedMap orders the identities, and
        // each group keeps every use from every activity that reviewed that identity.
        val transforms = activities
            .flatMap { input ->
                input.report.transformReviews.map { transform -> Triple(input.report, input.reference, transform) }
            }
            .groupBy { value -> value.third.identity }
            .toSortedMap()
            .map { (identity, values) ->
                val semantics = values
                    .map {
                        // The semantics tuple holds only kind, setBy, llvmDerivedBehavior and
                        // conflictResolved. distinct collapses activities that agree on all four
                        // into one entry.
                        StigSourceCodeAnalysisSharedSemantics(
                            it.third.kind,
                            it.third.setBy,
                            it.third.llvmDerivedBehavior,
                            it.third.conflictResolved
                        )
                    }
                    .distinct()
                    .sortedWith(compareBy(
                        StigSourceCodeAnalysisSharedSemantics::kind,
                        StigSourceCodeAnalysisSharedSemantics::setBy,
                        StigSourceCodeAnalysisSharedSemantics::llvmDerivedBehavior,
                        StigSourceCodeAnalysisSharedSemantics::conflictResolved
                    ))
                // An identity is consistent when at most one distinct tuple remains. For example,
                // three uses where two have kind A and one has kind B give two tuples, so it is
                // inconsistent.
                val consistent = semantics.size <= 1
                // The action codes of all uses are merged, and SHARED_TRANSFORM_CONTRADICTION is
                // added for inconsistent identities. Duplicates are then dropped and the list is
                // sorted by constant name.
                val actionCodes = buildList {
                    addAll(values.flatMap { (_, _, transform) -> transform.actionCodes })
                    if (!consistent) {
                        add(StigSourceCodeAnalysisActionCode.SHARED_TRANSFORM_CONTRADICTION)
                    }
                }.distinct().sortedBy(StigSourceCodeAnalysisActionCode::name)
                // The uses are ordered by activity path. Each use's lists are deduplicated and
                // sorted, and candidate edits are sorted by confirmation, so the output stays
                // stable across runs.
                StigSourceCodeAnalysisSharedTransformReview(
                    identity = identity,
                    consistent = consistent,
                    semantics = semantics,
                    actionCodes = actionCodes,
                    uses = values
                        .sortedBy { it.first.elementProjectPath }
                        .map { (report, reference, transform) ->
                            StigSourceCodeAnalysisTransformUse(
                                activityProjectPath = report.elementProjectPath,
                                exactMatchedSymbols = transform.exactMatchedSymbols.distinct().sorted(),
                                ownerEvidence = transform.ownerEvidence.distinct().sorted(),
                                confirmation = transform.confirmation,
                                confirmationFingerprint = transform.confirmationFingerprint,
                                currentConfirmationFingerprint =
                                    transform.currentConfirmationFingerprint,
                                conflictResolved = transform.conflictResolved,
                                p5Validation = transform.p5Validation,
                                p5ValidationEvidence = transform.p5ValidationEvidence.distinct().sorted(),
                                actionCodes = transform.actionCodes
                                    .distinct()
                                    .sortedBy(StigSourceCodeAnalysisActionCode::name),
                                candidateEdits = transform.candidateEdits
                                    .sortedBy(StigSourceCodeAnalysisCandidateEdit::confirmation),
                                evidence = reference
                            )
                        }
                )
            }
        // Every action item is tagged with its activity path and sorted by path, then action code
        // name, then symbol.
        val sourceModelActions = activities
            .flatMap { input ->
                input.report.actionItems.map { action ->
                    StigSourceCodeAnalysisProjectAction(input.report.elementProjectPath, action)
                }
            }
            .sortedWith(compareBy<StigSourceCodeAnalysisProjectAction> { it.activityProjectPath }
                .thenBy { it.action.actionCode.name }
                .thenBy { it.action.symbol })
        // The problem counts are summed field by field over all activities, and an empty activity
        // list gives all zeros.
        val problemCounts = StigSourceCodeAnalysisProblemCounts(
            activities.sumOf { it.report.problems.critical },
            activities.sumOf { it.report.problems.high },
            activities.sumOf { it.report.problems.low }
        )
        // The project-level codes are the union of activity, shared-transform and action-item
        // codes. With no activities, NO_ACTIVITIES_CONFIGURED is the only code.
        val actionCodes = buildList {
            addAll(activities.flatMap { it.report.actionCodes })
            addAll(transforms.flatMap { it.actionCodes })
            addAll(sourceModelActions.map { it.action.actionCode })
            if (activities.isEmpty()) {
                add(StigSourceCodeAnalysisActionCode.NO_ACTIVITIES_CONFIGURED)
            }
        }.distinct().sortedBy(StigSourceCodeAnalysisActionCode::name)
        // Each activity summary gets its declared evidence plus its own review reference,
        // deduplicated by path (the first occurrence wins) and sorted by path.
        // transformUsesRequiringConfirmation counts the uses that carry at least one action code.
        val report = StigSourceCodeAnalysisProjectReview(
            producer = StigReviewProducer(version = stigVersion.get()),
            project = StigSourceCodeAnalysisRootProject(
                name = rootProjectName.get(),
                projectPath = rootProjectPath.get()
            ),
            status = when {
                // This branch must come first. With no activities, actionCodes still holds
                // NO_ACTIVITIES_CONFIGURED, so the next branch would otherwise report
                // ACTION_REQUIRED.
                activities.isEmpty() -> StigSourceCodeAnalysisReviewStatus.NO_ACTIVITIES
                // Low problems alone never require action. Any critical or high problem, or any
                // action code, does.
                problemCounts.critical > 0 || problemCounts.high > 0 || actionCodes.isNotEmpty() ->
                    StigSourceCodeAnalysisReviewStatus.ACTION_REQUIRED
                else -> StigSourceCodeAnalysisReviewStatus.PASS
            },
            actionCodes = actionCodes,
            summary = StigSourceCodeAnalysisProjectSummary(
                activities = activities.size,
                transformIdentities = transforms.size,
                transformUses = transforms.sumOf { it.uses.size },
                transformUsesRequiringConfirmation = transforms.sumOf { review ->
                    review.uses.count { use -> use.actionCodes.isNotEmpty() }
                },
                sourceModelActionItems = sourceModelActions.size,
                problems = problemCounts
            ),
            evidence = listOf(evidenceReference(projectRoot, rootBuild, "text/x-kotlin")),
            activities = activities.map { input ->
                StigSourceCodeAnalysisActivitySummary(
                    projectPath = input.report.elementProjectPath,
                    elementDirectory = input.report.elementDirectory,
                    nativeTarget = input.report.nativeTarget,
                    transformInventoryFingerprint = input.report.transformInventoryFingerprint,
                    status = input.report.status,
                    actionCodes = input.report.actionCodes,
                    problems = input.report.problems,
                    evidence = (input.report.evidence + input.reference)
                        .distinctBy { it.path }
                        .sortedBy { it.path }
                )
            },
            sharedTransforms = transforms,
            sourceModelActionItems = sourceModelActions
        )

        val output = reviewFile.get().asFile
        // mkdirs creates any missing parent directories and does nothing if they already exist.
        output.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(output, report)
        // Logs where the review was written together with its status and counts.
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "source-analysis project review: {} (status={}, activities={}, transform identities={})",
            output.absolutePath,
            report.status.name,
            activities.size,
            transforms.size
        )
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "Use `\$stig` to review {}.", output.absolutePath)
    }

    /**
     * Pairs a parsed activity report with the path and hash reference of the file it was read
     * from.
     */
    private data class ActivityReviewInput(
        val report: StigSourceCodeAnalysisReviewReport,
        val reference: StigEvidenceReference
    )
}

