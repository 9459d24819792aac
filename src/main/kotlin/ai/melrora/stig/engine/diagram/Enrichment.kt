/*
 * Returns a copy of the diagram in which each function view gets a demangled name, a parent, a
 * description and metrics, and each instruction view gets a readable name. The two report JSON
 * strings are parsed once into row lists, and each function is matched to its row in them. When
 * asked, views also get source links, and the views are cut to the first OUTPUT_LIMIT along with
 * the edges that touch dropped views. The analyzed element's view is added only if it is not
 * already there. A report that is null, fails to parse or has no "functions" array yields no rows,
 * so its functions simply get no description or metrics.
 */
package ai.melrora.stig.engine.diagram

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.metamodels.highway.CodeConstructKind
import ai.melrora.stig.metamodels.highway.CodeInstruction
import ai.melrora.stig.metamodels.highway.Element
import ai.melrora.stig.metamodels.vista.ElementView
import ai.melrora.stig.metamodels.vista.Vista
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Adds what a reader of a diagram needs: readable names (functions and called functions demangled), each function's
 * metrics and description from the P7 reports, source links, and the analyzed element holding the functions.
 */
object Enrichment {
    /** How many code constructs a diagram keeps when [enrich] limits its output. */
    const val OUTPUT_LIMIT: Int = 2000

    fun enrich(
        vista: Vista,
        demangler: (String) -> String?,
        functionMetricsJson: String?,
        functionDescriptionsJson: String?,
        contexts: List<CodeBrowserUrl.Context>,
        analyzedElement: Element?,
        applyOutputLimit: Boolean,
        resolveSourceLines: Boolean,
    ): Vista {
        val metrics = rows(functionMetricsJson)
        val descriptions = rows(functionDescriptionsJson)
        val views = vista.codeConstructViews.map { view ->
            val construct = view.construct
            val mangled = construct.mangledName
            var enriched = when {
                construct.kind == CodeConstructKind.FUNCTION && mangled != null -> {
                    val name = demangler(mangled) ?: mangled
                    val metric = match(metrics, name, construct.source?.file?.path)
                    // A function with no parent is hung under the analyzed element. Rows with a
                    // blank description are removed before matching, so a blank row with the exact
                    // qualified name cannot hide a filled row that matches only by bare name.
                    view.copy(
                        name = name,
                        parentId = view.parentId ?: analyzedElement?.id,
                        description = match(descriptions.filter { it.path("description").asText("").isNotBlank() }, name, construct.source?.file?.path)
                            ?.path("description")?.asText(""),
                        metrics = metric?.let(::metricValues).orEmpty(),
                    )
                }
                // A null from the demangler falls back first to the construct's own demangled
                // name, then to the mangled one.
                construct is CodeInstruction && mangled != null ->
                    view.copy(name = demangler(mangled) ?: construct.demangledName ?: mangled)
                else -> view
            }
            val source = construct.source
            val line = construct.line
            // Without both a source and a line, the view keeps whatever sourceUrl it already had.
            if (resolveSourceLines && source != null && line != null) {
                enriched = enriched.copy(sourceUrl = CodeBrowserUrl.resolveSourceUrl(source.file.absolutePath, source.relativePath, line, contexts))
            }
            enriched
        }
        // The cut is by input order, not by importance: with 2500 views, the first 2000 stay.
        val limited = if (applyOutputLimit && views.size > OUTPUT_LIMIT) views.take(OUTPUT_LIMIT) else views
        val kept = limited.mapTo(hashSetOf()) { it.id }
        // Only edges whose two ends both survive are kept, so no edge names a dropped view.
        return vista.copy(
            elementViews = vista.elementViews + listOfNotNull(analyzedElement?.takeIf { element -> vista.elementViews.none { it.element.id == element.id } }?.let(::ElementView)),
            codeConstructViews = limited,
            edges = vista.edges.filter { it.sourceId in kept && it.targetId in kept },
        )
    }

    private fun rows(json: String?): List<JsonNode> =
        json?.let { runCatching { jacksonObjectMapper().readTree(it).path("functions").toList() }.getOrNull() }.orEmpty()

    /**
     * The report row of the function named [name] (demangled): the row whose name is its qualified name, else one
     * with its bare name, preferring the row from [file].
     */
    private fun match(rows: List<JsonNode>, name: String, file: String?): JsonNode? {
        // For "ns::Foo::bar(int)", qualified is "ns::Foo::bar" and bare is "bar", so a row for
        // "other::bar(char)" is still a candidate. The file is compared as a plain string with the
        // row's "file" text.
        val qualified = name.substringBefore('(')
        val bare = qualified.substringAfterLast("::")
        val candidates = rows.filter { it.path("function").asText("").substringBefore('(').let { n -> n == qualified || n.substringAfterLast("::") == bare } }
        return candidates.firstOrNull { it.path("function").asText("").substringBefore('(') == qualified }
            ?: candidates.firstOrNull { file != null && it.path("file").asText("") == file }
            ?: candidates.firstOrNull()
    }

    private fun metricValues(row: JsonNode): Map<String, Number> {
        val raw = row.path("metrics").path("raw")
        val values = linkedMapOf<String, Number>()
        // Numeric fields of metrics.raw are copied in report order and other fields are skipped.
        // The "nexy" and "recommendedTests" entries are written afterwards, so they replace raw
        // fields of the same name.
        raw.fieldNames().forEach { field -> raw.path(field).takeIf { it.isNumber }?.let { values[field] = it.numberValue() } }
        row.path("metrics").path("nexy").path("displayValue").takeIf { it.isNumber }?.let { values["nexy"] = it.numberValue() }
        row.path("metrics").path("recommendedTests").takeIf { it.isNumber }?.let { values["recommendedTests"] = it.numberValue() }
        return values
    }
}
