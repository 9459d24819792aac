/*
 * Coordinates a bootstrap process and a worker through a file lock and an owner file under the
 * project root. withLease takes an exclusive lock on LOCK_PATH, waiting if another process holds
 * it, records a random token and its own pid in the owner file, and runs action with that token.
 * validateWorker checks, from the other side, that the owner file names a live process with the
 * same token and that some other process still holds the exclusive lock.
 */
package ai.melrora.stig.gradle.verification

import ai.melrora.stig.execution.StigAtomicFiles
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Properties
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.inputStream
import kotlin.io.path.isRegularFile

object StigUpdateLease {
    const val TOKEN_PROPERTY = "ai.melrora.stig.update.lease"
    const val LOCK_PATH = ".gradle/stig/project-configuration-access.lock"
    private const val OWNER_PATH = ".gradle/stig/update-launcher-owner.properties"

    fun <T> withLease(root: Path, action: (String) -> T): T {
        val lockPath = root.resolve(LOCK_PATH)
        lockPath.parent.createDirectories()
        FileChannel.open(
            lockPath,
            StandardOpenOption.CREATE,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
        ).use { channel ->
            val lock = channel.tryLock() ?: run {
                println("Waiting for exclusive access to consumer configuration: $lockPath")
                channel.lock()
            }
            lock.use {
                val token = UUID.randomUUID().toString()
                val ownerPath = root.resolve(OWNER_PATH)
                StigAtomicFiles.write(
                    ownerPath,
                    "token=$token\npid=${ProcessHandle.current().pid()}\n".toByteArray(Charsets.UTF_8),
                )
                // The owner file is removed in finally, before lock.use releases the lock, so it
                // is not left behind once the lease ends.
                try {
                    return action(token)
                } finally {
                    ownerPath.deleteIfExists()
                }
            }
        }
    }

    fun validateWorker(root: Path, token: String) {
        val ownerPath = root.resolve(OWNER_PATH)
        // The size cap of 1024 bytes is checked before the file is loaded as properties.
        require(ownerPath.isRegularFile() && Files.size(ownerPath) <= 1024) {
            "Missing stigUpdate bootstrap lease."
        }
        val owner = Properties().apply { ownerPath.inputStream().use(::load) }
        // 36 characters of lowercase hex and hyphens matches the string form of the UUID written
        // by withLease.
        require(token.matches(Regex("[0-9a-f-]{36}")) && token == owner.getProperty("token")) {
            "Invalid stigUpdate bootstrap lease token."
        }
        val pid = owner.getProperty("pid")?.toLongOrNull() ?: throw IllegalArgumentException(
            "Missing stigUpdate lease owner.",
        )
        // ProcessHandle.of is empty for an unknown pid, which counts as not alive.
        check(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
            "The stigUpdate bootstrap has stopped."
        }
        // The lock file is opened without CREATE, so a missing file makes this call throw rather
        // than pass.
        FileChannel.open(
            root.resolve(LOCK_PATH),
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
        ).use { channel ->
            // Obtaining a shared lock means no process holds the exclusive lease lock any more.
            val shared = try {
                // A shared lock over the whole range is granted only when no other process holds
                // the exclusive lock; an overlapping lock already held in this JVM gives null,
                // which counts as still held.
                channel.tryLock(0, Long.MAX_VALUE, true)
            } catch (ignored: OverlappingFileLockException) {
                null
            }
            shared?.close()
            check(shared == null) { "The stigUpdate bootstrap no longer holds exclusive configuration access." }
        }
    }
}
