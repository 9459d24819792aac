package ai.melrora.stig.engine.types

/**
 * Which compilation units an analysis builds: the FULL set the build names, or the MINIMAL subset that defines the
 * symbols the analysis needs and their dependencies.
 */
enum class CompilationUnitMode {
    FULL,
    MINIMAL
}
