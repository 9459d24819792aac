package ai.melrora.stig.gradle.tasks.analysis

/** The outcome of a source-code-analysis review; NO_ACTIVITIES only for a project review without activities. */
enum class StigSourceCodeAnalysisReviewStatus { PASS, ACTION_REQUIRED, NO_ACTIVITIES }
