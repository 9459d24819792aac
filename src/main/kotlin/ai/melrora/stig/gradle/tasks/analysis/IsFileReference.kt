/*
 * Function object that is true only for a File that exists and is a regular file.
 */
package ai.melrora.stig.gradle.tasks.analysis

import java.io.File

internal object IsFileReference : (File) -> Boolean {
    override fun invoke(file: File) = file.isFile
}
