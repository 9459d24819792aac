package ai.melrora.stig.gradle.config

/** [basePackage] below the project's package [prefix] (`stigProject { basePackagePrefix }`); a blank prefix adds nothing. */
internal fun applyStigBasePackagePrefix(prefix: String, basePackage: String): String =
    listOf(prefix, basePackage).map { it.trim().trim('.') }.filter { it.isNotEmpty() }.joinToString(".")
