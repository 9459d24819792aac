package ai.melrora.stig.engine.diagram

import ai.melrora.stig.metamodels.highway.Viewpoint

/**
 * The engine's own sprite symbols in the bundled `stig-icons.svg` (`dokka/assets`): one per viewpoint, which
 * diagrams and the navigation draw by `<use href="#spriteId">`.
 */
enum class StigSpriteIcon(val spriteId: String) {
    VIEWPOINT_CONTEXT("stig-icons-viewpoint-context"),
    VIEWPOINT_REQUIREMENTS("stig-icons-viewpoint-requirements"),
    VIEWPOINT_DESIGN("stig-icons-viewpoint-design"),
    VIEWPOINT_ANALYSIS("stig-icons-viewpoint-analysis"),
    VIEWPOINT_TESTS("stig-icons-viewpoint-tests");

    companion object {
        fun forViewpoint(viewpoint: Viewpoint): StigSpriteIcon = when (viewpoint) {
            Viewpoint.CONTEXT -> VIEWPOINT_CONTEXT
            Viewpoint.REQUIREMENTS -> VIEWPOINT_REQUIREMENTS
            Viewpoint.DESIGN -> VIEWPOINT_DESIGN
            Viewpoint.ANALYSIS -> VIEWPOINT_ANALYSIS
            Viewpoint.TESTS -> VIEWPOINT_TESTS
        }
    }
}
