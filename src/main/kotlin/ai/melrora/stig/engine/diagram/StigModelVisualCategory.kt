package ai.melrora.stig.engine.diagram

/**
 * Colour family of a model entity in diagrams and model pages. [cssColor] is a CSS custom property with its
 * fallback, so a page's stylesheet can restyle each family.
 */
enum class StigModelVisualCategory(val cssColor: String) {
    ELEMENT("var(--stig-model-element, #2563eb)"),
    FUNCTION("var(--stig-model-function, #0f766e)"),
    FAILURE("var(--stig-model-failure, #b91c1c)"),
    INTERFACE_POINT("var(--stig-model-interface, #7c3aed)"),
    REQUIREMENT("var(--stig-model-requirement, #b45309)"),
    DESIGN("var(--stig-model-design, #0369a1)"),
    TEST("var(--stig-model-test, #15803d)"),
    SAFETY("var(--stig-model-safety, #be185d)"),
    CODE("var(--stig-model-code, #475569)"),
    OTHER("var(--stig-model-other, #64748b)"),
}
