package ai.melrora.stig.gradle.tasks.lifecycle

/** Description of the `from` option of model import tasks. */
const val MODEL_IMPORT_FORMAT_OPTION_DESCRIPTION =
    "Input kind: syml, c-header, highway-json or code at the root; code only for an element task. Omit to use configured inputs."

/** Matches an option value against enum names, ignoring case and accepting '-' for '_'. */
internal fun <T : Enum<T>> parseModelEnum(raw: String, values: List<T>): T =
    raw.trim().replace('-', '_').uppercase().let { target ->
        values.singleOrNull { it.name == target }
            ?: error("Unknown value '$raw'; expected ${values.joinToString { it.name.lowercase().replace('_', '-') }}.")
    }
