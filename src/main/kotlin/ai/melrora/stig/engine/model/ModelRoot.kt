package ai.melrora.stig.engine.model

import java.io.File
import java.io.Serializable

/**
 * A folder of import sources and the project-relative module root ([into]) its elements are written to.
 */
data class ModelRoot(val source: File, val into: String) : Serializable
