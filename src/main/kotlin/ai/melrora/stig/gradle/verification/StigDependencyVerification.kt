/*
 * Builds, checks and installs STIG release bundles for Gradle dependency verification: each bundle
 * is an XML verification-metadata file, an armored public PGP keyring, a properties file and,
 * optionally, a runtime with an updater jar. createBundle writes the zip, readBundle checks a zip
 * entry by entry and returns a Bundle, and install merges that Bundle into a project's gradle
 * directory. All metadata goes through parse, the DOM helpers and serialize, and validate checks
 * both bundle input and merge output. validateChecksumUpdate is a stricter check that only lets
 * SHA-256 pins grow, while prepare and missingSigningKeys clean up Gradle-written metadata before
 * review. The object holds only constants, so each call parses its input afresh.
 */
package ai.melrora.stig.gradle.verification

import ai.melrora.stig.execution.StigAtomicFiles
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Creates, validates and installs portable STIG verification bundles. */
object StigDependencyVerification {
    const val METADATA = "verification-metadata.xml"
    const val KEYRING = "verification-keyring.keys"
    const val BUNDLE_PROPERTIES = "stig-verification.properties"

    /**
     * The root element must be in this namespace, and every element this object creates is put in
     * it too.
     */
    private const val NAMESPACE = "https://schema.gradle.org/dependency-verification"
    /**
     * Limit of 32 × 1024 × 1024 = 33,554,432 bytes, applied to each zip entry and to every XML
     * document parsed.
     */
    private const val MAX_ENTRY_BYTES = 32 * 1024 * 1024
    /**
     * Used with matches, so the whole value must be exactly 40 or 64 hex digits; a short key id
     * such as 16 hex digits fails.
     */
    private val fingerprint = Regex("[0-9A-Fa-f]{40}|[0-9A-Fa-f]{64}")
    private val sha256 = Regex("[0-9a-fA-F]{64}")
    /**
     * Case-insensitive; matches any text with "pgp" or "signature" somewhere before "fail", e.g.
     * the reason "PGP signature verification failed".
     */
    private val signatureFailure = Regex("(?i)(pgp|signature).*fail")

    /**
     * Bundle contents after readBundle has checked them; runtime maps entry names to bytes and is
     * empty for a format-1 bundle.
     */
    class Bundle(
        val version: String,
        val metadata: ByteArray,
        val keyring: ByteArray,
        val runtime: Map<String, ByteArray> = emptyMap()
    )

    /** Reads and structurally verifies a complete release bundle without changing a project. */
    fun readBundle(path: Path, expectedVersion: String): Bundle {
        // Every entry name must be one of these: the three policy files, the runtime files and the
        // updater jar.
        val allowed = setOf(
            "verification-metadata.xml",
            "verification-keyring.keys",
            "stig-verification.properties"
        ) + StigUpdateRuntime.files + "gradle/stig-update.jar"
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(path.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Directory entries and unlisted names are rejected before any bytes are read.
                require(!entry.isDirectory && entry.name in allowed) { "Unexpected verification bundle entry: ${entry.name}" }
                require(entry.name !in entries) { "Duplicate verification bundle entry: ${entry.name}" }
                // Reads at most one byte past the limit, so an oversized entry is detected without
                // reading all of it: 33,554,433 bytes read means too large.
                val bytes = zip.readNBytes(MAX_ENTRY_BYTES + 1)
                require(bytes.size <= MAX_ENTRY_BYTES) { "Verification bundle entry is too large: ${entry.name}" }
                entries[entry.name] = bytes
            }
        }
        // The runtime entries may be absent here; the format check below decides whether they are
        // required.
        require(entries.keys.containsAll(listOf(
            "verification-metadata.xml", "verification-keyring.keys", "stig-verification.properties"
        ))) { "Incomplete STIG verification bundle." }

        val props = Properties().apply { ByteArrayInputStream(entries.getValue("stig-verification.properties")).use { load(it) } }
        val format = props.getProperty("formatVersion")
        // Format 1 carries only the policy files; format 2 also carries the runtime and updater
        // jar.
        require(format in setOf("1", "2")) { "Unsupported STIG verification bundle format." }
        require(props.getProperty("stigVersion") == expectedVersion) { "Verification bundle does not describe STIG $expectedVersion." }
        // Checked without a baseline, so pins are not compared with any project here; install
        // compares them later through merge.
        validate(entries.getValue("verification-metadata.xml"))
        requirePublicKeyring(entries.getValue("verification-keyring.keys"))

        val runtime = entries.filterKeys {
            it in StigUpdateRuntime.files || it == "gradle/stig-update.jar"
        }
        // Format 2 needs a validated runtime that includes the updater jar, while format 1 must
        // not contain any runtime entry.
        if (format == "2") {
            StigUpdateRuntime.validate(runtime)
            require("gradle/stig-update.jar" in runtime) { "Missing STIG updater in release bundle." }
        } else {
            require(runtime.isEmpty()) { "Unexpected runtime in a format-1 verification bundle." }
        }

        return Bundle(
            expectedVersion,
            entries.getValue("verification-metadata.xml"),
            entries.getValue("verification-keyring.keys"),
            runtime
        )
    }

    /** Builds a portable bundle whose metadata trusts the release key and carries no trusted artifacts. */
    fun createBundle(
        metadata: Path,
        keyring: Path,
        publicKey: Path,
        releaseFingerprint: String,
        version: String,
        output: Path,
        runtimeRoot: Path? = null,
        updaterJar: Path? = null
    ) {
        // The version must start with a letter or digit and then use only letters, digits, '.',
        // '+', '_' or '-', so "1.4.0+b_2" passes and ".1" or a value containing a newline fails;
        // this keeps it on its own line in the properties file.
        require(version.matches(Regex("[A-Za-z0-9][A-Za-z0-9.+_-]*"))) { "Invalid STIG bundle version." }
        require(releaseFingerprint.matches(fingerprint)) { "Expected a full release-key fingerprint." }
        // The input is checked before any trust is added, so metadata that fails validate never
        // gets a bundle.
        val document = parse(metadata.readBytes())
        validate(serialize(document))

        val configuration = document.documentElement.child("configuration")
        val trustedKeys = configuration.ensureChild("trusted-keys")
        // One trusted-key per group is added for the release fingerprint unless an element with
        // the same id and group text is already present.
        for (group in listOf("ai.melrora", "ai.melrora.stig", "ai.melrora.stig-settings")) {
            val trust = document.createElementNS(NAMESPACE, "trusted-key").apply {
                setAttribute("id", releaseFingerprint)
                setAttribute("group", group)
                setAttribute("reason", "STIG release signing certificate")
            }
            if (trustedKeys.children("trusted-key").none {
                    it.getAttribute("id") == releaseFingerprint && it.getAttribute("group") == group
                }) trustedKeys.appendChild(trust)
        }
        // Artifact exceptions are never published as release data.
        configuration.children("trusted-artifacts").forEach(configuration::removeChild)

        // Both keyrings must be armored public keyrings, and duplicate key blocks are dropped.
        val combinedKeys = combineKeyrings(keyring.readBytes(), publicKey.readBytes())
        // Either both runtime inputs are given (format 2) or neither (format 1).
        require((runtimeRoot == null) == (updaterJar == null)) {
            "Supply both the STIG runtime and updater JAR."
        }
        val runtime = runtimeRoot?.let {
            StigUpdateRuntime.read(it) + ("gradle/stig-update.jar" to requireNotNull(updaterJar).readBytes())
        } ?: emptyMap()
        if (runtime.isNotEmpty()) StigUpdateRuntime.validate(runtime)
        val format = if (runtime.isEmpty()) "1" else "2"
        val properties = "formatVersion=$format\nstigVersion=$version\n".toByteArray(Charsets.UTF_8)
        // Name-sorted entries plus the zeroed timestamps below make the zip bytes depend only on
        // the inputs; runtime entries added next still fall in sorted order.
        val entries = sortedMapOf(
            "verification-metadata.xml" to serialize(document),
            "verification-keyring.keys" to combinedKeys,
            "stig-verification.properties" to properties
        )
        entries += runtime

        Files.createDirectories(output.parent)
        // The temporary file is created next to the output, so the atomic move stays in one
        // directory.
        val temporary = Files.createTempFile(output.parent, ".verification-", ".zip")
        try {
            ZipOutputStream(temporary.outputStream()).use { zip ->
                for ((name, bytes) in entries) {
                    zip.putNextEntry(ZipEntry(name).apply { time = 0 })
                    zip.write(bytes)
                    zip.closeEntry()
                }
            }
            Files.move(
                temporary,
                output,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } finally {
            // After a successful move the temporary file no longer exists; if writing or moving
            // fails, this removes the partial zip.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Merges bundle metadata into the project's gradle/verification-metadata.xml, creating it from
     * the empty policy when absent, and merges the keyrings.
     */
    fun install(root: Path, bundle: Bundle) {
        val target = root.resolve("gradle")
        Files.createDirectories(target)
        // A binary keyring alongside the armored one is refused before anything is read or
        // written.
        require(!Files.exists(target.resolve("verification-keyring.gpg"))) {
            "A binary verification-keyring.gpg exists. Export it to verification-keyring.keys and select armored format before stigUpdate."
        }
        val metadataFile = target.resolve("verification-metadata.xml")
        val current = if (Files.exists(metadataFile)) metadataFile.readBytes() else emptyPolicy()
        val merged = merge(current, bundle.metadata)
        val keyringFile = target.resolve("verification-keyring.keys")
        val keyring =
            if (Files.exists(keyringFile)) combineKeyrings(keyringFile.readBytes(), bundle.keyring)
            else bundle.keyring
        // Both writes come after merge and this check, so a failed check leaves both files
        // unchanged.
        requirePublicKeyring(keyring)
        atomicWrite(keyringFile, keyring)
        atomicWrite(metadataFile, merged)
    }

    /** Adds STIG signature policy/trust while preserving checksum pins. */
    fun merge(existing: ByteArray, incoming: ByteArray): ByteArray {
        // The bundle must pass validate on its own before its content is copied into the project
        // policy.
        validate(incoming)
        val target = parse(existing)
        val source = parse(incoming)
        // Runs before any change, so a bundle that changes an existing pin stops the merge at
        // once.
        checkExistingChecksums(target, source)

        val targetConfiguration = target.documentElement.child("configuration")
        val sourceConfiguration = source.documentElement.child("configuration")
        // Forced on even when the project policy had them off, as the empty policy does for
        // verify-signatures.
        targetConfiguration.ensureChild("verify-metadata").textContent = "true"
        targetConfiguration.ensureChild("verify-signatures").textContent = "true"
        targetConfiguration.ensureChild("keyring-format").textContent = "armored"

        val trustedKeys = targetConfiguration.ensureChild("trusted-keys")
        val trustedScopes = trustedKeyScopes(target).toMutableSet()
        for (scope in trustedKeyScopes(source)) {
            // add returns false for a scope the project already has, so each scope is added once;
            // a scope that came from a trusting child becomes one flat trusted-key with those
            // attributes.
            if (trustedScopes.add(scope)) trustedKeys.appendChild(
                target.createElementNS(NAMESPACE, "trusted-key").apply {
                    for ((name, value) in scope) setAttribute(name, value)
                    setAttribute("reason", "Authenticated STIG release verification bundle")
                }
            )
        }

        // Trusted-artifact rules from the bundle are not copied.

        val targetComponents = target.documentElement.ensureChild("components")
        // Components are matched on group, name and version; a component missing from the project
        // is created with those three attributes.
        val componentMap = componentIndex(target).toMutableMap()
        // Configuration-level ignored keys from the bundle are later copied into each artifact the
        // bundle lists, not into the project configuration.
        val globalIgnored = sourceConfiguration.children("ignored-keys").flatMap { it.children("ignored-key") }
        for ((key, component) in componentIndex(source)) {
            val destination = componentMap.getOrPut(key) {
                target.createElementNS(NAMESPACE, "component").also {
                    for (name in listOf("group", "name", "version")) it.setAttribute(name, component.getAttribute(name))
                    targetComponents.appendChild(it)
                }
            }
            for (artifact in component.children("artifact")) {
                // Artifacts are matched by name inside the component; a new one is created empty
                // and filled below.
                val targetArtifact = destination.children("artifact").singleOrNull {
                    it.getAttribute("name") == artifact.getAttribute("name")
                } ?: target.createElementNS(NAMESPACE, "artifact").also {
                    it.setAttribute("name", artifact.getAttribute("name"))
                    destination.appendChild(it)
                }
                // Copies checksum and signature entries, skipping one whose tag and non-empty
                // value already exist; an entry with an empty value is always imported.
                for (entry in artifact.children().filterNot { it.tagName == "ignored-keys" }) {
                    val value = entry.getAttribute("value")
                    if (targetArtifact.children(entry.tagName).none {
                            it.getAttribute("value") == value && value.isNotEmpty()
                        }) targetArtifact.appendChild(target.importNode(entry, true))
                }
                // Global and per-artifact ignored keys are combined and added by id, e.g. a global
                // key K and an artifact key K give one K in that artifact.
                val ignored = (globalIgnored + artifact.children("ignored-keys").flatMap { it.children("ignored-key") })
                if (ignored.isNotEmpty()) {
                    val container = targetArtifact.ensureChild("ignored-keys")
                    for (key in ignored) if (container.children("ignored-key").none {
                            it.getAttribute("id") == key.getAttribute("id")
                        }) container.appendChild(target.importNode(key, true))
                }
            }
        }
        // The merged result must pass full validation with the old project file as baseline, so it
        // cannot drop a pin or add a trusted-artifact rule.
        return serialize(target).also { validate(it, existing) }
    }

    /** Rejects metadata that could accept a checksum-only or unsigned update and lists newly trusted key scopes. */
    fun validate(metadata: ByteArray, baseline: ByteArray? = null): List<String> {
        // Every require below throws IllegalArgumentException, so a returned list means the
        // metadata passed every check.
        val document = parse(metadata)
        val configuration = document.documentElement.child("configuration")
        require(configuration.child("verify-metadata").textContent.trim() == "true") {
            "Repository metadata verification must be enabled."
        }
        require(configuration.child("verify-signatures").textContent.trim() == "true") {
            "Signature verification is not enabled. Refresh and review PGP verification metadata before publishing a STIG verification bundle."
        }
        // singleOrNull gives null both when the element is missing and when it appears more than
        // once, and both fail the check.
        val format = configuration.children("keyring-format").singleOrNull()?.textContent?.trim()
        require(format == "armored") { "Select <keyring-format>armored</keyring-format> before exporting verification keys." }

        // Scans every element, whatever its tag, for a reason attribute that describes a signature
        // failure; an absent reason reads as empty and passes.
        for (node in document.getElementsByTagName("*").let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }) {
            val reason = node.getAttribute("reason")
            require(!signatureFailure.containsMatchIn(reason)) {
                "Refusing a checksum or ignored-key fallback for a failed signature: ${node.tagName} ${node.getAttribute("reason")}"
            }
            if (node.tagName == "ignored-key") require(node.getAttribute("reason").isNotBlank()) { "Ignored signing keys require a reviewed reason." }
            // A pgp entry with a 16-digit key id fails; only full fingerprints are accepted.
            if (node.tagName == "pgp") require(node.getAttribute("value").matches(fingerprint)) { "Artifact signing keys must use full fingerprints." }
        }

        // Each artifact needs at least one sha256 element, and its value and each also-trust value
        // must be 64 hex digits.
        for ((identity, artifact) in artifactIndex(document)) {
            val elements = artifact.children("sha256")
            require(elements.isNotEmpty()) {
                "Missing SHA-256 pin for $identity. Generate SHA-256 before adding PGP verification."
            }
            for (element in elements) {
                require(element.checksumValues().all { it.matches(sha256) }) {
                    "Invalid SHA-256 pin for $identity."
                }
            }
        }

        val scopes = trustedKeyScopes(document)
        for (scope in scopes) {
            // Scope ids are already uppercased by trustedKeyScopes; a missing id gives null and
            // fails.
            require(scope["id"]?.matches(fingerprint) == true) { "Trusted keys must use full fingerprints: ${scope["id"]}" }
            require(scope["group"].isNullOrBlank() == false || scope["name"].isNullOrBlank() == false) {
                "Trusted signing keys must be scoped to a group or module."
            }
            // With regex="true", at least one of group or name must be something other than a
            // match-all pattern, so group=".*" with name=".+" is rejected.
            if (scope["regex"] == "true") {
                val patterns = listOf("group", "name").mapNotNull { scope[it] }
                require(patterns.any { it !in setOf(".*", ".+", "^.*$", "^.+$") }) {
                    "Unrestricted signing-key patterns are not accepted."
                }
            }
        }
        // Artifact-level exceptions are accepted only when the baseline already contains them.

        if (baseline != null) {
            // The baseline must keep its SHA-256 and SHA-512 pins in the new document, must keep
            // every artifact, and must already have every trusted-artifact rule.
            val previous = parse(baseline)
            checkExistingChecksums(previous, document)
            val previousAllowed = trustedArtifacts(previous)
            // A trust rule is compared on all five attributes, an absent one counting as empty, so
            // changing any of them counts as a new bypass.
            require(trustedArtifacts(document).all { it in previousAllowed }) {
                "Verification refresh introduced an artifact verification bypass. Review it separately."
            }
            val refreshedArtifacts = artifactIndex(document)
            for ((identity, artifact) in artifactIndex(previous)) {
                val refreshed = refreshedArtifacts[identity]
                    ?: throw IllegalArgumentException("Verification refresh removed an already pinned artifact: $identity.")
                for (algorithm in listOf("sha256", "sha512")) {
                    // Compared in lowercase, so changing only the case of a hex pin is not counted
                    // as a removal.
                    val before = artifact.children(algorithm).flatMap { it.checksumValues() }.map(String::lowercase).toSet()
                    val after = refreshed.children(algorithm).flatMap { it.checksumValues() }.map(String::lowercase).toSet()
                    require(after.containsAll(before)) {
                        "Verification refresh removed an existing $algorithm pin for $identity."
                    }
                }
            }
        }

        // Scopes already present in the baseline are dropped. Each remaining one reads like "<ID>
        // group=ai.melrora, name=x", sorted.
        val before = baseline?.let { trustedKeyScopes(parse(it)) }.orEmpty().toSet()
        // Scopes are compared as whole maps, so the same key with a different group counts as
        // newly trusted.
        return scopes.filterNot(before::contains).map { scope ->
            val id = requireNotNull(scope["id"])
            "$id  ${scope.filterKeys { it != "id" }.entries.joinToString { "${it.key}=${it.value}" }}"
        }.sorted()
    }

    /**
     * Accepts only a same-key checksum refresh.  Existing checksums, signing policy, trust roots,
     * components, and previous exceptions are immovable; new trust entries are rejected.
     */
    fun validateChecksumUpdate(metadata: ByteArray, baseline: ByteArray): Int {
        // Returns how many artifacts gained their first SHA-256 pin, including artifacts added in
        // this refresh.
        val old = parse(baseline)
        val candidate = parse(metadata)
        checkExistingChecksums(old, candidate)
        // All configuration except trusted-keys must match by identity, and the trusted-key scope
        // sets must be equal, so a refresh cannot change flags, key servers, ignored keys or
        // trusted-artifact rules.
        require(
            nonKeyPolicy(old) == nonKeyPolicy(candidate) &&
                trustedKeyScopes(old).toSet() == trustedKeyScopes(candidate).toSet()
        ) {
            "Checksum refresh changed the verification or signing-key policy. Existing policy was preserved."
        }

        val oldArtifacts = artifactIndex(old)
        val newArtifacts = artifactIndex(candidate)
        for ((identity, artifact) in oldArtifacts) {
            val refreshed = newArtifacts[identity]
                ?: throw IllegalArgumentException("Checksum refresh removed an existing artifact: $identity.")
            // Every non-sha256 child of an existing artifact, such as pgp or sha512, must reappear
            // with the same attributes, children and text.
            require(artifact.children().filter { it.tagName != "sha256" }.all { entry ->
                refreshed.children().any { other -> entry.identity() == other.identity() }
            }) { "Checksum refresh changed existing verification entries for $identity." }

            fun pins(node: Element) = node.children("sha256")
                .flatMap { it.checksumValues() }
                .map(String::lowercase)
                .toSet()
            require(pins(refreshed).containsAll(pins(artifact))) {
                "Checksum refresh removed existing SHA-256 pins for $identity."
            }
        }

        var added = 0
        // Each artifact is checked in the other direction: it may add nothing beyond sha256 that
        // the baseline lacked, and a new artifact may carry only sha256 entries.
        for ((identity, artifact) in newArtifacts) {
            val previous = oldArtifacts[identity]
            require(artifact.children().filter { it.tagName != "sha256" }.all { entry ->
                previous?.children()?.any { old -> entry.identity() == old.identity() } == true
            }) {
                "Checksum refresh introduced verification trust beyond SHA-256 for $identity."
            }
            val values = artifact.children("sha256").flatMap { it.checksumValues() }
            // A new artifact needs at least one pin; an old one may keep having none, but any
            // value given must still be 64 hex digits.
            require((values.isNotEmpty() || previous != null) && values.all { it.matches(sha256) }) {
                "Missing or invalid SHA-256 pin for $identity."
            }
            // Counts when the baseline had no entry for this artifact or had no sha256 element for
            // it; the safe call yields null in the first case, which also differs from false.
            if (values.isNotEmpty() && previous?.children("sha256")?.isEmpty() != false) added += 1
        }
        return added
    }

    /**
     * Signature verification is off and no keyring format is set, so validate rejects this policy
     * as it stands; merge turns both on.
     */
    fun emptyChecksumPolicy(): ByteArray = emptyPolicy()

    /** Lists the ids of ignored keys that Gradle could not download from any key server. */
    fun missingSigningKeys(metadata: ByteArray): List<String> {
        // Matches the exact reason text, so a differently worded reason is not listed; ids are
        // deduplicated and sorted.
        val nodes = parse(metadata).getElementsByTagName("ignored-key")
        return (0 until nodes.length)
            .map { nodes.item(it) as Element }
            .filter { it.getAttribute("reason") == "Key couldn't be downloaded from any key server" }
            .map { it.getAttribute("id") }
            .distinct()
            .sorted()
    }

    /**
     * Selects the armored keyring format, adds default key servers when none are configured and
     * drops the fallbacks Gradle writes for keys that could not be downloaded.
     */
    fun prepare(metadata: Path) {
        val document = parse(metadata.readBytes())
        val configuration = document.documentElement.child("configuration")

        // Overwrites any other format already set, so validate's armored check then passes.
        configuration.ensureChild("keyring-format").textContent = "armored"
        // Default servers are added only when there is no key-servers element at all; an existing
        // one is never touched, even when empty.
        if (configuration.children("key-servers").isEmpty()) {
            configuration.ensureChild("key-servers").let { servers ->
                listOf("https://keyserver.ubuntu.com", "https://keys.openpgp.org").forEach { address ->
                    servers.appendChild(document.createElementNS(NAMESPACE, "key-server").apply {
                        setAttribute("uri", address)
                    })
                }
            }
        }

        val ignored = document.getElementsByTagName("ignored-key")
        // getElementsByTagName returns a live list, so it is copied first; removing nodes while
        // walking the live list would skip elements.
        for (key in (0 until ignored.length).map { ignored.item(it) as Element }) {
            if (key.getAttribute("reason") == "Key couldn't be downloaded from any key server") {
                val container = key.parentNode as Element
                container.removeChild(key)
                // An ignored-keys container left empty is removed as well, so no empty wrapper is
                // written.
                if (container.children().isEmpty()) container.parentNode.removeChild(container)
            }
        }

        val checksums = document.getElementsByTagName("sha256")
        for (checksum in (0 until checksums.length).map { checksums.item(it) as Element }) {
            // Only the reason is dropped; the checksum itself stays, and any other reason is kept.
            if (checksum.getAttribute("reason") == "A key couldn't be downloaded") {
                checksum.removeAttribute("reason")
            }
        }
        atomicWrite(metadata, serialize(document))
    }

    /**
     * For each artifact already pinned, every incoming value must be an existing one: old {ab12…}
     * accepts {AB12…} but rejects {cd34…}; artifacts without old pins accept anything.
     */
    private fun checkExistingChecksums(existing: Document, incoming: Document) {
        val target = artifactIndex(existing)
        for ((identity, artifact) in artifactIndex(incoming)) {
            val old = target[identity] ?: continue
            for (algorithm in listOf("sha256", "sha512")) {
                val oldValues = old.children(algorithm).flatMap { it.checksumValues() }.map(String::lowercase).toSet()
                val newValues = artifact.children(algorithm).flatMap { it.checksumValues() }.map(String::lowercase).toSet()
                require(oldValues.isEmpty() || newValues.all(oldValues::contains)) {
                    "Refusing changed $algorithm bytes for already pinned artifact $identity. Existing pins were preserved."
                }
            }
        }
    }

    /**
     * The pin in value plus every also-trust alternative; an absent value attribute reads as an
     * empty string.
     */
    private fun Element.checksumValues(): List<String> =
        listOf(getAttribute("value")) + children("also-trust").map { it.getAttribute("value") }

    private fun componentIndex(document: Document): Map<List<String>, Element> {
        val components = document.documentElement.child("components").children("component")
        // associateBy keeps only the last element for a repeated key, so the size check below
        // catches duplicates.
        val result = components.associateBy { component ->
            listOf("group", "name", "version").map { name ->
                component.getAttribute(name).ifBlank { throw IllegalArgumentException("Missing component $name in verification metadata.") }
            }
        }
        require(result.size == components.size) { "Duplicate verification components." }
        return result
    }

    /**
     * Keys are group, name, version and artifact name, e.g. [g, m, 1.0, m-1.0.jar]; put returns
     * the earlier artifact when the key repeats.
     */
    private fun artifactIndex(document: Document): Map<List<String>, Element> = buildMap {
        for ((key, component) in componentIndex(document)) {
            for (artifact in component.children("artifact")) {
                val name = artifact.getAttribute("name")
                require(name.isNotBlank()) { "Missing verification artifact name." }
                require(put(key + name, artifact) == null) { "Duplicate verification artifact: $key $name" }
            }
        }
    }

    private fun trustedKeyScopes(document: Document): List<Map<String, String>> {
        val trusted = document.documentElement.child("configuration").children("trusted-keys").flatMap { it.children("trusted-key") }
        // A trusted-key with trusting children gives one scope per child, each using the parent's
        // id; otherwise the key itself is the one scope. Ids are uppercased so fingerprints
        // compare regardless of case, and empty attributes are left out.
        return trusted.flatMap { key ->
            key.children("trusting").ifEmpty { listOf(key) }.map { scope ->
                linkedMapOf("id" to key.getAttribute("id").uppercase()).apply {
                    for (name in listOf("group", "name", "version", "file", "regex")) {
                        scope.getAttribute(name).takeIf(String::isNotEmpty)?.let { put(name, it) }
                    }
                }
            }
        }
    }

    /**
     * Each trust rule becomes a map of all five attributes, absent ones as empty strings, so rules
     * compare by exact attribute values.
     */
    private fun trustedArtifacts(document: Document): Set<Map<String, String>> =
        document.documentElement.child("configuration").children("trusted-artifacts")
            .flatMap { it.children("trust") }
            .map { element -> listOf("group", "name", "version", "file", "regex").associateWith(element::getAttribute) }
            .toSet()

    private fun requirePublicKeyring(bytes: ByteArray) {
        // A check on the armored text only: it needs a public-key block header and rejects text
        // that mentions a private or secret key anywhere.
        val text = bytes.toString(Charsets.UTF_8)
        require(
            text.contains("-----BEGIN PGP PUBLIC KEY BLOCK-----") &&
                !text.contains("PRIVATE KEY") && !text.contains("SECRET KEY")
        ) { "Expected an armored public verification keyring." }
    }

    private fun combineKeyrings(first: ByteArray, second: ByteArray): ByteArray {
        requirePublicKeyring(first)
        requirePublicKeyring(second)
        // Non-greedy, so each match ends at the nearest end marker and yields one block; text
        // outside the blocks is dropped.
        val block = Regex("-----BEGIN PGP PUBLIC KEY BLOCK-----[\\s\\S]*?-----END PGP PUBLIC KEY BLOCK-----")
        val keys = listOf(first, second).flatMap { bytes ->
            block.findAll(bytes.toString(Charsets.UTF_8)).map { it.value }.toList()
        }.distinct()
        // distinct removes blocks with identical text, keeping first-seen order; the rest are
        // joined with blank lines and a final newline.
        return (keys.joinToString("\n\n") + "\n").toByteArray(Charsets.UTF_8)
    }

    private fun parse(bytes: ByteArray): Document {
        // The limit is checked before parsing, which bounds documents that did not come from a zip
        // entry.
        require(bytes.size <= MAX_ENTRY_BYTES) { "Verification metadata is too large." }
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            // Any DOCTYPE is rejected, so the document cannot declare entities or external DTDs.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            // The values of XMLConstants.ACCESS_EXTERNAL_DTD and ACCESS_EXTERNAL_SCHEMA: the Gradle API jar
            // bundles an older javax.xml.XMLConstants without them, which shadows the JDK's.
            setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
            // Empty values allow no protocol for fetching external DTDs or schemas.
            setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "")
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
        val document = ByteArrayInputStream(bytes).use { factory.newDocumentBuilder().parse(it) }
        // The root must be verification-metadata in the Gradle namespace; the same local name in
        // another namespace is rejected.
        require(
            document.documentElement.localName == "verification-metadata" &&
                document.documentElement.namespaceURI == NAMESPACE
        ) { "Expected Gradle dependency verification metadata." }
        return document
    }

    private fun serialize(document: Document): ByteArray {
        // Mutates the document given; whitespace-only text nodes are removed first so re-indenting
        // does not pile up blank lines on each rewrite.
        removeFormatting(document.documentElement)
        val factory = TransformerFactory.newInstance().apply {
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
            setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "")
            setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "")
        }
        val transformer = factory.newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3")
        }
        // Output is UTF-8 and indented with three spaces.
        return ByteArrayOutputStream().also { transformer.transform(DOMSource(document), StreamResult(it)) }.toByteArray()
    }

    private fun Element.children(name: String? = null): List<Element> {
        val nodes = childNodes
        // Only element children are returned, matched on the qualified tag name; text and comment
        // nodes are skipped.
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
            .filter { name == null || it.tagName == name }
    }

    /**
     * single throws when the element is missing or repeated, so callers fail on a malformed
     * configuration instead of picking one.
     */
    private fun Element.child(name: String): Element = children(name).single()
    /**
     * Creates the element in the Gradle namespace and appends it last when the parent has none.
     */
    private fun Element.ensureChild(name: String): Element = children(name).singleOrNull()
        ?: ownerDocument.createElementNS(NAMESPACE, name).also { appendChild(it) }

    private fun emptyPolicy() =
        """<verification-metadata xmlns="$NAMESPACE"><configuration><verify-metadata>true</verify-metadata><verify-signatures>false</verify-signatures></configuration><components/></verification-metadata>""".toByteArray()

    /**
     * install and prepare write through here; createBundle writes its zip with its own temporary
     * file and move.
     */
    fun atomicWrite(destination: Path, bytes: ByteArray) {
        StigAtomicFiles.write(destination, bytes)
    }

    /**
     * Builds a canonical string with sorted attributes and sorted child identities, so order does
     * not matter: <sha512 value="ab" origin="x"/> gives "sha512|origin=x|value=ab[]" either way
     * round.
     */
    private fun Element.identity(): String = buildString {
        append(tagName)
        (0 until attributes.length).map(attributes::item).sortedBy(Node::getNodeName).forEach {
            append("|${it.nodeName}=${it.nodeValue}")
        }
        append('[')
        children().map { it.identity() }.sorted().forEach { append(it) }
        // A leaf's trimmed text is included, so <verify-signatures>true</verify-signatures>
        // differs from the same element reading false.
        if (children().isEmpty()) append(textContent.trim())
        append(']')
    }

    /**
     * Sorted identities make the comparison ignore the order of configuration children.
     */
    private fun nonKeyPolicy(document: Document): List<String> =
        document.documentElement.child("configuration").children()
            .filterNot { it.tagName == "trusted-keys" }
            .map { it.identity() }
            .sorted()

    private fun removeFormatting(element: Element) {
        // childNodes is live, so the children are copied to a list before any are removed.
        for (index in (0 until element.childNodes.length).map { element.childNodes.item(it) }) {
            if (index is Element) removeFormatting(index)
            else if (index.nodeType == Node.TEXT_NODE && index.textContent.isBlank()) element.removeChild(index)
        }
    }
}
