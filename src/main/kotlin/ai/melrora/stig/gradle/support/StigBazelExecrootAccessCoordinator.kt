package ai.melrora.stig.gradle.support

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Build-wide access to Bazel workspaces: the tasks that run Bazel use this service one at a time (a Bazel output base
 * serves one command at a time, and a later command may rewrite the execroot a task reads), and it looks up each
 * workspace's execroot once per build.
 */
abstract class StigBazelExecrootAccessCoordinator : BuildService<BuildServiceParameters.None> {
    private val execroots = ConcurrentHashMap<List<String>, String>()

    /** The execroot of [workspace] for Bazel's default `bazel` command. */
    fun execroot(workspace: File, startupOptions: List<String>): String = execroot(workspace, "bazel", startupOptions)

    /** `[bazel] [startupOptions] info execution_root` in [workspace], trimmed; fails when Bazel fails or prints nothing. */
    fun execroot(workspace: File, bazel: String, startupOptions: List<String>): String =
        execroots.computeIfAbsent(listOf(workspace.absolutePath, bazel) + startupOptions) {
            val errors = File.createTempFile("stig-bazel-info", ".log")
            try {
                val process = ProcessBuilder(listOf(bazel) + startupOptions + listOf("info", "execution_root"))
                    .directory(workspace)
                    .redirectError(errors)
                    // Bazel's own JVM must not pick up the options of Gradle's.
                    .apply { environment().remove("JAVA_TOOL_OPTIONS") }
                    .start()
                val execroot = process.inputStream.bufferedReader().readText().trim()
                val exit = process.waitFor()
                if (exit != 0 || execroot.isBlank()) {
                    throw GradleException(
                        "`$bazel info execution_root` failed in ${workspace.absolutePath} (exit $exit): " +
                            errors.readText().trim().takeLast(2000),
                    )
                }
                execroot
            } finally {
                errors.delete()
            }
        }

    companion object {
        const val NAME: String = "stigBazelExecrootAccessCoordinator"

        /** Registers the service once per build, for the tasks that reference it by [NAME]. */
        fun registerIfAbsent(project: Project): Provider<StigBazelExecrootAccessCoordinator> =
            project.gradle.sharedServices.registerIfAbsent(NAME, StigBazelExecrootAccessCoordinator::class.java) {
                it.maxParallelUsages.set(1)
            }
    }
}
