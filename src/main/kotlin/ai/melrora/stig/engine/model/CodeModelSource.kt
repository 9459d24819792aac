package ai.melrora.stig.engine.model

import java.io.File
import java.io.Serializable

/**
 * The code model of one module: the interface inventory its source analysis wrote, and the element id the module
 * is known by (its alias) when it declares one.
 */
data class CodeModelSource(val module: String, val inventory: File, val moduleAlias: String?) : Serializable
