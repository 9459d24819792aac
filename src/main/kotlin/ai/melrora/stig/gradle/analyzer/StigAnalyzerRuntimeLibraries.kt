package ai.melrora.stig.gradle.analyzer

import java.io.File

/**
 * The shared libraries the dynamic loader resolves for [executable] (`ldd`), as absolute files in load order; none for
 * an executable that is not dynamically linked. A library the loader cannot find fails the call, because the analyzer
 * would not start.
 */
internal fun nativeRuntimeLibraries(executable: File): List<File> {
    val process = ProcessBuilder("ldd", executable.absolutePath).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().use { it.readText() }
    val exit = process.waitFor()
    if (output.trim() == "not a dynamic executable") return emptyList()
    check(exit == 0) { "ldd $executable failed with exit $exit: ${output.take(2000)}" }
    val missing = output.lines().filter { "=> not found" in it }.map { it.substringBefore("=>").trim() }
    check(missing.isEmpty()) { "$executable needs runtime libraries that are not installed: $missing" }
    // "libz3.so.4 => /lib/x86_64-linux-gnu/libz3.so.4 (0x…)" and "/lib64/ld-linux-x86-64.so.2 (0x…)" name a file;
    // "linux-vdso.so.1 (0x…)" is provided by the kernel and names none.
    return output.lineSequence()
        .map { line -> line.substringAfter("=>", line).substringBefore(" (").trim() }
        .filter { path -> path.startsWith("/") }
        .distinct()
        .map(::File)
        .toList()
}

/**
 * The runtime libraries a runtime-libraries manifest lists: the plain text file `stigSetupAnalyzer` writes, one
 * absolute library path a line.
 */
internal fun runtimeLibrariesFromManifest(manifestPath: String): List<File> =
    File(manifestPath).readLines().map(String::trim).filter(String::isNotEmpty).map(::File)
