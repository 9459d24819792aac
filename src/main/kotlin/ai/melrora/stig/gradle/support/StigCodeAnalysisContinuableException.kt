/*
 * Declares an unchecked exception that carries only a message string.
 */
package ai.melrora.stig.gradle.support

class StigCodeAnalysisContinuableException(message: String) : RuntimeException(message)
