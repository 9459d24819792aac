package ai.melrora.stig.gradle.support

/** One allowed external symbol, with its optional mangled name. */
public data class AllowedExternalSymbol(
    val symbol: String,
    val mangled: String? = null,
    val category: SymbolCategory,
)
