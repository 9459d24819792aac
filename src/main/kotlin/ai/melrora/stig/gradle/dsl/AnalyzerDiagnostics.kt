package ai.melrora.stig.gradle.dsl

/**
 * A diagnostic profile of the native analyzer (`--diagnostic=<cliName>`): at each diagnostic interval it reports its
 * progress (facts, worklist) or its memory (peak RSS) in the progress grammar P6 reads.
 */
enum class AnalyzerDiagnostic(val cliName: String) {
    PROGRESS("progress"),
    MEMORY("memory"),
}

/** The profiles every analyzer run reports unless configured otherwise. */
val DEFAULT_ANALYZER_DIAGNOSTICS: List<AnalyzerDiagnostic> = AnalyzerDiagnostic.entries

/** Requires known, distinct [profiles] and a non-negative interval (0 reports none). */
fun validateAnalyzerDiagnostics(profiles: List<String>, intervalSeconds: Int) {
    val known = AnalyzerDiagnostic.entries.map { it.cliName }
    val unknown = profiles.filter { it !in known }
    require(unknown.isEmpty()) { "Unknown analyzer diagnostic profile(s) $unknown; known: $known" }
    require(profiles.size == profiles.toSet().size) { "Analyzer diagnostic profiles repeat: $profiles" }
    require(intervalSeconds >= 0) { "The analyzer diagnostic interval must not be negative, got $intervalSeconds" }
}
