package ai.melrora.stig.gradle.analyzer

import java.nio.file.Path

/**
 * Where the analyzer cache keeps an installation. The analyzer directory is keyed by analyzer version, packaged LLVM
 * major and PhASAR pin, so a change in any of them selects a fresh directory; PhASAR builds do not depend on the
 * analyzer version and are shared across analyzer versions with the same LLVM major and pin.
 */
internal data class StigNativeCacheLayout(
    val root: Path,
    val analyzerVersion: String,
    val packagedLlvmMajor: String,
    val phasarPin: String,
) {
    /** `<root>/analyzer/<version>/llvm<major>-phasar-<pin>`: the synced sources, the build and its marker. */
    val analyzerDirectory: Path
        get() = root.resolve("analyzer").resolve(analyzerVersion).resolve("llvm$packagedLlvmMajor-phasar-$phasarPin")

    /** `<root>/phasar/llvm<major>-<pin>`: the PhASAR installation the build uses. */
    val phasarDirectory: Path
        get() = root.resolve("phasar").resolve("llvm$packagedLlvmMajor-$phasarPin")
}
