package ai.melrora.stig.gradle.config

import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.engine.scm.GitRepoInfo
import java.io.File
import org.gradle.api.Project

/**
 * Where the project's repositories lie: their root directories (the root project first), the same roots as one
 * `;`-separated string for the publication tasks, the git information of each distinct repository for source
 * links, and one build-provenance row per declared repo.
 */
data class StigRepoLocationContext(
    val repoRootDirs: List<File>,
    val resolvedPublishSourceRepos: String,
    val dokkaRepoInfos: List<GitRepoInfo>,
    val buildProvenanceRepos: List<StigRepoBuildProvenance>,
)

/**
 * The build provenance of one repo: its name and root, the checked-out branch, how its commit was chosen
 * ([commitMode]: HEAD, PARENT or EXPLICIT), the remote, the commit and the code browser its links use, and the
 * review link shown beside it.
 */
data class StigRepoBuildProvenance(
    val name: String,
    val root: File,
    val branch: String,
    val commitMode: String,
    val remoteUrl: String,
    val remotePath: String,
    val commit: String,
    val codeBrowser: CodeBrowser,
    val editRef: String = "",
    val reviewUrl: String = "",
    val reviewLabel: String = "",
)

/** [Project.resolveStigRepoLocationContext], called with the project as argument. */
internal fun resolveStigRepoLocationContext(project: Project, configContext: StigProjectConfigContext?): StigRepoLocationContext =
    project.resolveStigRepoLocationContext(configContext)
