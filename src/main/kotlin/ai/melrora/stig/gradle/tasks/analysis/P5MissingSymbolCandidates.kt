package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule

/** The bitcode transform rules of one other element, by its project path. */
data class ElementTransformRules(val projectPath: String, val rules: List<BitcodeTransformRule>)
