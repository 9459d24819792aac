/*
 * Builds engine filter settings from a nested builder DSL. Include and exclude patterns live in
 * one shared GroupCompilationUnitsDsl, so the property setters and the compilationUnits block edit
 * the same lists. Stub settings go to a StubsDsl and are converted only after the stubs block has
 * been called at least once.
 */
package ai.melrora.stig.gradle.settings

import ai.melrora.stig.engine.config.CompilationUnitFilterConfig
import ai.melrora.stig.engine.config.StubsConfig
import ai.melrora.stig.engine.types.CompilationUnitMode
import ai.melrora.stig.gradle.dsl.StubsDsl

class AnalysisFilterDsl {

    private val cuDsl: GroupCompilationUnitsDsl = GroupCompilationUnitsDsl()
    private var cuConfigured: Boolean = false
    var includeCompilationUnits: List<String>
        get() = cuDsl.includes
        set(value) { cuDsl.includes = value }
    var excludeCompilationUnits: List<String>
        get() = cuDsl.excludes
        set(value) { cuDsl.excludes = value }
    fun compilationUnits(configure: GroupCompilationUnitsDsl.() -> Unit) {
        cuConfigured = true
        cuDsl.configure()
    }

    private val stubsDsl: StubsDsl = StubsDsl()
    private var stubsConfigured: Boolean = false
    fun stubs(configure: StubsDsl.() -> Unit) {
        stubsConfigured = true
        stubsDsl.configure()
    }

    internal fun getCompilationUnitMode(): CompilationUnitMode? {
        return cuDsl.mode
    }

    /**
     * Each pattern goes through trimToNull and those that map to null are dropped. If neither list
     * has entries left, this returns null instead of an empty filter.
     */
    internal fun toConfigOrNull(): CompilationUnitFilterConfig? {
        val normalizedIncludes: List<String> = cuDsl.includes.mapNotNull { trimToNull(it) }
        val normalizedExcludes: List<String> = cuDsl.excludes.mapNotNull { trimToNull(it) }
        val isEmpty: Boolean = normalizedIncludes.isEmpty() && normalizedExcludes.isEmpty()
        if (isEmpty) {
            return null
        }
        return CompilationUnitFilterConfig(normalizedIncludes, normalizedExcludes)
    }

    internal fun toStubsConfigOrNull(): StubsConfig? {
        // Without a stubs block, this returns null even though stubsDsl exists.
        if (!stubsConfigured) {
            return null
        }
        return stubsDsl.toConfigOrNull()
    }
}
