package ai.melrora.stig.gradle.support

/** Report of the allowed external symbols and how they were verified. */
public data class AllowedExternalSymbolsReport(
    val mode: SymbolVerificationMode,
    val count: Int,
    val symbols: List<AllowedExternalSymbol>,
)
