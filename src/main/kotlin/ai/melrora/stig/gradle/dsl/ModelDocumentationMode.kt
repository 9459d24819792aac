/*
 * Lists the documentation detail levels that ModelDocumentationDsl.mode can take.
 */
package ai.melrora.stig.gradle.dsl

public enum class ModelDocumentationMode {
    FULL,
    COMPACT,
    IDENTIFIERS,
}
