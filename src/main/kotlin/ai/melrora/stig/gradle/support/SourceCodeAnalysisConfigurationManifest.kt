/*
 * Reads a JSON source-code-analysis configuration manifest, rejects any manifest that breaks its
 * structural rules, and derives sorted lists of unit paths from it. The loader deserializes with
 * Jackson and then runs the validator, so a manifest it returns has passed every check. Each check
 * throws a GradleException naming the offending keys and the file path, which fails the build. The
 * two extension functions select unit paths by reason, using the reason sets defined at the top.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationManifest
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationUnit
import ai.melrora.stig.engine.config.SourceCodeAnalysisTransformMatch
import ai.melrora.stig.engine.config.SourceCodeAnalysisTransformProvenance
import ai.melrora.stig.engine.config.SourceCodeAnalysisUnitReason

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.File

import org.gradle.api.GradleException

/**
 * Holds every reason entry, so any unit with at least one reason matches it.
 */
private val P3_REASONS =
    SourceCodeAnalysisUnitReason.entries.toSet()

/**
 * A narrower set: only activity units and reviewed real dependencies.
 */
private val P4_REASONS = setOf(
    SourceCodeAnalysisUnitReason.ACTIVITY,
    SourceCodeAnalysisUnitReason.REVIEWED_REAL_DEPENDENCY,
)

/**
 * A null or non-file argument returns null rather than failing. A Jackson failure is rethrown as a
 * GradleException carrying the absolute path and the original cause.
 */
internal fun loadSourceCodeAnalysisConfigurationManifest(
    configurationJson: File?,
): SourceCodeAnalysisConfigurationManifest? {
    if (configurationJson == null || !configurationJson.isFile) return null
    val manifest =
        try {
            jacksonObjectMapper().readValue(
                configurationJson,
                SourceCodeAnalysisConfigurationManifest::class.java,
            )
        } catch (ex: Exception) {
            throw GradleException(
                "Failed to parse source-code-analysis configuration manifest: " +
                    configurationJson.absolutePath,
                ex,
            )
        }
    validateSourceCodeAnalysisConfigurationManifest(manifest, configurationJson)
    return manifest
}

internal fun validateSourceCodeAnalysisConfigurationManifest(
    manifest: SourceCodeAnalysisConfigurationManifest,
    sourceFile: File? = null,
) {
    // Without a source file, messages name the manifest generically instead of a path.
    val location = sourceFile?.absolutePath
        ?: "source-code-analysis configuration manifest"
    // Only schema version 4 is accepted; both older and newer values are rejected.
    if (manifest.schemaVersion != 4) {
        throw GradleException(
            "Unsupported source-code-analysis configuration schemaVersion=" +
                "${manifest.schemaVersion}; expected 4: $location",
        )
    }
    val requiredFields =
        listOf(
            "nativeTarget" to manifest.nativeTarget,
            "nativeActionFingerprint" to manifest.nativeActionFingerprint,
            "activitySourceRoot" to manifest.activitySourceRoot,
            "generatedBy" to manifest.generatedBy,
            "originProposal" to manifest.originProposal,
        )
    // isBlank treats empty and whitespace-only values alike. All blank names are collected before
    // throwing, so one error lists every missing field.
    val missing = requiredFields.filter { it.second.isBlank() }.map { it.first }
    if (missing.isNotEmpty()) {
        throw GradleException(
            "Blank required source-code-analysis configuration field(s): " +
                "${missing.sorted()}: $location",
        )
    }
    // Grouping by path and keeping groups larger than one yields each repeated path once, however
    // many times it appears.
    val duplicateUnits =
        manifest.units.groupBy(SourceCodeAnalysisConfigurationUnit::path)
            .filterValues { it.size > 1 }.keys
    if (duplicateUnits.isNotEmpty()) {
        throw GradleException(
            "Duplicate source-code-analysis compilation unit(s): " +
                "${duplicateUnits.sorted()}: $location",
        )
    }
    val duplicateIdentities =
        manifest.activeTransforms.groupBy(SourceCodeAnalysisTransformProvenance::identity)
            .filterValues { it.size > 1 }.keys
    if (duplicateIdentities.isNotEmpty()) {
        throw GradleException(
            "Duplicate source-code-analysis transform identity(s): " +
                "${duplicateIdentities.sorted()}: $location",
        )
    }
    // Each transform's matched symbols must be unique, and the owners named by those symbols must
    // agree with the transform's own ownerUnits.
    manifest.activeTransforms.forEach { transform ->
        val matched =
            transform.matchedSymbols.groupBy {
                // The mangled symbol is the key when present, so two matches with the same plain
                // symbol but different mangled names are not duplicates.
                it.mangledSymbol ?: it.symbol
            }.filterValues { it.size > 1 }.keys
        if (matched.isNotEmpty()) {
            throw GradleException(
                "Duplicate matched symbol(s) for source-code-analysis transform '" +
                    transform.identity + "': ${matched.sorted()}: $location",
            )
        }
        // Both sides are deduplicated and sorted, so order and repeats are ignored: symbol owners
        // [b, a, a] equal ownerUnits [a, b]. The check is skipped when there are no matched
        // symbols.
        val symbolOwners =
            transform.matchedSymbols.flatMap(SourceCodeAnalysisTransformMatch::ownerUnits)
                .distinct().sorted()
        if (
            transform.matchedSymbols.isNotEmpty() &&
            symbolOwners != transform.ownerUnits.distinct().sorted()
        ) {
            throw GradleException(
                "Transform '${transform.identity}' ownerUnits disagree with its " +
                    "matched-symbol owners: $location",
            )
        }
    }
    // External candidates and unresolved symbols use the same mangled-or-plain key to find
    // duplicates.
    val duplicateExternal =
        manifest.externalCandidates.groupBy {
            it.mangledSymbol ?: it.symbol
        }.filterValues { it.size > 1 }.keys
    if (duplicateExternal.isNotEmpty()) {
        throw GradleException(
            "Duplicate external source-code-analysis candidate(s): " +
                "${duplicateExternal.sorted()}: $location",
        )
    }
    val duplicateUnresolved =
        manifest.unresolvedSymbols.groupBy {
            it.mangledSymbol ?: it.symbol
        }.filterValues { it.size > 1 }.keys
    if (duplicateUnresolved.isNotEmpty()) {
        throw GradleException(
            "Duplicate unresolved source-code-analysis symbol(s): " +
                "${duplicateUnresolved.sorted()}: $location",
        )
    }
    manifest.units.forEach { unit ->
        if (
            unit.path.isBlank() || File(unit.path).isAbsolute ||
            unit.target.isBlank() || unit.selectedTarget.isBlank()
        ) {
            throw GradleException(
                "Scope units require a relative path and authoritative target metadata: " +
                    "$unit: $location",
            )
        }
        if (
            unit.reasons.isEmpty() ||
            unit.reasons.distinct().size != unit.reasons.size
        ) {
            throw GradleException(
                "Scope unit reasons must be non-empty and unique: ${unit.path}: " +
                    location,
            )
        }
        // Activity and reviewed-real-dependency reasons cannot appear on the same unit.
        if (
            SourceCodeAnalysisUnitReason.ACTIVITY in unit.reasons &&
            SourceCodeAnalysisUnitReason.REVIEWED_REAL_DEPENDENCY in unit.reasons
        ) {
            throw GradleException(
                "An activity unit cannot also be a reviewed external dependency: " +
                    "${unit.path}: $location",
            )
        }
        if (SourceCodeAnalysisUnitReason.REVIEWED_REAL_DEPENDENCY in unit.reasons) {
            val reviewReason = unit.reviewReason.orEmpty().trim()
            val reviewer = unit.reviewedBy.orEmpty().trim()
            if (
                reviewReason.length < 8 ||
                reviewReason.contains("TODO", ignoreCase = true) || reviewer.isBlank()
            ) {
                throw GradleException(
                    "Reviewed real dependency '${unit.path}' requires a non-placeholder " +
                        "reviewReason and reviewedBy: $location",
                )
            }
        }
        // A transform-owner unit must list at least one transform.
        if (
            SourceCodeAnalysisUnitReason.TRANSFORM_OWNER in unit.reasons &&
            unit.transforms.isEmpty()
        ) {
            throw GradleException(
                "Transform-owner unit '${unit.path}' has no transform provenance: " +
                    location,
            )
        }
    }
}

/**
 * Because P3_REASONS covers every reason, this returns the path of every unit with a non-empty
 * reasons list, deduplicated and sorted.
 */
internal fun SourceCodeAnalysisConfigurationManifest.p3Units(): List<String> =
    units
        .filter { unit ->
            unit.reasons.any { reason -> reason in P3_REASONS }
        }
        .map(SourceCodeAnalysisConfigurationUnit::path)
        .distinct()
        .sorted()

/**
 * Returns only activity and reviewed-dependency unit paths, deduplicated and sorted. A unit with
 * other reasons as well is still included.
 */
internal fun SourceCodeAnalysisConfigurationManifest.p4Units(): List<String> =
    units
        .filter { unit ->
            unit.reasons.any { reason -> reason in P4_REASONS }
        }
        .map(SourceCodeAnalysisConfigurationUnit::path)
        .distinct()
        .sorted()
