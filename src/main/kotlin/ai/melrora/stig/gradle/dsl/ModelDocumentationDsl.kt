/*
 * Holds the optional documentation mode and text-length limit, where null means unset.
 */
package ai.melrora.stig.gradle.dsl

public open class ModelDocumentationDsl {
    public var mode: ModelDocumentationMode? = null
    public var maxTextLength: Int? = null
        set(value) {
            // A negative value fails at assignment, and null stays allowed.
            if (value != null) require(value >= 0) { "modelDocumentation.maxTextLength must be non-negative." }
            field = value
        }
}
