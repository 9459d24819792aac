/*
 * Builds the pieces of links to model entities. anchor makes a fragment id, and
 * previewModuleDirectory makes a file-name-safe page name. relativeHref joins both into a link
 * from one directory to a module's preview page.
 */
package ai.melrora.stig.gradle.support

import java.net.URI
import java.nio.file.Path

internal object StigModelLinks {
    /**
     * Lowercases the id, turns each run of other characters into one dash and trims dashes at the
     * ends, so "Foo Bar!" becomes "stig-model-foo-bar".
     */
    fun anchor(id: String): String =
        "stig-model-" + id.lowercase()
            .replace(Regex("[^a-z0-9_-]+"), "-")
            .trim('-')

    fun relativeHref(
        fromDirectory: Path,
        moduleDirectory: Path,
        packageName: String,
        entityId: String,
        rootName: String,
    ): String {
        val target = moduleDirectory
            .resolve(packageName)
            .resolve(previewModuleDirectory(rootName) + ".html")
        // Backslashes become slashes so that Windows paths work as URL paths.
        val relative = fromDirectory.relativize(target).toString().replace('\\', '/')
        // The multi-argument URI constructor quotes illegal characters, so a space in the path
        // becomes %20.
        return URI(null, null, relative, anchor(entityId)).toASCIIString()
    }

    fun previewModuleDirectory(moduleName: String): String {
        if (moduleName.isEmpty()) return "--root--"
        // Each capital becomes a dash plus its lowercase letter, so "AllTypes" gives "-all-types"
        // and does not match the reserved entry.
        val lowercase = moduleName.replace(Regex("[A-Z]")) { "-${it.value.lowercase()}" }
        val reserved = setOf("index", "con", "aux", "lst", "prn", "nul", "eof", "inp", "out", "all-types")
        val filename = if (lowercase in reserved) "--$lowercase--" else lowercase
        // Characters that are not safe in file names are replaced by their code in brackets.
        return filename.map { character ->
            if (character in "|><*:\"?%") "[${character.code}]" else character.toString()
        }.joinToString("")
    }
}
