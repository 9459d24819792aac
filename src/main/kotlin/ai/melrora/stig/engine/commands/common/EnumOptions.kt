package ai.melrora.stig.engine.commands.common

import ai.melrora.stig.engine.StigInputException

/**
 * The constant of [E] that [raw] names, after trimming, mapping '-' to '_' and uppercasing, so "fail-if-exists"
 * gives FAIL_IF_EXISTS. Unmatched input throws [StigInputException] naming [option] and the supported values.
 */
inline fun <reified E : Enum<E>> parseEnumOption(raw: String, option: String): E {
    val normalized = raw.trim().replace('-', '_').uppercase()
    return enumValues<E>().firstOrNull { it.name == normalized }
        ?: throw StigInputException(
            "Unknown $option='$raw'. Supported values: ${enumValues<E>().joinToString { it.name.lowercase() }}"
        )
}
