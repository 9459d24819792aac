/*
 * Lists analyzer start points; TRANSFORMED is the only constant.
 */
package ai.melrora.stig.gradle.tasks.analysis

public enum class StigAnalyzerStartWith { TRANSFORMED }
