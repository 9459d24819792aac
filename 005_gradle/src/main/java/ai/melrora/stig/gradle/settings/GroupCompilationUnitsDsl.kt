/*
 * Holds compilation unit include patterns and a mode locally. Exclude patterns are stored in the
 * nested PreFilterDsl, so excludes set here or inside the preFilter block share one list.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.types.CompilationUnitMode
import ai.melrora.stig.gradle.dsl.PreFilterDsl

class GroupCompilationUnitsDsl {

    val preFilterDsl: PreFilterDsl = PreFilterDsl()
    var mode: CompilationUnitMode? = null

    /** Include patterns. */
    var includes: List<String> = emptyList()

    fun preFilter(configure: PreFilterDsl.() -> Unit) { preFilterDsl.configure() }

    /** Exclude patterns, delegated to the pre-filter. */
    var excludes: List<String>
        get() = preFilterDsl.excludes
        set(value) { preFilterDsl.excludes = value }

    /**
     * Appends rather than replaces, so repeated calls accumulate patterns.
     */
    fun include(vararg patterns: String) { includes = includes + patterns.toList() }

    fun exclude(vararg patterns: String) { preFilterDsl.exclude(*patterns) }
}
