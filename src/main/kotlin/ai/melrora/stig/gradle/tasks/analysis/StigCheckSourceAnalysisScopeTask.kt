/*
 * Verifies that a reviewed source-analysis scope manifest still matches the current build, failing
 * the build when it does not. `check()` reads the compile-commands JSON and groups its entries by
 * workspace-relative path into `CurrentUnit` ownership records. It then compares activity units,
 * ownership, bitcode transform rules, custom sources, native target and selected targets against
 * the manifest. Every mismatch is collected as a categorized message before `fail()` logs them
 * with the derive and update commands and throws. When neither an activity root nor a manifest is
 * configured, the task passes at once; a changed native fingerprint alone is only logged.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisCustomSource
import ai.melrora.stig.engine.config.SourceCodeAnalysisUnitReason
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.engine.config.provenanceCompileUnit
import ai.melrora.stig.gradle.support.loadSourceCodeAnalysisConfigurationManifest
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * The task declares no outputs, so Gradle never treats it as up to date and reruns it on every
 * build that includes it.
 */
@DisableCachingByDefault(because = "Verification task with no durable output.")
abstract class StigCheckSourceAnalysisScopeTask : DefaultTask() {
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val compileCommandsFile: RegularFileProperty

    /**
     * When this is unset, the manifest loads as null, and the task passes only if
     * `activitySourceRoot` is also blank.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val manifestFile: RegularFileProperty

    /**
     * This file is read only after all scope checks pass; a fingerprint mismatch is logged and
     * never fails the task.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val nativeActionFingerprintFile: RegularFileProperty

    @get:Input
    abstract val workspaceRoot: Property<String>

    @get:Input
    abstract val projectDirectory: Property<String>

    @get:Input
    abstract val nativeTarget: Property<String>

    @get:Input
    abstract val activitySourceRoot: Property<String>

    /**
     * Holds a JSON document parsed into `BitcodeTransformsConfig` inside `check()`; its rules are
     * keyed by transform identity.
     */
    @get:Input
    abstract val bitcodeTransformsJson: Property<String>

    /**
     * Raw file paths that `customSourcePath` normalizes and classifies as HARNESS or MODEL_OR_STUB
     * before they are compared with the manifest.
     */
    @get:Input
    abstract val customSources: ListProperty<String>

    /**
     * Both commands are only printed in the failure log, so a maintainer knows how to regenerate
     * and apply the manifest.
     */
    @get:Input
    abstract val deriveCommand: Property<String>

    @get:Input
    abstract val updateCommand: Property<String>

    /**
     * These conventions make an unconfigured root read as a blank string and unconfigured custom
     * sources as an empty list, which the early-exit branch in `check()` relies on.
     */
    init {
        activitySourceRoot.convention("")
        customSources.convention(emptyList())
    }

    @TaskAction
    fun check() {
        // For example, " /src/activity/ " becomes "src/activity", so it can be prefix-matched
        // against the workspace-relative unit paths.
        val root = normalizeRoot(activitySourceRoot.get())
        val manifest = loadSourceCodeAnalysisConfigurationManifest(manifestFile.orNull?.asFile)

        if (root.isBlank() && manifest == null) {
            logger.lifecycle(
                "stigCheckSourceAnalysisScope: PASS — manual P3/P4 scope is active; " +
                    "no activitySourceRoot/manifest configured",
            )
            return
        }
        // `fail` returns `Nothing`, so after these two guards the compiler treats `manifest` as
        // non-null for the rest of the method.
        if (root.isBlank()) {
            fail(listOf("configuration: reviewed manifest exists but activitySourceRoot is not configured"))
        }
        if (manifest == null) {
            fail(listOf("configuration: activitySourceRoot '$root' has no reviewed source-analysis scope manifest"))
        }

        val mapper = jacksonObjectMapper()
        val current = mapper.readValue(
            compileCommandsFile.get().asFile,
            object : TypeReference<List<CompileCommandEntry>>() {},
        )
        val workspace = File(workspaceRoot.get()).canonicalFile
        // A target or selected target is kept only when all entries for the path agree on one
        // non-null value. For example, two entries with targets "a" and "b" yield null, which
        // counts as missing ownership. Entries whose file resolves to a blank path are dropped.
        val currentByPath = current
            .groupBy { logicalPath(it.file.orEmpty(), workspace) }
            .filterKeys { it.isNotBlank() }
            .mapValues { (_, entries) ->
                CurrentUnit(
                    target = entries.mapNotNull { it.target }.distinct().singleOrNull(),
                    selectedTarget = entries.mapNotNull { it.selectedTarget }.distinct().singleOrNull(),
                )
            }

        // A unit that lacks either value can never count as an activity unit.
        fun isActivityUnit(
            path: String,
            unit: CurrentUnit,
        ): Boolean {
            val target = unit.target ?: return false
            val selected = unit.selectedTarget ?: return false
            return isSourceAnalysisActivityUnit(path, target, selected, root, nativeTarget.get())
        }

        val currentActivity = currentByPath.filter { (path, unit) -> isActivityUnit(path, unit) }.keys
        // The `"$root/"` prefix keeps a sibling such as "src/activity2" from matching root
        // "src/activity".
        val currentMissingOwnership = currentByPath
            .filter { (path, unit) ->
                (unit.target == null || unit.selectedTarget == null) &&
                    (path == root || path.startsWith("$root/"))
            }
            .keys
            .sorted()

        val reviewedActivity = manifest.units
            .filter { SourceCodeAnalysisUnitReason.ACTIVITY in it.reasons }
            .map { it.path }
            .toSet()
        val newActivity = (currentActivity - reviewedActivity).sorted()
        val removedActivity = (reviewedActivity - currentActivity).sorted()
        // These are reviewed paths of any reason that no longer appear in the compile commands at
        // all.
        val reviewedMissing = manifest.units.map { it.path }.filterNot(currentByPath::containsKey).sorted()
        // Reviewed units absent from the current commands are skipped here because
        // `reviewedMissing` already reports them. For example, a changed unit reads "src/a.c: x
        // via y -> <missing> via y".
        val ownershipChanged = manifest.units.mapNotNull { reviewed ->
            val currentUnit = currentByPath[reviewed.path] ?: return@mapNotNull null
            if (currentUnit.target == reviewed.target &&
                currentUnit.selectedTarget == reviewed.selectedTarget
            ) {
                null
            } else {
                "${reviewed.path}: ${reviewed.target} via ${reviewed.selectedTarget} -> " +
                    "${currentUnit.target ?: "<missing>"} via ${currentUnit.selectedTarget ?: "<missing>"}"
            }
        }.sorted()

        // `associateBy` keeps the last rule when two rules share an identity, so duplicates
        // collapse silently.
        val currentTransformConfig = mapper.readValue(bitcodeTransformsJson.get(), BitcodeTransformsConfig::class.java)
        val currentTransforms = currentTransformConfig.rules.associateBy(::transformIdentity)
        val reviewedTransforms = manifest.activeTransforms.associateBy { it.identity }
        val newTransforms = (currentTransforms.keys - reviewedTransforms.keys).sorted()
        val removedTransforms = (reviewedTransforms.keys - currentTransforms.keys).sorted()
        // A transform present on both sides is reported by identity alone if any of the listed
        // fields differs, including its derived provenance compile unit.
        val transformProvenanceChanged = (currentTransforms.keys intersect reviewedTransforms.keys)
            .mapNotNull { identity ->
                val rule = checkNotNull(currentTransforms[identity])
                val reviewed = checkNotNull(reviewedTransforms[identity])
                if (rule.kind == reviewed.kind &&
                    rule.symbol == reviewed.symbol &&
                    rule.mangledSymbol == reviewed.mangledSymbol &&
                    rule.scope == reviewed.scope &&
                    rule.owner == reviewed.owner &&
                    rule.provenanceCompileUnit() == reviewed.ownerCompileUnit &&
                    rule.setBy == reviewed.setBy &&
                    rule.llvmDerivedBehavior == reviewed.llvmDerivedBehavior
                ) {
                    null
                } else {
                    identity
                }
            }
            .sorted()

        // Each source becomes project-relative, is classified by its path, and is de-duplicated by
        // path, keeping the first entry. It is then sorted so the list comparison with the sorted
        // reviewed list does not depend on input order.
        val currentCustomSources = customSources.get()
            .map(::customSourcePath)
            .map { path ->
                SourceCodeAnalysisCustomSource(
                    path,
                    if (path.contains("/harness/") ||
                        path.startsWith("src/main/resources/harness/")
                    ) {
                        "HARNESS"
                    } else {
                        "MODEL_OR_STUB"
                    },
                )
            }
            .distinctBy { it.path }
            .sortedBy { it.path }
        val reviewedCustomSources = manifest.customSources.sortedBy { it.path }

        // The comparison below is list equality, so the manifest's `selectedTargets` matches only
        // when it holds the same distinct values in sorted order.
        val currentTargets = current.mapNotNull { it.selectedTarget }.distinct().sorted()
        // Every category is gathered before failing, so one run reports all stale aspects instead
        // of stopping at the first.
        val problems = buildList {
            if (manifest.nativeTarget != nativeTarget.get()) {
                add("native target changed: ${manifest.nativeTarget} -> ${nativeTarget.get()}")
            }
            if (normalizeRoot(manifest.activitySourceRoot) != root) {
                add("activity source root changed: ${manifest.activitySourceRoot} -> $root")
            }
            if (manifest.selectedTargets != currentTargets) {
                add("selected target set changed: ${manifest.selectedTargets} -> $currentTargets")
            }
            if (newActivity.isNotEmpty()) add("new activity units: ${newActivity.joinToString()}")
            if (removedActivity.isNotEmpty()) {
                add("removed/renamed activity units: ${removedActivity.joinToString()}")
            }
            if (reviewedMissing.isNotEmpty()) {
                add("reviewed units missing from U: ${reviewedMissing.joinToString()}")
            }
            if (ownershipChanged.isNotEmpty()) {
                add("changed target ownership: ${ownershipChanged.joinToString("; ")}")
            }
            if (currentMissingOwnership.isNotEmpty()) {
                add("activity paths without action ownership: ${currentMissingOwnership.joinToString()}")
            }
            if (newTransforms.isNotEmpty()) {
                add("new transforms need owner derivation: ${newTransforms.joinToString()}")
            }
            if (removedTransforms.isNotEmpty()) {
                add("stale transform provenance: ${removedTransforms.joinToString()}")
            }
            if (transformProvenanceChanged.isNotEmpty()) {
                add("changed transform provenance: ${transformProvenanceChanged.joinToString()}")
            }
            if (currentCustomSources != reviewedCustomSources) {
                add(
                    "custom P5 sources changed: reviewed=$reviewedCustomSources " +
                        "current=$currentCustomSources",
                )
            }
        }

        if (problems.isNotEmpty()) fail(problems)

        // Jackson's `path` returns a missing node whose `asText()` is empty, so a file without a
        // "fingerprint" field produces no message.
        val nativeJson = mapper.readTree(nativeActionFingerprintFile.get().asFile)
        val currentNativeFingerprint = nativeJson.path("fingerprint").asText()
        if (currentNativeFingerprint.isNotBlank() &&
            currentNativeFingerprint != manifest.nativeActionFingerprint
        ) {
            logger.lifecycle(
                "stigCheckSourceAnalysisScope: native action-input fingerprint changed, " +
                    "but the reviewed unit/owner sets remain valid",
            )
        }
        logger.lifecycle(
            "stigCheckSourceAnalysisScope: PASS — reviewed A/R/O/S scope matches the current target " +
                "(units={})",
            manifest.units.size,
        )
    }

    /**
     * This logs each problem on its own line, then the derive and update commands, and always ends
     * by throwing, which stops the task.
     */
    private fun fail(problems: List<String>): Nothing {
        logger.error("stigCheckSourceAnalysisScope: CRITICAL — reviewed source-analysis scope is stale:")
        problems.forEach { logger.error("  - {}", it) }
        logger.error("Derive a non-mutating proposal:")
        logger.error("  {}", deriveCommand.get())
        logger.error("Review it, then explicitly apply it:")
        logger.error("  {}", updateCommand.get())
        throw GradleException(
            "Reviewed source-analysis scope is stale; ${problems.size} categorized problem(s) found",
        )
    }

    private fun transformIdentity(rule: BitcodeTransformRule): String = analysisTransformIdentity(rule)

    // Maps a compile-command path to a workspace-relative path, also resolving paths under an execroot.
    private fun logicalPath(raw: String, workspace: File): String {
        // For example, with workspace "/w/proj", "/w/proj/src/a.c" and
        // "/cache/execroot/proj/src/a.c" both become "src/a.c". Any other path only loses a
        // leading "./", so relative paths pass through unchanged.
        if (raw.isBlank()) return ""
        val normalized = raw.replace('\\', '/')
        val workspacePath = workspace.absolutePath.replace('\\', '/').trimEnd('/')
        if (normalized.startsWith("$workspacePath/")) {
            return normalized.removePrefix("$workspacePath/")
        }
        val marker = "/execroot/${workspace.name}/"
        val externalMarker = normalized.indexOf(marker)
        if (externalMarker >= 0) {
            return normalized.substring(externalMarker + marker.length).removePrefix("./")
        }
        return normalized.removePrefix("./")
    }

    /**
     * Both paths are canonicalized first, so symlinks and ".." segments cannot make a project file
     * look external. Files inside the project become relative with forward slashes; files outside
     * keep their absolute path.
     */
    private fun customSourcePath(raw: String): String {
        val projectPath = File(projectDirectory.get()).canonicalFile
        val source = File(raw).canonicalFile
        return if (source.toPath().startsWith(projectPath.toPath())) {
            projectPath.toPath().relativize(source.toPath()).toString().replace('\\', '/')
        } else {
            source.absolutePath.replace('\\', '/')
        }
    }

    /**
     * Backslashes become slashes and surrounding whitespace and slashes are removed, so
     * "\\src\\act\\" yields "src/act".
     */
    private fun normalizeRoot(raw: String): String =
        raw.trim().replace('\\', '/').trim('/')

    /**
     * Ownership for one logical path, where null means either that no entry named a value or that
     * the entries disagreed.
     */
    private data class CurrentUnit(
        val target: String?,
        val selectedTarget: String?,
    )
}
