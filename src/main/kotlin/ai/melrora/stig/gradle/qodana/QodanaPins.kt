/*
 * Loads pinned Qodana CLI and analyzer versions from packaged properties, and the constructor
 * rejects mismatched locks or release families.
 */
package ai.melrora.stig.gradle.qodana

import java.util.Properties

internal data class QodanaPins(
    val cliVersion: String,
    val analyzerVersion: String,
    val distributions: Properties,
) {
    init {
        // A missing "version" key yields null, which never matches, so this check fails.
        require(distributions.getProperty("version") == analyzerVersion) {
            "Qodana analyzer lock does not match qodanaJvmCommunity=$analyzerVersion; run scripts/update.sh."
        }
        // Compares the first two dot-separated parts: "2024.3.1" against "2024.3.0" passes,
        // against "2024.2.5" fails.
        require(cliVersion.split('.').take(2) == analyzerVersion.split('.').take(2)) {
            "Qodana CLI $cliVersion and analyzer $analyzerVersion must use the same release family."
        }
    }

    companion object {
        fun load(): QodanaPins {
            val versions = loadResource("qodana-versions.properties")
            return QodanaPins(
                cliVersion = versions.getProperty("cliVersion"),
                analyzerVersion = versions.getProperty("analyzerVersion"),
                distributions = loadResource("qodana-analyzer.properties"),
            )
        }

        private fun loadResource(name: String): Properties =
            Properties().apply {
                // A null stream means the resource is absent, so the elvis branch throws.
                QodanaPins::class.java.getResourceAsStream("/META-INF/ai.melrora.stig/$name")
                    ?.use { load(it) }
                    ?: throw IllegalArgumentException("Missing packaged Qodana toolchain resource: $name")
            }
    }
}
