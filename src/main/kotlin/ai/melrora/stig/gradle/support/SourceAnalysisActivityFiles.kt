package ai.melrora.stig.gradle.support

/** Relative paths of the source and header files for one source-analysis activity. */
data class SourceAnalysisActivityFiles(
    val sourceRelativePath: String,
    val headerRelativePath: String,
)

/** The activity files of module [moduleName] by convention: `<implementationDir>/<moduleName>_activity.{cpp,h}`. */
fun sourceCodeAnalysisActivityFiles(moduleName: String, implementationDir: String): SourceAnalysisActivityFiles {
    val dir = implementationDir.trim().trim('/').let { if (it.isEmpty()) "" else "$it/" }
    return SourceAnalysisActivityFiles("$dir${moduleName}_activity.cpp", "$dir${moduleName}_activity.h")
}
