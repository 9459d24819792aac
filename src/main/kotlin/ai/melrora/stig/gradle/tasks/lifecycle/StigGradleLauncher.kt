/*
 * Runs the project's Gradle wrapper in-process and returns 0 on success or 1 on any exception. It
 * loads the wrapper jar in its own class loader and calls its main method reflectively. On
 * failure, isDownloadFailure decides whether to print setup-script hints before the stack trace.
 * The wrapper parameter lets callers replace the reflective invocation.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import java.io.IOException
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Path

object StigGradleLauncher {
    fun run(
        root: Path, arguments: List<String>,
        errorOutput: PrintStream = System.err,
        wrapper: (Path, List<String>) -> Unit = ::invokeWrapper
    ): Int = try {
        wrapper(root, arguments); 0
    } catch (failure: Exception) {
        if (isDownloadFailure(failure)) {
            // Each single quote becomes '\'' so the directory can be pasted inside a single-quoted
            // shell argument: /tmp/a'b becomes /tmp/a'\''b.
            val userHome = StigProxyConfiguration.userProperties(arguments).parent.toString().replace("'", "'\\''")
            errorOutput.println("The Gradle wrapper could not download its distribution. Java's connection or proxy settings may be missing or unavailable.")
            errorOutput.println("To configure Java using stig.proxy.* from gradle.properties, run from the project root:")
            errorOutput.println("  ./scripts/setup.sh --with-proxy-config --yes -g '$userHome'")
            errorOutput.println("To diagnose the connection without changing settings:")
            errorOutput.println("  ./scripts/setup.sh --with-proxy-config --check -g '$userHome'")
            errorOutput.println("Then retry the original Gradle command.")
        }
        // The stack trace is printed for every failure, after any hints.
        failure.printStackTrace(errorOutput); 1
    }

    fun isDownloadFailure(failure: Throwable): Boolean {
        val causes = generateSequence(failure) { it.cause }.toList()
        // The IOException and the wrapper's download frame may belong to different throwables in
        // the cause chain.
        return causes.any { it is IOException } && causes.any { cause ->
            cause.stackTrace.any { it.className == "org.gradle.wrapper.Download" }
        }
    }

    private fun invokeWrapper(root: Path, arguments: List<String>) {
        val context = Thread.currentThread().contextClassLoader
        // With the platform loader as parent, wrapper classes resolve from the jar rather than
        // from the caller's classpath, and the loader is closed afterwards.
        URLClassLoader(arrayOf(root.resolve("gradle/wrapper/gradle-wrapper.jar").toUri().toURL()), ClassLoader.getPlatformClassLoader()).use { loader ->
            try {
                val entrypoint = loader.loadClass("org.gradle.wrapper.GradleWrapperMain").getMethod("main", Array<String>::class.java)
                entrypoint.invoke(null, arguments.toTypedArray())
            } catch (failure: InvocationTargetException) {
                // Unwrapping gives run the wrapper's own exception, so isDownloadFailure inspects
                // the real cause chain.
                throw failure.targetException
            } finally {
                // The caller's context class loader is restored even if the wrapper replaced it or
                // threw.
                Thread.currentThread().contextClassLoader = context
            }
        }
    }
}
