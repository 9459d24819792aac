/*
 * Collects analyzer input settings for a Gradle build: each nested section has one eagerly created
 * DSL object, and its block function applies the caller's lambda to that same object, so repeated
 * blocks add to earlier settings. Bitcode transforms have two ways to add and one to replace: the
 * bitcodeTransforms block and `+=` append, while a plain assignment replaces what was configured.
 * The two scalar options stay null until assigned.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.metamodels.analysis.PathFeasibility

class AnalyzerInputDsl {
    internal val stubsDsl = AnalyzerInputStubsDsl()
    fun stubs(configure: AnalyzerInputStubsDsl.() -> Unit) = configure(stubsDsl)

    // Assigning the result of `+` appends the new action; any other assignment replaces the configured transforms.
    var bitcodeTransforms: BitcodeTransformActivationsDsl.() -> Unit
        get() = BitcodeTransformsAccessor()
        set(value) = when (value) {
            is BitcodeTransformsAssignment -> bitcodeTransformsDsl.append(value.action)
            else -> bitcodeTransformsDsl.replaceWith { value.applyTo(this) }
        }

    // Marks `next` as an addition so that `bitcodeTransforms += { ... }` appends instead of replacing.
    operator fun (BitcodeTransformActivationsDsl.() -> Unit).plus(
        next: BitcodeTransformActivationsDsl.() -> Unit
    ): BitcodeTransformActivationsDsl.() -> Unit = BitcodeTransformsAssignment(next)

    internal val bitcodeTransformsDsl = BitcodeTransformActivationsDsl()
    fun bitcodeTransforms(configure: BitcodeTransformActivationsDsl.() -> Unit) = bitcodeTransformsDsl.append(configure)

    internal val harnessDsl = AnalyzerInputHarnessDsl()
    fun harness(configure: AnalyzerInputHarnessDsl.() -> Unit) = configure(harnessDsl)

    internal val interfacePointsDsl = AnalyzerInputInterfacePointsDsl()
    fun interfacePoints(configure: AnalyzerInputInterfacePointsDsl.() -> Unit) = configure(interfacePointsDsl)

    var pathFeasibility: PathFeasibility? = null

    var enableDetailedDiagramsForAllSinks: Boolean? = null

    internal val symbolVerificationDsl = AnalyzerInputSymbolVerificationDsl()
    fun symbolVerification(configure: AnalyzerInputSymbolVerificationDsl.() -> Unit) = configure(symbolVerificationDsl)
}
