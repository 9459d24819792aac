package ai.melrora.stig.engine.commands.common

enum class Viewpoint(
    val folderName: String,
    val fileSuffix: String
) {
    CONTEXT("context", "Context"),
    REQUIREMENTS("requirements", "Requirements"),
    DESIGN("design", "Design"),
    ANALYSIS("analysis", "Analysis"),
    TESTS("tests", "Tests");

    companion object {
        /**
         * Trims and lowercases, then matches folderName only, so " Design " gives DESIGN and
         * unknown names give null.
         */
        fun fromName(name: String): Viewpoint? {
            val normalized = name.trim().lowercase()
            return entries.firstOrNull { it.folderName == normalized }
        }
    }
}
