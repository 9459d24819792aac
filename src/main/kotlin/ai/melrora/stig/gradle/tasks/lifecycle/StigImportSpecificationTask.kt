/*
 * Gradle task that clears both output directories, passes its configured inputs to
 * StigEngine.importComponent as one ImportComponentRequest, and logs a start event and then a
 * summary with the generated-file count. Its annotated properties form the task's inputs and
 * outputs, so Gradle can skip or reuse cached results when they are unchanged.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.importcomponent.ImportComponentRequest
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Runs component import and writes generated markdown specifications.
 */
@CacheableTask
public abstract class StigImportSpecificationTask : DefaultTask() {
    @get:Input
    public abstract val componentName: Property<String>

    @get:Input
    public abstract val basePackage: Property<String>

    @get:Input
    public abstract val elementType: Property<String>

    /**
     * Optional input: a missing value or one that is only whitespace reaches the engine as null.
     */
    @get:Input
    @get:Optional
    public abstract val elementAsil: Property<String>

    /**
     * With relative path sensitivity, the cache key uses this file's content and its path relative
     * to the project, not its absolute location.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    public abstract val analysisInterfaceInventoryFile: RegularFileProperty

    @get:OutputDirectory
    public abstract val kotlinOutputDirectory: DirectoryProperty

    @get:OutputDirectory
    public abstract val markdownOutputDirectory: DirectoryProperty

    @TaskAction
    public fun runImport() {
        stigReporter.lifecycle(StigLogEvent.START)
        val kotlinOutput = kotlinOutputDirectory.get().asFile
        val markdownOutput = markdownOutputDirectory.get().asFile
        // Both directories are emptied first, so files left by an earlier run cannot survive
        // beside the new output.
        kotlinOutput.deleteRecursively()
        markdownOutput.deleteRecursively()

        val result = StigEngine.importComponent(
            ImportComponentRequest(
                componentName = componentName.get(),
                basePackage = basePackage.get(),
                kotlinOutputRoot = kotlinOutput.toPath(),
                markdownOutputRoot = markdownOutput.toPath(),
                elementType = elementType.get(),
                elementAsil = elementAsil.orNull?.takeIf { it.isNotBlank() },
                analysisInterfaceInventoryFile = analysisInterfaceInventoryFile.get().asFile.toPath(),
            ),
        )

        // Logs how many files the engine reports, so three generated files are logged as
        // generatedFiles = 3.
        stigReporter.lifecycle(
            StigLogEvent.SUMMARY,
            "generatedFiles" to result.generatedFiles.size,
        )
    }
}
