package ai.melrora.stig.gradle.tasks.analysis

import java.io.File

/** The input files of a `--from` evidence path: the ZIP itself, or every file of an extracted evidence directory. */
internal object EvidencePathTreeFactory {
    fun nonNestedInputFiles(path: String): List<File> {
        val root = File(path)
        return when {
            root.isFile -> listOf(root)
            root.isDirectory -> root.walkTopDown().filter(File::isFile).sortedBy(File::getPath).toList()
            else -> emptyList()
        }
    }
}
