package ai.melrora.stig.gradle.analyzer

/**
 * One line of the packaged `scripts/pins.env` as the installer compares it: surrounding blanks, a leading `export `
 * and a trailing shell comment are dropped, and a comment line reads as blank. For example
 * `  export LLVM_MAJOR="17"  # toolchain` gives `LLVM_MAJOR="17"`.
 */
internal fun normalizePinLine(line: String): String {
    val trimmed = line.trim()
    if (trimmed.startsWith("#")) return ""
    return trimmed.removePrefix("export ").replace(Regex("\\s+#.*$"), "").trim()
}

/**
 * The PhASAR version the packaged sources pin (`PHASAR_VERSION` in `scripts/pins.env`). It keys the analyzer's cache
 * directory and is the `phasar` version the built analyzer must report, so exactly one plain token is accepted.
 */
internal fun parsePackagedPhasarPin(pins: String): String {
    val pin = pins
        .lineSequence()
        .map(::normalizePinLine)
        .filter { line -> line.startsWith("PHASAR_VERSION=") }
        .map { line -> line.substringAfter('=').trim().removeSurrounding("\"") }
        .toList()
        .singleOrNull()
    check(pin?.matches(Regex("[A-Za-z0-9][A-Za-z0-9._+-]*")) == true) {
        "Missing or invalid packaged PHASAR_VERSION."
    }
    return pin
}
