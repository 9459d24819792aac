package ai.melrora.stig.metamodels.highway

/** The label shown for a rating: "QM", "ASIL A" … "ASIL D", or "Undefined". */
val ASIL.label: String
    get() = when (this) {
        ASIL.UNDEFINED -> "Undefined"
        ASIL.QM -> "QM"
        else -> "ASIL $name"
    }

/**
 * The rating [raw] names, ignoring case, blanks and an "ASIL" prefix: "QM", "b", "ASIL C", "asil-d". A decomposed
 * rating gives the element's own level: "B_D" and "B(D)" (B decomposed from D) give B, "QM_B" gives QM. Null for
 * blank or other text, and for UNDEFINED, which is no rating.
 */
fun parseAsil(raw: String?): ASIL? {
    val text = raw?.trim()?.uppercase()?.replace(Regex("[\\s-]+"), "_")?.removePrefix("ASIL")?.trimStart('_')
        ?.takeIf { it.isNotEmpty() } ?: return null
    val decomposition = Regex("""^(QM|[A-D])(?:_(QM|[A-D])|\((QM|[A-D])\))$""").matchEntire(text)
    val level = decomposition?.groupValues?.get(1) ?: text
    return ASIL.entries.firstOrNull { it != ASIL.UNDEFINED && it.name == level }
}
