package ai.melrora.stig.gradle.tasks.analysis

/** Final outcome of a STIG analysis run. */
enum class StigAnalysisStageOutcome { PASSED, FAILED }
