package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    private fun bitcodeCompileUnitScopeCell(row: BitcodeRewriteRow): String {
        val file = bitcodeCompileUnitScopeFile(row)
        if (file.isBlank()) {
            return "<code>${escapeText(bitcodeFallbackScope(row))}</code>"
        }
        val path = sourcePathDisplay(file)
        val sourceUrl = sourceUrlFor(file, null)
        val link = sourceUrl?.let { "<br>${sourceLink(it)}" }.orEmpty()
        return "<code>${escapeText(path)}</code>$link"
    }

    /**
     * The transformed compile unit is tried first and the original files last. The metric hint
     * comes after all of them. An empty result makes the caller show the fallback scope instead.
     */
    private fun bitcodeCompileUnitScopeFile(row: BitcodeRewriteRow): String =
        row.transformedCompileUnitSourceFile.takeIf { it.isNotBlank() }
            ?: row.sourceFile.takeIf { it.isNotBlank() }
            ?: row.transformedSourceFile.takeIf { it.isNotBlank() }
            ?: row.implementationSourceFile.takeIf { it.isNotBlank() }
            ?: row.replacementSourceFile.takeIf { it.isNotBlank() }
            ?: row.originalCompileUnitSourceFile.takeIf { it.isNotBlank() }
            ?: row.originalSourceFile.takeIf { it.isNotBlank() }
            ?: bitcodeMetricSource(row)?.file
            ?: ""

    /**
     * A leading ":" is dropped from the owner, so ":lib" shows as "lib".
     */
    private fun bitcodeFallbackScope(row: BitcodeRewriteRow): String =
        row.ruleOwner.removePrefix(":").takeIf { it.isNotBlank() }
            ?: row.ruleScope.takeIf { it.isNotBlank() }
            ?: row.sourceCategory.takeIf { it.isNotBlank() }
            ?: "unknown"

    private fun bitcodeSubjectBeforeCell(row: BitcodeRewriteRow): String {
        // Nothing existed before a non-replacement rewrite that has no original file and no
        // original IR, so the "before" cell stays empty.
        if (row.changeKind != "replacement" && isBlankOrJsonNull(row.originalSourceFile) && row.originalIrLines == null) {
            return ""
        }
        val displayName = row.demangledName.ifBlank { row.name }
        val metricSource = bitcodeMetricSource(row)
        val beforeSourceFile = row.originalSourceFile.takeIf { it.isNotBlank() }
            ?: row.originalCompileUnitSourceFile.takeIf { it.isNotBlank() }
            ?: row.sourceFile.takeIf { it.isNotBlank() }
            ?: metricSource?.file
            ?: ""
        val beforeSourceLine = row.originalSourceLine ?: row.sourceLine ?: metricSource?.fileLine
        val beforeSourceUrl = sourceUrlFor(beforeSourceFile, beforeSourceLine)
            ?: metricSource?.fileUrl?.takeIf { it.isNotBlank() }
        val source = beforeSourceUrl?.let { "<br>${sourceLink(it)}" }.orEmpty()
        val category = row.subjectKind.takeIf { it.isNotBlank() }?.let {
            "<br><em>${escapeText(it)}</em>"
        }.orEmpty()
        val irLines = bitcodeIrSizeLine(irLines = row.originalIrLines, before = true, subjectKind = row.subjectKind)
        return "<code>${escapeText(displayName.shortenMiddle(120))}</code>$source${category}${irLines}"
    }

    // JSON input may carry the literal string "null" for a missing value.
    private fun isBlankOrJsonNull(value: String): Boolean = value.isBlank() || value == "null"

    private fun bitcodeSubjectAfterCell(row: BitcodeRewriteRow): String {
        val displayName = row.demangledName.ifBlank { row.name }
        val moduleSourceFile = row.implementationSourceFile.takeIf { it.isNotBlank() } ?: row.replacementSourceFile
        val afterSourceFile = moduleSourceFile.takeIf { it.isNotBlank() }
            ?: row.transformedSourceFile.takeIf { it.isNotBlank() }
            ?: row.sourceFile
        // A line number belongs to the generated file, so it is kept only when the implementation
        // file is that same file. Otherwise it would point into an unrelated file, and the link
        // goes to the file without a line.
        val afterSourceLine = if (moduleSourceFile.isNotBlank()) {
            val generatedSourceFile = row.transformedSourceFile.takeIf { it.isNotBlank() } ?: row.sourceFile
            if (samePath(moduleSourceFile, generatedSourceFile)) {
                row.transformedSourceLine ?: row.sourceLine
            } else {
                null
            }
        } else {
            row.transformedSourceLine ?: row.sourceLine
        }
        val source = sourceUrlFor(afterSourceFile, afterSourceLine)?.let { "<br>${sourceLink(it)}" }.orEmpty()
        // The implementation file is listed separately only when it differs from the row's source
        // file.
        val implementationSource = moduleSourceFile
            .takeIf { it.isNotBlank() && !samePath(it, row.sourceFile) }
            ?.let { "<br><code>${escapeText(shortSourcePath(it))}</code>" }
            .orEmpty()
        val category = row.subjectKind.takeIf { it.isNotBlank() }?.let {
            "<br><em>${escapeText(it)}</em>"
        }.orEmpty()
        val irLines = bitcodeIrSizeLine(irLines = row.transformedIrLines, before = false, subjectKind = row.subjectKind)
        return "<code>${escapeText(displayName.shortenMiddle(120))}</code>$source$implementationSource$category$irLines"
    }

    private fun bitcodeRewriteCell(row: BitcodeRewriteRow): String {
        val icon = icon(bitcodeRewriteIcon(row))
        val label = escapeText(row.label)
        val description = row.definition.takeIf { it.isNotBlank() }?.let {
            " title=\"${escapeAttr(it)}\""
        }.orEmpty()
        return "<span class=\"stig-tabulator-icon-label\"$description>$icon<span>$label</span></span>"
    }

    /**
     * Transfer and model rewrites share one icon. Unknown kinds fall back to INFO.
     */
    private fun bitcodeRewriteIcon(row: BitcodeRewriteRow): StigIcon =
        when (row.kind) {
            "REWRITE_FUNCTION_WITH_TRANSFER" -> StigIcon.BITCODE_REPLACE_TRANSFER
            "REWRITE_FUNCTION_WITH_MODEL" -> StigIcon.BITCODE_REPLACE_TRANSFER
            "REWRITE_FUNCTION_TO_NOP" -> StigIcon.BITCODE_REPLACE_NOOP
            "REWRITE_GLOBAL_TO_ZERO" -> StigIcon.BITCODE_GLOBAL_ZERO
            "REWRITE_WITH_ANALYSIS_COMPILE_UNIT" -> when (row.label) {
                "function added by analysis harness compile unit" -> StigIcon.BITCODE_ADD_HARNESS
                "function added by analysis stub compile unit" -> StigIcon.BITCODE_ADD_STUB
                else -> StigIcon.BITCODE_ADD_CUSTOM
            }

            "NOT_TRANSFORMED" -> StigIcon.INFO
            else -> StigIcon.INFO
        }

    private fun analyzerUsageCell(value: Boolean): String {
        val icon = icon(if (value) StigIcon.OK else StigIcon.INFO)
        val label = if (value) "Used" else "Not used"
        val escapedLabel = escapeAttr(label)
        // The same label feeds the filter value, the accessible name and the tooltip.
        return "<span class=\"stig-tabulator-icon-label\" data-stig-filter=\"$escapedLabel\" aria-label=\"$escapedLabel\" title=\"$escapedLabel\">$icon<span>$label</span></span>"
    }

    /**
     * Only functions get a metric source, looked up by base name. Any other subject kind, or an
     * empty base name, gives null.
     */
    private fun bitcodeMetricSource(row: BitcodeRewriteRow): MetricRow? =
        if (row.subjectKind != "function") {
            null
        } else {
            val name = row.demangledName.ifBlank { row.name }
            val baseName = bitcodeFunctionBaseName(name)
            if (baseName.isBlank()) null else functionMetricSourceHintsByName()[baseName]
        }

    /**
     * For example, "void ns::Foo::bar(int)" becomes "bar": parameters are cut, then the return
     * type, then namespaces and classes. Overloads and same-named members therefore share one key.
     */
    private fun bitcodeFunctionBaseName(demangledName: String): String {
        val withoutParams = demangledName.substringBefore("(").trim()
        // Typeinfo symbols return an empty name, so they never get a metric source hint.
        if (withoutParams.startsWith("typeinfo ")) return ""
        val lastSpace = withoutParams.substringAfterLast(" ")
        return lastSpace.substringAfterLast("::").trim()
    }

    private fun bitcodeIrSizeLine(irLines: Int?, before: Boolean, subjectKind: String): String {
        // Globals get no IR count. For functions, a null count reads "no body" before the rewrite
        // and "missing" after it.
        if (subjectKind == "global") return "<br><em>global</em>"
        val value = when {
            irLines != null -> "<code>$irLines</code>"
            before -> "<em>no body</em>"
            else -> "<em>missing</em>"
        }
        return "<br><span>IR lines: $value</span>"
    }

    private fun sourceUrlFor(file: String, line: Int?): String? =
        if (file.isBlank()) null else CodeBrowserUrl.resolveSourceUrl(
            file,
            repoRelativeSourceFallback(file),
            line ?: 0,
            codeBrowserContexts(),
        )

    /**
     * For example, "/b/execroot/_main/src/a.c" becomes "src/a.c". Backslashes are turned into
     * slashes first, so Windows paths match the marker too.
     */
    private fun repoRelativeSourceFallback(file: String): String {
        val normalized = file.replace('\\', '/')
        val bazelExecrootMarker = "/execroot/_main/"
        return if (bazelExecrootMarker in normalized) {
            normalized.substringAfter(bazelExecrootMarker)
        } else {
            normalized
        }
    }

    /**
     * Unset repository properties become empty lists, so links resolve without any browser
     * context.
     */
    private fun codeBrowserContexts(): List<CodeBrowserUrl.Context> =
        CodeBrowserUrl.contextsFrom(
            repoGitRoots.getOrElse(emptyList()),
            repoRemoteUrls.getOrElse(emptyList()),
            repoCommits.getOrElse(emptyList()),
            repoRemotePaths.getOrElse(emptyList()),
            repoCodeBrowsers.getOrElse(emptyList()),
        )

    private fun shortSourcePath(file: String): String =
        sourcePathDisplay(file).shortenMiddle(96)
}
