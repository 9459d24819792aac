package ai.melrora.stig.engine.model

/**
 * Whether data enters the component at an interface point (SOURCE) or leaves it there (SINK).
 */
enum class StigComponentInterfacePointDirection {
    SOURCE,
    SINK
}
