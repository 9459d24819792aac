package ai.melrora.stig.engine.types

import ai.melrora.stig.metamodels.highway.ASIL
import kotlin.math.roundToInt

/**
 * The colours that mark ASIL ratings in diagrams and badges: green for A through red for D, grey for QM. VIVID
 * fills are saturated, SOFT ones pastel; edges and text use one darker shade per rating.
 */
object ASILPalette {
    /** A fill palette, as named in the build configuration ("vivid", "soft"). */
    enum class Style(val configValue: String) {
        VIVID("vivid"),
        SOFT("soft");

        companion object {
            /** The style named [raw], ignoring case and surrounding blanks; null for other names. */
            fun parse(raw: String): Style? = entries.firstOrNull { it.configValue == raw.trim().lowercase() }
        }
    }

    val defaultStyle: Style = Style.VIVID

    private val vivid = mapOf(
        ASIL.UNDEFINED to "#eceff1", ASIL.QM to "#b0bec5", ASIL.A to "#81c784",
        ASIL.B to "#fff176", ASIL.C to "#ffb74d", ASIL.D to "#e57373",
    )
    private val soft = mapOf(
        ASIL.UNDEFINED to "#fafafa", ASIL.QM to "#eceff1", ASIL.A to "#e8f5e9",
        ASIL.B to "#fffde7", ASIL.C to "#fff3e0", ASIL.D to "#ffebee",
    )
    private val edge = mapOf(
        ASIL.UNDEFINED to "#90a4ae", ASIL.QM to "#546e7a", ASIL.A to "#2e7d32",
        ASIL.B to "#f9a825", ASIL.C to "#ef6c00", ASIL.D to "#c62828",
    )

    fun fillHex(asil: ASIL, style: Style = defaultStyle): String =
        (if (style == Style.VIVID) vivid else soft).getValue(asil)

    fun edgeHex(asil: ASIL): String = edge.getValue(asil)

    /** Text on an ASIL fill: near-black, grey for an undefined rating. */
    fun fontHex(asil: ASIL): String = if (asil == ASIL.UNDEFINED) "#546e7a" else "#212121"

    /** The fill of [asil] mixed with white, [whiteRatio] (0..1) of it white: 0 keeps the fill, 1 gives white. */
    fun desaturatedFillHex(asil: ASIL, whiteRatio: Double, style: Style = defaultStyle): String {
        val ratio = whiteRatio.coerceIn(0.0, 1.0)
        val rgb = fillHex(asil, style).removePrefix("#").chunked(2).map { it.toInt(16) }
        return rgb.joinToString("", prefix = "#") { channel ->
            "%02x".format((channel + (255 - channel) * ratio).roundToInt())
        }
    }
}
