/*
 * Wires the STIG Gradle plugin into a project: apply creates the extensions first, then applies
 * convention plugins, sets problem-output defaults and registers the task groups together with the
 * import, analysis, check and docs tasks. The root project and the subprojects take different
 * paths. Only the root gets stigProject, the wrapper pinning, stigUpdate, stigInstallSkill, the
 * import lifecycle tasks and an aggregate stigCheck. Subprojects get the Kotlin JVM toolchain, the
 * stig-core dependency and a StigCheckTask-typed stigCheck. Most task inputs are conventions or
 * providers read lazily from the extension, so values the build script sets later still reach the
 * tasks.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.elements.resolvePlacementName
import ai.melrora.stig.gradle.analyzer.StigCodeAnalyzerInstaller
import ai.melrora.stig.gradle.config.handOnStigElementConfig
import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.resolveStigRepoLocationContext
import ai.melrora.stig.gradle.config.setPlacementProperty
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.dsl.StigProjectExtension
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.tasks.StigInstallDepsTask
import ai.melrora.stig.gradle.tasks.StigSelfTestTask
import ai.melrora.stig.gradle.tasks.StigSetupAnalyzerTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigImportPreflightTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigImportTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigInstallSkillTask
import ai.melrora.stig.gradle.tasks.lifecycle.StigUpdateTask

import ai.melrora.stig.gradle.BuildType
import ai.melrora.stig.gradle.InterfaceFormat
import ai.melrora.stig.gradle.StigAnalyzeComplexityAndFlowTask
import ai.melrora.stig.gradle.StigCheckTask
import ai.melrora.stig.gradle.StigGenerateDocsTask
import ai.melrora.stig.gradle.StigImportComponentTask
import ai.melrora.stig.gradle.StigImportComponentsTask
import ai.melrora.stig.gradle.ViewpointsPlacement

import org.gradle.api.Action
import org.gradle.api.JavaVersion
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.wrapper.Wrapper
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import java.util.concurrent.Callable

/**
 * Gives every StigProblemProducerTask, including ones registered later (configureEach also covers
 * future tasks), two defaults: it counts toward the default problem aggregate, and it writes to
 * build/stig/<task name>/problems.jsonl. For example, a producer named stigCheck writes
 * build/stig/stigCheck/problems.jsonl. Both are only conventions, so a task's own setting
 * overrides them.
 */
private fun Project.configureCanonicalProblemOutputs() {
    tasks.withType(StigProblemProducerTask::class.java).configureEach { producer ->
        producer.includedInDefaultProblemAggregate.convention(true)
        producer.problemsFile.convention(layout.buildDirectory.file("stig/${producer.name}/problems.jsonl"))
        // Added through doFirst, so it runs before the task's own actions on every execution. An object, not a
        // lambda: Gradle fingerprints a task's actions by their classes, and refuses lambdas on cacheable tasks.
        producer.doFirst("initializeCanonicalProblemsFile", object : Action<Task> {
            // The cast cannot fail, because this action is attached only to tasks selected by the
            // StigProblemProducerTask type.
            override fun execute(task: Task) = (task as StigProblemProducerTask).initializeProblemOutput()
        })
    }
}

/**
 * The stigProject extension is created only on the root project and only if no extension of that
 * name exists yet; every project gets its own stig extension. The placement is first seeded from
 * the build file through resolvePlacementName, and apply's afterEvaluate may overwrite it later.
 */
private fun Project.configurePluginExtensions(): StigExtension {
    if (this == rootProject && extensions.findByName("stigProject") == null) {
        extensions.create("stigProject", StigProjectExtension::class.java, projectDir, name)
    }
    val stig = extensions.create("stig", StigExtension::class.java, this)
    setPlacementProperty(stig.placement, resolvePlacementName(buildFile))
    return stig
}

/**
 * The root project gets only Dokka. Every other project gets Kotlin JVM, java-library, Dokka and
 * Kover, a Java 11 toolchain, warnings treated as errors, and an implementation dependency on
 * stig-core at stigVersion.
 */
private fun Project.configureConventionStack() {
    if (this == rootProject) {
        pluginManager.apply("org.jetbrains.dokka")
    } else {
        pluginManager.apply("org.jetbrains.kotlin.jvm")
        pluginManager.apply("java-library")
        pluginManager.apply("org.jetbrains.dokka")
        pluginManager.apply("org.jetbrains.kotlinx.kover")
        extensions.configure(KotlinJvmProjectExtension::class.java) { kotlin ->
            kotlin.jvmToolchain { it.languageVersion.set(JavaLanguageVersion.of(JavaVersion.VERSION_11.majorVersion.toInt())) }
            kotlin.compilerOptions { allWarningsAsErrors.set(true) }
        }
        // The test looks at the name of the build file's directory, not the project's name: only a
        // build file sitting in a directory called stig gets its build directory set explicitly to
        // projectDir/build.
        if (buildFile.parentFile.name == "stig") layout.buildDirectory.set(projectDir.resolve("build"))
        dependencies.add("implementation", "ai.melrora:stig-core:$stigVersion")
    }
}

/**
 * Registers the setup and maintenance tasks. stigInstallDeps, stigSetupAnalyzer and stigSelfTest
 * exist in every project, while the wrapper settings, stigUpdate, stigInstallSkill,
 * stigImportPreflight and stigImport are root-only. Every task is registered lazily, so its
 * configuration block runs only when the task is realized.
 */
fun registerGroupLifecycle(project: Project) {
    with(project) {
        tasks.register("stigInstallDeps", StigInstallDepsTask::class.java) { it.apply {
            group = "stig"
            description =
                "Install the OS toolchain (LLVM/Z3/clang/cmake) via scripts/setup.sh (sudo). Run once per machine before building."
            nativeSourceArtifact.set(nativeAnalyzerSourceArtifact())
        }}
        // Captured outside the task blocks because inside them, stigVersion names the task's own
        // property (as in stigVersion.set below). That property would shadow the project-level
        // value.
        val resolvedVersion = stigVersion
        if (this == rootProject) {
            // Every Wrapper task in the root is pinned to the runtime Gradle version and the
            // binary distribution. Its checksum comes from the pinning transformer, which looks up
            // project properties by name (null when unset) and is run on LICENSE_VALIDATION_ONLY.
            // If no checksum comes back, requireNotNull makes configuring the wrapper fail.
            tasks.withType(Wrapper::class.java).configureEach { it.apply {
                gradleVersion = StigGradlePinning.RUNTIME_GRADLE_VERSION
                distributionType = Wrapper.DistributionType.BIN
                distributionSha256Sum =
                    requireNotNull(StigGradlePinningTransformer(includeDefaultGradleDistributionUrl = {
                        project.findProperty(
                            it
                        )?.toString()
                    }).transform(StigGradlePinning.LICENSE_VALIDATION_ONLY).distributionSha256Sum)
            }}
            tasks.register("stigUpdate", StigUpdateTask::class.java) { it.apply {
                group = "stig"
                description =
                    "Update STIG with major/minor/patch/devel/none via ./gradlew stigUpdate; align Gradle, repair dependency locks and strictly verify checksums and IDEA sources."
                consumerDirectory.set(layout.projectDirectory)
                runningVersion.set(resolvedVersion)
                stigSource.set(stigSource().propertyValue)
                offline.set(project.gradle.startParameter.isOffline)
                // In LOCAL source mode, stigUpdate also depends on a task of the included build
                // named stig; dependencyWorker selects which task. singleOrNull yields null when
                // there is no such build or more than one. Because the dependency is a provider,
                // requireNotNull fails with its message only when the task graph is built, not
                // when stigUpdate is merely configured.
                if (stigSource() == StigSource.LOCAL) {
                    val sourceBuild = gradle.includedBuilds.singleOrNull { it.name == "stig" }
                    dependsOn(project.providers.provider {
                        listOf(
                            requireNotNull(sourceBuild) {
                                "Local dependency maintenance requires the included STIG source build."
                            }.task(if (dependencyWorker) ":resolveVerificationDependencies" else ":stig-gradle-plugin:releaseNodeWorkspaceAfterPluginLoad")
                        )
                    })
                }
            }}
            tasks.register("stigInstallSkill", StigInstallSkillTask::class.java) { it.apply {
                group = "stig"
                description =
                    "Install or update the bundled STIG Codex plugin for this user. Explicit only; normal builds never run it."
                stigVersion.set(resolvedVersion)
                // Both values are only conventions: codex is looked up by bare name unless set,
                // and the marketplace directory defaults to stig under user.home, so a home
                // directory H gives H/stig.
                codexExecutable.convention("codex")
                marketplaceDirectoryPath.convention(project.providers.systemProperty("user.home").map { "$it/stig" })
            }}
            // The configured source repositories: the root project's and the declared repos' roots, read once the
            // build scripts have declared them.
            val sourceRepositories = provider {
                resolveStigRepoLocationContext(readStigProjectConfigContext()).repoRootDirs.map { it.path }
            }
            tasks.register("stigImportPreflight", StigImportPreflightTask::class.java) { it.apply {
                group = "stig"
                description = "Requires clean configured source repositories before stigImport generates files."
                sourceRepoDirectories.set(sourceRepositories)
            }}
            tasks.register("stigImport", StigImportTask::class.java) { it.apply {
                group = "stig"
                description = "Commits and pushes the generated files that the change manifests list."
                projectDirectory.set(project.layout.projectDirectory)
                // stigImport drops the root project directory from the shared list, so only the
                // other repositories are handled here. The removal compares exact strings against
                // the canonical path, so only an entry equal to that path is removed; for example,
                // [R, R/ext] with canonical root R leaves [R/ext].
                sourceRepoDirectories.set(sourceRepositories.map { dirs -> dirs - project.projectDir.canonicalPath })
                // The elements' stigUpdateAnalysisHarness write the change manifests (their only output); stigImport runs them.
                changedFilesManifests.from(Callable { allprojects.mapNotNull { p -> p.tasks.findByName("stigUpdateAnalysisHarness") } })
                markerFile.set(project.layout.buildDirectory.file("stig/stigImport/marker.properties"))
            }}
        }
        // There are two ways to obtain the analyzer binary. With an included analyzer build, the
        // task depends on that build's stigBuildLocalAnalyzer task, points at the local binary and
        // passes on expectedPhasarVersion. Otherwise it takes the native source artifact and
        // derives the binary location from it through analyzerBinaryTransformer.
        val setupAnalyzer = tasks.register("stigSetupAnalyzer", StigSetupAnalyzerTask::class.java) { it.apply {
            group = "stig"
            description =
                "Build / refresh the stig-code-analyzer binary on this host (build-analyzer.sh; idempotent; assumes deps installed)."
            stigVersion.set(resolvedVersion)
            val analyzerBuild = includedStigAnalyzerBuild()
            if (analyzerBuild != null) {
                dependsOn(
                    analyzerBuild.build.task(
                        ":stig-code-analyzer:stigBuildLocalAnalyzer"
                    )
                )
                analyzerBinary.set(StigCodeAnalyzerInstaller.localAnalyzerBinary().toFile())
                expectedAnalyzerPhasarVersion.set(analyzerBuild.expectedPhasarVersion)
            } else {
                val sources = nativeAnalyzerSourceArtifact()
                nativeSourceArtifact.from(sources)
                // layout.file wraps the mapped provider, so the binary path is computed only when
                // the artifact provider is resolved.
                analyzerBinary.set(project.layout.file(sources.map { it.analyzerBinaryTransformer() }))
            }
        }}
        publishPreparedAnalyzer(setupAnalyzer)
        tasks.register("stigSelfTest", StigSelfTestTask::class.java) { it.apply {
            group = "stig"
            description = "Smoke-test this STIG module via Gradle: Kotlin bridge + cxxLibrary + STIG analysis."
            // The module's analysis run, where its source analysis registers the stage.
            dependsOn(tasks.matching { it.name == "stigAnalysisP6RunAnalyzer" })
            // The log path names the same stage as the dependsOn above, so the two must change
            // together. In a module without that stage, matching finds nothing and no dependency
            // is added.
            analyzerRunLog.set(taskOutputFile("stigAnalysisP6RunAnalyzer", "analyzer/stig_analyzer_run_log.json"))
        }}
    }
}

/**
 * Gradle plugin entry point.
 */
class StigPlugin : Plugin<Project> {
  /**
   * Order matters here. The extensions come first because every later step reads the returned
   * extension. The problem-output defaults use configureEach, so producers registered by the later
   * register calls still receive them.
   */
  override fun apply(project: Project) {
    val extension = project.configurePluginExtensions()
    project.configureConventionStack()
    configureModelCompilation(project)
    project.configureCanonicalProblemOutputs()
    validateStigVersionCompatibility(project)
    registerGroupLifecycle(project)
    registerGroupHelp(project, extension)
    registerGroupAnalysis(project, extension)
    registerGroupAnalysisConfiguration(project, extension)
    registerCheckAnalysis(project, extension)
    registerAnalysisFlowGaps(project, extension)
    registerGroupCheck(project, extension)
    registerGroupDocs(project, extension)
    if (project == project.rootProject) configureRootDokkaPublication(project)
    registerStigExtendedCheckModel(project)
    if (project == project.rootProject) registerRootModelTasks(project)
    // The first tasks' options keep their own enums: the extension's values map onto them by name.
    val repositoryRoot = extension.projectRoot
    // These are mapped providers: the enum lookup happens only when a task reads the value, and
    // valueOf throws if the extension's constant name has no match in the task's enum; a buildType
    // named X becomes BuildType.X.
    val buildType = extension.buildType.map { BuildType.valueOf(it.name) }
    val placement = extension.placement.map { ViewpointsPlacement.valueOf(it.name) }
    // Once the build script has declared the element, its configuration (cascaded from its group and the
    // `stigProject` defaults) is handed on to the build, and its placement becomes this project's.
    project.afterEvaluate {
      // Nothing changes when the script declares no element or no project config context is found.
      // Otherwise, the placement name from the handed-on configuration overwrites the one seeded
      // from the build file's location.
      val element = extension.elementConfig ?: return@afterEvaluate
      val context = project.readStigProjectConfigContext() ?: return@afterEvaluate
      setPlacementProperty(extension.placement, project.handOnStigElementConfig(element, context).placement.name)
    }

    // Root-only project-creation scaffolding
    if (project == project.rootProject) {
      project.tasks.register("stigImportComponents", StigImportComponentsTask::class.java) { t ->
        t.group = "stig"
        t.description = "Imports multiple components from a manifest (creates modules as needed)."
        // All inputs are set as conventions, so values set on the task itself win; the interface
        // format defaults to YAML, and annotation files are added from the extension.
        t.repositoryRoot.convention(repositoryRoot)
        t.buildType.convention(buildType)
        t.interfaceFormat.convention(InterfaceFormat.YAML)
        t.interfaceLocation.convention(extension.interfaceLocation)
        t.annotationFiles.from(extension.annotationFiles)
        t.placement.convention(placement)
      }
    }

    // Component import task exists in any project applying the plugin (existing module)
    project.tasks.register("stigImportComponent", StigImportComponentTask::class.java) { t ->
      t.group = "stig"
      t.description = "Imports a single component into the current module."
      t.repositoryRoot.convention(repositoryRoot)
      t.buildType.convention(buildType)
      t.interfaceFormat.convention(InterfaceFormat.YAML)
      t.interfaceLocation.convention(extension.interfaceLocation)
      t.annotationFiles.from(extension.annotationFiles)
      t.placement.convention(placement)
    }

    // Analysis tasks exist for all modules.
    project.tasks.register("stigAnalyzeComplexityAndFlow", StigAnalyzeComplexityAndFlowTask::class.java) { t ->
      t.group = "stig"
      t.description = "Generates complexity + flow analysis stubs for a component."
      t.repositoryRoot.convention(repositoryRoot)
      t.placement.convention(placement)
    }

    // Check task always exists (even in single-project builds)
    if (project == project.rootProject) {
      // The root stigCheck has no action of its own. It only depends on the stigCheck tasks of
      // subprojects that apply the plugin. The collection is read when the task graph is built, so
      // tasks registered after this point, and not yet realized, are still picked up.
      val aggregateCheck = project.tasks.register("stigCheck") { t ->
        t.group = "stig"
        t.description = "Runs STIG checks for all subprojects with STIG applied."
      }

      // When subprojects apply STIG, wire their per-project stigCheck into root stigCheck.
      project.subprojects.forEach { sub ->
        aggregateCheck.configure { t -> t.dependsOn(sub.tasks.matching { it.name == "stigCheck" }) }
      }
    } else {
      project.tasks.register("stigCheck", StigCheckTask::class.java) { t ->
        t.group = "stig"
        t.description = "Runs STIG checks (stub implementation)."
        t.repositoryRoot.convention(repositoryRoot)
      }
    }

    // Placeholder docs generator task
    project.tasks.register("stigGenerateDocs", StigGenerateDocsTask::class.java) { t ->
      t.group = "stig"
      t.description = "Generates documentation from STIG viewpoints (stub implementation)."
      t.repositoryRoot.convention(repositoryRoot)
      // The output defaults to stig/docs under this project's build directory, which for a build
      // file in a stig directory is the one pinned in configureConventionStack.
      t.outputDir.convention(project.layout.buildDirectory.dir("stig/docs"))
    }

    // With the Kotlin JVM plugin applied, also compile sources under `stig/src/main/kotlin`.
    project.plugins.withId("org.jetbrains.kotlin.jvm") {
      project.extensions.configure(KotlinJvmProjectExtension::class.java) { ext ->
        ext.sourceSets.getByName("main").kotlin.srcDir("stig/src/main/kotlin")
      }
    }
  }
}
