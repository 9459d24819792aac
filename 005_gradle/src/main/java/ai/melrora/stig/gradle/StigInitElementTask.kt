package ai.melrora.stig.gradle

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.initelement.InitElementRequest
import ai.melrora.stig.metamodels.highway.Viewpoint
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * Gradle entrypoint for `stigInitElement`.
 *
 * Wires Gradle DSL properties + CLI options into
 * [ai.melrora.stig.engine.commands.initelement.InitElementRequest] and delegates to the engine.
 */
abstract class StigInitElementTask : DefaultTask() {

    /**
     * Repository root path; relative element directories are resolved against it.
     */
    @get:Internal
    abstract val repositoryRoot: DirectoryProperty

    /** Element directory path (relative to repo root). */
    @get:Input
    abstract val elementDir: Property<String>

    /** Optional Gradle project path (e.g. `:adc`). */
    @get:Input
    @get:Optional
    abstract val gradlePath: Property<String>

    /** Whether to update `settings.gradle.kts`. */
    @get:Input
    abstract val registerInSettings: Property<Boolean>

    /** Whether to create `build.gradle.kts` if missing. */
    @get:Input
    abstract val createBuildFile: Property<Boolean>

    /** Placement CLI mode. */
    @get:Input
    abstract val placement: Property<ViewpointsPlacement>

    /** Optional base Kotlin package. */
    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    /** Comma-separated viewpoints. */
    @get:Input
    abstract val viewpoints: Property<String>

    /** Write mode CLI enum. */
    @get:Input
    abstract val mode: Property<WriteMode>

    /** Whether to generate Kotlin/Markdown templates. */
    @get:Input
    abstract val createTemplates: Property<Boolean>

    /** Metamodel element type name (e.g. Component). */
    @get:Input
    abstract val elementType: Property<String>

    init {
        // Blank conventions stand for "not given": gradlePath and basePackage become null in the
        // request, and a blank elementDir fails in runInit.
        elementDir.convention("")
        gradlePath.convention("")
        registerInSettings.convention(true)
        createBuildFile.convention(true)
        placement.convention(ViewpointsPlacement.STIG_SUBDIR)
        basePackage.convention("")
        viewpoints.convention("context,requirements,design,analysis,tests")
        mode.convention(WriteMode.CREATE_MISSING)
        createTemplates.convention(true)
        elementType.convention("Component")
    }

    /** CLI option for element directory. */
    @Option(option = "elementDir", description = "Element directory (relative to the root project).")
    fun optElementDir(path: String) {
        elementDir.set(path)
    }

    /** CLI option for Gradle project path. */
    @Option(option = "gradlePath", description = "Gradle project path (e.g. :adc). Optional; derived from elementDir if missing.")
    fun optGradlePath(path: String) {
        gradlePath.set(path)
    }

    /** CLI option for settings registration. */
    @Option(option = "registerInSettings", description = "Register the element in settings.gradle.kts (default true).")
    fun optRegisterInSettings(raw: String) {
        // Only the exact lowercase strings "true" and "false" parse strictly; otherwise "1" gives
        // true and anything else ("TRUE", "yes", "0") gives false rather than an error.
        registerInSettings.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))
    }

    /** CLI option for build file creation. */
    @Option(option = "createBuildFile", description = "Create build.gradle.kts in the module if missing (default true).")
    fun optCreateBuildFile(raw: String) {
        // Same parsing as registerInSettings: exact "true"/"false", else only "1" is true.
        createBuildFile.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))
    }

    /** CLI option for placement mode. */
    @Option(option = "placement", description = "Viewpoint placement: DIRECT | STIG_SUBDIR.")
    fun optPlacement(raw: String) {
        placement.set(ViewpointsPlacement.parse(raw))
    }

    /** CLI option for basePackage. */
    @Option(option = "basePackage", description = "Base Kotlin package for the element (optional; inferred if missing).")
    fun optBasePackage(pkg: String) {
        basePackage.set(pkg)
    }

    /** CLI option for viewpoints list. */
    @Option(option = "viewpoints", description = "Comma-separated list of viewpoints to create.")
    fun optViewpoints(raw: String) {
        viewpoints.set(raw)
    }

    /** CLI option for write mode. */
    @Option(option = "mode", description = "Write mode: CREATE_MISSING | OVERWRITE | FAIL_IF_EXISTS.")
    fun optMode(raw: String) {
        mode.set(WriteMode.parse(raw))
    }

    /** CLI option for template generation. */
    @Option(option = "createTemplates", description = "Create Kotlin and Markdown templates (default true).")
    fun optCreateTemplates(raw: String) {
        // Same parsing as registerInSettings: exact "true"/"false", else only "1" is true.
        createTemplates.set(raw.toBooleanStrictOrNull() ?: (raw == "1"))
    }

    /** CLI option for metamodel element type. */
    @Option(option = "elementType", description = "Metamodel type for the element (default Component).")
    fun optElementType(raw: String) {
        elementType.set(raw)
    }

    private val log = KotlinLogging.logger {}

    /**
     * Maps DSL + CLI inputs to the engine request and invokes [StigEngine.initElement].
     */
    @TaskAction
    fun runInit() {
        val elementDirRaw = elementDir.get().trim()
        // Trimming first makes a whitespace-only elementDir fail here too.
        require(elementDirRaw.isNotBlank()) { "--elementDir is required" }

        val selectedViewpoints = parseViewpoints(viewpoints.get())
        val root = repositoryRoot.get().asFile.toPath()
        val elementDirPath = run {
            val p = Path.of(elementDirRaw)
            // Absolute paths are used as given, so elementDir may point outside the repository
            // root.
            if (p.isAbsolute) p else root.resolve(p)
        }

        val request = InitElementRequest(
            repositoryRoot = root,
            elementDir = elementDirPath,
            gradlePath = gradlePath.get().ifBlank { null },
            registerInSettings = registerInSettings.get(),
            createBuildFile = createBuildFile.get(),
            placement = placement.get().toEngine(),
            basePackage = basePackage.get().ifBlank { null },
            viewpoints = selectedViewpoints,
            mode = mode.get().toEngine(),
            createTemplates = createTemplates.get(),
            elementType = elementType.get(),
        )

        // The full request appears only at info level; the summary below uses Gradle's lifecycle
        // level, which shows without --info.
        log.info { "Calling stig-engine initElement(...): $request" }

        val result = StigEngine.initElement(request)

        // Only counts are reported; file names stay in the result.
        logger.lifecycle(
            "STIG: initialized element (created {}, skipped {}, settingsUpdated={})",
            result.createdFiles.size,
            result.skippedFiles.size,
            result.updatedSettings,
        )
    }

    private fun parseViewpoints(raw: String): List<Viewpoint> {
        // Entries are trimmed and lowercased before lookup, blanks are dropped, and duplicates are
        // kept, so "design,design" yields two entries.
        val normalized = raw.split(',').map { it.trim().lowercase() }.filter { it.isNotBlank() }
        // An empty or all-comma list (e.g. " , ") selects every viewpoint rather than none.
        if (normalized.isEmpty()) return Viewpoint.entries
        return normalized.map {
            // Any one unknown name fails the whole task; no viewpoint is partially applied.
            Viewpoint.fromName(it) ?: throw IllegalArgumentException(
                "Unknown viewpoint '$it'. Expected: " +
                        "context, requirements, design, analysis, tests",
            )
        }
    }
}
