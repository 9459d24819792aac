package ai.melrora.stig.gradle.support

/** Console emphasis for a rendered STIG event. */
internal enum class StigConsoleTone {
    /**
     * Each tone from StigEventRenderer.consoleTone maps to exactly one Gradle console style.
     */
    NORMAL,
    ERROR,
    WARNING,
    SUCCESS,
}
