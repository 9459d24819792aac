package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.gradle.support.StigProblemProducerTask
import com.fasterxml.jackson.databind.ObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class StigGenerateDiagramAppendixTask : DefaultTask(), StigProblemProducerTask {

    private fun renderAppliedTransformationsSection(): String {
        // An unset property or a path that is not a regular file yields no section.
        val file = appliedTransformationsFile.orNull?.asFile ?: return ""
        if (!file.isFile) {
            return ""
        }
        // Unreadable or malformed JSON leaves the section out instead of failing the task; so does
        // a root without an "entries" array.
        val root = runCatching { ObjectMapper().readTree(file.readText()) }.getOrNull() ?: return ""
        val entries = root.path("entries").takeIf { it.isArray } ?: return ""
        // Sorting by scope key, then demangled name, then raw name keeps each compile unit's
        // functions together in a stable order.
        val rewriteRows = entries
            .mapNotNull { entry ->
                // Reads a string field of the entry, empty when absent.
                fun text(field: String): String = entry.path(field).asText("")

                // A missing kind counts as not transformed, so the entry is left out of the
                // transformed count.
                val kind = text("kind").ifBlank { "NOT_TRANSFORMED" }
                val name = text("name")
                val reason = text("reason")
                val subjectKind = text("subjectKind")
                val demangledName = text("demangledName").ifBlank { name }
                // Missing, non-numeric, zero or negative line numbers all end up null through the
                // takeIf checks below.
                val originalSourceLine = entry.path("originalSourceLine").asInt(0)
                val transformedSourceLine = entry.path("transformedSourceLine").asInt(0)
                val sourceLine = entry.path("sourceLine").asInt(0)
                // Only a JSON number counts here; a missing field or a numeric string gives null
                // rather than zero.
                val originalIrLine = entry.path("originalIrLines")
                    .takeIf { it.isNumber }
                    ?.asInt()
                val transformedIrLine = entry.path("transformedIrLines")
                    .takeIf { it.isNumber }
                    ?.asInt()
                // Entries without a name are dropped and never appear in the counts or the table.
                if (name.isBlank()) {
                    return@mapNotNull null
                }
                BitcodeRewriteRow(
                    kind = kind,
                    changeKind = text("changeKind").ifBlank { "none" },
                    rewriteLabel = text("rewriteLabel").ifBlank {
                        // The label falls back to the kind only when the entry is flagged as
                        // transformed.
                        if (entry.path("transformed").asBoolean(false)) kind else "Not transformed"
                    },
                    rewriteDefinition = text("rewriteDefinition"),
                    ruleScope = text("ruleScope"),
                    ruleOwner = text("ruleOwner"),
                    symbolPattern = text("symbolPattern"),
                    ruleId = text("ruleId"),
                    reason = reason,
                    subjectKind = subjectKind,
                    name = name,
                    demangledName = demangledName,
                    originalSourceFile = text("originalSourceFile"),
                    originalSourceLine = originalSourceLine.takeIf { it > 0 },
                    originalSourceCategory = text("originalSourceCategory"),
                    originalCompileUnitSourceFile = text("originalCompileUnitSourceFile"),
                    originalCompileUnitSourceCategory = text("originalCompileUnitSourceCategory"),
                    transformedSourceFile = text("transformedSourceFile"),
                    transformedSourceLine = transformedSourceLine.takeIf { it > 0 },
                    transformedSourceCategory = text("transformedSourceCategory"),
                    transformedCompileUnitSourceFile = text("transformedCompileUnitSourceFile"),
                    transformedCompileUnitSourceCategory = text("transformedCompileUnitSourceCategory"),
                    sourceFile = text("sourceFile"),
                    sourceLine = sourceLine.takeIf { it > 0 },
                    sourceCategory = text("sourceCategory"),
                    originalIrStartLine = originalIrLine,
                    transformedIrStartLine = transformedIrLine,
                    implementationSourceFile = text("implementationSourceFile"),
                    replacementSourceFile = text("replacementSourceFile"),
                    usedByDataAndControlFlowAnalysis = entry.path("usedByDataAndControlFlowAnalysis").asBoolean(false),
                    usedByCascadingFaultsAnalysis = entry.path("usedByCascadingFaultsAnalysis").asBoolean(false),
                )
            }
            .sortedWith(
                compareBy<BitcodeRewriteRow> { row -> bitcodeCompileUnitScopeKey(row) }
                    .thenBy { row -> row.demangledName }
                    .thenBy { row -> row.name },
            )
        // With no usable rows the whole section is omitted, anchors included.
        if (rewriteRows.isEmpty()) {
            return ""
        }
        val transformedRows = rewriteRows.count { it.kind != "NOT_TRANSFORMED" }
        val dataAndControlFlowAnalyzedRows = rewriteRows.count { it.usedByDataAndControlFlowAnalysis }
        val cascadingFaultsAnalyzedRows = rewriteRows.count { it.usedByCascadingFaultsAnalysis }
        val builder = StringBuilder()
        // Several anchor ids point at this one section, so links using any of these names land
        // here.
        builder.appendLine("<a id=\"applied-transformations\"></a>")
        builder.appendLine("<a id=\"analyzer-ir-scope\"></a>")
        builder.appendLine("<a id=\"bitcode-rewrites\"></a>")
        builder.appendLine("<a id=\"bitcode-transformations\"></a>")
        builder.appendLine("## Analyzer IR scope")
        builder.appendLine()
        builder.appendLine("This section lists the LLVM IR functions present in the final P5 bitcode module that is given to the analyzer. It is the analyzer code scope, so it includes the element entry points plus harness, stub, model, framework, and dependency functions reached through compilation and calls. The transformation column shows whether each function body is unchanged target code, rewritten, or appended by STIG. The data-and-control-flow and cascading-faults columns show whether the function appears in the all-sinks analyzer control-flow graph for each analysis kind; functions outside those trees can still be present in the P5 module.")
        builder.appendLine()
        // For example, 10 rows with 3 transformed read "10 P5 function(s): 3 transformed, 7 not
        // transformed", then the two analysis counts.
        builder.appendLine("${rewriteRows.size} P5 function(s): $transformedRows transformed, ${rewriteRows.size - transformedRows} not transformed, $dataAndControlFlowAnalyzedRows used by data-and-control-flow all-sinks analysis, $cascadingFaultsAnalyzedRows used by cascading-faults all-sinks analysis.")
        builder.appendLine()
        builder.appendLine("<div class=\"stig-tabulator-wrap\" data-stig-tabulator-table=\"bitcode-rewrites\">")
        builder.appendLine("<div class=\"stig-tabulator-toolbar\" aria-label=\"Bitcode rewrites table controls\"></div>")
        builder.appendLine("<div class=\"stig-tabulator\" role=\"region\" aria-label=\"Bitcode rewrites\"></div>")
        builder.appendLine("<script type=\"application/json\" class=\"stig-tabulator-data\">")
        builder.appendLine(bitcodeRewritesJson(rewriteRows))
        builder.appendLine("</script>")
        builder.appendLine("</div>")
        builder.appendLine()
        return builder.toString()
    }

    /**
     * Escaping "</" as "<\/" keeps a value containing "</script>" from closing the enclosing
     * script element early, and the JSON still decodes to the same text.
     */
    private fun bitcodeRewritesJson(rows: List<BitcodeRewriteRow>): String =
        ObjectMapper().writeValueAsString(
            rows.map { row ->
                mapOf(
                    "scopeKey" to bitcodeCompileUnitScopeKey(row),
                    "scope" to bitcodeCompileUnitScopeCell(row),
                    "function" to bitcodeSubjectAfterCell(row),
                    "originalFunction" to bitcodeSubjectBeforeCell(row),
                    "rewrite" to bitcodeRewriteCell(row),
                    "usedByDataAndControlFlow" to analyzerUsageCell(row.usedByDataAndControlFlowAnalysis),
                    "usedByCascadingFaults" to analyzerUsageCell(row.usedByCascadingFaultsAnalysis),
                    "reason" to escapeText(row.reason.ifBlank { "n/a" }),
                )
            },
        ).replace("</", "<\\/")

    /**
     * Uses the compile-unit file as shown by sourcePathDisplay when it is not blank; otherwise the
     * fallback scope is used.
     */
    private fun bitcodeCompileUnitScopeKey(row: BitcodeRewriteRow): String =
        bitcodeCompileUnitScopeFile(row)
            .takeIf { it.isNotBlank() }
            ?.let(::sourcePathDisplay)
            ?: bitcodeFallbackScope(row)
}
