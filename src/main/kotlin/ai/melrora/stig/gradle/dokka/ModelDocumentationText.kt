/*
 * Truncates text to at most limit code points, with an ellipsis as the last one; -1 disables
 * truncation and 0 yields an empty string.
 */
package ai.melrora.stig.gradle.dokka

internal fun limitModelDocumentationText(value: String, limit: Int): String {
    require(limit >= -1) { "Model documentation text limit must be -1 or non-negative." }
    if (limit < 0 || value.codePointCount(0, value.length) <= limit) return value
    if (limit == 0) return ""
    val end = value.offsetByCodePoints(0, limit - 1)
    return value.substring(0, end) + '\u2026'
}
