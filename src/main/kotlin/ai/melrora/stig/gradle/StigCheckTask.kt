/*
 * Runs the STIG engine's check command as a Gradle task. Settings sit in lazy properties, filled
 * by build wiring or by the command-line options, which replace the conventions set in init.
 * runCheck reads each property once, normalises the viewpoint list and the ruleset, and maps the
 * enums through toEngine. It then passes one CheckRequest to StigEngine.check and logs only the
 * number of report files.
 */
package ai.melrora.stig.gradle

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.check.CheckRequest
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

abstract class StigCheckTask : DefaultTask() {

    /**
     * Internal, so it is left out of up-to-date checks. It has no convention here, so it must be
     * set before runCheck, because get() fails on a missing value.
     */
    @get:Internal
    abstract val repositoryRoot: DirectoryProperty

    @get:Input
    abstract val viewpoints: Property<String>

    @get:Input
    @get:Optional
    abstract val ruleset: Property<String>

    @get:Input
    abstract val failOn: Property<FailOn>

    @get:Input
    @get:Optional
    abstract val reportFormat: Property<ReportFormat>

    @get:OutputDirectory
    @get:Optional
    abstract val reportDir: DirectoryProperty

    @Option(option = "viewpoints", description = "Comma-separated list of viewpoints to check.")
    fun optViewpoints(raw: String) = viewpoints.set(raw)

    @Option(option = "ruleset", description = "Ruleset/profile selector (optional).")
    fun optRuleset(raw: String) = ruleset.set(raw)

    @Option(option = "failOn", description = "Fail on ERROR | WARNING | NONE.")
    fun optFailOn(raw: String) = failOn.set(FailOn.parse(raw))

    @Option(option = "reportFormat", description = "Report format: text | json | sarif | junit | html.")
    fun optReportFormat(raw: String) = reportFormat.set(ReportFormat.parse(raw))

    /**
     * The path is resolved lazily against this project's directory, so a relative value such as
     * reports lands under the subproject.
     */
    @Option(option = "reportDir", description = "Directory for reports.")
    fun optReportDir(path: String) = reportDir.set(layoutDir(path))

    init {
        // sane defaults
        viewpoints.convention("")
        // A blank value means no ruleset, because runCheck sends null for any blank value.
        ruleset.convention("")
        failOn.convention(FailOn.WARNING)
        // reportFormat + reportDir have no conventions (null)
        // The viewpoint sources it checks are no tracked input, so it runs every time.
        outputs.upToDateWhen { false }
    }

    private val log = KotlinLogging.logger {}

    @TaskAction
    fun runCheck() {
        val req = CheckRequest(
            repositoryRoot = repositoryRoot.get().asFile.toPath(),
            elementDir = project.projectDir.toPath(),
            viewpoints = parseCsv(viewpoints.get()),
            ruleset = ruleset.get().takeIf { it.isNotBlank() },
            failOn = failOn.get().toEngine(),
            reportFormat = reportFormat.orNull?.toEngine(),
            reportDir = reportDir.orNull?.asFile?.toPath()
        )

        log.info { "Calling stig-engine check(...)" }
        val res = StigEngine.check(req)

        logger.lifecycle("STIG: check completed, reportFiles={}", res.reportFiles.size)
    }

    /**
     * Splits on commas, trims each piece and drops blanks, so " a, ,b," gives [a, b] and the empty
     * default gives an empty list.
     */
    private fun parseCsv(raw: String): List<String> =
        raw.split(',').map { it.trim() }.filter { it.isNotBlank() }

    private fun layoutDir(path: String): Provider<Directory> =
        project.layout.dir(project.provider { project.file(path) })
}
