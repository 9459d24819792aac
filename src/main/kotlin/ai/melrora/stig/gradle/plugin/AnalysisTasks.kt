/*
 * Registers an element's source-analysis pipeline from the native build to the provenance bitcode,
 * together with the root's evidence audit, review and replay tasks. AnalysisStages holds what the
 * stages share: the Bazel config, the workspace paths and the root lock. Its stage helper gives
 * every stage the analysis group and a dependency on the workspace lock. Each register function
 * returns a provider of its final output file, and the next stage sets its input from it: P1's
 * compile_commands.json feeds P2, whose LLVM commands feed P3 and the analyzer-input stages. The
 * stages register in a fixed order after the element's build script is evaluated, because later
 * ones look earlier ones up by name.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.config.BazelBuildConfig
import ai.melrora.stig.engine.types.StigLlvmToolchain
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.support.StigAnalysisWorkspaceLock
import ai.melrora.stig.gradle.support.StigBazelExecrootAccessCoordinator
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP1ExtractNativeCompileCommandsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP2ConvertCompileCommandsToLlvmTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP3BuildProvenanceBitcodeTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP3SelectProvenanceCompileCommandsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAuditAnalysisEvidenceTask
import ai.melrora.stig.gradle.tasks.analysis.StigBuildLlvmModuleTask
import ai.melrora.stig.gradle.tasks.analysis.StigBuildNativeTargetTask
import ai.melrora.stig.gradle.tasks.analysis.StigBuildPatchCodeTask
import ai.melrora.stig.gradle.tasks.analysis.StigGenerateArchivedAnalysisReviewTask
import ai.melrora.stig.gradle.tasks.analysis.StigLockAnalysisWorkspaceTask
import ai.melrora.stig.gradle.tasks.analysis.StigReplayArchivedAnalyzerRunTask
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskProvider

/**
 * Registers the source-analysis stages of an element (the pipeline of `stigCheckAnalysis`) under the names of its
 * stage list, once the element's build script has declared it, and only when one of its source analyses is enabled.
 * Each stage reads the outputs of earlier ones through their task providers; the stages register here in pipeline
 * order.
 */
internal fun registerGroupAnalysis(project: Project, extension: StigExtension) {
    // Only the root gets the audit, review and replay tasks, and they register immediately,
    // whether or not any element enables analysis.
    if (project == project.rootProject) registerAnalysisEvidenceAudit(project)
    project.afterEvaluate {
        // With no element configuration or no source analysis enabled, none of the stages
        // register, so name checks for them find nothing.
        if (!extension.sourceAnalysisEnabled()) return@afterEvaluate
        val stages = AnalysisStages(project, extension)
        val nativeCompileCommands = stages.registerNativeBuildStages()
        val llvmCompileCommands = stages.registerLlvmCompileCommandStage(nativeCompileCommands)
        // The P3 stages must come first: registerAnalyzerInputStages looks up
        // stigAnalysisP3BuildProvenanceBitcode with named, which fails for a missing task.
        stages.registerProvenanceBitcodeStages(llvmCompileCommands)
        stages.registerAnalyzerInputStages(llvmCompileCommands)
        stages.registerAnalyzerRunStages()
    }
}

/**
 * The root's `stigAuditAnalysisEvidence`, which audits the explicitly supplied `stigCheckAnalysis` evidence, its
 * `stigGenerateArchivedAnalysisReview`, which writes the analysis review of that evidence, and
 * `stigReplayArchivedAnalyzerRun`, which reruns one analyzer run of extracted evidence.
 */
private fun registerAnalysisEvidenceAudit(root: Project) {
    root.tasks.register("stigAuditAnalysisEvidence", StigAuditAnalysisEvidenceTask::class.java) { task ->
        task.group = "stig - analysis"
        task.description = "Audits stigCheckAnalysis evidence (--evidence-zip, --evidence-directory or --evidence-index)."
        task.rootProjectDirectory.set(root.layout.projectDirectory)
        // A convention rather than a fixed value, so an output directory set on the task itself
        // takes precedence.
        task.outputDirectory.convention(root.taskOutputDir("stigAuditAnalysisEvidence"))
    }
    root.tasks.register("stigGenerateArchivedAnalysisReview", StigGenerateArchivedAnalysisReviewTask::class.java) { task ->
        task.group = "stig - analysis"
        task.description = "Writes the analysis review of stigCheckAnalysis evidence (--evidence-zip, --evidence-directory or --evidence-index)."
        task.rootProjectDirectory.set(root.layout.projectDirectory)
        task.outputDirectory.convention(root.taskOutputDir("stigGenerateArchivedAnalysisReview"))
    }
    root.tasks.register("stigReplayArchivedAnalyzerRun", StigReplayArchivedAnalyzerRunTask::class.java) { task ->
        task.group = "stig - analysis"
        task.description = "Reruns one analyzer run of extracted stigCheckAnalysis evidence (--evidence-directory, --run, --output-directory)."
        task.rootProjectDirectory.set(root.layout.projectDirectory)
        task.stigVersion.set(getStigVersion())
        task.nativeSourceArtifact.set(root.nativeAnalyzerSourceArtifact())
    }
}

/** Whether the project declares an element with the control-flow, data-and-control-flow or cascading-failures analysis on. */
internal fun StigExtension.sourceAnalysisEnabled(): Boolean =
    elementConfig != null && resolveSourceCodeAnalysis().let {
        it.enableControlFlowAnalysis || it.enableDataAndControlFlowAnalysis || it.enableCascadingFailuresAnalysis
    }

/** What the stages of one element share: its project, its resolved configuration and its Bazel workspace. */
internal class AnalysisStages(val project: Project, val extension: StigExtension) {
    /**
     * Without a Bazel configuration a default BazelBuildConfig is used, so the stages read its
     * option lists without null checks. Its target can still be null, and it is set on tasks only
     * when present.
     */
    val bazel: BazelBuildConfig = extension.resolveBazelConfig() ?: BazelBuildConfig()

    /** The Bazel workspace: `-PuserRepoDir`, else the configured `workspaceDir`, else `BUILD_WORKSPACE_DIRECTORY`. */
    val userRepoDir: Provider<String> = project.providers.gradleProperty("userRepoDir")
        .orElse(project.provider { bazel.workspaceDir })
        .orElse(project.providers.environmentVariable("BUILD_WORKSPACE_DIRECTORY"))
        .map { project.file(it).absolutePath }
        .orElse("")

    /**
     * Unlike userRepoDir, this value is passed on as given rather than made absolute, and it falls
     * back to the empty string.
     */
    val userWorkingDir: Provider<String> = project.providers.gradleProperty("userWorkingDir")
        .orElse(project.providers.environmentVariable("BUILD_WORKING_DIRECTORY"))
        .orElse("")

    /**
     * Every element's AnalysisStages asks for the root lock task, and
     * registerAnalysisWorkspaceLock returns the existing task after the first call, so all
     * elements share one lock task.
     */
    val workspaceLock: TaskProvider<StigLockAnalysisWorkspaceTask> = registerAnalysisWorkspaceLock(project.rootProject)

    /** Registers the stage [name] of [type] in the analysis group, run under the workspace lock. */
    fun <T : Task> stage(name: String, type: Class<T>, description: String, configure: T.() -> Unit): TaskProvider<T> =
        project.tasks.register(name, type) { task ->
            task.group = "stig - analysis"
            task.description = description
            // The group, the description and the lock dependency are set before configure runs, so
            // a stage's own block can add dependencies or change them. Gradle runs the whole block
            // only when the task is realized.
            task.dependsOn(workspaceLock)
            task.configure()
        }

    /** The file [fileName] in the stage's output directory, `build/stig/<stage>/`. */
    fun file(stage: String, fileName: String): Provider<RegularFile> = project.taskOutputFile(stage, fileName)
}

/** The root's `stigLockAnalysisWorkspace`, which takes the checkout's analysis lock: one build at a time analyses it. */
internal fun registerAnalysisWorkspaceLock(root: Project): TaskProvider<StigLockAnalysisWorkspaceTask> {
    // The first caller registers the lock build service and the task, and later calls return the
    // same task provider, so this function registers the service once.
    if ("stigLockAnalysisWorkspace" in root.tasks.names) {
        return root.tasks.named("stigLockAnalysisWorkspace", StigLockAnalysisWorkspaceTask::class.java)
    }
    val lock = StigAnalysisWorkspaceLock.register(root)
    return root.tasks.register("stigLockAnalysisWorkspace", StigLockAnalysisWorkspaceTask::class.java) { task ->
        task.group = "stig - analysis"
        task.description = "Takes the checkout's analysis workspace lock, which this build holds until it ends."
        task.workspaceLock.set(lock)
        // Besides storing the service in workspaceLock, usesService declares to Gradle that this
        // task uses it.
        task.usesService(lock)
    }
}

/** P1: patch the native sources, build the target with Bazel, extract its compile commands. Returns `compile_commands.json`. */
private fun AnalysisStages.registerNativeBuildStages(): Provider<RegularFile> {
    StigBazelExecrootAccessCoordinator.registerIfAbsent(project)
    // Resolved once for the P1 stages; when it is null, failAt stays unset on the tasks and their
    // own defaults apply.
    val failAt = extension.resolveFailAt()
    val patch = stage(
        "stigAnalysisP1PatchNativeSources", StigBuildPatchCodeTask::class.java,
        "P1: applies the configured patches to the native sources.",
    ) {
        // Inside a stage's configure block, name is the task's own name, so file(name, …) places
        // the marker in that stage's output directory.
        markerFile.set(file(name, "patch.marker"))
    }
    val build = stage(
        "stigAnalysisP1BuildNativeTarget", StigBuildNativeTargetTask::class.java,
        "P1: builds the element's native target with Bazel and fingerprints the inputs of its compile actions.",
    ) {
        dependsOn(patch)
        // The qualified this reads the shared provider of AnalysisStages, not the task's property
        // of the same name.
        userRepoDir.set(this@registerNativeBuildStages.userRepoDir)
        userWorkingDir.set(this@registerNativeBuildStages.userWorkingDir)
        // Without -PimplementationDir the directory is the Bazel target's package:
        // //native/brake:activity becomes native/brake, and no target gives the empty string.
        elementDir.set(
            project.providers.gradleProperty("implementationDir")
                .orElse(bazel.target?.removePrefix("//")?.substringBefore(':').orEmpty()),
        )
        bazel.target?.let { bazelTarget.set(it) }
        // Empty option lists are skipped, so the task keeps whatever default its properties have.
        bazel.buildOptions.takeIf { it.isNotEmpty() }?.let { bazelBuildOptions.set(it) }
        bazel.startupOptions.takeIf { it.isNotEmpty() }?.let { bazelStartupOptions.set(it) }
        trackActionInputs.set(extension.resolveTrackActionInputs())
        failAt?.let { this.failAt.set(it) }
        markerFile.set(file(name, "native_build.marker"))
        executionProblemsFile.set(file(name, "problems.jsonl"))
        nativeActionInputsFingerprintFile.set(file(name, "native_action_inputs_fingerprint.json"))
    }
    val extract = stage(
        "stigAnalysisP1ExtractNativeCompileCommands", StigAnalysisP1ExtractNativeCompileCommandsTask::class.java,
        "P1: extracts the compile commands of the native target (Bazel aquery) and captures their inputs.",
    ) {
        // The native build's input fingerprint changes with any source or header, so the extraction reruns then.
        inputs.file(build.flatMap { it.nativeActionInputsFingerprintFile })
            .withPropertyName("nativeActionInputsFingerprint").withPathSensitivity(PathSensitivity.NONE)
        projectPath.set(project.path)
        userRepoDir.set(this@registerNativeBuildStages.userRepoDir)
        userWorkingDir.set(this@registerNativeBuildStages.userWorkingDir)
        bazel.target?.let { bazelTarget.set(it) }
        bazel.buildOptions.takeIf { it.isNotEmpty() }?.let { bazelBuildOptions.set(it) }
        bazel.startupOptions.takeIf { it.isNotEmpty() }?.let { bazelStartupOptions.set(it) }
        compdbTargets.set(bazel.compdbTargets)
        interfaceTargets.set(bazel.interfaceTargets)
        failAt?.let { this.failAt.set(it) }
        compileCommandsFile.set(file(name, "compile_commands.json"))
        targetsFile.set(file(name, "compdb_targets.txt"))
        aqueryOutputDir.set(project.taskOutputDir(name, "aquery"))
        aqueryInputsFile.set(file(name, "aquery_files.txt"))
    }
    // The returned provider is derived from the extraction task's provider, so P2's input refers
    // to this stage's output file.
    return extract.flatMap { it.compileCommandsFile }
}

/** P2: the native compile commands rewritten to build LLVM bitcode. Returns `compile_commands.llvm.json`. */
private fun AnalysisStages.registerLlvmCompileCommandStage(nativeCompileCommands: Provider<RegularFile>): Provider<RegularFile> =
    stage(
        "stigAnalysisP2ConvertCompileCommandsToLlvm", StigAnalysisP2ConvertCompileCommandsToLlvmTask::class.java,
        "P2: converts the native compile commands into LLVM bitcode compile commands of the analysis toolchain.",
    ) {
        compileCommandsFile.set(nativeCompileCommands)
        llvmCompileCommandsFile.set(file(name, "compile_commands.llvm.json"))
        bitcodeOutputDir.set(project.taskOutputDir(name, "bitcode"))
        // Conventions, so an element can still point the stage at another clang.
        clangBinary.convention(StigLlvmToolchain.tool("clang++"))
        clangCBinary.convention(StigLlvmToolchain.tool("clang"))
    }.flatMap { it.llvmCompileCommandsFile }

/**
 * P3: the full LLVM ownership inventory of every product compile command, and the provenance module of the commands
 * that `provenanceBuild { }` selects.
 */
private fun AnalysisStages.registerProvenanceBitcodeStages(llvmCompileCommands: Provider<RegularFile>) {
    // The full inventory's task provider is discarded, and nothing in this function reads its
    // output.
    llvmModule(
        "stigBuildFullLlvmOwnershipInventory", StigBuildLlvmModuleTask::class.java,
        "P3: builds the LLVM module of every product compile command (Bazel build-tool actions excluded).",
        llvmCompileCommands,
    ) {
        excludeToolCompilationActions.set(true)
    }
    val provenance = extension.resolveProvenanceBuildConfig()
    val select = stage(
        "stigAnalysisP3SelectProvenanceCompileCommands", StigAnalysisP3SelectProvenanceCompileCommandsTask::class.java,
        "P3: selects the LLVM compile commands of the provenance build (provenanceBuild includes and excludes).",
    ) {
        llvmCompileCommandsFile.set(llvmCompileCommands)
        workspaceRoot.set(userRepoDir)
        // A null includes or excludes list becomes an empty rule list.
        includePathRules.set(provenance.includes.orEmpty())
        excludePathRules.set(provenance.excludes.orEmpty())
        selectedCompileCommandsFile.set(file(name, "compile_commands.llvm.json"))
        selectedCompilationUnitsFile.set(file(name, "compilation_units.txt"))
        excludedCompilationUnitsFile.set(file(name, "excluded_compilation_units.txt"))
    }
    // This module is built only from the selected provenance commands. Its stage name is the one
    // that the analyzer-input stages and the flow-gap collectors look up.
    llvmModule(
        "stigAnalysisP3BuildProvenanceBitcode", StigAnalysisP3BuildProvenanceBitcodeTask::class.java,
        "P3: compiles the provenance compile commands to LLVM bitcode and links module.bc and module.ll.",
        select.flatMap { it.selectedCompileCommandsFile },
    ) {}
}

/** An LLVM module build of [compileCommands] with the analysis toolchain and the element's bitcode transforms. */
internal fun <T : StigBuildLlvmModuleTask> AnalysisStages.llvmModule(
    name: String,
    type: Class<T>,
    description: String,
    compileCommands: Provider<RegularFile>,
    configure: T.() -> Unit,
): TaskProvider<T> {
    // The transform configuration is serialized on each llvmModule call, when the stage is
    // registered, and the task receives the resulting JSON string as an input value.
    val transforms = jacksonObjectMapper().writeValueAsString(extension.resolveBitcodeTransformsConfig())
    return stage(name, type, description) {
        compileCommandsFile.set(compileCommands)
        bitcodeDir.set(project.taskOutputDir(name, "bitcode"))
        buildLogFile.set(file(name, "build.log"))
        moduleBcFile.set(file(name, "module.bc"))
        moduleLlFile.set(file(name, "module.ll"))
        compiledBitcodeIndexFile.set(file(name, "compiled_bitcode_index.json"))
        compileCommandSelectionFile.set(file(name, "compile_command_selection.json"))
        preLinkTransformReportFile.set(file(name, "pre_link_transforms.json"))
        bitcodeTransformsJson.set(transforms)
        llvmLinkBinary.convention(StigLlvmToolchain.tool("llvm-link"))
        llvmDisBinary.convention(StigLlvmToolchain.tool("llvm-dis"))
        llvmAsBinary.convention(StigLlvmToolchain.tool("llvm-as"))
        cxxfiltBinary.convention(StigLlvmToolchain.tool("llvm-cxxfilt"))
        // configure runs last, so a caller's block can add settings or override the defaults
        // above, as the full inventory's block adds excludeToolCompilationActions.
        configure()
    }
}
