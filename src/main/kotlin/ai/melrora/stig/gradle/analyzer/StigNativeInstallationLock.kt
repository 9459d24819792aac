package ai.melrora.stig.gradle.analyzer

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/** The lock file in a locked directory; the native scripts take the same file when they run on their own. */
internal const val NATIVE_INSTALLATION_LOCK_FILE = "installation.lock"

private val inProcessLocks = ConcurrentHashMap<Path, ReentrantLock>()

/**
 * Exclusive hold on a native installation directory, given to the block of [withNativeInstallationLock]. Native
 * commands that change the installation run through [run], which refuses once the block has returned.
 */
internal class StigNativeInstallationLock internal constructor(val lockFile: Path) {
    @Volatile
    private var held = true

    /**
     * Runs [command] in [directory] with its standard input closed, hands each line of its merged output to [output]
     * and returns its exit code.
     */
    fun run(command: List<String>, directory: Path, output: (String) -> Unit): Int {
        check(held) { "The native installation lock $lockFile is no longer held." }
        val process = ProcessBuilder(command)
            .directory(directory.toFile())
            .redirectErrorStream(true)
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
            .start()
        process.inputStream.bufferedReader().useLines { lines -> lines.forEach(output) }
        return process.waitFor()
    }

    internal fun release() {
        held = false
    }
}

/**
 * Runs [action] while this process holds [directory]'s installation lock: first against the other threads of this
 * JVM (parallel tasks), then against other processes (a file lock on [NATIVE_INSTALLATION_LOCK_FILE]).
 */
internal fun <T> withNativeInstallationLock(directory: Path, action: (StigNativeInstallationLock) -> T): T {
    Files.createDirectories(directory)
    val lockFile = directory.resolve(NATIVE_INSTALLATION_LOCK_FILE).toAbsolutePath().normalize()
    val inProcess = inProcessLocks.computeIfAbsent(lockFile) { ReentrantLock() }
    inProcess.lock()
    try {
        FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use {
                val lock = StigNativeInstallationLock(lockFile)
                try {
                    return action(lock)
                } finally {
                    lock.release()
                }
            }
        }
    } finally {
        inProcess.unlock()
    }
}
