/*
 * Stand-in for a Gradle distribution (gradle-<version>-bin.zip, which the wrapper downloads and starts) and its
 * sources archive (gradle-<version>-src.zip): neither is served here. The distribution's lib/gradle-launcher-<version>.jar
 * holds a GradleMain, compiled here, that runs the in-process Gradle build of stubs/launcher with the plugin as Maven
 * built it. When it starts it links the Gradle runtime and its Groovy jars into lib, where a distribution holds them
 * (beside lib/plugins), so that the build takes the distribution for its Gradle home.
 */
package ai.melrora.stig.gradleservices

import java.io.File
import java.util.Properties
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import org.gradle.util.GradleVersion

object GradleDistribution {
    val version: String = GradleVersion.current().version

    private const val MAIN = """package org.gradle.launcher;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** The stand-in distribution's launcher: runs stubs/launcher's in-process Gradle build, as lib/launcher.properties names it. */
public class GradleMain {
    public static void main(String[] args) throws Exception {
        Path lib = Path.of(GradleMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Properties launcher = new Properties();
        try (InputStream in = Files.newInputStream(lib.resolve("launcher.properties"))) { launcher.load(in); }
        List<URL> classpath = new ArrayList<>();
        for (String entry : launcher.getProperty("classpath").split(File.pathSeparator)) {
            Path jar = Path.of(entry);
            String name = jar.getFileName().toString();
            if (name.startsWith("gradle-api-") || name.matches("groovy(-[a-z0-9-]+)?-[0-9.]+\\.jar")) {
                Path linked = lib.resolve(name);
                if (!Files.exists(linked)) Files.createSymbolicLink(linked, jar);
                jar = linked;
            }
            classpath.add(jar.toUri().toURL());
        }
        ClassLoader loader = new URLClassLoader(classpath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        List<String> arguments = new ArrayList<>(List.of("--plugin-classpath", launcher.getProperty("plugin")));
        arguments.addAll(Arrays.asList(args));
        loader.loadClass("ai.melrora.stig.launcher.InProcessGradleKt").getMethod("main", String[].class)
            .invoke(null, (Object) arguments.toArray(new String[0]));
    }
}
"""

    /**
     * Writes `distributions/gradle-<version>-bin.zip` and `-src.zip` into [services] (a [GradleServices] folder) and
     * returns the distribution unpacked in [work], as the wrapper would unpack it.
     */
    fun publish(services: File, work: File): File {
        val home = work.resolve("gradle-$version")
        val lib = home.resolve("lib").apply { resolve("plugins").mkdirs() }
        val source = work.resolve("launcher-src/org/gradle/launcher/GradleMain.java").apply { parentFile.mkdirs(); writeText(MAIN) }
        val classes = work.resolve("launcher-classes")
        check(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path, source.path) == 0)
        JarOutputStream(lib.resolve("gradle-launcher-$version.jar").outputStream()).use { jar ->
            jar.putNextEntry(JarEntry("org/gradle/launcher/GradleMain.class"))
            classes.resolve("org/gradle/launcher/GradleMain.class").inputStream().use { it.copyTo(jar) }
        }
        val target = File("target").absoluteFile
        Properties().apply {
            setProperty("classpath", System.getProperty("java.class.path"))
            setProperty("plugin", (listOf(target.resolve("classes").path) + target.resolve("plugin-classpath.txt").readText().trim()).joinToString(File.pathSeparator))
            lib.resolve("launcher.properties").writer().use { store(it, "stand-in Gradle distribution") }
        }
        val distributions = services.resolve("distributions").apply { mkdirs() }
        zip(distributions.resolve("gradle-$version-bin.zip"), home.walkTopDown().associateBy { "gradle-$version/${it.relativeTo(home).invariantSeparatorsPath}" })
        val readme = work.resolve("README").apply { writeText("Stand-in for the sources of Gradle $version.\n") }
        zip(distributions.resolve("gradle-$version-src.zip"), mapOf("gradle-$version/README" to readme))
        return home
    }

    /** Folders get entries of their own: the wrapper unpacks only the folders a zip names. */
    private fun zip(output: File, entries: Map<String, File>) = ZipOutputStream(output.outputStream()).use { zip ->
        entries.forEach { (name, file) ->
            zip.putNextEntry(ZipEntry(if (file.isDirectory) "${name.trimEnd('/')}/" else name))
            if (file.isFile) file.inputStream().use { it.copyTo(zip) }
        }
    }
}
