/*
 * Result a diagnostic status can record: PASS or FAIL.
 */
package ai.melrora.stig.gradle.tasks.analysis

enum class StigAnalysisDiagnosticOutcome { PASS, FAIL }
