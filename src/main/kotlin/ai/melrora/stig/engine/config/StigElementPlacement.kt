package ai.melrora.stig.engine.config

/**
 * Where an element's viewpoints live: in the module directory itself, or in its `stig/` subdirectory. The names
 * are those of the engine's `ViewpointsPlacement`, which the element configuration is resolved to.
 */
enum class StigElementPlacement {
    DIRECT,
    STIG_SUBDIR,
}
