package ai.melrora.stig.engine.types

/**
 * The direction in which a diagram is laid out.
 */
enum class DiagramLayout {
    TOP_DOWN,
    LEFT_RIGHT
}
