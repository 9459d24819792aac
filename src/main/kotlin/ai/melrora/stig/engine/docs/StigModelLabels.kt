package ai.melrora.stig.engine.docs

/** Display labels of model attributes. */
object StigModelLabels {
    /** "id" gives "ID", "asil" "ASIL", a camel-case name its words: "derivedFrom" gives "Derived from". */
    fun attribute(name: String): String = when (name) {
        "id" -> "ID"
        "asil" -> "ASIL"
        else -> name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ").lowercase().replaceFirstChar(Char::uppercase)
    }
}
