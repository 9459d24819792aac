package ai.melrora.stig.gradle.support

/** Lifecycle area recorded with every STIG event. */
public enum class StigEventArea(
    /** Wire value included in [StigEventRecord.eventId]. */
    public val wireName: String,
) {
    /**
     * eventId lowercases wireName, so P1 appears as "p1".
     */
    P1("P1"),

    P2("P2"),

    P3("P3"),

    P4("P4"),

    P5("P5"),

    P6("P6"),

    P7("P7"),

    ANALYSIS("analysis"),

    CONFIGURATION("configuration"),

    DOCS("docs"),

    HELP("help"),

    IMPORT("import"),

    MODEL("model"),

    PUBLISH("publish"),

    TOOLCHAIN("toolchain"),
}
