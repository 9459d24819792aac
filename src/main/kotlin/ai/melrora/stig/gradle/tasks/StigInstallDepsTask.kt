package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerInstaller
import ai.melrora.stig.gradle.support.analyzerInstallerEventSink
import ai.melrora.stig.gradle.support.stigReporter
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * `stigInstallDeps`: syncs the native analyzer sources of [nativeSourceArtifact] into the analyzer cache and runs
 * their `scripts/setup.sh`, which installs the missing OS toolchain (LLVM, Z3, clang, CMake; sudo when not root). It
 * declares no outputs, so it runs every time it is asked for.
 */
@DisableCachingByDefault(because = "Installs machine-wide packages outside the Gradle build.")
abstract class StigInstallDepsTask : DefaultTask() {
    /** The `ai.melrora:stig-code-analyzer` artifact (native sources under `META-INF/cpp`). */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val nativeSourceArtifact: RegularFileProperty

    @TaskAction
    fun installDeps() {
        val reporter = stigReporter
        val artifact = nativeSourceArtifact.get().asFile
        reporter.inputPaths(mapOf("nativeSourceArtifact" to artifact))
        StigCodeAnalyzerInstaller.installDeps(reporter.analyzerInstallerEventSink(), artifact.toPath())
    }
}
