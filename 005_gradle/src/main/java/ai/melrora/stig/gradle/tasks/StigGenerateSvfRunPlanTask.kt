/*
 * Builds a JSON run plan of SVF call-graph commands from a component interface points file, with
 * one entry per distinct entry point name, and writes it to runPlanFile. run() first decides
 * whether any plan is needed: when view2 is false, or when no usable names remain, it writes an
 * empty list. Otherwise readComponentInterfacePoints loads the model,
 * resolveEntryPointsFromComponentInterfacePoints trims and deduplicates the names, and
 * writeRunPlan turns each name into a bash command under runPlanOutRoot. The task only records
 * these commands and does not run them.
 */
package ai.melrora.stig.gradle.tasks

import ai.melrora.stig.engine.analysis.StigSvfRunPlanEntry
import ai.melrora.stig.engine.model.StigComponentInterfacePointsFile
import ai.melrora.stig.gradle.tasks.support.sanitizeFileStem
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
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
import java.io.File

/**
 * Because the task is cacheable, every value that changes the plan's text has to be a declared
 * input, including the out-root path registered in init.
 */
@CacheableTask
abstract class StigGenerateSvfRunPlanTask : DefaultTask() {
    /**
     * When this is unset, bc is an empty string, so an unfiltered run leaves the module slot of
     * the command empty.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleBc: RegularFileProperty

    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleLl: RegularFileProperty

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:OutputFile
    abstract val runPlanFile: RegularFileProperty

    /**
     * The file must list at least one entry point, or readComponentInterfacePoints fails the task.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val interfacePointsFile: RegularFileProperty

    /**
     * This root shapes the paths written into the plan; its path is registered as a task input in init.
     */
    @get:Internal
    abstract val runPlanOutRoot: DirectoryProperty

    @get:Input
    abstract val svfCli: Property<String>

    @get:Input
    abstract val svfFlags: ListProperty<String>

    /**
     * Each placeholder is accepted in two spellings, __NAME__ and {name}, and both are replaced in
     * writeRunPlan.
     */
    @get:Input
    abstract val commandTemplate: Property<String>

    /**
     * When true, each command points at a per-entry module.<stem>.bc file under that entry's
     * outDir. This task names that file but does not create it.
     */
    @get:Input
    abstract val entryFilter: Property<Boolean>

    @get:Input
    abstract val llvmExtractBinary: Property<String>

    @get:Input
    abstract val view2: Property<Boolean>

    @get:Input
    abstract val example: Property<Boolean>

    init {
        view2.convention(false)
        example.convention(false)
        svfCli.convention("svf-ex")
        svfFlags.convention(listOf("-ander", "-v-call-cha", "-vt-in-ir", "-dump-callgraph"))
        commandTemplate.convention("cd \"__OUT__\" && __SVF__ __SVF_FLAGS__ __MODULE__")
        entryFilter.convention(true)
        llvmExtractBinary.convention("llvm-extract")
        inputs.property("runPlanOutRoot", runPlanOutRoot.map { it.asFile.absolutePath }).optional(true)
    }

    @TaskAction
    fun run() {
        logger.lifecycle("stigGenerateSvfRunPlan: start")
        val startedAt = System.nanoTime()
        val outputDirFile = outputDir.get().asFile
        outputDirFile.mkdirs()
        val planFile = runPlanFile.get().asFile
        planFile.parentFile.mkdirs()
        val objectMapper = jacksonObjectMapper()

        val runView2 = view2.get()
        // The example flag is read but does not enable the run plan.
        example.get()
        // Only view2 controls planning, so example=true alone still produces an empty plan.
        val runAny = runView2
        if (!runAny) {
            // An empty list is still written so the declared output file exists for whatever reads
            // it.
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(planFile, emptyList<StigSvfRunPlanEntry>())
            logger.lifecycle("stigGenerateSvfRunPlan: view2/example disabled; wrote empty run plan")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigGenerateSvfRunPlan: done ({} s)", elapsedMs / 1000.0)
            return
        }

        // This throws when the file has no entries at all, so the check below only catches files
        // whose names are all blank.
        val interfacePoints = readComponentInterfacePoints()
        val entryPoints = resolveEntryPointsFromComponentInterfacePoints(interfacePoints)
        if (entryPoints.isEmpty()) {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(planFile, emptyList<StigSvfRunPlanEntry>())
            logger.lifecycle("stigGenerateSvfRunPlan: no entry points resolved; wrote empty run plan")
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.lifecycle("stigGenerateSvfRunPlan: done ({} s)", elapsedMs / 1000.0)
            return
        }
        // Demangled names are preferred for the log only. They are not deduplicated, so the logged
        // list can differ from the count shown.
        val demangledEntries = interfacePoints.entryPoints
            .mapNotNull { it.demangledName?.trim()?.takeIf { name -> name.isNotBlank() } }
        val entriesForLog = if (demangledEntries.isNotEmpty()) demangledEntries else entryPoints
        logger.lifecycle(
            "stigGenerateSvfRunPlan: resolved {} entry point(s) from interfacePointsFile by name={}",
            entryPoints.size,
            entriesForLog.joinToString(", ").ifBlank { "<none>" },
        )
        writeRunPlan(entryPoints)
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        logger.lifecycle("stigGenerateSvfRunPlan: done ({} s)", elapsedMs / 1000.0)
    }

    private fun readComponentInterfacePoints(): StigComponentInterfacePointsFile {
        val file = interfacePointsFile.get().asFile
        val model = jacksonObjectMapper().readValue(file, StigComponentInterfacePointsFile::class.java)
        require(model.entryPoints.isNotEmpty()) {
            "stigGenerateSvfRunPlan precondition failed: interfacePointsFile contains no entry points: ${file.absolutePath}"
        }
        return model
    }

    private fun resolveEntryPointsFromComponentInterfacePoints(
        interfacePoints: StigComponentInterfacePointsFile,
    ): List<String> {
        // For example, [" foo ", "foo", " "] becomes ["foo"], giving one run.
        return interfacePoints.entryPoints
            .map { it.name.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun writeRunPlan(entryPoints: List<String>) {
        val runPlanRoot = runPlanOutRoot.get().asFile
        // This fallback has no __OUT__, so the cd into outDir is added further down.
        val template = commandTemplate.get()
            .ifBlank { "__SVF__ __SVF_FLAGS__ __MODULE__" }
        val flags = svfFlags.get()
            .asSequence()
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val svf = svfCli.get().trim()
        val bc = moduleBc.orNull?.asFile?.absolutePath.orEmpty()
        val ll = moduleLl.orNull?.asFile?.absolutePath.orEmpty()
        val runs = entryPoints.mapIndexed { index, entryPoint ->
            val safe = sanitizeFileStem(entryPoint, "entry${index + 1}")
            val outDir = File(runPlanRoot, "view2/cf/$safe").absolutePath
            val filteredBc = File(outDir, "module.$safe.bc").absolutePath
            val moduleBcForRun = if (entryFilter.get()) filteredBc else bc
            val entryArg = shellQuote(entryPoint)
            var cmd = template
                .replace("__SVF__", svf)
                .replace("__SVF_FLAGS__", flags)
                .replace("__ENTRY__", entryArg)
                .replace("__OUT__", outDir)
                .replace("__MODULE__", moduleBcForRun)
                .replace("__MODULE_LL__", ll)
                .replace("{svf}", svf)
                .replace("{entry}", entryArg)
                .replace("{out}", outDir)
                .replace("{module}", moduleBcForRun)
                .replace("{module_ll}", ll)

            // For a template such as "{svf} {module}", the flags go just before the module path,
            // giving "svf-ex -ander ... /abs/module.foo.bc". With no module path in the command,
            // they are appended at the end.
            if (!template.contains("__SVF_FLAGS__") && flags.isNotBlank()) {
                cmd = if (moduleBcForRun.isNotEmpty() && cmd.contains(moduleBcForRun)) {
                    cmd.replace(moduleBcForRun, "$flags $moduleBcForRun")
                } else {
                    "$cmd $flags"
                }
            }
            // If the template never mentions the output directory, the command is prefixed so it
            // runs from that directory anyway.
            if (!template.contains("__OUT__") && !template.contains("{out}")) {
                cmd = "cd \"$outDir\" && $cmd"
            }

            // moduleBc keeps the unfiltered module path even when the command uses the filtered
            // one, so a reader can build filteredModuleBc with entryFilterTool.
            StigSvfRunPlanEntry(
                phase = "view2-callgraph",
                entryPoint = entryPoint,
                outDir = outDir,
                moduleBc = bc,
                moduleLl = ll,
                filteredModuleBc = if (entryFilter.get()) filteredBc else null,
                entryFilterApplied = entryFilter.get(),
                entryFilterTool = if (entryFilter.get()) llvmExtractBinary.get() else null,
                command = listOf("bash", "-lc", cmd),
            )
        }

        val runPlanFileLocal = runPlanFile.get().asFile
        runPlanFileLocal.parentFile.mkdirs()
        jacksonObjectMapper().writerWithDefaultPrettyPrinter().writeValue(runPlanFileLocal, runs)
        logger.lifecycle("stigGenerateSvfRunPlan: run plan written to {}", runPlanFileLocal.absolutePath)
    }

    /**
     * Single quotes stop the shell from expanding anything. An embedded quote closes the string,
     * adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

}
