package ai.melrora.stig.gradle.tasks.lifecycle

import java.nio.file.Path

/**
 * Where the user's Gradle settings, and with them the `stig.proxy.*` and `systemProp.*` proxy
 * settings, live for a Gradle command line.
 */
object StigProxyConfiguration {
    /**
     * The `gradle.properties` of the Gradle user home that [arguments] select: `-g`/
     * `--gradle-user-home` (the last one given), else `-Dgradle.user.home`, else the
     * `GRADLE_USER_HOME` environment variable, else `~/.gradle`.
     */
    fun userProperties(arguments: List<String>): Path {
        var userHome: String? = null
        var systemProperty: String? = null
        arguments.forEachIndexed { index, argument ->
            when {
                argument == "-g" || argument == "--gradle-user-home" -> arguments.getOrNull(index + 1)?.let { userHome = it }
                argument.startsWith("--gradle-user-home=") -> userHome = argument.substringAfter('=')
                argument.startsWith("-Dgradle.user.home=") -> systemProperty = argument.substringAfter('=')
            }
        }
        val home = userHome ?: systemProperty ?: System.getenv("GRADLE_USER_HOME")?.takeIf(String::isNotBlank)
            ?: Path.of(System.getProperty("user.home"), ".gradle").toString()
        return Path.of(home).toAbsolutePath().normalize().resolve("gradle.properties")
    }
}
