/*
 * Registers a shared build service whose maxParallelUsages equals the requested analyzer limit, so
 * Gradle runs at most that many service-using tasks at once. Each calling project passes its own
 * limit. The first registration fixes the value. Every later call compares its limit with the
 * registered parameter and usage cap, and fails the build on any mismatch while naming the project
 * that set the first value.
 */
package ai.melrora.stig.gradle.support

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Build-wide limit on parallel analyzer executions across active activities.
 */
abstract class StigAnalyzerExecutionCoordinator : BuildService<StigAnalyzerExecutionCoordinator.Parameters> {

    interface Parameters : BuildServiceParameters {
        val maxParallelAnalyzerExecutions: Property<Int>

        /** Project path and config surface that established the value, for conflict errors. */
        val configuredBy: Property<String>
    }

    companion object {
        const val NAME: String = "stigAnalyzerExecutionCoordinator"

        fun registerIfAbsent(
            project: Project,
            maxParallelAnalyzerExecutions: Int,
            setBy: String,
        ): Provider<StigAnalyzerExecutionCoordinator> {
            // A zero or negative limit throws IllegalArgumentException before anything is
            // registered.
            require(maxParallelAnalyzerExecutions >= 1) {
                "analyzerExecution.maxParallelAnalyzerExecutions must be at least 1, " +
                    "got $maxParallelAnalyzerExecutions"
            }

            val configuredBy = "${project.path} (setBy=$setBy)"
            val registry = project.gradle.sharedServices
            // This configure block runs only when no service with NAME exists yet. On later calls
            // its settings are skipped, and the values come from the first caller.
            val provider = registry.registerIfAbsent(
                NAME,
                StigAnalyzerExecutionCoordinator::class.java,
            ) { spec ->
                spec.parameters.maxParallelAnalyzerExecutions.set(maxParallelAnalyzerExecutions)
                spec.parameters.configuredBy.set(configuredBy)
                spec.maxParallelUsages.set(maxParallelAnalyzerExecutions)
            }

            // The registration is read back to see what the first caller stored. For example, if
            // one project registered 4 and another asks for 2, then 4 differs from 2, and the
            // exception reports both projects and values.
            val registration = registry.registrations.getByName(NAME)
            val parameters = registration.parameters as Parameters
            val registeredCapacity = parameters.maxParallelAnalyzerExecutions.get()
            val registeredMaxUsages = registration.maxParallelUsages.get()
            if (registeredCapacity == maxParallelAnalyzerExecutions &&
                registeredMaxUsages == maxParallelAnalyzerExecutions
            ) {
                return provider
            }
            throw GradleException(
                "Conflicting analyzerExecution.maxParallelAnalyzerExecutions across active activities: " +
                    "${parameters.configuredBy.get()} registered $registeredCapacity, " +
                    "but $configuredBy resolved $maxParallelAnalyzerExecutions. " +
                    "Configure one build-wide value.",
            )
        }
    }
}
