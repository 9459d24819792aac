/*
 * Runs a consumer project's STIG update from the command line. `main` either installs the
 * launcher, re-enters as the child Gradle launcher, or parses options, applies proxy settings and
 * calls `run`. `run` checks the stigSource/mode pairing and takes a file lock plus a lease.
 * `runWithLease` then follows the local, none or release path. Each path that reaches `refresh`
 * writes verification metadata and locks in a write pass, asks approval for new checksums, then
 * runs a strict verify pass, restoring the previous policy on failure or JVM shutdown.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.verification.StigChecksumUpdate
import ai.melrora.stig.gradle.verification.StigUpdateLease
import ai.melrora.stig.gradle.verification.StigUpdateRuntime
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.net.UnknownHostException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.lang.management.ManagementFactory
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.system.exitProcess

/**
 * Entry point for `./gradlew stigUpdate`.
 *
 * Release modes align the consumer's Gradle runtime with the selected release. The `devel` mode
 * aligns with the configured local STIG and PhASAR checkouts. Every mode then repairs the dependency
 * locks and SHA-256 checksums and verifies the IDEA sources through a separate Gradle pass.
 */
object StigConsumerUpdate {
    /**
     * Holds the child Gradle process currently being awaited, or null. It is atomic because
     * `invokeGradle` and the shutdown hook registered in `refresh` both read and clear it from
     * different threads.
     */
    private val activeGradle = AtomicReference<Process>()

    /**
     * Any Exception ends in exit status 1, and a nonzero status from the child launcher is passed
     * through; normal returns let the JVM exit with 0.
     */
    @JvmStatic fun main(arguments: Array<String>) {
        try {
            require(arguments.isNotEmpty()) { "Expected the consumer directory." }
            // toRealPath fails if the directory does not exist and resolves symlinks, so the lock
            // and lease below always sit under one canonical root.
            val root = Path.of(arguments.first()).toRealPath()
            val rest = arguments.drop(1)
            // Only this exact single flag matches; any extra argument sends the call on to option
            // parsing instead.
            if (rest == listOf("--install-launcher")) {
                // The code source location is the jar this class runs from; its full bytes are
                // what `installUpdater` receives.
                val jar = Path.of(StigConsumerUpdate::class.java.protectionDomain.codeSource.location.toURI())
                val checksum = Files.readAllBytes(jar)
                StigUpdateRuntime.installUpdater(root, checksum)
                println("Installed ./gradlew stigUpdate in $root.")
                return
            }
            // A second argument of --gradle marks the child JVM started by `invokeGradle` (jar,
            // root, --gradle, Gradle args), so everything after it goes to `StigGradleLauncher`.
            if (arguments.getOrNull(1) == "--gradle") {
                val status = StigGradleLauncher.run(root, arguments.drop(2))
                if (status != 0) exitProcess(status)
                return
            }
            val options = StigConsumerUpdateOptions.parse(rest)
            if (options.help) {
                println("Usage: ./gradlew stigUpdate [major|minor|patch|devel|none] [--yes|-y] [Gradle options]")
                println("Release modes select STIG; devel aligns the configured local checkout; none repairs the current dependencies.")
                println("Every mode aligns Gradle and checks dependency locks, SHA-256 pins and IDEA sources.")
                return
            }
            // Proxies are applied before `run`, so release listing and verification downloads made
            // in this JVM already use them.
            configureNetwork(root, options.gradleArguments)
            run(
                root = root,
                options = options,
                gradle = ::invokeGradle,
                approve = ::confirm)
        } catch (failure: Exception) {
            System.err.println("stigUpdate failed: ${failure.message}")
            // Walks the whole cause chain, so a wrapper exception whose cause is an
            // UnknownHostException still prints the resolution hint.
            val unresolved = generateSequence<Throwable>(failure, Throwable::cause)
                .filterIsInstance<UnknownHostException>().firstOrNull()
            if (unresolved != null) {
                System.err.println(
                    "Java cannot resolve ${unresolved.message}. Run ./scripts/setup.sh --with-proxy-config to check and restore Java's proxy settings.")
            }
            exitProcess(1)
        }
    }

    /** Runs the whole update; Gradle, approval, release listing and release preparation can be supplied by the caller. */
    internal fun run(
        root: Path, options: StigConsumerUpdateOptions, gradle: (Path, List<String>) -> Unit,
        approve: (String) -> Boolean,
        releases: () -> List<String> = {
            StigReleaseCatalog.read(System.getProperty("ai.melrora.stig.update.releaseMetadataUrl", StigReleaseCatalog.METADATA_URL), options.offline)
        },
        prepareRelease: ((String) -> String)? = null) {
        // A missing property counts as published; any value other than published or local is
        // rejected below.
        val source = properties(root).getProperty("stigSource", "published").trim()
        require(source in setOf("published", "local")) { "Invalid stigSource='$source'. Expected published or local." }
        // devel needs local and release modes need published; none and a missing mode pass with
        // either source.
        require(options.mode != "devel" || source == "local") {
            "devel requires stigSource=local in gradle.properties and the STIG/PhASAR working trees."
        }
        require(source != "local" || options.mode !in setOf("major", "minor", "patch")) {
            "Release modes require stigSource=published. Use devel for the configured local STIG checkout."
        }
        val updateDir = root.resolve(".gradle/stig")
        Files.createDirectories(updateDir)
        val launcherLock = updateDir.resolve("update-launcher.lock")
        // tryLock returns null instead of blocking, so a second concurrent update on the same root
        // fails at once; both use blocks release the lock and channel even when the update throws.
        FileChannel.open(launcherLock, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            val nativeLock = channel.tryLock() ?: error("Another stigUpdate is running in $root.")
            nativeLock.use {
                // The lease token is copied into the options as workerToken so `dependencyPass`
                // can pass it to each Gradle child.
                StigUpdateLease.withLease(root) { lease ->
                    runWithLease(root, options.copy(workerToken = lease), gradle, approve, releases, prepareRelease, source)
                }
            }
        }
    }

    private fun runWithLease(
        root: Path,
        options: StigConsumerUpdateOptions,
        gradle: (Path, List<String>) -> Unit,
        approve: (String) -> Boolean,
        releases: () -> List<String>,
        prepareRelease: ((String) -> String)?,
        source: String) {
        val workflow = StigUpdateWorkflow(root)
        // The local checkouts are expected as siblings, root/../stig and its neighbour phasar. The
        // Gradle runtime read from the local STIG is installed before `refresh`, so the passes run
        // with that runtime.
        if (source == "local") {
            workflow.checkDependencyMaintenance()
            val local = root.resolve("../stig").toRealPath()
            require(local.resolve("settings.gradle.kts").isRegularFile()
                && local.resolve("stig-gradle-plugin").isDirectory()) { "Missing local STIG checkout: $local" }
            val phasar = local.parent.resolve("phasar")
            require(phasar.resolve("CMakeLists.txt").isRegularFile()
                && phasar.resolve("lib/PhasarLLVM").isDirectory()) { "Local STIG requires the PhASAR checkout at $phasar." }
            StigUpdateRuntime.install(root, StigUpdateRuntime.read(local))
            println("Aligned Gradle and daemon JVM with local STIG: $local")
            refresh(root, options, locks = true, gradle, approve)
            println("STIG local update complete: Gradle, dependency locks, checksums and IDEA sources verified.")
            return
        }
        // Binds prepareRelease, root and options so the workflow can prepare a release from its
        // version string alone.
        val prepare = { version: String -> prepareSelected(prepareRelease, root, options, version) }
        if (options.mode == "none") {
            workflow.checkDependencyMaintenance()
            // none re-authenticates the currently pinned version before refreshing, so the
            // existing pin is verified again.
            prepare(version(root))
            refresh(root, options, locks = true, gradle, approve)
            println("STIG ${version(root)} retained; Gradle, dependency locks, checksums and IDEA sources verified.")
            return
        }
        // The mode maps to the enum name by uppercasing, e.g. "minor" becomes MINOR; a null mode
        // gives a null level, which leaves the choice to the selector below.
        val level = options.mode?.uppercase()?.let(StigUpdateLevel::valueOf)
        val pending = workflow.readState()
        // A pending, unfinished update with a recorded policy digest must resume consistently. The
        // requested level may not come before the pending level in StigUpdateLevel order. The
        // pinned version must be the start or the target. The policy must be unchanged.
        if (pending != null && pending.phase != StigUpdatePhase.COMPLETE && pending.verificationDigest != null) {
            require(level == null || pending.level <= level) {
                "Resume the pending ${pending.level.name.lowercase()} update with its original command."
            }
            require(version(root) in setOf(pending.fromVersion, pending.targetVersion)) {
                "Restore the saved STIG version pin before resuming."
            }
            require(StigUpdateVerification.policyDigest(root) == pending.verificationDigest) {
                "Dependency verification policy changed during this update; restore the accepted policy before resuming."
            }
            // installPolicy = false keeps the policy whose digest was just compared instead of
            // reinstalling it.
            prepareSelected(prepareRelease, root, options, pending.targetVersion, installPolicy = false)
        }
        // AwaitingReload and AwaitingVerification loop for another round, while every other result
        // returns, so three non-final rounds end in the error below.
        repeat(3) {
            // When included is true, the workflow gets a full refresh with lock writing; otherwise
            // it only gets the strict, read-only verify pass.
            val result = workflow.run(
                runningVersion = version(root), source = source, releases = releases, prepareVerification = prepare,
                verifyDependencies = { included ->
                    if (included) refresh(root, options, locks = true, gradle, approve)
                    else dependencyPass(root, options, write = false, locks = false, gradle)
                },
                loadedVerificationDigest = StigUpdateVerification.policyDigest(root),
                currentVerificationDigest = { StigUpdateVerification.policyDigest(root) },
                requestedLevel = level
            ) { choices ->
                println("Available STIG releases: ${choices.joinToString()}")
                println("Select patch, minor or major (Enter cancels):")
                // Enter gives an empty answer and end of input gives null; neither matches a level
                // name, so the selector returns null.
                val answer = readlnOrNull()?.trim()?.lowercase()
                // Matching is on the lowercase level name, e.g. "patch" picks the PATCH choice; if
                // two choices share a level, singleOrNull also returns null.
                choices.singleOrNull { it.level.name.lowercase() == answer }
            }
            when (result) {
                StigUpdateResult.Cancelled -> { println("No STIG update selected."); return }
                is StigUpdateResult.UpToDate -> {
                    prepare(result.version)
                    refresh(root, options, locks = true, gradle, approve)
                    println("STIG ${result.version} is up to date; Gradle, dependencies and IDEA sources verified."); return
                }
                is StigUpdateResult.AwaitingReload ->
                    println("Selected STIG ${result.state.targetVersion}; starting its pinned Gradle.")
                is StigUpdateResult.AwaitingVerification ->
                    println("Verifying the saved dependency locks...")
                is StigUpdateResult.Complete -> {
                    println("STIG ${result.state.fromVersion} -> ${result.state.targetVersion} complete; Gradle, dependencies and IDEA sources verified."); return
                }
                // Local sources return before this loop, so a LocalSource result here is treated
                // as an error.
                StigUpdateResult.LocalSource -> error("Unexpected local release update.")
            }
        }
        error("STIG update did not complete; rerun the same command to resume its saved progress.")
    }

    private fun refresh(
        root: Path, options: StigConsumerUpdateOptions, locks: Boolean, gradle: (Path, List<String>) -> Unit,
        approve: (String) -> Boolean) {
        // restore first discards anything left by an interrupted earlier run, then prepare sets up
        // the new checksum update.
        StigChecksumUpdate.restore(root)
        StigChecksumUpdate.prepare(root)
        var candidate: ByteArray? = null
        var completed = false
        // While the hook is registered, a JVM shutdown such as Ctrl-C stops the child Gradle and
        // puts the previous policy back.
        val interruptCleanup = Thread {
            stopActiveGradle()
            StigChecksumUpdate.restore(root)
        }
        Runtime.getRuntime().addShutdownHook(interruptCleanup)
        try {
            try {
                dependencyPass(root, options, write = true, locks, gradle)
                // The written metadata is captured before check and approval, so the catch can
                // save exactly what the write pass produced.
                candidate = Files.readAllBytes(root.resolve("gradle/verification-metadata.xml"))
                // added counts artifacts that gained checksums; zero skips the approval prompt.
                val added = StigChecksumUpdate.check(root)
                if (added > 0) {
                    val metadata = root.resolve("gradle/verification-metadata.xml")
                    println("Added SHA-256 checksums for $added artifacts. Review $metadata; existing pins and signing policy are preserved.")
                    // --yes skips the prompt; otherwise `confirm` accepts an empty answer, y or
                    // yes, and anything else throws.
                    check(options.yes || approve("Accept these new artifact checksums? [Y/n]")) {
                        "Checksum additions were not approved. The previous policy has been restored; rerun stigUpdate after review."
                    }
                }
                // A second, read-only strict pass confirms the accepted metadata before `complete`
                // keeps it.
                dependencyPass(root, options, write = false, locks = false, gradle)
                StigChecksumUpdate.complete(root)
                completed = true
            } catch (failure: Exception) {
                // Keep the written candidate for review before the previous policy is restored.
                val metadata = root.resolve("gradle/verification-metadata.xml")
                if (metadata.exists()) {
                    // The temp file is created in .gradle/stig, which `run` creates before taking
                    // the lock.
                    val retained = Files.createTempFile(root.resolve(".gradle/stig"), "checksum-candidate-", ".xml")
                    // If the failure came before the candidate was captured, the current metadata
                    // file is saved instead.
                    Files.write(retained, candidate ?: Files.readAllBytes(metadata))
                    println("Retained checksum candidate: $retained")
                }
                throw failure
            }
        } catch (failure: Throwable) {
            // This catch also covers Errors. removeShutdownHook throws IllegalStateException once
            // shutdown has begun, which is ignored here.
            StigChecksumUpdate.restore(root)
            try { Runtime.getRuntime().removeShutdownHook(interruptCleanup) } catch (_: IllegalStateException) {}
            throw failure
        }
        // On success the hook is removed and the completed policy is kept.
        try { Runtime.getRuntime().removeShutdownHook(interruptCleanup) } catch (_: IllegalStateException) {}
    }

    private fun dependencyPass(
        root: Path, options: StigConsumerUpdateOptions, write: Boolean, locks: Boolean,
        gradle: (Path, List<String>) -> Unit) {
        // Example: with write and locks set, a lease, no user arguments and online mode, the list
        // ends with --write-verification-metadata sha256, --refresh-dependencies, --write-locks,
        // --no-configuration-cache, --console=plain and --info.
        val arguments = mutableListOf(
            ":stigUpdate", "--dependencies",
            "-Pai.melrora.stig.update.worker=${if (write) "write" else "verify"}", "--dependency-verification=strict")
        options.workerToken?.let { arguments.add("-Pai.melrora.stig.update.lease=$it") }
        if (write) arguments.addAll(listOf("--write-verification-metadata", "sha256"))
        // A user-supplied --refresh-dependencies is added later with the user arguments, so it is
        // not doubled; offline runs never get it.
        if (write && !options.offline && "--refresh-dependencies" !in options.gradleArguments)
            arguments.add("--refresh-dependencies")
        if (locks) arguments.add("--write-locks")
        if ("--no-configuration-cache" !in options.gradleArguments) arguments.add("--no-configuration-cache")
        if (options.gradleArguments.none { it.startsWith("--console=") }) arguments.add("--console=plain")
        if (options.gradleArguments.none { it == "--info" || it == "--debug" }) arguments.add("--info")
        // User arguments come last, after the defaults that were skipped for them above.
        arguments += options.gradleArguments
        println(
            if (write) "Resolving dependencies and IDEA sources; repairing locks and missing checksums..."
            else "Strictly verifying dependencies and IDEA sources...")
        gradle(root, arguments)
    }

    private fun invokeGradle(root: Path, arguments: List<String>) {
        // The child uses the same Java installation as this JVM.
        val java = Path.of(
            System.getProperty("java.home"), "bin",
            if (System.getProperty("os.name").startsWith("Windows")) "java.exe" else "java"
        )
        // The child gets this JVM's launch arguments and reruns gradle/stig-update.jar in --gradle
        // mode. inheritIO lets Gradle share the console.
        val process = ProcessBuilder(
            listOf(java.toString()) + ManagementFactory.getRuntimeMXBean().inputArguments +
                listOf("-jar", root.resolve("gradle/stig-update.jar").toString(), root.toString(), "--gradle") + arguments
        ).directory(root.toFile()).inheritIO().start()
        activeGradle.set(process)
        try {
            val status = process.waitFor()
            // A nonzero exit throws, and `refresh` then restores the policy.
            check(status == 0) { "Dependency update failed (Gradle exit $status). Fix the reported failure and rerun the same stigUpdate command." }
        } finally {
            // If waitFor was interrupted, the process is still alive and is stopped. compareAndSet
            // clears the reference only while it still points to this process.
            if (process.isAlive) stopActiveGradle()
            activeGradle.compareAndSet(process, null)
        }
    }

    private fun stopActiveGradle() {
        activeGradle.get()?.run {
            destroy()
            // Asks the process to end, waits up to 30 seconds, then forces it.
            if (!waitFor(30, TimeUnit.SECONDS)) destroyForcibly().waitFor()
        }
    }

    private fun properties(root: Path): Properties = Properties().also {
        root.resolve("gradle.properties").inputStream().use(it::load)
    }

    /**
     * A missing stigVersion throws; the value is trimmed so trailing spaces do not break
     * comparisons with saved state.
     */
    private fun version(root: Path): String =
        requireNotNull(properties(root).getProperty("stigVersion"))
            { "Published updates require stigVersion in gradle.properties." }.trim()

    /**
     * Certificates come from the updater's own classpath; a missing resource throws with its name.
     */
    private fun signingResource(name: String): ByteArray =
        requireNotNull(StigConsumerUpdate::class.java.classLoader
            .getResourceAsStream("META-INF/ai.melrora.stig/signing/$name"))
            { "Missing pinned STIG release certificate: $name" }.use { it.readAllBytes() }

    private fun confirm(question: String): Boolean {
        println(question)
        return acceptsChecksumAdditions(readlnOrNull())
    }

    /**
     * An empty answer counts as yes, while null (end of input) counts as no.
     */
    fun acceptsChecksumAdditions(answer: String?): Boolean =
        answer?.trim()?.lowercase() in setOf("", "y", "yes")

    /**
     * The exec-based Gradle pass must receive proxies before any dependency resolution or HTTP
     * request, so project and user proxy settings are applied to this JVM first.
     */
    fun configureNetwork(root: Path, arguments: List<String>) {
        val userProperties = StigProxyConfiguration.userProperties(arguments)
        // User properties override the project's; system properties already set on this JVM win,
        // while -D arguments always apply.
        val configured = Properties()
        // The project file loads first and the user file second, so user values replace project
        // values with the same key.
        listOf(root.resolve("gradle.properties"), userProperties)
            .filter(Files::isRegularFile).forEach { Files.newInputStream(it).use(configured::load) }
        configured.stringPropertyNames().filter { it.startsWith("systemProp.") }.forEach { key ->
            val property = key.removePrefix("systemProp.")
            // A property already set on this JVM is not overwritten by either file.
            if (System.getProperty(property) == null) System.setProperty(property, configured.getProperty(key))
        }
        arguments.filter { it.startsWith("-D") }.forEach { argument ->
            val pair = argument.removePrefix("-D")
            // An argument with no =, such as -Dfoo, sets the property to an empty string.
            System.setProperty(pair.substringBefore('='), pair.substringAfter('=', ""))
        }
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                // Only proxy challenges are answered. Protocols other than https use the http.*
                // settings, no user means no credentials, and a missing password becomes empty.
                if (requestorType != RequestorType.PROXY) return null
                val protocol = if (requestingProtocol == "https") "https" else "http"
                val user = System.getProperty("$protocol.proxyUser")?.takeIf(String::isNotEmpty)
                    ?: return null
                return PasswordAuthentication(
                    user, System.getProperty("$protocol.proxyPassword", "").toCharArray())
            }
        })
    }

    private fun prepareSelected(
        prepareRelease: ((String) -> String)?, root: Path, options: StigConsumerUpdateOptions,
        version: String, installPolicy: Boolean = true): String {
        // A supplied prepareRelease replaces authentication entirely, and its return value is
        // passed through.
        if (prepareRelease != null) return prepareRelease(version)
        println("Authenticating STIG $version and its pinned Gradle runtime...")
        return StigUpdateVerification.prepare(
            root, version, System.getProperty("ai.melrora.stig.update.verificationRepositoryUrl", StigUpdateVerification.REPOSITORY_URL),
            signingResource("stig-release-key.asc"),
            signingResource("stig-release-key.fingerprint").toString(Charsets.UTF_8).trim(),
            options.offline, installRuntime = true,
            installPolicy = installPolicy)
    }

}
