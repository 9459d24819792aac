/*
 * Function object that maps a File to its absolute path string.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File

internal object AbsolutePathReference : (File) -> String {
    override fun invoke(file: File) = file.absolutePath
}
