/*
 * Adds model inputs to the list shared with ModelDsl, one ModelInputDsl per call, in declaration
 * order. The method name fixes the entry's ModelFormat.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.model.ModelFormat

import java.io.File

public class ModelImportsDsl internal constructor(
    private val root: File,
    private val entries: MutableList<ModelInputDsl>,
) {
    public fun syml(configure: ModelInputDsl.() -> Unit) {
        entries += ModelInputDsl(root, ModelFormat.SYML).apply(configure)
    }

    public fun cHeader(configure: ModelInputDsl.() -> Unit) {
        entries += ModelInputDsl(root, ModelFormat.C_HEADER).apply(configure)
    }

    public fun highwayJson(configure: ModelInputDsl.() -> Unit) {
        entries += ModelInputDsl(root, ModelFormat.HIGHWAY_JSON).apply(configure)
    }

    /**
     * The block defaults to empty, so a bare code() still adds a CODE input that keeps whatever
     * defaults ModelInputDsl has.
     */
    public fun code(configure: ModelInputDsl.() -> Unit = {}) {
        entries += ModelInputDsl(root, ModelFormat.CODE).apply(configure)
    }
}
