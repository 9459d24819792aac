/*
 * Gathers this task's settings into a CheckRequest, passes it to StigEngine.check and logs the
 * report paths, warnings and elapsed time that come back. Each setting is a Gradle property that
 * can be set from the build script or through the matching command-line option. The init block
 * supplies defaults for viewpoints, ruleset and failOn. It also marks the task as never up to
 * date, so the action runs on every invocation.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.check.CheckRequest
import ai.melrora.stig.engine.commands.check.CheckResult
import ai.melrora.stig.engine.commands.common.FailOn
import ai.melrora.stig.engine.commands.common.ReportFormat
import io.github.oshai.kotlinlogging.KotlinLogging
import org.gradle.api.DefaultTask
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Stub model check; output is small and runs quickly.")
public abstract class StigCheckTask : DefaultTask() {

    private val log = KotlinLogging.logger {}

    /**
     * Marked internal, so neither directory is tracked as an input; the model files it checks are
     * no tracked input either, so the task runs every time.
     */
    @get:Internal
    public abstract val repositoryRoot: DirectoryProperty

    @get:Internal
    public abstract val elementDir: DirectoryProperty

    /**
     * Stays one raw comma-separated string until the action splits it with parseCsv.
     */
    @get:Input
    public abstract val viewpoints: Property<String>

    @get:Input
    @get:Optional
    public abstract val ruleset: Property<String>

    @get:Input
    public abstract val failOn: Property<FailOn>

    @get:Input
    @get:Optional
    public abstract val reportFormat: Property<ReportFormat>

    @get:OutputDirectory
    @get:Optional
    public abstract val reportDir: DirectoryProperty

    /**
     * reportFormat and reportDir have no default and are read with orNull. repositoryRoot and
     * elementDir also have no default, so the action's get() on them throws if they are unset.
     */
    init {
        viewpoints.convention("")
        ruleset.convention("")
        failOn.convention(FailOn.WARNING)
        // Without this, Gradle could skip the task once its inputs and reportDir were unchanged.
        outputs.upToDateWhen { false }
    }

    @Option(option = "viewpoints", description = "Comma-separated list of viewpoints to check.")
    public fun optViewpoints(raw: String) { viewpoints.set(raw) }

    @Option(option = "ruleset", description = "Ruleset/profile selector (optional).")
    public fun optRuleset(raw: String) { ruleset.set(raw) }

    @Option(option = "failOn", description = "Fail on ERROR | WARNING | NONE.")
    public fun optFailOn(raw: String) { failOn.set(FailOn.parse(raw)) }

    @Option(option = "reportFormat", description = "Report format: text | json | sarif | junit | html.")
    public fun optReportFormat(raw: String) { reportFormat.set(ReportFormat.parse(raw)) }

    /**
     * project.file resolves a relative path against the project directory, not the working
     * directory.
     */
    @Option(option = "reportDir", description = "Directory for reports.")
    public fun optReportDir(path: String) { reportDir.set(layoutDir(path)) }

    @TaskAction
    public fun runCheck() {
        logger.lifecycle("stigCheck: start")
        val t0 = System.nanoTime()

        val root = repositoryRoot.get().asFile.toPath()
        val element = elementDir.get().asFile.toPath()

        // A value such as " a, ,b " gives ["a", "b"]. The default "" splits into one empty piece,
        // which the blank filter drops, so the engine gets an empty list.
        val vps = parseCsv(viewpoints.get())
        // A blank selector, including the "" default, reaches the engine as null rather than as an
        // empty string.
        val ruleSel = ruleset.get().takeIf { it.isNotBlank() }

        val fail = failOn.get()
        val reportFormatValue = reportFormat.orNull
        val reportDirValue = reportDir.orNull?.asFile?.toPath()

        val request = CheckRequest(
            repoRoot = root,
            elementDir = element,
            viewpoints = vps,
            ruleset = ruleSel,
            failOn = fail,
            reportFormat = reportFormatValue,
            reportDir = reportDirValue,
        )

        log.info { "Calling stig-engine check(...)" }
        val result: CheckResult = StigEngine.check(request)

        logger.lifecycle("STIG: check finished (reports: {} file(s), warnings: {} item(s))", result.reportFiles.size, result.warnings.size)
        if (result.reportFiles.isNotEmpty()) {
            // Reported paths are made absolute and normalized so the log does not depend on how
            // the engine built them.
            val list = result.reportFiles.joinToString(", ") { it.toAbsolutePath().normalize().toString() }
            logger.lifecycle("STIG: check reports: {}", list)
        } else {
            logger.lifecycle("STIG: check reports: <none>")
        }
        if (result.warnings.isNotEmpty()) {
            val list = result.warnings.joinToString("; ")
            logger.lifecycle("STIG: check warnings: {}", list)
        } else {
            logger.lifecycle("STIG: check warnings: <none>")
        }

        // Whole milliseconds are printed as seconds: 1234 ms is logged as 1.234 s, and any
        // sub-millisecond remainder is dropped.
        val totalMs = (System.nanoTime() - t0) / 1_000_000
        logger.lifecycle("stigCheck: done ({} s)", totalMs / 1000.0)
    }

    private fun parseCsv(raw: String): List<String> =
        raw.split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }

    /**
     * The path is wrapped in a provider, so project.file runs when the property is read rather
     * than when the option is parsed.
     */
    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })
}
