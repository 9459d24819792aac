/*
 * Abstract holder that Gradle instantiates, exposing the injected BuildEventsListenerRegistry for
 * registering listeners.
 */
package ai.melrora.stig.gradle.plugin

import org.gradle.build.event.BuildEventsListenerRegistry
import javax.inject.Inject

internal abstract class StigGenerateHtmlPipelineEventRegistration
@Inject
constructor(
    val events: BuildEventsListenerRegistry,
)
