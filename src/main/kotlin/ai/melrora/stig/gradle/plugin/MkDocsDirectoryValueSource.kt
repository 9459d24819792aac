package ai.melrora.stig.gradle.plugin

import ai.melrora.stig.engine.model.mkDocsDirectory
import java.io.File
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters

/** The docs folder an MkDocs configuration names (`docs_dir`, else `docs` beside it), read as a build input. */
abstract class MkDocsDirectoryValueSource : ValueSource<File, MkDocsDirectoryValueSource.Parameters> {
    interface Parameters : ValueSourceParameters {
        val configFile: RegularFileProperty
    }

    override fun obtain(): File = mkDocsDirectory(parameters.configFile.get().asFile)
}
