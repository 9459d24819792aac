/*
 * Runs a resumable STIG release update against a project's gradle.properties and records each step
 * in a JSON state file, so that separate Gradle invocations can continue where the previous one
 * stopped. run takes an exclusive file lock. It then either resumes an unfinished saved update, or
 * picks a release from the catalog and saves it as SELECTED before handing off to resume. resume
 * moves the saved phase forward: it prepares a verification digest, rewrites the stigVersion pin
 * and stops for a reload, then refreshes and later verifies dependencies under the new version
 * before marking the update COMPLETE. readState validates the saved state before any step relies
 * on it, and every file write goes through atomicWrite.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.StringReader
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFileAttributeView
import java.util.Properties
import org.semver4j.Semver

/**
 * Drives a STIG release update for the project in [root], persisting its progress so an
 * interrupted update can be resumed.
 */
internal class StigUpdateWorkflow(private val root: Path) {
    /**
     * Fails while a started STIG release update has not reached its complete phase; missing state
     * is accepted.
     */
    fun checkDependencyMaintenance() {
        // When no state file exists, readState returns null, so a project that never started an
        // update passes this check.
        val state = readState() ?: return
        require(state.phase == StigUpdatePhase.COMPLETE) {
            "A STIG release update is unfinished. Resume the same stigUpdate release command before checksum maintenance."
        }
    }

    /**
     * Returns LocalSource, UpToDate, Cancelled or the result of resume. releases supplies
     * candidate versions, prepareVerification turns a target version into a policy digest, and
     * verifyDependencies receives whether this pass refreshes as well as verifies. choose is
     * called only when requestedLevel is null, and returning null cancels before any state is
     * written.
     */
    fun run(
        runningVersion: String,
        source: String,
        releases: () -> List<String>,
        prepareVerification: (String) -> String,
        verifyDependencies: (Boolean) -> Unit,
        loadedVerificationDigest: String,
        currentVerificationDigest: () -> String = { loadedVerificationDigest },
        requestedLevel: StigUpdateLevel? = null,
        choose: (List<StigReleaseChoice>) -> StigReleaseChoice?,
    ): StigUpdateResult {
        // A local source returns before any directory, lock or state file is touched.
        if (source == "local") return StigUpdateResult.LocalSource
        require(source == "published") { "Invalid stigSource='$source'. Expected published or local." }

        Files.createDirectories(stateFile.parent)
        val lockFile = stateFile.resolveSibling("update.lock")
        FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            .use { channel ->
                val lock = channel.tryLock() ?: error("Another stigUpdate is running in $root.")
                lock.use {
                    // State is read only after the lock is held, so two runs cannot both start a
                    // new update.
                    val pending = readState()
                    if (pending != null && pending.phase != StigUpdatePhase.COMPLETE) {
                        // A pending update whose level is above requestedLevel is refused rather
                        // than resumed or replaced. With no requested level, any pending update
                        // resumes.
                        require(requestedLevel == null || pending.level <= requestedLevel) {
                            "The pending ${pending.level.name.lowercase()} update exceeds the requested update level. Resume its original command."
                        }
                        return resume(
                            pending,
                            runningVersion,
                            prepareVerification,
                            verifyDependencies,
                            loadedVerificationDigest,
                            currentVerificationDigest,
                        )
                    }

                    val current = readProperties().getProperty("stigVersion")?.trim()
                    require(!current.isNullOrEmpty()) { "stigUpdate requires stigVersion in $propertiesFile." }
                    // Choices are computed relative to the running plugin version, so the loaded
                    // plugin must match the pinned one.
                    require(runningVersion == current) {
                        "gradle.properties selects STIG $current, but this build loaded $runningVersion. Run ./gradlew stigUpdate again with the configured plugin version."
                    }

                    val choices =
                        StigReleaseCatalog.choices(current, releases()).filter {
                            requestedLevel == null || it.level <= requestedLevel
                        }
                    if (choices.isEmpty()) return StigUpdateResult.UpToDate(current)
                    // With a requested level, the last entry of the filtered catalog list is taken
                    // without asking. Without one, the caller decides.
                    val choice = if (requestedLevel != null) choices.last() else (choose(choices) ?: return StigUpdateResult.Cancelled)
                    // Rejects a choose callback that returns an object equal to none of the
                    // offered choices.
                    require(choice in choices) {
                        "The selected STIG release was not offered by the release catalog."
                    }
                    val selected =
                        StigUpdateState(
                            schemaVersion = 2,
                            fromVersion = current,
                            targetVersion = choice.version,
                            level = choice.level,
                            phase = StigUpdatePhase.SELECTED,
                        )
                    // The selection is persisted before any further work, so an interruption from
                    // here on leaves a SELECTED state to resume.
                    writeState(selected)
                    return resume(
                        selected,
                        runningVersion,
                        prepareVerification,
                        verifyDependencies,
                        loadedVerificationDigest,
                        currentVerificationDigest,
                    )
                }
            }
    }

    /**
     * Performs the next steps for the saved phase and persists each new phase before returning. A
     * call either stops at AWAITING_RELOAD after ensuring the pin names the target, or, once the
     * target is loaded, returns AwaitingVerification on the first pass and Complete on the next.
     */
    private fun resume(
        state: StigUpdateState,
        runningVersion: String,
        prepareVerification: (String) -> String,
        verifyDependencies: (Boolean) -> Unit,
        loadedVerificationDigest: String,
        currentVerificationDigest: () -> String,
    ): StigUpdateResult {
        val current = readProperties().getProperty("stigVersion")?.trim()
        // The pin may be at either end of the update. Any other value means it was edited outside
        // this workflow.
        require(current == state.fromVersion || current == state.targetVersion) {
            "Update ${state.fromVersion} -> ${state.targetVersion} is unfinished, but stigVersion is '$current'. " +
                "Restore the selected pin before resuming; saved progress is in $stateFile."
        }
        require(runningVersion == state.fromVersion || runningVersion == state.targetVersion) {
            "Update ${state.fromVersion} -> ${state.targetVersion} cannot resume under STIG $runningVersion. Saved progress is in $stateFile."
        }

        var active = state
        // The digest is prepared once per update and saved, so later resumes reuse it. The branch
        // below tests the state as passed in, so the call that first prepares a digest does not
        // verify in that same call.
        if (active.verificationDigest == null) {
            val digest = prepareVerification(active.targetVersion)
            // Exactly 64 lowercase hexadecimal characters are accepted, the same pattern readState
            // enforces.
            require(digest.matches(Regex("[0-9a-f]{64}"))) {
                "Invalid prepared verification policy digest."
            }
            active = active.copy(schemaVersion = 2, verificationDigest = digest)
            writeState(active)
        }

        // This branch runs only when both the pin and the loaded plugin are already the target and
        // a digest was saved by an earlier call.
        if (current == state.targetVersion && runningVersion == state.targetVersion &&
            state.verificationDigest != null
        ) {
            // The policy loaded by this build must equal the saved digest, so an edit between
            // invocations stops the update.
            require(loadedVerificationDigest == state.verificationDigest) {
                "Dependency verification policy changed during this update. Review it and restore the authenticated policy before resuming."
            }

            // The first pass after reload refreshes and records the resulting policy digest;
            // the following pass only verifies and completes the update.
            val refreshingAndVerifying = state.phase != StigUpdatePhase.AWAITING_VERIFICATION
            verifyDependencies(refreshingAndVerifying)

            if (refreshingAndVerifying) {
                val awaitingFinalCheck =
                    active.copy(
                        phase = StigUpdatePhase.AWAITING_VERIFICATION,
                        verificationDigest = currentVerificationDigest(),
                    )
                writeState(awaitingFinalCheck)
                return StigUpdateResult.AwaitingVerification(awaitingFinalCheck)
            }

            val complete = active.copy(phase = StigUpdatePhase.COMPLETE)
            writeState(complete)
            return StigUpdateResult.Complete(complete)
        }

        // If the pin still names the old version, it may be rewritten only from SELECTED under the
        // old plugin. If it already names the target, for example after an earlier write of the
        // pin whose state write did not follow, the rewrite is skipped.
        if (current == state.fromVersion) {
            require(state.phase == StigUpdatePhase.SELECTED && runningVersion == state.fromVersion) {
                "The STIG version pin changed after the update began. " +
                    "Restore stigVersion=${state.targetVersion} and rerun ./gradlew stigUpdate. " +
                    "Saved progress is in $stateFile."
            }
            updatePin(state.fromVersion, state.targetVersion)
        }
        // AwaitingReload tells the caller that a new Gradle invocation is needed to load the
        // target version.
        val awaitingReload = active.copy(phase = StigUpdatePhase.AWAITING_RELOAD)
        writeState(awaitingReload)
        return StigUpdateResult.AwaitingReload(awaitingReload)
    }

    private fun readProperties(): Properties {
        require(Files.isRegularFile(propertiesFile)) { "stigUpdate requires $propertiesFile." }
        val properties = parseProperties(Files.readString(propertiesFile))
        // A missing stigSource counts as published.
        require(properties.getProperty("stigSource", "published").trim() == "published") {
            "stigUpdate requires stigSource=published in $propertiesFile."
        }
        return properties
    }

    /** Modifies only the single existing stigVersion value, preserving all unrelated text exactly. */
    private fun updatePin(expected: String, target: String) {
        val original = Files.readString(propertiesFile)
        val parsed = parseProperties(original)
        require(parsed.getProperty("stigVersion")?.trim() == expected &&
            parsed.getProperty("stigSource", "published").trim() == "published") {
            "STIG source or version changed while selecting an update. Rerun stigUpdate to resume the saved target."
        }
        // The regex is multiline, so every stigVersion assignment in the file is found. Zero or
        // several matches refuse the edit.
        val matches = VERSION_LINE.findAll(original).toList()
        require(matches.size == 1 && matches[0].groupValues[2].trim() == expected) {
            "Expected one single-line stigVersion assignment in $propertiesFile; no version was changed."
        }
        // Only the value group is replaced, so prefix and trailing whitespace survive. For
        // example, "stigVersion = 1.2.0  " becomes "stigVersion = 1.3.0  ".
        val updated = original.replaceRange(checkNotNull(matches[0].groups[2]).range, target)
        val expectedProperties = Properties().apply {
            putAll(parsed)
            // Properties.load keeps trailing whitespace in values, so the expected value is the
            // target followed by the captured trailing whitespace.
            setProperty("stigVersion", target + matches[0].groupValues[3])
        }
        // Reparsing catches text edits that change meaning through escapes or continuation lines,
        // for instance altering another key or leaving the value different from the target.
        require(parseProperties(updated) == expectedProperties) {
            "Cannot update stigVersion without changing another property in $propertiesFile."
        }
        atomicWrite(propertiesFile, updated)
    }

    fun readState(): StigUpdateState? {
        if (!Files.exists(stateFile)) return null
        return try {
            // Any parse or validation failure below is rethrown as IllegalStateException, so a
            // corrupt state file blocks both run and checkDependencyMaintenance instead of being
            // ignored.
            val state = mapper.readValue<StigUpdateState>(Files.readString(stateFile))
            require(state.schemaVersion in 1..2) {
                "Unsupported update state version ${state.schemaVersion}."
            }
            require(state.verificationDigest == null || state.verificationDigest.matches(Regex("[0-9a-f]{64}"))) {
                "Invalid verification policy digest."
            }
            // AWAITING_VERIFICATION is only valid with a saved digest, because the final pass
            // compares the loaded policy against it.
            require(state.phase != StigUpdatePhase.AWAITING_VERIFICATION ||
                state.verificationDigest != null) {
                "Missing authenticated verification policy for the final update check."
            }
            val original = requireNotNull(Semver.parse(state.fromVersion)) { "Invalid original version." }
            val target = requireNotNull(Semver.parse(state.targetVersion)) { "Invalid target version." }
            require(target.isStable && target > original) { "The update target must be a newer stable release." }
            // The level is recomputed from the catalog for this one version pair and must equal
            // the saved level.
            require(StigReleaseCatalog.choices(state.fromVersion, listOf(state.targetVersion)).single().level == state.level) {
                "The update level does not match its saved target."
            }
            state
        } catch (exception: Exception) {
            throw IllegalStateException("Cannot resume STIG update from $stateFile: ${exception.message}", exception)
        }
    }

    private fun writeState(state: StigUpdateState) {
        atomicWrite(stateFile, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(state) + "\n")
    }

    private fun atomicWrite(destination: Path, content: String) {
        // The temporary file is created in the destination's directory, so the move stays on one
        // filesystem where an atomic rename is possible.
        val temporary =
            Files.createTempFile(destination.parent, ".${destination.fileName}-", ".tmp")
        try {
            Files.writeString(temporary, content)
            // On POSIX filesystems an existing file's permissions are copied, so the replacement
            // keeps its mode.
            if (Files.exists(destination) &&
                Files.getFileAttributeView(destination, PosixFileAttributeView::class.java) != null
            ) {
                Files.setPosixFilePermissions(temporary, Files.getPosixFilePermissions(destination))
            }
            // The content is forced to storage before the rename, so the destination never points
            // at unflushed data.
            FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
            Files.move(
                temporary,
                destination,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary file is gone, so this only removes leftovers
            // from a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }

    private val propertiesFile: Path = root.resolve("gradle.properties")
    private val stateFile: Path = root.resolve(STATE_PATH)

    companion object {
        // Resolved against root; the lock file sits beside it in the same directory.
        const val STATE_PATH = ".gradle/stig/update.json"

        /** Captures the prefix, the value and the trailing whitespace of a stigVersion line. */
        private val VERSION_LINE =
            Regex(
                "(?m)^([\\t ]*stigVersion[\\t ]*[=:][\\t ]*)([^\\r\\n]*?)([\\t ]*)(?=\\r?$)",
            )

        private fun parseProperties(text: String): Properties =
            Properties().also { StringReader(text).use(it::load) }
    }

    private val mapper = jacksonObjectMapper()
}
