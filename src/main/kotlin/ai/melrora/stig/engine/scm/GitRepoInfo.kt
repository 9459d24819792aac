package ai.melrora.stig.engine.scm

import java.io.File

/**
 * Where the sources under [root] are published: the web URL of the remote, the path of the root inside the remote
 * repository, the commit links point at, the code browser, and the branch edit links use.
 */
data class GitRepoInfo(
    val root: File,
    val remoteUrl: String,
    val remotePath: String,
    val commit: String,
    val codeBrowser: CodeBrowser,
    val editRef: String?,
)
