/*
 * Builds one Bazel target chosen by an element path and records the inputs and Bazel's execution
 * root in a key=value context file. run checks and normalizes the element path, turns it into a
 * full label, and picks the workspace from userRepoDir or else userWorkingDir. It then runs bazel
 * build there and queries bazel info execution_root with the same startup options. Each failed
 * step throws GradleException, so the context file is written only after both commands succeed,
 * and the task is skipped when codePresent is false.
 */
package ai.melrora.stig.gradle.tasks

import java.io.ByteArrayOutputStream
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Runs Bazel build and writes a context file; caching belongs to Bazel.")
abstract class StigBuildTargetFromBazelTask : DefaultTask() {
    @get:Inject
    abstract val execOperations: ExecOperations

    @get:Inject
    abstract val projectLayout: ProjectLayout

    @get:Input
    abstract val userRepoDir: Property<String>

    @get:Input
    abstract val userWorkingDir: Property<String>

    @get:Input
    abstract val elementDir: Property<String>

    @get:Input
    abstract val codePresent: Property<Boolean>

    @get:Input
    @get:Optional
    abstract val bazelBuildOptions: ListProperty<String>

    @get:Input
    @get:Optional
    abstract val bazelStartupOptions: ListProperty<String>

    @get:OutputFile
    abstract val contextFile: RegularFileProperty

    /**
     * Conventions apply only when the build leaves a property unset: C++ compiles default to GNU
     * C++17 for both target and host, and codePresent defaults to true.
     */
    init {
        bazelBuildOptions.convention(
            listOf(
                "--cxxopt=-std=gnu++17",
                "--host_cxxopt=-std=gnu++17",
            )
        )
        bazelStartupOptions.convention(listOf("--batch_cpu_scheduling"))
        codePresent.convention(true)
        // The predicate is read when Gradle decides whether to execute, so false skips run and
        // leaves contextFile unwritten.
        onlyIf("code present") { codePresent.get() }
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigBuildTargetFromBazel: start")
        val startedAt = System.nanoTime()
        // The trimmed raw values go into the context file as they are; the <unset> placeholder
        // appears only in the log.
        val userRepoDirValue = userRepoDir.orNull?.trim().orEmpty()
        logger.lifecycle("userRepoDir={}", userRepoDirValue.ifBlank { "<unset>" })
        val userWorkingDirValue = userWorkingDir.orNull?.trim().orEmpty()
        logger.lifecycle("userWorkingDir={}", userWorkingDirValue.ifBlank { "<unset>" })

        val elementDirValue = elementDir.orNull?.trim().orEmpty()
        if (elementDirValue.isBlank()) {
            throw GradleException(
                "stigBuildTargetFromBazel requires a target path. " +
                    "Set -Pelement=<elementId> or -PimplementationDir=<path> " +
                    "(or pass --element/--implementationDir in the wrapper)."
            )
        }
        // Only one leading "./" and one trailing "/" are removed, e.g. "./activities/aeb/" becomes
        // "activities/aeb".
        val elementDirNormalized = normalizeElementPath(elementDirValue)
        // "./" normalizes to "" and "." stays ".", so the bare current directory is rejected here.
        if (elementDirNormalized.isBlank() || elementDirNormalized == ".") {
            throw GradleException(
                "stigBuildTargetFromBazel needs a relative path like " +
                    "'activities/aeb/activation_decision_activity'. " +
                    "Run from a target directory or pass --element/--implementationDir " +
                    "(got '$elementDirValue')."
            )
        }

        val isLabel = isBazelLabel(elementDirNormalized)
        // Labels are checked first because "//pkg" also starts with "/".
        if (!isLabel && elementDirNormalized.startsWith("/")) {
            throw GradleException(
                "stigBuildTargetFromBazel expects a Bazel package or a workspace-relative path, " +
                    "not an absolute path: '$elementDirValue'."
            )
        }
        // A plain path gets a workspace-root prefix, e.g. "activities/aeb" becomes
        // "//activities/aeb".
        val elementLabel = if (isLabel) {
            elementDirNormalized
        } else {
            "//$elementDirNormalized"
        }
        // A package without an explicit target builds the target named after its last path segment.
        val elementTarget = if (elementLabel.contains(":")) {
            elementLabel
        } else {
            // "//activities/aeb" becomes "//activities/aeb:aeb" and "@repo//pkg" becomes
            // "@repo//pkg:pkg"; any ":" anywhere leaves the label unchanged.
            val targetName = elementLabel.substringAfterLast("/")
            "$elementLabel:$targetName"
        }

        // userRepoDir wins over userWorkingDir; if both are blank the task stops before running
        // Bazel.
        val workspaceDir = firstNonBlank(
            userRepoDir.orNull?.trim().orEmpty(),
            userWorkingDir.orNull?.trim().orEmpty(),
        ) ?: throw GradleException(
            "Missing workspace directory. Run via the wrapper " +
                "(BUILD_WORKSPACE_DIRECTORY/BUILD_WORKING_DIRECTORY) or pass -PuserRepoDir/-PuserWorkingDir."
        )

        val workspaceDirFile = resolveWorkspaceDir(workspaceDir)
        // Labels have no directory on disk, so element.abs.dir is written empty; for paths,
        // canonicalPath resolves "..", "." and symlinks.
        val elementAbsDirValue = if (isLabel) {
            ""
        } else {
            val candidate = File(elementDirNormalized)
            val resolved = if (candidate.isAbsolute) {
                candidate
            } else {
                File(workspaceDirFile, elementDirNormalized)
            }
            resolved.canonicalPath
        }

        // Blank entries are dropped so they do not become empty arguments to Bazel.
        val bazelOpts = bazelBuildOptions.orNull?.filter { it.isNotBlank() }.orEmpty()
        val bazelStartupOpts = bazelStartupOptions.orNull?.filter { it.isNotBlank() }.orEmpty()
        logger.lifecycle(
            "stigBuildTargetFromBazel: startupOptsCount={} startupOptsPreview={}",
            bazelStartupOpts.size,
            if (bazelStartupOpts.isEmpty()) "<none>" else bazelStartupOpts.joinToString(", "),
        )
        // Startup options must come before the build command and build options after it, e.g.
        // "bazel --batch_cpu_scheduling build --cxxopt=-std=gnu++17 --host_cxxopt=-std=gnu++17
        // //activities/aeb:aeb".
        val bazelCommand = buildList {
            add("bazel")
            addAll(bazelStartupOpts)
            add("build")
            addAll(bazelOpts)
            add(elementTarget)
        }

        logger.lifecycle("stigBuildTargetFromBazel: running {}", bazelCommand.joinToString(" "))
        val result = execOperations.exec { spec ->
            spec.commandLine(bazelCommand)
            spec.workingDir = workspaceDirFile
            // Keeps any JAVA_TOOL_OPTIONS in this process's environment from reaching the JVM that
            // Bazel launches.
            spec.environment.remove("JAVA_TOOL_OPTIONS")
            // The exit code is checked below so the failure message can include it.
            spec.isIgnoreExitValue = true
        }
        if (result.exitValue != 0) {
            throw GradleException("bazel build failed (exit code ${result.exitValue})")
        }

        // Reusing the build's startup options lets the info query use the same Bazel server
        // configuration as the build.
        val execroot = readExecroot(workspaceDirFile, bazelStartupOpts)
        logger.lifecycle("stigBuildTargetFromBazel: execroot={}", execroot)

        val outFile = contextFile.get().asFile
        // The output directory may not exist yet on a first run.
        outFile.parentFile.mkdirs()
        val builder = StringBuilder()
        // Keys are written in a fixed order, one per line, each ending with a newline.
        builder.append("user.repo.dir=$userRepoDirValue").append('\n')
        builder.append("user.working.dir=$userWorkingDirValue").append('\n')
        builder.append("element.dir=$elementDirValue").append('\n')
        builder.append("element.dir.normalized=$elementDirNormalized").append('\n')
        builder.append("element.abs.dir=$elementAbsDirValue").append('\n')
        builder.append("element.target=$elementTarget").append('\n')
        builder.append("bazel.execroot=$execroot").append('\n')
        outFile.writeText(builder.toString())
        logger.lifecycle("stigBuildTargetFromBazel: wrote context {}", outFile.absolutePath)

        // Nanoseconds become whole milliseconds, then seconds, e.g. 2_345_000_000 ns gives 2345 ms
        // and is logged as 2.345 s.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigBuildTargetFromBazel: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Returns null only when every value is blank.
     */
    private fun firstNonBlank(vararg values: String): String? =
        values.firstOrNull { it.isNotBlank() }

    /**
     * Example: "././a//" becomes "./a/", because each prefix and suffix is removed once.
     */
    private fun normalizeElementPath(raw: String): String =
        raw.trim().removePrefix("./").removeSuffix("/")

    /**
     * Both workspace-root labels and external-repository labels are kept as labels rather than
     * treated as paths.
     */
    private fun isBazelLabel(path: String): Boolean =
        path.startsWith("//") || path.startsWith("@")

    private fun resolveWorkspaceDir(path: String): File {
        val file = File(path)
        return if (file.isAbsolute) {
            file
        } else {
            // A relative workspace path is resolved against this project's directory, not the
            // process working directory.
            projectLayout.projectDirectory.file(path).asFile
        }
    }

    private fun readExecroot(workspaceDir: File, startupOptions: List<String>): String {
        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        val bazelInfoCommand = buildList {
            add("bazel")
            addAll(startupOptions)
            add("info")
            add("execution_root")
        }
        val result = execOperations.exec { spec ->
            spec.commandLine(bazelInfoCommand)
            spec.workingDir = workspaceDir
            spec.environment.remove("JAVA_TOOL_OPTIONS")
            // Output is captured in memory so the path can be parsed and stderr can be reported on
            // failure.
            spec.standardOutput = stdout
            spec.errorOutput = stderr
            spec.isIgnoreExitValue = true
        }
        if (result.exitValue != 0) {
            val err = stderr.toString(Charsets.UTF_8).trim()
            throw GradleException("bazel info execution_root failed: $err")
        }
        val execroot = stdout.toString(Charsets.UTF_8).trim()
        // A zero exit code with no output is still treated as a failure, because the context file
        // needs a real path.
        if (execroot.isBlank()) {
            throw GradleException("bazel info execution_root returned empty output")
        }
        return execroot
    }
}
