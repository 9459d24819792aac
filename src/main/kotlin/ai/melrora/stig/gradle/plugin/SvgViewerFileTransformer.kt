package ai.melrora.stig.gradle.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/**
 * Maps an assets directory to the bundled SVG viewer HTML.
 */
internal object SvgViewerFileTransformer : Transformer<RegularFile, Directory> {
    /**
     * Path is derived from the directory; the file isn't checked.
     */
    override fun transform(dir: Directory): RegularFile = dir.file("svg-viewer.html")
}
