package ai.melrora.stig.engine.model

import java.io.File
import java.io.Serializable

/**
 * One module of the model: its Gradle path, the element directory, its Kotlin source folders, the package of its
 * shared declarations, and whether it is a model library.
 */
data class ModelModule(
    val path: String,
    val projectDir: File,
    val sourceDirs: List<File>,
    val packageName: String,
    val modelLibrary: Boolean,
) : Serializable
