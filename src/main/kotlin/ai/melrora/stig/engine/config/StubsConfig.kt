package ai.melrora.stig.engine.config

/** Stub enrichment of the analyzer input: whether it is on, the `-iquote` paths and the stub source files. */
data class StubsConfig(
    val enabled: Boolean = true,
    val iQuotePaths: List<String> = emptyList(),
    val stubSourceFiles: List<String> = emptyList(),
)
