package ai.melrora.stig.gradle.tasks.analysis

/** `(String) -> Boolean` predicate that is true for strings that are not blank. */
internal object IsNotBlankFunction : (String) -> Boolean {
    /**
     * Whitespace-only input such as "  \t" counts as blank and yields false.
     */
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
