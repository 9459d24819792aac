/*
 * Names three documentation formats; parse reads raw text into one through parseEnumOption,
 * labelled "format".
 */
package ai.melrora.stig.engine.commands.common

enum class DocsFormat {
    MKDOCS, WRITERSIDE, DOKKA;

    companion object {
        fun parse(raw: String): DocsFormat = parseEnumOption(raw, "format")
    }
}
