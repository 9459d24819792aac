/*
 * Two ways to assign bitcode transforms: replace the existing set, or append to it.
 */
package ai.melrora.stig.gradle.dsl

enum class BitcodeTransformsAssignmentMode { REPLACE, APPEND }
