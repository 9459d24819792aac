/*
 * Predicate object that keeps strings containing a non-whitespace character and rejects empty or
 * whitespace-only ones.
 */
package ai.melrora.stig.gradle.tasks.analysis

private object NotBlankFilter : (String) -> Boolean {
    override fun invoke(reference: String): Boolean = reference.isNotBlank()
}
