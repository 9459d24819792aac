package ai.melrora.stig.engine.config

import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.engine.scm.CommitRef
import ai.melrora.stig.engine.scm.GitOwnership
import ai.melrora.stig.engine.types.InterfacePointMode

/**
 * A named repo (source profile): where its implementation sources lie (relative to the settings directory), how
 * they are built, where its interface points come from, and the remote, commit and code browser its source links
 * use.
 */
data class StigSourceProfileConfig(
    val name: String,
    val implementationRoot: String? = null,
    val build: StigBuildConfig? = null,
    val importFrom: StigImportSource? = null,
    val importFromLocation: String? = null,
    val interfacePointMode: InterfacePointMode? = null,
    val interfacePointLocation: String? = null,
    val remoteUrl: String? = null,
    val remotePath: String? = null,
    val commit: String? = null,
    val commitRef: CommitRef? = null,
    val codeBrowser: CodeBrowser = CodeBrowser.AUTO,
    val editRef: String? = null,
    val gitOwnership: GitOwnership = GitOwnership.CHECKOUT,
)
