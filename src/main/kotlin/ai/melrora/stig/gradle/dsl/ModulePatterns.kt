package ai.melrora.stig.gradle.dsl

/** Module selections of the model blocks (`fromModules(":brakes:*")`): Gradle paths, `*` within a segment, `**` across. */
object ModulePatterns {
    /** The STIG module paths [patterns] select, in module order; no pattern selects every module. */
    fun resolve(patterns: Set<String>, modulePaths: List<String>): Set<String> {
        if (patterns.isEmpty()) return modulePaths.toSet()
        return patterns.flatMapTo(linkedSetOf()) { pattern ->
            val regex = Regex(pattern.split("**").joinToString(".*") { part -> part.split("*").joinToString("[^:]*") { Regex.escape(it) } })
            modulePaths.filter(regex::matches).ifEmpty { throw IllegalArgumentException("No STIG module matches '$pattern'.") }
        }
    }
}
