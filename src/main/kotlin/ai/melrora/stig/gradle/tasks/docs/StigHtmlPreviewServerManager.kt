/*
 * Starts, reuses and stops a JDK jwebserver process that serves a generated HTML directory, and
 * records its identity in a properties state file so later builds can find it again. Both public
 * entry points first take an exclusive file lock in the state directory. They then read the
 * recorded state and check that the PID still belongs to the recorded process, by comparing its
 * start time, its executable and its -d/-b/-p arguments, before reusing or stopping it. Starting
 * sends output to a log file, reads the chosen port from that log when port 0 is requested, writes
 * the state file atomically, and polls HTTP until index.html returns 200. Any failure during start
 * kills the process and deletes the state.
 */
package ai.melrora.stig.gradle.tasks.docs

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.Properties

import kotlin.io.use

import org.gradle.api.GradleException

/**
 * Owns the filesystem, lock, and process lifecycle for the local STIG preview server.
 *
 * Process identity is represented by PID plus process creation time and launch arguments. Arguments
 * are used only to verify this plugin's own recorded process.
 */
internal object StigHtmlPreviewServerManager {

    /**
     * readState throws on any other value, so changing this makes existing state files invalid
     * until someone removes them by hand.
     */
    private const val STATE_VERSION = "1"
    /**
     * Applied separately to port discovery and to index polling, so a start can wait up to about
     * twice this long.
     */
    private const val READINESS_TIMEOUT_MILLIS = 10_000L
    private const val POLL_INTERVAL_MILLIS = 50L

    /** Matches the port number in `jwebserver`'s startup output. */
    private val portPattern = Regex("\\bport\\s+(\\d+)\\b")

    /**
     * Reuses a live, matching server that answers and has compatible settings; otherwise stops or
     * forgets the old one and launches a new one. A requested port of 0 accepts whatever port the
     * existing server uses.
     */
    fun ensureRunning(
        htmlDirectory: File,
        stateDirectory: File,
        bindAddress: String,
        requestedPort: Int,
        executable: File = jwebserverExecutable(),
    ): StigHtmlPreviewServerResult {
        val normalizedAddress = bindAddress.trim()
        require(normalizedAddress.isNotEmpty()) { "Preview-server bind address must not be blank" }
        require(requestedPort in 0..65535) { "Preview-server port must be between 0 and 65535" }
        // Canonicalising gives the same string on every run even through symlinks or relative
        // paths, so the equality check against the recorded htmlDirectory holds.
        val canonicalHtmlDirectory = htmlDirectory.canonicalFile
        val indexFile = canonicalHtmlDirectory.resolve("index.html")
        if (!indexFile.isFile) {
            throw GradleException(
                "stigGenerateHtml: generated index.html not found under " +
                    canonicalHtmlDirectory.absolutePath,
            )
        }
        val canonicalExecutable = executable.canonicalFile
        if (!canonicalExecutable.isFile) {
            throw GradleException(
                "stigGenerateHtml: JDK jwebserver was not found at " +
                    canonicalExecutable.absolutePath +
                    ". Run STIG with its supported JDK 21 or newer toolchain.",
            )
        }
        // The lock covers the whole read, check and start sequence, so two concurrent builds
        // cannot both decide to launch a server.
        return withServerLock(stateDirectory) {
            val stateFile = stateDirectory.resolve("server.properties")
            val existing = readState(stateFile)
            if (existing != null) {
                val handle = ProcessHandle.of(existing.pid).orElse(null)
                if (handle != null && processMatches(existing, handle)) {
                    if (httpServesIndex(existing.url)) {
                        // For example, an existing server on port 8000 is reused for a request of
                        // 0 or 8000, but a request of 8001 fails here instead of starting a second
                        // server.
                        val compatible = existing.htmlDirectory == canonicalHtmlDirectory.absolutePath &&
                            existing.bindAddress == normalizedAddress &&
                            (requestedPort == 0 || requestedPort == existing.port)
                        if (!compatible) {
                            throw GradleException(
                                "stigGenerateHtml: a managed preview server is already running at " +
                                    existing.url +
                                    " with different settings. Run stigStopHtmlServer before changing " +
                                    "its directory, bind address, or explicit port.",
                            )
                        }
                        return@withServerLock StigHtmlPreviewServerResult(
                            url = existing.url,
                            pid = existing.pid,
                            reused = true,
                        )
                    }
                    // The process is ours but does not answer, so it is killed before its state is
                    // dropped and no orphan is left running.
                    stopProcess(handle)
                }
                // When the PID is gone or no longer matches, only the state is removed. The
                // process is never signalled, because the PID may now belong to something else.
                Files.deleteIfExists(stateFile.toPath())
            }
            startServer(
                htmlDirectory = canonicalHtmlDirectory,
                stateDirectory = stateDirectory,
                stateFile = stateFile,
                bindAddress = normalizedAddress,
                requestedPort = requestedPort,
                executable = canonicalExecutable,
            )
        }
    }

    fun stop(stateDirectory: File): StigHtmlPreviewServerStopResult {
        val stateFile = stateDirectory.resolve("server.properties")
        // This fast path skips the lock when nothing was ever recorded. Under the lock, readState
        // still returns null if the file vanished in the meantime.
        if (!stateFile.isFile) return StigHtmlPreviewServerStopResult.NotRunning
        return withServerLock(stateDirectory) {
            val state = readState(stateFile) ?: return@withServerLock StigHtmlPreviewServerStopResult.NotRunning
            val handle = ProcessHandle.of(state.pid).orElse(null)
            // A dead or reused PID means the record is stale, so it is deleted without touching
            // any process.
            if (handle == null || !processMatches(state, handle)) {
                Files.deleteIfExists(stateFile.toPath())
                return@withServerLock StigHtmlPreviewServerStopResult.NotRunning
            }
            stopProcess(handle)
            // The state file is kept on failure, so a later stop can retry against the same
            // recorded process.
            if (handle.isAlive) {
                throw GradleException(
                    "stigStopHtmlServer: failed to stop managed server PID ${state.pid}",
                )
            }
            Files.deleteIfExists(stateFile.toPath())
            StigHtmlPreviewServerStopResult.Stopped(url = state.url, pid = state.pid)
        }
    }

    private fun startServer(
        htmlDirectory: File,
        stateDirectory: File,
        stateFile: File,
        bindAddress: String,
        requestedPort: Int,
        executable: File,
    ): StigHtmlPreviewServerResult {
        val logFile = stateDirectory.resolve("server.log")
        // A port of 0 is passed through so jwebserver picks a free port. The info output level
        // makes it print the startup line that awaitListeningPort scans.
        val command = arrayOf(
            executable.absolutePath,
            "-b", bindAddress,
            "-p", requestedPort.toString(),
            "-d", htmlDirectory.absolutePath,
            "-o", "info",
        )
        // stderr is merged into stdout, and Redirect.to truncates the log on each start, so the
        // port scan only sees this launch's output.
        val process = ProcessBuilder(*command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.to(logFile))
            .start()
        try {
            val actualPort = awaitListeningPort(process, logFile, requestedPort)
            val pid = process.pid()
            // 0 stands for an unknown start time, which processMatches treats as "do not compare".
            val startedAt = process.toHandle().info().startInstant()
                .map(Instant::toEpochMilli)
                .orElse(0L)
            val state = StigHtmlPreviewServerState(
                pid = pid,
                processStartedAtEpochMillis = startedAt,
                bindAddress = bindAddress,
                port = actualPort,
                launchPort = requestedPort,
                htmlDirectory = htmlDirectory.absolutePath,
                executable = executable.absolutePath,
            )
            writeState(stateFile, state)
            awaitIndex(state, process, logFile)
            return StigHtmlPreviewServerResult(url = state.url, pid = state.pid, reused = false)
        } catch (ex: Exception) {
            val handle = process.toHandle()
            stopProcess(handle)
            Files.deleteIfExists(stateFile.toPath())
            if (ex is GradleException) throw ex
            throw GradleException("stigGenerateHtml: failed to start the managed preview server", ex)
        }
    }

    private fun awaitListeningPort(process: Process, logFile: File, requestedPort: Int): Int {
        // An explicit port is trusted without reading the log; awaitIndex later proves the server
        // actually listens on it.
        if (requestedPort != 0) return requestedPort
        val deadline = System.nanoTime() + READINESS_TIMEOUT_MILLIS * 1_000_000L
        while (System.nanoTime() < deadline) {
            val output = readLog(logFile)
            // The whole log is re-read on each poll and the first match wins. For example, a log
            // containing "port 53124" yields 53124.
            portPattern.find(output)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
            // Liveness is checked after parsing, so a port printed just before the process exited
            // is still used.
            if (!process.isAlive) {
                throw serverStartFailure(
                    summary = "JDK jwebserver exited before reporting its selected port",
                    output = output,
                )
            }
            pollDelay()
        }
        throw serverStartFailure(
            summary = "timed out waiting for JDK jwebserver to report its selected port",
            output = readLog(logFile),
        )
    }

    /**
     * Returns as soon as one GET of index.html succeeds, failing early if the process dies and
     * otherwise failing at the deadline with the log attached.
     */
    private fun awaitIndex(state: StigHtmlPreviewServerState, process: Process, logFile: File) {
        val deadline = System.nanoTime() + READINESS_TIMEOUT_MILLIS * 1_000_000L
        while (System.nanoTime() < deadline) {
            if (httpServesIndex(state.url)) return
            if (!process.isAlive) {
                throw serverStartFailure(
                    summary = "JDK jwebserver exited before serving index.html",
                    output = readLog(logFile),
                )
            }
            pollDelay()
        }
        throw serverStartFailure(
            summary = "timed out waiting for ${state.url}index.html",
            output = readLog(logFile),
        )
    }

    private fun processMatches(state: StigHtmlPreviewServerState, handle: ProcessHandle): Boolean {
        // Each later check rejects only when the OS reports that piece of information. A live PID
        // with no reported details therefore counts as a match.
        if (!handle.isAlive) return false
        val info = handle.info()
        val actualStart = info.startInstant().map(Instant::toEpochMilli).orElse(0L)
        // Start times are only compared when both sides are known.
        if (state.processStartedAtEpochMillis != 0L && actualStart != 0L &&
            actualStart != state.processStartedAtEpochMillis
        ) return false
        // Compared in canonical form because the recorded executable was stored as a canonical
        // absolute path.
        info.command().orElse(null)?.let { actualCommand ->
            if (File(actualCommand).canonicalFile.absolutePath != state.executable) return false
        }
        info.arguments().orElse(null)?.toList()?.let { arguments ->
            if (optionValue(arguments, "-d") != state.htmlDirectory) return false
            if (optionValue(arguments, "-b") != state.bindAddress) return false
            // launchPort is compared rather than port because the arguments carry the requested
            // value. For example, a server launched with -p 0 and serving on 53124 still shows "0"
            // here.
            if (optionValue(arguments, "-p") != state.launchPort.toString()) return false
        }
        return true
    }

    /**
     * Uses the first occurrence of the option; returns null when the option is absent or is the
     * last argument.
     */
    private fun optionValue(arguments: List<String>, option: String): String? {
        val index = arguments.indexOf(option)
        return if (index >= 0) arguments.getOrNull(index + 1) else null
    }

    /**
     * Any exception, such as a refused connection, a 300 ms timeout or a malformed URL, yields
     * false. Redirects are not followed, so only a direct 200 counts as serving.
     */
    private fun httpServesIndex(baseUrl: String): Boolean =
        runCatching {
            val connection = URI.create(baseUrl + "index.html").toURL().openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 300
            connection.readTimeout = 300
            connection.requestMethod = "GET"
            try {
                connection.responseCode == 200
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)

    /**
     * Sends a normal termination request and waits up to 3 s, then forces termination and waits up
     * to 2 more seconds. It returns even if the process survives, leaving callers to check
     * isAlive.
     */
    private fun stopProcess(handle: ProcessHandle) {
        if (!handle.isAlive) return
        handle.destroy()
        var gracefulDeadline = System.nanoTime() + 3_000_000_000L
        while (handle.isAlive && System.nanoTime() < gracefulDeadline) {
            pollDelay()
        }
        if (handle.isAlive) {
            handle.destroyForcibly()
            gracefulDeadline = System.nanoTime() + 2_000_000_000L
            while (handle.isAlive && System.nanoTime() < gracefulDeadline) {
                pollDelay()
            }
        }
    }

    /**
     * Returns null only when the file is missing. A wrong version or a missing or unparsable key
     * raises a GradleException, which blocks both ensureRunning and stop until the file is dealt
     * with.
     */
    private fun readState(stateFile: File): StigHtmlPreviewServerState? {
        if (!stateFile.isFile) return null
        val properties = Properties()
        try {
            stateFile.inputStream().use(properties::load)
            require(properties.getProperty("version") == STATE_VERSION)
            return StigHtmlPreviewServerState(
                pid = properties.requiredLong("pid"),
                processStartedAtEpochMillis = properties.requiredLong("processStartedAtEpochMillis"),
                bindAddress = properties.required("bindAddress"),
                port = properties.requiredInt("port"),
                launchPort = properties.requiredInt("launchPort"),
                htmlDirectory = properties.required("htmlDirectory"),
                executable = properties.required("executable"),
            )
        } catch (ex: Exception) {
            throw GradleException(
                "Managed preview-server state is invalid: ${stateFile.absolutePath}. " +
                    "Remove it only after confirming no STIG preview server is still running.",
                ex,
            )
        }
    }

    private fun writeState(stateFile: File, state: StigHtmlPreviewServerState) {
        val properties = Properties()
        properties.setProperty("version", STATE_VERSION)
        properties.setProperty("pid", state.pid.toString())
        properties.setProperty("processStartedAtEpochMillis", state.processStartedAtEpochMillis.toString())
        properties.setProperty("bindAddress", state.bindAddress)
        properties.setProperty("port", state.port.toString())
        properties.setProperty("launchPort", state.launchPort.toString())
        properties.setProperty("htmlDirectory", state.htmlDirectory)
        properties.setProperty("executable", state.executable)
        // Writing to a sibling and then moving it means readers never see a half-written file. The
        // plain move is a fallback for filesystems without atomic moves.
        val temporary = stateFile.resolveSibling(stateFile.name + ".tmp")
        temporary.outputStream().use { properties.store(it, "Managed by STIG; use stigStopHtmlServer to stop it.") }
        try {
            Files.move(
                temporary.toPath(),
                stateFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * lock() blocks until other processes release their exclusive lock on server.lock. Both use
     * blocks release the lock and the channel even when action throws.
     */
    private fun <T> withServerLock(stateDirectory: File, action: () -> T): T {
        Files.createDirectories(stateDirectory.toPath())
        val lockFile = stateDirectory.resolve("server.lock").toPath()
        return FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use {
                action()
            }
        }
    }

    private fun serverStartFailure(summary: String, output: String): GradleException {
        val trimmed = output.trim()
        // An empty log still produces a readable message instead of a dangling "Server output:".
        val details = trimmed.ifEmpty { "no jwebserver output was captured" }
        return GradleException("stigGenerateHtml: $summary. Server output: $details")
    }

    /**
     * A missing or unreadable log is treated as empty output, so polling continues instead of
     * failing.
     */
    private fun readLog(logFile: File): String =
        runCatching { logFile.readText() }.getOrDefault("")

    private fun pollDelay() {
        try {
            Thread.sleep(POLL_INTERVAL_MILLIS)
        } catch (ex: InterruptedException) {
            // Restores the interrupt flag before converting to a GradleException, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt()
            throw GradleException("Interrupted while managing the STIG preview server", ex)
        }
    }
}
