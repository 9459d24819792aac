/*
 * Replaces a file atomically: bytes go to a temporary sibling that is renamed over the
 * destination, keeping the old file's POSIX permissions.
 */
package ai.melrora.stig.execution

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFileAttributeView

object StigAtomicFiles {
    fun write(destination: Path, bytes: ByteArray) {
        Files.createDirectories(destination.parent)
        // The temporary file sits in the same directory, so the rename stays on one file system,
        // as ATOMIC_MOVE requires.
        val temporary = Files.createTempFile(destination.parent, ".${destination.fileName}-", ".tmp")
        try {
            Files.write(temporary, bytes)
            if (Files.exists(destination) &&
                Files.getFileAttributeView(destination, PosixFileAttributeView::class.java) != null
            ) {
                Files.setPosixFilePermissions(temporary, Files.getPosixFilePermissions(destination))
            }
            Files.move(
                temporary,
                destination,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // This does nothing after a successful move; on failure it removes the leftover
            // temporary file.
            Files.deleteIfExists(temporary)
        }
    }
}
