package ai.melrora.stig.gradle.tasks.analysis

/** One reviewed sink of one analysis kind: its exact LLVM endpoints, sources, physical records and nine cells. */
data class StigReviewSink(
    val key: String,
    val asil: String,
    val analysisKind: String,
    val llvmSymbols: List<String>,
    val selectedSources: List<String>,
    val physicalRecords: List<StigReviewPhysicalSink>,
    val cells: List<StigReviewCell>,
    val evidencePaths: List<String>,
    val notes: List<String>,
)
