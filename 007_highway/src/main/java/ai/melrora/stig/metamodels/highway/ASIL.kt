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
enum class ASIL {
    /**
     * Enum comparison follows declaration order, so reordering changes how levels compare;
     * UNDEFINED sorts lowest.
     */
    UNDEFINED,

    QM,

    A,

    B,

    C,

    D
}
