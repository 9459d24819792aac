package ai.melrora.stig.testing

import org.junit.jupiter.api.Assertions.assertEquals
import java.io.File
import java.util.concurrent.TimeUnit

/** A project folder made in a test, built by a real in-process Gradle build (stubs/launcher) with the plugin as built. */
class GradleBuild(val dir: File) {
    fun file(path: String, text: String): File = File(dir, path).apply { parentFile.mkdirs(); writeText(text.trimIndent() + "\n") }

    fun read(path: String): String = File(dir, path).readText()

    /** Runs `gradle <args>` in a fresh JVM, as a shell would; asserts the outcome and returns the console output. */
    fun run(vararg args: String, succeed: Boolean = true, env: Map<String, String> = emptyMap()): String {
        val target = File("target").absoluteFile
        val pluginClasspath = listOf(File(target, "classes").path) + File(target, "plugin-classpath.txt").readText().trim()
        val command = listOf(File(System.getProperty("java.home"), "bin/java").path) +
            System.getProperty("gradle.jvm.args").split(' ').filter { it.isNotBlank() } +
            listOf("-cp", System.getProperty("java.class.path"), "ai.melrora.stig.launcher.InProcessGradleKt",
                "--plugin-classpath", pluginClasspath.joinToString(File.pathSeparator), "-p", dir.path) + args
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .apply { environment()["GRADLE_USER_HOME"] = File(target, "gradle-user-home").path; environment().putAll(env) }
            .start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor(5, TimeUnit.MINUTES)) { "gradle ${args.joinToString(" ")} timed out" }
        assertEquals(if (succeed) 0 else 1, process.exitValue(), out)
        return out
    }
}
