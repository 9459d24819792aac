/*
 * Reads a Gradle wrapper runtime bundle from a selected STIG tree, checks it, and writes it into a
 * project with the wrapper launchers rewired to start an update jar. `read` loads every entry of
 * `files` from the tree and validates the result. `install` validates again, patches both
 * launchers through `launcher`, writes only files whose bytes differ, and marks the scripts
 * executable. `installUpdater` writes the updater jar and the packaged setup script, then
 * re-patches the launchers already on disk.
 */
package ai.melrora.stig.gradle.verification

import java.io.ByteArrayInputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/** Installs the Gradle wrapper runtime and update launcher from a selected STIG. */
internal object StigUpdateRuntime {
	const val RESOURCE = "META-INF/ai.melrora.stig/update/stig-update.jar"
	const val SETUP_SCRIPT = "scripts/setup.sh"
	const val SETUP_SOURCE =
		"stig-gradle-plugin/src/verificationSupport/resources/META-INF/ai.melrora.stig/update/setup.sh"
	const val UPDATER = "gradle/stig-update.jar"

	/**
	 * Exact key set of a runtime bundle; `validate` allows `UPDATER` as the only extra key.
	 */
	val files: Set<String> = setOf(
		"gradlew", "gradlew.bat", "gradle/wrapper/gradle-wrapper.jar",
		"gradle/wrapper/gradle-wrapper.properties", "gradle/gradle-daemon-jvm.properties",
		SETUP_SCRIPT,
	)

	fun read(root: Path): Map<String, ByteArray> {
		val bytes = files.associateWith { path ->
			val source = if (path == SETUP_SCRIPT) SETUP_SOURCE else path
			val file = root.resolve(source)
			require(Files.isRegularFile(file)) { "Selected STIG is missing $file." }
			Files.readAllBytes(file)
		}
		validate(bytes)
		return bytes
	}

	fun validate(runtime: Map<String, ByteArray>) {
		// Every entry of `files` must be present and nothing else but `UPDATER`; an extra
		// "build.gradle" key fails.
		require(runtime.keys.containsAll(files) &&
			runtime.keys.all { it in files || it == UPDATER }) {
			"The selected STIG release has no complete Gradle runtime bundle. Select a release that publishes its runtime."
		}
		val properties = Properties().apply {
			ByteArrayInputStream(runtime.getValue("gradle/wrapper/gradle-wrapper.properties")).use { load(it) }
		}
		val distributionUrl = requireNotNull(properties.getProperty("distributionUrl"))
		val uri = URI(distributionUrl)
		require(
			uri.scheme == "https" &&
				uri.rawUserInfo == null &&
				uri.rawQuery == null &&
				uri.rawFragment == null &&
				Regex(".*/gradle-[0-9]+\\.[0-9]+\\.[0-9]+-(bin|all)\\.zip").matches(uri.path),
		) { "Selected STIG must pin an exact HTTPS Gradle distribution: $uri" }
		// The empty default fails the 64-hex check, so a missing sum and a malformed one give the
		// same error.
		val sha = properties.getProperty("distributionSha256Sum", "")
		require(sha.matches(Regex("[0-9a-fA-F]{64}"))) {
			"Selected STIG is missing a valid Gradle distribution SHA-256."
		}
		require(runtime.values.all { it.isNotEmpty() }) {
			"The selected STIG runtime contains an empty file."
		}
	}

	fun install(root: Path, runtime: Map<String, ByteArray>) {
		validate(runtime)
		// Map `plus` lets the patched launchers override the original `gradlew` entries.
		val prepared = runtime + mapOf(
			"gradlew" to launcher(String(runtime.getValue("gradlew")), windows = false).toByteArray(),
			"gradlew.bat" to launcher(String(runtime.getValue("gradlew.bat")), windows = true).toByteArray(),
		)
		prepared.forEach { (path, bytes) -> root.resolve(path).writeChanged(bytes) }
		// Passing `false` as ownerOnly makes the file executable for all users.
		root.resolve("gradlew").toFile().setExecutable(true, false)
		root.resolve(SETUP_SCRIPT).toFile().setExecutable(true, false)
	}

	fun installUpdater(root: Path, bytes: ByteArray) {
		require(bytes.isNotEmpty()) { "The packaged STIG updater is empty." }
		// Both launchers and the setup resource are loaded and checked before any write, so a
		// failure leaves `root` untouched.
		val launchers = listOf("gradlew", "gradlew.bat").associateWith {
			launcher(Files.readString(root.resolve(it)), windows = it.endsWith(".bat")).toByteArray()
		}
		val script = requireNotNull(
			StigUpdateRuntime::class.java.classLoader
				.getResourceAsStream("META-INF/ai.melrora.stig/update/setup.sh"),
		) { "Missing consumer setup resource." }
			.use { it.readAllBytes() }
		root.resolve(UPDATER).writeChanged(bytes)
		root.resolve(SETUP_SCRIPT).writeChanged(script)
		root.resolve(SETUP_SCRIPT).toFile().setExecutable(true, false)
		launchers.forEach { (path, bytes) -> root.resolve(path).writeChanged(bytes) }
	}

	fun launcher(original: String, windows: Boolean): String {
		val marker = "STIG update launcher"
		val resource = "META-INF/ai.melrora.stig/update/launcher.${if (windows) "bat" else "sh"}"
		val replacement = requireNotNull(this::class.java.classLoader.getResourceAsStream(resource)) {
			"Missing updater launcher resource: $resource"
		}.use { it.readAllBytes().toString(Charsets.UTF_8).trimEnd() }
		val anchor = if (windows) ":execute\n"
			else "set -- \\\n        \"-Dorg.gradle.appname="
		// Anchors use "\n", so CRLF is normalised here and restored on return if the original had
		// any "\r\n".
		val source = original.replace("\r\n", "\n")
		// An already patched launcher gets its hook block replaced, so repeated installs do not
		// stack hooks.
		if (source.contains(marker)) {
			val begin = "${if (windows) "@rem " else "# "}$marker"
			val finish = "${if (windows) "@rem " else "# "}End $marker"
			val start = source.indexOf(begin)
			val end = source.indexOf(finish)
			// If the end marker is missing, `end` is -1 and this fails; it also fails when the
			// markers are out of order.
			require(start in 0..<end) {
				"Incomplete STIG launcher hook; regenerate the wrapper from the selected STIG runtime."
			}
			return source
				.replaceRange(start, end + finish.length, replacement)
				.let { if ("\r\n" in original) it.replace("\n", "\r\n") else it }
		}
		// The anchor must occur exactly once, meaning the split yields two parts.
		require(source.split(anchor).size == 2) {
			"Unrecognized Gradle launcher; cannot install stigUpdate safely."
		}
		// Gradle 8.11.1's launchers start the wrapper by its main class on the classpath.
		val cuttable = if (windows) "org.gradle.wrapper.GradleWrapperMain %*" else "org.gradle.wrapper.GradleWrapperMain"
		require(source.split(cuttable).size == 2) {
			"Missing Gradle wrapper invocation in launcher."
		}
		// The Windows cut includes `%*`, so the arguments are forwarded again after the prefix; on
		// Unix only the class name is swapped.
		val invocation = if (windows) {
			"-jar \"%STIG_LAUNCHER_JAR%\" %STIG_LAUNCHER_PREFIX% %*"
		} else {
			"-jar \"\$stig_launcher_jar\""
		}
		return source
			.replace(cuttable, invocation)
			.replace(anchor, "$anchor$replacement\n".let { if (windows) it else "$replacement\n\n$anchor" })
			.let { if ("\r\n" in original) it.replace("\n", "\r\n") else it }
	}

	/**
	 * Skips unchanged files and otherwise writes through `atomicWrite`.
	 */
	private fun Path.writeChanged(bytes: ByteArray) {
		if (!Files.exists(this) || !Files.readAllBytes(this).contentEquals(bytes)) {
			StigDependencyVerification.atomicWrite(this, bytes)
		}
	}

}
