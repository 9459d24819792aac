/*
 * Scaffolds a new element by turning Gradle task properties and command-line options into one
 * InitElementRequest for StigEngine.initElement, then reporting the outcome through the Stig
 * reporter. Each option setter parses its raw string at once, so malformed booleans, element types
 * and ASIL values fail while options are applied, before the task action starts. Properties
 * without a command-line value fall back to the conventions set in init. runInit then checks the
 * element directory, normalizes viewpoints, resolves paths and the base package, calls the engine
 * once, and logs file counts, a registration hint and the elapsed time.
 */
package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.common.TemplateMode
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.initelement.InitElementRequest
import ai.melrora.stig.engine.commands.initelement.InitElementResult
import ai.melrora.stig.engine.commands.initelement.InitSourceCodeAnalysisConfiguration
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.gradle.config.applyStigBasePackagePrefix
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Viewpoint
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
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
     * Root against which a relative elementDir is resolved and from which the base package is
     * inferred; it has no convention, so runInit fails on get() unless something sets it, and
     * being Internal it is not one of the task's inputs.
     */
    @get:Internal
    abstract val projectRoot: DirectoryProperty

    /**
     * Used only to log the full request just before the engine call.
     */
    private val log = KotlinLogging.logger {}

    /**
     * Defaults to projectRoot through a provider link in init and is handed to the engine as the
     * second request argument, read with orNull.
     */
    @get:Internal
    abstract val userRepoRoot: DirectoryProperty

    /**
     * Relative or absolute element path; its empty convention lets a missing --elementDir reach
     * the blank check in runInit instead of failing as an absent value.
     */
    @get:Input
    abstract val elementDir: Property<String>

    /**
     * Optional. Canonical Kotlin element name; when absent the name is
     * derived from [elementDir].
     */
    @get:Input
    @get:Optional
    @get:Option(
        option = "elementName",
        description = "Canonical Kotlin element name; defaults to the name derived from elementDir."
    )
    /**
     * Read with orNull, so an unset value reaches the engine as null.
     */
    abstract val elementName: Property<String>

    /**
     * The blank convention is sent to the engine as null, the same way elementGroup is.
     */
    @get:Input
    @get:Optional
    abstract val gradlePath: Property<String>

    @get:Input
    abstract val importEnabled: Property<Boolean>

    @get:Input
    abstract val createBuildFile: Property<Boolean>

    @get:Input
    abstract val placement: Property<ViewpointsPlacement>

    /**
     * Blank means infer: runInit derives a package from the element path under projectRoot and
     * applies basePackagePrefix to it, while a non-blank value is used as given, without the
     * prefix.
     */
    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    @get:Input
    @get:Optional
    abstract val basePackagePrefix: Property<String>

    @get:Input
    @get:Option(
        option = "viewpoints",
        description = "Optional. Viewpoints to create. Syntax: --viewpoints <value> (repeatable). Values: context, requirements, design, analysis, tests. Default: all five viewpoints.",
    )
    /**
     * The option sits on the property so Gradle accepts the flag repeatedly, one viewpoint per
     * occurrence; values stay raw strings until parseViewpoints converts them.
     */
    abstract val viewpoints: ListProperty<String>

    @get:Input
    abstract val mode: Property<WriteMode>

    @get:Input
    abstract val createTemplates: Property<Boolean>

    @get:Input
    abstract val templateMode: Property<TemplateMode>

    /** Defaults to COMPONENT. */
    @get:Input
    abstract val elementType: Property<ElementType>

    /** Optional; null → no asil line written. */
    @get:Input
    @get:Optional
    abstract val asil: Property<ASIL>

    /**
     * Optional. A blank value is passed to the engine as null, meaning no
     * group: only a commented group hint is emitted and project defaults
     * apply.
     */
    @get:Input
    @get:Optional
    abstract val elementGroup: Property<String>

    @get:Input
    abstract val sourceCodeAnalysis: Property<InitSourceCodeAnalysisConfiguration>

    @get:Input
    abstract val dryRun: Property<Boolean>

    /**
     * Conventions apply only while nothing else sets a property, and they keep each get() in
     * runInit from failing on an absent value; among the Optional inputs, asil and elementName get
     * none and are read with orNull.
     */
    init {
        elementDir.convention("")
        gradlePath.convention("")
        basePackagePrefix.convention("")
        importEnabled.convention(false)
        createBuildFile.convention(true)
        placement.convention(ViewpointsPlacement.DIRECT)
        basePackage.convention("")
        // The default holds every viewpoint by folder name, which runInit sends through the same
        // parseViewpoints path as user-supplied values.
        viewpoints.convention(Viewpoint.entries.map { it.folderName })
        mode.convention(WriteMode.CREATE_MISSING)
        createTemplates.convention(true)
        templateMode.convention(TemplateMode.SKELETON)
        elementType.convention(ElementType.COMPONENT)
        // asil has no convention: absent means no ASIL setting is generated.
        elementGroup.convention("")
        sourceCodeAnalysis.convention(InitSourceCodeAnalysisConfiguration.DISABLED)
        dryRun.convention(false)
        // Links the provider rather than copying a value, so the default follows projectRoot even
        // when projectRoot is set after this task is created.
        userRepoRoot.convention(projectRoot)
    }

    @Option(
        option = "elementDir",
        description = "Required. Element directory relative to the root project. Syntax: --elementDir <path>."
    )
    /**
     * Stored untrimmed; runInit trims it and decides whether it is absolute.
     */
    fun optElementDir(path: String) {
        elementDir.set(path)
    }

    @Option(
        option = "gradlePath",
        description = "Optional. Gradle project path. Syntax: --gradlePath <project-path>. Default: colon-separated --elementDir.",
    )
    fun optGradlePath(path: String) {
        gradlePath.set(path)
    }

    @Option(
        option = "importEnabled",
        description = "Optional. Model import policy written to the element configuration. Syntax: --importEnabled <boolean>. Values: true, false, 1, 0. Default: false.",
    )
    /**
     * parseBooleanOption trims and lowercases first, so " TRUE " gives true, while "yes" throws
     * IllegalArgumentException as the option is applied.
     */
    fun optImportEnabled(raw: String) {
        this.importEnabled.set(parseBooleanOption(raw, "--importEnabled"))
    }

    @Option(
        option = "createBuildFile",
        description = "Optional. Whether to create the module build.gradle.kts. Syntax: --createBuildFile <boolean>. Values: true, false, 1, 0. Default: true.",
    )
    fun optCreateBuildFile(raw: String) {
        this.createBuildFile.set(parseBooleanOption(raw, "--createBuildFile"))
    }

    @Option(
        option = "placement",
        description = "Optional. Viewpoint placement. Syntax: --placement <value>. Values: DIRECT, STIG_SUBDIR. Default: DIRECT.",
    )
    fun optPlacement(raw: String) {
        this.placement.set(ViewpointsPlacement.parse(raw))
    }

    @Option(
        option = "basePackage",
        description = "Optional. Base Kotlin package. Syntax: --basePackage <package>. Default: derived from --elementDir and the project prefix.",
    )
    fun optBasePackage(pkg: String) {
        this.basePackage.set(pkg)
    }

    @Option(
        option = "mode",
        description = "Optional. Existing-file policy. Syntax: --mode <value>. Values: CREATE_MISSING, OVERWRITE, FAIL_IF_EXISTS. Default: CREATE_MISSING.",
    )
    fun optMode(raw: String) {
        this.mode.set(WriteMode.parse(raw))
    }

    @Option(
        option = "createTemplates",
        description = "Optional. Whether to create Kotlin and Markdown templates. Syntax: --createTemplates <boolean>. Values: true, false, 1, 0. Default: true.",
    )
    fun optCreateTemplates(raw: String) {
        this.createTemplates.set(parseBooleanOption(raw, "--createTemplates"))
    }

    @Option(
        option = "templateMode",
        description = "Optional. Template content mode. Syntax: --templateMode <value>. Values: SKELETON, EXAMPLE. Default: SKELETON.",
    )
    fun optTemplateMode(raw: String) {
        this.templateMode.set(TemplateMode.parse(raw))
    }

    @Option(
        option = "elementType",
        description = "Optional. Element type written to build.gradle.kts. Syntax: --elementType <value>. Values: VEHICLE, ITEM, SYSTEM, SUBSYSTEM, CLUSTER, COMPONENT, ACTIVITY, UNIT. Default: COMPONENT.",
    )
    /**
     * parseEnumOption compares the trimmed, uppercased text with constant names: "subsystem"
     * selects SUBSYSTEM, and any other text throws with all accepted names in the message.
     */
    fun optElementType(raw: String) {
        this.elementType.set(parseEnumOption(
            raw = raw,
            optionName = "--elementType",
            values = ElementType.entries,
        ))
    }

    @Option(
        option = "asil",
        description = "Optional. Element ASIL written to build.gradle.kts. Syntax: --asil <value>. Values: QM, A, B, C, D or decompositions such as QM_B, B_D. Default: none; no ASIL setting is generated.",
    )
    /**
     * parseAsilOption throws when parseAsil returns null, so an unrecognized value never reaches
     * asil and the property stays absent.
     */
    fun optAsil(raw: String) {
        this.asil.set(parseAsilOption(raw))
    }

    @Option(
        option = "group",
        description = "Optional. Element group written to build.gradle.kts. Syntax: --group <name>. Default: none; a commented placeholder is generated and project defaults apply.",
    )
    /**
     * The group flag fills elementGroup as given; a blank string becomes null only in runInit.
     */
    fun optGroup(raw: String) {
        this.elementGroup.set(raw)
    }

    @Option(
        option = "sourceCodeAnalysis",
        description = "Optional. Initial source-code-analysis policy. Syntax: --sourceCodeAnalysis <value>. Values: DISABLED, INHERIT. Default: DISABLED; a safe-off phased scaffold is generated.",
    )
    fun optSourceCodeAnalysis(raw: String) {
        this.sourceCodeAnalysis.set(InitSourceCodeAnalysisConfiguration.parse(raw))
    }

    @Option(
        option = "dryRun",
        description = "Optional. Whether to preview changes without writing files. Syntax: --dryRun <boolean>. Values: true, false, 1, 0. Default: false.",
    )
    fun optDryRun(raw: String) {
        this.dryRun.set(parseBooleanOption(raw, "--dryRun"))
    }

    @TaskAction
    fun runInit() {
        // START is reported before any validation, so a failing check below leaves a start event
        // without a SUMMARY.
        getStigReporter().lifecycle(StigLogEvent.START)
        val startedAt = System.nanoTime()
        val elementDirRaw = elementDir.get().trim()
        // Checked after trimming, so a whitespace-only value also counts as missing.
        if (elementDirRaw.isBlank()) throw IllegalArgumentException("--elementDir is required")
        // Viewpoints are checked before any path or package work, so an unknown viewpoint fails
        // before package inference runs.
        val selectedViewpoints = parseViewpoints(viewpoints.get())
        val rootPath = projectRoot.get().asFile.toPath()

        val rawPath = Path.of(elementDirRaw)
        // With root /repo, "modules/brake" becomes /repo/modules/brake, while "/elsewhere/brake"
        // is kept as it is.
        val elementDirPath = if (rawPath.isAbsolute) rawPath else rootPath.resolve(rawPath)
        // Otherwise the package comes from elementDirPath relative to rootPath, and
        // applyStigBasePackagePrefix combines it with basePackagePrefix, which may be the empty
        // convention.
        val resolvedBasePackage = basePackage.get().takeIf { it.isNotBlank() }
            ?: applyStigBasePackagePrefix(
                basePackagePrefix.get(),
                inferBasePackage(rootPath, elementDirPath),
            )

        // userRepoRoot is the only positional argument, placed second; blank gradlePath and
        // elementGroup become null, elementType is passed by constant name, and asil and
        // elementName are null when unset.
        val request = InitElementRequest(
            baseRoot = rootPath,
            userRepoRoot.orNull?.asFile?.toPath(),
            elementDir = elementDirPath,
            gradlePath = gradlePath.get().takeIf { it.isNotBlank() },
            importEnabled = importEnabled.get(),
            createBuildFile = createBuildFile.get(),
            placement = placement.get(),
            basePackage = resolvedBasePackage,
            viewpoints = selectedViewpoints,
            mode = mode.get(),
            createTemplates = createTemplates.get(),
            templateMode = templateMode.get(),
            elementType = elementType.get().name,
            asil = asil.orNull,
            sourceCodeAnalysisConfiguration = sourceCodeAnalysis.get(),
            dryRun = dryRun.get(),
            elementGroup = elementGroup.get().takeIf { it.isNotBlank() },
            elementName = elementName.orNull,
        )
        log.info { "Calling stig-engine initElement(...): $request" }
        // The single engine call; its result supplies the created and skipped file lists and the
        // updatedSettings flag used below.
        val result: InitElementResult = StigEngine.initElement(request)

        // Counts are the sizes of the result lists; dryRun only changes the leading verb.
        getStigReporter().lifecycle(
            StigLogEvent.PROGRESS,
            "{} element (created {}, skipped {}, settingsUpdated={})",
            if (dryRun.get()) "previewed" else "initialized",
            result.createdFiles.size,
            result.skippedFiles.size,
            result.updatedSettings,
        )

        // The IDE sync hint appears only for a non-dry run whose result reports updatedSettings; a
        // dry run with the flag gets the shorter notice, and nothing is logged when the flag is
        // false.
        if (result.updatedSettings && !dryRun.get()) {
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "module registration changed - sync Gradle in your IDE (IntelliJ: \"Sync All Gradle Projects\" or the \"Load Gradle Changes\" notification) so the new module is recognized."
            )
        } else if (result.updatedSettings) {
            getStigReporter().lifecycle(
                StigLogEvent.PROGRESS,
                "dry run would change module registration."
            )
        }

        // Integer division truncates to whole milliseconds before the conversion to seconds:
        // 2_345_678_901 ns gives 2345 ms and a summary value of 2.345.
        val durationMs = (System.nanoTime() - startedAt) / 1_000_000
        getStigReporter().lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to durationMs / 1000.0)
    }

    /**
     * Empty or all-blank input selects every viewpoint; otherwise order and duplicates are kept,
     * so [" Design ", "", "TESTS"] is looked up as design and tests, and one unknown name aborts
     * the whole list.
     */
    private fun parseViewpoints(raw: List<String>): List<Viewpoint> {
        val normalized = raw
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }
        if (normalized.isEmpty()) return Viewpoint.entries
        return normalized.map { v ->
            Viewpoint.fromName(v)
                ?: throw IllegalArgumentException(
                    "Unknown viewpoint '$v'. Expected: context, requirements, design, analysis, tests"
                )
        }
    }

    /**
     * Turns the IllegalArgumentException from packageFromPath into a GradleException naming both
     * paths and pointing to --basePackage; other exception types pass through unchanged.
     */
    private fun inferBasePackage(baseRoot: Path, elementDir: Path): String {
        return try {
            KotlinNames.packageFromPath(
                baseDir = baseRoot,
                file = elementDir,
            )
        } catch (ex: IllegalArgumentException) {
            throw GradleException(
                "Cannot infer basePackage from elementDir '$elementDir' relative to root '$baseRoot': ${ex.message}. Provide --basePackage or fix the root/element path.",
                ex,
            )
        }
    }
}
