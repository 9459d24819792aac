@file:JvmName("StigInitElementTaskKt")

package ai.melrora.stig.gradle.tasks.help

import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.parseAsil
import java.util.Locale

/**
 * Strict boolean: accepts only `true` / `1` / `false` / `0`. Anything else
 * is a usage error, thrown BEFORE the engine is invoked.
 */
fun parseBooleanOption(raw: String, optionName: String): Boolean =
    when (raw.trim().lowercase(Locale.ROOT)) {
        "true", "1" -> true
        "false", "0" -> false
        else -> throw IllegalArgumentException(
            "$optionName expects true, false, 1, or 0; got '$raw'."
        )
    }

/**
 * STRICT Asil parse for `--asil`: unknown values fail BEFORE the engine is
 * invoked. Accepts plain and decomposition names via
 * [ai.melrora.stig.metamodels.highway.parseAsil].
 */
fun parseAsilOption(raw: String): ASIL =
    parseAsil(raw) ?: throw IllegalArgumentException(
        "--asil expects one of ${ASIL.entries.joinToString { it.name }}; got '$raw'."
    )

/**
 * Strict enum parse for CLI-facing options: accepts only the canonical
 * constant name (after trim + uppercase). Unknown values are a usage error
 * thrown BEFORE the engine is invoked.
 */
fun <T : Enum<T>> parseEnumOption(
    raw: String,
    optionName: String,
    values: List<T>,
): T =
    values.firstOrNull { it.name == raw.trim().uppercase(Locale.ROOT) }
        ?: throw IllegalArgumentException(
            "$optionName expects one of ${values.joinToString { it.name }}; got '$raw'."
        )
