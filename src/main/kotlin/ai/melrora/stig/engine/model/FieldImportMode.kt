package ai.melrora.stig.engine.model

/**
 * How an import sets one field of an element (its description or ASIL): always from the source (OVERWRITE), or
 * keeping the model's value where the source has none (PRESERVE_IF_SOURCE_EMPTY).
 */
enum class FieldImportMode {
    OVERWRITE,
    PRESERVE_IF_SOURCE_EMPTY
}
