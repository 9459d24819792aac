/*
 * Gradle task that collects its properties, which are set by the build script or by command-line
 * options, into one ImportComponentRequest and passes it to StigEngine.importComponent. When the
 * task runs, runImport first resolves the element directory and then infers a base package if none
 * was given. It then builds the request and logs the component name, the number of generated files
 * and the elapsed time. The init block gives most properties a convention. projectRoot, buildType
 * and placement have none and must be set before the task runs, and elementDir must be set
 * whenever elementDirRaw is blank.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.importcomponent.ImportComponentRequest
import ai.melrora.stig.engine.config.StigImportSource
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.engine.types.BuildType
import ai.melrora.stig.engine.types.parseStigImportSource
import ai.melrora.stig.engine.types.toInterfaceFormat
import ai.melrora.stig.gradle.config.applyStigBasePackagePrefix
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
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
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

/**
 * Imports a component model into the STIG structure.
 */
@DisableCachingByDefault(because = "Mutates Kotlin viewpoint files in place; not audited for cache correctness.")
abstract class StigImportModelTask : DefaultTask() {
    /**
     * Marked Internal, so it is not an up-to-date input; it becomes the request's repository root
     * and the fallback base for relative element paths and package inference.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Defaults lazily to projectRoot; a relative elementDirRaw is resolved against this root
     * first.
     */
    @get:Internal
    abstract val userRepoRoot: DirectoryProperty

    /**
     * Read only when elementDirRaw is missing or blank after trimming.
     */
    @get:Internal
    abstract val elementDir: DirectoryProperty

    /**
     * Kept as the raw option text and resolved only at execution; absolute values are used
     * unchanged.
     */
    @get:Input
    @get:Optional
    abstract val elementDirRaw: Property<String>

    /**
     * A blank value counts as not given and reaches the request as null.
     */
    @get:Input
    @get:Optional
    abstract val componentName: Property<String>

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val components: RegularFileProperty

    @get:Input
    abstract val buildType: Property<BuildType>

    /**
     * Converted with toInterfaceFormat when the request is built.
     */
    @get:Input
    abstract val importFrom: Property<StigImportSource>

    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    @get:Optional
    abstract val interfaceLocation: DirectoryProperty

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val annotationFiles: ConfigurableFileCollection

    @get:Input
    abstract val placement: Property<ViewpointsPlacement>

    @get:Input
    abstract val targetViewpoint: Property<String>

    @get:Input
    abstract val initMissing: Property<Boolean>

    @get:Input
    abstract val mode: Property<WriteMode>

    @get:Input
    abstract val templateMode: Property<TemplateMode>

    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    @get:Input
    @get:Optional
    abstract val basePackagePrefix: Property<String>

    /**
     * When false, runImport logs a skip message and returns before reading any other property.
     */
    @get:Input
    abstract val importEnabled: Property<Boolean>

    @get:Input
    abstract val elementType: Property<String>

    /**
     * Empty-string conventions stand for "not given", because runImport treats blank
     * componentName, basePackage and elementDirRaw as absent.
     */
    init {
        componentName.convention("")
        targetViewpoint.convention("context")
        initMissing.convention(false)
        mode.convention(WriteMode.OVERWRITE)
        templateMode.convention(TemplateMode.SKELETON)
        basePackage.convention("")
        basePackagePrefix.convention("")
        elementType.convention("Component")
        importFrom.convention(StigImportSource.SOURCES)
        userRepoRoot.convention(projectRoot)
        importEnabled.convention(true)
    }

    @Option(option = "componentName", description = "Component name (optional; derived from module folder if missing).")
    fun optComponentName(name: String) = componentName.set(name)

    /**
     * The path is resolved lazily relative to the project directory through layoutFile.
     */
    @Option(option = "components", description = "Path to a components manifest (must contain exactly one component).")
    fun optComponents(path: String) = components.set(layoutFile(path))

    @Option(option = "projectRoot", description = "Project root directory to scan.")
    fun optRepositoryRoot(path: String) = projectRoot.set(layoutDir(path))

    /**
     * Sets only the raw string, so the elementDir property is then ignored at execution.
     */
    @Option(option = "elementDir", description = "Element directory (relative to repository root).")
    fun optElementDir(path: String) = elementDirRaw.set(path)

    @Option(option = "buildType", description = "Build type: bazel | cmakelists | buildstream.")
    fun optBuildType(raw: String) = buildType.set(BuildType.parse(raw))

    @Option(
        option = "importFrom",
        description = "Import source: sources | syml | yaml | json | csv | xls | xlsx | xml.",
    )
    fun optImportFrom(raw: String) = importFrom.set(parseStigImportSource(raw))

    @Option(option = "importFromLocation", description = "Directory containing interface definition files.")
    fun optImportFromLocation(path: String) = interfaceLocation.set(layoutDir(path))

    /**
     * Replaces any earlier files with the comma-split list from parsePaths.
     */
    @Option(option = "annotationFiles", description = "Comma-separated list of annotation files.")
    fun optAnnotationFiles(raw: String) = annotationFiles.setFrom(parsePaths(raw))

    @Option(option = "placement", description = "Viewpoint placement: DIRECT | STIG_SUBDIR.")
    fun optPlacement(raw: String) = placement.set(ViewpointsPlacement.parse(raw))

    @Option(option = "targetViewpoint", description = "Target viewpoint for import (default context).")
    fun optTargetViewpoint(raw: String) = targetViewpoint.set(raw)

    /**
     * Only exact "true" or "false" parse strictly; otherwise "1" gives true and anything else,
     * such as "yes" or "TRUE", gives false.
     */
    @Option(option = "initMissing", description = "Initialize viewpoints if they do not exist (default false).")
    fun optInitMissing(raw: String) =
        initMissing.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))

    @Option(option = "mode", description = "Write mode: CREATE_MISSING | OVERWRITE | FAIL_IF_EXISTS.")
    fun optMode(raw: String) = mode.set(WriteMode.parse(raw))

    @Option(option = "templateMode", description = "Template mode: SKELETON | EXAMPLE.")
    fun optTemplateMode(raw: String) = templateMode.set(TemplateMode.parse(raw))

    @Option(option = "basePackage", description = "Base package (optional; inferred if missing).")
    fun optBasePackage(raw: String) = basePackage.set(raw)

    @Option(option = "elementType", description = "Element type for viewpoint initialization (default Component).")
    fun optElementType(raw: String) = elementType.set(raw)

    /**
     * Used for debug-level engine call logging, while Gradle's own logger carries the lifecycle
     * messages.
     */
    private val log: KLogger = KotlinLogging.logger {}

    @TaskAction
    fun runImport() {
        if (!importEnabled.get()) {
            logger.lifecycle("stigImportModel: skipped (importEnabled = false)")
            return
        }
        logger.lifecycle("stigImportModel: start")
        // Start time in nanoseconds for the duration printed at the end.
        val t0 = System.nanoTime()

        val repo = projectRoot.get().asFile.toPath()
        val userRoot = userRepoRoot.orNull?.asFile?.toPath()
        // Whitespace-only input is treated as absent, so the elementDir property is used instead.
        val elementDirRawValue = elementDirRaw.orNull?.trim()?.takeIf { it.isNotBlank() }
        val elementDir =
            if (elementDirRawValue != null) {
                val raw = Path.of(elementDirRawValue)
                // For example "modules/foo" with userRoot /u gives /u/modules/foo; repo is used
                // only when userRoot is absent.
                when {
                    raw.isAbsolute -> raw
                    userRoot != null -> userRoot.resolve(raw)
                    else -> repo.resolve(raw)
                }
            } else {
                elementDir.get().asFile.toPath()
            }

        // Infer base package from element directory
        val resolvedBasePackage =
            basePackage.get().takeIf { it.isNotBlank() }
                ?: run {
                    // The prefix convention is empty, so an unset prefix is still passed to
                    // applyStigBasePackagePrefix.
                    val prefix = basePackagePrefix.get()
                    val baseRoot =
                        if (userRoot != null && elementDir.normalize().startsWith(userRoot.normalize())) {
                            userRoot
                        } else {
                            repo
                        }
                    // For example userRoot /u and elementDir /u/a/b give segments a and b, so the
                    // inferred package is "a.b" before the prefix is applied.
                    applyStigBasePackagePrefix(prefix, inferBasePackage(baseRoot, elementDir))
                }
        // The arguments are positional, so their order must match the ImportComponentRequest
        // constructor.
        val idx =
            ImportComponentRequest(
                repo,
                elementDir,
                componentName.get().takeIf { it.isNotBlank() },
                components.orNull?.asFile?.toPath(),
                resolvedBasePackage,
                placement.get(),
                targetViewpoint.get(),
                initMissing.get(),
                mode.get(),
                templateMode.get(),
                buildType.get(),
                importFrom.get().toInterfaceFormat(),
                interfaceLocation.orNull?.asFile?.toPath(),
                annotationFiles.files.map { it.toPath() },
                elementType.get(),
            )

        log.info { "Calling stig-engine importComponent(...)" }
        // Runs the import synchronously; any exception it throws fails the task.
        val result = StigEngine.importComponent(idx)

        logger.lifecycle("STIG: importComponent finished (component: {}, generated: {} file(s))", result.componentName, result.generatedFiles.size)

        // Integer division to whole milliseconds, then shown as seconds, for example 1534 ms
        // prints as 1.534 s.
        val tookMs = (System.nanoTime() - t0) / 1_000_000
        logger.lifecycle("stigImportModel: done ({} s)", tookMs / 1000.0)
    }

    /**
     * For example "a.txt, ,b.txt" yields two paths, because blank entries are dropped and each
     * entry is resolved relative to the project directory.
     */
    private fun parsePaths(raw: String): List<Path> =
        raw
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { project.file(it).toPath() }

    private fun inferBasePackage(
        baseRoot: Path,
        elementDir: Path,
    ): String {
        // relativize throws when the two paths cannot be related, for example when one is absolute
        // and the other is relative; the result is then null and the whole elementDir is used
        // instead.
        val rel = runCatching { baseRoot.relativize(elementDir) }.getOrNull()
        // Iterating a Path yields only its name elements, so a root such as "/" never becomes a
        // segment.
        val segments = (rel ?: elementDir).map { it.toString() }
        return try {
            // Each directory name is turned into one package segment, and the segments are joined
            // with dots.
            segments.joinToString(".") { KotlinNames.toPackageSegmentStrict(it) }
        } catch (ex: IllegalArgumentException) {
            // An invalid segment is rethrown as a GradleException that names both paths and points
            // to --basePackage.
            throw GradleException(
                "Cannot infer basePackage from elementDir '$elementDir' relative to root '$baseRoot': ${ex.message}. " +
                    "Provide --basePackage or fix the root/element path.",
                ex,
            )
        }
    }

    /**
     * The provider defers resolution, and project.file resolves relative paths against the project
     * directory.
     */
    private fun layoutFile(path: String): Provider<RegularFile> = project.layout.file(project.provider { project.file(path) })

    /**
     * Same lazy resolution as layoutFile, but for directories.
     */
    private fun layoutDir(path: String): Provider<Directory> = project.layout.dir(project.provider { project.file(path) })
}
