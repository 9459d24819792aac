package ai.melrora.stig.gradle.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/**
 * Maps an assets directory to the bundled Cytoscape viewer HTML.
 */
internal object CytoscapeViewerFileTransformer : Transformer<RegularFile, Directory> {
    /**
     * Only builds the path inside the directory; existence is never checked here.
     */
    override fun transform(dir: Directory): RegularFile = dir.file("cytoscape-viewer.html")
}
