/*
 * Maps free text onto a fixed set of interface formats; unknown text throws StigInputException
 * listing the supported names in lowercase.
 */
package ai.melrora.stig.engine

enum class InterfaceFormat {
    JSON,
    YAML,
    SYML,
    CSV,
    XLS,
    XLSX,
    XML;

    companion object {
        fun parse(raw: String): InterfaceFormat {
            // Trimming, hyphen-to-underscore and uppercasing mean " xml " resolves to XML.
            val normalized = raw.trim().replace('-', '_').uppercase()
            return entries.firstOrNull { it.name == normalized }
                ?: throw StigInputException(
                    "Unknown interfaceFormat='$raw'. Supported values: ${entries.joinToString { it.name.lowercase() }}"
                )
        }
    }
}
