package ai.melrora.stig.gradle.support

/**
 * Position of a STIG event in a task's activity. The name is the wire value: it is written as
 * `event` in the JSON line and in the console header, and read back with `valueOf`.
 */
public enum class StigLogEvent {
    /** The activity starts. */
    START,

    /** One task option and its value, or the option count. */
    OPTION,

    /** One input path, or the input count. */
    INPUT,

    /** A step of the activity. */
    PROGRESS,

    /** Detail below the progress level. */
    DETAIL,

    /** An external tool is started. */
    TOOL_START,

    /** An external tool has finished, with its exit code and duration. */
    TOOL_DONE,

    /** One output path. */
    ARTIFACT,

    /** The result of a validation phase. */
    VALIDATION,

    /** A problem worth the user's attention that does not stop the activity. */
    WARNING,

    /** The activity's closing summary. */
    SUMMARY,
}
