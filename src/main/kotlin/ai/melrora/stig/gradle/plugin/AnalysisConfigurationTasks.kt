/*
 * Registers the Gradle tasks that derive, check, update and collect evidence for an element's
 * source-analysis configuration, wiring their inputs lazily to the P1 to P5 stage tasks registered
 * elsewhere. Root-level tasks that span every element are registered once on the root project.
 * Per-element tasks are registered in `afterEvaluate`, and only for elements whose source analysis
 * is enabled. Most inputs are providers mapped from other tasks' outputs, so Gradle infers the
 * task order; paths built as plain strings or via `taskOutputFile` get explicit `dependsOn` calls
 * instead. Tasks that snapshot every element's extension opt out of the configuration cache and
 * never count as up to date.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.InitSourceCodeAnalysisConfigurationCommand
import ai.melrora.stig.engine.config.BitcodeTransformRegistryConfig
import ai.melrora.stig.engine.config.analysisTransformIdentity
import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.tasks.analysis.ElementTransformRules
import ai.melrora.stig.gradle.tasks.analysis.StigAddProvisionalAnalysisStubsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAggregateAnalysisConfigurationEvidenceTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisEvidenceModule
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP1ExtractNativeCompileCommandsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5DeriveInterfacePointsTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5GenerateAnalyzerRunPlanTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5ProduceBitcodeTransformsTask
import ai.melrora.stig.gradle.tasks.analysis.StigBuildNativeTargetTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisHarnessRunPlanTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckAnalysisHarnessTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckSourceAnalysisScopeTask
import ai.melrora.stig.gradle.tasks.analysis.StigCheckSourceAnalysisTask
import ai.melrora.stig.gradle.tasks.analysis.StigCollectAnalysisConfigurationEvidenceTask
import ai.melrora.stig.gradle.tasks.analysis.StigClassifyP5MissingSymbolsTask
import ai.melrora.stig.gradle.tasks.analysis.StigCollectNativeSymbolProvidersTask
import ai.melrora.stig.gradle.tasks.analysis.StigConfirmFunctionRewriteRulesTask
import ai.melrora.stig.gradle.tasks.analysis.StigDeriveAnalysisConfigurationTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP2ConvertCompileCommandsToLlvmTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP3BuildProvenanceBitcodeTask
import ai.melrora.stig.gradle.tasks.analysis.StigAnalysisP5BuildUntransformedAnalyzerInputTask
import ai.melrora.stig.gradle.tasks.analysis.StigBuildLlvmModuleTask
import ai.melrora.stig.gradle.tasks.analysis.StigPrepareTransformReviewEvidenceTask
import ai.melrora.stig.gradle.tasks.analysis.StigUpdateAnalysisHarnessTask
import ai.melrora.stig.gradle.tasks.analysis.StigUpdateSourceAnalysisScopeTask
import ai.melrora.stig.gradle.tasks.help.StigConfigureAnalysisTask
import ai.melrora.stig.gradle.tasks.help.StigInitSourceAnalysisTask
import ai.melrora.stig.gradle.tasks.help.snapshotSourceCodeAnalysisElements
import ai.melrora.stig.engine.types.StigLlvmToolchain
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.RegularFileProperty
import java.io.File

/**
 * Group under which `gradle tasks` lists these jobs; `configureSourceAnalysisEdit` also applies it
 * to the init and update tasks.
 */
private const val GROUP = "stig - analysis configuration"

/**
 * Registers the jobs that configure and check an element's source analysis: on the root `stigInitSourceAnalysis`
 * (any element, by `--elementDir`), `stigConfirmFunctionRewriteRules` and `stigAggregateAnalysisConfigurationEvidence`; on an element whose source analysis is
 * enabled `stigUpdateSourceAnalysis`, `stigConfigureAnalysis`, the derived configuration (`stigDeriveAnalysisConfiguration`, its
 * native symbol providers and transform review context), `stigCheckSourceAnalysisScope`, the harness jobs and, on P5's
 * final analyzer input, `stigClassifyP5MissingSymbols` and `stigAddProvisionalAnalysisStubs`. They read the configuration of every element
 * as a snapshot when they run.
 */
internal fun registerGroupAnalysisConfiguration(project: Project, extension: StigExtension) {
    // Only the root registers the cross-element jobs, so each exists once per build rather than
    // once per element.
    if (project == project.rootProject) {
        // Unlike `stigUpdateSourceAnalysis`, nothing pins `elementDir` or `mode` here; the element
        // comes from the `--elementDir` option at invocation.
        project.tasks.register("stigInitSourceAnalysis", StigInitSourceAnalysisTask::class.java) { task ->
            task.description = "Initializes the source analysis of the element --elementDir: its configuration block and review handoff."
            task.configureSourceAnalysisEdit(project)
        }
        // Deferred until a task input is queried rather than computed at registration, when
        // element projects may not yet have applied their extension settings; shared by the
        // confirm and aggregate tasks below.
        val analyzed = project.provider { analyzedElements(project) }
        project.tasks.register("stigConfirmFunctionRewriteRules", StigConfirmFunctionRewriteRulesTask::class.java) { task ->
            task.group = GROUP
            task.description = "Records the project registry rules whose semantic review is complete as CONFIRMED in the root build.gradle.kts (--preview: candidate only)."
            task.readsElementSnapshots()
            // The root's extension read stigProject before the root build script configured it; read it again here.
            task.transformRegistryJson.set(project.provider {
                // Falls back to an empty registry when no project config context is found, and
                // passes the result as a JSON string so the task input is a plain string.
                jacksonObjectMapper().writeValueAsString(project.readStigProjectConfigContext()?.bitcodeTransformRegistry ?: BitcodeTransformRegistryConfig())
            })
            // Keyed by project path; for an element with build directory `/r/a/build` the status
            // path is
            // `/r/a/build/stig/stigCollectAnalysisConfigurationEvidence/diagnostic_status.json`,
            // given as a plain string, so Gradle infers no dependency on that task and the file is
            // read as it stands.
            task.availableModules.set(analyzed.map { elements ->
                elements.associate { (element, _) ->
                    val stig = element.layout.buildDirectory.dir("stig").get().asFile
                    element.path to StigAnalysisEvidenceModule(element.path, element.projectDir.absolutePath, stig.absolutePath,
                        stig.resolve("stigCollectAnalysisConfigurationEvidence/diagnostic_status.json").absolutePath)
                }
            })
            // Each element's configured rules reduced to their identities via
            // `analysisTransformIdentity`, keyed by the same project path as `availableModules`.
            task.availableRuleIdentities.set(analyzed.map { elements ->
                elements.associate { (element, stig) -> element.path to stig.resolveBitcodeTransformsConfig().rules.map(::analysisTransformIdentity) }
            })
            // The file name is fixed to `build.gradle.kts` in the root directory; the aggregate
            // task below takes `project.buildFile` instead.
            task.rootBuildFile.set(project.layout.projectDirectory.file("build.gradle.kts"))
            // Candidate edits go under the task's own output directory, and the report beside
            // them.
            task.candidateDirectory.set(project.taskOutputDir(task.name, "candidate"))
            task.reportFile.set(project.taskOutputFile(task.name, "function_rewrite_confirmation.json"))
        }
        project.tasks.register("stigAggregateAnalysisConfigurationEvidence", StigAggregateAnalysisConfigurationEvidenceTask::class.java) { task ->
            task.group = GROUP
            task.description = "Merges the elements' configuration reviews (transform_review.json) into one project review."
            // Each element's `reviewReportFile` is reached through `flatMap` on its task, which
            // carries the build dependency, so every element's evidence task runs before the
            // merge; an element without that task fails the `named` lookup.
            task.activityReviewFiles.from(analyzed.map { elements ->
                elements.map { (element, _) -> element.tasks.named("stigCollectAnalysisConfigurationEvidence", StigCollectAnalysisConfigurationEvidenceTask::class.java).flatMap { it.reviewReportFile } }
            })
            // Root identity and version written into the merged
            // `source_code_analysis_review.json`.
            task.rootBuildFile.set(project.buildFile)
            task.rootProjectName.set(project.name)
            task.rootProjectPath.set(project.path)
            task.stigVersion.set(getStigVersion())
            task.reviewFile.set(project.taskOutputFile(task.name, "source_code_analysis_review.json"))
        }
    }
    // Deferred so that settings made in the element's build script are visible to
    // `sourceAnalysisEnabled()`; when it is false, none of the per-element jobs below exist.
    project.afterEvaluate {
        if (!extension.sourceAnalysisEnabled()) return@afterEvaluate
        // Same task type as the root `stigInitSourceAnalysis`, but fixed to this element's
        // directory and to `OVERWRITE`, so the existing block and handoff are replaced rather than
        // created.
        project.tasks.register("stigUpdateSourceAnalysis", StigInitSourceAnalysisTask::class.java) { task ->
            task.description = "Updates this element's source-analysis configuration block and review handoff from its configuration."
            task.configureSourceAnalysisEdit(project)
            task.elementDir.set(project.projectDir.absolutePath)
            task.mode.set(WriteMode.OVERWRITE)
        }
        // The configuration is written from a snapshot of every element, taken at execution
        // through the provider on `elementConfigurationsJson`.
        project.tasks.register("stigConfigureAnalysis", StigConfigureAnalysisTask::class.java) { task ->
            task.group = GROUP
            task.description = "Writes this element's source-analysis configuration into its build.gradle.kts (--preview: candidates under build/)."
            task.projectRoot.set(project.rootProject.layout.projectDirectory)
            task.elementDir.set(project.projectDir.absolutePath)
            task.stigVersion.set(getStigVersion())
            // Set only when an ASIL resolves for the element; otherwise the property keeps
            // whatever the task type gives it.
            extension.resolveElementAsil()?.let { task.elementAsil.set(it) }
            task.readsElementSnapshots()
            task.elementConfigurationsJson.set(project.provider { snapshotSourceCodeAnalysisElements(project.rootProject) })
        }
        // Order matters only for `named` lookups: the derived configuration and missing-symbol
        // jobs resolve the P1, P3 and P5 tasks by name and fail if those are not yet registered,
        // while the evidence stage finds the providers and context stages through live `matching`
        // collections.
        registerDerivedConfiguration(project, extension)
        registerScopeCheck(project, extension)
        registerHarnessJobs(project)
        registerMissingSymbolJobs(project, extension)
        registerConfigurationEvidence(project, extension)
    }
}

/**
 * The source-analysis configuration P3 to P5 derive (`stigDeriveAnalysisConfiguration`: the proposal the scope update
 * and the checks read, with the effective transforms, sources and provenance units), the native symbol providers of its
 * review symbols (`stigCollectNativeSymbolProviders`) and the context of its active transforms in the original module
 * (`stigPrepareTransformReviewEvidence`).
 */
private fun registerDerivedConfiguration(project: Project, extension: StigExtension) {
    // `stages` supplies the workspace root, the Bazel target and the per-stage output files used
    // by the three stages below.
    val stages = AnalysisStages(project, extension)
    // Each `named(name, type)` lookup requires that task to be registered already with that type;
    // the handles stay lazy, so nothing is configured or run here.
    val full = project.tasks.named("stigBuildFullLlvmOwnershipInventory", StigBuildLlvmModuleTask::class.java)
    val analyzerInput = project.tasks.named("stigAnalysisP5BuildUntransformedAnalyzerInput", StigAnalysisP5BuildUntransformedAnalyzerInputTask::class.java)
    val extract = project.tasks.named("stigAnalysisP1ExtractNativeCompileCommands", StigAnalysisP1ExtractNativeCompileCommandsTask::class.java)
    // The native build's action-inputs fingerprint, shared by the derive and
    // native-symbol-provider stages so both are tied to the same native build.
    val fingerprint = project.tasks.named("stigAnalysisP1BuildNativeTarget", StigBuildNativeTargetTask::class.java).flatMap { it.nativeActionInputsFingerprintFile }
    // Empty when no stubs config resolves or it is disabled; otherwise its stub source files,
    // still relative as configured.
    val stubs = extension.resolveStubsConfig()?.takeIf { it.enabled }?.stubSourceFiles.orEmpty()
    // For an element named `foo` this yields `harness/foo_harness.cpp` under the generator's
    // output, but only when the generator task exists and the harness is enabled; otherwise
    // `takeIf` gives null and `listOfNotNull` an empty list.
    val harness = listOfNotNull(project.taskOutputFile("stigGenerateAnalysisHarness", "harness/${project.name}_harness.cpp").get().asFile.path
        .takeIf { "stigGenerateAnalysisHarness" in project.tasks.names && extension.resolveAnalyzerInputDsl().harness.enabled })
    val softwareUnderAnalysis = extension.resolveSoftwareUnderAnalysisConfig()
    // Consumes P2's LLVM compile commands, the full ownership inventory, P3's module and the
    // configured P5 analyzer input, and writes the proposal the scope update, the checks and the
    // later stages read.
    val derive = stages.stage(
        "stigDeriveAnalysisConfiguration", StigDeriveAnalysisConfigurationTask::class.java,
        "Derives the element's source-analysis configuration proposal from the full LLVM ownership inventory, P3 and the configured analyzer input.",
    ) {
        compileCommandsFile.set(project.tasks.named("stigAnalysisP2ConvertCompileCommandsToLlvm", StigAnalysisP2ConvertCompileCommandsToLlvmTask::class.java).flatMap { it.llvmCompileCommandsFile })
        fullLlvmOwnershipIndexFile.set(full.flatMap { it.compiledBitcodeIndexFile })
        fullLlvmOwnershipBitcodeDirectory.set(full.flatMap { it.bitcodeDir })
        fullLlvmOwnershipModuleLlFile.set(full.flatMap { it.moduleLlFile })
        p3ModuleLlFile.set(project.tasks.named("stigAnalysisP3BuildProvenanceBitcode", StigAnalysisP3BuildProvenanceBitcodeTask::class.java).flatMap { it.moduleLlFile })
        p5InputModuleLlFile.set(analyzerInput.flatMap { it.moduleLlFile })
        configuredAnalyzerInputIndexFile.set(analyzerInput.flatMap { it.compiledBitcodeIndexFile })
        configuredAnalyzerInputBitcodeDirectory.set(analyzerInput.flatMap { it.bitcodeDir })
        configuredAnalyzerInputModuleLlFile.set(analyzerInput.flatMap { it.moduleLlFile })
        configuredAnalyzerInputModuleBcFile.set(analyzerInput.flatMap { it.moduleBcFile })
        nativeActionFingerprintFile.set(fingerprint)
        workspaceRoot.set(stages.userRepoDir)
        // A null or blank `repoName` falls back to the root project's name;
        // `stigCheckSourceAnalysis` and the evidence stage use the same rule.
        workspaceRepoName.set(extension.elementConfig?.repoName?.takeIf(String::isNotBlank) ?: project.rootProject.name)
        projectDirectory.set(project.projectDir.absolutePath)
        // An absent Bazel target is passed as an empty string rather than leaving the property
        // unset.
        nativeTarget.set(stages.bazel.target.orEmpty())
        activitySourceRoot.set(extension.elementConfig?.implementationDir.orEmpty())
        bitcodeTransformsJson.set(jacksonObjectMapper().writeValueAsString(extension.resolveBitcodeTransformsConfig()))
        // The stubs and the harness always join the analyzer input; the replacement sources only where a rule needs them.
        baseCustomSources.set((stubs + harness).map { project.file(it).absolutePath }.distinct())
        // Paths are made absolute before `distinct()`, so with project directory `/r/e` the
        // entries `stubs/a.c` and `/r/e/stubs/a.c` collapse to one `/r/e/stubs/a.c`.
        customSources.set((stubs + extension.resolveBitcodeAdditionalSourceFiles() + harness).map { project.file(it).absolutePath }.distinct())
        // Manually listed P3 and P4 units default to empty lists when the DSL leaves them out.
        manualP3Units.set(extension.resolveProvenanceBuildConfig().includes.orEmpty())
        manualP4Units.set(softwareUnderAnalysis.includes.orEmpty())
        targetSourceTrees.set(softwareUnderAnalysis.targetSourceTrees.orEmpty())
        generatedBy.set("stigDeriveAnalysisConfiguration")
        // A fixed relative path string recorded in the proposal as its origin; Gradle does not
        // track it as a file.
        originProposal.set("build/stig/stigDeriveAnalysisConfiguration/source_code_analysis_configuration.proposed.json")
        // The LLVM tools are resolved through `StigLlvmToolchain` when the task is configured.
        nmBinary.set(StigLlvmToolchain.tool("llvm-nm"))
        optBinary.set(StigLlvmToolchain.tool("opt"))
        cxxfiltBinary.set(StigLlvmToolchain.tool("llvm-cxxfilt"))
        // `name` here is the stage's own task name, so every output lands under
        // `stigDeriveAnalysisConfiguration`'s directory.
        proposalFile.set(stages.file(name, "source_code_analysis_configuration.proposed.json"))
        configuredAnalyzerInputReportFile.set(stages.file(name, "configured_analyzer_input_inventory.md"))
        kotlinProposalFile.set(stages.file(name, "source_code_analysis_configuration.proposed.gradle.kts"))
        effectiveTransformsFile.set(stages.file(name, "effective_bitcode_transforms.json"))
        effectiveAdditionalSourcesFile.set(stages.file(name, "effective_additional_sources.json"))
        effectiveProvenanceUnitsFile.set(stages.file(name, "effective_provenance_units.json"))
    }
    // Mapping the derive task's property carries its build dependency, so both stages that take
    // `proposal` run after the derive stage.
    val proposal = derive.flatMap { it.proposalFile }
    stages.stage(
        "stigCollectNativeSymbolProviders", StigCollectNativeSymbolProvidersTask::class.java,
        "Collects the native libraries and objects of the Bazel actions that provide the derived proposal's review symbols.",
    ) {
        // The aquery output, its inputs and the compile commands all come from P1's extraction.
        aqueryDirectory.set(extract.flatMap { it.aqueryOutputDir })
        aqueryInputsFile.set(extract.flatMap { it.aqueryInputsFile })
        compileCommandsFile.set(extract.flatMap { it.compileCommandsFile })
        proposalFile.set(proposal)
        nativeActionInputsFingerprintFile.set(fingerprint)
        providersFile.set(stages.file(name, "native_symbol_providers.json"))
        // Its convention maps providersFile, an output of this task, which Gradle refuses to read before the task ran.
        libraryEvidenceDirectory.set(project.taskOutputDir(name, "libraries"))
    }
    stages.stage(
        "stigPrepareTransformReviewEvidence", StigPrepareTransformReviewEvidenceTask::class.java,
        "Resolves the derived proposal's active transforms and their matched symbols in the full LLVM ownership module.",
    ) {
        // Transforms are resolved against the full LLVM ownership module, not the transformed P5
        // module.
        originalModule.set(full.flatMap { it.moduleLlFile })
        proposalFile.set(proposal)
        contextFile.set(stages.file(name, "transform_review_context.json"))
    }
}

/**
 * The check of the element's reviewed source-analysis scope (`src/main/resources/analysis/source_analysis_scope.json`,
 * for the activity under its `implementationDir`) against P1's native compile commands and its current transforms.
 */
private fun registerScopeCheck(project: Project, extension: StigExtension) {
    val stages = AnalysisStages(project, extension)
    // Kept nullable here, unlike the derive stage's list, and unwrapped where the custom sources
    // are built.
    val stubs = extension.resolveStubsConfig()?.takeIf { it.enabled }
    project.tasks.register("stigCheckSourceAnalysisScope", StigCheckSourceAnalysisScopeTask::class.java) { task ->
        task.group = GROUP
        task.description = "Checks the element's reviewed source-analysis scope manifest against the native target's current compile actions, transforms and custom sources."
        task.compileCommandsFile.set(project.tasks.named("stigAnalysisP1ExtractNativeCompileCommands", StigAnalysisP1ExtractNativeCompileCommandsTask::class.java).flatMap { it.compileCommandsFile })
        task.nativeActionFingerprintFile.set(project.tasks.named("stigAnalysisP1BuildNativeTarget", StigBuildNativeTargetTask::class.java).flatMap { it.nativeActionInputsFingerprintFile })
        // The manifest is set only if it exists when the task is configured; otherwise the
        // property stays unset.
        project.layout.projectDirectory.file(SOURCE_ANALYSIS_SCOPE_MANIFEST).takeIf { it.asFile.isFile }?.let { task.manifestFile.set(it) }
        task.workspaceRoot.set(stages.userRepoDir)
        task.projectDirectory.set(project.projectDir.absolutePath)
        task.nativeTarget.set(stages.bazel.target.orEmpty())
        extension.elementConfig?.implementationDir?.let { task.activitySourceRoot.set(it) }
        task.bitcodeTransformsJson.set(jacksonObjectMapper().writeValueAsString(extension.resolveBitcodeTransformsConfig()))
        // The generated harness joins the analyzer input as a custom source where P5 compiles it in.
        val harness = listOfNotNull(project.taskOutputFile("stigGenerateAnalysisHarness", "harness/${project.name}_harness.cpp").get().asFile.path
            .takeIf { "stigGenerateAnalysisHarness" in project.tasks.names && extension.resolveAnalyzerInputDsl().harness.enabled })
        // The same stubs, additional sources and harness list that the derive stage's
        // `customSources` receives, absolutized and deduplicated the same way.
        task.customSources.set((stubs?.stubSourceFiles.orEmpty() + extension.resolveBitcodeAdditionalSourceFiles() + harness).map { project.file(it).absolutePath }.distinct())
        // Commands quoted back to the user, built from the element path, e.g. `./gradlew
        // :app:stigDeriveAnalysisConfiguration` for `:app`.
        task.deriveCommand.set("./gradlew ${project.path}:stigDeriveAnalysisConfiguration")
        task.updateCommand.set("./gradlew ${project.path}:stigUpdateSourceAnalysisScope --reviewedBy=<reviewer>")
    }
    // Derived from the task name rather than the derive task's property, so it carries no
    // dependency; the two tasks below add it with `dependsOn`.
    val proposal = project.taskOutputFile("stigDeriveAnalysisConfiguration", "source_code_analysis_configuration.proposed.json")
    project.tasks.register("stigUpdateSourceAnalysisScope", StigUpdateSourceAnalysisScopeTask::class.java) { task ->
        task.group = GROUP
        task.description = "Writes the element's reviewed source-analysis scope manifest from the derived proposal (--approveRealUnit PATH::REASON --reviewedBy, --removeRealUnit, --mode, --dryRun)."
        // `named` with a predicate matches lazily and yields nothing when the derive task is not
        // registered, so the dependency is skipped rather than failing.
        task.dependsOn(project.tasks.named { it == "stigDeriveAnalysisConfiguration" })
        task.proposalFile.set(proposal)
        task.manifestFile.set(project.layout.projectDirectory.file(SOURCE_ANALYSIS_SCOPE_MANIFEST))
    }
    project.tasks.register("stigCheckSourceAnalysis", StigCheckSourceAnalysisTask::class.java) { task ->
        task.group = GROUP
        task.description = "Checks the derived source-analysis proposal (provisional transforms, stale activations, external and unresolved boundary symbols) and refreshes the element's source-analysis handoff."
        task.dependsOn(project.tasks.named { it == "stigDeriveAnalysisConfiguration" })
        task.proposalFile.set(proposal)
        // Left at the task's own setting unless the element configures a fail threshold.
        extension.resolveFailAt()?.let { task.failAt.set(it) }
        // The registry is read from the project config at execution, as in the root confirm task,
        // rather than from this element's extension.
        task.transformRegistryJson.set(project.provider {
            jacksonObjectMapper().writeValueAsString(project.readStigProjectConfigContext()?.bitcodeTransformRegistry ?: BitcodeTransformRegistryConfig())
        })
        task.projectRootDirectory.set(project.rootProject.projectDir.absolutePath)
        task.elementDirectory.set(project.projectDir.absolutePath)
        task.elementProjectPath.set(project.path)
        task.workspaceRepoName.set(extension.elementConfig?.repoName?.takeIf(String::isNotBlank) ?: project.rootProject.name)
        task.executionProblemsFile.set(project.taskOutputFile(task.name, "problems.jsonl"))
        // The handoff file sits at the element-relative path defined by the init command, the same
        // one the init and update tasks write.
        task.handoffFile.set(project.layout.projectDirectory.file(InitSourceCodeAnalysisConfigurationCommand.HANDOFF_FILE))
    }
}

/**
 * The jobs on the element's committed analysis harness (`src/main/resources/harness/`): compare it with the one
 * `stigGenerateAnalysisHarness` generates, copy the generated one over it (with the changed-files manifest `stigImport`
 * reads), and check that the harness contract, P5's interface points and every analyzer run name the same entry points.
 */
private fun registerHarnessJobs(project: Project) {
    // A lazy predicate match: when the generator is not registered, `dependsOn` adds nothing and
    // the generated directory may be absent.
    val generator = project.tasks.named { it == "stigGenerateAnalysisHarness" }
    // Generated and committed harness directories are shared by the check and update tasks, which
    // compare or copy between them.
    val generated = project.taskOutputDir("stigGenerateAnalysisHarness", "harness")
    val tracked = project.layout.projectDirectory.dir("src/main/resources/harness")
    project.tasks.register("stigCheckAnalysisHarness", StigCheckAnalysisHarnessTask::class.java) { task ->
        task.group = GROUP
        task.description = "Fails when the committed analysis harness differs from the generated one."
        task.dependsOn(generator)
        task.activityName.set(project.name)
        task.generatedDirectory.set(generated)
        task.trackedDirectory.set(tracked)
        // The marker gives the check a declared output, so Gradle can treat an unchanged, passing
        // check as up to date.
        task.markerFile.set(project.taskOutputFile(task.name, "marker.properties"))
    }
    project.tasks.register("stigUpdateAnalysisHarness", StigUpdateAnalysisHarnessTask::class.java) { task ->
        task.group = GROUP
        task.description = "Copies the generated analysis harness into src/main/resources/harness and records the files it changed."
        task.dependsOn(generator)
        task.activityName.set(project.name)
        task.generatedDirectory.set(generated)
        task.trackedDirectory.set(tracked)
        // The manifest's paths are relative to the root project, whose stigImport commits them.
        task.projectDirectory.set(project.rootProject.layout.projectDirectory)
        task.changedFilesManifest.set(project.taskOutputFile(task.name, "changed_files.json"))
    }
    project.tasks.register("stigCheckAnalysisHarnessRunPlan", StigCheckAnalysisHarnessRunPlanTask::class.java) { task ->
        task.group = GROUP
        task.description = "Checks that the harness contract, P5's derived interface points and every analyzer run name the same entry points."
        task.dependsOn(generator)
        // The contract is taken from the generated harness directory, not the committed one.
        task.harnessContractFile.set(generated.map { it.file("harness_contract.json") })
        task.interfacePointsFile.set(project.tasks.named("stigAnalysisP5DeriveInterfacePoints", StigAnalysisP5DeriveInterfacePointsTask::class.java).flatMap { it.componentInterfacePointsOutFile })
        task.analyzerRunPlanFile.set(project.tasks.named("stigAnalysisP5GenerateAnalyzerRunPlan", StigAnalysisP5GenerateAnalyzerRunPlanTask::class.java).flatMap { it.runPlanFile })
        task.markerFile.set(project.taskOutputFile(task.name, "marker.properties"))
    }
}

/**
 * Relative to the element project directory: the scope check sets it only when the file exists,
 * while the update task always targets it.
 */
private const val SOURCE_ANALYSIS_SCOPE_MANIFEST = "src/main/resources/analysis/source_analysis_scope.json"

/** The jobs on the symbols P5's final analyzer input references but does not define (P5 registered before). */
private fun registerMissingSymbolJobs(project: Project, extension: StigExtension) {
    // The P5 transform task must already be registered under this name with this type, or the
    // lookup fails.
    val transformed = project.tasks.named("stigAnalysisP5ApplyBitcodeTransforms", StigAnalysisP5ProduceBitcodeTransformsTask::class.java)
    val unresolved = transformed.flatMap { it.unresolvedApplicationSymbolsFile }
    // Serialized once at registration and shared by both tasks, so both see the element's
    // transforms as they were after evaluation.
    val transformsJson = jacksonObjectMapper().writeValueAsString(extension.resolveBitcodeTransformsConfig())
    project.tasks.register("stigClassifyP5MissingSymbols", StigClassifyP5MissingSymbolsTask::class.java) { task ->
        task.group = GROUP
        task.description = "Classifies each application symbol P5's analyzer input lacks: effective-rule conflict, real-unit candidate, another element's model, or unresolved."
        task.readsElementSnapshots()
        task.p5StageStatusFile.set(transformed.flatMap { it.stageStatusFile })
        task.unresolvedApplicationSymbolsFile.set(unresolved)
        task.effectiveTransformsJson.set(transformsJson)
        // Built at execution: every other enabled element's rules tagged with its path, in
        // `allprojects` order, excluding this project by identity.
        task.otherElementTransformsJson.set(project.provider {
            jacksonObjectMapper().writeValueAsString(analyzedElements(project.rootProject).filter { it.first != project }
                .map { (element, stig) -> ElementTransformRules(element.path, stig.resolveBitcodeTransformsConfig().rules) })
        })
        task.candidatesReportFile.set(project.taskOutputFile(task.name, "p5_missing_symbol_candidates.json"))
    }
    project.tasks.register("stigAddProvisionalAnalysisStubs", StigAddProvisionalAnalysisStubsTask::class.java) { task ->
        task.group = GROUP
        task.description = "Adds a PROVISIONAL unknown-function model for each application symbol P5 reports missing to the element's generated analysis transforms."
        task.missingSymbolsFile.set(unresolved)
        task.moduleLlFile.set(transformed.flatMap { it.moduleLlFile })
        task.configuredTransformsJson.set(transformsJson)
        // The unresolved-symbols path relative to the element with forward slashes; for project
        // dir `/r/e` and a file at `/r/e/build/out/u.json` the value is `build/out/u.json`.
        task.originReportPath.set(unresolved.map { it.asFile.relativeTo(project.projectDir).invariantSeparatorsPath })
        task.owner.set(project.path)
        // The generated transforms live in the element's resources, beside the scope manifest.
        task.generatedTransformsFile.set(project.layout.projectDirectory.file("src/main/resources/analysis/generated_analysis_transforms.json"))
    }
}

/**
 * `stigCollectAnalysisConfigurationEvidence`, the P5 stage that reviews the element's derived configuration against the
 * transform registry and P5's transform evidence and indexes the configuration evidence `stigCheckAnalysis` archives.
 * The derived proposal, the native symbol providers and the transform review context come from their stages, if registered.
 */
private fun registerConfigurationEvidence(project: Project, extension: StigExtension) {
    val transformed = project.tasks.named("stigAnalysisP5ApplyBitcodeTransforms", StigAnalysisP5ProduceBitcodeTransformsTask::class.java)
    // Live collections filtered by type and name, so they work whether or not those stages were
    // registered; `firstOrNull()` below gives null when absent.
    val providers = project.tasks.withType(StigCollectNativeSymbolProvidersTask::class.java).matching { it.name == "stigCollectNativeSymbolProviders" }
    val context = project.tasks.withType(StigPrepareTransformReviewEvidenceTask::class.java).matching { it.name == "stigPrepareTransformReviewEvidence" }
    // The interface points settings supply the optional topics and annotation files below.
    val interfacePoints = extension.resolveAnalyzerInputDsl().interfacePoints
    // Output directory of a stage given only by name, with no task dependency attached.
    fun dir(stage: String) = project.taskOutputDir(stage)
    AnalysisStages(project, extension).stage(
        "stigCollectAnalysisConfigurationEvidence", StigCollectAnalysisConfigurationEvidenceTask::class.java,
        "P5: reviews the derived configuration's transforms against the registry and P5's transform evidence, and indexes the configuration evidence.",
    ) {
        // The stages whose outputs it reads beside P5's; the others run before P5.
        val read = setOf("stigDeriveAnalysisConfiguration", "stigBuildFullLlvmOwnershipInventory", "stigGenerateAnalysisHarness")
        // The named stages are filtered against the registered task names at resolution, so absent
        // ones are dropped; the providers and context collections add their tasks only if present.
        dependsOn(project.provider { read.filter { it in project.tasks.names } }, providers, context)
        // A path string like the scope tasks', so the dependency on the derive stage comes from
        // `dependsOn` above.
        proposalFile.set(project.taskOutputFile("stigDeriveAnalysisConfiguration", "source_code_analysis_configuration.proposed.json"))
        extension.resolveFailAt()?.let { failAt.set(it) }
        transformRegistryJson.set(jacksonObjectMapper().writeValueAsString(extension.resolveBitcodeTransformRegistryConfig()))
        activityUseSelectors.set(extension.resolveBitcodeTransformsConfig().rules.map(::analysisTransformIdentity))
        projectRootDirectory.set(project.rootProject.projectDir.absolutePath)
        elementDirectory.set(project.projectDir.absolutePath)
        elementProjectPath.set(project.path)
        workspaceRepoName.set(extension.elementConfig?.repoName?.takeIf(String::isNotBlank) ?: project.rootProject.name)
        stigVersion.set(getStigVersion())
        activityName.set(project.name)
        repositoryRoots.set(extension.resolveAnalyzerRepoMap(project.rootProject.name, project.rootDir))
        // Whole stage output directories passed as paths; only the stages in `read` and P5 itself
        // are tied by dependency, the P1 to P4 ones are expected to have run before P5.
        configurationEvidenceDirectory.set(dir("stigDeriveAnalysisConfiguration"))
        p1CompileCommandsDirectory.set(dir("stigAnalysisP1ExtractNativeCompileCommands"))
        fullLlvmOwnershipDirectory.set(dir("stigBuildFullLlvmOwnershipInventory"))
        p3CompileCommandsDirectory.set(dir("stigAnalysisP3SelectProvenanceCompileCommands"))
        p3BitcodeDirectory.set(dir("stigAnalysisP3BuildProvenanceBitcode"))
        p4CompilationUnitsDirectory.set(dir("stigAnalysisP4SelectSoftwareUnderAnalysis"))
        p5CompileCommandsDirectory.set(dir("stigAnalysisP5SelectAnalyzerInputCompileCommands"))
        untransformedP5BitcodeDirectory.set(dir("stigAnalysisP5BuildUntransformedAnalyzerInput"))
        p5BitcodeDirectory.set(dir("stigAnalysisP5ApplyBitcodeTransforms"))
        interfacePointsDirectory.set(dir("stigAnalysisP5DeriveInterfacePoints"))
        harnessDirectory.set(dir("stigGenerateAnalysisHarness"))
        nativeBuildEvidenceDirectory.set(dir("stigAnalysisP1BuildNativeTarget"))
        rootBuildFile.set(project.rootProject.buildFile)
        activityBuildFile.set(project.buildFile)
        // Set only when the DSL names a topics or annotation file, resolved against the element
        // directory.
        interfacePoints.topicsFile?.let { topicsFile.set(project.file(it.file)) }
        interfacePoints.interfacePointsAnnotationFile?.let { interfacePointsAnnotationFile.set(project.file(it.file)) }
        p5StageStatusFile.set(transformed.flatMap { it.stageStatusFile })
        // P5 leaves these out when it stops early or records no problem.
        fun ifWritten(file: (StigAnalysisP5ProduceBitcodeTransformsTask) -> RegularFileProperty) =
            project.layout.file(transformed.flatMap(file).map { it.asFile }.filter(File::isFile))
        // `filter(File::isFile)` drops the value when P5 left that file out, so the property is
        // absent rather than naming a missing file.
        p5ProblemsFile.set(ifWritten { it.problemsFile })
        bitcodeRewriteReportFile.set(ifWritten { it.bitcodeRewriteReportFile })
        bitcodeTransformValidationFile.set(ifWritten { it.bitcodeTransformValidationFile })
        // A null task or file makes `layout.file` give an absent property, which is what happens
        // when the context stage is not registered.
        transformReviewContextFile.set(project.layout.file(project.provider { context.firstOrNull()?.contextFile?.get()?.asFile }))
        nativeSymbolProvidersFile.set(project.layout.file(project.provider { providers.firstOrNull()?.providersFile?.get()?.asFile }))
        // A directory, hence `fileProvider` instead of `layout.file`; absent in the same way when
        // the providers stage is missing.
        nativeLibraryEvidenceDirectory.fileProvider(project.provider { providers.firstOrNull()?.libraryEvidenceDirectory?.get()?.asFile })
        diagnosticStatusFile.set(project.taskOutputFile(name, "diagnostic_status.json"))
        evidenceIndexFile.set(project.taskOutputFile(name, "evidence_index.json"))
        evidenceSupportDirectory.set(project.taskOutputDir(name, "evidence"))
        // This is the `transform_review.json` the root aggregate task collects from each element.
        reviewReportFile.set(project.taskOutputFile(name, "transform_review.json"))
    }
}

/** Every project of the build whose element has a source analysis enabled, with its extension. */
private fun analyzedElements(root: Project): List<Pair<Project, StigExtension>> =
    root.allprojects.mapNotNull { element ->
        element.extensions.findByType(StigExtension::class.java)?.takeIf { it.sourceAnalysisEnabled() }?.let { element to it }
    }

/**
 * Shared setup of the root init task and the per-element update task, so both write from the same
 * snapshot of every element's configuration.
 */
private fun StigInitSourceAnalysisTask.configureSourceAnalysisEdit(project: Project) {
    group = GROUP
    projectRoot.set(project.rootProject.layout.projectDirectory)
    readsElementSnapshots()
    elementConfigurationsJson.set(project.provider { snapshotSourceCodeAnalysisElements(project.rootProject) })
}

/**
 * Applied to every task that snapshots all elements' configuration: the confirm, configure, init,
 * update and missing-symbol classification tasks.
 */
private fun Task.readsElementSnapshots() {
    // The snapshot reads every element project's extension when the task runs.
    notCompatibleWithConfigurationCache("Reads the source-analysis configuration of every element project.")
    // What the snapshot reads is not a declared input, so the task is forced to rerun each time
    // instead of being skipped on stale state.
    outputs.upToDateWhen { false }
}
