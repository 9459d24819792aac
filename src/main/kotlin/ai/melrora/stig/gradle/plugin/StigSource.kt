package ai.melrora.stig.gradle.plugin

/**
 * Where a consumer takes STIG from, as the `stigSource` Gradle property selects it: the published
 * release that `stigVersion` pins, or the local STIG and PhASAR working trees.
 */
enum class StigSource(val propertyValue: String) {
    PUBLISHED("published"),
    LOCAL("local"),
    ;

    companion object {
        /** An absent property counts as published; any other value than the two is refused. */
        fun parse(value: String?): StigSource {
            val name = value?.trim() ?: return PUBLISHED
            return entries.singleOrNull { it.propertyValue == name }
                ?: throw IllegalArgumentException("Invalid stigSource='$name'. Expected published or local.")
        }
    }
}
