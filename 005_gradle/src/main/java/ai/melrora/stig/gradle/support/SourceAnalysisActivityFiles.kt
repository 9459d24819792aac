package ai.melrora.stig.gradle.support

/** Relative paths of the source and header files for one source-analysis activity. */
data class SourceAnalysisActivityFiles(
    val sourceRelativePath: String,
    val headerRelativePath: String,
)
