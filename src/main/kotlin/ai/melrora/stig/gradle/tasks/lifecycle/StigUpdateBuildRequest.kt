package ai.melrora.stig.gradle.tasks.lifecycle

import org.gradle.initialization.DefaultBuildRequestMetaData

/**
 * Build request metadata for an update build, stamped with the current time.
 *
 * `DefaultBuildRequestMetaData` is internal Gradle API.
 */
internal class StigUpdateBuildRequest : DefaultBuildRequestMetaData(System.currentTimeMillis())
