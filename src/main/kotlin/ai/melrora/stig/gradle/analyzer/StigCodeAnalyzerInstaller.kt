/*
 * Prepares a native code-analyzer binary in a per-user cache by copying the native source tree
 * packaged with the plugin (a JAR, or a classpath directory) into a cache directory and running
 * bash build scripts there when the existing build is not current. installAndResolve derives a
 * cache layout from the version and the packaged pins file. resolvePublishedInstallation then
 * works under an installation lock: it syncs the sources, checks the marker file, the binary's
 * `--version` identity and an external verification run, and rebuilds if any of these fail. The
 * marker file is the shared state: source sync and rebuild both delete it, and it is rewritten
 * only after the rebuilt binary's identity validates. Script runs stream output to a log, keep the
 * last lines for failure reports, and emit progress, warning and summary events.
 */
package ai.melrora.stig.gradle.analyzer

import ai.melrora.stig.gradle.plugin.getStigVersion
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Arrays
import java.util.jar.Attributes
import java.util.jar.JarFile

/**
 * Holds no mutable state; every path is recomputed on each call from the environment, the home
 * directory and the packaged pins file.
 */
object StigCodeAnalyzerInstaller {

    /**
     * Read from the JAR manifest by thisJarVersion before the generic Implementation-Version
     * attribute.
     */
    private const val VERSION_ATTRIBUTE = "Stig-Code-Analyzer-Version"
    /**
     * Contains only the version string; it is deleted before any rebuild and before any source
     * change, so an interrupted build or sync leaves no marker and the next run rebuilds.
     */
    private const val MARKER_FILE = "build-marker.txt"
    /**
     * Size of the rolling window of script output lines attached to the failure event.
     */
    private const val LAST_LINES_ON_FAILURE = 30

    /** XDG-ish cache, overridable via `STIG_CODE_ANALYZER_CACHE_DIR`. */
    private fun getCacheDir(): Path {
        // When set, this path replaces the home-based default outright; no subdirectory is
        // appended to it.
        val raw = System.getenv("STIG_CODE_ANALYZER_CACHE_DIR")
        return if (raw != null) {
            Paths.get(raw)
        } else {
            Paths.get(System.getProperty("user.home"), ".cache", "stig", "stig-code-analyzer")
        }
    }

    /** Ensures the analyzer is prepared; returns the binary path or throws. */
    fun installAndResolve(version: String): Path =
        installAndResolve(version, NO_ANALYZER_INSTALLER_EVENTS)

    /** Convenience: uses the plugin's resolved STIG version. */
    fun installAndResolve(): Path = installAndResolve(getStigVersion())

    /**
     * Ensures the analyzer is prepared on disk; returns the binary path or throws.
     */
    internal fun installAndResolve(
        version: String,
        events: StigAnalyzerInstallerEventSink,
        sourceArtifact: Path = packagedSourceArtifact(),
    ): Path {
        // The cache root serves as both the layout root and the lock directory, so builds for
        // different versions and pins share one lock.
        val cacheRoot = getCacheDir()
        // The pins file is read here and read again by packagedLlvmMajor; both values come from
        // the same artifact.
        val phasarPin = packagedPhasarPin(sourceArtifact)
        val layout = StigNativeCacheLayout(
            root = cacheRoot,
            analyzerVersion = version,
            packagedLlvmMajor = packagedLlvmMajor(sourceArtifact),
            phasarPin = phasarPin,
        )
        val cacheDir = layout.analyzerDirectory
        // The lambdas defer source sync, verification and build until the lock is held, so no
        // other holder of the lock can interleave with them.
        return resolvePublishedInstallation(
            directory = cacheDir,
            version = version,
            phasarPin = phasarPin,
            lockDirectory = cacheRoot,
            prepareSources = { synchronizePackagedSources(cacheDir, sourceArtifact) },
            verifyArtifacts = { lock -> verifyNativeInstallation(layout, lock) },
        ) { lock -> build(layout, version = version, events = events, lock = lock) }
    }

    /**
     * Holds the cache lock across staleness check and build, then the full-file
     * completion marker is published only after post-build verification.
     */
    internal fun resolvePublishedInstallation(
        directory: Path,
        version: String,
        phasarPin: String,
        lockDirectory: Path = directory,
        prepareSources: () -> Boolean = { false },
        verifyArtifacts: (StigNativeInstallationLock) -> Boolean = { true },
        build: (StigNativeInstallationLock) -> Unit,
    ): Path = withNativeInstallationLock(lockDirectory) { lock ->
        Files.createDirectories(directory)
        // The path is computed before building; the build script is expected to leave the binary
        // at build/cmake/stig-code-analyzer under the directory.
        val binary = analyzerBinary(directory)
        // Source sync always runs first. Because of the short-circuit `||`, a change skips both
        // isUpToDate and the external verification and goes straight to a rebuild.
        val sourcesChanged = prepareSources()
        if (
            sourcesChanged ||
            !isUpToDate(directory, binary, version, phasarPin) ||
            !verifyArtifacts(lock)
        ) {
            // Removed before building, so a build or identity check that throws leaves the
            // directory looking stale on the next call.
            Files.deleteIfExists(directory.resolve(MARKER_FILE))
            build(lock)
            // Throws on an identity mismatch, which skips the marker write below.
            verified(binary, version, phasarPin)
            // Only the version is recorded; the phasar pin is rechecked against the binary's
            // reported identity in isUpToDate.
            Files.writeString(directory.resolve(MARKER_FILE), version)
        }
        binary
    }

    internal fun packagedPhasarPin(
        sourceArtifact: Path = packagedSourceArtifact(),
    ): String = parsePackagedPhasarPin(packagedPins(sourceArtifact))

    /**
     * In directory mode the artifact is the `cpp` directory itself, so the path is relative to it;
     * in JAR mode the same file sits under META-INF/cpp/.
     */
    private fun packagedPins(sourceArtifact: Path): String = if (Files.isDirectory(sourceArtifact)) {
        Files.readString(sourceArtifact.resolve("scripts/pins.env"))
    } else {
        JarFile(sourceArtifact.toFile()).use { jar ->
            val entry = jar.getJarEntry("META-INF/cpp/scripts/pins.env")
                ?: error("Missing packaged native dependency pins in $sourceArtifact.")
            jar.getInputStream(entry).bufferedReader().readText()
        }
    }

    private fun packagedLlvmMajor(sourceArtifact: Path): String {
        // Exactly one LLVM_MAJOR line must be present. With zero or several matches, singleOrNull
        // yields null and the check below fails. Example: `LLVM_MAJOR="18"` becomes 18.
        val major = packagedPins(sourceArtifact)
            .lineSequence()
            .map(::normalizePinLine)
            .filter { line -> line.startsWith("LLVM_MAJOR=") }
            .map { line -> line.substringAfter('=').trim().removeSurrounding("\"") }
            .toList()
            .singleOrNull()
        // The regex rejects leading zeros and non-digits, so "018" and "18a" fail while "18"
        // passes.
        check(major?.matches(Regex("[1-9][0-9]*")) == true) {
            "Missing or invalid packaged LLVM_MAJOR."
        }
        return major
    }

    /**
     * The version defaults to getStigVersion, so the public analyzerBinary and installDir point at
     * the same directory installAndResolve uses for that version.
     */
    private fun publishedLayout(
        sourceArtifact: Path,
        version: String = getStigVersion(),
    ): StigNativeCacheLayout =
        StigNativeCacheLayout(
            root = getCacheDir(),
            analyzerVersion = version,
            packagedLlvmMajor = packagedLlvmMajor(sourceArtifact),
            phasarPin = packagedPhasarPin(sourceArtifact),
        )

    /**
     * Resolve the binary produced by the sibling composite build after its
     * identity validation succeeds.
     */
    fun resolveCompositeBuiltAnalyzer(
        version: String,
        expectedPhasarVersion: String,
    ): Path = resolveCompositeBuiltAnalyzer(version, expectedPhasarVersion, localAnalyzerBinary())

    /**
     * Installs and builds nothing; it only checks the executable bit and the identity, and it
     * throws instead of falling back to the cached published analyzer.
     */
    internal fun resolveCompositeBuiltAnalyzer(
        version: String,
        expectedPhasarVersion: String,
        binary: Path,
    ): Path {
        check(Files.isExecutable(binary)) {
            "Composite analyzer build did not produce an executable at $binary. " +
                "The local sibling is authoritative, so STIG will not fall back to the pinned analyzer."
        }
        return verified(binary, version, expectedPhasarVersion)
    }

    private fun build(
        layout: StigNativeCacheLayout,
        version: String,
        events: StigAnalyzerInstallerEventSink,
        lock: StigNativeInstallationLock,
    ) {
        val cacheDir = layout.analyzerDirectory
        // Announces the build-log path before runBuild creates the file, so listeners can tail it.
        events.emit(
            StigAnalyzerInstallerEvent(
                StigAnalyzerInstallerEventKind.PROGRESS,
                linkedMapOf(
                    "stage" to "build-start",
                    "version" to version,
                    "cacheDir" to cacheDir.toString(),
                    "log" to cacheDir.resolve("build.log").toAbsolutePath().toString(),
                ),
            ),
        )
        runBuild(layout, version, events, lock)
    }

    /**
     * Returns the input path unchanged once the identity validation returns, so callers can chain
     * it. The phasar expectation is passed through as given, including null.
     */
    private fun verified(
        binary: Path,
        expected: String,
        expectedPhasarVersion: String? = null,
    ): Path {
        val identity = readIdentity(binary)
        validateStigCodeAnalyzerIdentity(
            identity = identity,
            expectedAnalyzerVersion = expected,
            expectedPhasarVersion = expectedPhasarVersion,
            source = binary.toString(),
        )
        return binary
    }

    internal fun readIdentity(binary: Path): StigCodeAnalyzerIdentity {
        check(Files.isExecutable(binary)) {
            "stig-code-analyzer is not executable: $binary"
        }
        // Merging stderr into stdout lets one read drain the process. Reading all output before
        // waitFor keeps the child from blocking on a full pipe.
        val process = ProcessBuilder(binary.toString(), "--version")
            .redirectErrorStream(true)
            .start()
        val actual = process.inputStream.bufferedReader().use { it.readText() }.trim()
        val exit = process.waitFor()
        // Only the first 2000 characters of output go into the message, to bound its length.
        check(exit == 0) { "stig-code-analyzer --version failed with exit $exit ($binary): ${actual.take(2000)}" }
        return parseStigCodeAnalyzerIdentity(actual)
    }

    /**
     * Checks run cheapest first: the executable bit, then the marker's existence, then its
     * content, and last the binary is launched. Any exception while reading the marker or
     * validating counts as stale and is not propagated.
     */
    private fun isUpToDate(directory: Path, binary: Path, version: String, phasarPin: String): Boolean {
        if (!Files.isExecutable(binary)) return false
        val marker = directory.resolve(MARKER_FILE)
        if (!Files.isRegularFile(marker)) return false
        // Trimming allows a trailing newline in the marker.
        val recorded = runCatching { Files.readString(marker).trim() }.getOrNull() ?: return false
        if (recorded != version) return false
        return runCatching { verified(binary, version, phasarPin) }.isSuccess
    }

    // -------------------------------------------------------------------------
    // Source materialisation
    // -------------------------------------------------------------------------

    /**
     * Materialise the full native source tree from the plugin JAR's
     * `/META-INF/cpp/` into [targetDir].
     */
    fun materializeSourceTreeTo(targetDir: Path): Path {
        // The changed flag is discarded here; callers only get the directory back.
        synchronizePackagedSources(targetDir)
        return targetDir
    }

    fun packagedSourceArtifact(): Path {
        // setup.sh serves as the anchor resource. For a `file` URL ending in
        // …/META-INF/cpp/scripts/setup.sh, two parents up is the `cpp` directory, which is what
        // packagedPins and synchronizePackagedSources expect as a directory artifact.
        val url = javaClass.getResource("/META-INF/cpp/scripts/setup.sh")
            ?: error("Required value was null.")
        return when (url.protocol) {
            "jar" -> jarPathFromUrl(url)
            "file" -> Paths.get(url.toURI()).parent.parent
            else -> error("Unsupported native resource URL: $url")
        }
    }

    /**
     * Copies the packaged source set, deletes files that no longer exist, and
     * in that order invalidates a previous completion marker on content drift.
     */
    internal fun synchronizePackagedSources(
        targetDir: Path,
        sourceArtifact: Path = packagedSourceArtifact(),
    ): Boolean {
        Files.createDirectories(targetDir)
        val packagedNames = sortedSetOf<String>()
        var changed = false

        // Called before every write or delete, so the marker is already gone if the process dies
        // mid-sync.
        fun invalidate() {
            Files.deleteIfExists(targetDir.resolve(MARKER_FILE))
            changed = true
        }

        fun synchronize(name: String, newBytes: ByteArray) {
            // Names are normalised and must stay strictly inside the target; for example `../x`
            // resolves outside the target and fails the require.
            val destination = targetDir.resolve(name).normalize()
            val root = targetDir.normalize()
            require(destination.startsWith(root) && destination != root) {
                "Native resource escapes its installation: $name"
            }
            packagedNames.add(name)
            // A byte comparison skips rewriting identical files, so an unchanged package neither
            // touches files nor triggers a rebuild.
            if (!Files.isRegularFile(destination) || !Arrays.equals(Files.readAllBytes(destination), newBytes)) {
                invalidate()
                Files.createDirectories(destination.parent)
                Files.write(destination, newBytes)
            }
        }

        if (Files.isDirectory(sourceArtifact)) {
            // `use` closes the walk stream. Relativised names such as `scripts/setup.sh` match the
            // JAR-mode names below.
            Files.walk(sourceArtifact).use { paths ->
                paths
                    .filter(Files::isRegularFile)
                    .forEach { path ->
                        synchronize(sourceArtifact.relativize(path).toString(), Files.readAllBytes(path))
                    }
            }
        } else {
            JarFile(sourceArtifact.toFile()).use { jar ->
                val prefix = "META-INF/cpp/"
                // Directory entries are skipped, and the prefix is stripped so the names line up
                // with the directory-mode names and with the catalog.
                jar.entries().asSequence()
                    .filter { !it.isDirectory && it.name.startsWith(prefix) }
                    .forEach { entry ->
                        val name = entry.name.removePrefix(prefix)
                        jar.getInputStream(entry).use { stream ->
                            val bytes = stream.readBytes()
                            synchronize(name, bytes)
                        }
                    }
            }
        }

        // The catalog lists the names packaged at the previous sync. Only names listed there and
        // no longer packaged are deleted, so build outputs that were never listed stay untouched.
        val catalog = targetDir.resolve("native-source-files.txt")
        if (Files.isRegularFile(catalog)) {
            Files.readAllLines(catalog)
                .filter { it.isNotBlank() && it !in packagedNames }
                .forEach { stale ->
                    val destination = targetDir.resolve(stale).normalize()
                    val root = targetDir.normalize()
                    require(destination.startsWith(root) && destination != root) {
                        "Native source catalog escapes its installation: $stale"
                    }
                    invalidate()
                    Files.deleteIfExists(destination)
                }
        }
        // sortedSetOf keeps the inventory in a stable order, so the catalog is rewritten only when
        // the set of names actually changes.
        val inventory = packagedNames.joinToString(separator = "\n", postfix = "\n")
        if (!Files.isRegularFile(catalog) || Files.readString(catalog) != inventory) {
            Files.writeString(catalog, inventory)
        }

        // Files.write does not carry over executable permissions, so the executable bit is set on
        // both scripts after every sync, and a missing script fails the sync.
        listOf("scripts/setup.sh", "scripts/build-analyzer.sh").forEach { script ->
            val path = targetDir.resolve(script)
            check(Files.exists(path)) { "Materialised tree missing $script at $path" }
            path.toFile().setExecutable(true)
        }

        // True if any file was written or any stale file was deleted in this call.
        return changed
    }

    // -------------------------------------------------------------------------
    // Version resolution — manifest-first, with explicit failure on unknown.
    // -------------------------------------------------------------------------

    fun thisJarVersion(): String {
        // A blank value or the literal "0.0.0" is skipped. For example, a stig attribute of
        // "0.0.0" with Implementation-Version "1.2.3" returns "1.2.3".
        val attrs = manifestAttributes()
        attrs?.getValue(VERSION_ATTRIBUTE)?.trim()?.let {
            if (it.isNotEmpty() && it != "0.0.0") return it
        }
        attrs?.getValue("Implementation-Version")?.trim()?.let {
            if (it.isNotEmpty() && it != "0.0.0") return it
        }
        // Also reached when the resource is not inside a JAR, because the attributes are then
        // null.
        error("Could not determine analyzer version from JAR manifest.")
    }

    // -------------------------------------------------------------------------
    // Binary location
    // -------------------------------------------------------------------------

    /** Absolute path to the stig-code-analyzer binary (may not exist). */
    fun analyzerBinary(): Path = publishedAnalyzerBinary(packagedSourceArtifact())

    internal fun publishedAnalyzerBinary(sourceArtifact: Path): Path =
        analyzerBinary(publishedLayout(sourceArtifact).analyzerDirectory)

    /** Binary produced by the local developer composite build. */
    fun localAnalyzerBinary(): Path = analyzerBinary(getCacheDir().resolve("local"))

    /**
     * Rebuilds the layout, and so rereads the pins file, on every call.
     */
    fun installDir(): Path = publishedLayout(packagedSourceArtifact()).analyzerDirectory

    private fun analyzerBinary(installDir: Path): Path =
        installDir.resolve("build").resolve("cmake").resolve("stig-code-analyzer")

    /** Syncs the packaged sources into the cache and runs scripts/setup.sh there. */
    fun installDeps() {
        installDeps(NO_ANALYZER_INSTALLER_EVENTS)
    }

    internal fun installDeps(
        events: StigAnalyzerInstallerEventSink,
        sourceArtifact: Path = packagedSourceArtifact(),
    ) {
        // Unlike installAndResolve, the cache root itself is the target here, so the root holds
        // its own copy of the sources and its own catalog.
        val directory = getCacheDir()
        withNativeInstallationLock(directory) { lock ->
            synchronizePackagedSources(directory, sourceArtifact)
            val setupSh = directory.resolve("scripts/setup.sh")
            check(Files.isExecutable(setupSh)) { "setup.sh not executable at $setupSh" }
            runScript(
                script = setupSh,
                logName = "setup.log",
                label = "install-deps",
                events = events,
                directory = directory,
                lock = lock,
            )
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private fun manifestAttributes(): Attributes? {
        val url = javaClass.getResource("/META-INF/cpp/scripts/setup.sh") ?: return null
        return when (url.protocol) {
            "jar" -> {
                val jarPath = jarPathFromUrl(url)
                JarFile(jarPath.toFile()).use { it.manifest?.mainAttributes }
            }
            else -> null
        }
    }

    /**
     * Example: `jar:file:/p/plugin.jar!/META-INF/cpp/scripts/setup.sh` becomes
     * `file:/p/plugin.jar` by taking the text between the `jar:` prefix and `!/`, which is then
     * turned into a path.
     */
    private fun jarPathFromUrl(url: URL): Path {
        val s = url.toString()
        val bang = s.indexOf("!/")
        require(s.startsWith("jar:") && bang >= 0) { "Not a jar: URL → $s" }
        return Paths.get(URI(s.substring(4, bang)))
    }

    private fun runBuild(
        layout: StigNativeCacheLayout,
        version: String,
        events: StigAnalyzerInstallerEventSink,
        lock: StigNativeInstallationLock,
    ) {
        val cacheDir = layout.analyzerDirectory
        // Runs the script copy inside the version-specific analyzer directory, placed there by the
        // prior source sync.
        val buildSh = cacheDir.resolve("scripts/build-analyzer.sh")
        check(Files.isExecutable(buildSh)) { "build-analyzer.sh not executable at $buildSh" }
        runScript(
            script = buildSh,
            logName = "build.log",
            label = "build",
            env = mapOf("STIG_VERSION" to version),
            events = events,
            arguments = installationArguments(layout),
            directory = cacheDir,
            lock = lock,
        )
    }

    /**
     * The same arguments serve both building and verification. The lock directory passed is the
     * cache root, which callers here always hold through withNativeInstallationLock, and the held
     * flag is passed alongside it.
     */
    private fun installationArguments(layout: StigNativeCacheLayout): List<String> = listOf(
        "--no-local-phasar",
        "--install-dir",
        layout.analyzerDirectory.toAbsolutePath().toString(),
        "--phasar-prefix",
        layout.phasarDirectory.toAbsolutePath().toString(),
        "--prebuilt-phasar-dir",
        layout.root.resolve("install/phasar").toAbsolutePath().toString(),
        "--installation-lock-dir",
        layout.root.toAbsolutePath().toString(),
        "--installation-lock-held",
    )

    /**
     * Verification reruns the build script in `--verify-installation` mode. Its log is overwritten
     * on each run, and only a result of 0 counts as verified.
     */
    private fun verifyNativeInstallation(
        layout: StigNativeCacheLayout,
        lock: StigNativeInstallationLock,
    ): Boolean {
        val directory = layout.analyzerDirectory
        val command = listOf(
            "bash",
            directory.resolve("scripts/build-analyzer.sh").toString(),
            "--verify-installation",
        ) + installationArguments(layout)
        return Files.newBufferedWriter(
            directory.resolve("verify-installation.log"),
            Charsets.UTF_8,
        ).use { output ->
            lock.run(command, directory) { line ->
                output.write(line)
                output.newLine()
            } == 0
        }
    }

    private fun runScript(
        script: Path,
        logName: String,
        label: String,
        env: Map<String, String> = emptyMap(),
        events: StigAnalyzerInstallerEventSink,
        arguments: List<String> = emptyList(),
        directory: Path = getCacheDir(),
        lock: StigNativeInstallationLock,
    ) {
        val logFile = directory.resolve(logName).toAbsolutePath()
        // Example: `env STIG_VERSION=1.2.3 bash /abs/scripts/build-analyzer.sh --no-local-phasar
        // …`. The `env` prefix sets the variables for the child command only.
        val command = buildList {
            add("env"); env.forEach { (k, v) -> add("$k=$v") }
            add("bash"); add(script.toAbsolutePath().toString())
            addAll(arguments)
        }
        val startNs = System.nanoTime()
        // A rolling window: once it holds 30 lines, the oldest is dropped before each new line is
        // appended.
        val recentLines = ArrayDeque<String>(LAST_LINES_ON_FAILURE)
        val exit = Files.newBufferedWriter(logFile, Charsets.UTF_8).use { writer ->
            lock.run(command, directory) { line ->
                writer.write(line); writer.newLine(); writer.flush()
                if (recentLines.size >= LAST_LINES_ON_FAILURE) recentLines.removeFirst()
                recentLines.addLast(line)
                if (isMilestone(line)) {
                    // Integer division truncates the value to whole seconds.
                    val elapsed = (System.nanoTime() - startNs) / 1_000_000_000
                    // The two prefix removals handle markers written both with and without a
                    // trailing space.
                    val stripped = stripAnsi(line).removePrefix("==> ").removePrefix("==>").trim()
                    events.emit(
                        StigAnalyzerInstallerEvent(
                            StigAnalyzerInstallerEventKind.PROGRESS,
                            linkedMapOf(
                                "stage" to "script-milestone",
                                "action" to label,
                                "elapsedSeconds" to elapsed,
                                "milestone" to stripped,
                            ),
                        ),
                    )
                }
            }
        }
        val elapsedSecs = (System.nanoTime() - startNs) / 1_000_000_000
        if (exit != 0) {
            events.emit(
                StigAnalyzerInstallerEvent(
                    StigAnalyzerInstallerEventKind.WARNING,
                    linkedMapOf(
                        "stage" to "script-done",
                        "action" to label,
                        "result" to "failed",
                        "exitCode" to exit,
                        "durationSeconds" to elapsedSecs,
                        "cacheDir" to directory.toString(),
                        "log" to logFile.toString(),
                        "lastLines" to recentLines.toList(),
                    ),
                ),
            )
            // The warning event carrying the last lines is emitted before throwing, so listeners
            // get the context even though the caller sees only the exception.
            error("scripts/${script.fileName} failed (exit $exit) — see $logFile for the full transcript.")
        } else {
            events.emit(
                StigAnalyzerInstallerEvent(
                    StigAnalyzerInstallerEventKind.SUMMARY,
                    linkedMapOf(
                        "stage" to "script-done",
                        "action" to label,
                        "result" to "success",
                        "durationSeconds" to elapsedSecs,
                        "cacheDir" to directory.toString(),
                        "log" to logFile.toString(),
                    ),
                ),
            )
        }
    }

    private fun isMilestone(line: String): Boolean {
        val stripped = line.trimStart()
        // `&&` binds tighter than `||`. A line is a milestone if, after leading whitespace, it
        // starts with `==>`, or if its first `==>` is at index 16 or lower. For example,
        // `ESC[1;34m==> Building` has the arrow at index 7.
        return stripped.startsWith("==>") || stripped.contains("==>") && stripped.indexOf("==>") <= 16
    }

    private fun stripAnsi(text: String): String =
        text.replace(Regex("\\u001B\\[[0-9;]*[A-Za-z]"), "")
}
