package ai.melrora.stig.engine.model

/**
 * What an interface point stands for: a whole TOPIC, one FIELD of a topic, a topic the harness handles INLINE, or a
 * point the build declares (DSL_DECLARATION).
 */
enum class StigComponentInterfacePointMode {
    TOPIC,
    FIELD,
    INLINE,
    DSL_DECLARATION
}
