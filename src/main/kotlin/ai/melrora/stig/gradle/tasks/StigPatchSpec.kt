/*
 * Describes one edit that StigPatchCodeTask applies: a target file, a regex or literal to find,
 * its replacement, an optional guard pattern, a required flag, a log label, and an optional file
 * whose text fills a {{CONTENT}} placeholder in the replacement. The Gradle annotations on each
 * getter make every field a task input, so changing any value, or the content of either file,
 * makes the task out of date.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.references.StigRepoFile
import java.io.File
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity

/**
 * ABSOLUTE path sensitivity means moving the checkout changes the task's input fingerprint.
 */
data class StigPatchSpec(
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    val file: File,

    @get:Input
    val find: String,

    @get:Input
    val replace: String,

    @get:Input
    val regex: Boolean = true,

    @get:Input
    @get:Optional
    val skipIfContains: String? = null,

    @get:Input
    val required: Boolean = true,

    @get:Input
    @get:Optional
    val description: String? = null,

    @get:InputFile
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    @get:Optional
    val replaceFromFile: File? = null
) {
    /**
     * Because invoke is an operator, a call written as StigPatchSpec(repoFile, ...) with a
     * StigRepoFile resolves here; its defaults match the primary constructor's.
     */
    companion object {
        /**
         * Lets build scripts pass StigRepoFile values; they are unwrapped to their File here.
         */
        operator fun invoke(
            file: StigRepoFile,
            find: String,
            replace: String,
            regex: Boolean = true,
            skipIfContains: String? = null,
            required: Boolean = true,
            description: String? = null,
            replaceFromFile: StigRepoFile? = null
        ): StigPatchSpec {
            // The safe call keeps an absent replaceFromFile null, so the task uses the plain
            // replace string.
            return StigPatchSpec(
                file.file, find, replace, regex, skipIfContains, required, description, replaceFromFile?.file
            )
        }
    }
}
