package ai.melrora.stig.gradle.plugin

import javax.inject.Inject

import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Managed object that exposes the injected build events listener registry.
 */
abstract class AnalysisAttemptEventRegistration @Inject constructor(
    val events: BuildEventsListenerRegistry,
)
