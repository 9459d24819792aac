package ai.melrora.stig.gradle.plugin

import org.gradle.api.Project

/**
 * Reads the STIG source selection from explicit Gradle properties.
 */
fun Project.stigSource(): StigSource {
    // Fails the build rather than silently ignoring the retired property, which stigSource
    // replaces.
    if (providers.gradleProperty("stig.localPhasar").isPresent) {
        throw IllegalStateException("stig.localPhasar is no longer supported. Use stigSource=published or stigSource=local for both STIG and PhASAR.")
    }
    return StigSource.parse(providers.gradleProperty("stigSource").orNull)
}
