/*
 * Adds export entries to lists owned by ModelDsl. Each call configures its new entry at once and
 * appends it, so entries keep the order in which they were declared.
 */
package ai.melrora.stig.gradle.dsl

import java.io.File

public class ModelExportsDsl internal constructor(
    private val root: File,
    private val entries: MutableList<ModelExportDsl>,
    private val markdownEntries: MutableList<MarkdownExportDsl>,
) {
    public fun highwayJson(configure: ModelExportDsl.() -> Unit) {
        entries += ModelExportDsl(root).apply(configure)
    }

    public fun mkdocs(configure: MarkdownExportDsl.() -> Unit) {
        markdownEntries += MarkdownExportDsl(root).apply(configure)
    }
}
