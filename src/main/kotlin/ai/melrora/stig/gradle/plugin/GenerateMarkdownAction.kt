package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.commands.common.DocsFormat
import ai.melrora.stig.gradle.config.readStigProjectConfigContext
import ai.melrora.stig.gradle.config.stigDocsDir
import ai.melrora.stig.gradle.config.stigDokkaModuleName
import ai.melrora.stig.gradle.config.stigDokkaSourceInputs
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.tasks.docs.StigGenerateMarkdownTask
import org.gradle.api.Project

/**
 * Configures a module's `stigGenerateMarkdown`: the model it documents (the compiled classes of this module and
 * the modules it uses), its `generateHtml { }` settings, the DOKKA pages in the module's docs folder, the
 * results of its `stigCheckModel` and the other problem files, and the build provenance page that Dokka includes.
 */
internal fun StigGenerateMarkdownTask.stigGenerateMarkdownAction(extension: StigExtension, project: Project) {
    group = "stig - docs"
    description = "Writes the module's Markdown pages from its compiled model, with its model-check results and issues."
    val generateHtml = project.readStigProjectConfigContext()?.generateHtml
    projectRoot.set(extension.projectRoot)
    elementDir.set(project.layout.projectDirectory)
    docsProjectDir.set(project.layout.projectDirectory)
    format.convention(generateHtml?.markdownFormat ?: DocsFormat.DOKKA)
    outputDir.convention(project.stigDocsDir())
    enableModelListings.convention(generateHtml?.enableModelListings ?: false)
    modelLibrary.set(project.provider { extension.isModelLibrary() })
    viewSourceLinks.set(generateHtml?.sourceLinks?.view ?: true)
    editSourceLinks.set(generateHtml?.sourceLinks?.edit ?: false)
    ideaSourceLinks.set(generateHtml?.sourceLinks?.idea ?: true)
    // The model, as the module's Dokka pages read it.
    val modelContext = project.stigModelContextInputs()
    modelClasspath.from(modelContext.classpath)
    modelOutputClasspath.from(modelContext.outputs)
    modelModuleDirectories.set(modelContext.directories)
    logicalOwnerProjects.set(modelContext.logicalOwners)
    explicitContextModules.set(modelContext.explicitModules)
    dokkaSourceRoots.from(project.stigDokkaSourceInputs())
    dokkaBuildProvenanceModuleName.set(project.stigDokkaModuleName())
    // Unless the root aggregate builds this module's pages in this run, its HTML is the standalone preview
    // (registerStigGenerateHtml): the module page at the output root, the viewpoint packages under the module's folder.
    val preview = !isRootDokkaAggregateRequested(project.gradle.startParameter.taskNames)
    dokkaModulePreviewMode.set(preview)
    viewpointPathPrefix.set(if (preview) project.stigDokkaModuleName() else "")
    // The model-check results of this module, and the problems of its other producers.
    val checkModel = project.tasks.named("stigCheckModel", StigProblemProducerTask::class.java)
    modelCheckProblemsFile.set(checkModel.flatMap { it.problemsFile })
    modelCheckRuleInventoryFile.set(project.taskOutputFile("stigCheckModel", "model_check_rules.json"))
    problemsFiles.from(project.defaultProblemFiles())
    // It reads what the producers that run in the same build write; the diagram appendix, whose Markdown it would clear, runs after it.
    mustRunAfter(project.tasks.withType(StigProblemProducerTask::class.java).matching { it.name != "stigGenerateDiagramAppendix" })
    // The build provenance page that stigPrepareDokkaIncludes stages for Dokka.
    includeBuildProvenanceInDokka.set(true)
    dokkaBuildProvenanceFile.set(project.layout.buildDirectory.file("stig/dokka/provenance/module__build_provenance.md"))
    dokkaBuildProvenanceProjectVersion.set(project.provider { project.version.toString() })
    dokkaBuildProvenanceProjectRootPath.set(project.rootDir.absolutePath)
    val repos = extension.repoLocations.buildProvenanceRepos
    dokkaBuildProvenanceRepoNames.set(repos.map { it.name })
    dokkaBuildProvenanceRepoRoots.set(repos.map { it.root.absolutePath })
    dokkaBuildProvenanceRepoBranches.set(repos.map { it.branch })
    dokkaBuildProvenanceRepoCommitModes.set(repos.map { it.commitMode })
    dokkaBuildProvenanceRepoRemoteUrls.set(repos.map { it.remoteUrl })
    dokkaBuildProvenanceRepoRemotePaths.set(repos.map { it.remotePath })
    dokkaBuildProvenanceRepoCommits.set(repos.map { it.commit })
    dokkaBuildProvenanceRepoCodeBrowsers.set(repos.map { it.codeBrowser.name })
    dokkaBuildProvenanceRepoEditRefs.set(repos.map { it.editRef })
}
