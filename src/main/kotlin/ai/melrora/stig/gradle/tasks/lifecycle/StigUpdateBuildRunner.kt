/*
 * Runs a nested Gradle build for the given start parameters, using services taken from the parent
 * registry. `run` hands the work to WorkerLeaseService.runAsIsolatedTask. `runSession` opens a
 * build session, validates the layout, opens a nested build tree, creates its root build and runs
 * the tasks that were asked for. The tree is closed before the session, whether the build succeeds
 * or throws.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import org.gradle.api.internal.BuildDefinition
import org.gradle.api.internal.StartParameterInternal
import org.gradle.initialization.BuildCancellationToken
import org.gradle.initialization.NoOpBuildEventConsumer
import org.gradle.internal.build.BuildLayoutValidator
import org.gradle.internal.build.BuildStateRegistry
import org.gradle.internal.buildtree.BuildTreeModelControllerServices
import org.gradle.internal.buildtree.BuildTreeState
import org.gradle.internal.scopeids.id.BuildInvocationScopeId
import org.gradle.internal.service.ServiceRegistry
import org.gradle.internal.service.scopes.GradleUserHomeScopeServiceRegistry
import org.gradle.internal.session.BuildSessionState
import org.gradle.internal.session.CrossBuildSessionState
import org.gradle.internal.work.WorkerLeaseService
import org.gradle.plugin.use.internal.InjectedPluginClasspath

internal object StigUpdateBuildRunner {
    fun run(parameters: StartParameterInternal, parent: ServiceRegistry) {
        parent.get(WorkerLeaseService::class.java).runAsIsolatedTask {
            runSession(parameters, parent)
        }
    }

    private fun runSession(parameters: StartParameterInternal, parent: ServiceRegistry) {
        // One request object serves both as the session's request and, through `client`, as its
        // client.
        val request = StigUpdateBuildRequest()
        BuildSessionState(
            parent.get(GradleUserHomeScopeServiceRegistry::class.java),
            parent.get(CrossBuildSessionState::class.java),
            parameters,
            request,
            parent.get(InjectedPluginClasspath::class.java).classpath,
            parent.get(BuildCancellationToken::class.java),
            request.client,
            NoOpBuildEventConsumer(),
        ).use { session ->
            val services = session.services
            // Validation runs before the build tree exists, so a bad layout fails before any tree
            // state is created.
            services.get(BuildLayoutValidator::class.java).validate(parameters)
            val model = services.get(BuildTreeModelControllerServices::class.java)
                .servicesForNestedBuildTree(parameters)
            BuildTreeState(parent.get(BuildInvocationScopeId::class.java), services, model).use { tree ->
                val state = tree.services.get(BuildStateRegistry::class.java)
                    .createRootBuild(BuildDefinition.fromStartParameter(parameters, null))
                // Schedules and runs the tasks named in the start parameters.
                state.run { controller -> controller.scheduleAndRunTasks() }
            }
        }
    }
}
