package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradleservices.GradleDistribution
import ai.melrora.stig.gradleservices.GradleServices
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * What stigUpdate's dependency passes reach, on this machine: the stand-in Gradle distribution and its sources served as
 * services.gradle.org, the distribution unpacked as Gradle's home, and the sources of its Groovy jars in a Maven folder
 * ([groovySources], the consumer's repository). Gradle runs from the distribution, as the wrapper starts it.
 */
class LocalGradle(dir: File) : AutoCloseable {
    private val services = GradleServices(dir.resolve("services"), dir.resolve("tls"))
    private val home = GradleDistribution.publish(dir.resolve("services"), dir.resolve("distribution"))
    val userHome = dir.resolve("user-home")
    val groovySources = dir.resolve("maven").apply {
        val modules = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).name }
            .mapNotNull { Regex("(groovy(-[a-z0-9-]+)?)-([0-9.]+)\\.jar").matchEntire(it)?.groupValues }
        for ((_, module, _, version) in modules) {
            val folder = resolve("org/codehaus/groovy/$module/$version").apply { mkdirs() }
            folder.resolve("$module-$version.pom").writeText(
                "<project><modelVersion>4.0.0</modelVersion><groupId>org.codehaus.groovy</groupId>" +
                    "<artifactId>$module</artifactId><version>$version</version></project>\n",
            )
            ZipOutputStream(folder.resolve("$module-$version-sources.jar").outputStream()).use {
                it.putNextEntry(ZipEntry("README"))
                it.write("Stand-in sources of $module $version.\n".toByteArray())
            }
        }
    }

    /** The JVM options of a JVM that runs Gradle here and reaches the stand-in services. */
    val jvmArguments: List<String> =
        System.getProperty("gradle.jvm.args").split(' ').filter { it.isNotBlank() } + services.jvmArguments + "-Xmx1g"

    val distributionSha256: String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(dir.resolve("services/distributions/gradle-${GradleDistribution.version}-bin.zip").readBytes())
            .joinToString("") { "%02x".format(it) }

    /** Runs `gradle <args>` from the distribution in [project] and returns its exit status and output. */
    fun gradle(project: File, vararg args: String): Pair<Int, String> = run(
        project,
        listOf(File(System.getProperty("java.home"), "bin/java").path) + jvmArguments +
            listOf("-cp", home.resolve("lib/gradle-launcher-${GradleDistribution.version}.jar").path, "org.gradle.launcher.GradleMain") + args,
    )

    /** Runs [command] in [directory] with the Gradle user home and JVM options of this machine. */
    fun run(directory: File, command: List<String>): Pair<Int, String> {
        val process = ProcessBuilder(command).directory(directory).redirectErrorStream(true).apply {
            environment()["GRADLE_USER_HOME"] = userHome.path
            environment()["JAVA_OPTS"] = jvmArguments.joinToString(" ")
        }.start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor(10, TimeUnit.MINUTES)) { "${command.joinToString(" ")} timed out" }
        return process.exitValue() to out
    }

    override fun close() = services.close()
}
