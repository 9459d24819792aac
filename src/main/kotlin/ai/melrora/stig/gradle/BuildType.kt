package ai.melrora.stig.gradle

import ai.melrora.stig.engine.types.BuildType as EngineBuildType

/**
 * Supported build systems.
 */
enum class BuildType {
    BAZEL,
    CMAKELISTS,
    BUILDSTREAM;

    companion object {
        /**
         * Parse a user-provided value into BuildType.
         *
         * Accepted values (case-insensitive):
         * - bazel
         * - cmakelists
         * - buildstream
         *
         * Notes:
         * - Leading/trailing whitespace is trimmed.
         * - Hyphens are normalized to underscores.
         */
        fun parse(raw: String): BuildType {
            // Example: " Bazel " becomes "BAZEL". "build-stream" becomes "BUILD_STREAM", which
            // matches nothing, because the constant name has no underscore.
            val normalized = raw
                .trim()
                .replace('-', '_')
                .uppercase()

            return entries
                .firstOrNull { it.name == normalized }
                ?: throw IllegalArgumentException(
                    "Unknown buildType='$raw'. Supported values: ${entries.joinToString { it.name.lowercase() }}"
                )
        }
    }

    /**
     * Maps by constant name, so the engine enum must have a constant with the same name, or
     * valueOf throws IllegalArgumentException.
     */
    fun toEngine(): EngineBuildType = EngineBuildType.valueOf(name)
}
