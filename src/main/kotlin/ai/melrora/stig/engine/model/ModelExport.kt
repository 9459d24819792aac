package ai.melrora.stig.engine.model

import ai.melrora.stig.metamodels.highway.Viewpoint
import java.io.File
import java.io.Serializable

/**
 * One export: [what] of the selected [modules], narrowed to [elements] and [viewpoints] when given, written in
 * [format] to [destination].
 */
data class ModelExport(
    val what: ModelExportSubject,
    val format: ModelFormat,
    val modules: Set<String>,
    val elements: Set<String>,
    val viewpoints: Set<Viewpoint>,
    val destination: File,
) : Serializable {
    /** The file the export is written to. */
    val output: File get() = destination
}
