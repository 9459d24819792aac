package ai.melrora.stig.references

import java.io.File
import java.io.Serializable

/**
 * A file named by its repository and its path inside it, e.g. `fw:include/adc.h`, with the [file] it is on this
 * machine. Build scripts pass these where a file of a declared repository is meant.
 */
data class StigRepoFile(
    val repoName: String,
    val relativePath: String,
    val file: File,
) : Serializable {
    init {
        require(repoName.isNotBlank()) { "A repository file needs a repository name." }
        validateRelativePath(relativePath)
    }

    companion object {
        /**
         * Accepts a path that stays inside its repository: not blank, not absolute, with '/' separators and no "."
         * or ".." segment; anything else throws [IllegalArgumentException].
         */
        fun validateRelativePath(relativePath: String) {
            require(relativePath.isNotBlank()) { "A repository path must not be empty." }
            require(!relativePath.startsWith("/") && !File(relativePath).isAbsolute && '\\' !in relativePath) {
                "A repository path must be relative with '/' separators: '$relativePath'."
            }
            require(relativePath.split('/').none { it == "." || it == ".." }) {
                "A repository path must not contain '.' or '..' segments: '$relativePath'."
            }
        }
    }
}
