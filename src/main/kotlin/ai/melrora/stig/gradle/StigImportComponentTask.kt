/*
 * Defines a Gradle task that imports one component through StigEngine.importComponent. Each
 * setting is a lazy Gradle property that the build script can set, or that a command-line option
 * method can set after parsing its text; init gives defaults to the settings that have them. When
 * the task runs, runImport reads every property once, turns blank strings into null and converts
 * the typed values with toEngine, then builds an ImportComponentRequest. It logs the engine call,
 * makes it, and reports the component name and the number of generated files.
 */
package ai.melrora.stig.gradle

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.importcomponent.ImportComponentRequest
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFile
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Gradle task that passes its inputs to StigEngine.importComponent for the module in the current
 * project directory.
 */
abstract class StigImportComponentTask : DefaultTask() {

    init {
        // Empty conventions stand for "not given"; runImport turns blank values into null before
        // they reach the engine.
        componentName.convention("")
        targetViewpoint.convention("context")
        initMissing.convention(true)
        mode.convention(WriteMode.OVERWRITE)
        basePackage.convention("")
        elementType.convention("Component")
    }

    /**
     * Marked Internal, so this root plays no part in the task's up-to-date check. It has no
     * convention, so runImport's get() fails when it is not set.
     */
    @get:Internal
    abstract val repositoryRoot: DirectoryProperty

    /**
     * Given to the engine as null when blank, so an empty option value acts the same as leaving it
     * unset.
     */
    @get:Input
    @get:Optional
    abstract val componentName: Property<String>

    /**
     * When no file is set, orNull makes the request's componentsFile null.
     */
    @get:InputFile
    @get:Optional
    abstract val components: RegularFileProperty

    /**
     * There is no convention here, nor for interfaceFormat or placement, so each must be set by
     * the build script or its option, or the task fails.
     */
    @get:Input
    abstract val buildType: Property<BuildType>

    @get:Input
    abstract val interfaceFormat: Property<InterfaceFormat>

    /**
     * Optional, and when missing the request's interfaceLocation is null.
     */
    @get:InputDirectory
    @get:Optional
    abstract val interfaceLocation: DirectoryProperty

    /**
     * Given to the request as a list of paths, which is empty when no files are set.
     */
    @get:InputFiles
    abstract val annotationFiles: ConfigurableFileCollection

    @get:Input
    abstract val placement: Property<ViewpointsPlacement>

    /**
     * Unlike componentName, this value reaches the engine as given and is never checked for
     * blanks.
     */
    @get:Input
    abstract val targetViewpoint: Property<String>

    @get:Input
    abstract val initMissing: Property<Boolean>

    @get:Input
    abstract val mode: Property<WriteMode>

    /**
     * Although marked Optional, the empty convention means it always holds a value, and runImport
     * treats blank as missing.
     */
    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    @get:Input
    abstract val elementType: Property<String>

    @Option(option = "componentName", description = "Component name (optional; derived from module folder if missing).")
    fun optComponentName(name: String) = componentName.set(name)

    @Option(option = "components", description = "Path to a components manifest (must contain exactly one component).")
    fun optComponents(path: String) = components.set(layoutFile(path))

    @Option(option = "repositoryRoot", description = "Repository root directory to scan.")
    fun optRepositoryRoot(path: String) = repositoryRoot.set(layoutDir(path))

    @Option(option = "buildType", description = "Build type: bazel | cmakelists | buildstream.")
    fun optBuildType(raw: String) = buildType.set(BuildType.parse(raw))

    @Option(option = "interfaceFormat", description = "Interface format: json | yaml | syml | csv | xls | xlsx | xml.")
    fun optInterfaceFormat(raw: String) = interfaceFormat.set(InterfaceFormat.parse(raw))

    @Option(option = "interfaceLocation", description = "Directory containing interface definition files.")
    fun optInterfaceLocation(path: String) = interfaceLocation.set(layoutDir(path))

    /**
     * setFrom replaces any files configured before, so the option does not add to what the build
     * script gave.
     */
    @Option(option = "annotationFiles", description = "Comma-separated list of annotation files.")
    fun optAnnotationFiles(raw: String) = annotationFiles.setFrom(parsePaths(raw))

    @Option(option = "placement", description = "Viewpoint placement: DIRECT | STIG_SUBDIR.")
    fun optPlacement(raw: String) = placement.set(ViewpointsPlacement.parse(raw))

    @Option(option = "targetViewpoint", description = "Target viewpoint for import (default context).")
    fun optTargetViewpoint(raw: String) = targetViewpoint.set(raw)

    /**
     * Only the exact strings "true" and "false" parse as booleans. Otherwise "1" gives true, and
     * anything else gives false, such as "TRUE", "yes" or "0".
     */
    @Option(option = "initMissing", description = "Initialize viewpoints if they do not exist (default true).")
    fun optInitMissing(raw: String) = initMissing.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))

    @Option(option = "mode", description = "Write mode: CREATE_MISSING | OVERWRITE | FAIL_IF_EXISTS.")
    fun optMode(raw: String) = mode.set(WriteMode.parse(raw))

    @Option(option = "basePackage", description = "Base package (optional; inferred if missing).")
    fun optBasePackage(raw: String) = basePackage.set(raw)

    @Option(option = "elementType", description = "Element type for viewpoint initialization (default Component).")
    fun optElementType(raw: String) = elementType.set(raw)

    /**
     * Messages sent through this KotlinLogging logger are separate from the task's own Gradle
     * logger used at the end of runImport.
     */
    private val log = KotlinLogging.logger {}

    /**
     * Every required property is read with get(), so a missing buildType, interfaceFormat,
     * placement or repositoryRoot stops the task before the engine is called.
     */
    @TaskAction
    fun runImport() {
        // moduleDir is always this project's directory, whatever repositoryRoot points at.
        val req = ImportComponentRequest(
            repositoryRoot = repositoryRoot.get().asFile.toPath(),
            elementDir = project.projectDir.toPath(),
            componentName = componentName.get().ifBlank { null },
            componentsFile = components.orNull?.asFile?.toPath(),
            basePackage = basePackage.get().ifBlank { null },
            placement = placement.get().toEngine(),
            targetViewpoint = targetViewpoint.get(),
            initMissing = initMissing.get(),
            mode = mode.get().toEngine(),
            buildType = buildType.get().toEngine(),
            interfaceFormat = interfaceFormat.get().toEngine(),
            interfaceLocation = interfaceLocation.orNull?.asFile?.toPath(),
            annotationFiles = annotationFiles.files.map { it.toPath() },
            elementType = elementType.get()
        )

        log.info { "Calling stig-engine importComponent(...)" }
        // The returned result supplies only componentName and the size of generatedFiles for the
        // summary line.
        val result = StigEngine.importComponent(req)
        // Reported at lifecycle level so the summary appears without --info, unlike the log.info
        // call above.
        logger.lifecycle(
            "STIG: imported component {}, generated {} file(s)",
            result.componentName,
            result.generatedFiles.size
        )
    }

    /**
     * Relative entries resolve against the project directory, and empty ones are dropped: "a.txt,
     * ,b.txt" gives two paths.
     */
    private fun parsePaths(raw: String): List<Path> =
        raw.split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { project.file(it).toPath() }

    /**
     * The path is resolved inside a provider, so a relative path is taken against the project
     * directory.
     */
    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })

    /**
     * Works like layoutFile but yields a Directory provider. The path is resolved only when the
     * provider is read, and a relative path is taken against the project directory.
     */
    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })
}
