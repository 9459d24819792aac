/*
 * Registers the P6 and P7 Gradle tasks of an element through AnalysisStages.stage and wires them
 * together lazily with flatMap on task providers. The P5 ApplyBitcodeTransforms outputs and P5's
 * run plan feed the slice task. Its sliced plan feeds the analyzer run, and the run's output
 * directory then feeds the applied-transformations report and the diagrams. Separately, a
 * source-code selection picks compile commands that the clang-tidy metrics and description tasks
 * read, and the diagrams take those outputs when those tasks are enabled. Upstream tasks are
 * looked up by name, so each one must be registered by the time its lookup runs, or Gradle's
 * named() throws.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.types.StigLlvmToolchain
import ai.melrora.stig.gradle.dsl.StigCompileCommandsSource
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP3SelectProvenanceCompileCommandsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5DeriveInterfacePointsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5GenerateAnalyzerRunPlanTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5ProduceBitcodeTransformsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP6RunAnalyzerTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP6SliceAnalyzerInputTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP7GenerateAppliedTransformationsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP7CollectDescriptionsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP7CollectMetricsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP7GenerateDiagramsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP7SelectSourceCompileCommandsTask
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

/**
 * P6 and P7 of an element: the analyzer runs over the run plan, then what presents their results (the source-code
 * selection with its function metrics and descriptions, the diagrams).
 */
internal fun AnalysisStages.registerAnalyzerRunStages() {
    // Runs first because it registers stigAnalysisP6RunAnalyzer, which the diagrams stage
    // registered next looks up by name.
    registerAnalyzerStages()
    registerSourceCodeStages()
}

/** The final analyzer input of P5, whose module the analyzer reads and whose rewrites P7 reports. */
private val AnalysisStages.analyzerInput
    get() = project.tasks.named("stigAnalysisP5ApplyBitcodeTransforms", StigAnalysisP5ProduceBitcodeTransformsTask::class.java)

/**
 * P6: the run plan's module per run (an llvm-extract slice of the analyzer input, or the whole module), the analyzer
 * runs over it; then P7's report of the transformations the analyzed functions went through.
 */
private fun AnalysisStages.registerAnalyzerStages() {
    // Resolved once here, so the slicing flag and all run limits below come from a single
    // resolution of the execution DSL.
    val execution = extension.resolveAnalyzerExecutionDsl()
    val slice = stage(
        "stigAnalysisP6SliceAnalyzerInput", StigAnalysisP6SliceAnalyzerInputTask::class.java,
        "P6: points each analyzer run of the run plan at its module (a slice of the analyzer input, or all of it) and checks the modules.",
    ) {
        // The module and the run plan come through flatMap on task providers, so their paths are
        // resolved only when these properties are read, not at registration.
        moduleBc.set(analyzerInput.flatMap { it.moduleBcFile })
        analyzerRunPlanFile.set(
            project.tasks.named("stigAnalysisP5GenerateAnalyzerRunPlan", StigAnalysisP5GenerateAnalyzerRunPlanTask::class.java)
                .flatMap { it.runPlanFile },
        )
        // These are conventions rather than set(), so a build script that assigns one of these
        // binaries overrides the toolchain default; the run, metrics and diagram tasks follow the
        // same pattern.
        llvmExtractBinary.convention(StigLlvmToolchain.tool("llvm-extract"))
        llvmNmBinary.convention(StigLlvmToolchain.tool("llvm-nm"))
        llvmDisBinary.convention(StigLlvmToolchain.tool("llvm-dis"))
        llvmOptBinary.convention(StigLlvmToolchain.tool("opt"))
        slicingEnabled.set(execution.slicingEnabled)
        outputDir.set(project.taskOutputDir(name, "sliced"))
        slicedAnalyzerRunPlanFile.set(file(name, "stig_analyzer_runs.sliced.json"))
        irDiagnosticsJsonFile.set(file(name, "ir_diagnostics.json"))
    }
    val prepared = preparedAnalyzerInputs(project)
    // Keeps each value source's name as a string, keyed by setting name; the three getValue
    // lookups below throw NoSuchElementException if the map lacks that key, which fails the run
    // task's configuration.
    val valueSources = execution.valueSources.mapValues { it.value.name }
    val run = stage(
        "stigAnalysisP6RunAnalyzer", StigAnalysisP6RunAnalyzerTask::class.java,
        "P6: runs stig-code-analyzer over each entry of the run plan (analysis JSON, sink summary, run log and runtime statistics).",
    ) {
        // Reads the slice task's plan rather than P5's, so each run uses the module the slice task
        // assigned to it and the run depends on the slice.
        runPlanFile.set(slice.flatMap { it.slicedAnalyzerRunPlanFile })
        outputDir.set(project.taskOutputDir(name, "analyzer"))
        // The task's whole output directory, while outputDir above is only its analyzer
        // subdirectory; stigCheckAnalysis points analyzerOutputDirectory at that same analyzer
        // subdirectory.
        normalPipelineOutputDirectory.set(project.taskOutputDir(name))
        rootProjectDirectory.set(project.rootProject.layout.projectDirectory)
        progressContextProjectPath.set(project.path)
        stigVersion.set(getStigVersion())
        preparedAnalyzerExecutable.set(prepared.executable)
        runtimeLibrariesManifestFile.set(prepared.runtimeLibraries)
        // The module, provenance and rewrite inputs all come from the one P5
        // ApplyBitcodeTransforms task, so the run sees the module whose rewrites that task
        // reported.
        moduleBcFile.set(analyzerInput.flatMap { it.moduleBcFile })
        moduleLlFile.set(analyzerInput.flatMap { it.moduleLlFile })
        requiredSymbolsFile.set(
            project.tasks.named("stigAnalysisP5DeriveInterfacePoints", StigAnalysisP5DeriveInterfacePointsTask::class.java)
                .flatMap { it.discoverySymbolsOutFile },
        )
        provenanceBcDir.set(analyzerInput.flatMap { it.symbolVerificationProvenanceBcDir })
        provenanceCompileCommandsFile.set(analyzerInput.flatMap { it.symbolVerificationProvenanceCompileCommandsFile })
        p5UnresolvedApplicationSymbolsFile.set(analyzerInput.flatMap { it.unresolvedApplicationSymbolsFile })
        bitcodeTransformsJson.set(analyzerInput.flatMap { it.bitcodeTransformsJson })
        bitcodeRewriteReportFile.set(analyzerInput.flatMap { it.bitcodeRewriteReportFile })
        bitcodeTransformValidationFile.set(analyzerInput.flatMap { it.bitcodeTransformValidationFile })
        generatedAnalysisTransformsOwner.set(project.path)
        unresolvedApplicationSymbolsFile.set(file(name, "unresolved_application_symbols.json"))
        allowedExternalSymbolsFile.set(file(name, "allowed_external_symbols.json"))
        evidenceMode.set(execution.evidenceMode)
        // Truncates to whole seconds: a timeout of 90.9 seconds becomes 90, and a sub-second
        // timeout becomes 0; toInt then narrows the Long.
        runTimeoutSeconds.set(execution.timeoutPerRun.inWholeSeconds.toInt())
        maxParallelAnalyzerExecutions.set(execution.maxParallelAnalyzerExecutions)
        retryOnTimeout.set(execution.retryOnTimeout)
        // Both limits are optional: when the DSL leaves one null, its property is simply not set
        // here.
        execution.maxSinksPerSolver?.let { maxSinksPerSolver.set(it) }
        execution.maxAllowedRamAndSwapMiB?.let { maxAllowedRamAndSwapMiB.set(it) }
        executionValueSources.set(valueSources)
        // Records which source set each of these three limits, taken from the same map that is
        // passed whole as executionValueSources.
        maxParallelAnalyzerExecutionsSetBy.set(valueSources.getValue("maxParallelAnalyzerExecutions"))
        maxSinksPerSolverSetBy.set(valueSources.getValue("maxSinksPerSolver"))
        maxAllowedRamAndSwapMiBSetBy.set(valueSources.getValue("maxAllowedRamAndSwapMiB"))
        cxxfiltBinary.convention(StigLlvmToolchain.tool("llvm-cxxfilt"))
        nmBinary.convention(StigLlvmToolchain.tool("llvm-nm"))
        optBinary.convention(StigLlvmToolchain.tool("opt"))
        // failAt is set only when the extension resolves one.
        extension.resolveFailAt()?.let { failAt.set(it) }
    }
    stage(
        "stigAnalysisP7GenerateAppliedTransformations", StigAnalysisP7GenerateAppliedTransformationsTask::class.java,
        "P7: lists each function of the analyzer input with the bitcode transformation applied to it and the analyses that reached it.",
    ) {
        // Takes the IR diagnostics of the P5 analyzer input, not the slice task's
        // ir_diagnostics.json.
        irFunctionMetricsFile.set(analyzerInput.flatMap { it.irDiagnosticsJsonFile })
        bitcodeRewritesFile.set(analyzerInput.flatMap { it.bitcodeRewriteReportFile })
        finalModuleLlFile.set(analyzerInput.flatMap { it.moduleLlFile })
        // Reading the run task's output directory ties this report to the analyzer results of the
        // same build.
        analyzerOutputDir.set(run.flatMap { it.outputDir })
        outputFile.set(file(name, "applied_transformations.json"))
    }
}

/** The compile commands a stage's `from` names: the analyzer input's, or the source-code selection's. */
private fun AnalysisStages.compileCommandsOf(source: StigCompileCommandsSource): Provider<RegularFile> = when (source.stage) {
    // Only a source whose stage equals the source-code selection's name reads P7's selected
    // compile commands; every other stage name, unknown ones included, falls to P3's provenance
    // selection. Example: from = sourceCodeSelection.compileCommands yields P7's
    // compile_commands.json.
    extension.sourceCodeSelection.name ->
        project.tasks.named("stigAnalysisP7SelectSourceCompileCommands", StigAnalysisP7SelectSourceCompileCommandsTask::class.java)
            .flatMap { it.outputCompileCommandsFile }
    else ->
        project.tasks.named("stigAnalysisP3SelectProvenanceCompileCommands", StigAnalysisP3SelectProvenanceCompileCommandsTask::class.java)
            .flatMap { it.selectedCompileCommandsFile }
}

/**
 * P7: the source-code selection (`sourceCodeSelection { }`), the clang-tidy metrics and the descriptions of its
 * functions (`complexityMetrics { }`, `functionDescriptions { }`), with links into the element's repositories.
 */
private fun AnalysisStages.registerSourceCodeStages() {
    // Resolved once and reused by several stages below; failAt may be null, and then no task
    // receives it.
    val selection = extension.resolveSourceCodeSelectionConfig()
    val failAt = extension.resolveFailAt()
    stage(
        "stigAnalysisP7SelectSourceCompileCommands", StigAnalysisP7SelectSourceCompileCommandsTask::class.java,
        "P7: selects the compile commands of the sources whose functions are measured and described.",
    ) {
        projectPath.set(project.path)
        // Without an explicit from, the analyzer input's compile commands are used, which
        // compileCommandsOf maps to P3 unless their stage name equals the selection's.
        inputCompileCommandsFile.set(compileCommandsOf(selection.from ?: extension.analyzerInput.compileCommands))
        // Null include or exclude lists become empty lists.
        includePatterns.set(selection.includes.orEmpty())
        excludePatterns.set(selection.excludes.orEmpty())
        failAt?.let { this.failAt.set(it) }
        outputCompileCommandsFile.set(file(name, "compile_commands.json"))
        outputSourceFilesFile.set(file(name, "source_files.txt"))
        problemsFile.set(file(name, "problems.jsonl"))
    }
    // The element's native sources: the package of its Bazel target in the workspace.
    val elementSources = project.provider {
        // Example: target //apps/net:server loses the leading // and everything from the colon on,
        // giving apps/net under userRepoDir. A target without a colon keeps its whole path, and a
        // null target resolves to userRepoDir itself.
        project.file(userRepoDir.get()).resolve(bazel.target?.removePrefix("//")?.substringBefore(':').orEmpty())
    }
    // Read lazily inside a provider, so repository infos are resolved only when the metrics and
    // diagram properties are read.
    val repos = project.provider { extension.repoLocations.dokkaRepoInfos }
    val metrics = extension.resolveComplexityMetricsConfig()
    stage(
        "stigAnalysisP7CollectMetrics", StigAnalysisP7CollectMetricsTask::class.java,
        "P7: measures the functions of the selected sources with clang-tidy (function_metrics.json).",
    ) {
        // Null counts as enabled: only an explicit enabled = false skips the task.
        enabled = metrics.enabled != false
        projectRoot.set(project.rootProject.layout.projectDirectory)
        elementDir.fileProvider(elementSources)
        // Defaults to the source-code selection's compile commands, which compileCommandsOf maps
        // to P7's selection output when that source names the selection's stage.
        compileCommandsFile.set(compileCommandsOf(metrics.from ?: extension.sourceCodeSelection.compileCommands))
        outputFile.set(file(name, "function_metrics.json"))
        clangTidyBinary.convention(StigLlvmToolchain.tool("clang-tidy"))
        selection.codeBrowserCommitRef?.let { codeBrowserCommitRef.set(it) }
        // These are five parallel lists built from the same infos in the same order, so index i in
        // each list describes the same repository; any change must keep them aligned.
        repoGitRoots.set(repos.map { infos -> infos.map { it.root.absolutePath } })
        repoRemoteUrls.set(repos.map { infos -> infos.map { it.remoteUrl } })
        repoRemotePaths.set(repos.map { infos -> infos.map { it.remotePath } })
        repoCommits.set(repos.map { infos -> infos.map { it.commit } })
        repoCodeBrowsers.set(repos.map { infos -> infos.map { it.codeBrowser.name } })
    }
    val descriptions = extension.resolveFunctionDescriptionsConfig()
    stage(
        "stigAnalysisP7CollectDescriptions", StigAnalysisP7CollectDescriptionsTask::class.java,
        "P7: collects the descriptions of the element's functions from their source comments.",
    ) {
        // Same rule as the metrics task: only an explicit false disables it.
        enabled = descriptions.enabled != false
        projectRoot.set(project.rootProject.layout.projectDirectory)
        elementDir.fileProvider(elementSources)
        compileCommandsFile.set(compileCommandsOf(descriptions.from ?: extension.sourceCodeSelection.compileCommands))
        outputFile.set(file(name, "function_descriptions.json"))
        selection.codeBrowserCommitRef?.let { codeBrowserCommitRef.set(it) }
    }
    stage(
        "stigAnalysisP7GenerateDiagrams", StigAnalysisP7GenerateDiagramsTask::class.java,
        "P7: draws the data- and control-flow diagrams of the analyzer results (SVG, Cytoscape, Sigma).",
    ) {
        projectPath.set(project.path)
        analyzerOutputDir.set(project.tasks.named("stigAnalysisP6RunAnalyzer", StigAnalysisP6RunAnalyzerTask::class.java).flatMap { it.outputDir })
        // Uses the same enabled test as the metrics task, so a disabled task's output is never
        // wired in; the file property then stays unset.
        if (metrics.enabled != false) {
            functionMetricsFile.set(project.tasks.named("stigAnalysisP7CollectMetrics", StigAnalysisP7CollectMetricsTask::class.java).flatMap { it.outputFile })
        }
        if (descriptions.enabled != false) {
            functionDescriptionsFile.set(project.tasks.named("stigAnalysisP7CollectDescriptions", StigAnalysisP7CollectDescriptionsTask::class.java).flatMap { it.outputFile })
        }
        outputDir.set(project.taskOutputDir(name))
        // Fixed to false here; no DSL setting feeds it.
        directInterfacesOnly.set(false)
        extension.elementConfig?.id?.let { elementId.set(it) }
        cxxfiltBinary.convention(StigLlvmToolchain.tool("llvm-cxxfilt"))
        // Resolves the execution DSL again instead of reusing the value resolved for the P6
        // stages; both read its evidenceMode.
        evidenceMode.set(extension.resolveAnalyzerExecutionDsl().evidenceMode)
        failAt?.let { this.failAt.set(it) }
        // The same five aligned repository lists as the metrics task.
        repoGitRoots.set(repos.map { infos -> infos.map { it.root.absolutePath } })
        repoRemoteUrls.set(repos.map { infos -> infos.map { it.remoteUrl } })
        repoRemotePaths.set(repos.map { infos -> infos.map { it.remotePath } })
        repoCommits.set(repos.map { infos -> infos.map { it.commit } })
        repoCodeBrowsers.set(repos.map { infos -> infos.map { it.codeBrowser.name } })
    }
}
