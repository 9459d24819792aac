/*
 * Turns the stigUpdate command-line words into options. A leading "--" is stripped before
 * matching, so "--patch" and "patch" mean the same. At most one update mode is accepted. A small
 * set of Gradle options is kept verbatim for forwarding, and any other word fails with
 * IllegalArgumentException.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

internal data class StigConsumerUpdateOptions(
    val mode: String?,
    val yes: Boolean,
    val gradleArguments: List<String>,
    val help: Boolean = false,
    val workerToken: String? = null,
) {
    /**
     * True only when the exact word "--offline" was passed through.
     */
    val offline: Boolean get() = gradleArguments.any { it == "--offline" }

    companion object {
        fun parse(arguments: List<String>): StigConsumerUpdateOptions {
            var mode: String? = null
            var yes = false
            var help = false
            val gradle = mutableListOf<String>()
            val iterator = arguments.iterator()
            while (iterator.hasNext()) {
                val argument = iterator.next()
                when (argument.removePrefix("--")) {
                    "major", "minor", "patch", "devel", "none" -> {
                        // A second mode, even the same one as in "--patch --patch", is rejected.
                        require(mode == null) {
                            "Choose one stigUpdate mode: major, minor, patch, devel or none."
                        }
                        mode = argument.removePrefix("--")
                    }
                    "dependencies" -> {
                        require(mode == null) {
                            "Choose one stigUpdate mode: major, minor, patch, devel or none."
                        }
                        // "dependencies" counts as choosing a mode, so it conflicts with "--minor"
                        // and the like.
                        mode = "none"
                    }
                    "-y", "yes" -> yes = true
                    "-h", "help" -> help = true
                    ":stigUpdate", "stigUpdate" -> Unit
                    "gradle-user-home", "-g", "max-workers" -> {
                        // These options take the next word as their value; "--gradle-user-home
                        // /tmp/g" adds both words unchanged.
                        require(iterator.hasNext()) {
                            "Missing value for $argument."
                        }
                        gradle += argument
                        gradle += iterator.next()
                    }
                    else -> {
                        // Matched against the original word, so "offline" without dashes is not
                        // accepted here; "-Dkey=value" and "--console=plain" are.
                        val passThrough = argument in setOf(
                            "--offline",
                            "--refresh-dependencies",
                            "--stacktrace",
                            "--full-stacktrace",
                            "--info",
                            "--debug",
                            "--no-daemon",
                            "--no-configuration-cache",
                        ) || argument.startsWith("--console=") ||
                            argument.startsWith("--max-workers=") ||
                            argument.startsWith("--gradle-user-home=") ||
                            argument.startsWith("-D")
                        require(passThrough) {
                            "Unsupported stigUpdate argument '$argument'. Run ./gradlew stigUpdate --help. Verification and lock options are handled automatically."
                        }
                        gradle += argument
                    }
                }
            }
            // Gradle arguments keep their input order; parse never sets workerToken, so it stays
            // null.
            return StigConsumerUpdateOptions(mode, yes, gradle, help = help)
        }
    }
}
