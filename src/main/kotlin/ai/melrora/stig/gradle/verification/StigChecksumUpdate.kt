/*
 * Keeps a rollback copy of gradle/verification-metadata.xml while checksums are regenerated.
 * prepare saves it, check validates the new policy against it and restores it on failure, and
 * complete discards it.
 */
package ai.melrora.stig.gradle.verification

import java.nio.file.Files
import java.nio.file.Path

/** Transient rollback record for STIG checksum freshness verification. */
object StigChecksumUpdate {
  private fun policy(root: Path): Path = root.resolve("gradle/verification-metadata.xml")
    private fun baseline(root: Path): Path = root.resolve(".gradle/stig/checksum-update/before.xml")
  private fun absent(root: Path): Path = baseline(root).resolveSibling("was-absent")

  fun prepare(root: Path) {
    // An existing baseline is kept, so repeated calls preserve the earliest snapshot.
    if (Files.exists(baseline(root))) return
    val current = policy(root)
    // The marker records that no policy existed, so restore deletes the policy instead of
    // rewriting it.
    if (Files.exists(current)) Files.deleteIfExists(absent(root))
    else StigDependencyVerification.atomicWrite(absent(root), ByteArray(0))
    StigDependencyVerification.atomicWrite(
      baseline(root), if (Files.exists(current)) Files.readAllBytes(current) else StigDependencyVerification.emptyChecksumPolicy())
  }

  fun check(root: Path): Int {
    check(Files.isRegularFile(baseline(root))) { "Missing checksum-update baseline in $root." }
    return try {
      StigDependencyVerification.validateChecksumUpdate(Files.readAllBytes(policy(root)), Files.readAllBytes(baseline(root)))
    } catch (failure: Exception) {
      // Rolls back before rethrowing, so the previous policy survives a rejected update.
      restore(root)
      throw failure
    }
  }

  fun restore(root: Path) {
        if (!Files.isRegularFile(baseline(root))) return
    if (Files.exists(absent(root))) Files.deleteIfExists(policy(root))
    else StigDependencyVerification.atomicWrite(policy(root), Files.readAllBytes(baseline(root)))
  }

  fun complete(root: Path) {
    Files.deleteIfExists(baseline(root))
    Files.deleteIfExists(absent(root))
  }
}
