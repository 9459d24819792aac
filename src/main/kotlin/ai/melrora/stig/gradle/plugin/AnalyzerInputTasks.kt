/*
 * Registers P4 and P5 of an element's source analysis. When the element names its native activity,
 * it also registers the interface inventory, specification, code model import and harness tasks.
 * P2's LLVM compile commands pass through P4's selection of the software under analysis into P5's
 * analyzer-input commands, which add stubs, extra sources and the optional harness source. These
 * commands are compiled into an untransformed module, the post-link transforms produce the final
 * module, and the interface points and run plan are derived from it. Outputs pass between stages
 * as providers, with two exceptions: the P3 provenance module, looked up by name, so P3 must be
 * registered before this runs, and the run plan's output root, placed by name under the
 * stigAnalysisP6RunAnalyzer directory.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.engine.types.StigLlvmToolchain
import ai.melrora.stig.engine.elements.inferBasePackage
import ai.melrora.stig.gradle.config.applyStigBasePackagePrefix
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.dsl.DslDeclaredInterfacePoint
import ai.melrora.stig.gradle.support.sourceCodeAnalysisActivityFiles
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP3BuildProvenanceBitcodeTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP3SelectProvenanceCompileCommandsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5BuildUntransformedAnalyzerInputTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5DeriveInterfacePointsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5GenerateAnalyzerRunPlanTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5ProduceBitcodeTransformsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5SelectAnalyzerInputCompileCommandsTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckP5SymbolCompletenessTask
import ai.melrora.stig.gradle.tasks.analysis.StigExtractSourceInterfaceInventoryTask
import ai.melrora.stig.gradle.tasks.analysis.StigGenerateSourceAnalysisHarnessTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigImportCodeModelTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigImportSpecificationTask
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import java.io.File

/**
 * P4 and P5: the software under analysis, the analyzer input built from it (with the stubs, harness and replacement
 * sources the configuration adds), its bitcode transforms, its interface points and the analyzer run plan.
 * [llvmCompileCommands] are P2's LLVM compile commands; the P3 stages are registered before.
 */
internal fun AnalysisStages.registerAnalyzerInputStages(llvmCompileCommands: Provider<RegularFile>) {
    val softwareUnderAnalysis = extension.resolveSoftwareUnderAnalysisConfig()
    // named fails unless the P3 provenance stage is already registered, which
    // registerGroupAnalysis ensures by registering P3 first.
    val provenance = project.tasks.named("stigAnalysisP3BuildProvenanceBitcode", StigAnalysisP3BuildProvenanceBitcodeTask::class.java)
    // P4 reuses the P3 selection task type, here with include rules and target source trees but no
    // exclude rules.
    val select = stage(
        "stigAnalysisP4SelectSoftwareUnderAnalysis", StigAnalysisP3SelectProvenanceCompileCommandsTask::class.java,
        "P4: selects the LLVM compile commands of the software under analysis (softwareUnderAnalysis includes and target source trees).",
    ) {
        llvmCompileCommandsFile.set(llvmCompileCommands)
        workspaceRoot.set(userRepoDir)
        includePathRules.set(softwareUnderAnalysis.includes.orEmpty())
        includeTargetSourceTrees.set(softwareUnderAnalysis.targetSourceTrees.orEmpty())
        selectedCompileCommandsFile.set(file(name, "compile_commands.llvm.json"))
        selectedCompilationUnitsFile.set(file(name, "compilation_units.txt"))
        excludedCompilationUnitsFile.set(file(name, "excluded_compilation_units.txt"))
    }
    // A DefaultTask with no action, so running it only runs the provenance module and the P4
    // selection, with all they depend on.
    stage(
        "stigAnalysisP4CollectPreconditions", DefaultTask::class.java,
        "P4: runs P1 to P4, the provenance module and the software under analysis the later stages start from.",
    ) {
        dependsOn(provenance, select)
    }

    val analyzerInput = extension.resolveAnalyzerInputDsl()
    val transforms = extension.resolveBitcodeTransformsConfig()
    // The configuration is serialized once, and the same JSON goes to the transform stage and to
    // the symbol completeness review, so both see one configuration.
    val transformsJson = jacksonObjectMapper().writeValueAsString(transforms)
    val repoRoots = extension.resolveAnalyzerRepoMap(project.rootProject.name, project.rootDir)
    // A stubs configuration that is not enabled counts as none: no stub sources and no stub
    // include paths.
    val stubs = extension.resolveStubsConfig()?.takeIf { it.enabled }
    val stubSources = stubs?.stubSourceFiles.orEmpty().map { project.file(it).absolutePath }
    // Paths resolve against the element's directory and duplicates are dropped. A stub stubs/a.cpp
    // plus the additional files stubs/a.cpp and x.cpp give the absolute paths of stubs/a.cpp and
    // x.cpp, once each.
    val additionalSources = (stubSources + extension.resolveBitcodeAdditionalSourceFiles().map { project.file(it).absolutePath }).distinct()
    // registerHarnessStages runs whether or not the harness is enabled, so the inventory and
    // specification tasks can exist without it. Only the returned harness stage is dropped when
    // the harness is disabled.
    val harness = registerHarnessStages(llvmCompileCommands)?.takeIf { analyzerInput.harness.enabled }
    // The harness source is looked for in the harness output directory under the element's name,
    // so element brake gives brake_harness.cpp.
    val harnessSource = harness?.flatMap { it.outputDirectory }?.map { it.file("${project.name}_harness.cpp").asFile.absolutePath }
    val analyzerInputCommands = stage(
        "stigAnalysisP5SelectAnalyzerInputCompileCommands", StigAnalysisP5SelectAnalyzerInputCompileCommandsTask::class.java,
        "P5: selects the compile commands of the analyzer input: the software under analysis, its stubs and the sources the bitcode transforms add.",
    ) {
        inputCompileCommandsFile.set(llvmCompileCommands)
        selectedCompilationUnitsFile.set(select.flatMap { it.selectedCompilationUnitsFile })
        appendFiles.set(additionalSources)
        // Each transform rule with a native compile unit contributes its relative path, once even
        // if several rules name it.
        nativeImplementationUnits.set(transforms.rules.mapNotNull { it.nativeCompileUnit?.relativePath }.distinct())
        analysisStubIQuotePaths.set(stubs?.iQuotePaths.orEmpty().map { project.file(it).absolutePath })
        analysisStubFiles.set(stubSources)
        // harnessSource is non-null exactly when harness is. The harness source joins both the
        // appended files and the harness files, its directory becomes an iquote path, and
        // dependsOn makes harness generation run first.
        if (harness != null && harnessSource != null) {
            dependsOn(harness)
            appendFiles.add(harnessSource)
            harnessFiles.add(harnessSource)
            harnessIQuotePaths.add(harness.flatMap { it.outputDirectory }.map { it.asFile.absolutePath })
        }
        outputCompileCommandsFile.set(file(name, "compile_commands.llvm.json"))
        outputCompilationUnitsFile.set(file(name, "compilation_units.txt"))
    }
    // The same llvmModule setup as P3, fed with the P5 commands and given no extra settings.
    val untransformed = llvmModule(
        "stigAnalysisP5BuildUntransformedAnalyzerInput", StigAnalysisP5BuildUntransformedAnalyzerInputTask::class.java,
        "P5: compiles the analyzer input's compile commands to LLVM bitcode and links its module before the post-link transforms.",
        analyzerInputCommands.flatMap { it.outputCompileCommandsFile },
    ) {}

    // The stage's own code, the docs and the statistics name it and its folder stigAnalysisP5ApplyBitcodeTransforms.
    val transformed = stage(
        "stigAnalysisP5ApplyBitcodeTransforms", StigAnalysisP5ProduceBitcodeTransformsTask::class.java,
        "P5: applies the post-link bitcode transforms, verifies the final analyzer input and records its transform, IR and symbol evidence.",
    ) {
        projectPath.set(project.path)
        untransformedModuleBcFile.set(untransformed.flatMap { it.moduleBcFile })
        untransformedModuleLlFile.set(untransformed.flatMap { it.moduleLlFile })
        compileCommandsFile.set(analyzerInputCommands.flatMap { it.outputCompileCommandsFile })
        additionalSourceFiles.from(additionalSources)
        harnessSource?.let { additionalSourceFiles.from(it) }
        // The harness contract is wired in only when a harness stage is in use, from
        // harness_contract.json in its output directory.
        harness?.let { generatedHarnessContractFile.set(it.flatMap { task -> task.outputDirectory.file("harness_contract.json") }) }
        // The original IR module is taken from the P3 provenance stage.
        originalIrModuleLlFile.set(provenance.flatMap { it.moduleLlFile })
        bitcodeTransformsJson.set(transformsJson)
        llvmAsBinary.convention(StigLlvmToolchain.tool("llvm-as"))
        llvmOptBinary.convention(StigLlvmToolchain.tool("opt"))
        nmBinary.convention(StigLlvmToolchain.tool("llvm-nm"))
        cxxfiltBinary.convention(StigLlvmToolchain.tool("llvm-cxxfilt"))
        extension.resolveFailAt()?.let { failAt.set(it) }
        symbolVerificationProvenanceBcDir.set(untransformed.flatMap { it.bitcodeDir })
        symbolVerificationProvenanceCompileCommandsFile.set(analyzerInputCommands.flatMap { it.outputCompileCommandsFile })
        moduleBcFile.set(file(name, "module.bc"))
        moduleLlFile.set(file(name, "module.ll"))
        bitcodeTransformLogFile.set(file(name, "bitcode_transform_log.json"))
        functionSizeReportFile.set(file(name, "function_size_report.json"))
        irDiagnosticsJsonFile.set(file(name, "ir_function_metrics.json"))
        irDiagnosticsCsvFile.set(file(name, "ir_function_metrics.csv"))
        bitcodeTransformValidationFile.set(file(name, "bitcode_transform_validation.json"))
        bitcodeRewriteReportFile.set(file(name, "bitcode_rewrites.json"))
        unresolvedApplicationSymbolsFile.set(file(name, "unresolved_application_symbols.json"))
        allowedExternalSymbolsFile.set(file(name, "allowed_external_symbols.json"))
        stageStatusFile.set(file(name, "stage_status.json"))
    }

    val interfacePoints = analyzerInput.interfacePoints
    // A declared point becomes token|parameter|asil with trailing separators removed. A sink send
    // with no index and no ASIL gives send|0, because sinks default to parameter 0. A source recv
    // with an ASIL named B gives recv||B, and a bare source recv gives recv.
    fun DslDeclaredInterfacePoint.token(defaultParameter: Int?): String =
        listOf(token, (paramIndex ?: defaultParameter)?.toString().orEmpty(), asil?.name.orEmpty()).joinToString("|").trimEnd('|')
    val derivedInterfacePoints = stage(
        "stigAnalysisP5DeriveInterfacePoints", StigAnalysisP5DeriveInterfacePointsTask::class.java,
        "P5: derives the analyzer's sources, sinks and entry points in the final analyzer input.",
    ) {
        projectPath.set(project.path)
        // Interface points are derived from the transformed module, the final analyzer input, not
        // from the untransformed one.
        moduleLl.set(transformed.flatMap { it.moduleLlFile })
        interfacePointMode.set(interfacePoints.mode)
        implementationClassName.set(project.name)
        entryPoints.set(interfacePoints.entryPoints)
        dslSourceTokens.set(interfacePoints.sources.map { it.token(null) })
        dslSinkTokens.set(interfacePoints.sinks.map { it.token(0) })
        dslDefaultAsil.set(interfacePoints.defaultAsil.name)
        // Optional settings are set only when configured. Unlike in the flow-gap collector, the
        // topics and annotation files are passed as configured rather than resolved against the
        // element's directory.
        interfacePoints.topicNamespace?.let { topicNamespace.set(it) }
        interfacePoints.topicsFile?.let { topicsFile.set(it.file) }
        interfacePoints.interfacePointsAnnotationFile?.let { interfacePointsFile.set(it.file) }
        cxxfiltBinary.convention(StigLlvmToolchain.tool("llvm-cxxfilt"))
        extension.resolveFailAt()?.let { failAt.set(it) }
        componentInterfacePointsOutFile.set(file(name, "component_interface_points_llvm_symbols.json"))
        discoverySymbolsOutFile.set(file(name, "discovery_symbols.json"))
    }

    val analysis = extension.resolveSourceCodeAnalysis()
    val execution = extension.resolveAnalyzerExecutionDsl()
    stage(
        "stigAnalysisP5GenerateAnalyzerRunPlan", StigAnalysisP5GenerateAnalyzerRunPlanTask::class.java,
        "P5: writes the analyzer's taint configurations and the run plan stig_analyzer_runs.json, one run per analysis kind and sink ASIL.",
    ) {
        projectPath.set(project.path)
        interfacePointsFile.set(derivedInterfacePoints.flatMap { it.componentInterfacePointsOutFile })
        moduleBc.set(transformed.flatMap { it.moduleBcFile })
        moduleLl.set(transformed.flatMap { it.moduleLlFile })
        harness?.let { generatedHarnessContractFile.set(it.flatMap { task -> task.outputDirectory.file("harness_contract.json") }) }
        outputDir.set(project.taskOutputDir(name))
        runPlanFile.set(file(name, "stig_analyzer_runs.json"))
        // The output root defaults to the analyzer directory inside the P6 stage's output
        // location, found by stage name. Its path string is derived from it, so unless set
        // explicitly, runPlanOutRootPath follows an overridden runPlanOutRoot.
        runPlanOutRoot.convention(project.taskOutputDir("stigAnalysisP6RunAnalyzer", "analyzer"))
        runPlanOutRootPath.convention(runPlanOutRoot.map { it.asFile.absolutePath })
        interfacePointMode.set(interfacePoints.mode)
        // Two of the three analysis switches are passed here; the control-flow switch is not.
        dataAndControlFlowAnalysis.set(analysis.enableDataAndControlFlowAnalysis)
        cascadingFailuresAnalysis.set(analysis.enableCascadingFailuresAnalysis)
        extension.resolveFailAt()?.let { failAt.set(it) }
        pathFeasibility.set(analyzerInput.pathFeasibility)
        // Set only when configured, leaving the task's default otherwise.
        execution.maxSinksPerSolver?.let { maxSinksPerSolver.set(it) }
        sanitizerSymbols.set(interfacePoints.sanitizers)
        repos.set(repoRoots)
    }

    stage(
        "stigCheckP5SymbolCompleteness", StigCheckP5SymbolCompletenessTask::class.java,
        "P5: reviews the application symbols the final analyzer input references but does not define, with the transform configuration of each.",
    ) {
        extension.resolveFailAt()?.let { failAt.set(it) }
        // The review reads the transform stage's status, unresolved-symbol and allowed-symbol
        // files through its providers, so it follows that stage's output locations.
        p5StageStatusFile.set(transformed.flatMap { it.stageStatusFile })
        unresolvedApplicationSymbolsFile.set(transformed.flatMap { it.unresolvedApplicationSymbolsFile })
        allowedExternalSymbolsFile.set(transformed.flatMap { it.allowedExternalSymbolsFile })
        // The project-wide transform registry is serialized here, next to the element's effective
        // transforms from above.
        projectTransformRegistryJson.set(jacksonObjectMapper().writeValueAsString(extension.resolveBitcodeTransformRegistryConfig()))
        effectiveActivityTransformsJson.set(transformsJson)
        projectBuildFilePath.set(project.rootProject.buildFile.absolutePath)
        activityBuildFilePath.set(project.buildFile.absolutePath)
        activityProjectPath.set(project.path)
        repositoryRoots.set(repoRoots)
        stigVersion.set(getStigVersion())
        reviewFile.set(file(name, "p5_symbol_completeness.json"))
    }
}

/**
 * The interface inventory and the analysis harness of an element that names its native activity: its class
 * (`implementationClassName`, in `implementationNamespace`), whose header is `<implementationDir>/<module>_activity.h`
 * in the element's repo, and the topics file of its interface points; with LLVM_HARNESS_DISCOVERY also its code model
 * import. Returns the harness stage, or null (and registers neither) without them.
 */
private fun AnalysisStages.registerHarnessStages(llvmCompileCommands: Provider<RegularFile>): TaskProvider<StigGenerateSourceAnalysisHarnessTask>? {
    // Returns null, registering nothing, without an element, a non-blank implementationClassName
    // or a topics file; a class name of only spaces counts as missing once trimmed.
    val element = extension.elementConfig ?: return null
    val className = element.implementationClassName?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val interfacePoints = extension.resolveAnalyzerInputDsl().interfacePoints
    val topics = interfacePoints.topicsFile ?: return null
    val harnessConfig = extension.resolveAnalyzerInputDsl().harness
    val repoRoot = extension.resolveRepoRootDir(project.rootDir)
    // A blank or missing repoName falls back to the root project's name.
    val repoName = element.repoName?.trim()?.takeIf { it.isNotEmpty() } ?: project.rootProject.name
    val implementationDir = element.implementationDir?.trim()?.takeIf { it.isNotEmpty() }
        ?: project.projectDir.toRelativeString(project.rootDir).replace('\\', '/')
    val activityFiles = sourceCodeAnalysisActivityFiles(project.name, implementationDir)
    val inventory = stage(
        "stigExtractAnalysisInterfaceInventory", StigExtractSourceInterfaceInventoryTask::class.java,
        "Extracts the interface inventory of the element's native activity: its topics and their fields, checked by compiling them against its header.",
    ) {
        activityName.set(project.name)
        implementationHeaderRepoName.set(repoName)
        implementationHeaderRelativePath.set(activityFiles.headerRelativePath)
        // The header and source files are resolved against the repository root from
        // resolveRepoRootDir.
        implementationHeaderFile.set(File(repoRoot, activityFiles.headerRelativePath))
        implementationSourceFile.set(File(repoRoot, activityFiles.sourceRelativePath))
        analysisDepth.set(AnalysisDepth.BOTH)
        clangBinary.set(StigLlvmToolchain.tool("clang++"))
        compileCommandsFile.set(llvmCompileCommands)
        topicsFile.set(topics.file)
        interfacePoints.interfacePointsAnnotationFile?.let { interfacePointsAnnotationFile.set(it.file) }
        extension.resolveFailAt()?.let { failAt.set(it) }
        inventoryFile.set(file(name, "source_interface_inventory.json"))
        executionProblemsFile.set(file(name, "problems.jsonl"))
    }
    // Registered whenever the inventory is, whatever the harness switch or interface point mode.
    // It is in the stig group and not created through stage, so it has no dependency on the
    // workspace lock.
    project.tasks.register("stigImportSpecification", StigImportSpecificationTask::class.java) { t -> t.apply {
        group = "stig"
        description = "Writes the Kotlin and Markdown specifications of the element's activity from its interface inventory."
        componentName.set(className)
        // The base package is inferred from the root and element directories, then given the
        // configured prefix.
        basePackage.set(applyStigBasePackagePrefix(extension.basePackagePrefix.get(), inferBasePackage(project.rootDir, null, project.projectDir)))
        // Without an element type, the specification is written for a Component.
        elementType.set(element.elementType?.name ?: "Component")
        element.asil?.let { elementAsil.set(it.name) }
        analysisInterfaceInventoryFile.set(inventory.flatMap { it.inventoryFile })
        kotlinOutputDirectory.set(project.taskOutputDir(name, "kotlin"))
        markdownOutputDirectory.set(project.taskOutputDir(name, "markdown"))
    } }
    // Its code model import, which the root's `model { imports { code { fromModules(...) } } }` reads the inventory of
    // and configures (the root has its own stigImportModel).
    if (interfacePoints.mode == InterfacePointMode.LLVM_HARNESS_DISCOVERY && project != project.rootProject) {
        project.tasks.register("stigImportModel", StigImportCodeModelTask::class.java) { t -> t.apply {
            group = "stig - edit"
            description = "Imports the element's interface inventory into its Context, as the root's code model import selects it."
            projectRoot.set(project.rootProject.layout.projectDirectory)
            // The report is written under the element's own .stig/model-import directory rather
            // than under build.
            reportFile.set(project.layout.projectDirectory.file(".stig/model-import/report.json"))
            analysisInterfaceInventoryFile.set(inventory.flatMap { it.inventoryFile })
            requireSeparateModelImportInvocation(project, this)
        } }
    }
    return stage(
        "stigGenerateAnalysisHarness", StigGenerateSourceAnalysisHarnessTask::class.java,
        "Generates the analysis harness of the element's native activity from its interface inventory: its source, interface markers and contract.",
    ) {
        activityName.set(project.name)
        implementationClassName.set(className)
        implementationNamespace.set(element.implementationNamespace.orEmpty())
        implementationHeaderRepoName.set(repoName)
        implementationHeaderRelativePath.set(activityFiles.headerRelativePath)
        implementationHeaderFile.set(File(repoRoot, activityFiles.headerRelativePath))
        sourceInterfaceInventoryFile.set(inventory.flatMap { it.inventoryFile })
        analysisDepth.set(AnalysisDepth.BOTH)
        // Without a configured lifecycle profile, EXECUTE_INIT_THEN_EXPLICIT_CYCLE applies.
        lifecycleProfile.set(harnessConfig.lifecycleProfile ?: SourceCodeAnalysisLifecycleProfile.EXECUTE_INIT_THEN_EXPLICIT_CYCLE)
        configuredAnalyzerEntryPoints.set(interfacePoints.entryPoints)
        harnessConfig.preCycleInitializationMethod?.let { preCycleInitializationMethod.set(it) }
        extension.resolveFailAt()?.let { failAt.set(it) }
        // The analyzer-input stages read the harness source, its include path and the contract
        // from this harness subdirectory of the stage's output.
        outputDirectory.set(project.taskOutputDir(name, "harness"))
        executionProblemsFile.set(file(name, "problems.jsonl"))
    }
}
