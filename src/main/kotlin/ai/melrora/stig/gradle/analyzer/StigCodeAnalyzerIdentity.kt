package ai.melrora.stig.gradle.analyzer

/**
 * What `stig-code-analyzer --version` reports: the analyzer [version] (the STIG version it was built for) and the
 * [phasarVersion] it was built against. The output starts with `stig-code-analyzer <version>` and holds one
 * `phasar <version>` line; further lines (toolchain details) are ignored.
 */
internal data class StigCodeAnalyzerIdentity(
    val version: String,
    val phasarVersion: String,
) {
    /** One-line form for logs and evidence, e.g. `stig-code-analyzer 1.4.0 (phasar v2403)`. */
    val display: String get() = "stig-code-analyzer $version (phasar $phasarVersion)"
}

internal fun parseStigCodeAnalyzerIdentity(output: String): StigCodeAnalyzerIdentity {
    val lines = output.lines().map(String::trim).filter(String::isNotEmpty)
    val version = lines.firstOrNull()?.let { Regex("stig-code-analyzer (\\S+)").matchEntire(it) }?.groupValues?.get(1)
    val phasar = lines.mapNotNull { Regex("phasar (\\S+)").matchEntire(it)?.groupValues?.get(1) }.singleOrNull()
    check(version != null && phasar != null) {
        "Unrecognized stig-code-analyzer --version output: ${output.take(2000)}"
    }
    return StigCodeAnalyzerIdentity(version, phasar)
}

/**
 * Fails unless [identity] names [expectedAnalyzerVersion] and, when given, [expectedPhasarVersion]. [source] names the
 * binary in the message.
 */
internal fun validateStigCodeAnalyzerIdentity(
    identity: StigCodeAnalyzerIdentity,
    expectedAnalyzerVersion: String,
    expectedPhasarVersion: String?,
    source: String,
) {
    check(identity.version == expectedAnalyzerVersion) {
        "stig-code-analyzer at $source reports version '${identity.version}', expected '$expectedAnalyzerVersion'."
    }
    check(expectedPhasarVersion == null || identity.phasarVersion == expectedPhasarVersion) {
        "stig-code-analyzer at $source was built against PhASAR '${identity.phasarVersion}', " +
            "but '$expectedPhasarVersion' is pinned."
    }
}
