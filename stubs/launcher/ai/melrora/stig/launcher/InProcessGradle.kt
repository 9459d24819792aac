/*
 * Stand-in for the `gradle` command line. No Gradle distribution is served here, only its runtime
 * (dev.gradleplugins:gradle-api), so this runs what `gradle --no-daemon <args>` runs after parsing its command
 * line: a real in-process Gradle build of a project folder, with the STIG plugin as built by Maven on the
 * injected plugin classpath (like TestKit's withPluginClasspath). Scripts must be Groovy DSL.
 */
package ai.melrora.stig.launcher

import org.gradle.api.artifacts.verification.DependencyVerificationMode
import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.configuration.ShowStacktrace
import org.gradle.configuration.DefaultBuildClientMetaData
import org.gradle.configuration.GradleLauncherMetaData
import org.gradle.initialization.DefaultBuildCancellationToken
import org.gradle.initialization.DefaultBuildRequestContext
import org.gradle.initialization.DefaultBuildRequestMetaData
import org.gradle.initialization.NoOpBuildEventConsumer
import org.gradle.internal.buildprocess.BuildProcessState
import org.gradle.internal.classpath.DefaultClassPath
import org.gradle.internal.instrumentation.agent.AgentInitializer
import org.gradle.internal.instrumentation.agent.AgentStatus
import org.gradle.internal.logging.LoggingManagerInternal
import org.gradle.internal.logging.services.LoggingServiceRegistry
import org.gradle.internal.nativeintegration.services.NativeServices
import org.gradle.launcher.exec.BuildExecutor
import org.gradle.launcher.exec.DefaultBuildActionParameters
import org.gradle.tooling.internal.provider.action.ExecuteBuildAction
import org.gradle.util.GradleVersion
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Properties
import java.util.zip.ZipFile

/**
 * Gradle's module registry, with no installation present, finds each runtime module by jar name
 * (gradle-<module>-<version>.jar) and each external jar by file name. The fat gradle-api jar holds every module, so a
 * folder of symlinks with those names (to the fat jar, or to a same-named jar on the classpath) satisfies it.
 */
private fun prepareModuleDir(dir: File): File {
    val fat = File(GradleVersion::class.java.protectionDomain.codeSource.location.toURI())
    val onClasspath = System.getProperty("java.class.path").split(File.pathSeparator)
        .map(::File).filter { it.isFile }.associateBy { it.name }
    // Gradle's manifests name other versions of the Kotlin jars (kotlin-stdlib-1.9.24.jar, annotations-24.0.1.jar) than
    // the classpath holds; the workers that Dokka starts in their own process need the real ones, found by artifact name.
    val versionSuffix = Regex("-[0-9][^-]*(-[A-Za-z0-9.]+)?\\.jar$")
    val byArtifact = onClasspath.values.filter { it.name.startsWith("kotlin-") || it.name.startsWith("annotations-") }
        .associateBy { it.name.replace(versionSuffix, "") }
    dir.mkdirs()
    fun link(name: String, target: File) {
        val l = File(dir, name).toPath()
        if (!Files.exists(l, LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(l, target.toPath())
    }
    ZipFile(fat).use { zip ->
        for (e in zip.entries()) {
            val n = e.name
            if ('/' in n || !n.startsWith("gradle-") || !n.endsWith("-classpath.properties")) continue
            link(n.removeSuffix("-classpath.properties") + "-${GradleVersion.current().version}.jar", fat)
            val props = Properties().apply { zip.getInputStream(e).use { load(it) } }
            props.getProperty("runtime", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { jar -> link(jar, onClasspath[jar] ?: byArtifact[jar.replace(versionSuffix, "")] ?: fat) }
        }
    }
    return dir
}

/**
 * Runs `gradle <args>` for the Gradle options a user of this project needs (`-p`, `-P`, `-D`, `-x`, `--continue`, `-i`,
 * `-q`, `-s`, `--offline`, `--rerun-tasks`, `--dependency-verification`, and the verification options that stigUpdate's
 * passes use: `--write-verification-metadata`, `--refresh-dependencies`, `--write-locks`); every other argument is a task
 * name or a task option. Returns true when the build succeeds.
 */
fun runGradle(args: List<String>, pluginClasspath: List<File>, userHome: File): Boolean {
    val start = StartParameterInternal()
    val tasks = mutableListOf<String>()
    val projectProperties = mutableMapOf<String, String>()
    val systemProperties = mutableMapOf<String, String>()
    var projectDir = File(".")
    var logLevel = LogLevel.LIFECYCLE
    val rest = args.iterator()
    fun pair(raw: String, into: MutableMap<String, String>) { into[raw.substringBefore('=')] = raw.substringAfter('=', "") }
    while (rest.hasNext()) {
        when (val arg = rest.next()) {
            "-p", "--project-dir" -> projectDir = File(rest.next())
            "-P" -> pair(rest.next(), projectProperties)
            "-D" -> pair(rest.next(), systemProperties)
            "--continue" -> start.isContinueOnFailure = true
            "-x", "--exclude-task" -> start.setExcludedTaskNames(start.excludedTaskNames + rest.next())
            "-i", "--info" -> logLevel = LogLevel.INFO
            "-q", "--quiet" -> logLevel = LogLevel.QUIET
            "-s", "--stacktrace" -> start.showStacktrace = ShowStacktrace.ALWAYS
            "--offline" -> start.isOffline = true
            "--rerun-tasks" -> start.isRerunTasks = true
            "--dependency-verification" -> start.dependencyVerificationMode = DependencyVerificationMode.valueOf(rest.next().uppercase())
            "--write-verification-metadata" -> start.setWriteDependencyVerifications(rest.next().split(','))
            "--refresh-dependencies" -> start.isRefreshDependencies = true
            "--write-locks" -> start.isWriteDependencyLocks = true
            "--no-configuration-cache", "--console=plain" -> Unit
            else -> when {
                arg.startsWith("--dependency-verification=") ->
                    start.dependencyVerificationMode = DependencyVerificationMode.valueOf(arg.substringAfter('=').uppercase())
                arg.startsWith("-P") -> pair(arg.substring(2), projectProperties)
                arg.startsWith("-D") -> pair(arg.substring(2), systemProperties)
                else -> tasks += arg
            }
        }
    }
    systemProperties.forEach { (k, v) -> System.setProperty(k, v) }
    val dir = projectDir.canonicalFile
    System.setProperty("gradle.user.home", userHome.path)
    NativeServices.initializeOnClient(userHome, NativeServices.NativeServicesMode.fromSystemProperties())
    val logging = LoggingServiceRegistry.newCommandLineProcessLogging()
    val loggingManager = logging.getFactory(LoggingManagerInternal::class.java).create() as LoggingManagerInternal
    loggingManager.setLevelInternal(logLevel)
    loggingManager.start()
    start.apply {
        currentDir = dir
        setProjectDir(dir)
        gradleUserHomeDir = userHome
        setTaskNames(tasks)
        this.projectProperties = projectProperties
        systemPropertiesArgs = systemProperties
        this.logLevel = logLevel
    }
    val modules = DefaultClassPath.of(prepareModuleDir(File(userHome, "inprocess-modules/" + GradleVersion.current().version)).listFiles()!!.sortedBy { it.name })
    // As in a distribution, Gradle's instrumentation agent runs (stubs/gradle and GradleBuild hand on the stand-in).
    val process = BuildProcessState(false, AgentStatus.allowed(), modules, logging, NativeServices.getInstance())
    try {
        // As a daemon does when it starts: Gradle's transformer goes into the agent.
        process.services.get(AgentInitializer::class.java).maybeConfigureInstrumentationAgent()
        val result = process.services.get(BuildExecutor::class.java).execute(
            ExecuteBuildAction(start),
            DefaultBuildActionParameters(System.getProperties(), System.getenv(), dir, logLevel, false, DefaultClassPath.of(pluginClasspath)),
            DefaultBuildRequestContext(
                DefaultBuildRequestMetaData(DefaultBuildClientMetaData(GradleLauncherMetaData()), System.currentTimeMillis(), false),
                DefaultBuildCancellationToken(), NoOpBuildEventConsumer()
            )
        )
        return !result.hasFailure()
    } finally {
        process.close()
        loggingManager.stop()
    }
}

/** usage: InProcessGradleKt --plugin-classpath a:b [gradle arguments...] */
fun main(args: Array<String>) {
    require(args.size >= 2 && args[0] == "--plugin-classpath") { "usage: --plugin-classpath <path> [gradle arguments...]" }
    val pluginClasspath = args[1].split(File.pathSeparator).filter { it.isNotEmpty() }.map { File(it).absoluteFile }
    val userHome = File(System.getenv("GRADLE_USER_HOME") ?: (System.getProperty("user.home") + "/.gradle")).absoluteFile
    System.exit(if (runGradle(args.drop(2), pluginClasspath, userHome)) 0 else 1)
}
