package ai.melrora.stig.gradle.settings

import ai.melrora.stig.gradle.verification.StigUpdateLease
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Holds a build's access to the project configuration (settings, build scripts,
 * `gradle.properties`, `gradle/`): a shared ([StigProjectConfigurationAccessMode.READ]) or exclusive
 * ([StigProjectConfigurationAccessMode.EDIT]) lock on [StigUpdateLease.LOCK_PATH], the file that
 * the stigUpdate bootstrap lease locks exclusively while it runs. Readers share the lock with each
 * other; an editor waits for every other holder and keeps them waiting. Gradle closes the service,
 * and with it the lock, when the build ends.
 */
public abstract class StigProjectConfigurationAccessCoordinator :
    BuildService<StigProjectConfigurationAccessCoordinator.Parameters>, AutoCloseable {

    public interface Parameters : BuildServiceParameters {
        /** Absolute, normalized project root directory. */
        public val projectRootPath: Property<String>

        /** Name of the [StigProjectConfigurationAccessMode] to take. */
        public val accessMode: Property<String>
    }

    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /**
     * Takes the access the parameters name, waiting while a conflicting holder has the lock, then
     * calls [onAcquired] with the lock file and the mode. Does nothing while the access is held.
     */
    @Synchronized
    public fun acquire(onAcquired: (Path, StigProjectConfigurationAccessMode) -> Unit) {
        if (lock != null) return
        val mode = StigProjectConfigurationAccessMode.valueOf(parameters.accessMode.get())
        val lockFile = Path.of(parameters.projectRootPath.get()).resolve(StigUpdateLease.LOCK_PATH)
        val shared = mode == StigProjectConfigurationAccessMode.READ
        val opened = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)
        lock = try {
            opened.tryLock(0, Long.MAX_VALUE, shared) ?: run {
                LOGGER.lifecycle(
                    "Waiting for {} access to the project configuration: {}",
                    if (shared) "shared read" else "exclusive edit",
                    lockFile,
                )
                opened.lock(0, Long.MAX_VALUE, shared)
            }
        } catch (failure: Exception) {
            opened.close()
            throw failure
        }
        channel = opened
        onAcquired(lockFile, mode)
    }

    /** Gives the access back; does nothing when none is held. */
    @Synchronized
    public fun release() {
        lock?.release()
        lock = null
        channel?.close()
        channel = null
    }

    override fun close() {
        release()
    }

    public companion object {
        private val LOGGER = Logging.getLogger(StigProjectConfigurationAccessCoordinator::class.java)

        /**
         * Tasks that edit the project configuration: stigUpdate (gradle.properties, wrapper and
         * verification files), stigInitElement and stigImportComponents (settings and module build
         * files), stigConfigureAnalysis (the element's Gradle configuration) and
         * stigConfirmFunctionRewriteRules (the root build file).
         */
        private val EDITING_TASKS = setOf(
            "stigUpdate",
            "stigInitElement",
            "stigImportComponents",
            "stigConfigureAnalysis",
            "stigConfirmFunctionRewriteRules",
        )

        /** Name of the coordinator service for the project at [projectRoot]. */
        public fun serviceName(projectRoot: Path): String = "stigProjectConfigurationAccess:$projectRoot"

        /**
         * The task paths a command line selects: its task names without their task options (`--x`,
         * `--x=value`). An option value given as a separate word counts as a path.
         */
        public fun configurationAccessTaskPaths(taskNames: List<String>): List<String> =
            taskNames.filterNot { it.startsWith("-") }

        /** EDIT when any selected task edits the project configuration, else READ. */
        public fun accessMode(taskNames: List<String>): StigProjectConfigurationAccessMode =
            if (configurationAccessTaskPaths(taskNames).any { it.substringAfterLast(':') in EDITING_TASKS }) {
                StigProjectConfigurationAccessMode.EDIT
            } else {
                StigProjectConfigurationAccessMode.READ
            }

        /**
         * A selection that edits the project configuration holds it exclusively for the whole
         * build, so it runs alone: only `clean` may accompany it.
         */
        public fun validateTaskSelection(taskNames: List<String>) {
            val paths = configurationAccessTaskPaths(taskNames)
            val editing = paths.filter { it.substringAfterLast(':') in EDITING_TASKS }
            if (editing.isEmpty()) return
            require(paths.all { it in editing || it.substringAfterLast(':') == "clean" }) {
                "Run ${editing.distinct().joinToString()} separately from builds and report generation."
            }
        }
    }
}
