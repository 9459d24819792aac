/*
 * Gatekeeps a Gradle build during settings evaluation, before any project is configured. Internal
 * stigUpdate worker passes must present a lease, given as a project property, or else must have
 * been started by a stigUpdate build request. Every other build takes a shared-read or
 * exclusive-edit configuration lock through a build service keyed by the project root. All
 * invocations then refuse to mix stigUpdate with other work. Once settings are evaluated, bare
 * stig task names are qualified with the subproject that contains the caller's working directory,
 * and only then is the task selection validated.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.gradle.support.StigEventArea
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigEventReporter
import ai.melrora.stig.gradle.tasks.lifecycle.StigUpdateBuildRequest
import ai.melrora.stig.gradle.tasks.lifecycle.StigUpdateInvocation
import ai.melrora.stig.gradle.verification.StigUpdateLease
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.logging.Logging
import org.gradle.initialization.BuildRequestMetaData

public class StigSettingsPlugin : Plugin<Settings> {

    override fun apply(settings: Settings) {
        if (StigUpdateInvocation.worker(settings.startParameter)) {
            val bootstrappedLease = settings.startParameter.projectProperties["ai.melrora.stig.update.lease"]
            if (bootstrappedLease != null) {
                // The lease is checked against the settings directory, so a worker started for
                // another root should not get past this point.
                StigUpdateLease.validateWorker(
                    settings.settingsDir.toPath(),
                    bootstrappedLease,
                )
            } else {
                // With no lease, the worker is accepted only when Gradle's build request metadata
                // has the class name of StigUpdateBuildRequest; the comparison is by name, not by
                // type.
                val requestMetaData = (settings as SettingsInternal).services
                    .get(BuildRequestMetaData::class.java)
                check(requestMetaData.javaClass.name == StigUpdateBuildRequest::class.java.name) {
                    "Internal stigUpdate passes must be started by stigUpdate."
                }
            }
        } else {
            coordinateProjectConfigurationAccess(settings)
        }
        // Runs for workers as well, so a worker pass also cannot combine stigUpdate with other
        // tasks.
        validateUpdateInvocation(settings)
        settings.gradle.settingsEvaluated {
            translateInvocationCwdToGradlePath(settings)
            // The rewrite above runs first, so validation sees the qualified task names.
            StigProjectConfigurationAccessCoordinator.validateTaskSelection(
                settings.startParameter.taskNames,
            )
        }
    }

    private fun validateUpdateInvocation(settings: Settings) {
        val taskNames = settings.startParameter.taskNames
        val configurationAccessPaths = StigProjectConfigurationAccessCoordinator
            .configurationAccessTaskPaths(taskNames)
        // Both spellings count. For example, ["clean", ":stigUpdate"] passes, while ["stigUpdate",
        // "build"] fails the require with IllegalArgumentException.
        val selectsDirectUpdate = configurationAccessPaths.any {
            it == "stigUpdate" || it == ":stigUpdate"
        }
        if (!selectsDirectUpdate) return
        require(configurationAccessPaths.all { it in setOf("stigUpdate", ":stigUpdate", "clean", ":clean") }) {
            "Run stigUpdate separately from builds and report generation."
        }
    }

    private fun coordinateProjectConfigurationAccess(settings: Settings) {
        val accessMode = StigProjectConfigurationAccessCoordinator.accessMode(settings.startParameter.taskNames)
        val projectRoot = settings.settingsDir.toPath().toAbsolutePath().normalize()
        // Calling get() forces the value source to run now, so the lock file is prepared before
        // the coordinator is registered.
        settings.providers.of(PrepareStigProjectConfigurationLockFile::class.java) { spec ->
            spec.parameters.projectRootPath.set(projectRoot.toString())
        }.get()
        // Builds that resolve to the same root share one coordinator. Gradle applies the parameter
        // block only when the service is first registered.
        val accessCoordinator = settings.gradle.sharedServices.registerIfAbsent(
            StigProjectConfigurationAccessCoordinator.serviceName(projectRoot),
            StigProjectConfigurationAccessCoordinator::class.java,
        ) { spec ->
            spec.parameters.projectRootPath.set(projectRoot.toString())
            spec.parameters.accessMode.set(accessMode.name)
        }.get()
        // The callback logs the granted access and lock path, and also appends them to a JSONL
        // file under .gradle/stig.
        accessCoordinator.acquire { lockFile, mode ->
            val access = if (mode == StigProjectConfigurationAccessMode.EDIT) "exclusive edit" else "shared read"
            stigEventReporter(
                logger = logger,
                area = StigEventArea.CONFIGURATION,
                operation = "configuration-access",
                projectPath = ":settings",
                jsonlFile = settings.settingsDir
                    .resolve(".gradle/stig/configuration-access-events-v1.jsonl"),
            ).lifecycle(
                StigLogEvent.PROGRESS,
                "access" to access,
                "lockFile" to lockFile.toString(),
            )
        }
        // Only a read lock is released, once every project is evaluated; an edit lock is not
        // released here.
        if (accessMode == StigProjectConfigurationAccessMode.READ) {
            settings.gradle.projectsEvaluated { accessCoordinator.release() }
        }
    }

    private fun translateInvocationCwdToGradlePath(settings: Settings) {
        // STIG_INVOCATION_CWD wins over BUILD_WORKING_DIRECTORY. If neither is set, the task names
        // stay untouched.
        val rawCwd = System.getenv("STIG_INVOCATION_CWD") ?: System.getenv("BUILD_WORKING_DIRECTORY")
            ?: return
        // Canonicalising resolves symlinks and "..", so the directory compares correctly with the
        // canonical project directories.
        val cwd = File(rawCwd).canonicalFile.takeIf { it.exists() } ?: return
        val rootProject = settings.rootProject
        val projectPath = findOwningSubprojectPath(rootProject, cwd) ?: return
        // At the root project, bare names already resolve, so nothing is rewritten.
        if (projectPath == ":") return

        val taskNames = settings.startParameter.taskNames
        if (taskNames.isEmpty()) return

        // Qualify bare STIG task names (starting with "stig", no ':') with the owning
        // project path, i.e. "<projectPath>:<name>".
        val rewritten = taskNames.map { name ->
            if (!name.startsWith("stig") || name.contains(':')) name else "$projectPath:$name"
        }
        // For example, with cwd inside ":stig:frontend", ["stigReport", "clean"] becomes
        // [":stig:frontend:stigReport", "clean"].
        if (rewritten != taskNames) settings.startParameter.setTaskNames(rewritten)
    }

    /**
     * Walks [rootProject] looking for the *deepest* subproject whose projectDir is a prefix
     * (or equal) of [cwd]. Returns the Gradle project path (e.g. `":stig:frontend"`) or
     * null if [cwd] is outside the root project tree.
     */
    private fun findOwningSubprojectPath(rootProject: ProjectDescriptor, cwd: File): String? {
        val rootDir = rootProject.projectDir.canonicalFile
        // File.startsWith compares whole path components, so "/repo-x" is not inside "/repo".
        if (!cwd.startsWith(rootDir)) return null

        var best: ProjectDescriptor? = null
        fun visit(p: ProjectDescriptor) {
            val pDir = p.projectDir.canonicalFile
            if (cwd.startsWith(pDir)) {
                val current = best
                // Every match is an ancestor of cwd, so the longest canonical path is the deepest
                // one. On equal lengths, the project visited first is kept.
                if (current == null || pDir.path.length > current.projectDir.canonicalFile.path.length) {
                    best = p
                }
            }
            // Recursion covers every descendant, not just direct children.
            p.children.forEach(::visit)
        }
        visit(rootProject)

        return best?.path
    }

    private companion object {
        val logger = Logging.getLogger(StigSettingsPlugin::class.java)
    }
}
