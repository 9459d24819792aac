/*
 * Groups a project's model import and export declarations and resolves relative paths against the
 * project root.
 */
package ai.melrora.stig.gradle.dsl

import java.io.File

public class ModelDsl internal constructor(private val projectRoot: File) {
    internal val inputEntries = mutableListOf<ModelInputDsl>()
    internal val outputEntries = mutableListOf<ModelExportDsl>()
    internal val markdownOutputEntries = mutableListOf<MarkdownExportDsl>()

    /**
     * Each call builds a new helper that writes into the shared list, so repeated blocks append
     * entries rather than replace earlier ones.
     */
    public fun imports(configure: ModelImportsDsl.() -> Unit) {
        ModelImportsDsl(projectRoot, inputEntries).configure()
    }

    public fun exports(configure: ModelExportsDsl.() -> Unit) {
        ModelExportsDsl(projectRoot, outputEntries, markdownOutputEntries).configure()
    }
}
