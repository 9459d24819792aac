package ai.melrora.stig.gradle.tasks.docs

import java.io.File
import java.util.Properties

/**
 * Blank values count as missing; either case throws IllegalStateException naming the property.
 */
internal fun Properties.required(name: String): String =
    getProperty(name)?.takeIf(String::isNotBlank)
        ?: error("Missing property '$name'")

/**
 * Non-numeric text throws NumberFormatException instead of the missing-property error.
 */
internal fun Properties.requiredInt(name: String): Int = required(name).toInt()

internal fun Properties.requiredLong(name: String): Long = required(name).toLong()

/**
 * Defaults to the jwebserver beside the running JVM; Windows needs the .exe suffix.
 */
internal fun jwebserverExecutable(
    javaHome: String = System.getProperty("java.home"),
    osName: String = System.getProperty("os.name"),
): File {
    val executableName = if (osName.startsWith("Windows", ignoreCase = true)) {
        "jwebserver.exe"
    } else {
        "jwebserver"
    }
    return File(javaHome, "bin/$executableName")
}

private fun previewServerUrl(bindAddress: String, port: Int): String {
    // Wildcard bind addresses are not connectable, so point at the matching loopback address.
    val connectAddress = when (bindAddress) {
        "0.0.0.0" -> "127.0.0.1"
        "::" -> "::1"
        else -> bindAddress
    }
    // IPv6 literals need brackets inside a URL.
    val urlHost = if (connectAddress.contains(':') && !connectAddress.startsWith("[")) {
        "[$connectAddress]"
    } else {
        connectAddress
    }
    return "http://$urlHost:$port/"
}

/** A managed preview server as its state file records it; [url] is where it serves the HTML directory. */
internal data class StigHtmlPreviewServerState(
    val pid: Long,
    val processStartedAtEpochMillis: Long,
    val bindAddress: String,
    val port: Int,
    val launchPort: Int,
    val htmlDirectory: String,
    val executable: String,
) {
    val url: String get() = previewServerUrl(bindAddress, port)
}

/** The server that serves the HTML now: [reused] when it was already running with the same settings. */
internal data class StigHtmlPreviewServerResult(val url: String, val pid: Long, val reused: Boolean)

/** What stigStopHtmlServer found: no managed server, or the one it stopped. */
internal sealed class StigHtmlPreviewServerStopResult {
    object NotRunning : StigHtmlPreviewServerStopResult()

    data class Stopped(val url: String, val pid: Long) : StigHtmlPreviewServerStopResult()
}
