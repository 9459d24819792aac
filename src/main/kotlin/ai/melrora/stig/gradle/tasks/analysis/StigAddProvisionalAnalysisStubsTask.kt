/*
 * Reads a report of unresolved application symbols and adds a provisional rewrite-to-unknown entry
 * for each one to a generated-transforms JSON file. Before anything is written, the run fails if
 * any reported symbol already matches a configured transform rule, or if a symbol is neither an
 * LLVM `declare` in the module file nor already in the generated file. Each symbol is keyed by its
 * mangled name when one is present and by its plain name otherwise. Symbols that already have
 * entries are skipped. The merged entries are sorted and written back to the same file the task
 * read.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeRewriteKind
import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.BitcodeTransformsConfig
import ai.melrora.stig.engine.config.GeneratedAnalysisTransformEntry
import ai.melrora.stig.engine.config.GeneratedAnalysisTransformStatus
import ai.melrora.stig.engine.config.GeneratedAnalysisTransformsFile
import ai.melrora.stig.engine.config.bitcodeTransformSymbolMatches
import ai.melrora.stig.gradle.support.UnresolvedApplicationSymbolsReport
import ai.melrora.stig.gradle.support.generatedTransformIdentity
import ai.melrora.stig.gradle.support.loadGeneratedAnalysisTransforms
import ai.melrora.stig.gradle.support.llDefineOrDeclareSymbolRegex
import ai.melrora.stig.gradle.support.normalizeLlSymbol
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import java.security.MessageDigest

@DisableCachingByDefault(
    because = "Mutates a reviewable generated-analysis file under src/.",
)
abstract class StigAddProvisionalAnalysisStubsTask : DefaultTask() {

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val missingSymbolsFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLlFile: RegularFileProperty

    /**
     * JSON text of a BitcodeTransformsConfig, parsed at run time; as an input, any change to the
     * string reruns the task.
     */
    @get:Input
    abstract val configuredTransformsJson: Property<String>

    /**
     * Copied unchanged into the originReport field of every entry this run adds.
     */
    @get:Input
    abstract val originReportPath: Property<String>

    /**
     * Used only when an existing generated file is loaded.
     */
    @get:Input
    abstract val owner: Property<String>

    /**
     * Read as the starting state when it exists and then rewritten, so it acts as both the source
     * and the destination of the task.
     */
    @get:OutputFile
    abstract val generatedTransformsFile: RegularFileProperty

    @TaskAction
    fun add() {
        val mapper = jacksonObjectMapper()
        val reportFile = missingSymbolsFile.get().asFile
        val report = mapper.readValue(reportFile, UnresolvedApplicationSymbolsReport::class.java)
        // An empty report is treated as an error rather than as nothing to do.
        if (report.symbols.isEmpty()) {
            throw GradleException(
                "No missing application symbols were reported: ${reportFile.absolutePath}",
            )
        }

        val output = generatedTransformsFile.get().asFile
        // With no file yet, the run starts from an empty GeneratedAnalysisTransformsFile.
        val existing =
            if (output.isFile) {
                loadGeneratedAnalysisTransforms(output, owner.get())
                mapper.readValue(output, GeneratedAnalysisTransformsFile::class.java)
            } else {
                GeneratedAnalysisTransformsFile()
            }
        val configured = mapper.readValue(configuredTransformsJson.get(), BitcodeTransformsConfig::class.java)
        // This set is used twice: to accept symbols that are not declared in the module, and to
        // skip symbols that already have entries.
        val existingIdentities = existing.entries.map(::generatedTransformIdentity).toSet()
        // Every reported symbol is checked before the file is touched, so one conflict aborts the
        // run and writes nothing.
        val conflictingConfigured = report.symbols.filter { entry ->
            configured.rules.any { rule ->
                matchesConfiguredRule(entry.symbol, entry.mangled, rule)
            }
        }
        if (conflictingConfigured.isNotEmpty()) {
            throw GradleException(
                "Missing symbol(s) already match active configured transforms; " +
                    "fix the producing transform instead of adding a duplicate provisional rule: " +
                    conflictingConfigured.joinToString { it.symbol },
            )
        }
        // Only lines beginning with "declare " after leading whitespace are counted, so functions
        // defined in the module are not eligible even if the regex would match them; a missing
        // capture group becomes an empty string before normalization.
        val declaredFunctions = moduleLlFile.get().asFile.useLines { lines ->
            lines.mapNotNull { line ->
                if (!line.trimStart().startsWith("declare ")) return@mapNotNull null
                val match = llDefineOrDeclareSymbolRegex.find(line) ?: return@mapNotNull null
                (match.groupValues.getOrNull(1) ?: "").normalizeLlSymbol()
            }.toSet()
        }
        // The key prefers the mangled name: an entry with symbol "foo" and mangled "_Z3foov" must
        // appear as "_Z3foov" among the declarations or among the existing identities.
        val unsupported = report.symbols.filter { entry ->
            val identity = entry.mangled ?: entry.symbol
            identity !in declaredFunctions && identity !in existingIdentities
        }
        if (unsupported.isNotEmpty()) {
            throw GradleException(
                "Cannot generate function NOPs for ${unsupported.size} missing symbol(s) " +
                    "that are not LLVM function declarations (they may be globals or malformed symbols): " +
                    unsupported.joinToString { it.symbol },
            )
        }
        val additions = report.symbols.mapNotNull { entry ->
            val identity = entry.mangled ?: entry.symbol
            if (identity in existingIdentities) return@mapNotNull null
            // The id takes the first 12 hex characters of the identity's SHA-256, so the same
            // symbol always gets the same id on every run.
            GeneratedAnalysisTransformEntry(
                status = GeneratedAnalysisTransformStatus.PROVISIONAL,
                kind = BitcodeRewriteKind.REWRITE_FUNCTION_TO_UNKNOWN,
                symbol = entry.symbol,
                mangledSymbol = entry.mangled,
                id = "unknown-function-${sha256(identity).take(12)}",
                rationale =
                    "FIXME: unknown model for an unresolved symbol; inspect the real " +
                        "implementation and replace this entry with explicit analysis semantics.",
                originReport = originReportPath.get(),
            )
        }

        // When nothing is new, the file is left byte-for-byte untouched and no warning is logged.
        if (additions.isEmpty()) {
            logger.lifecycle(
                "stigAddProvisionalAnalysisStubs: all currently missing symbols already have provisional entries",
            )
            return
        }

        // The schema version is written as 2 whatever version the existing file had.
        val updated = GeneratedAnalysisTransformsFile(
            schemaVersion = 2,
            entries = (existing.entries + additions).sortedBy(::generatedTransformIdentity),
        )
        // Creates the parent directories on a first run where they may not exist yet.
        output.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(output, updated)
        logger.lifecycle(
            "stigAddProvisionalAnalysisStubs: added {} provisional NOP stub(s)",
            additions.size,
        )
        additions.forEach { logger.lifecycle("  PROVISIONAL: {}", it.symbol) }
        logger.lifecycle(
            "stigAddProvisionalAnalysisStubs: wrote {}",
            output.absolutePath,
        )
        logger.warn(
            "P6 remains blocked until every provisional entry is reviewed or removed.",
        )
    }

    /**
     * A rule with a mangled symbol matches only an equal mangled name, so an entry without one
     * never matches it; otherwise the rule's symbol is tried against the demangled name and then
     * against the mangled name.
     */
    private fun matchesConfiguredRule(
        demangled: String,
        mangled: String?,
        rule: BitcodeTransformRule,
    ): Boolean =
        if (rule.mangledSymbol != null) {
            rule.mangledSymbol == mangled
        } else {
            bitcodeTransformSymbolMatches(rule.symbol, demangled) ||
                (mangled != null && bitcodeTransformSymbolMatches(rule.symbol, mangled))
        }

    /**
     * Returns lowercase hex with two digits per byte, 64 characters in all; the string is encoded
     * as UTF-8 by Kotlin's toByteArray default.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
}
