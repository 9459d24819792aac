package ai.melrora.stig.metamodels.highway

/**
 * Whether a failure alone violates a safety goal (SINGLE_POINT) or only together with others (MULTIPLE_POINT).
 */
enum class Multiplicity {
    SINGLE_POINT,
    MULTIPLE_POINT
}
