/*
 * Carries eight boolean flags covering example toggles, entry-point needs and effective view, sink
 * and taint settings, without logic.
 */
package ai.melrora.stig.gradle.example

data class StigPhasarExampleMode(
    val exampleEnabled: Boolean,
    val exampleView1Enabled: Boolean,
    val exampleComponentEnabled: Boolean,
    val needsSelectorEntryPoints: Boolean,
    val needsExampleEntryPoints: Boolean,
    val effectiveControlFlowAllSinksEnabled: Boolean,
    val effectiveView1Enabled: Boolean,
    val effectiveTaintEnabled: Boolean,
)
