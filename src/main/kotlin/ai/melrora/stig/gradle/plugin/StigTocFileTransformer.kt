package ai.melrora.stig.gradle.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/**
 * Maps an assets directory to the bundled `stig-toc.css` stylesheet.
 */
internal object StigTocFileTransformer : Transformer<RegularFile, Directory> {
    /**
     * Path resolved against whatever directory the provider yields, checked for nothing.
     */
    override fun transform(dir: Directory): RegularFile = dir.file("stig-toc.css")
}
