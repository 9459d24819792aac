/*
 * Reads a JSON report of unresolved application symbols, gives each one a single status by
 * checking it against the effective transform rules, the reviewed configuration manifest's
 * external candidates and other elements' rules, and writes the sorted result as a pretty-printed
 * JSON report. The task action parses every input with one Jackson mapper and calls classify once
 * per symbol. classify uses the matches extension for rule matching and the candidate helper to
 * build each entry. After writing, the action logs how many symbols got each status and warns once
 * per conflict.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationManifest
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbol
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbolsReport
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.gradle.support.loadSourceCodeAnalysisConfigurationManifest

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.nio.file.Files

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Assigns each unresolved application symbol one classification status and writes them all to a
 * JSON report.
 */
@CacheableTask
abstract class StigClassifyP5MissingSymbolsTask : DefaultTask() {
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val p5StageStatusFile: RegularFileProperty

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val unresolvedApplicationSymbolsFile: RegularFileProperty

    /**
     * Optional input; when it is not set, orNull hands null to the manifest loader.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val reviewedConfigurationManifestFile: RegularFileProperty

    @get:Input
    abstract val effectiveTransformsJson: Property<String>

    /**
     * JSON array of ElementTransformRules, each pairing a project path with rules; it only feeds
     * SUGGESTED results, and an empty array means no symbol can be suggested.
     */
    @get:Input
    abstract val otherElementTransformsJson: Property<String>

    @get:OutputFile
    abstract val candidatesReportFile: RegularFileProperty

    @TaskAction
    fun generate() {
        // The old report is removed before the precondition check, so a failed check leaves no
        // stale candidates file behind.
        Files.deleteIfExists(candidatesReportFile.get().asFile.toPath())
        // Runs before any input is parsed, so the report is written only if this call returns
        // without throwing.
        requireP5SymbolDiagnostics(p5StageStatusFile.get().asFile, unresolvedApplicationSymbolsFile.get().asFile)

        val mapper = jacksonObjectMapper()
        val unresolved = mapper.readValue<UnresolvedApplicationSymbolsReport>(unresolvedApplicationSymbolsFile.get().asFile)
        val effective = mapper.readValue<BitcodeTransformsConfig>(effectiveTransformsJson.get())
        val otherElements = mapper.readValue<List<ElementTransformRules>>(otherElementTransformsJson.get())
        val configuration = loadSourceCodeAnalysisConfigurationManifest(reviewedConfigurationManifestFile.orNull?.asFile)

        // Sorting by the mangled name, or the plain name when there is none, makes the report
        // order independent of the input order. For example, an entry mangled as "_Z1av" sorts
        // before an entry with only the plain name "b".
        val candidates = unresolved.symbols.map { symbol ->
            classify(symbol, effective.rules, otherElements, configuration)
        }.sortedBy { it.mangledSymbol ?: it.symbol }

        val outputFile = candidatesReportFile.get().asFile
        // Creates any missing parent directories, since writing the file fails when its directory
        // does not exist.
        outputFile.parentFile.mkdirs()
        val report = AnalysisModelCandidatesReport(entries = candidates)
        mapper.writerWithDefaultPrettyPrinter().writeValue(outputFile, report)

        // Statuses that no symbol received are absent from this map. toSortedMap orders its keys
        // so the logged line is stable between runs.
        val classificationCounts = candidates
            .groupingBy { it.status }
            .eachCount()
            .toSortedMap()
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "wrote {}", outputFile.absolutePath)
        getStigReporter().lifecycle(StigLogEvent.PROGRESS, "classifications={}", classificationCounts)
        // Only conflicts are warned about, because they point at a broken transform rather than a
        // missing model.
        candidates
            .filter { it.status == AnalysisModelCandidateStatus.EFFECTIVE_RULE_CONFLICT }
            .forEach { candidate ->
                getStigReporter().warn(
                    StigLogEvent.WARNING,
                    "Unresolved symbol '{}' already matches an effective rule; fix transform production/validation, do not copy or duplicate the rule.",
                    candidate.symbol,
                )
            }
    }

    private fun classify(
        unresolved: UnresolvedApplicationSymbol,
        effectiveRules: List<BitcodeTransformRule>,
        otherElements: List<ElementTransformRules>,
        configuration: SourceCodeAnalysisConfigurationManifest?,
    ): AnalysisModelCandidate {
        // Order sets precedence, and each symbol gets exactly one status: an effective-rule
        // conflict outranks a reviewed owner unit, which outranks another element's suggestion,
        // and UNRESOLVED is only the fallback.
        val effectiveMatches = effectiveRules.filter { it.matches(unresolved) }
        // Every matching effective rule is kept, not only the first, so the report lists all the
        // rules involved in the conflict.
        if (effectiveMatches.isNotEmpty()) {
            return candidate(
                unresolved,
                AnalysisModelCandidateStatus.EFFECTIVE_RULE_CONFLICT,
                "The symbol remains unresolved despite an effective configured transform; fix the producing transform.",
                effectiveRules = effectiveMatches,
            )
        }

        // Both sides are keyed by their mangled name, or by their plain name when the mangled name
        // is null. A candidate with a mangled name therefore never matches a symbol by its plain
        // name alone. Only the first match is used. A null configuration or null candidate list
        // yields null, which skips this step.
        val reviewedExternal = configuration?.externalCandidates?.firstOrNull { candidate ->
            (candidate.mangledSymbol ?: candidate.symbol) == (unresolved.mangled ?: unresolved.symbol)
        }
        if (reviewedExternal != null) {
            return candidate(
                unresolved,
                AnalysisModelCandidateStatus.REAL_UNIT_CANDIDATE,
                "The full LLVM ownership inventory found real definition owner unit(s); explicit real-unit approval or a reviewed model is required.",
                ownerUnits = reviewedExternal.ownerUnits,
            )
        }

        // One element can contribute several suggestions. Sorting by project path and then by
        // transform identity keeps the list deterministic.
        val suggestions = otherElements
            .flatMap { element ->
                element.rules
                    .filter { it.matches(unresolved) }
                    .map { rule -> SuggestedAnalysisModel(element.projectPath, rule) }
            }
            .sortedWith(compareBy<SuggestedAnalysisModel>({ it.projectPath }, { analysisTransformIdentity(it.rule) }))
        if (suggestions.isNotEmpty()) {
            return candidate(
                unresolved,
                AnalysisModelCandidateStatus.SUGGESTED,
                "Another element has a matching rule; it is inactive here until its boundary assumptions are reviewed.",
                suggestions = suggestions,
            )
        }

        return candidate(
            unresolved,
            AnalysisModelCandidateStatus.UNRESOLVED,
            "No effective rule, full-inventory owner candidate, or other-element suggestion was found; inspect the real implementation.",
        )
    }

    /**
     * Copies the symbol, mangled name and source file into the entry. The evidence lists default
     * to empty, so each status fills only the list that belongs to it.
     */
    private fun candidate(
        unresolved: UnresolvedApplicationSymbol,
        status: AnalysisModelCandidateStatus,
        reason: String,
        effectiveRules: List<BitcodeTransformRule> = emptyList(),
        ownerUnits: List<String> = emptyList(),
        suggestions: List<SuggestedAnalysisModel> = emptyList(),
    ): AnalysisModelCandidate = AnalysisModelCandidate(
        status = status,
        symbol = unresolved.symbol,
        mangledSymbol = unresolved.mangled,
        sourceFile = unresolved.filePath,
        reason = reason,
        effectiveRules = effectiveRules,
        ownerUnits = ownerUnits,
        suggestions = suggestions,
    )

    /**
     * Example: with no mangled name, the rule symbol "foo*" matches "foo" and "foobar" but not
     * "xfoo". The rule "a.b" matches only "a.b" and not "axb", because the dot is escaped.
     */
    private fun BitcodeTransformRule.matches(unresolved: UnresolvedApplicationSymbol): Boolean {
        val mangled = mangledSymbol
        // A rule with a mangled name matches only that exact mangled name. Its plain symbol and
        // any '*' in it are then ignored.
        if (mangled != null) return mangled == unresolved.mangled
        // '*' in the rule symbol is a wildcard; every other character matches literally
        val pattern = symbol.map { char ->
            if (char == '*') ".*" else Regex.escape(char.toString())
        }.joinToString(separator = "", prefix = "^", postfix = "$")
        // The pattern is anchored with ^ and $, so it must match the whole name rather than a
        // substring.
        val regex = Regex(pattern)
        // The pattern is tried on the plain name and then on the mangled name. A null mangled name
        // counts as no match.
        return regex.matches(unresolved.symbol) || unresolved.mangled?.let(regex::matches) == true
    }
}
