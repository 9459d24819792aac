package ai.melrora.stig.metamodels.highway

/**
 * Automotive Safety Integrity Level (ASIL) rating according to ISO 26262.
 *
 * | Level | Meaning |
 * |-------|---------|
 * | UNDEFINED | ASIL not yet determined or not applicable |
 * | QM | Quality Management — no safety requirement |
 * | A | Lowest integrity level requiring a safety mechanism |
 * | B | Moderate integrity level |
 * | C | High integrity level |
 * | D | Highest integrity level — most stringent requirements |
 */
enum class ASIL(
    /** Rank for comparisons that must not depend on the declaration order: QM 0 up to D 4, UNDEFINED -1. */
    val value: Int,
) {
    /**
     * Enum comparison follows declaration order, so reordering changes how levels compare;
     * UNDEFINED sorts lowest.
     */
    UNDEFINED(-1),

    QM(0),

    A(1),

    B(2),

    C(3),

    D(4)
}
