package ai.melrora.stig.gradle.settings

import ai.melrora.stig.gradle.verification.StigUpdateLease
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.provider.Property
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters

/**
 * Creates the project's configuration-access lock file ([StigUpdateLease.LOCK_PATH], the file the
 * update lease locks) and its directory when they are missing, and yields the lock file's path.
 */
public abstract class PrepareStigProjectConfigurationLockFile :
    ValueSource<String, PrepareStigProjectConfigurationLockFile.Parameters> {

    public interface Parameters : ValueSourceParameters {
        /** Absolute, normalized project root directory. */
        public val projectRootPath: Property<String>
    }

    override fun obtain(): String {
        val lockFile = Path.of(parameters.projectRootPath.get()).resolve(StigUpdateLease.LOCK_PATH)
        Files.createDirectories(lockFile.parent)
        try {
            Files.createFile(lockFile)
        } catch (alreadyThere: FileAlreadyExistsException) {
            // Another build created it first.
        }
        return lockFile.toString()
    }
}
