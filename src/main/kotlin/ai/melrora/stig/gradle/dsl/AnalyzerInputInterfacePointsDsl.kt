package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.types.InterfacePointMode
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.references.StigRepoFile

/**
 * DSL for interface-point discovery. Declares where data flows in
 * (sources) and out (sinks) of the engine surface, plus sanitizer
 * symbols. Defaults to `mode = LLVM_HARNESS_DISCOVERY`.
 */
class AnalyzerInputInterfacePointsDsl {
    private val modeProperty = CascadingDslProperty(InterfacePointMode.LLVM_HARNESS_DISCOVERY)
    var mode: InterfacePointMode by modeProperty
    internal val modeOverride get() = modeProperty.override

    /**
     * diagrams {} applies its block to the current instance, so assigning a new diagramsDsl
     * afterwards discards settings made through earlier diagrams {} calls.
     */
    var diagramsDsl: DiagramsDsl = DiagramsDsl()

    /** Configures the diagram options of this block. */
    fun diagrams(block: DiagramsDsl.() -> Unit) {
        diagramsDsl.apply(block)
    }

    private val defaultAsilProperty = CascadingDslProperty(ASIL.B)
    var defaultAsil: ASIL by defaultAsilProperty
    internal val defaultAsilOverride get() = defaultAsilProperty.override

    private val entryPointsProperty = CascadingDslProperty<List<String>>(emptyList())
    /** Single-entry view of [entryPoints]; null unless exactly one entry point is set. */
    var entryPoint: String?
        get() = entryPoints.singleOrNull()
        set(value) { entryPoints = if (value != null) listOf(value) else emptyList() }
    /**
     * entryPoint above reads and writes this same list, so assigning entryPoint replaces every
     * entry point, and assigning null clears them all.
     */
    var entryPoints: List<String> by entryPointsProperty
    internal val entryPointsOverride get() = entryPointsProperty.override

    private val topicsFileProperty = CascadingDslProperty<StigRepoFile?>(null)
    var topicsFile: StigRepoFile? by topicsFileProperty
    internal val topicsFileOverride get() = topicsFileProperty.override

    private val topicNamespaceProperty = CascadingDslProperty<String?>(null)
    var topicNamespace: String? by topicNamespaceProperty
    internal val topicNamespaceOverride get() = topicNamespaceProperty.override

    private val interfacePointsAnnotationFileProperty = CascadingDslProperty<StigRepoFile?>(null)
    var interfacePointsAnnotationFile: StigRepoFile? by interfacePointsAnnotationFileProperty
    internal val interfacePointsAnnotationFileOverride get() = interfacePointsAnnotationFileProperty.override

    /**
     * Callers see this list only through the List type of sources, so entries come in through
     * source().
     */
    private val sourceValues = CascadingMutableList<DslDeclaredInterfacePoint>()
    /** User-declared sources. */
    val sources: List<DslDeclaredInterfacePoint> = sourceValues
    internal val sourcesOverride get() = sourceValues.override

    private val sinkValues = CascadingMutableList<DslDeclaredInterfacePoint>()
    /** User-declared sinks. */
    val sinks: List<DslDeclaredInterfacePoint> = sinkValues
    internal val sinksOverride get() = sinkValues.override

    private val sanitizerValues = CascadingMutableList<String>()
    /** Names of sanitizer functions. */
    val sanitizers: List<String> = sanitizerValues
    internal val sanitizersOverride get() = sanitizerValues.override

    /**
     * A blank symbol throws IllegalArgumentException. Others are stored trimmed, so " foo " is
     * kept as "foo".
     */
    fun sanitizer(symbol: String) {
        require(symbol.isNotBlank()) { "Sanitizer symbol must not be blank" }
        sanitizerValues += symbol.trim()
    }

    /**
     * Declare a source.
     *
     * @param token user label describing the data-entry surface.
     * @param paramIndex 0-indexed parameter the source populates, or null.
     * @param asil safety class of data entering here, or null.
     * @param usage how the engine consumes the source — see [SourceUsage].
     *   Defaults to [SourceUsage.USED].
     */
    fun source(token: String, paramIndex: Int? = null, asil: ASIL? = null, usage: SourceUsage = SourceUsage.USED) {
        sourceValues += DslDeclaredInterfacePoint(token, paramIndex, asil, usage)
    }

    /**
     * Declare a sink.
     *
     * @param token user label describing the output surface.
     * @param paramIndex 0-indexed parameter carrying the sink; defaults to 0.
     * @param asil safety class of data exiting here, or null.
     */
    fun sink(token: String, paramIndex: Int = 0, asil: ASIL? = null) {
        // Unlike source(), paramIndex defaults to 0 rather than null, and no usage argument is
        // passed.
        sinkValues += DslDeclaredInterfacePoint(token, paramIndex, asil)
    }
}
