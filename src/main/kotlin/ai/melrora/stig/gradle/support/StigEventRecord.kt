package ai.melrora.stig.gradle.support

import java.time.Instant
import java.util.Locale

/** Canonical timed STIG event. */
public data class StigEventRecord(
    /** Wire schema version. */
    val schemaVersion: Int = SCHEMA_VERSION,
    /** Event timestamp. */
    val timestamp: Instant,
    /** Elapsed activity duration in milliseconds. */
    val durationMillis: Long,
    /** Log level. */
    val level: StigLogLevel,
    /** Lifecycle area. */
    val area: StigEventArea,
    /** Operation name. */
    val operation: String,
    /** Event lifecycle position. */
    val event: StigLogEvent,
    /** Gradle task path, when the activity belongs to a task. */
    val taskPath: String? = null,
    /** Gradle project path, when the event belongs to a project. */
    val projectPath: String? = null,
    /** Short user-facing activity label. */
    val activity: String? = null,
    /** Structured metadata. */
    val fields: Map<String, Any?> = emptyMap(),
) {
    /** Identity built from area, operation and event. */
    public val eventId: String
        get() = "stig.${area.wireName.lowercase(Locale.ROOT)}.$operation.${event.name.lowercase(Locale.ROOT)}"

    /**
     * Records built without an explicit schemaVersion take this value, so changing it changes what
     * all such new records report; copies keep their own value.
     */
    public companion object {
        /** Current STIG event wire schema. */
        public const val SCHEMA_VERSION: Int = 1
    }
}
