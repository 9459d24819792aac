/*
 * A Gradle shared build service that holds an exclusive OS file lock on
 * .gradle/stig-analysis-workspace.lock under the root project directory. A second build on the
 * same checkout therefore fails before it writes analysis outputs. register creates the service
 * once per build, acquire opens the channel and takes the lock, and close releases both. The
 * channel and lock fields are set together and cleared together under the instance monitor.
 */
package ai.melrora.stig.gradle.support

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Holds a file lock so that only one build at a time runs analysis tasks in a checkout.
 */
abstract class StigAnalysisWorkspaceLock : BuildService<StigAnalysisWorkspaceLock.Parameters>, AutoCloseable {

    private var channel: FileChannel? = null
    private var fileLock: FileLock? = null

    @Synchronized
    fun acquire() {
        // Once the lock is held, later calls in the same build do nothing, so several tasks can
        // call acquire safely.
        if (fileLock != null) return

        val file = parameters.lockFile.get().asFile
        file.parentFile.mkdirs()
        val openedChannel = FileChannel.open(
            file.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        )
        var acquiredLock: FileLock? = null
        try {
            acquiredLock = try {
                // tryLock returns null when another process holds the lock.
                // OverlappingFileLockException means this JVM already holds an overlapping lock on
                // the file. Both cases are treated as a busy checkout.
                openedChannel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            }
            if (acquiredLock == null) {
                // For the registered path, parentFile.parentFile is the root project directory,
                // and the message names it.
                throw GradleException(
                    "Another STIG analysis build is using this checkout: ${file.parentFile.parentFile}. " +
                        "Wait for that build to finish, or select all activity tasks in one Gradle invocation. " +
                        "The second build stopped before changing analysis outputs. Lock: $file",
                )
            }
            channel = openedChannel
            fileLock = acquiredLock
        } catch (failure: Throwable) {
            openedChannel.close()
            throw failure
        }
    }

    @Synchronized
    override fun close() {
        // The finally block still clears the lock and closes the channel if release throws, so a
        // later acquire starts from empty fields.
        try {
            fileLock?.release()
        } finally {
            fileLock = null
            channel?.close()
            channel = null
        }
    }

    interface Parameters : BuildServiceParameters {
        val lockFile: RegularFileProperty
    }

    companion object {
        const val SERVICE_NAME: String = "stigAnalysisWorkspaceLock"

        fun register(project: Project): Provider<StigAnalysisWorkspaceLock> {
            // The path is resolved from the root project, so every subproject points at the same
            // lock file.
            val lockFile = project.isolated.rootProject.projectDirectory
                .file(".gradle/stig-analysis-workspace.lock")
            // registerIfAbsent configures the parameters only for the first caller. Later calls
            // receive the same service.
            return project.gradle.sharedServices.registerIfAbsent(SERVICE_NAME, StigAnalysisWorkspaceLock::class.java) {
                it.parameters.lockFile.set(lockFile)
            }
        }
    }
}
