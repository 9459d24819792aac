/*
 * Configures Dokka's HTML plugin for the root documentation by pointing it at a template
 * directory, adding custom assets and stylesheets, and setting a fixed footer. Every file is
 * passed as a provider, so nothing is resolved until Dokka reads the parameters. Sources include
 * the assets directory, the review-assets task, the excluded-module set and the build directory.
 * The assets directory must hold the fixed file names picked by the small transformer objects,
 * such as stig-toc.css or sigma-viewer.html.
 */
package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.gradle.tasks.docs.StigPrepareReviewAssetsTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.file.FileTree
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.dokka.gradle.engine.plugins.DokkaHtmlPluginParameters

/**
 * Applies the root HTML customizations: templates, custom assets, stylesheets and footer.
 */
internal class RootDokkaHtmlAction(
    private val templatesDir: Provider<Directory>,
    private val reviewAssets: TaskProvider<StigPrepareReviewAssetsTask>,
    private val assetsDir: Provider<Directory>,
    private val excludedModules: Provider<Set<String>>,
    private val project: Project,
    /**
     * Maps module paths to their generated asset file trees.
     */
    private val generatedAssetsByModule: Map<String, FileTree>,
) : Action<DokkaHtmlPluginParameters> {
    /**
     * templatesDir and the footer are replaced with set, while assets and stylesheets are appended
     * with from, so entries added elsewhere are kept.
     */
    override fun execute(html: DokkaHtmlPluginParameters) {
        // Passing the provider rather than its value lets a later change to the template directory
        // still take effect.
        html.templatesDir.set(templatesDir)
        // flatMap on the task provider keeps the task lazy: it is not created or configured until
        // the asset collection is resolved.
        html.customAssets.from(reviewAssets.flatMap(ReviewAssetsTransformer))
        html.customAssets.from(assetsDir.map(AssetsDirectoryTransformer2))
        // The generated-asset map is fixed when this action is built, but the excluded set is read
        // only when the collection resolves.
        html.customAssets.from(
            excludedModules.map(
                GeneratedAssetsTransformer(generatedAssetsByModule),
            ),
        )
        html.customAssets.from(assetsDir.map(AssetsFilesTransformer4))
        html.customAssets.from(assetsDir.map(AssetsFilesTransformer5))
        html.customAssets.from(assetsDir.map(AssetsFilesTransformer6))
        html.customAssets.from(assetsDir.map(AssetsFilesTransformer7))
        html.customAssets.from(assetsDir.map(AssetsFilesTransformer8))
        html.customAssets.from(assetsDir.map(AssetsFilesTransformer9))
        html.customAssets.from(assetsDir.map(AssetsFilesTransformer10))
        // These build-directory paths are resolved lazily, so with the default layout this becomes
        // build/stig/statistics.json, and a moved buildDirectory is followed.
        html.customAssets.from(project.layout.buildDirectory.file("stig/statistics.json"))
        html.customAssets.from(project.layout.buildDirectory.file("stig/model-check/project--model-check-table.json"))
        html.customAssets.from(project.layout.buildDirectory.file("stig/model-check/project--model-check-results.json"))
        // The viewer pages come from the assets directory by fixed name, such as sigma-viewer.html
        // here.
        html.customAssets.from(assetsDir.map(SigmaViewerFileTransformer))
        html.customAssets.from(assetsDir.map(CytoscapeViewerFileTransformer))
        html.customAssets.from(assetsDir.map(SvgViewerFileTransformer))
        html.customAssets.from(assetsDir.map(ModelCheckFindingsFileTransformer))
        // Stylesheets go into customStyleSheets, which Dokka links into the generated pages,
        // unlike the plain custom assets above.
        html.customStyleSheets.from(assetsDir.map(HidePlatformTagsFileTransformer))
        html.customStyleSheets.from(assetsDir.map(StigTocFileTransformer))
        html.customStyleSheets.from(assetsDir.map(StigBundleFileTransformer))
        html.customStyleSheets.from(assetsDir.map(StigViewersFileTransformer))
        html.customStyleSheets.from(assetsDir.map(StigIssuesFileTransformer))
        // The footer is a hard-coded literal, not taken from any project property.
        html.footerMessage.set("Copyright (C) 2026 Example Org & Sample Group · Author: Alex Example")
    }
}
