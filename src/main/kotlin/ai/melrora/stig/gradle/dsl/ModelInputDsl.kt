/*
 * Collects the settings for one model import from a Gradle build script and turns them into a
 * ModelInput. Property setters and the root, from, definitionsFrom, elements and fromModules calls
 * add to mutable state. input() then checks the settings against each other according to format
 * and copies the collections into the result. Every viewpoint starts as SKIP, so a non-code import
 * must set at least one mode before input() succeeds. Calls may come in any order; only input()
 * reads the state.
 */
package ai.melrora.stig.gradle.dsl

import ai.melrora.stig.engine.model.FieldImportMode
import ai.melrora.stig.engine.model.MissingInterfacePointPolicy
import ai.melrora.stig.engine.model.ModelFormat
import ai.melrora.stig.engine.model.ModelImportMode
import ai.melrora.stig.engine.model.ModelInput
import ai.melrora.stig.engine.model.ModelRoot
import ai.melrora.stig.engine.specification.cheader.CHeaderLanguage
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Viewpoint
import ai.melrora.stig.references.StigRepoFile
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import java.io.File

/**
 * Relative string paths are resolved against projectRoot. The format decides which of the rules in
 * input() apply.
 */
class ModelInputDsl(private val projectRoot: File, internal val format: ModelFormat) {
    var enabled = true
    var type: ElementType = ElementType.COMPONENT
    var bindings: Map<String, String> = emptyMap()
    var sharedDefinitionsOwner: String? = null
    var interfacesModule: String? = null
    var context: ModelImportMode = ModelImportMode.SKIP
    var requirements: ModelImportMode = ModelImportMode.SKIP
    var design: ModelImportMode = ModelImportMode.SKIP
    var analysis: ModelImportMode = ModelImportMode.SKIP
    /**
     * Any value other than REPORT is accepted only when context is
     * COMPLEMENT_WITH_DESCRIPTION_AND_ASIL.
     */
    var missingInterfacePoints: MissingInterfacePointPolicy = MissingInterfacePointPolicy.REPORT
    /**
     * A null description or asil means resolvedFieldMode picks the mode from the effective context
     * mode.
     */
    var description: FieldImportMode? = null
    var asil: FieldImportMode? = null
    var language: CHeaderLanguage = CHeaderLanguage.C

    private val roots = mutableListOf<ModelRoot>()
    private val files = mutableListOf<File>()
    private val definitions = mutableListOf<File>()
    /**
     * Linked sets keep the order of first insertion and drop repeated ids or modules.
     */
    private val elements = linkedSetOf<String>()
    /**
     * This is the default source of modules for input(). Code imports must fill it, and every
     * other format must leave it empty.
     */
    internal val modules = linkedSetOf<String>()

    fun root(source: StigRepoFile, into: String) = root(source.file, into)
    /**
     * The source is canonicalized here, but into is kept as written and is only checked when
     * input() runs.
     */
    fun root(source: File, into: String) { roots += ModelRoot(source.canonicalFile, into) }
    /**
     * Kotlin's File.resolve returns an absolute string path unchanged and resolves a relative one
     * under projectRoot.
     */
    fun root(source: String, into: String) = root(projectRoot.resolve(source), into)

    fun from(vararg paths: String) {
        files += paths.map(projectRoot::resolve)
    }

    fun from(vararg paths: File) { files += paths }
    fun from(vararg paths: StigRepoFile) { files += paths.map { it.file } }

    /**
     * The provider is read at call time, so it must already have a value when from is called.
     */
    fun from(file: Provider<RegularFile>) {
        files += file.get().asFile
    }

    fun definitionsFrom(vararg paths: StigRepoFile) { definitions += paths.map { it.file } }
    fun definitionsFrom(vararg paths: File) { definitions += paths }
    fun definitionsFrom(vararg paths: String) { definitions += paths.map(projectRoot::resolve) }

    /**
     * Each listed viewpoint is switched to OVERWRITE, and listing one twice has no further effect.
     * Any other Viewpoint value throws IllegalStateException through error().
     */
    fun viewpoints(vararg selected: Viewpoint) {
        for (viewpoint in selected) when (viewpoint) {
            Viewpoint.CONTEXT -> context = ModelImportMode.OVERWRITE
            Viewpoint.REQUIREMENTS -> requirements = ModelImportMode.OVERWRITE
            Viewpoint.DESIGN -> design = ModelImportMode.OVERWRITE
            Viewpoint.ANALYSIS -> analysis = ModelImportMode.OVERWRITE
            else -> error("Model import does not support $viewpoint.")
        }
    }

    fun elements(vararg selected: String) { elements += selected }
    fun fromModules(vararg selected: String) { modules += selected }

    /**
     * The rules below check the modules field, not resolvedModules. A caller that passes its own
     * set is therefore still validated against modules.
     */
    internal fun input(resolvedModules: Set<String> = modules.toSet()): ModelInput {
        // Example: ":app:core" passes the pattern below, while "app" or ":app:" is rejected.
        require(interfacesModule == null || sharedDefinitionsOwner == null) {
            "Choose interfacesModule or sharedDefinitionsOwner, not both."
        }
        interfacesModule?.let {
            require(it.matches(Regex(":[A-Za-z0-9_-]+(?::[A-Za-z0-9_-]+)*"))) {
                "interfacesModule must be an absolute Gradle module path: $it"
            }
        }
        val selectedModes = linkedMapOf(
            Viewpoint.CONTEXT to context,
            Viewpoint.REQUIREMENTS to requirements,
            Viewpoint.DESIGN to design,
            Viewpoint.ANALYSIS to analysis
        )
        // COMPLEMENT_WITH_DESCRIPTION_AND_ASIL is allowed on Context only.
        require(selectedModes.all { (viewpoint, mode) ->
            viewpoint == Viewpoint.CONTEXT || mode != ModelImportMode.COMPLEMENT_WITH_DESCRIPTION_AND_ASIL
        }) {
            "Only Context supports COMPLEMENT_WITH_DESCRIPTION_AND_ASIL; other viewpoints use OVERWRITE or SKIP."
        }
        // Only OVERWRITE counts as a selected viewpoint, in Context, Requirements, Design,
        // Analysis order. A complemented Context is not in this set.
        val viewpoints = selectedModes.filterValues { it == ModelImportMode.OVERWRITE }.keys
        require(format != ModelFormat.SYML || roots.isNotEmpty()) { "SYML import requires root(source, into)." }
        require(format != ModelFormat.C_HEADER || roots.isNotEmpty()) { "C header import requires root(source, into)." }
        require(format != ModelFormat.HIGHWAY_JSON || files.isNotEmpty()) { "Highway import requires from(file)." }
        // Example: a SYML import with all four modes left at SKIP fails here.
        require(format == ModelFormat.CODE || selectedModes.values.any { it != ModelImportMode.SKIP }) {
            "Select import viewpoints or Context metadata."
        }
        // Together with the complement rules, SYML and C header imports end up needing Context at
        // OVERWRITE and every other viewpoint at SKIP.
        require(format != ModelFormat.SYML || viewpoints == setOf(Viewpoint.CONTEXT)) { "SYML imports the Context viewpoint." }
        require(format != ModelFormat.C_HEADER || viewpoints == setOf(Viewpoint.CONTEXT)) {
            "C header import imports the Context viewpoint."
        }
        require(format == ModelFormat.CODE || modules.isEmpty()) {
            "fromModules selects code import modules; use roots or elements for file imports."
        }
        require(format != ModelFormat.CODE || modules.isNotEmpty()) {
            "Code import requires explicit fromModules selection in the root model.imports block."
        }
        // A code import may leave viewpoints empty, because selectedViewpoints is forced to
        // Context below.
        require(format != ModelFormat.CODE || viewpoints.isEmpty() || viewpoints == setOf(Viewpoint.CONTEXT)) {
            "Code imports the Context viewpoint."
        }
        require(format == ModelFormat.HIGHWAY_JSON || context != ModelImportMode.COMPLEMENT_WITH_DESCRIPTION_AND_ASIL) {
            "SYML and code replace Context; only native Highway inputs complement it."
        }
        require(
            missingInterfacePoints == MissingInterfacePointPolicy.REPORT ||
                context == ModelImportMode.COMPLEMENT_WITH_DESCRIPTION_AND_ASIL
        ) { "missingInterfacePoints applies to Context metadata complements." }
        // Outside code imports, a description or asil mode set while context is SKIP is rejected
        // rather than silently ignored.
        require(format == ModelFormat.CODE || context != ModelImportMode.SKIP || (description == null && asil == null)) {
            "description/asil apply only when context imports the Context viewpoint."
        }
        // into is split on both separator styles. Example: "/models" and "models/../x" are
        // rejected, while "models/x" passes.
        roots.forEach { require(!File(it.into).isAbsolute && ".." !in it.into.split('/', '\\')) { "Target root must be inside the STIG project: ${it.into}" } }
        // A code import replaces Context even when context is SKIP, so its description and asil
        // modes default to OVERWRITE.
        val effectiveContext = if (format == ModelFormat.CODE) ModelImportMode.OVERWRITE else context
        return ModelInput(
            format = format,
            roots = roots.toList(),
            files = files.toList(),
            definitionFiles = definitions.toList(),
            // Code import always selects the Context viewpoint and replaces it.
            selectedViewpoints = if (format == ModelFormat.CODE) setOf(Viewpoint.CONTEXT) else viewpoints.toSet(),
            defaultElementType = type,
            selectedElementIds = elements.toSet(),
            moduleBindings = bindings,
            sharedDefinitionsOwner = sharedDefinitionsOwner,
            modules = resolvedModules,
            contextMode = effectiveContext,
            missingInterfacePoints = missingInterfacePoints,
            interfacesModule = interfacesModule,
            descriptionMode = resolvedFieldMode(effectiveContext, description),
            asilMode = resolvedFieldMode(effectiveContext, asil),
            language = language
        )
    }

    /**
     * An explicit mode wins. Otherwise a complemented Context yields PRESERVE_IF_SOURCE_EMPTY and
     * any other mode yields OVERWRITE; for example, a Highway import with context
     * COMPLEMENT_WITH_DESCRIPTION_AND_ASIL and asil null gets PRESERVE_IF_SOURCE_EMPTY.
     */
    private fun resolvedFieldMode(
        effectiveContext: ModelImportMode,
        explicit: FieldImportMode?
    ): FieldImportMode = explicit ?: if (effectiveContext == ModelImportMode.COMPLEMENT_WITH_DESCRIPTION_AND_ASIL) {
        FieldImportMode.PRESERVE_IF_SOURCE_EMPTY
    } else FieldImportMode.OVERWRITE
}
