/*
 * Builds a JSON run plan that lists, for each distinct trimmed entry-point name in a component
 * interface-points file, a bash command that runs the SVF tool in its own output directory. run()
 * checks controlFlowAnalysis first and writes an empty list when it is off, so the
 * interface-points file is only read when analysis is enabled. readComponentInterfacePoints parses
 * the file and rejects one with no entry points. resolveEntryPointsFromComponentInterfacePoints
 * trims and dedupes the names, and writeRunPlan fills the command template per name and serializes
 * the result. Conventions set in init give every input a default.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.analysis.StigSvfRunPlanEntry
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.gradle.config.StigAnalysisPaths
import ai.melrora.stig.gradle.support.sanitizeFileStem
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
abstract class StigGenerateSvfRunPlanTask : DefaultTask() {
    /**
     * Optional; when unset its path becomes an empty string, and that empty string is the module
     * path commands get when entryFilter is false.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBc: RegularFileProperty

    /**
     * Optional; only fills the __MODULE_LL__ and {module_ll} placeholders and the moduleLl field,
     * as an empty string when unset.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    /**
     * run() only creates this directory; per-entry output paths are resolved under runPlanOutRoot.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:OutputFile
    abstract val runPlanFile: RegularFileProperty

    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    /**
     * Tracked as an input by its absolute path only, since that path ends up in every entry.
     */
    @get:Internal
    abstract val runPlanOutRoot: DirectoryProperty

    @get:Input
    abstract val svfCli: Property<String>

    @get:Input
    abstract val svfFlags: ListProperty<String>

    /**
     * Both placeholder spellings (__X__ and {x}) are replaced. A blank template falls back to one
     * without __OUT__, so a cd prefix is added to its commands.
     */
    @get:Input
    abstract val commandTemplate: Property<String>

    /**
     * When true, each command targets a per-entry module file in that entry's output directory.
     * This task only plans that path and records llvmExtractBinary; it does not create the file.
     */
    @get:Input
    abstract val entryFilter: Property<Boolean>

    @get:Input
    abstract val llvmExtractBinary: Property<String>

    @get:Input
    abstract val controlFlowAnalysis: Property<Boolean>

    init {
        // Off by default, so the task writes an empty plan unless this is enabled.
        controlFlowAnalysis.convention(false)
        // optional(true) allows the root to be unset, but writeRunPlan calls get() on it, so it
        // must be set whenever any entry point resolves.
        inputs.property("runPlanOutRootPath", runPlanOutRoot.map { it.asFile.absolutePath }).optional(true)
        svfCli.convention("svf-ex")
        svfFlags.convention(
            listOf(
                "-ander",
                "-v-call-cha",
                "-vt-in-ir",
                "-dump-callgraph",
            ),
        )
        // Contains __OUT__, so writeRunPlan does not prepend a second cd.
        commandTemplate.convention("cd \"__OUT__\" && __SVF__ __SVF_FLAGS__ __MODULE__")
        entryFilter.convention(true)
        llvmExtractBinary.convention("llvm-extract")
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigGenerateAnalysisSvfRunPlan: start")
        val t0 = System.nanoTime()
        val svfRoot = outputDir.get().asFile
        svfRoot.mkdirs()
        val out = runPlanFile.get().asFile
        out.parentFile.mkdirs()
        // Checked before the interface-points file is read, so a disabled analysis never hits the
        // no-entry-points requirement.
        if (!controlFlowAnalysis.get()) {
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(out, emptyList<StigSvfRunPlanEntry>())
            logger.lifecycle("stigGenerateAnalysisSvfRunPlan: call-tree analysis disabled; wrote empty run plan")
            val elapsedMs = (System.nanoTime() - t0) / 1_000_000
            logger.lifecycle("stigGenerateAnalysisSvfRunPlan: done ({} s)", elapsedMs / 1000.0)
            return
        }
        val componentInterfacePoints = readComponentInterfacePoints()
        val entryPoints = resolveEntryPointsFromComponentInterfacePoints(
            componentInterfacePoints = componentInterfacePoints,
        )

        // Can still be empty after the require passed, for example when every name is blank.
        if (entryPoints.isEmpty()) {
            jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(out, emptyList<StigSvfRunPlanEntry>())
            logger.lifecycle("stigGenerateAnalysisSvfRunPlan: no entry points resolved; wrote empty run plan")
            val elapsedMs = (System.nanoTime() - t0) / 1_000_000
            logger.lifecycle("stigGenerateAnalysisSvfRunPlan: done ({} s)", elapsedMs / 1000.0)
            return
        }
        val loweredEntryNamesForLog = componentInterfacePoints.entryPoints.mapNotNull { entryPoint ->
            entryPoint.demangledName?.trim()?.takeIf { it.isNotBlank() }
        }
        logger.lifecycle(
            "stigGenerateAnalysisSvfRunPlan: resolved {} entry point(s) from interfacePointsFile by name={}",
            entryPoints.size,
            loweredEntryNamesForLog.ifEmpty { entryPoints }.joinToString(", ").ifBlank { "<none>" },
        )
        writeRunPlan(entryPoints)
        val elapsedMs = (System.nanoTime() - t0) / 1_000_000
        logger.lifecycle("stigGenerateAnalysisSvfRunPlan: done ({} s)", elapsedMs / 1000.0)
    }

    private fun readComponentInterfacePoints(): StigComponentInterfacePointsFile {
        val interfacePointsFileObj = interfacePointsFile.get().asFile
        val points = jacksonObjectMapper().readValue(interfacePointsFileObj, StigComponentInterfacePointsFile::class.java)
        // Fails the task with IllegalArgumentException instead of silently writing an empty plan.
        require(points.entryPoints.isNotEmpty()) {
            "stigGenerateAnalysisSvfRunPlan precondition failed: interfacePointsFile contains no entry points: ${interfacePointsFileObj.absolutePath}"
        }
        return points
    }

    private fun resolveEntryPointsFromComponentInterfacePoints(
        componentInterfacePoints: StigComponentInterfacePointsFile,
    ): List<String> {
        // Example: names " f ", "f" and "" resolve to ["f"]; distinct keeps first-occurrence
        // order.
        return componentInterfacePoints
            .entryPoints
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }
    private fun writeRunPlan(entries: List<String>) {
        val outRoot = runPlanOutRoot.get().asFile
        val template = commandTemplate.get().ifBlank { "__SVF__ __SVF_FLAGS__ __MODULE__" }
        // Blank flags are dropped; the default four join to "-ander -v-call-cha -vt-in-ir
        // -dump-callgraph".
        val flags = svfFlags.get().filter { it.isNotBlank() }.joinToString(" ")
        val svfBinary = svfCli.get().trim()
        val moduleBcPath = moduleBc.orNull?.asFile?.absolutePath.orEmpty()
        val moduleLlPath = moduleLl.orNull?.asFile?.absolutePath.orEmpty()
        val runs = entries.mapIndexed { idx, entry ->
            val entryName = sanitizeFileStem(entry, "entry${idx + 1}")
            val outDir = File(
                outRoot,
                StigAnalysisPaths.buildDir(
                    analyzerKind = "control_flow_analysis",
                    analysisDepth = AnalysisDepth.GROUP,
                    toolId = "svf",
                    symbolOrGroup = entryName,
                ),
            ).absolutePath
            // Kept inside the entry's own output directory, so each entry has its own
            // filtered-module path.
            val filteredModulePath = File(outDir, "module.$entryName.bc").absolutePath
            val modulePath = if (entryFilter.get()) {
                filteredModulePath
            } else {
                moduleBcPath
            }
            val base = template
                .replace("__SVF__", svfBinary)
                .replace("__SVF_FLAGS__", flags)
                .replace("__ENTRY__", entry)
                .replace("__OUT__", outDir)
                .replace("__MODULE__", modulePath)
                .replace("__MODULE_LL__", moduleLlPath)
                .replace("{svf}", svfBinary)
                .replace("{entry}", entry)
                .replace("{out}", outDir)
                .replace("{module}", modulePath)
                .replace("{module_ll}", moduleLlPath)
            // Templates without a flags placeholder get the flags put before the module path, or appended.
            val command = when {
                template.contains("__SVF_FLAGS__") -> base
                flags.isBlank() -> base
                // Example: template "__SVF__ __MODULE__", flags "-ander" and module "/m.bc" give
                // base "svf-ex /m.bc", which becomes "svf-ex -ander /m.bc".
                modulePath.isNotEmpty() && base.contains(modulePath) -> base.replace(modulePath, "$flags $modulePath")
                else -> "$base $flags"
            }
            // Example: the blank-template fallback yields cd "<outDir>" && svf-ex <flags>
            // <module>, so the tool always runs inside the entry's output directory.
            val effectiveCommand = if (template.contains("__OUT__") || template.contains("{out}")) {
                command
            } else {
                "cd \"$outDir\" && $command"
            }
            // The command runs through bash -lc as one shell string, so paths are quoted only
            // where the template quotes them.
            StigSvfRunPlanEntry(
                analyzerKind = "control_flow_analysis-svf",
                entryPoint = entry,
                outDir = outDir,
                moduleBc = moduleBcPath,
                moduleLl = moduleLlPath,
                filteredModuleBc = if (entryFilter.get()) filteredModulePath else null,
                entryFilterApplied = entryFilter.get(),
                entryFilterPassName = if (entryFilter.get()) llvmExtractBinary.get() else null,
                commandArgv = listOf("bash", "-lc", effectiveCommand),
            )
        }
        val out = runPlanFile.get().asFile
        out.parentFile.mkdirs()
        // Written once after every entry is built, replacing any earlier plan at this path.
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(out, runs)
        logger.lifecycle("stigGenerateAnalysisSvfRunPlan: run plan written to {}", out.absolutePath)
    }
}
