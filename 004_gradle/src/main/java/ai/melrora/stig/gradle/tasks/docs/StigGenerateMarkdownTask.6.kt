package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.gradle.config.StigRepoBuildProvenance
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.metamodels.highway.Viewpoint
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {

    private fun writeDokkaBuildProvenanceIfEnabled() {
        if (!includeBuildProvenanceInDokka.get()) return
        val out = dokkaBuildProvenanceFile.orNull?.asFile
        if (out == null) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "build provenance skipped; output file not configured",
            )
            return
        }
        // Root precedence: a non-blank path string wins, then the configured directory, then the
        // docs project directory.
        val repositoryRoot = dokkaBuildProvenanceRepositoryRootPath.orNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?: dokkaBuildProvenanceRepositoryRoot.orNull?.asFile
            ?: docsProjectDir.get().asFile
        val moduleName = dokkaBuildProvenanceModuleName.orNull?.trim().orEmpty().ifBlank { "unnamed" }
        val projectVersion = dokkaBuildProvenanceProjectVersion.orNull?.trim().orEmpty().ifBlank { "unknown" }
        val stigVersion = dokkaBuildProvenanceStigVersion.get().trim()
        // Blank and "0.0.0" are both rejected, so the page never records either value as the STIG
        // version; the task fails instead of writing.
        if (stigVersion.isEmpty() || stigVersion == "0.0.0") {
            throw IllegalStateException("Dokka build provenance requires the canonical STIG version.")
        }
        val repoNames = dokkaBuildProvenanceRepoNames.getOrElse(emptyList())
        val repoRoots = dokkaBuildProvenanceRepoRoots.getOrElse(emptyList())
        val repoBranches = dokkaBuildProvenanceRepoBranches.getOrElse(emptyList())
        val repoCommitModes = dokkaBuildProvenanceRepoCommitModes.getOrElse(emptyList())
        val repoRemoteUrls = dokkaBuildProvenanceRepoRemoteUrls.getOrElse(emptyList())
        val repoRemotePaths = dokkaBuildProvenanceRepoRemotePaths.getOrElse(emptyList())
        val repoCommits = dokkaBuildProvenanceRepoCommits.getOrElse(emptyList())
        val repoCodeBrowsers = dokkaBuildProvenanceRepoCodeBrowsers.getOrElse(emptyList())
        val repoEditRefs = dokkaBuildProvenanceRepoEditRefs.getOrElse(emptyList())
        val reviewUrl = dokkaBuildProvenanceReviewUrl.getOrElse("")
        val reviewLabel = dokkaBuildProvenanceReviewLabel.getOrElse("")
        val projectRoot = dokkaBuildProvenanceProjectRootPath.orNull
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?: repositoryRoot

        // The repo lists are parallel and indexed by repoNames; a shorter list yields "" for
        // missing entries rather than throwing.
        fun listValue(values: List<String>, index: Int): String = values.getOrNull(index)?.trim().orEmpty()

        // repoNames alone decides how many repos appear; extra entries in the other lists are
        // ignored.
        val repos = if (repoNames.isNotEmpty()) {
            repoNames.indices.map { index ->
                val root = File(listValue(repoRoots, index).ifBlank { repositoryRoot.absolutePath })
                // Review links only apply to the repository that holds the project itself.
                val isProjectRoot = runCatching {
                    // canonicalFile can throw IOException; any failure counts as "not the project
                    // root", so that repo gets no review link.
                    root.canonicalFile == projectRoot.canonicalFile
                }.getOrDefault(false)
                // Defaults: a blank name becomes 1-based "repo-N" (index 0 gives "repo-1"),
                // commitMode becomes "HEAD", and an unknown or blank code browser name falls back
                // to AUTO because valueOf throws.
                StigRepoBuildProvenance(
                    name = listValue(repoNames, index).ifBlank { "repo-${index + 1}" },
                    root = root,
                    branch = listValue(repoBranches, index),
                    commitMode = listValue(repoCommitModes, index).ifBlank { "HEAD" },
                    remoteUrl = listValue(repoRemoteUrls, index),
                    remotePath = listValue(repoRemotePaths, index),
                    commit = listValue(repoCommits, index),
                    codeBrowser = runCatching { CodeBrowser.valueOf(listValue(repoCodeBrowsers, index)) }
                        .getOrDefault(CodeBrowser.AUTO),
                    editRef = listValue(repoEditRefs, index),
                    reviewUrl = if (isProjectRoot) reviewUrl else "",
                    reviewLabel = if (isProjectRoot) reviewLabel else "",
                )
            }
        } else {
            // Single-repo fallback used only when no repo names are configured; a blank commit is
            // written as "UNKNOWN".
            val commit = dokkaBuildProvenanceCommit.orNull?.trim().orEmpty().ifBlank { "UNKNOWN" }
            val remoteUrl = dokkaBuildProvenanceRemoteUrl.orNull?.trim().orEmpty()
            listOf(
                StigRepoBuildProvenance(
                    name = repositoryRoot.name.ifBlank { moduleName },
                    root = repositoryRoot,
                    branch = "",
                    commitMode = "HEAD",
                    remoteUrl = remoteUrl,
                    remotePath = dokkaBuildProvenanceRemotePath.orNull.orEmpty(),
                    commit = commit,
                    codeBrowser = dokkaBuildProvenanceCodeBrowser.orNull
                        ?.let { runCatching { CodeBrowser.valueOf(it) }.getOrDefault(CodeBrowser.AUTO) }
                        ?: CodeBrowser.AUTO,
                    reviewUrl = reviewUrl,
                    reviewLabel = reviewLabel,
                )
            )
        }
        val rows = stigBuildProvenanceTabulatorRows(repos, sourceActionSettings()) { root, args ->
            runGit(root, args)
        }
        // writeText does not create directories, so the parent must exist first.
        out.parentFile.mkdirs()
        val markdown = buildString {
            appendLine("# Module $moduleName")
            appendLine()
            appendLine("## Build Provenance")
            appendLine()
            appendLine("- Project version: `$projectVersion`")
            appendLine("- STIG version: `$stigVersion`")
            appendLine()
            appendLine("### Source Repositories")
            appendLine()
            append(
                stigRenderTabulatorTable(
                    id = "build-provenance",
                    caption = "Build provenance source repositories",
                    rows = rows,
                )
            )
        }
        // The whole file is replaced on every run.
        out.writeText(markdown, Charsets.UTF_8)
        stigReporter.lifecycle(
            StigLogEvent.PROGRESS,
            "wrote dokka build provenance module={} repos={} file={}",
            moduleName,
            repos.size,
            out.absolutePath,
        )
    }

    private companion object {
        /**
         * A name that Viewpoint.fromName does not resolve ranks as MODEL_VIEWPOINT_ORDER.size.
         */
        fun modelViewpointRank(viewpoint: String): Int = Viewpoint.fromName(viewpoint)?.order ?: MODEL_VIEWPOINT_ORDER.size
    }
}
