package ai.melrora.stig.engine.types

import ai.melrora.stig.engine.InterfaceFormat
import ai.melrora.stig.engine.commands.common.parseEnumOption
import ai.melrora.stig.engine.config.StigImportSource

/** The import source [raw] names ("sources", "syml", "yaml", …), ignoring case; unknown names throw. */
fun parseStigImportSource(raw: String): StigImportSource = parseEnumOption(raw, "importFrom")

/**
 * The interface file format an import from this source reads. Importing from the sources reads no interface file, so
 * it keeps the engine's default format.
 */
fun StigImportSource.toInterfaceFormat(): InterfaceFormat =
    if (this == StigImportSource.SOURCES) InterfaceFormat.YAML else InterfaceFormat.valueOf(name)
