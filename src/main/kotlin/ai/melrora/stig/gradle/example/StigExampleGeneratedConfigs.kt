/*
 * Bundles two lists of config files with per-key summaries of type T.
 */
package ai.melrora.stig.gradle.example

import java.io.File

data class StigExampleGeneratedConfigs<T>(
    val allConfigs: List<File>,
    val lowerConfigs: List<File>,
    val configSummaries: Map<String, T>
)
