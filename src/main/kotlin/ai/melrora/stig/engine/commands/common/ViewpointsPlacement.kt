/*
 * Maps an element directory to its Kotlin source root and its module root under one of two
 * layouts. DIRECT uses the directory itself. STIG_SUBDIR uses its "stig" child, unless the
 * directory is already named "stig".
 */
package ai.melrora.stig.engine.commands.common

import java.nio.file.Path

enum class ViewpointsPlacement {
    DIRECT,
    STIG_SUBDIR;

    /** The folder under the build directory that takes generated docs: "docs", or "stig/docs" for STIG_SUBDIR. */
    val docsDirName: String get() = if (this == DIRECT) "docs" else "stig/docs"

    fun resolveSourceRoot(elementDir: java.nio.file.Path): java.nio.file.Path {
        return when (this) {
            DIRECT -> elementDir.resolve("src/main/kotlin")
            STIG_SUBDIR -> {
                // For example, "/pump" and "/pump/stig" both give "/pump/stig/src/main/kotlin". A
                // root path has no file name, so it takes the else branch.
                if (elementDir.fileName?.toString() == "stig") {
                    elementDir.resolve("src/main/kotlin")
                } else {
                    elementDir.resolve("stig/src/main/kotlin")
                }
            }
        }
    }

    fun resolveModuleRoot(elementDir: java.nio.file.Path): java.nio.file.Path {
        return when (this) {
            DIRECT -> elementDir
            STIG_SUBDIR -> {
                if (elementDir.fileName?.toString() == "stig") {
                    elementDir
                } else {
                    elementDir.resolve("stig")
                }
            }
        }
    }

    companion object {
        fun parse(raw: String): ViewpointsPlacement = parseEnumOption(raw, "placement")
    }
}
