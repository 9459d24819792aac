package ai.melrora.stig.engine.metrics.nexy

/** A gauge of one NEXY value as the reports draw it: its [label], the [fraction] it shows, its [zone] and [caption]. */
data class NexyGauge(val label: String, val fraction: Double, val zone: NexyZone, val caption: String)

/** What the reports draw for NEXY values. */
object NexyRenderPlans {
    /** The gauge of [fraction] (0.0..1.0) under [label]. */
    fun nexyGauge(label: String, fraction: Double, caption: String): NexyGauge =
        NexyGauge(label, fraction, NexyZone.classify(fraction), caption)
}
