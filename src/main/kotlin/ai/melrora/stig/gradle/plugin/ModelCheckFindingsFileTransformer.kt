package ai.melrora.stig.gradle.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/**
 * Maps an assets directory to the bundled model-check findings HTML.
 */
internal object ModelCheckFindingsFileTransformer : Transformer<RegularFile, Directory> {
    /**
     * Only builds the path; whether the file exists is not checked.
     */
    override fun transform(dir: Directory): RegularFile = dir.file("model-check-findings.html")
}
