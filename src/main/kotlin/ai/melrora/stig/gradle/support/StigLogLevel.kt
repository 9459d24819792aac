package ai.melrora.stig.gradle.support

/**
 * Level of a STIG event; each maps to the Gradle log level of the same name. The lowercase name is
 * the `level` of the JSON line.
 */
public enum class StigLogLevel {
    LIFECYCLE,
    INFO,
    DEBUG,
    WARN,
    ERROR,
}
