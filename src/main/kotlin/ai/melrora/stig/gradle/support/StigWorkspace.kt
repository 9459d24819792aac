package ai.melrora.stig.gradle.support

import java.io.File
import java.security.MessageDigest
import org.gradle.api.file.ProjectLayout

/** The first of [values] that is neither null nor blank. */
internal fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }

/** [path] itself when absolute, else resolved against the project directory (not the working directory). */
internal fun resolveWorkspaceDir(projectLayout: ProjectLayout, path: String): File {
    val file = File(path)
    return if (file.isAbsolute) file else projectLayout.projectDirectory.file(path).asFile
}

/** Lowercase hex SHA-1 of the UTF-8 bytes of [text], as used for stable artifact names. */
internal fun sha1Hex(text: String): String =
    MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
