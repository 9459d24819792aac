/*
 * Runs a Gradle task that collects import settings in typed properties, builds one
 * ImportComponentsRequest from them and passes it to StigEngine.importComponents, then reports how
 * many components were imported and files generated. The settings can come from a build script or
 * from the command-line options declared below. Each option turns its string into a typed value
 * through a parse helper or resolves it as a path relative to the project. The init block sets
 * defaults first. Every property except interfaceLocation is read with get() when the task runs.
 */
package ai.melrora.stig.gradle

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.importcomponents.ImportComponentsRequest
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

abstract class StigImportComponentsTask : DefaultTask() {

    // -----------------------------
    // Required inputs
    // -----------------------------

    @get:InputFile
    abstract val components: RegularFileProperty

    /**
     * Marked Internal, so Gradle does not track this directory for up-to-date checks, and changes
     * inside it alone do not make the task rerun.
     */
    @get:Internal
    abstract val repositoryRoot: DirectoryProperty

    @get:Input
    abstract val buildType: Property<BuildType>

    @get:Input
    abstract val interfaceFormat: Property<InterfaceFormat>

    // -----------------------------
    // Interface, annotation and placement inputs
    // -----------------------------

    @get:InputDirectory
    @get:Optional
    abstract val interfaceLocation: DirectoryProperty

    /**
     * Not marked Optional, but an empty collection is accepted and becomes an empty list in the
     * request.
     */
    @get:InputFiles
    abstract val annotationFiles: ConfigurableFileCollection

    @get:Input
    abstract val placement: Property<ViewpointsPlacement>

    // -----------------------------
    // Defaults
    // -----------------------------

    @get:Input
    abstract val initMissing: Property<Boolean>

    @get:Input
    abstract val mode: Property<WriteMode>

    @get:Input
    abstract val registerInSettings: Property<Boolean>

    @get:Input
    abstract val createBuildFile: Property<Boolean>

    @get:Input
    abstract val defaultElementType: Property<String>

    /**
     * Conventions apply only while nothing else is set, so a script value or option overrides
     * them. components, repositoryRoot, buildType, interfaceFormat and placement get no
     * convention, so reading them with get() fails when the task runs unless they were set.
     */
    init {
        initMissing.convention(true)
        mode.convention(WriteMode.OVERWRITE)
        registerInSettings.convention(true)
        createBuildFile.convention(true)
        defaultElementType.convention("Component")
    }

    // -------------------------------------------------
    // @Option wiring (one per property)
    // -------------------------------------------------

    @Option(option = "components", description = "Path to a JSON/YAML/SYML file listing component entries.")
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
     * Entries are split on commas, trimmed and blank ones dropped, so "a.yml, ,b.yml" yields two
     * paths resolved against the project directory.
     */
    @Option(option = "annotationFiles", description = "Comma-separated list of annotation files.")
    fun optAnnotationFiles(raw: String) = annotationFiles.setFrom(parsePaths(raw))

    @Option(option = "placement", description = "Viewpoint placement: DIRECT | STIG_SUBDIR.")
    fun optPlacement(raw: String) = placement.set(ViewpointsPlacement.parse(raw))

    @Option(option = "initMissing", description = "Initialize viewpoints if they do not exist (default true).")
    fun optInitMissing(raw: String) {
        // toBooleanStrictOrNull accepts only the exact strings "true" and "false". Any other value
        // falls back to comparing with "1", so "1" gives true while "TRUE", "yes" or "0" give
        // false.
        val b = raw.toBooleanStrictOrNull()
        initMissing.set(b ?: (raw == "1"))
    }

    @Option(option = "mode", description = "Write mode: CREATE_MISSING | OVERWRITE | FAIL_IF_EXISTS.")
    fun optMode(raw: String) = mode.set(WriteMode.parse(raw))

    @Option(option = "registerInSettings", description = "Register modules in settings.gradle.kts (default true).")
    fun optRegisterInSettings(raw: String) {
        // Parsed with the same rules as initMissing.
        val b = raw.toBooleanStrictOrNull()
        registerInSettings.set(b ?: (raw == "1"))
    }

    @Option(option = "createBuildFile", description = "Create build.gradle.kts for modules if missing (default true).")
    fun optCreateBuildFile(raw: String) {
        // Parsed with the same rules as initMissing.
        val b = raw.toBooleanStrictOrNull()
        createBuildFile.set(b ?: (raw == "1"))
    }

    @Option(option = "defaultElementType", description = "Default element type if not specified in the manifest.")
    fun optDefaultElementType(raw: String) = defaultElementType.set(raw)

    /**
     * This logger serves engine-call tracing at info level. The result summary goes through
     * Gradle's own task logger at lifecycle level, which is shown by default.
     */
    private val log = KotlinLogging.logger { }

    @TaskAction
    fun runImport() {
        // Each property is read once here. Only interfaceLocation uses orNull, so an unset
        // location becomes null instead of failing. annotationFiles.files resolves the collection
        // into concrete files at this point.
        val request = ImportComponentsRequest(
            repositoryRoot = repositoryRoot.get().asFile.toPath(),
            componentsFile = components.get().asFile.toPath(),
            placement = placement.get().toEngine(),
            initMissing = initMissing.get(),
            mode = mode.get().toEngine(),
            registerInSettings = registerInSettings.get(),
            createBuildFile = createBuildFile.get(),
            buildType = buildType.get().toEngine(),
            interfaceFormat = interfaceFormat.get().toEngine(),
            interfaceLocation = interfaceLocation.orNull?.asFile?.toPath(),
            annotationFiles = annotationFiles.files.map { it.toPath() },
            defaultElementType = defaultElementType.get(),
        )

        log.info { "Calling stig-engine importComponents(...)" }
        // The summary reports only the sizes of importedComponents and generatedFiles from the
        // result.
        val result = StigEngine.importComponents(request)
        logger.lifecycle(
            "STIG: imported {} component(s), generated {} file(s)",
            result.importedComponents.size,
            result.generatedFiles.size,
        )
    }

    // -------------------------------------------------
    // Helpers
    // -------------------------------------------------

    private fun parsePaths(value: String): List<Path> =
        value
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { project.file(it).toPath() }

    /**
     * The path is resolved by project.file relative to the project directory. Wrapping it in
     * project.provider defers that resolution until the property is queried.
     */
    private fun layoutFile(path: String): Provider<RegularFile> =
        project.layout.file(project.provider { project.file(path) })

    /**
     * Resolves directories the same way as layoutFile.
     */
    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })
}
