package ai.melrora.stig.gradle.tasks.analysis

/** The symbols one compiled unit's bitcode defines and those it references without defining them (llvm-nm). */
internal data class SourceCodeAnalysisUnitSymbols(
    val defined: Set<String>,
    val undefined: Set<String>,
)
