package ai.melrora.stig.metamodels.create

/**
 * Where the documentation of the model-check rules of a checker version is published.
 */
object RuleDocumentation {
    private const val BASE_URL = "https://tool.example/model-checker"

    /** The page of rule [ruleId] for checker version [version]; null for a blank id. */
    fun url(ruleId: String, version: String): String? {
        val id = ruleId.trim().takeIf(String::isNotEmpty) ?: return null
        val release = version.trim().ifEmpty { "latest" }
        return "$BASE_URL/$release/rules/$id"
    }
}
