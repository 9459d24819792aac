/*
 * Checks the stigInstallDeps and stigSetupAnalyzer tasks by creating a 'plant' build whose plugin
 * resolves the analyzer sources from a local Maven repository under target/.
 * STIG_CODE_ANALYZER_CACHE_DIR points the analyzer cache into the temporary folder for every run.
 * The subproject 'pump' registers showAnalyzer, which takes the prepared analyzer executable and
 * runtime-library list as inputs and prints both paths for the test to parse and run. The other
 * tests replace the analyzer's origin, either with an included local build selected by
 * stigSource=local or with a jar of scripts placed on stigNativeAnalyzerSources, and check the
 * errors when setup fails or versions disagree.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.gradle.plugin.getStigVersion
import ai.melrora.stig.testing.GradleBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * stigInstallDeps and stigSetupAnalyzer, as the plugin registers them, run
 * by real Gradle builds against the stand-in native analyzer sources (`stubs/stig-code-analyzer`, as Maven packs it).
 */
class StigAnalyzerSetupTasksTest {
    /**
     * JUnit gives each test its own empty folder.
     */
    @TempDir
    lateinit var dir: File

    /**
     * This is a getter because dir is injected after construction.
     */
    private val cache get() = File(dir, "cache")
    /**
     * Every run receives this environment, so installs and builds land under the test's cache
     * instead of the default location.
     */
    private val env get() = mapOf("STIG_CODE_ANALYZER_CACHE_DIR" to cache.path)
    /**
     * This is the plugin's version, which the analyzer must report and which names its cache
     * folder.
     */
    private val version = getStigVersion()

    /** A root project applying the plugin, and an element `pump` using the analyzer. */
    private fun project(extra: String = "") = GradleBuild(File(dir, "plant")).apply {
        // The path is relative to the test JVM's working directory and is made absolute, so the
        // build running in dir/plant still finds the repository.
        val repository = File("target/stig-code-analyzer-repo").absoluteFile.toURI()
        file("settings.gradle", "rootProject.name = 'plant'\ninclude ':pump'")
        file("build.gradle", """
            plugins { id 'ai.melrora.stig' }
            repositories { maven { url = uri('$repository') } }
        """ + extra)
        // preparedAnalyzerInputs is called from pump's Groovy script. showAnalyzer declares the
        // executable and the library list as file inputs and prints both paths on one line.
        file("pump/build.gradle", """
            def prepared = ai.melrora.stig.gradle.plugin.StigAnalyzerArtifactsKt.preparedAnalyzerInputs(project)
            tasks.register('showAnalyzer') {
                inputs.file(prepared.executable)
                inputs.file(prepared.runtimeLibraries)
                doLast { println "analyzer=" + prepared.executable.get().asFile + " libraries=" + prepared.runtimeLibraries.get().asFile }
            }
        """)
    }

    @Test
    fun `stigInstallDeps syncs the native sources into the analyzer cache and runs their setup`() {
        // The installer logs a key=value line for each action, and the assertion matches the
        // success line.
        val out = project().run("stigInstallDeps", env = env)
        assertTrue("action=install-deps result=success" in out, out)
        assertTrue("==> Toolchain complete" in File(cache, "setup.log").readText())
        // native-source-files.txt lists the synced sources one relative path per line.
        assertTrue("scripts/build-analyzer.sh" in File(cache, "native-source-files.txt").readLines())
    }

    @Test
    fun `stigSetupAnalyzer builds the analyzer once and publishes it with its runtime libraries`() {
        val build = project()
        val out = build.run(":pump:showAnalyzer", env = env)
        // Both paths are captured as runs of non-space characters, so the pattern relies on the
        // paths containing no spaces.
        val (binary, libraries) = Regex("analyzer=(\\S+) libraries=(\\S+)").find(out)!!.destructured
        // The analyzer is built below cache/analyzer/<version>/, so a different plugin version
        // would use a different folder.
        assertTrue(binary.startsWith(File(cache, "analyzer/$version/").path), out)
        // The built binary is run directly, and its first two output lines name its own version
        // and its PhASAR version.
        val identity = ProcessBuilder(binary, "--version").start().inputStream.bufferedReader().readLines()
        assertEquals(listOf("stig-code-analyzer $version", "phasar v2403"), identity.take(2))
        // libraries names a text file with one library path per line.
        assertTrue(File(libraries).readLines().any { it.endsWith("/libLLVM.so.19.1") }, File(libraries).readText())

        // The cached build is current: the task checks and verifies it instead of building again.
        val again = build.run("stigSetupAnalyzer", "--rerun-tasks", env = env)
        assertFalse("stage=build-start" in again, again)
        // The verification log sits three folders above the binary.
        assertTrue("is intact" in File(binary).parentFile.parentFile.parentFile.resolve("verify-installation.log").readText())
    }

    @Test
    fun `a local STIG source build provides the analyzer, which must report the PhASAR version its sources pin`() {
        // This included build pins PhASAR v1 in pins.env. Its stigBuildLocalAnalyzer writes a
        // shell script that prints the plugin version, because $version is expanded by Kotlin
        // here, along with 'phasar v1'.
        val local = GradleBuild(File(dir, "stig")).apply {
            file("settings.gradle", "rootProject.name = 'stig'\ninclude 'stig-code-analyzer'")
            file("stig-code-analyzer/scripts/pins.env", "LLVM_MAJOR=\"14\"\nPHASAR_VERSION=\"v1\"")
            file("stig-code-analyzer/build.gradle", """
                tasks.register('stigBuildLocalAnalyzer') {
                    doLast {
                        def binary = new File(System.getenv('STIG_CODE_ANALYZER_CACHE_DIR'), 'local/build/cmake/stig-code-analyzer')
                        binary.parentFile.mkdirs()
                        binary.text = "#!/bin/sh\necho 'stig-code-analyzer $version'\necho 'phasar v1'\n"
                        binary.setExecutable(true)
                    }
                }
            """)
        }
        val build = project().apply {
            // Including the local build and setting stigSource=local selects it as the analyzer's
            // origin.
            file("settings.gradle", "rootProject.name = 'plant'\ninclude ':pump'\nincludeBuild '../stig'")
            file("gradle.properties", "stigSource=local")
        }
        build.run("stigSetupAnalyzer", env = env)
        // Nothing is built under cache/analyzer, because the local build writes to cache/local
        // instead.
        assertFalse(File(cache, "analyzer").exists())

        // The pin changes to v2 while the built script still reports v1, which produces the
        // mismatch error.
        local.file("stig-code-analyzer/scripts/pins.env", "LLVM_MAJOR=\"14\"\nPHASAR_VERSION=\"v2\"")
        val out = build.run("stigSetupAnalyzer", env = env, succeed = false)
        assertTrue("was built against PhASAR 'v1', but 'v2' is pinned" in out, out)
    }

    @Test
    fun `a failing setup and an analyzer of another version stop the jobs`() {
        // The jar stores its scripts under META-INF/cpp/, the layout in which the plugin reads
        // native sources.
        val sources = File(dir, "broken.jar")
        ZipOutputStream(sources.outputStream()).use { jar ->
            mapOf(
                "scripts/pins.env" to "LLVM_MAJOR=\"14\"\nPHASAR_VERSION=\"v1\"\n",
                "scripts/setup.sh" to "echo '==> Checking'\necho 'no package manager here'\nexit 3\n",
                "scripts/build-analyzer.sh" to """
                    while [ "${'$'}1" != --install-dir ]; do shift; done
                    mkdir -p "${'$'}2/build/cmake"
                    printf '#!/bin/sh\necho stig-code-analyzer 9.9.9\necho phasar v1\n' > "${'$'}2/build/cmake/stig-code-analyzer"
                    chmod +x "${'$'}2/build/cmake/stig-code-analyzer"
                """.trimIndent(),
            ).forEach { (name, text) ->
                jar.putNextEntry(ZipEntry("META-INF/cpp/$name"))
                jar.write(text.toByteArray())
            }
        }
        // The jar is declared on stigNativeAnalyzerSources, so both tasks take these scripts in
        // place of the repository's.
        val build = project("""
            ai.melrora.stig.gradle.plugin.NativeAnalyzerSourcesKt.nativeAnalyzerSourceArtifact(project)
            dependencies { stigNativeAnalyzerSources files('${sources.toURI().path}') }
        """)
        val setup = build.run("stigInstallDeps", env = env, succeed = false)
        // The failure names the script and its exit code, and it carries the script's output.
        assertTrue("scripts/setup.sh failed (exit 3)" in setup, setup)
        assertTrue("no package manager here" in setup, setup)

        val analyzer = build.run("stigSetupAnalyzer", env = env, succeed = false)
        assertTrue("reports version '9.9.9', expected '$version'" in analyzer, analyzer)
        // A version mismatch leaves no build-marker.txt anywhere under the cache.
        assertTrue(File(cache, "analyzer").walk().none { it.name == "build-marker.txt" })
    }
}
