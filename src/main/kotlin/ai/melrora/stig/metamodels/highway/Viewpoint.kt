package ai.melrora.stig.metamodels.highway

enum class Viewpoint(
    val folderName: String,
    val fileSuffix: String
) {
    CONTEXT("context", "Context"),
    REQUIREMENTS("requirements", "Requirements"),
    DESIGN("design", "Design"),
    ANALYSIS("analysis", "Analysis"),
    TESTS("tests", "Tests");

    /** Rank in documentation and navigation: the declaration order. */
    val order: Int get() = ordinal

    /** Label in navigation and pages, e.g. "Requirements". */
    val displayName: String get() = fileSuffix

    companion object {
        /** The viewpoints by [order]. */
        val ordered: List<Viewpoint> get() = entries.sortedBy { it.order }

        /**
         * Trims and lowercases, then matches folderName only, so " Design " gives DESIGN and
         * unknown names give null.
         */
        fun fromName(name: String): Viewpoint? {
            val normalized = name.trim().lowercase()
            return entries.firstOrNull { it.folderName == normalized }
        }

        /**
         * The viewpoint named by the innermost package segment that is a folder name: "pump.design" and
         * "pump.design.ports" give DESIGN; a package without such a segment gives null.
         */
        fun fromPackageName(packageName: String): Viewpoint? =
            packageName.split('.').asReversed().firstNotNullOfOrNull { segment -> entries.firstOrNull { it.folderName == segment } }
    }
}
