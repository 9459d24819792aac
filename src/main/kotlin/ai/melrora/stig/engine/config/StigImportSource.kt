package ai.melrora.stig.engine.config

/** Where a repo's or an import's interface definitions come from: the sources themselves, or files of a format. */
enum class StigImportSource {
    SOURCES,
    SYML,
    YAML,
    JSON,
    CSV,
    XLS,
    XLSX,
    XML,
}
