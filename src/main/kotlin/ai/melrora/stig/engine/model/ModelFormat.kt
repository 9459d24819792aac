package ai.melrora.stig.engine.model

/**
 * The formats a model is imported from or exported to: SYML component descriptions, C headers, the Highway JSON
 * interchange format, and the code model derived from analysed sources.
 */
enum class ModelFormat {
    SYML,
    C_HEADER,
    HIGHWAY_JSON,
    CODE
}
