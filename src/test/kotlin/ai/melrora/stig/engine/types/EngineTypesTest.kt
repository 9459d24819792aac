/*
 * Checks the parsers and mappings of the analysis option types on literal inputs: depth, analyzer
 * kind, palette style and the desaturated ASIL fill colour. The parsers reject input in different
 * ways: AnalysisDepth throws StigInputException, while the others return null.
 */
package ai.melrora.stig.engine.types

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.metamodels.highway.ASIL
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The parsing and mapping rules of the analysis option types. */
class EngineTypesTest {
    @Test
    fun `analysis depth, analyzer kind and palette style parse only the values the analysis accepts`() {
        // Surrounding blanks and letter case are ignored.
        assertEquals(AnalysisDepth.LEAF, AnalysisDepth.parse(" leaf "))
        // ANY names diagram paths only; it is no depth a user selects.
        assertThrows<StigInputException> { AnalysisDepth.parse("ANY") }

        assertEquals(AnalysisType.CASCADING_FAILURE_ANALYSIS, AnalysisType.fromAnalyzerAnalysisKind("cascading-faults"))
        // Control-flow analysis has no analyzer kind in either direction, even when its own enum
        // name is given.
        assertNull(AnalysisType.CONTROL_FLOW_ANALYSIS.toAnalyzerAnalysisKind())
        assertNull(AnalysisType.fromAnalyzerAnalysisKind("control_flow_analysis"))

        assertEquals(ASILPalette.Style.SOFT, ASILPalette.Style.parse("Soft"))
        assertNull(ASILPalette.Style.parse("neon"))
    }

    @Test
    fun `a desaturated fill mixes the ASIL fill with white by the given ratio`() {
        val fill = ASILPalette.fillHex(ASIL.D)
        // A ratio of 0 returns the fill itself and 1 returns pure white; 0.5 puts each channel
        // halfway between the fill and white.
        assertEquals(fill, ASILPalette.desaturatedFillHex(ASIL.D, 0.0))
        assertEquals("#ffffff", ASILPalette.desaturatedFillHex(ASIL.D, 1.0))
        assertEquals("#f2b9b9", ASILPalette.desaturatedFillHex(ASIL.D, 0.5))
    }
}
