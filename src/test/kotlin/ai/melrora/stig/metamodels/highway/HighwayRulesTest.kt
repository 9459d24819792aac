/*
 * Pins the text rules of the metamodel: parseAsil and ASIL labels, Viewpoint order and lookup from
 * package and class names, tokenizing of Kotlin sources, and which modules ModelModuleCatalog
 * picks as compilation candidates from source text.
 */
package ai.melrora.stig.metamodels.highway

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The parsing and naming rules of the metamodel that checks, imports and docs rest on. */
class HighwayRulesTest {
    @Test
    fun `ASIL text parses to the element's own level, decompositions included`() {
        // Case, spaces and an ASIL prefix are ignored; with a decomposition the first level is
        // kept, so B_D gives B, QM(B) gives QM and ASIL A(C) gives A.
        assertEquals(
            listOf(ASIL.QM, ASIL.B, ASIL.C, ASIL.D, ASIL.B, ASIL.QM, ASIL.A),
            listOf("QM", " b ", "ASIL C", "asil-d", "B_D", "QM(B)", "ASIL A(C)").map(::parseAsil),
        )
        // Null, empty, unknown letters, the word UNDEFINED, a decomposition with a bad part and
        // two letters with no separator all give null.
        listOf(null, "", "E", "UNDEFINED", "B_E", "BD").forEach { assertNull(parseAsil(it), "$it") }
        assertEquals(listOf("QM", "ASIL D", "Undefined"), listOf(ASIL.QM, ASIL.D, ASIL.UNDEFINED).map { it.label })
    }

    @Test
    fun `viewpoints keep their order and are found from package and class names`() {
        assertEquals(Viewpoint.entries, Viewpoint.ordered)
        // design must be a whole package segment, last or followed by more segments; designs does
        // not match.
        assertEquals(listOf(Viewpoint.DESIGN, Viewpoint.DESIGN, null), listOf("pump.design", "pump.design.ports", "pump.designs").map(Viewpoint::fromPackageName))
        // WireModel is reset first so earlier state does not affect the inference.
        WireModel.reset()
        assertEquals(Viewpoint.CONTEXT, WireModel.inferPackageViewpoint("plant.pump.context.PumpContextKt"))
        // A class name with no package gives no viewpoint.
        assertNull(WireModel.inferPackageViewpoint("PumpContextKt"))
    }

    @Test
    fun `Kotlin sources tokenize without comments, with literals whole, and name the modules they use`() {
        val source = """
            package a.b // trailing comment
            /* block /* nested */ still comment */
            val `when` = Pump(name = "x = ${'$'}{y}", ok = n == 1)
        """.trimIndent()
        val tokens = KotlinSourceTokens.tokenize(source)
        // Line and block comments, nested ones included, are dropped; the backticked name loses
        // its backticks, the string with its template stays one token, and == is one token.
        assertEquals(
            listOf("package", "a", ".", "b", "val", "when", "=", "Pump", "(", "name", "=", "\"x = \${y}\"", ",", "ok", "=", "n", "==", "1", ")"),
            tokens.map { it.text },
        )
        assertEquals(3, tokens.first { it.text == "when" }.line)
        assertEquals(true, tokens.first { it.text == "when" }.identifier)

        val catalog = ModelModuleCatalog(mapOf("pecu" to ":interfaces:pecu", "brake" to ":brake"))
        // pecu used as a name selects its module, while brake inside a comment does not.
        assertEquals(setOf(":interfaces:pecu"), catalog.compilationCandidates(sequenceOf("val x = pecu.port // brake")))
        // A module name inside a string literal still selects that module.
        assertEquals(setOf(":brake"), catalog.compilationCandidates(sequenceOf("val id = \"brake\"")))
    }
}
