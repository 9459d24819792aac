/*
 * Scaffolds a new STIG element from a Gradle task. Settings come from configured properties or
 * command-line options, and conventions give defaults for any left unset. At execution, runInit
 * resolves the element directory against the project root and picks an explicit or inferred base
 * package. It turns blank optional strings into nulls, builds an InitElementRequest and hands it
 * to StigEngine.initElement. It then logs the file counts from the result and the elapsed time.
 * The engine does all the disk writing; this class only gathers and normalizes input.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.engine.commands.common.Viewpoint
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.initelement.InitElementRequest
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.gradle.config.applyStigBasePackagePrefix
import ai.melrora.stig.metamodels.highway.ElementType
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Scaffolds new files on disk; one-shot task, not cache-relevant.")
abstract class StigInitElementTask : DefaultTask() {

    /**
     * Has no convention here, so it must be set before the task runs, because runInit calls get()
     * on it. Every relative path and the inferred package are based on it.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Falls back to projectRoot through the convention in init. It reaches the request as a
     * nullable path.
     */
    @get:Internal
    abstract val userRepoRoot: DirectoryProperty

    /**
     * Defaults to an empty string, but runInit rejects a blank value, so in practice it must be
     * supplied.
     */
    @get:Input abstract val elementDir: Property<String>
    /**
     * A blank value counts as absent and is sent to the engine as null.
     */
    @get:Input @get:Optional abstract val gradlePath: Property<String>
    @get:Input abstract val importEnabled: Property<Boolean>
    @get:Input abstract val createBuildFile: Property<Boolean>
    @get:Input abstract val placement: Property<ViewpointsPlacement>
    // Optional so Gradle doesn't fail when unset; we infer when blank/absent.
    @get:Input @get:Optional abstract val basePackage: Property<String>
    // Prefix to prepend to the inferred base package when `basePackage` is not explicitly set (e.g. "ai.example").
    @get:Input @get:Optional abstract val basePackagePrefix: Property<String>
    /**
     * Comma-separated names. If it has no non-blank entries, every Viewpoint entry is selected.
     */
    @get:Input abstract val viewpoints: Property<String>
    @get:Input abstract val mode: Property<WriteMode>
    @get:Input abstract val createTemplates: Property<Boolean>
    @get:Input abstract val templateMode: Property<TemplateMode>
    @get:Input abstract val elementType: Property<ElementType>
    /**
     * Blank means no explicit group, which is passed as null.
     */
    @get:Input @get:Optional abstract val elementGroup: Property<String>

    init {
        // Defaults
        elementDir.convention("")
        gradlePath.convention("")
        basePackagePrefix.convention("")
        importEnabled.convention(false)
        createBuildFile.convention(true)
        placement.convention(ViewpointsPlacement.DIRECT)
        basePackage.convention("")
        viewpoints.convention("context,requirements,design,analysis,tests")
        mode.convention(WriteMode.CREATE_MISSING)
        createTemplates.convention(true)
        templateMode.convention(TemplateMode.SKELETON)
        elementType.convention(ElementType.COMPONENT)
        elementGroup.convention("")
        // The user repository root defaults to the project root.
        userRepoRoot.convention(projectRoot)
    }

    @Suppress("unused")
    @Option(option = "elementDir", description = "Element directory (relative to the root project).")
    fun optElementDir(path: String) { elementDir.set(path) }

    @Suppress("unused")
    @Option(option = "gradlePath", description = "Gradle project path (e.g. :adc). Optional; derived from elementDir if missing.")
    fun optGradlePath(path: String) { gradlePath.set(path) }

    /**
     * Lenient parse: exactly "true" or "1" gives true, and anything else gives false, including
     * "TRUE" or "yes".
     */
    @Suppress("unused")
    @Option(option = "importEnabled", description = "Enable import/synchronization registration for this element (default false).")
    fun optImportEnabled(raw: String) { importEnabled.set(parseBooleanOption(raw)) }

    /**
     * Same rule as parseBooleanOption, written inline.
     */
    @Suppress("unused")
    @Option(option = "createBuildFile", description = "Create build.gradle.kts in the module if missing (default true).")
    fun optCreateBuildFile(raw: String) { createBuildFile.set(raw.toBooleanStrictOrNull() ?: (raw == "1")) }

    @Suppress("unused")
    @Option(option = "placement", description = "Viewpoint placement: DIRECT | STIG_SUBDIR.")
    fun optPlacement(raw: String) { placement.set(ViewpointsPlacement.parse(raw)) }

    @Suppress("unused")
    @Option(option = "basePackage", description = "Base Kotlin package for the element (optional; inferred if missing).")
    fun optBasePackage(pkg: String) { basePackage.set(pkg) }

    @Suppress("unused")
    @Option(option = "viewpoints", description = "Comma-separated list of viewpoints to create.")
    fun optViewpoints(raw: String) { viewpoints.set(raw) }

    @Suppress("unused")
    @Option(option = "mode", description = "Write mode: CREATE_MISSING | OVERWRITE | FAIL_IF_EXISTS.")
    fun optMode(raw: String) { mode.set(WriteMode.parse(raw)) }

    @Suppress("unused")
    @Option(option = "createTemplates", description = "Create Kotlin and Markdown templates (default true).")
    fun optCreateTemplates(raw: String) { createTemplates.set(raw.toBooleanStrictOrNull() ?: (raw == "1")) }

    @Suppress("unused")
    @Option(option = "templateMode", description = "Template mode: SKELETON | EXAMPLE.")
    fun optTemplateMode(raw: String) { templateMode.set(TemplateMode.parse(raw)) }

    /**
     * Trims and upper-cases the input before enum lookup, so " unit " works. An unknown name makes
     * valueOf throw IllegalArgumentException.
     */
    @Suppress("unused")
    @Option(option = "elementType", description = "Metamodel type for the element (default COMPONENT). Values: VEHICLE, ITEM, SYSTEM, SUBSYSTEM, CLUSTER, COMPONENT, ACTIVITY, UNIT.")
    fun optElementType(raw: String) { elementType.set(ElementType.valueOf(raw.trim().uppercase())) }

    @Suppress("unused")
    @Option(option = "group", description = "Explicit group name for the generated build.gradle.kts (e.g. 'orion_activities').")
    fun optGroup(raw: String) { elementGroup.set(raw) }

    private val log = KotlinLogging.logger {}

    @TaskAction
    fun runInit() {
        logger.lifecycle("stigInitElement: start")
        // Start time kept only for the duration printed at the end.
        val startedAt = System.nanoTime()

        val elementDirRaw = elementDir.get().trim()
        // require throws IllegalArgumentException, which stops the task before anything is
        // written.
        require(elementDirRaw.isNotBlank()) { "--elementDir is required" }

        val selectedViewpoints = parseViewpoints(viewpoints.get())
        // All paths resolve against the project root.
        val rootPath = projectRoot.get().asFile.toPath()
        // An absolute path is kept as given. A relative one such as "modules/adc" becomes
        // <root>/modules/adc.
        val elementDirPath = Path.of(elementDirRaw).let { if (it.isAbsolute) it else rootPath.resolve(it) }
        // An explicit basePackage wins. Otherwise the package is inferred from the element path
        // and passed with basePackagePrefix through applyStigBasePackagePrefix.
        val resolvedBasePackage = basePackage.get().takeIf { it.isNotBlank() }
            ?: applyStigBasePackagePrefix(basePackagePrefix.get(), inferBasePackage(rootPath, elementDirPath))

        val gradlePathOpt = gradlePath.get().takeIf { it.isNotBlank() }
        val elementGroupOpt = elementGroup.get().takeIf { it.isNotBlank() }

        val request = InitElementRequest(
            rootDir = rootPath,
            userRepositoryRoot = userRepoRoot.orNull?.asFile?.toPath(),
            elementDir = elementDirPath,
            gradlePath = gradlePathOpt,
            importEnabled = importEnabled.get(),
            createBuildFile = createBuildFile.get(),
            placement = placement.get(),
            basePackage = resolvedBasePackage,
            viewpoints = selectedViewpoints,
            mode = mode.get(),
            createTemplates = createTemplates.get(),
            templateMode = templateMode.get(),
            elementType = elementType.get().name,
            elementGroup = elementGroupOpt,
        )

        log.info { "Calling stig-engine initElement(...): $request" }
        // The engine creates the files. The task only reads the created count, the skipped count
        // and the updatedSettings flag from the result.
        val result = StigEngine.initElement(request)

        logger.lifecycle("STIG: initialized element (created {}, skipped {}, settingsUpdated={})",
            result.createdFiles.size, result.skippedFiles.size, result.updatedSettings)
        // The extra hint is printed only when module registration actually changed.
        if (result.updatedSettings) {
            logger.lifecycle("STIG: module registration changed - sync Gradle in your IDE (IntelliJ: \"Sync All Gradle Projects\" or the \"Load Gradle Changes\" notification) so the new module is recognized.")
        }
        // Whole milliseconds, then divided by 1000.0 for the log. For example, 2345 ms prints as
        // 2.345 s.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigInitElement: done ({} s)", elapsedMs / 1000.0)
    }

    /**
     * Splits on commas, trims, lower-cases and drops blanks. For example, " Design, ,tests" gives
     * [design, tests]. Duplicates are kept. Any name that fromName does not resolve throws.
     */
    private fun parseViewpoints(raw: String): List<Viewpoint> {
        val normalized = raw.split(',')
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
        if (normalized.isEmpty()) return Viewpoint.entries
        return normalized.map { v ->
            Viewpoint.fromName(v)
                ?: throw IllegalArgumentException("Unknown viewpoint '$v'. Expected: context, requirements, design, analysis, tests")
        }
    }

    private fun inferBasePackage(baseRoot: Path, elementDir: Path): String {
        // relativize can throw, for example for paths of different types. runCatching turns that
        // into null, and the whole element path is then used instead.
        val rel = runCatching { baseRoot.relativize(elementDir) }.getOrNull()
        val path = rel ?: elementDir
        // Iterating a Path yields its name elements without the root component. For example,
        // modules/adc gives ["modules", "adc"], and each segment is converted and then joined with
        // dots.
        val segments = path.map { it.toString() }.toList()
        return try {
            segments.joinToString(".") { KotlinNames.toPackageSegmentStrict(it) }
        } catch (ex: IllegalArgumentException) {
            throw GradleException(
                "Cannot infer basePackage from elementDir '$elementDir' relative to root '$baseRoot': ${ex.message}. Provide --basePackage or fix the root/element path.",
                ex,
            )
        }
    }

    /**
     * Accepts exactly "true" or "false" (case-sensitive) or "1". Any other input yields false
     * rather than an error.
     */
    private fun parseBooleanOption(raw: String): Boolean =
        raw.toBooleanStrictOrNull() ?: (raw == "1")
}
