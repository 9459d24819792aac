package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.config.dokkaAggregateImagesPrefix
import ai.melrora.stig.gradle.config.stigDocsDir
import ai.melrora.stig.gradle.config.stigDokkaModuleName
import ai.melrora.stig.gradle.config.stigDokkaSourceInputs
import ai.melrora.stig.gradle.config.taskOutputDir
import ai.melrora.stig.gradle.config.taskOutputFile
import ai.melrora.stig.gradle.dsl.StigExtension
import ai.melrora.stig.gradle.support.StigProblemProducerTask
import ai.melrora.stig.gradle.tasks.docs.StigGenerateDiagramAppendixTask
import org.gradle.api.Project

// Moved out of DocsTasks.kt, whose registerGroupDocs calls it.

/** The task's problems join the default problem aggregate only for an element with a source-code analysis on. */
private fun StigProblemProducerTask.includeInDefaultReportWhenCodeAnalysisEnabled(project: Project, extension: StigExtension) {
    includedInDefaultProblemAggregate.set(project.provider { extension.sourceAnalysisEnabled() })
}

internal fun registerStigGenerateDiagramAppendix(
    project: Project,
    extension: StigExtension,
) {
    if (project == project.rootProject) return
    // A stage where the element registers it, named so that no other task of the element is created.
    fun ifRegistered(stage: String) = project.provider { listOf(stage).filter { it in project.tasks.names } }
    project.tasks.register("stigGenerateDiagramAppendix", StigGenerateDiagramAppendixTask::class.java) { t ->
        t.includeInDefaultReportWhenCodeAnalysisEnabled(project, extension)
        t.group = "stig - docs"
        t.projectPath.set(project.path)
        t.description =
            "Issue 13: emits diagrams.md indexing every file in the new 5-axis diagrams tree."
        // The analysis stages it reads run first where the element registers them; without them it indexes nothing.
        // Its optional inputs are set only where those stages wrote them (Gradle rejects a set input that is missing).
        t.dependsOn(ifRegistered("stigAnalysisP7GenerateDiagrams"))
        // After the Markdown, which clears the docs' Markdown, and before Dokka stages and renders the docs.
        t.mustRunAfter(project.tasks.named("stigGenerateMarkdown"))
        t.diagramsRoot.convention(
            project.taskOutputDir("stigAnalysisP7GenerateDiagrams").filter { it.asFile.exists() },
        )
        t.docsOutputDir.convention(project.stigDocsDir())
        t.dokkaSourceRoots.from(project.stigDokkaSourceInputs())
        t.functionMetricsFile.set(
            project.taskOutputFile("stigAnalysisP7CollectMetrics", "function_metrics.json").filter { it.asFile.exists() },
        )
        t.irDiagnosticsFile.set(
            project.taskOutputFile("stigAnalysisP5ApplyBitcodeTransforms", "ir_function_metrics.json").filter { it.asFile.exists() },
        )
        t.complexitySummaryFile.convention(
            project.layout.buildDirectory.file("stig/complexity_summary.json"),
        )
        t.problemsFile.convention(
            project.taskOutputFile("stigGenerateDiagramAppendix", "problems.jsonl"),
        )
        // Without a resolved value, the task keeps its own default.
        extension.resolveFailAt()?.let { t.failAt.set(it) }
        t.dependsOn(ifRegistered("stigAnalysisP7CollectMetrics"))
        t.dependsOn(ifRegistered("stigAnalysisP5ApplyBitcodeTransforms"))
        t.appliedTransformationsFile.set(
            project.taskOutputFile(
                "stigAnalysisP7GenerateAppliedTransformations",
                "applied_transformations.json",
            ).filter { it.asFile.exists() },
        )
        t.provisionalAnalysisFile.set(
            project.taskOutputFile("stigAnalysisP6RunAnalyzer", "analyzer/provisional_analysis.json").filter { it.asFile.exists() },
        )
        t.dependsOn(ifRegistered("stigAnalysisP7GenerateAppliedTransformations"))
        t.dependsOn(ifRegistered("stigAnalysisP6RunAnalyzer"))
        t.analyzerOutputDir.convention(
            project.taskOutputDir("stigAnalysisP6RunAnalyzer", "analyzer").filter { it.asFile.exists() },
        )
        // Repository metadata for the source-view links in the diagram index.
        val configuredRepos = project.provider {
            extension.repoLocations.dokkaRepoInfos
        }
        // These five lists are parallel, and index i describes the same repository in each.
        t.repoGitRoots.set(configuredRepos.map { repos -> repos.map { it.root.absolutePath } })
        t.repoRemoteUrls.set(configuredRepos.map { repos -> repos.map { it.remoteUrl } })
        t.repoRemotePaths.set(configuredRepos.map { repos -> repos.map { it.remotePath } })
        t.repoCommits.set(configuredRepos.map { repos -> repos.map { it.commit } })
        t.repoCodeBrowsers.set(configuredRepos.map { repos -> repos.map { it.codeBrowser.name } })
        // For example, ":app" gives "Diagrams — app".
        t.title.convention(
            "Diagrams — ${project.path.trimStart(':').ifEmpty { project.name }}",
        )
        val diagramOutputs = extension.resolveDiagramOutputFormats()
        t.diagramOutputsSigma.set(diagramOutputs.sigma)
        t.sourceBrowserMode.set(diagramOutputs.sourceBrowser)
        diagramOutputs.maxArtifactSizeMiB?.let { t.maxArtifactSizeMiB.set(it) }
        // Image paths get the aggregate prefix only when a root aggregate build is requested.
        if (isRootDokkaAggregateRequested(project.gradle.startParameter.taskNames)) {
            t.imagesPrefix.set(dokkaAggregateImagesPrefix(project.stigDokkaModuleName()))
        }
    }
}
