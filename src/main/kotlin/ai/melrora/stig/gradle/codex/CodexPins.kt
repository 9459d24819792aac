/*
 * Holds a pinned Codex version with one SHA-256 digest per target, read from a properties resource
 * on the classpath. load opens the resource and passes the parsed Properties to from, and the init
 * block validates whatever from builds before url inserts the version.
 */
package ai.melrora.stig.gradle.codex

import java.util.Properties

internal data class CodexPins(
    val version: String,
    val checksums: Map<String, String>,
) {
    init {
        // Accepts only three dot-separated number groups, so 1.2.3 passes while 1.2 or 1.2.3-beta
        // fails.
        require(version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+"))) {
            "Codex requires an exact stable version."
        }
        require(checksums.keys == CodexToolchain.targets.toSet()) {
            "Codex lock must cover all six platforms."
        }
        require(checksums.values.all { it.matches(Regex("[a-f0-9]{64}")) }) {
            "Invalid Codex SHA-256 lock."
        }
    }

    fun url(target: String): String =
        "https://releases.openai.com/codex/releases/$version/codex-package-$target.tar.gz"

    companion object {
        fun load(): CodexPins = requireNotNull(
            CodexPins::class.java
                .getResourceAsStream("/META-INF/ai.melrora.stig/codex-toolchain.properties")
        ).use { input ->
            val properties = Properties().apply { load(input) }
            from(properties)
        }

        fun from(properties: Properties): CodexPins = CodexPins(
            version = properties.getProperty("version"),
            checksums = CodexToolchain.targets.associateWith {
                // An absent key becomes empty so the digest check in init rejects it rather than
                // receiving null.
                properties.getProperty("$it.sha256").orEmpty()
            },
        )
    }
}
