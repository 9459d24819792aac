/*
 * Builds the project root page's quick links as StigQuickLink items and renders them through
 * stigRenderQuickLinks as one open block.
 */
package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.gradle.config.StigRepoBuildProvenance

/**
 * The quick links of the project's root page: an example activity module ([activityDirName]), the source
 * repository of [provenanceRepo] (when its remote has a web address) and, with [hasComplexitySection], the
 * project complexity overview.
 */
internal fun stigRenderProjectQuickLinks(
    activityDirName: String,
    activitySimpleName: String,
    provenanceRepo: StigRepoBuildProvenance,
    stigEngineVersion: String,
    hasComplexitySection: Boolean,
): String {
    // A blank remote gives no repository link; otherwise CodeBrowserUrl.Context derives the web
    // base address from root, remote, commit, remote path and code browser.
    val repository = provenanceRepo.remoteUrl.takeIf(String::isNotBlank)?.let { remote ->
        CodeBrowserUrl.Context(provenanceRepo.root.toPath(), remote, provenanceRepo.commit, provenanceRepo.remotePath, provenanceRepo.codeBrowser).baseUrl
    }
    // listOfNotNull drops the null repository or complexity entries, so the activity link always
    // comes first, followed by any repository and complexity links in that order.
    val items = listOfNotNull(
        StigQuickLink(
            id = "project-quick-link-activity",
            href = "$activityDirName/index.html",
            title = activitySimpleName,
            detail = "An example activity of this project",
            context = activityDirName,
        ),
        repository?.let {
            // The context is at most the commit's first eight characters; an empty commit leaves
            // it blank, which the renderer omits.
            StigQuickLink(
                id = "project-quick-link-repository",
                href = it,
                title = provenanceRepo.name,
                detail = "The source repository, documented with STIG $stigEngineVersion",
                context = provenanceRepo.commit.take(8),
            )
        },
        StigQuickLink(
            id = "project-quick-link-complexity",
            href = "#project-complexity-overview",
            title = "Project complexity",
            detail = "The complexity overview of the project's components and activities",
            context = "",
        ).takeIf { hasComplexitySection },
    )
    // Icons resolve to images/stig-icons.svg.
    return stigRenderQuickLinks(title = "Project", dataTocId = "project-quick-links", imagesPrefix = "images", items = items, closeDetails = false)
}
