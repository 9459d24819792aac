/*
 * Marks a task that writes problems to a declared output file and can reset that file to empty
 * before writing, creating its parent directory first.
 */
package ai.melrora.stig.gradle.support

import org.gradle.api.Task
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile

internal interface StigProblemProducerTask : Task {
    @get:OutputFile
    val problemsFile: RegularFileProperty

    @get:Internal
    val includedInDefaultProblemAggregate: Property<Boolean>

    fun initializeProblemOutput() {
        problemsFile.get().asFile.apply {
            parentFile.mkdirs()
            // Truncates any problems left over from an earlier run.
            writeText("")
        }
    }
}
