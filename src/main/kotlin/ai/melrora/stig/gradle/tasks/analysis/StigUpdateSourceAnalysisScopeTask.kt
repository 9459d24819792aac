/*
 * Reads a JSON source-analysis proposal, applies reviewer approvals and removals of reviewed real
 * dependencies to the manifest inside it, and writes the result as pretty-printed JSON.
 * Command-line options fill the list, reviewer, mode and dry-run properties. Their defaults come
 * from `init`, and the single task action reads them once. Before anything is changed, the action
 * rejects the proposal for a wrong schema version, mapping problems, unacknowledged stale units,
 * or approvals missing from the candidates or the native universe. Removals are applied before
 * approvals, so a path given to both ends up approved.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationProposal
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationUnit
import ai.melrora.stig.engine.config.SourceCodeAnalysisUnitReason
import ai.melrora.stig.gradle.support.validateSourceCodeAnalysisConfigurationManifest

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Reviewer-facing mutator for P3's manual source-scope boundary.
 */
@DisableCachingByDefault(because = "Mutates the reviewable source-analysis scope manifest under src/.")
abstract class StigUpdateSourceAnalysisScopeTask : DefaultTask() {
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val proposalFile: RegularFileProperty

    @get:OutputFile
    abstract val manifestFile: RegularFileProperty

    @get:Input
    @get:Option(
        option = "approveRealUnit",
        description = "Repeatable. Approves PATH::REASON as a real external P4 dependency from the proposal.",
    )
    /**
     * Each entry is PATH::REASON, split and checked by `parseApproval` only when the action runs.
     */
    abstract val approvedRealUnits: ListProperty<String>

    @get:Input
    @get:Option(
        option = "removeRealUnit",
        description = "Repeatable. Removes a previously reviewed real dependency path.",
    )
    /**
     * Entries are passed through `normalizePath`, and blank ones are dropped. Listing a path here
     * also acknowledges it when it appears among the proposal's stale reviewed units.
     */
    abstract val removedRealUnits: ListProperty<String>

    /**
     * Set through `optReviewedBy` and trimmed before use. It must be non-blank only when at least
     * one approval is given.
     */
    @get:Input
    abstract val reviewedBy: Property<String>

    @get:Input
    abstract val mode: Property<SourceAnalysisScopeUpdateMode>

    @get:Input
    abstract val dryRun: Property<Boolean>

    /**
     * These conventions give every property a value, so the `get()` calls in `update` succeed when
     * an option is omitted. The empty `reviewedBy` default counts as missing in the blank check.
     */
    init {
        approvedRealUnits.convention(emptyList())
        removedRealUnits.convention(emptyList())
        reviewedBy.convention("")
        mode.convention(SourceAnalysisScopeUpdateMode.UPDATE)
        dryRun.convention(false)
    }

    @Option(
        option = "reviewedBy",
        description = "Required with --approveRealUnit. Human or review-record identifier stored as provenance.",
    )
    fun optReviewedBy(raw: String) {
        reviewedBy.set(raw)
    }

    @Option(
        option = "mode",
        description = "Optional. UPDATE (default) or CREATE_MISSING.",
    )
    fun optMode(raw: String) {
        mode.set(SourceAnalysisScopeUpdateMode.parse(raw))
    }

    @Option(
        option = "dryRun",
        description = "Optional. true previews the exact manifest without writing it; default false.",
    )
    /**
     * The value is trimmed and lowercased, so " TRUE " gives true and "0" gives false. Any other
     * word, such as "yes", fails the build.
     */
    fun optDryRun(raw: String) {
        dryRun.set(
            when (raw.trim().lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                else -> throw GradleException("--dryRun expects true, false, 1, or 0")
            },
        )
    }

    @TaskAction
    fun update() {
        val mapper = jacksonObjectMapper()
        val proposal = mapper.readValue(proposalFile.get().asFile, SourceCodeAnalysisConfigurationProposal::class.java)
        if (proposal.schemaVersion != 2) {
            throw GradleException("Unsupported source-analysis proposal schemaVersion=${proposal.schemaVersion}")
        }
        // Both problem lists are merged, and entries with the same code, path and details are
        // reported once. A single remaining problem aborts the task before any option is examined.
        val mappingProblems = (proposal.mappingProblems + proposal.manifest.mappingProblems)
            .distinctBy { Triple(it.code, it.path, it.details) }
        if (mappingProblems.isNotEmpty()) {
            throw GradleException(
                "Cannot apply a source-scope proposal with authoritative mapping problems: "
                    + mappingProblems.joinToString { "${it.code}:${it.path ?: "<none>"}" },
            )
        }
        // Approvals are parsed before the reviewer check, so a malformed PATH::REASON fails first.
        val approvals = approvedRealUnits.get().map { raw -> parseApproval(raw) }
        val reviewer = reviewedBy.get().trim()
        if (approvals.isNotEmpty() && reviewer.isBlank()) {
            throw GradleException("--reviewedBy is required when --approveRealUnit is used")
        }
        // For example, " .\src\a.c" becomes "./src/a.c" after trimming and slash replacement, then
        // "src/a.c" once the prefix is removed.
        val removals = removedRealUnits.get().map(::normalizePath).filter(String::isNotBlank).toSet()
        // Stale paths from the proposal are compared without normalization, so each one must match
        // a normalized removal exactly.
        val unacknowledgedStale = proposal.staleReviewedUnits.filterNot(removals::contains)
        if (unacknowledgedStale.isNotEmpty()) {
            throw GradleException(
                "Previously reviewed real dependencies disappeared from U and require explicit removal: "
                    + unacknowledgedStale.joinToString()
                    + ". Re-run with "
                    + unacknowledgedStale.joinToString(" ") { "--removeRealUnit $it" },
            )
        }
        // An approved path must be an owner unit of some external candidate and must also have an
        // entry in the native universe. That entry later supplies the target and action key.
        val candidatePaths = proposal.externalCandidates.flatMap { it.ownerUnits }.toSet()
        val universeByPath = proposal.nativeUniverse.associateBy { it.path }
        approvals.forEach { approval ->
            if (approval.path !in candidatePaths) {
                throw GradleException(
                    "Approved real unit '${approval.path}' is not an inactive external candidate in the current proposal",
                )
            }
            if (approval.path !in universeByPath) {
                throw GradleException("Approved real unit '${approval.path}' has no authoritative compile action in U")
            }
        }

        // Keyed by path. If the manifest repeats a path, only the last unit with that path is
        // kept.
        val units = proposal.manifest.units.associateBy { it.path }.toMutableMap()
        removals.forEach { path ->
            val unit = units[path] ?: return@forEach
            // For example, reasons [A, REVIEWED_REAL_DEPENDENCY] leave [A], and the unit stays
            // with its provenance cleared. Reasons of just [REVIEWED_REAL_DEPENDENCY] leave
            // nothing, and the unit is removed.
            val reasons = unit.reasons - SourceCodeAnalysisUnitReason.REVIEWED_REAL_DEPENDENCY
            if (reasons.isEmpty()) {
                units.remove(path)
            } else {
                // Review provenance is dropped together with the reviewed reason.
                units[path] = unit.copy(reasons = reasons, reviewReason = null, reviewedBy = null)
            }
        }
        approvals.forEach { approval ->
            val unit = checkNotNull(universeByPath[approval.path])
            val current = units[approval.path]
            // A path not yet in the manifest gets a new unit copied from its universe entry, with
            // the reviewed reason as its only reason.
            units[approval.path] = if (current == null) {
                SourceCodeAnalysisConfigurationUnit(
                    path = unit.path,
                    target = unit.target,
                    selectedTarget = unit.selectedTarget,
                    actionKey = unit.actionKey,
                    reasons = listOf(SourceCodeAnalysisUnitReason.REVIEWED_REAL_DEPENDENCY),
                    reviewReason = approval.reason,
                    reviewedBy = reviewer,
                )
            } else {
                // The reasons are deduplicated and sorted by enum name for a stable order.
                // Provenance is overwritten, so when one path is approved twice, the last reason
                // wins.
                current.copy(
                    reasons = (current.reasons + SourceCodeAnalysisUnitReason.REVIEWED_REAL_DEPENDENCY)
                        .distinct()
                        .sortedBy { it.name },
                    reviewReason = approval.reason,
                    reviewedBy = reviewer,
                )
            }
        }

        // Units are sorted by path so the written JSON has a deterministic order.
        val updated = proposal.manifest.copy(units = units.values.sortedBy { it.path })
        // Validation happens before the mode check and the write, so a manifest that fails it is
        // never written.
        validateSourceCodeAnalysisConfigurationManifest(updated)

        val output = manifestFile.get().asFile
        // This check also runs in dry-run mode, so a preview with CREATE_MISSING fails when the
        // file already exists.
        if (mode.get() == SourceAnalysisScopeUpdateMode.CREATE_MISSING && output.exists()) {
            throw GradleException("Source-analysis scope manifest already exists: ${output.absolutePath}")
        }
        // A trailing newline is added after the pretty-printed JSON.
        val rendered = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(updated) + "\n"
        if (dryRun.get()) {
            logger.lifecycle("stigUpdateSourceAnalysisScope: dry run; would write {}", output.absolutePath)
            logger.lifecycle(rendered)
            return
        }
        output.parentFile.mkdirs()
        output.writeText(rendered)
        logger.lifecycle("stigUpdateSourceAnalysisScope: wrote {}", output.absolutePath)
        logger.lifecycle("Start a new Gradle invocation so P3/P4 use the reviewed manifest.")
    }

    private fun parseApproval(raw: String): Approval {
        val separator = raw.indexOf("::")
        // A separator at index 0 or -1 means the path is empty or "::" is missing. A separator in
        // the last two positions means no reason follows. For example, "a::" has length 3 and
        // separator 1, so it is rejected. Only the first "::" splits, so the reason may itself
        // contain "::".
        if (separator <= 0 || separator >= raw.length - 2) {
            throw GradleException("--approveRealUnit expects PATH::REASON; got '$raw'")
        }
        val path = normalizePath(raw.substring(0, separator))
        val reason = raw.substring(separator + 2).trim()
        if (reason.length < 8 || reason.contains("TODO", ignoreCase = true)) {
            throw GradleException("Approved real-unit reason must be specific and non-placeholder: '$raw'")
        }
        return Approval(path, reason)
    }

    /**
     * The `./` prefix is stripped only after backslashes become slashes, so `.\` is removed as
     * well.
     */
    private fun normalizePath(raw: String): String = raw.trim().replace('\\', '/').removePrefix("./")

    private data class Approval(val path: String, val reason: String)
}
