/*
 * Defines a fixed catalog of icons, each pairing a public name, the id of a symbol in an SVG
 * sprite, a text fallback and an optional CSS color. Callers take icons from the companion's
 * constants directly, or through the forX lookups, which map problem severities, viewpoints,
 * endpoint roles, element types and complexity labels onto those constants. Rendering only builds
 * strings: toHtml makes an inline SVG that points at the sprite symbol, toMarkdown returns that
 * same markup, and toString returns the text glyph. allIcons gathers the catalog, and
 * validateAllIcons checks it before handing over to the sprite validator.
 */
package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.diagram.StigModelVisualCategory
import ai.melrora.stig.engine.diagram.StigSpriteIcon
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.problems.ProblemSeverity

/**
 * Curated sprite-backed icon set for STIG diagnostics and diagrams.
 *
 * Each [StigIcon] carries:
 * - [semanticName]: stable public identifier used by the registry
 * - [spriteId]: `<symbol>` id in the sprite (kebab-case, `stig-icons-` prefix)
 * - [unicode]: text fallback (emitted by [toString]); HTML rendering goes
 *   through [toHtml], which references the sprite symbol by `<use>`
 * - [cssColor]: optional CSS color expression
 *   (for example `var(--stig-status-fail, #c2410c)`)
 *
 * The HTML emitted by [toHtml] is an inline SVG that draws its single
 * sprite symbol via `<use href="#spriteId">`, so the sprite symbols must
 * already be present in the page.
 */
data class StigIcon(
    val semanticName: String,
    val spriteId: String,
    val unicode: String,
    val cssColor: String? = null,
) {
    /**
     * Inline SVG markup that draws this icon via `<use href="#spriteId">`.
     * Suitable for embedding inside HTML tables, paragraphs, or `<td>` cells.
     */
    fun toHtml(): String {
        // When cssColor is null the let block is skipped and orEmpty yields an empty string, so
        // the tag carries no style attribute at all. For FAIL the value is a leading space plus
        // style="color:var(--stig-status-fail, #c2410c)", which is why no space is written before
        // it in the next line.
        val colorAttr = cssColor?.let { " style=\"color:$it\"" }.orEmpty()
        // The same semanticName fills both data-stig-icon and aria-label, and the 1em width and
        // height size the icon to the surrounding font. For OK the result ends in <use
        // href="#stig-icons-check-circle"/></svg>.
        return "<svg class=\"stig-icon\" data-stig-icon=\"$semanticName\" aria-label=\"$semanticName\" " +
            "width=\"1em\" height=\"1em\"$colorAttr><use href=\"#$spriteId\"/></svg>"
    }

    /** Emits the same SVG tag as [toHtml]. */
    fun toMarkdown(): String = toHtml()

    /** Unicode fallback. */
    override fun toString(): String = unicode

    /**
     * The constants are built once, in declaration order, when the companion is initialized. Every
     * lookup hands back one of those shared instances, except forViewpoint, which builds a new
     * copy on each call.
     */
    companion object {
        /**
         * The when has no else branch, so adding a value to ProblemSeverity stops this from
         * compiling until it gets a branch. Severities reuse icons from other groups, and LOW and
         * INFO both become INFO, so the severity cannot be read back from the icon.
         */
        fun forProblemSeverity(severity: ProblemSeverity): StigIcon = when (severity) {
            ProblemSeverity.CRITICAL -> FAIL
            ProblemSeverity.HIGH -> WARN
            ProblemSeverity.MODERATE -> COMPLEXITY_MEDIUM
            ProblemSeverity.LOW, ProblemSeverity.INFO -> INFO
        }

        /** Viewpoint icon: the matching model icon with a viewpoint-specific name and sprite. */
        fun forViewpoint(viewpoint: Viewpoint): StigIcon = when (viewpoint) {
            // The model icon is chosen only to supply its unicode and cssColor, because copy then
            // replaces the name and sprite. For REQUIREMENTS the result keeps "§" and the
            // requirement color, but its name is viewpoint- plus folderName and its sprite comes
            // from StigSpriteIcon.forViewpoint. As a data class, copies made by separate calls for
            // the same viewpoint compare equal.
            Viewpoint.CONTEXT -> MODEL_CONTEXT_SPECIFICATION
            Viewpoint.REQUIREMENTS -> MODEL_REQUIREMENT
            Viewpoint.DESIGN -> MODEL_DESIGN
            Viewpoint.ANALYSIS -> MODEL_ANALYSIS
            Viewpoint.TESTS -> MODEL_TEST
        }.let { modelIcon ->
            modelIcon.copy(
                semanticName = "viewpoint-${viewpoint.folderName}",
                spriteId = StigSpriteIcon.forViewpoint(viewpoint).spriteId,
            )
        }

        /**
         * The combined case must be tested first, because otherwise a node that is both source and
         * sink would match isSink and get SINK. Null is returned when neither flag is set, so
         * callers must allow for no marker.
         */
        fun forEndpoint(isSource: Boolean, isSink: Boolean): StigIcon? = when {
            isSource && isSink -> SOURCE_AND_SINK
            isSink -> SINK
            isSource -> SOURCE
            else -> null
        }

        /** Highway [ElementType] → matching element sprite. */
        fun forElementType(type: ElementType): StigIcon = when (type) {
            // The when has no else branch, so a new ElementType fails compilation here until it
            // gets an icon. All eight results share MODEL_ELEMENT_COLOR and differ only in sprite
            // and glyph.
            ElementType.VEHICLE -> ELEMENT_VEHICLE
            ElementType.ITEM -> ELEMENT_ITEM
            ElementType.SYSTEM -> ELEMENT_SYSTEM
            ElementType.SUBSYSTEM -> ELEMENT_SUBSYSTEM
            ElementType.CLUSTER -> ELEMENT_CLUSTER
            ElementType.COMPONENT -> ELEMENT_COMPONENT
            ElementType.ACTIVITY -> ELEMENT_ACTIVITY
            ElementType.UNIT -> ELEMENT_UNIT
        }

        /**
         * Maps a complexity indication label (trimmed) to its icon:
         *
         * | Indication (Label)                       | Icon                             |
         * |------------------------------------------|----------------------------------|
         * | `Low`                                    | [COMPLEXITY_LOW]                 |
         * | `Medium`                                 | [COMPLEXITY_MEDIUM]              |
         * | `High`, `High acceptable`                | [COMPLEXITY_HIGH_ACCEPTABLE]     |
         * | `Too high`, `High non-acceptable`        | [COMPLEXITY_HIGH_NON_ACCEPTABLE] |
         * | `Too low`                                | [INFO]                           |
         * | `null`, blank, or unrecognized           | [COMPLEXITY_UNKNOWN]             |
         *
         * Unrecognized values never throw; they render as [COMPLEXITY_UNKNOWN].
         */
        fun forComplexityIndication(indication: String?): StigIcon =
            when (indication?.trim()) {
                "Low" -> COMPLEXITY_LOW
                "Medium" -> COMPLEXITY_MEDIUM
                "High" -> COMPLEXITY_HIGH_ACCEPTABLE
                "High acceptable" -> COMPLEXITY_HIGH_ACCEPTABLE
                "Too high" -> COMPLEXITY_HIGH_NON_ACCEPTABLE
                "High non-acceptable" -> COMPLEXITY_HIGH_NON_ACCEPTABLE
                "Too low" -> INFO
                // Null / blank / anything else: tolerant unknown.
                else -> COMPLEXITY_UNKNOWN
            }

        // ---- Endpoint markers ----
        val SOURCE = StigIcon("source", "stig-icons-publish", "📤")
        val SINK = StigIcon("sink", "stig-icons-subscriptions", "📥")
        /**
         * SOURCE_AND_SINK uses the same swap-vert sprite as BITCODE_REPLACE_TRANSFER, so their
         * HTML differs only in name; in text they differ by glyph.
         */
        val SOURCE_AND_SINK = StigIcon("source-and-sink", "stig-icons-swap-vert", "🔁")
        /**
         * ENTRY_POINT shares the login sprite with BITCODE_ADD_HARNESS.
         */
        val ENTRY_POINT = StigIcon("entry-point", "stig-icons-login", "🚪")

        // ---- Source-link format icons ----
        // GitLab / GitHub share one backing sprite per vendor; the `view` and
        // `edit` variants share `spriteId` and differ in `unicode` and `cssColor`.
        val SOURCE_GITHUB_VIEW = StigIcon(
            semanticName = "source-github-view",
            spriteId = "stig-icons-source-github",
            unicode = "◉",
            cssColor = "var(--stig-source-github-view, #24292f)",
        )
        /**
         * Because the sprite is shared with the view variant, the HTML of the two differs only in
         * its color and in the name written to data-stig-icon and aria-label.
         */
        val SOURCE_GITHUB_EDIT = StigIcon(
            semanticName = "source-github-edit",
            spriteId = "stig-icons-source-github",
            unicode = "✎",
            cssColor = "var(--stig-source-github-edit, #8250df)",
        )
        /**
         * In var(--name, #hex) the hex value applies only when the page leaves that custom
         * property undefined, so a page can restyle these icons without any change here.
         */
        val SOURCE_GITLAB_VIEW = StigIcon(
            semanticName = "source-gitlab-view",
            spriteId = "stig-icons-source-gitlab",
            unicode = "◉",
            cssColor = "var(--stig-source-gitlab-view, #fc6d26)",
        )
        val SOURCE_GITLAB_EDIT = StigIcon(
            semanticName = "source-gitlab-edit",
            spriteId = "stig-icons-source-gitlab",
            unicode = "✎",
            cssColor = "var(--stig-source-gitlab-edit, #7759c2)",
        )
        /**
         * Unlike the two vendor pairs, SOURCE_IDEA has its own sprite and only one variant, which
         * uses the edit glyph.
         */
        val SOURCE_IDEA = StigIcon(
            semanticName = "source-idea",
            spriteId = "stig-icons-source-idea",
            unicode = "✎",
            cssColor = "var(--stig-source-idea, #fe315d)",
        )

        // ---- Generic status / boolean ----
        val OK = StigIcon("ok", "stig-icons-check-circle", "✓", "var(--stig-status-ok, #16833b)")
        /**
         * forProblemSeverity returns FAIL for CRITICAL problems and WARN for HIGH ones, so a
         * change of color here also changes how those severities look.
         */
        val FAIL = StigIcon("fail", "stig-icons-cancel", "✗", "var(--stig-status-fail, #c2410c)")
        val WARN = StigIcon("warn", "stig-icons-warning", "⚠", "var(--stig-status-warn, #b45309)")
        /**
         * INFO is returned for LOW and INFO problem severities and for the complexity label Too
         * low, so all three meanings share its look.
         */
        val INFO = StigIcon("info", "stig-icons-info", "ℹ", "var(--stig-status-info, #2563eb)")
        /**
         * The boolean pair has no cssColor, so toHtml writes no style attribute for them, unlike
         * OK, which uses a similar check glyph but carries a color.
         */
        val BOOLEAN_TRUE = StigIcon("boolean-true", "stig-icons-boolean-true", "✓")
        val BOOLEAN_FALSE = StigIcon("boolean-false", "stig-icons-boolean-false", "✕")

        // Failure-multiplicity glyphs.
        val FAILURE_SINGLE_POINT = StigIcon("failure-single-point", "stig-icons-failure-single-point", "●")
        val FAILURE_MULTIPLE_POINT = StigIcon("failure-multiple-point", "stig-icons-failure-multiple-point", "●●")

        // ---- Severity icons ----
        val SEVERITY_SAFETY = StigIcon("severity-safety", "stig-icons-severity-safety", "⛨")
        /**
         * None of the ten severity icons, SEVERITY_SAFETY included, sets a cssColor, so toHtml
         * writes no style attribute for any of them.
         */
        val SEVERITY_REGULATORY = StigIcon("severity-regulatory", "stig-icons-severity-regulatory", "§")
        val SEVERITY_PRIMARY_LOSS = StigIcon("severity-primary-loss", "stig-icons-severity-primary-loss", "⊗")
        val SEVERITY_PRIMARY_DEGRADATION = StigIcon("severity-primary-degradation", "stig-icons-severity-primary-degradation", "⚙")
        val SEVERITY_SECONDARY_LOSS = StigIcon("severity-secondary-loss", "stig-icons-severity-secondary-loss", "⊖")
        val SEVERITY_SECONDARY_DEGRADATION = StigIcon("severity-secondary-degradation", "stig-icons-severity-secondary-degradation", "⚠")
        /**
         * The three objectionable levels encode degree by how many ) follow ◖ in the text
         * fallback: three, two or one.
         */
        val SEVERITY_VERY_OBJECTIONABLE = StigIcon("severity-very-objectionable", "stig-icons-severity-very-objectionable", "◖)))")
        val SEVERITY_MODERATELY_OBJECTIONABLE = StigIcon("severity-moderately-objectionable", "stig-icons-severity-moderately-objectionable", "◖))")
        val SEVERITY_SLIGHTLY_OBJECTIONABLE = StigIcon("severity-slightly-objectionable", "stig-icons-severity-slightly-objectionable", "◖)")
        /**
         * SEVERITY_NO_EFFECT uses the same ✓ glyph as OK and BOOLEAN_TRUE, so in plain text they
         * look alike; only the sprite tells them apart in HTML.
         */
        val SEVERITY_NO_EFFECT = StigIcon("severity-no-effect", "stig-icons-severity-no-effect", "✓")

        /**
         * ISSUE shares the ▤ fallback with ELEMENT_CLUSTER, MODEL_DATA_TYPE and MODEL_CODE_CLASS
         * but has a sprite of its own.
         */
        val ISSUE = StigIcon("issue", "stig-icons-issue", "▤")

        // Internal error marker with its own purple tone.
        val INTERNAL_ERROR = StigIcon("internal-error", "stig-icons-settings-alert", "‼", "var(--stig-status-internal-error, #7c3aed)")
        /**
         * The UML icons carry no color. UML_NAMESPACE and UML_PACKAGE share the 📦 fallback and
         * differ only by sprite.
         */
        val UML_ACTIVITY = StigIcon("uml-activity", "stig-icons-play-circle", "▶")
        val UML_NAMESPACE = StigIcon("uml-namespace", "stig-icons-account-tree", "📦")
        val UML_CLASS = StigIcon("uml-class", "stig-icons-category", "🔷")
        val UML_FUNCTION = StigIcon("uml-function", "stig-icons-function", "ƒ")
        val UML_FILE = StigIcon("uml-file", "stig-icons-description", "📄")
        val UML_PACKAGE = StigIcon("uml-package", "stig-icons-package-2", "📦")
        /**
         * The fallback is written as a UTF-16 surrogate-pair escape, so the Kotlin String has
         * length two but holds one code point.
         */
        val UML_INTERFACE = StigIcon("uml-interface", "stig-icons-api", "\uD835\uDCD8")

        // ---- Complexity indications ----
        /**
         * Five-state complexity icon family. `unicode` carries a colored
         * circle emoji as a fallback, while each icon's `cssColor` points at
         * a `--stig-complexity-*` CSS custom property. Labels that
         * [forComplexityIndication] does not recognize map to
         * [COMPLEXITY_UNKNOWN].
         */
        val COMPLEXITY_LOW = StigIcon("complexity-low", "stig-icons-check-circle", "🟢", "var(--stig-complexity-low, #16833b)")
        /**
         * COMPLEXITY_MEDIUM is also what forProblemSeverity returns for MODERATE. It shares the ⚪
         * glyph and the fallback hex with COMPLEXITY_UNKNOWN, so in HTML they differ only by
         * sprite and by which CSS variable they read.
         */
        val COMPLEXITY_MEDIUM = StigIcon("complexity-medium", "stig-icons-pending", "⚪", "var(--stig-complexity-medium, #64748b)")
        /**
         * Reuses WARN's stig-icons-warning sprite with a color of its own. forComplexityIndication
         * returns it for both High and High acceptable.
         */
        val COMPLEXITY_HIGH_ACCEPTABLE = StigIcon("complexity-high-acceptable", "stig-icons-warning", "🟠", "var(--stig-complexity-high, #d97706)")
        /**
         * The CSS variable here is --stig-complexity-too-high, not a name built from
         * non-acceptable, so page styles must use that name.
         */
        val COMPLEXITY_HIGH_NON_ACCEPTABLE = StigIcon("complexity-high-non-acceptable", "stig-icons-dangerous", "🔴", "var(--stig-complexity-too-high, #dc2626)")
        val COMPLEXITY_UNKNOWN = StigIcon("complexity-unknown", "stig-icons-help", "⚪", "var(--stig-complexity-unknown, #64748b)")

        // ---- Model glyphs, colored by StigModelVisualCategory ----
        private val MODEL_ELEMENT_COLOR = StigModelVisualCategory.ELEMENT.cssColor
        /**
         * These colors are declared above the icons that read them, because the companion's
         * initializers run in declaration order. Each value is read once from
         * StigModelVisualCategory.
         */
        private val MODEL_FUNCTION_COLOR = StigModelVisualCategory.FUNCTION.cssColor
        private val MODEL_FAILURE_COLOR = StigModelVisualCategory.FAILURE.cssColor
        private val MODEL_INTERFACE_COLOR = StigModelVisualCategory.INTERFACE_POINT.cssColor
        private val MODEL_REQUIREMENT_COLOR = StigModelVisualCategory.REQUIREMENT.cssColor
        private val MODEL_DESIGN_COLOR = StigModelVisualCategory.DESIGN.cssColor
        private val MODEL_TEST_COLOR = StigModelVisualCategory.TEST.cssColor
        /**
         * MODEL_SAFETY_COLOR is used only by the three safety icons further down.
         */
        private val MODEL_SAFETY_COLOR = StigModelVisualCategory.SAFETY.cssColor
        private val MODEL_CODE_COLOR = StigModelVisualCategory.CODE.cssColor
        /**
         * MODEL_OTHER_COLOR is used by the entity, data-type and context-specification icons.
         */
        private val MODEL_OTHER_COLOR = StigModelVisualCategory.OTHER.cssColor

        /**
         * ELEMENT_VEHICLE starts the eight icons that forElementType returns. A new element icon
         * also needs a branch there and an entry in allIcons.
         */
        val ELEMENT_VEHICLE = StigIcon("element-vehicle", "stig-icons-model-vehicle", "🚗", MODEL_ELEMENT_COLOR)
        val ELEMENT_ITEM = StigIcon("element-item", "stig-icons-model-item", "▦", MODEL_ELEMENT_COLOR)
        val ELEMENT_SYSTEM = StigIcon("element-system", "stig-icons-model-system", "🖥", MODEL_ELEMENT_COLOR)
        val ELEMENT_SUBSYSTEM = StigIcon("element-subsystem", "stig-icons-model-subsystem", "🔲", MODEL_ELEMENT_COLOR)
        val ELEMENT_CLUSTER = StigIcon("element-cluster", "stig-icons-model-cluster", "▤", MODEL_ELEMENT_COLOR)
        val ELEMENT_COMPONENT = StigIcon("element-component", "stig-icons-model-component", "🧩", MODEL_ELEMENT_COLOR)
        val ELEMENT_ACTIVITY = StigIcon("element-activity", "stig-icons-model-activity", "⏱", MODEL_ELEMENT_COLOR)
        /**
         * ELEMENT_UNIT shares the 📄 fallback with UML_FILE and MODEL_CODE_FILE.
         */
        val ELEMENT_UNIT = StigIcon("element-unit", "stig-icons-model-unit", "📄", MODEL_ELEMENT_COLOR)

        /**
         * Every INTERFACE_ icon uses MODEL_INTERFACE_COLOR. Several pairs share a text glyph (▣
         * for point and topic port, □ for port and service port, ✉ for message and topic, ◇ for
         * field and data element), so only the sprite tells them apart in HTML.
         */
        val INTERFACE_POINT = StigIcon("interface-point", "stig-icons-model-interface-point", "▣", MODEL_INTERFACE_COLOR)
        val INTERFACE_SERVICE = StigIcon("interface-service", "stig-icons-model-service-interface", "○", MODEL_INTERFACE_COLOR)
        val INTERFACE_PORT = StigIcon("interface-port", "stig-icons-model-port", "□", MODEL_INTERFACE_COLOR)
        val INTERFACE_PROVIDED_PORT = StigIcon("interface-provided-port", "stig-icons-model-provided-port", "◉", MODEL_INTERFACE_COLOR)
        val INTERFACE_REQUIRED_PORT = StigIcon("interface-required-port", "stig-icons-model-required-port", "◐", MODEL_INTERFACE_COLOR)
        val INTERFACE_TOPIC_PORT = StigIcon("interface-topic-port", "stig-icons-model-topic-port", "▣", MODEL_INTERFACE_COLOR)
        /**
         * Publisher and subscriber reuse the 📤 and 📥 fallbacks of SOURCE and SINK but have their
         * own sprites and a color, so text output shows no difference.
         */
        val INTERFACE_PUBLISHER = StigIcon("interface-publisher", "stig-icons-model-publisher", "📤", MODEL_INTERFACE_COLOR)
        val INTERFACE_SUBSCRIBER = StigIcon("interface-subscriber", "stig-icons-model-subscriber", "📥", MODEL_INTERFACE_COLOR)
        val INTERFACE_SERVICE_MEMBER = StigIcon("interface-service-member", "stig-icons-model-service-interface-member", "●", MODEL_INTERFACE_COLOR)
        val INTERFACE_SERVICE_PORT = StigIcon("interface-service-port", "stig-icons-model-service-port", "□", MODEL_INTERFACE_COLOR)
        val INTERFACE_FIELD = StigIcon("interface-field", "stig-icons-model-field", "◇", MODEL_INTERFACE_COLOR)
        val INTERFACE_REGISTER = StigIcon("interface-register", "stig-icons-model-register", "▥", MODEL_INTERFACE_COLOR)
        val INTERFACE_EVENT = StigIcon("interface-event", "stig-icons-model-event", "⚡", MODEL_INTERFACE_COLOR)
        val INTERFACE_MESSAGE = StigIcon("interface-message", "stig-icons-model-message", "✉", MODEL_INTERFACE_COLOR)
        val INTERFACE_IPDU = StigIcon("interface-ipdu", "stig-icons-model-ipdu", "📨", MODEL_INTERFACE_COLOR)
        val INTERFACE_TOPIC = StigIcon("interface-topic", "stig-icons-model-topic", "✉", MODEL_INTERFACE_COLOR)
        val INTERFACE_METHOD = StigIcon("interface-method", "stig-icons-model-method", "📞", MODEL_INTERFACE_COLOR)
        /**
         * The parameter fallback is a plain ASCII x.
         */
        val INTERFACE_PARAMETER = StigIcon("interface-parameter", "stig-icons-model-parameter", "x", MODEL_INTERFACE_COLOR)
        val INTERFACE_DATA_ELEMENT = StigIcon("interface-data-element", "stig-icons-model-data-element", "◇", MODEL_INTERFACE_COLOR)
        val INTERFACE_CHECKED_ERROR = StigIcon("interface-checked-error", "stig-icons-model-checked-error", "⚠", MODEL_INTERFACE_COLOR)

        /**
         * MODEL_CONNECTOR is placed with the model icons but takes the interface color.
         */
        val MODEL_CONNECTOR = StigIcon("model-connector", "stig-icons-model-connector", "↔", MODEL_INTERFACE_COLOR)
        val MODEL_ENTITY = StigIcon("model-entity", "stig-icons-model-entity", "◆", MODEL_OTHER_COLOR)
        val MODEL_DATA_TYPE = StigIcon("model-data-type", "stig-icons-model-data-type", "▤", MODEL_OTHER_COLOR)
        /**
         * MODEL_CONTEXT_SPECIFICATION, MODEL_ANALYSIS, MODEL_DESIGN, MODEL_REQUIREMENT and
         * MODEL_TEST are the bases that forViewpoint copies, so changing their unicode or cssColor
         * also changes the matching viewpoint icon.
         */
        val MODEL_CONTEXT_SPECIFICATION = StigIcon("model-context-specification", "stig-icons-model-context-specification", "◎", MODEL_OTHER_COLOR)
        /**
         * MODEL_ANALYSIS takes the element color, while MODEL_INTERFACE_POINT_ANALYSIS takes the
         * interface color; both show ⌕ in text.
         */
        val MODEL_ANALYSIS = StigIcon("model-analysis", "stig-icons-model-element-analysis", "⌕", MODEL_ELEMENT_COLOR)
        val MODEL_INTERFACE_POINT_ANALYSIS = StigIcon("model-interface-point-analysis", "stig-icons-model-interface-point-analysis", "⌕", MODEL_INTERFACE_COLOR)

        /**
         * MODEL_FAILURE and MODEL_FUNCTION are the only users of the failure and function colors.
         */
        val MODEL_FAILURE = StigIcon("model-failure", "stig-icons-model-failure", "⚠", MODEL_FAILURE_COLOR)
        val MODEL_FUNCTION = StigIcon("model-function", "stig-icons-model-function", "ƒ", MODEL_FUNCTION_COLOR)

        /**
         * The requirement and test containers share the 📁 fallback with MODEL_CODE_NAMESPACE, each
         * in its own category color.
         */
        val MODEL_REQUIREMENT_CONTAINER = StigIcon("model-requirement-container", "stig-icons-model-requirement-container", "📁", MODEL_REQUIREMENT_COLOR)
        val MODEL_REQUIREMENT = StigIcon("model-requirement", "stig-icons-model-requirement", "§", MODEL_REQUIREMENT_COLOR)
        val MODEL_REQUIREMENT_NOTE = StigIcon("model-requirement-note", "stig-icons-model-requirement-note", "🗒", MODEL_REQUIREMENT_COLOR)
        val MODEL_DESIGN = StigIcon("model-design", "stig-icons-model-design", "◇", MODEL_DESIGN_COLOR)
        val MODEL_TEST_CONTAINER = StigIcon("model-test-container", "stig-icons-model-test-container", "📁", MODEL_TEST_COLOR)
        /**
         * The sprite id ends in test-case while the name is model-test; the uniqueness check in
         * validateAllIcons looks only at semanticName.
         */
        val MODEL_TEST = StigIcon("model-test", "stig-icons-model-test-case", "✓", MODEL_TEST_COLOR)

        val MODEL_SAFETY_MEASURE = StigIcon("model-safety-measure", "stig-icons-model-safety-measure", "⊕", MODEL_SAFETY_COLOR)
        val MODEL_SAFETY_MECHANISM = StigIcon("model-safety-mechanism", "stig-icons-model-safety-mechanism", "⛨", MODEL_SAFETY_COLOR)
        val MODEL_PROCESS_SAFETY_MEASURE = StigIcon("model-process-safety-measure", "stig-icons-model-process-safety-measure", "⚙", MODEL_SAFETY_COLOR)

        /**
         * All seven code-model icons share MODEL_CODE_COLOR. The fallback here is the
         * three-character text </>.
         */
        val MODEL_CODE = StigIcon("model-code", "stig-icons-model-code-construct", "</>", MODEL_CODE_COLOR)
        val MODEL_CODE_FILE = StigIcon("model-code-file", "stig-icons-model-code-file", "📄", MODEL_CODE_COLOR)
        val MODEL_CODE_NAMESPACE = StigIcon("model-code-namespace", "stig-icons-model-code-namespace", "📁", MODEL_CODE_COLOR)
        val MODEL_CODE_CLASS = StigIcon("model-code-class", "stig-icons-model-code-class", "▤", MODEL_CODE_COLOR)
        val MODEL_CODE_SEGMENT = StigIcon("model-code-segment", "stig-icons-model-code-segment", "⌁", MODEL_CODE_COLOR)
        val MODEL_CODE_SOURCE_LINE = StigIcon("model-code-source-line", "stig-icons-model-code-source-line", "≡", MODEL_CODE_COLOR)
        val MODEL_CODE_INSTRUCTION = StigIcon("model-code-instruction", "stig-icons-model-code-instruction", "›", MODEL_CODE_COLOR)

        // ---- Bitcode handlers ----
        val BITCODE_ADD_HARNESS = StigIcon("bitcode-add-harness", "stig-icons-login", "+")
        /**
         * None of the six bitcode icons has a color. The three add handlers share the + fallback
         * and differ only by sprite, and BITCODE_ADD_HARNESS reuses ENTRY_POINT's login sprite.
         */
        val BITCODE_ADD_STUB = StigIcon("bitcode-add-stub", "stig-icons-add-circle", "+")
        val BITCODE_ADD_CUSTOM = StigIcon("bitcode-add-custom", "stig-icons-file-code-outline", "+")
        val BITCODE_REPLACE_NOOP = StigIcon("bitcode-replace-noop", "stig-icons-find-replace", "↔")
        val BITCODE_REPLACE_TRANSFER = StigIcon("bitcode-replace-transfer", "stig-icons-swap-vert", "~")
        val BITCODE_GLOBAL_ZERO = StigIcon("bitcode-global-zero", "stig-icons-data-object", "0")

        /** Registered icons, plus dynamic viewpoint icons. */
        fun allIcons(): List<StigIcon> {
            // The list is written by hand, so a constant left out here is neither returned by
            // allIcons nor checked by validateAllIcons. The private color fields are not icons and
            // do not belong here.
            val base = listOf(
                SOURCE, SINK, SOURCE_AND_SINK, ENTRY_POINT,
                SOURCE_GITHUB_VIEW, SOURCE_GITHUB_EDIT,
                SOURCE_GITLAB_VIEW, SOURCE_GITLAB_EDIT,
                SOURCE_IDEA,
                OK, FAIL, WARN, INFO, BOOLEAN_TRUE, BOOLEAN_FALSE,
                FAILURE_SINGLE_POINT, FAILURE_MULTIPLE_POINT,
                SEVERITY_SAFETY, SEVERITY_REGULATORY, SEVERITY_PRIMARY_LOSS, SEVERITY_PRIMARY_DEGRADATION,
                SEVERITY_SECONDARY_LOSS, SEVERITY_SECONDARY_DEGRADATION, SEVERITY_VERY_OBJECTIONABLE,
                SEVERITY_MODERATELY_OBJECTIONABLE, SEVERITY_SLIGHTLY_OBJECTIONABLE, SEVERITY_NO_EFFECT,
                ISSUE,
                INTERNAL_ERROR, UML_ACTIVITY, UML_NAMESPACE, UML_CLASS,
                UML_FUNCTION, UML_FILE, UML_PACKAGE, UML_INTERFACE,
                COMPLEXITY_LOW, COMPLEXITY_MEDIUM, COMPLEXITY_HIGH_ACCEPTABLE,
                COMPLEXITY_HIGH_NON_ACCEPTABLE, COMPLEXITY_UNKNOWN,
                ELEMENT_VEHICLE, ELEMENT_ITEM, ELEMENT_SYSTEM, ELEMENT_SUBSYSTEM,
                ELEMENT_CLUSTER, ELEMENT_COMPONENT, ELEMENT_ACTIVITY, ELEMENT_UNIT,
                INTERFACE_POINT, INTERFACE_SERVICE, INTERFACE_PORT,
                INTERFACE_PROVIDED_PORT, INTERFACE_REQUIRED_PORT,
                INTERFACE_TOPIC_PORT, INTERFACE_PUBLISHER, INTERFACE_SUBSCRIBER, INTERFACE_SERVICE_MEMBER, INTERFACE_SERVICE_PORT, INTERFACE_FIELD, INTERFACE_REGISTER,
                INTERFACE_EVENT, INTERFACE_MESSAGE, INTERFACE_IPDU, INTERFACE_TOPIC,
                INTERFACE_METHOD, INTERFACE_PARAMETER, INTERFACE_DATA_ELEMENT, INTERFACE_CHECKED_ERROR,
                MODEL_CONNECTOR, MODEL_ENTITY, MODEL_DATA_TYPE, MODEL_CONTEXT_SPECIFICATION, MODEL_ANALYSIS, MODEL_INTERFACE_POINT_ANALYSIS,
                MODEL_FAILURE, MODEL_FUNCTION,
                MODEL_REQUIREMENT_CONTAINER, MODEL_REQUIREMENT, MODEL_REQUIREMENT_NOTE, MODEL_DESIGN, MODEL_TEST_CONTAINER, MODEL_TEST,
                MODEL_SAFETY_MEASURE, MODEL_SAFETY_MECHANISM, MODEL_PROCESS_SAFETY_MEASURE,
                MODEL_CODE, MODEL_CODE_FILE, MODEL_CODE_NAMESPACE,
                MODEL_CODE_CLASS, MODEL_CODE_SEGMENT, MODEL_CODE_SOURCE_LINE, MODEL_CODE_INSTRUCTION,
                BITCODE_ADD_HARNESS, BITCODE_ADD_STUB, BITCODE_ADD_CUSTOM,
                BITCODE_REPLACE_NOOP, BITCODE_REPLACE_TRANSFER, BITCODE_GLOBAL_ZERO,
            )
            // One viewpoint icon is appended per entry of Viewpoint.ordered, built fresh on every
            // call. No static name starts with viewpoint-, so these copies do not clash with their
            // base model icons in the uniqueness check.
            return base + Viewpoint.ordered.map { forViewpoint(it) }
        }

        /**
         * Iterates [allIcons] and checks each icon's metadata, then runs
         * [StigSpriteIconValidator]. Throws [IllegalStateException] listing
         * every structural violation.
         *
         * Per-icon invariants:
         * - semanticName and unicode are non-blank
         * - semanticName is unique
         * - spriteId starts with the canonical `stig-icons-` prefix
         */
        fun validateAllIcons() {
            // Errors are collected instead of thrown at the first one, so a single run reports
            // every problem.
            val structural = mutableListOf<String>()
            // add returns false for a name already seen, so the first holder of a name is accepted
            // and only later holders are reported.
            val seenSemanticNames = mutableSetOf<String>()
            for (icon in allIcons()) {
                // A blank name is still added to the seen set, so a second blank-named icon
                // produces both a blank error and a duplicate error. $icon goes through toString,
                // so the message shows only the glyph, for example ✓ for OK.
                if (icon.semanticName.isBlank()) structural += "Icon has blank semanticName: $icon"
                if (!seenSemanticNames.add(icon.semanticName)) structural += "Duplicate StigIcon.semanticName='${icon.semanticName}'"
                // The prefix test is literal and case-sensitive, so an id such as Stig-icons-x
                // fails it.
                if (!icon.spriteId.startsWith("stig-icons-")) structural += "Icon '${icon.semanticName}' spriteId='${icon.spriteId}' does not start with the canonical 'stig-icons-' prefix"
                // isBlank also rejects a fallback made only of whitespace.
                if (icon.unicode.isBlank()) structural += "Icon '${icon.semanticName}' has blank unicode fallback"
            }
            if (structural.isNotEmpty()) {
                // error throws IllegalStateException. With two problems the message is the header
                // ending in (2 error(s)), followed by two lines, each starting with two spaces and
                // a dash.
                error(
                    "StigIcon registry validation failed (${structural.size} error(s)):\n" +
                        structural.joinToString("\n") { "  - $it" },
                )
            }
            // The sprite validator runs only after every icon passes, so sprite problems show up
            // only once the icon metadata has no errors.
            StigSpriteIconValidator.validate()
        }
    }
}
