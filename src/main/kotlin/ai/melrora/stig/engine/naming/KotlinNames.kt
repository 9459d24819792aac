package ai.melrora.stig.engine.naming

import java.nio.file.Path

/**
 * Turns directory, component and viewpoint names into Kotlin type, instance and package names.
 */
object KotlinNames {
    private val hardKeywords = setOf(
        "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in", "interface", "is",
        "null", "object", "package", "return", "super", "this", "throw", "true", "try", "typealias", "typeof",
        "val", "var", "when", "while",
    )

    /**
     * PascalCase from the alphanumeric words of [raw]: "adc-driver" gives "AdcDriver". A name that would start with
     * a digit gets a leading underscore; a name without letters or digits gives [fallback].
     */
    fun toTypeName(raw: String, fallback: String = "Element"): String {
        val name = words(raw).joinToString("") { word -> word.replaceFirstChar { it.uppercaseChar() } }
        return when {
            name.isEmpty() -> fallback
            name.first().isDigit() -> "_$name"
            else -> name
        }
    }

    /** The type name with its first letter in lower case: "AdcDriver" gives "adcDriver". */
    fun toInstanceName(typeName: String): String =
        typeName.replaceFirstChar { it.lowercaseChar() }.let { if (it in hardKeywords) "`$it`" else it }

    /**
     * A lower-case package segment: characters that a segment cannot hold become '_', a leading digit or a keyword
     * gets a leading '_', and a blank name gives "pkg".
     */
    fun toPackageSegment(raw: String): String {
        val segment = raw.trim().lowercase().map { if (it.isLetterOrDigit() || it == '_') it else '_' }.joinToString("")
        return when {
            segment.isEmpty() -> "pkg"
            segment.first().isDigit() || segment in hardKeywords -> "_$segment"
            else -> segment
        }
    }

    /**
     * Like [toPackageSegment], but a name that is not already a usable segment (blank, a leading digit, a keyword, or
     * characters other than letters, digits, '_' and '-') is rejected with [IllegalArgumentException].
     */
    fun toPackageSegmentStrict(raw: String): String {
        val name = raw.trim()
        require(name.isNotEmpty()) { "empty package segment" }
        require(name.all { it.isLetterOrDigit() || it == '_' || it == '-' }) { "'$raw' is not a valid package segment" }
        require(!name.first().isDigit()) { "package segment '$raw' starts with a digit" }
        val segment = name.lowercase().replace('-', '_')
        require(segment !in hardKeywords) { "package segment '$raw' is a Kotlin keyword" }
        return segment
    }

    /** The package of [file] below [baseDir], one strict segment per path name: /r + /r/comp/adc gives "comp.adc". */
    fun packageFromPath(baseDir: Path, file: Path): String {
        val relative = baseDir.toAbsolutePath().normalize().relativize(file.toAbsolutePath().normalize())
        require(relative.toString().isNotEmpty() && !relative.startsWith("..")) { "'$file' is not below '$baseDir'" }
        return relative.joinToString(".") { toPackageSegmentStrict(it.toString()) }
    }

    private fun words(raw: String): List<String> =
        raw.split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() }
}
