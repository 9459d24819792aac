/*
 * Runs STIG maintenance in two roles: an outer task that picks a mode from its flags, and a nested
 * worker build that only resolves dependencies. The outer run either refreshes checksums without
 * choosing a version, or gives release lookup, the release prompt, verification-policy setup and
 * dependency passes to StigUpdateWorkflow and reports its result. Each dependency pass starts a
 * new Gradle build of ":stigUpdate --dependencies" with a worker project property. In that build,
 * preparedResolution resolves dependencies when first read and update() checks the mode.
 * refreshChecksums wraps its passes in StigChecksumUpdate prepare, check and complete, and calls
 * restore on any exception.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.verification.StigChecksumUpdate
import ai.melrora.stig.gradle.verification.StigUpdateRuntime
import java.nio.file.Files
import java.nio.file.Path
import javax.inject.Inject
import org.gradle.StartParameter
import org.gradle.api.BuildCancelledException
import org.gradle.api.DefaultTask
import org.gradle.api.artifacts.verification.DependencyVerificationMode
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.UntrackedTask
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Guided STIG maintenance for one consumer. It requires strict dependency
 * verification and refreshes dependency checksums in a separate worker build
 * without changing existing checksum pins.
 */
@UntrackedTask(because = "Each invocation must check pending progress or ask for a new release choice.")
@DisableCachingByDefault(because = "Updates the consumer's version pin and persistent update progress.")
internal abstract class StigUpdateTask : DefaultTask() {
    /**
     * Taken when the task is built. In a worker build this is the StartParameter that
     * runDependencyPass configured, so the worker flags and lock and verification modes are read
     * from here.
     */
    private val invocation: StartParameter = project.gradle.startParameter

    // Dependency resolution is prepared at most once per task instance.
    private val preparedResolution: Provider<String> =
        run {
            // The lazy delegate runs prepareDependencyResolution only on the first read. A dry run
            // yields "none" without resolving. Otherwise the value is "none", "verify" or
            // "write-locks".
            val resolved by lazy { if (invocation.isDryRun) "none" else prepareDependencyResolution() }
            project.providers.provider { resolved }
        }

    /**
     * Consumer root. It is the working directory of worker builds and the base for checksum,
     * policy and updater files.
     */
    @get:Internal abstract val consumerDirectory: DirectoryProperty
    @get:Input abstract val runningVersion: Property<String>
    @get:Input abstract val stigSource: Property<String>
    @get:Input abstract val releaseMetadataUrl: Property<String>
    @get:Input abstract val offline: Property<Boolean>
    @get:Input abstract val verificationRepositoryUrl: Property<String>
    /**
     * Optional override. When unset, prepareVerification falls back to the key bundled in the
     * plugin's resources.
     */
    @get:InputFile @get:Optional @get:PathSensitive(PathSensitivity.NONE)
    abstract val releasePublicKey: RegularFileProperty
    /**
     * Defaults to the bundled fingerprint resource with surrounding whitespace trimmed.
     */
    @get:Input abstract val releaseKeyFingerprint: Property<String>
    @get:Input @get:Option(
        option = "dependencies",
        description = "Write missing SHA-256 checksums and strictly verify current dependencies and IDEA sources without changing the STIG version.",
    )
    /**
     * Worker builds are always launched with this flag, so it is true in every nested pass.
     */
    abstract val dependenciesOnly: Property<Boolean>

    @get:Input @get:Option(
        option = "none",
        description = "Keep the selected STIG version and repair dependency locks and checksums.",
    )
    abstract val none: Property<Boolean>

    @get:Input @get:Option(
        option = "devel",
        description = "Align dependencies with the configured local STIG checkout.",
    )
    abstract val devel: Property<Boolean>

    @get:Input @get:Option(
        option = "yes",
        description = "Accept new checksum additions after the existing-pin and signing-policy checks.",
    )
    abstract val yes: Property<Boolean>

    @get:Input @get:Option(
        option = "patch",
        description = "Update to the latest stable STIG patch release and refresh dependency checksums.",
    )
    abstract val patch: Property<Boolean>

    @get:Input @get:Option(
        option = "minor",
        description = "Update to the latest stable STIG release within the current major version and refresh dependency checksums.",
    )
    abstract val minor: Property<Boolean>

    @get:Input @get:Option(
        option = "major",
        description = "Update to the latest stable STIG release, including major upgrades, and refresh dependency checksums.",
    )
    abstract val major: Property<Boolean>

    /**
     * Every mode flag defaults to false, so requestedLevel counts only flags given on the command
     * line.
     */
    init {
        releaseMetadataUrl.convention("https://plugins.gradle.org/m2/ai/melrora/stig/ai.melrora.stig.gradle.plugin/maven-metadata.xml")
        stigSource.convention("published")
        offline.convention(false)
        verificationRepositoryUrl.convention("https://plugins.gradle.org/m2/ai/melrora/stig-gradle-plugin/")
        dependenciesOnly.convention(false)
        none.convention(false)
        devel.convention(false)
        yes.convention(false)
        patch.convention(false)
        minor.convention(false)
        major.convention(false)
        releaseKeyFingerprint.convention(
            project.providers.provider {
                String(signingResource("stig-release-key.fingerprint"), Charsets.UTF_8).trim()
            },
        )
        notCompatibleWithConfigurationCache("Explicit update maintenance resolves project dependency models and refreshes their locks.")
    }

    /**
     * Kotlin binds && tighter than ||, so this reads worker(invocation) || (dependenciesOnly &&
     * writeDependencyVerifications not empty). A direct "--dependencies
     * --write-verification-metadata sha256" run counts as a worker; plain "--dependencies" does
     * not.
     */
    @get:Internal
    val dependencyWorker: Boolean
        get() = StigUpdateInvocation.worker(invocation) || dependenciesOnly.get() &&
            invocation.writeDependencyVerifications.isNotEmpty()

    @get:Inject protected abstract val userInputHandler: UserInputHandler

    /**
     * Reached through preparedResolution. Non-worker invocations return "none" without resolving
     * anything.
     */
    private fun prepareDependencyResolution(): String {
        if (invocation.dependencyVerificationMode != DependencyVerificationMode.STRICT) {
            throw IllegalStateException("stigUpdate requires strict dependency verification.")
        }
        if (!dependencyWorker) return "none"
        // A direct --dependencies run that writes metadata is not a nested pass, so it gets the
        // workflow's maintenance check here before resolving.
        if (!StigUpdateInvocation.worker(invocation)) {
            StigUpdateWorkflow(consumerDirectory.get().asFile.toPath()).checkDependencyMaintenance()
        }
        // The returned tag records the lock mode used, and requirePreparedDependencies compares it
        // with the mode seen later in update().
        val refreshLocks = invocation.isWriteDependencyLocks
        verifyDependencies(refreshLocks)
        return if (refreshLocks) "write-locks" else "verify"
    }

    protected open fun verificationPolicyDigest(): String =
        StigUpdateVerification.policyDigest(consumerDirectory.get().asFile.toPath())

    protected open fun verifyDependencies(refreshLocks: Boolean) {
        // Guards against a caller passing a lock mode that differs from the invocation's own
        // --write-locks setting.
        if (invocation.isWriteDependencyLocks != refreshLocks) {
            throw IllegalStateException("Dependency lock mode does not match the internal stigUpdate pass.")
        }
        StigDependencyResolution.resolve(project.rootProject)
    }

    /**
     * Strict verification is checked again here because dependency preparation may not have run in
     * a non-worker invocation.
     */
    @TaskAction
    fun update() {
        if (invocation.dependencyVerificationMode != DependencyVerificationMode.STRICT) {
            throw IllegalStateException("stigUpdate requires strict dependency verification.")
        }
        val root = consumerDirectory.get().asFile.toPath()
        val requestedLevel = requestedLevel()
        // Worker path: it confirms resolution ran in the matching lock mode. It installs the
        // updater only on passes that do not write verification metadata.
        if (dependencyWorker) {
            requirePreparedDependencies(invocation.isWriteDependencyLocks)
            if (invocation.writeDependencyVerifications.isEmpty()) installUpdater()
            logger.lifecycle("Resolved dependency classpaths and IDEA sources.")
            return
        }
        // --devel is only accepted with a local source, and it then takes the
        // dependency-maintenance branch below.
        if (devel.get() && stigSource.get() != "local") {
            throw IllegalArgumentException("--devel requires stigSource=local in gradle.properties.")
        }
        // Branch with no version selection. Release levels are rejected here because they need the
        // published source.
        if (dependenciesOnly.get() || none.get() || devel.get() || stigSource.get() == "local") {
            if (requestedLevel != null) {
                throw IllegalArgumentException("STIG release options require stigSource=published. Use --dependencies for the local checkout.")
            }
            StigUpdateWorkflow(root).checkDependencyMaintenance()
            // Locks are refreshed for --write-locks, --none, --devel, or a local source without
            // --dependencies. For example, local source with --dependencies gives false || false
            // || false || (true && false) = false, so locks are only verified.
            refreshChecksums(
                invocation.isWriteDependencyLocks || none.get() || devel.get() ||
                    stigSource.get() == "local" && !dependenciesOnly.get(),
            )
            installUpdater()
            logger.lifecycle("Dependency checksums updated and strict verification passed; no STIG version was selected.")
            return
        }
        // The release path imports a signed policy, so generating verification metadata in the
        // same run is refused.
        if (invocation.writeDependencyVerifications.isNotEmpty()) {
            throw IllegalStateException("stigUpdate requires strict verification without --write-verification-metadata. It imports an authenticated release policy.")
        }
        // Captured before the workflow runs, so the workflow can compare the policy loaded at
        // start with the one returned later by verificationPolicyDigest.
        val startingPolicyDigest = verificationPolicyDigest()

        val workflow = StigUpdateWorkflow(root)
        val result = workflow.run(
            runningVersion = runningVersion.get(),
            source = stigSource.get(),
            releases = {
                logger.lifecycle("Checking published STIG releases...")
                StigReleaseCatalog.read(releaseMetadataUrl.get(), offline.get())
            },
            choose = ::chooseRelease,
            verifyDependencies = { refreshLocks ->
                if (refreshLocks) {
                    refreshChecksums(true)
                } else {
                    runDependencyPass(writeChecksums = false, refreshLocks = false)
                }
            },
            loadedVerificationDigest = startingPolicyDigest,
            currentVerificationDigest = ::verificationPolicyDigest,
            prepareVerification = ::prepareVerification,
            requestedLevel = requestedLevel,
        )
        // Each workflow outcome maps to a message. AwaitingReload and AwaitingVerification tell
        // the user to run the task again.
        when (result) {
            is StigUpdateResult.AwaitingReload ->
                "STIG update ${result.state.fromVersion} -> ${result.state.targetVersion}: version pin saved."
                    .also(logger::lifecycle)
                    .also {
                        logger.lifecycle("Run ./gradlew stigUpdate again to load STIG ${result.state.targetVersion} and resume this update.")
                    }

            // Local sources are handled by the branch above, so reaching this case means the two
            // checks disagree.
            StigUpdateResult.LocalSource -> throw IllegalStateException("Local dependency maintenance must run before release selection.")
            StigUpdateResult.Cancelled -> logger.lifecycle("No STIG update selected; the version pin is unchanged.")
            is StigUpdateResult.UpToDate -> {
                // Even when no newer release applies, checksums are refreshed without lock writes
                // and strictly re-verified.
                refreshChecksums(false)
                logger.lifecycle("STIG ${result.version} is up to date for the selected update level; dependency checksums verified.")
            }

            is StigUpdateResult.AwaitingVerification ->
                logger.lifecycle("STIG ${result.state.targetVersion}: dependency locks and checksums refreshed; strict verification passed.")
                    .also {
                        logger.lifecycle("Run ./gradlew stigUpdate again to verify the saved locks and finish this update.")
                    }

            is StigUpdateResult.Complete ->
                logger.lifecycle(
                    "STIG version update ${result.state.fromVersion} -> ${result.state.targetVersion} complete: " +
                        "the selected plugin, dependency locks, and IDEA sources passed strict verification.",
                )
        }
    }

    /**
     * Uses the configured public key file if set, else the bundled key. It returns whatever
     * StigUpdateVerification.prepare produces for this version.
     */
    protected open fun prepareVerification(version: String): String {
        logger.lifecycle("Authenticating the dependency verification bundle for STIG $version...")
        val key = releasePublicKey.orNull?.asFile?.readBytes()
            ?: signingResource("stig-release-key.asc")
        return StigUpdateVerification.prepare(
            consumerDirectory.get().asFile.toPath(),
            version,
            verificationRepositoryUrl.get(),
            key,
            releaseKeyFingerprint.get(),
            offline.get(),
        )
    }

    /**
     * Order: snapshot the policy, run a writing pass, count additions, ask for approval if needed,
     * re-verify without writing, then complete. Any exception along the way restores the snapshot
     * and rethrows.
     */
    protected open fun refreshChecksums(refreshLocks: Boolean) {
        val root = consumerDirectory.get().asFile.toPath()
        StigChecksumUpdate.prepare(root)
        try {
            runDependencyPass(writeChecksums = true, refreshLocks = refreshLocks)
            val added = StigChecksumUpdate.check(root)
            // With no additions, or with --yes, there is no prompt. The prompt's default answer is
            // false, so an empty reply rejects.
            if (added > 0 && !yes.get()) {
                logger.lifecycle("Review $added new artifact checksums in ${root.resolve("gradle/verification-metadata.xml")}.")
                val accepted = userInputHandler.askUser { questions ->
                    questions.askBooleanQuestion("Accept the new SHA-256 checksums?", false)
                }.get()
                if (!accepted) {
                    throw IllegalStateException("New checksums were not approved; the accepted policy is restored. Use --yes to accept additions.")
                }
            }
            // A second pass with checksum writing off checks the newly written entries under
            // strict verification before they are kept.
            runDependencyPass(writeChecksums = false, refreshLocks = false)
            StigChecksumUpdate.complete(root)
            logger.lifecycle("Added SHA-256 checksums for $added artifacts; existing checksum pins were preserved.")
        } catch (failure: Exception) {
            StigChecksumUpdate.restore(root)
            throw failure
        }
    }

    /**
     * Builds a nested invocation from the current one and keeps offline mode, logging, console,
     * worker count and init scripts. It forces strict verification and sets the worker property to
     * "write" or "verify".
     */
    protected open fun runDependencyPass(writeChecksums: Boolean, refreshLocks: Boolean) {
        val current = invocation as StartParameterInternal
        val worker = current.newBuild().apply {
            currentDir = consumerDirectory.get().asFile
            setTaskNames(listOf(":stigUpdate", "--dependencies"))
            projectProperties = current.projectProperties +
                ("ai.melrora.stig.update.worker" to if (writeChecksums) "write" else "verify")
            isOffline = current.isOffline
            // Writing passes refresh dependencies only when online. For example, offline with
            // writeChecksums=true keeps the current refresh setting, which is false unless
            // --refresh-dependencies was given.
            isRefreshDependencies = current.isRefreshDependencies || writeChecksums && !current.isOffline
            isWriteDependencyLocks = refreshLocks
            dependencyVerificationMode = DependencyVerificationMode.STRICT
            // SHA-256 is requested only when writing. An empty list makes the worker take the
            // verify-only route, which also installs the updater.
            writeDependencyVerifications = if (writeChecksums) listOf("sha256") else emptyList()
            logLevel = current.logLevel
            consoleOutput = current.consoleOutput
            maxWorkerCount = current.maxWorkerCount
            initScripts = current.initScripts
        }
        StigUpdateBuildRunner.run(worker, services)
    }

    /**
     * Returns null when the user picks "Cancel", when no console is attached (the prompt then
     * answers Cancel), or when the chosen text matches zero or several choices.
     */
    internal fun chooseRelease(choices: List<StigReleaseChoice>): StigReleaseChoice? {
        val cancel = "Cancel"
        val selected = userInputHandler.askUser { questions ->
            questions.choice("Select a STIG update from ${runningVersion.get()}", choices.map { it.toString() } + cancel)
                .defaultOption(cancel)
                .whenNotConnected(cancel)
                .ask()
        }.get()
        // An interrupted prompt stops the build instead of being treated as a cancel.
        if (userInputHandler.interrupted()) throw BuildCancelledException("STIG update selection was interrupted.")
        return choices.singleOrNull { it.toString() == selected }
    }

    /**
     * The first read here triggers preparedResolution. A "none" result, or a lock mode that
     * differs from the current invocation's, fails the task.
     */
    private fun requirePreparedDependencies(refreshLocks: Boolean) {
        if (preparedResolution.get() != if (refreshLocks) "write-locks" else "verify") {
            throw IllegalStateException("STIG dependency resolution was not prepared for this update. Run stigUpdate in a fresh Gradle invocation.")
        }
    }

    /**
     * At most one of patch, minor, major, dependencies, none and devel may be set; --yes is not
     * counted. For example, --patch --none gives 1 + 1 = 2, which is rejected. With no flags the
     * result is null, meaning the workflow receives no preset level.
     */
    private fun requestedLevel(): StigUpdateLevel? {
        val levels = listOf(
            patch.get() to StigUpdateLevel.PATCH,
            minor.get() to StigUpdateLevel.MINOR,
            major.get() to StigUpdateLevel.MAJOR,
        ).filter { it.first }.map { it.second }
        if (levels.size + listOf(dependenciesOnly.get(), none.get(), devel.get()).count { it } > 1) {
            throw IllegalArgumentException("Choose exactly one update mode: --patch, --minor, --major, --devel, or --none (--dependencies is an alias).")
        }
        return levels.singleOrNull()
    }

    private fun installUpdater() {
        installUpdater(consumerDirectory.get().asFile.toPath())
    }

    /**
     * Reads a bundled signing file from this plugin's class loader, and fails if the resource is
     * missing.
     */
    private fun signingResource(name: String): ByteArray =
        StigUpdateTask::class.java.classLoader
            .getResourceAsStream("META-INF/ai.melrora.stig/signing/$name")
            ?.use { it.readBytes() }
            ?: throw IllegalStateException("The running STIG plugin is missing its pinned release certificate: $name")

    companion object {
        // Skips consumers without a gradlew file. Otherwise it passes the bundled updater jar
        // bytes to StigUpdateRuntime for that root.
        fun installUpdater(root: Path) {
            if (!Files.isRegularFile(root.resolve("gradlew"))) return
            val jar = StigUpdateTask::class.java.classLoader
                .getResourceAsStream("META-INF/ai.melrora.stig/update/stig-update.jar")
                ?.use { it.readAllBytes() }
                ?: throw IllegalStateException("The STIG plugin is missing its consumer updater.")
            StigUpdateRuntime.installUpdater(root, jar)
        }
    }
}
