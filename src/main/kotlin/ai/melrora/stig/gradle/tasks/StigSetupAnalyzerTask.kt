package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerInstaller
import ai.melrora.stig.gradle.analyzer.nativeRuntimeLibraries
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.analyzerInstallerEventSink
import ai.melrora.stig.gradle.support.stigReporter
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * `stigSetupAnalyzer`: provides the `stig-code-analyzer` binary for [stigVersion] at [analyzerBinary] and lists the
 * shared libraries it loads in [runtimeLibrariesManifestFile]; both are published to the analysis tasks.
 *
 * With a [nativeSourceArtifact], the analyzer is built from it in the analyzer cache (`scripts/build-analyzer.sh`)
 * unless the cached build is current; the deps come from `stigInstallDeps`. Without one, an included analyzer build
 * has built [analyzerBinary], which must then report [expectedAnalyzerPhasarVersion].
 */
@DisableCachingByDefault(because = "Builds the analyzer into the per-user analyzer cache outside the Gradle build.")
abstract class StigSetupAnalyzerTask : DefaultTask() {
    /** The `ai.melrora:stig-code-analyzer` artifact; empty when an included analyzer build provides the binary. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val nativeSourceArtifact: ConfigurableFileCollection

    @get:Input
    abstract val stigVersion: Property<String>

    @get:Input
    @get:Optional
    abstract val expectedAnalyzerPhasarVersion: Property<String>

    @get:OutputFile
    abstract val analyzerBinary: RegularFileProperty

    /** One absolute library path a line (`runtimeLibrariesFromManifest`). */
    @get:OutputFile
    abstract val runtimeLibrariesManifestFile: RegularFileProperty

    init {
        runtimeLibrariesManifestFile.convention(
            project.layout.buildDirectory.file("stig/$name/runtime-libraries.txt"),
        )
    }

    @TaskAction
    fun setupAnalyzer() {
        val reporter = stigReporter
        val version = stigVersion.get()
        val expected = analyzerBinary.get().asFile.toPath().toAbsolutePath()
        val binary = if (nativeSourceArtifact.isEmpty) {
            StigCodeAnalyzerInstaller.resolveCompositeBuiltAnalyzer(
                version,
                expectedAnalyzerPhasarVersion.get(),
                expected,
            )
        } else {
            reporter.inputPaths(mapOf("nativeSourceArtifact" to nativeSourceArtifact.singleFile))
            StigCodeAnalyzerInstaller.installAndResolve(
                version,
                reporter.analyzerInstallerEventSink(),
                nativeSourceArtifact.singleFile.toPath(),
            ).toAbsolutePath()
        }
        // The consumers read analyzerBinary, so the installation must be the file it names.
        check(binary == expected) { "The analyzer was installed at $binary, but analyzerBinary is $expected." }
        val libraries = nativeRuntimeLibraries(binary.toFile())
        runtimeLibrariesManifestFile.get().asFile.apply {
            parentFile.mkdirs()
            writeText(libraries.joinToString(separator = "") { "${it.absolutePath}\n" })
        }
        reporter.outputPaths(
            mapOf("analyzerBinary" to binary.toFile(), "runtimeLibraries" to runtimeLibrariesManifestFile.get().asFile),
        )
        reporter.lifecycle(
            StigLogEvent.SUMMARY,
            "analyzer" to binary.toString(),
            "version" to version,
            "runtimeLibraries" to libraries.size,
        )
    }
}
