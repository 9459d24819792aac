package ai.melrora.stig.metamodels.highway

/**
 * One token of Kotlin source: its [text], the 1-based [line] it starts on, and whether it is an [identifier] (a name
 * or keyword, backticks removed).
 */
data class KotlinSourceToken(val text: String, val line: Int, val identifier: Boolean)
