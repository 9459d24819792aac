package ai.melrora.stig.gradle.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/**
 * Maps an assets directory to the bundled `stig-issues.css` stylesheet.
 */
internal object StigIssuesFileTransformer : Transformer<RegularFile, Directory> {
    /**
     * Only builds the path; the stylesheet is not checked to exist.
     */
    override fun transform(dir: Directory): RegularFile = dir.file("stig-issues.css")
}
