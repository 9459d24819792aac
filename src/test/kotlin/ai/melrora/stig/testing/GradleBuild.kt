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
        val process = start(*args, env = env)
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor(5, TimeUnit.MINUTES)) { "gradle ${args.joinToString(" ")} timed out" }
        assertEquals(if (succeed) 0 else 1, process.exitValue(), out)
        return out
    }

    /** Starts `gradle <args>` in a fresh JVM, its output on the process's input stream; `JAVA_HOME` in [env] picks the JDK. */
    fun start(vararg args: String, env: Map<String, String> = emptyMap()): Process {
        val target = File("target").absoluteFile
        val pluginLibraries = File(target, "plugin-classpath.txt").readText().trim()
        val pluginClasspath = listOf(File(target, "classes").path) + pluginLibraries
        // As stubs/gradle: the plugin's libraries (the Kotlin standard library aside) only on the injected classpath,
        // Gradle's normal class loaders (target/gradle-unmarked first) and its instrumentation agent.
        val shared = Regex("/(kotlin-stdlib|kotlin-reflect|annotations)/")
        val pluginOnly = pluginLibraries.split(File.pathSeparator).filterNot { shared.containsMatchIn(it) }.toSet()
        val launcherClasspath = listOf(File(target, "gradle-unmarked").path) +
            System.getProperty("java.class.path").split(File.pathSeparator).filterNot { it in pluginOnly || it == File(target, "classes").path }
        val agent = target.listFiles { f -> f.name.endsWith("-gradle-instrumentation-agent.jar") }!!.single()
        val command = listOf(File(env["JAVA_HOME"] ?: System.getProperty("java.home"), "bin/java").path) +
            System.getProperty("gradle.jvm.args").split(' ').filter { it.isNotBlank() } + "-javaagent:$agent" +
            listOf("-cp", launcherClasspath.joinToString(File.pathSeparator), "ai.melrora.stig.launcher.InProcessGradleKt",
                "--plugin-classpath", pluginClasspath.joinToString(File.pathSeparator), "-p", dir.path) + args
        return ProcessBuilder(command).redirectErrorStream(true)
            .apply { environment()["GRADLE_USER_HOME"] = File(target, "gradle-user-home").path; environment().putAll(env) }
            .start()
    }
}
