package ai.melrora.stig.engine.types

/**
 * How the interface points (sources and sinks) of an analysis are found: LLVM_HARNESS_DISCOVERY reads them from the
 * harness symbols in the LLVM module, DSL_DECLARATION takes the ones the build declares. The older run-plan
 * generation knows AUTO (topics and fields) and INLINE (topics only).
 */
enum class InterfacePointMode {
    LLVM_HARNESS_DISCOVERY,
    DSL_DECLARATION,
    AUTO,
    INLINE
}
