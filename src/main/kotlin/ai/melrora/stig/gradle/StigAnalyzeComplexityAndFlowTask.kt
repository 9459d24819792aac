package ai.melrora.stig.gradle

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.analyzecomplexityandflow.AnalyzeComplexityAndFlowRequest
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
 * Runs the stig-engine "analyzeComplexityAndFlow" command.
 */
abstract class StigAnalyzeComplexityAndFlowTask : DefaultTask() {
    /**
     * Missing is allowed: engine can infer/create component.
     * We use "" as the canonical sentinel in the task properties and convert it to null for the engine.
     */
    @get:Input
    @get:Optional
    abstract val componentName: Property<String>

    /**
     * Not tracked as an input, since it holds other tasks' outputs. It has no convention, so the
     * task fails when it is unset.
     */
    @get:Internal
    abstract val repositoryRoot: DirectoryProperty

    @get:Input
    abstract val placement: Property<ViewpointsPlacement>

    @get:Input
    abstract val analysisViewpoint: Property<String>

    @get:Input
    abstract val mode: Property<WriteMode>

    /**
     * Missing is allowed: engine can infer base package.
     * We use "" as the canonical sentinel in the task properties and convert it to null for the engine.
     */
    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    // Defaults: optional inputs use a sentinel instead of null.
    init {
        // These conventions give every property a value, so get() in the action never throws for
        // an unset input. An empty string stands for "let the engine decide".
        componentName.convention("")
        placement.convention(ViewpointsPlacement.STIG_SUBDIR)
        analysisViewpoint.convention("analysis")
        mode.convention(WriteMode.OVERWRITE)
        basePackage.convention("")
    }

    @Option(
        option = "componentName",
        description = "Component name (optional; derived from module folder if missing)."
    )
    fun optComponentName(name: String) {
        componentName.set(name)
    }

    @Option(
        option = "placement",
        description = "Viewpoint placement: DIRECT | STIG_SUBDIR."
    )
    /**
     * Parsing happens when the command-line option is applied, so an unknown value fails before
     * the task runs.
     */
    fun optPlacement(raw: String) {
        placement.set(ViewpointsPlacement.parse(raw))
    }

    @Option(
        option = "analysisViewpoint",
        description = "Viewpoint name used for analysis output (default analysis)."
    )
    fun optAnalysisViewpoint(raw: String) {
        analysisViewpoint.set(raw)
    }

    @Option(
        option = "mode",
        description = "Write mode: CREATE_MISSING | OVERWRITE | FAIL_IF_EXISTS."
    )
    fun optMode(raw: String) {
        mode.set(WriteMode.parse(raw))
    }

    @Option(
        option = "basePackage",
        description = "Base package (optional; inferred if missing)."
    )
    fun optBasePackage(raw: String) {
        basePackage.set(raw)
    }

    private val log = KotlinLogging.logger {}

    @TaskAction
    fun runAnalyze() {
        val repoRoot: Path = repositoryRoot.get().asFile.toPath()
        val projectRoot: Path = project.projectDir.toPath()

        // Convert plugin sentinels to engine nullable properties.
        val compName: String? = componentName.get().ifBlank { null }
        // ifBlank also maps whitespace-only values such as "  " to null, not only "".
        val basePkg: String? = basePackage.get().ifBlank { null }

        val request = AnalyzeComplexityAndFlowRequest(
            elementDir = projectRoot,
            repositoryRoot = repoRoot,
            componentName = compName,
            basePackage = basePkg,
            placement = placement.get().toEngine(),
            analysisViewpoint = analysisViewpoint.get(),
            mode = mode.get().toEngine(),
        )

        // This logs through KotlinLogging at info level, so it shows only with Gradle's --info or
        // finer.
        log.info { "Calling stig-engine analyzeComplexityAndFlow(...)" }
        val result = StigEngine.analyzeComplexityAndFlow(request)
        // This is Gradle's task logger at lifecycle level, which is visible in the default console
        // output.
        logger.lifecycle("STIG: analyzed {}, generated {} file(s)", result.componentName, result.generatedFiles.size)
    }
}
