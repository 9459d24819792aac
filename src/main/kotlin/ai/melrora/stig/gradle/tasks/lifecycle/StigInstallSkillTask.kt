/*
 * Installs a plugin that ships as a zip resource inside this Gradle plugin's jar into a Codex
 * home, by running the codex CLI as child processes. The single task action checks the marketplace
 * target, gets a codex executable (given or provisioned) and reads the existing marketplace
 * registrations and installed plugins from the CLI's JSON output. It then swaps the marketplace
 * directory for a freshly extracted and validated copy, registers it if needed, reinstalls the
 * plugin and checks the installed files against checksums taken from the bundle. An optional smoke
 * test checks login and asks the model 1+1. A marker properties file written into the marketplace
 * directory is what lets a later run replace that directory.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.codex.CodexPins
import ai.melrora.stig.gradle.codex.CodexProcess
import ai.melrora.stig.gradle.codex.CodexToolchain
import ai.melrora.stig.gradle.support.resolveExecutable
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.gradle.support.StigLogEvent

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID
import java.util.zip.ZipInputStream

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Installs the STIG Codex plugin packaged in this Gradle plugin artifact into the user's Codex home.
 */
@DisableCachingByDefault(
  because = "Installs user-scoped Codex configuration and plugin-cache state outside the Gradle build.",
)
public abstract class StigInstallSkillTask : DefaultTask() {
    /**
     * Used only by checkModel, to ask whether to start device login when login status fails and
     * the login mode is AUTO.
     */
    @get:Inject
    protected abstract val userInputHandler: UserInputHandler

    /**
     * Must equal both the version in the bundled plugin.json (validateBundle) and the version
     * codex reports after plugin add (installPackagedPlugin); either mismatch fails the task.
     */
    @get:Input
    public abstract val stigVersion: Property<String>

    @get:Input
    @get:Optional
    @get:Option(
        option = "codex-executable",
        description = "Use this Codex executable instead of the pinned managed distribution.",
    )
    /**
     * When set, the value goes through resolveExecutable and no provisioning happens, and the
     * check against the pinned version in install is skipped; when absent, a managed distribution
     * is provisioned under codexCacheDirectoryPath.
     */
    public abstract val codexExecutable: Property<String>

    @get:Input
    @get:Option(
        option = "codex-home",
        description = "Codex configuration home; defaults to CODEX_HOME or ~/.codex.",
    )
    /**
     * Resolved again on each codexHome() call; the default comes from the convention built in
     * init.
     */
    public abstract val codexHomePath: Property<String>

    /**
     * Read only when no codexExecutable is given, as the provisioning cache root.
     */
    @get:Input
    public abstract val codexCacheDirectoryPath: Property<String>

    /**
     * Passed to provisioning and also makes checkModel skip the login and model checks.
     */
    @get:Input
    public abstract val offline: Property<Boolean>

    @get:Input
    @get:Option(
        option = "login",
        description = "AUTO prompts when connected; DEVICE explicitly starts device login; NEVER never prompts.",
    )
    /**
     * AUTO asks only in an interactive build, DEVICE starts device login without asking, and NEVER
     * skips login so the model check then runs with whatever credentials exist.
     */
    public abstract val login: Property<CodexLogin>

    @get:Input
    @get:Option(
        option = "smoke-test",
        description = "Check that Codex answers 1+1 with 2 (default true). Disable with --no-smoke-test.",
    )
    /**
     * When false, checkModel returns a SKIPPED message and runs no codex login or exec commands.
     */
    public abstract val smokeTest: Property<Boolean>

    @get:Input
    @get:Option(
        option = "smoke-test-timeout",
        description = "Maximum seconds for the model smoke test (default 120).",
    )
    /**
     * Upper bound for the codex exec call in checkModel; install rejects zero or negative values
     * before any work.
     */
    public abstract val smokeTestTimeoutSeconds: Property<Int>

    /**
     * Directory that receives the extracted marketplace; it must be absent or carry a valid marker
     * from an earlier run of this task.
     */
    @get:Input
    public abstract val marketplaceDirectoryPath: Property<String>

    /**
     * Conventions only supply defaults, so values set in the build script or by command-line
     * options take priority.
     */
    init {
        login.convention(CodexLogin.AUTO)
        smokeTest.convention(true)
        smokeTestTimeoutSeconds.convention(120)
        // Follows Gradle's own --offline flag unless configured explicitly.
        offline.convention(project.gradle.startParameter.isOffline)
        codexCacheDirectoryPath.convention(
            project.gradle.gradleUserHomeDir.resolve("caches/stig/codex").absolutePath,
        )
        // Example: CODEX_HOME unset gives "" via orElse, and ifBlank then picks user.home plus
        // ".codex", such as /home/u/.codex; a CODEX_HOME of only spaces falls back the same way,
        // while any other value is used as given.
        codexHomePath.convention(
            project.providers.environmentVariable("CODEX_HOME").orElse("")
                .zip(project.providers.systemProperty("user.home").map {
                    java.nio.file.Path.of(it, ".codex").toString()
                }) { configured, fallback -> configured.ifBlank { fallback } },
        )
    }

    /**
     * The order matters: the target is checked first, existing registrations are read before files
     * change, the marketplace is replaced, then the plugin is registered, reinstalled, verified
     * and smoke-tested.
     */
    @TaskAction
    public fun install() {
        val reporter = stigReporter
        // Absolute and normalized so that the root check, the parent lookup and the comparison
        // with registered roots all work on the same form of the path.
        val marketplaceRoot = Path.of(marketplaceDirectoryPath.get()).toAbsolutePath().normalize()
        // Both checks run before any download or codex call, so a refused target fails before
        // anything is changed.
        validateTargetPath(marketplaceRoot)
        requireManagedDirectoryWhenPresent(marketplaceRoot)
        require(smokeTestTimeoutSeconds.get() > 0) {
            "--smoke-test-timeout must be positive."
        }

        // An explicit executable wins; otherwise the managed toolchain is provisioned, with its
        // progress messages sent to the lifecycle log.
        val codex = codexExecutable.orNull?.let(::resolveExecutable) ?: CodexToolchain.provision(
            Path.of(codexCacheDirectoryPath.get()), offline.get(), onProgress = logger::lifecycle,
        ).toString()
        // Created first because every codex call below uses this directory as its working
        // directory.
        Files.createDirectories(codexHome())
        // The output is parsed only for the version string, so it is not echoed.
        val version = runCodex(codex, listOf("--version"), echoOutput = false).stdout.trim()
        // The version check applies only to the managed executable; for example, if the pin is
        // 1.2.3, the output must be exactly "codex-cli 1.2.3" after trimming.
        require(codexExecutable.isPresent || version == "codex-cli ${CodexPins.load().version}") {
            "Managed Codex version mismatch: $version ($codex)"
        }
        reporter.lifecycle(
            StigLogEvent.START,
            "stigVersion" to stigVersion.get(), "marketplace" to "melrora",
            "marketplaceRoot" to marketplaceRoot, "codexExecutable" to codex,
            "codexVersion" to version, "codexHome" to codexHome(),
        )

        // Inspect installed state before the marketplace copy.
        val registrations = readMarketplaceRegistrations(codex)
        // Registrations under other marketplace names are ignored; only this name can conflict.
        val melroraRegistrations = registrations.filter { it.name == MARKETPLACE_NAME }
        // Canonical forms resolve symbolic links, so a registration that reaches the same
        // directory by another spelling is not a conflict.
        val expectedRoot = canonicalPath(marketplaceRoot)
        val conflictingRoots = melroraRegistrations.map { it.root }
            .filter { canonicalPath(Path.of(it)) != expectedRoot }
            .distinct()
        // A registration from another root stops the task before the marketplace directory is
        // touched.
        if (conflictingRoots.isNotEmpty()) {
            throw GradleException(
                "Codex marketplace '$MARKETPLACE_NAME' is already registered from a different root: " +
                    "${conflictingRoots.joinToString()}. Remove or rename that registration before retrying; " +
                    "STIG will not replace it implicitly with $marketplaceRoot.",
            )
        }
        // Queried before the marketplace is replaced; a non-null result means the plugin is
        // removed before the fresh install.
        val installedPlugin = readInstalledPlugin(codex)
        // Replaces the marketplace directory on disk and returns the per-file and overall SHA-256
        // values that are used to verify the install.
        val expectedContent = materializePackagedMarketplace(marketplaceRoot)
        reporter.lifecycle(
            StigLogEvent.ARTIFACT,
            "kind" to "codexMarketplace", "path" to marketplaceRoot,
        )

        // No registration means the marketplace is added; an existing one is known by this point
        // to point at the same root, so it is reused.
        if (melroraRegistrations.isEmpty()) {
            runCodex(codex, listOf("plugin", "marketplace", "add", marketplaceRoot.toString()), true)
        } else {
            reporter.lifecycle(
                StigLogEvent.PROGRESS,
                "action" to "reuse-marketplace-registration",
                "marketplace" to MARKETPLACE_NAME,
                "marketplaceRoot" to marketplaceRoot,
            )
        }
        // Removing first makes plugin add below install from the new marketplace contents,
        // whatever version was installed before.
        installedPlugin?.let { current ->
            reporter.lifecycle(
                StigLogEvent.PROGRESS,
                "action" to "remove-installed-plugin", "plugin" to PLUGIN_SELECTOR,
                "installedVersion" to current.version,
            )
            runCodex(codex, listOf("plugin", "remove", PLUGIN_SELECTOR), true)
        }
        // Returns the installed path reported by codex, after its plugin id and version have been
        // checked.
        val installedRoot = installPackagedPlugin(codex)
        // Compares the installed files with the checksums computed from the staged bundle.
        expectedContent.verifyInstalled(installedRoot)
        logger.lifecycle("Installed STIG plugin files verified: $installedRoot")

        // Runs only after installation; its failure messages say the plugin files are already
        // installed.
        val smokeResult = checkModel(codex)
        val message = buildString {
            appendLine("STIG Codex plugin installation finished successfully.")
            appendLine("Installed plugin: $installedRoot")
            appendLine("Codex: $codex ($version)")
            appendLine("Codex home: ${codexHome()}")
            appendLine("Model check: $smokeResult")
            appendLine("Plugin content SHA-256: ${expectedContent.sha256}")
            appendLine(
                "Verified ${expectedContent.fileSha256.size} files, including all skill " +
                    "instructions and bundled references.",
            )
            // getValue throws if the content map lacks a skill's key; validateBundle already
            // required every SKILL.md to exist in the bundle.
            SKILL_NAMES.forEach { skill ->
                appendLine("\$stig:$skill SKILL.md SHA-256: ${expectedContent.fileSha256.getValue("skills/$skill/SKILL.md")}")
            }
            appendLine()
            appendLine(
                "Use \$stig:specification for CREATE authoring and review; " +
                    "\$stig:source-analysis for source-analysis setup, checking, and repair; " +
                    "\$stig:project for installation, Gradle configuration, and reports.",
            )
            appendLine(
                "You can use the skills immediately in this conversation. No IDEA restart or " +
                    "new thread is required.",
            )
            appendLine(
                "If an updated skill does not appear, restart Codex (or IDEA when it hosts Codex).",
            )
            appendLine()
            appendLine("Suggested prompt:")
            append(
                "Use \$stig:project. Read its installed SKILL.md and show its absolute path and SHA-256. " +
                    "Verify that installed plugin's file inventory and checksums against " +
                    ".codex-plugin/content.sha256 and compare the manifest's SHA-256 with " +
                    "${expectedContent.sha256}. Report whether they match. Read installed files afresh; " +
                    "do not use repository or marketplace copies.",
            )
        }
        // The summary event carries the full human-readable message next to the structured fields.
        reporter.lifecycle(
            StigLogEvent.SUMMARY,
            "result" to "success", "plugin" to PLUGIN_SELECTOR,
            "stigVersion" to stigVersion.get(), "installedPath" to installedRoot,
            "contentSha256" to expectedContent.sha256,
            "verifiedFiles" to expectedContent.fileSha256.size,
            "modelCheck" to smokeResult, "message" to message,
        )
    }

    /**
     * Recomputed on every call from the property, made absolute and normalized.
     */
    private fun codexHome(): Path = Path.of(codexHomePath.get()).toAbsolutePath().normalize()

    /**
     * Returns a one-line status for the summary, or throws when login is declined, login fails,
     * codex exec fails or the answer is not 2.
     */
    private fun checkModel(codex: String): String {
        // Offline takes priority: with both offline and --no-smoke-test set, the message names
        // --offline.
        if (offline.get() || !smokeTest.get()) {
            return if (offline.get()) {
                "SKIPPED (--offline); login and model access were not verified."
            } else {
                "SKIPPED (--no-smoke-test); login and model access were not verified."
            }
        }

        // A non-zero exit from login status is taken as not logged in.
        val authStatus = CodexProcess.run(
            listOf(codex, "login", "status"),
            codexHome(),
            workingDirectory = codexHome(),
            timeoutSeconds = 30,
        )
        // A non-blank CODEX_API_KEY or CODEX_ACCESS_TOKEN counts as credentials, so no login is
        // attempted even when login status fails.
        val providerCredentialPresent = listOf("CODEX_API_KEY", "CODEX_ACCESS_TOKEN")
            .any { !System.getenv(it).isNullOrBlank() }
        // Example: status exit 1, neither variable set, login AUTO leads to a prompt; the same
        // with login NEVER goes straight to the model check.
        if (authStatus.exitCode != 0 && !providerCredentialPresent && login.get() != CodexLogin.NEVER) {
            // DEVICE skips the question; with AUTO and no console, whenNotConnected returns the
            // cancel answer, so a non-interactive build throws just below.
            val deviceLogin = login.get() == CodexLogin.DEVICE || userInputHandler.askUser { query ->
                query.choice(
                    "Codex needs login in ${codexHome()}",
                    listOf("Sign in with device code", "Cancel model verification"),
                ).defaultOption("Cancel model verification")
                    .whenNotConnected("Cancel model verification").ask()
            }.get() == "Sign in with device code"
            if (!deviceLogin) throw GradleException(
                "STIG plugin files are installed, but Codex login/model access is not verified. " +
                    "Rerun stigInstallSkill --login=DEVICE to sign in, or provide credentials for automation " +
                    "and use --login=NEVER. Use --no-smoke-test for installation only. " +
                    "Codex home: ${codexHome()}; executable: $codex",
            )
            logger.lifecycle("Follow Codex's device-login link and code below (maximum 10 minutes).")
            // The 600-second timeout matches the ten minutes announced above, and the device-login
            // output is streamed to the lifecycle log so the user can see the link and code.
            CodexProcess.run(listOf(codex, "login", "--device-auth"), codexHome(), codexHome(), 600, logger::lifecycle)
                .requireSuccess("Codex device login")
        }

        // A fresh empty directory serves as the working directory for the request and holds the
        // answer file; the finally block deletes it whether the check passes or fails.
        val smokeDirectory = Files.createTempDirectory("stig-codex-smoke-")
        try {
            val arithmeticAnswer = smokeDirectory.resolve("answer.txt")
            logger.lifecycle(
                "Checking Codex model access: 1+1 (one small request, up to " +
                    "${smokeTestTimeoutSeconds.get()} seconds).",
            )
            // Runs one ephemeral, read-only exec with approvals disabled, and codex writes the
            // model's last message to answer.txt instead of it being parsed from stdout.
            CodexProcess.run(
                listOf(
                    codex, "exec", "--ephemeral", "--skip-git-repo-check", "--sandbox", "read-only",
                    "--color", "never", "-c", "approval_policy=\"never\"", "--cd", smokeDirectory.toString(),
                    "--output-last-message", arithmeticAnswer.toString(),
                    "What is 1+1? Reply with exactly 2 and nothing else. Do not use tools or read any files.",
                ),
                codexHome(), smokeDirectory, smokeTestTimeoutSeconds.get(),
            ).requireSuccess(
                "Codex model check; plugin files are installed. Check login, model access, and proxy settings",
            )
            // The file must exist and its trimmed text must be exactly "2"; for example "2\n"
            // passes while "2." or "The answer is 2" fails.
            val arithmeticCorrect = Files.isRegularFile(arithmeticAnswer) &&
                Files.readString(arithmeticAnswer).trim() == "2"
            require(arithmeticCorrect) {
                "Codex model check did not return exactly 2. Plugin files are installed, but model verification failed."
            }
            return "PASSED (1+1 = 2)"
        } finally {
            deleteTree(smokeDirectory)
        }
    }

    /**
     * Installs from the registered marketplace and trusts only the JSON result, not the exit code
     * alone.
     */
    private fun installPackagedPlugin(codex: String): Path {
        val result = runCodex(codex, listOf("plugin", "add", PLUGIN_SELECTOR, "--json"), false)
        val document = try {
            // A null tree and any parse exception both end as the same GradleException, with the
            // cause attached.
            JSON.readTree(result.stdout) ?: throw IllegalArgumentException("Empty JSON document")
        } catch (failure: Exception) {
            throw GradleException("Codex returned invalid JSON for `plugin add $PLUGIN_SELECTOR --json`.", failure)
        }
        // path() gives a missing node whose text is empty, so an absent pluginId or version fails
        // the comparison as well.
        if (
            document.path("pluginId").asText() != PLUGIN_SELECTOR ||
            document.path("version").asText() != stigVersion.get()
        ) {
            throw GradleException(
                "Codex installation result does not identify '$PLUGIN_SELECTOR' version '${stigVersion.get()}': " +
                    "$document",
            )
        }
        // A non-textual or missing installedPath becomes "", which the next check rejects.
        val installedPath = document.path("installedPath").takeIf(JsonNode::isTextual)?.asText().orEmpty()
        if (installedPath.isBlank() || !Path.of(installedPath).isAbsolute) {
            throw GradleException(
                "Codex installation result has no absolute installedPath. Update Codex and retry: $document",
            )
        }
        // Normalized so verifyInstalled and the summary see a path without dot segments.
        return Path.of(installedPath).normalize()
    }

    /**
     * Reads every registration; a missing marketplaces array or an entry without a name or root
     * fails the task instead of being skipped.
     */
    private fun readMarketplaceRegistrations(codex: String): List<MarketplaceRegistration> {
        val result = runCodex(codex, listOf("plugin", "marketplace", "list", "--json"), false)
        val document = try {
            JSON.readTree(result.stdout)
        } catch (failure: Exception) {
            throw GradleException("Codex returned invalid JSON for `plugin marketplace list --json`: ${result.stdout.trim()}", failure)
        }
        val marketplaces = document.path("marketplaces")
        if (!marketplaces.isArray) {
            throw GradleException(
                "Codex `plugin marketplace list --json` output has no marketplaces array. Update Codex and retry.",
            )
        }
        // Names and roots are trimmed, and a single malformed entry aborts the whole list.
        return marketplaces.map { entry ->
            val name = entry.path("name").takeIf(JsonNode::isTextual)?.asText()?.trim().orEmpty()
            val root = entry.path("root").takeIf(JsonNode::isTextual)?.asText()?.trim().orEmpty()
            if (name.isEmpty() || root.isEmpty()) {
                throw GradleException("Codex marketplace registration is missing a textual name or root: $entry")
            }
            MarketplaceRegistration(name, root)
        }
    }

    /**
     * Returns null when the plugin is not installed and throws when it is listed more than once or
     * has no textual version.
     */
    private fun readInstalledPlugin(codex: String): InstalledPlugin? {
        val result = runCodex(codex, listOf("plugin", "list", "--json"), false)
        val document = try {
            JSON.readTree(result.stdout)
        } catch (failure: Exception) {
            throw GradleException("Codex returned invalid JSON for `plugin list --json`: ${result.stdout.trim()}", failure)
        }
        val installed = document.path("installed")
        if (!installed.isArray) {
            throw GradleException("Codex `plugin list --json` output has no installed array. Update Codex and retry.")
        }
        // Only entries whose trimmed textual pluginId equals the selector are kept; non-textual
        // ids never match.
        val entries = installed.filter { it.path("pluginId").takeIf(JsonNode::isTextual)?.asText()?.trim() == PLUGIN_SELECTOR }
        if (entries.size > 1) {
            throw GradleException(
                "Codex reports more than one installed '$PLUGIN_SELECTOR' plugin. Remove the duplicates and retry.",
            )
        }
        // Zero matches returns null here; more than one was rejected just above.
        val entry = entries.singleOrNull() ?: return null
        val version = entry.path("version").takeIf(JsonNode::isTextual)?.asText()?.trim().orEmpty()
        if (version.isEmpty()) {
            throw GradleException("Codex reports installed plugin '$PLUGIN_SELECTOR' without a textual version.")
        }
        return InstalledPlugin(version)
    }

    /**
     * Every codex call except login status, device login and the smoke test goes through here, so
     * each is reported as a tool execution and a non-zero exit always throws.
     */
    private fun runCodex(codex: String, arguments: List<String>, echoOutput: Boolean): CodexProcess.Result {
        val command = listOf(codex) + arguments
        val toolExecution = stigReporter.toolStart("codex", "command" to arguments)
        // An exception while starting or running the process is reported with exit code -1 before
        // being wrapped in GradleException.
        val result = runCatching { CodexProcess.run(command, codexHome(), codexHome()) }.getOrElse {
            stigReporter.toolDone(toolExecution, -1, "result" to "launch-failed")
            throw GradleException("Could not execute Codex command: ${command.joinToString(" ")}", it)
        }
        stigReporter.toolDone(toolExecution, result.exitCode)
        // Callers that parse stdout as JSON pass false, so the JSON is not echoed line by line.
        if (echoOutput) {
            emitToolOutput(result.stdout, "stdout")
            emitToolOutput(result.stderr, "stderr")
        }
        // The failure message carries the full command and any non-empty trimmed stdout and
        // stderr.
        if (result.exitCode != 0) {
            throw GradleException(buildString {
                append("Codex command failed with exit code ${result.exitCode}: ")
                append(command.joinToString(" "))
                result.stdout.trim().takeIf(String::isNotEmpty)?.let { append("\nstdout:\n$it") }
                result.stderr.trim().takeIf(String::isNotEmpty)?.let { append("\nstderr:\n$it") }
            })
        }
        return result
    }

    /**
     * Example: "a  \n\nb" yields two DETAIL events, "a" and "b"; trailing spaces are removed and
     * empty lines are dropped.
     */
    private fun emitToolOutput(output: String, stream: String) {
        output.lineSequence().map(String::trimEnd).filter(String::isNotEmpty).forEach { line ->
            stigReporter.lifecycle(
                StigLogEvent.DETAIL,
                "tool" to "codex", "stream" to stream, "content" to line,
            )
        }
    }

    /**
     * Builds the new marketplace in a staging directory next to the target and moves it into
     * place, keeping the old directory as a backup until the move succeeds.
     */
    private fun materializePackagedMarketplace(target: Path): StigCodexPluginContent {
        // Read fully into memory because the same bytes are extracted and then hashed for the
        // marker.
        val bundle = StigInstallSkillTask::class.java.classLoader
            .getResourceAsStream(BUNDLE_RESOURCE)
            ?.use { it.readBytes() }
            ?: throw GradleException(
                "The resolved STIG Gradle plugin does not contain $BUNDLE_RESOURCE. " +
                    "Reinstall the STIG Gradle plugin artifact and retry.",
            )
        // validateTargetPath already rejects the root; this guard keeps the later use of parent
        // non-null.
        val parent = target.parent
            ?: throw GradleException("Refusing to materialize a Codex marketplace at filesystem root: $target")
        Files.createDirectories(parent)
        // Staging sits in the same parent so the directory move below stays on one file system,
        // since moving a non-empty directory across file systems fails.
        val staging = Files.createTempDirectory(parent, ".${target.fileName}.staging-")
        var backup: Path? = null
        try {
            extractBundle(bundle, staging)
            validateBundle(staging)
            // Content is read from the validated staging copy, so the checksums describe exactly
            // what will be moved into place.
            val content = StigCodexPluginContent.read(staging.resolve("plugins/$PLUGIN_NAME"))
            content.writeChecksumManifest(staging.resolve("plugins/$PLUGIN_NAME"))
            // The marker is written last; a target that later holds it is what
            // requireManagedDirectoryWhenPresent accepts on the next run.
            writeMarker(staging, bundle)
            // Example: target m gets a backup such as .m.backup-<uuid> in the same parent; the
            // random name avoids clashing with leftovers from earlier runs.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                backup = parent.resolve(".${target.fileName}.backup-${UUID.randomUUID()}")
                Files.move(target, backup)
            }
            // If the swap fails, the backup is moved back and the original failure is rethrown,
            // with any restore failure attached as suppressed.
            try {
                Files.move(staging, target)
            } catch (failure: Throwable) {
                backup?.takeIf { Files.exists(it, LinkOption.NOFOLLOW_LINKS) }?.let { restored ->
                    try {
                        Files.move(restored, target)
                        backup = null
                    } catch (restoreFailure: Throwable) {
                        failure.addSuppressed(restoreFailure)
                    }
                }
                throw failure
            }
            // Clearing backup after deleting it keeps the finally block from trying to restore a
            // directory that no longer exists.
            backup?.let(::deleteTree)
            backup = null
            return content
        } finally {
            // On any failure the staging directory is removed, and a remaining backup is moved
            // back only when nothing occupies the target.
            if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) deleteTree(staging)
            backup?.let {
                if (Files.exists(it, LinkOption.NOFOLLOW_LINKS) && !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.move(it, target)
                }
            }
        }
    }

    /**
     * Writes each zip entry under staging after checking that its normalized path stays inside
     * staging and appears only once.
     */
    private fun extractBundle(bundle: ByteArray, staging: Path) {
        val seen = mutableSetOf<Path>()
        ZipInputStream(ByteArrayInputStream(bundle)).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val entryName = entry.name
                // Backslashes are refused because their meaning as separators differs between
                // platforms.
                if (entryName.isBlank() || '\\' in entryName) {
                    throw GradleException("Unsafe entry in packaged STIG Codex marketplace: $entryName")
                }
                val relative = Path.of(entryName).normalize()
                val output = staging.resolve(relative).normalize()
                // Example: "a/../../x" normalizes to "../x" and is rejected, as is "/etc/x";
                // "a/./b" becomes "a/b" and is accepted.
                if (relative.isAbsolute || relative.startsWith("..") || !output.startsWith(staging)) {
                    throw GradleException("Unsafe entry in packaged STIG Codex marketplace: $entryName")
                }
                // Compared after normalization, so "a/b" and "a/./b" count as the same entry.
                if (!seen.add(output)) {
                    throw GradleException("Duplicate entry in packaged STIG Codex marketplace: $entryName")
                }
                if (entry.isDirectory) {
                    Files.createDirectories(output)
                } else {
                    // Parents are created because a zip may hold a file without entries for its
                    // directories.
                    Files.createDirectories(output.parent)
                    Files.copy(input, output, StandardCopyOption.REPLACE_EXISTING)
                }
                input.closeEntry()
            }
        }
    }

    /**
     * Requires the marketplace manifest, the plugin manifest and each skill's SKILL.md to be
     * regular files, then checks names, the source path and the version.
     */
    private fun validateBundle(root: Path) {
        val marketplaceFile = root.resolve(".agents/plugins/marketplace.json")
        val pluginFile = root.resolve("plugins/$PLUGIN_NAME/.codex-plugin/plugin.json")
        val skillFiles = SKILL_NAMES.map { root.resolve("plugins/$PLUGIN_NAME/skills/$it/SKILL.md") }
        (listOf(marketplaceFile, pluginFile) + skillFiles).forEach { required ->
            if (!Files.isRegularFile(required, LinkOption.NOFOLLOW_LINKS)) {
                throw GradleException("Packaged STIG Codex marketplace is missing $required")
            }
        }

        // path() on a missing field yields empty text, so a manifest without a name fails the
        // check.
        val marketplace = Files.newBufferedReader(marketplaceFile, Charsets.UTF_8).use(JSON::readTree)
        if (marketplace.path("name").asText() != MARKETPLACE_NAME) {
            throw GradleException("Packaged STIG Codex marketplace must be named '$MARKETPLACE_NAME'.")
        }
        // When plugins is missing or not an array, no element matches and the task fails here.
        val pluginEntry = marketplace.path("plugins").firstOrNull { it.path("name").asText() == PLUGIN_NAME }
            ?: throw GradleException("Packaged Codex marketplace does not contain plugin '$PLUGIN_NAME'.")
        // The source path must be exactly "./plugins/stig"; an equivalent spelling such as
        // "plugins/stig" is rejected.
        if (pluginEntry.path("source").path("path").asText() != "./plugins/$PLUGIN_NAME") {
            throw GradleException("Packaged Codex plugin '$PLUGIN_NAME' has an invalid marketplace source path.")
        }

        val plugin = Files.newBufferedReader(pluginFile, Charsets.UTF_8).use(JSON::readTree)
        if (plugin.path("name").asText() != PLUGIN_NAME) {
            throw GradleException("Packaged Codex plugin manifest must be named '$PLUGIN_NAME'.")
        }
        // A missing or non-textual version becomes "", reported as <missing> in the message below.
        val codexPluginVersion = plugin.path("version").takeIf(JsonNode::isTextual)?.asText()?.trim().orEmpty()
        if (codexPluginVersion != stigVersion.get()) {
            throw GradleException(
                "Packaged Codex plugin version '${codexPluginVersion.ifEmpty { "<missing>" }}' does not match " +
                    "the resolved STIG Gradle-plugin version '${stigVersion.get()}'.",
            )
        }
    }

    private fun writeMarker(root: Path, bundle: ByteArray) {
        // Lowercase hex of the SHA-256 of the whole zip, 64 characters long.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(bundle)
            .joinToString("") { "%02x".format(it) }
        // Key=value lines readable by Properties; only managedBy and formatVersion are checked on
        // later runs.
        Files.writeString(
            root.resolve(MANAGED_MARKER),
            buildString {
                appendLine("managedBy=$MANAGED_BY")
                appendLine("formatVersion=$MARKER_FORMAT_VERSION")
                appendLine("stigVersion=${stigVersion.get()}")
                appendLine("bundleSha256=$fingerprint")
            },
            Charsets.UTF_8,
        )
    }

    /**
     * Nothing exists means nothing to check; otherwise the target must be a real directory holding
     * a marker with the expected managedBy and formatVersion.
     */
    private fun requireManagedDirectoryWhenPresent(target: Path) {
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return
        // A symbolic link is refused even when it points to a directory.
        if (Files.isSymbolicLink(target) || !Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            throw GradleException("Refusing to replace non-directory or symbolic-link marketplace target: $target")
        }
        val marker = target.resolve(MANAGED_MARKER)
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) {
            throw GradleException(
                "Refusing to replace unmarked directory $target. Only directories created by " +
                    "stigInstallSkill may be updated automatically.",
            )
        }
        // A marker that is a regular file but has missing or different keys is refused below.
        val properties = Properties().also { Files.newInputStream(marker).use(it::load) }
        if (
            properties.getProperty("managedBy") != MANAGED_BY ||
            properties.getProperty("formatVersion") != MARKER_FORMAT_VERSION
        ) {
            throw GradleException(
                "Refusing to replace $target because $MANAGED_MARKER is not a recognized " +
                    "stigInstallSkill marker.",
            )
        }
    }

    /**
     * Example: "/" has a null parent and is refused, while "/opt/m" passes.
     */
    private fun validateTargetPath(target: Path) {
        if (target.parent == null || target == target.root) {
            throw GradleException("Refusing to use filesystem root as the Codex marketplace target: $target")
        }
    }

    /**
     * canonicalFile resolves symbolic links and relative segments, and works for paths that do not
     * exist yet.
     */
    private fun canonicalPath(path: Path): Path = path.toFile().canonicalFile.toPath()

    /**
     * Deletes files as they are visited and each directory after its contents; an error while
     * listing a directory is rethrown and stops the deletion.
     */
    @Throws(IOException::class)
    private fun deleteTree(root: Path) {
        // walkFileTree does not follow symbolic links by default, so a link is deleted itself and
        // its target is left alone.
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(directory: Path, exception: IOException?): FileVisitResult {
                if (exception != null) throw exception
                Files.delete(directory)
                return FileVisitResult.CONTINUE
            }
        })
    }

    /**
     * Name and root as reported by plugin marketplace list, both trimmed and non-empty.
     */
    private data class MarketplaceRegistration(val name: String, val root: String)
    /**
     * Only the version is kept, for the removal progress event.
     */
    private data class InstalledPlugin(val version: String)

    private companion object {
        const val MARKETPLACE_NAME: String = "melrora"
        const val PLUGIN_NAME: String = "stig"
        /**
         * Resolves to "stig@melrora".
         */
        const val PLUGIN_SELECTOR: String = "$PLUGIN_NAME@$MARKETPLACE_NAME"
        /**
         * Loaded through this class's class loader, so it comes from the jar that holds this task.
         */
        const val BUNDLE_RESOURCE: String =
            "META-INF/ai.melrora.stig/codex/stig-codex-marketplace.zip"
        /**
         * Stored at the marketplace root, beside .agents and plugins.
         */
        const val MANAGED_MARKER: String = ".stig-install-skill.properties"
        const val MANAGED_BY: String =
            "ai.melrora.stig.gradle.tasks.lifecycle.StigInstallSkillTask"
        /**
         * Compared as a string against the marker's value, so a marker with formatVersion=2 is
         * refused.
         */
        const val MARKER_FORMAT_VERSION: String = "1"

        /**
         * Used by bundle validation and the summary message; each name must have
         * skills/<name>/SKILL.md in the bundle.
         */
        val SKILL_NAMES: List<String> = listOf("specification", "source-analysis", "project")
        /**
         * One shared mapper for parsing codex output and the bundled manifests.
         */
        val JSON: ObjectMapper = jacksonObjectMapper()
    }
}
