package ai.melrora.stig.gradle.support

/** LLVM symbol kind. */
public enum class LlvmSymbolKind {
    /** Function symbol. */
    FUNCTION,

    /** Global symbol. */
    GLOBAL,
}
