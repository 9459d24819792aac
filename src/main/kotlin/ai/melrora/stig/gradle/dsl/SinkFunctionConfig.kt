package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.metamodels.highway.ASIL

/**
 * Configuration for a single sink function.
 *
 * @property token The token of the sink function.
 * @property paramIndex Index of the parameter that identifies a sink use.
 * @property asil Explicit highway ASIL label, or `null` when none is set.
 */
data class SinkFunctionConfig(
    val token: String,
    val paramIndex: Int,
    val asil: ASIL? = null,
)
