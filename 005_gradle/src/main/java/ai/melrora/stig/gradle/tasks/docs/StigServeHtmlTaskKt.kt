@file:JvmName("StigServeHtmlTaskKt")

package ai.melrora.stig.gradle.tasks.docs

import java.io.File

/**
 * Resolves the jwebserver launcher under the given Java home, defaulting to the
 * Java home that is running Gradle.
 */
internal fun jwebserverExecutable(
    javaHome: String = System.getProperty("java.home"),
    osName: String = System.getProperty("os.name"),
): File {
    // Case-insensitive prefix match; every other OS name gets the bare launcher name.
    val executableName = if (osName.startsWith("Windows", ignoreCase = true)) {
        "jwebserver.exe"
    } else {
        "jwebserver"
    }
    // java.io.File accepts the forward slash on Windows too.
    return File(javaHome, "bin/$executableName")
}
