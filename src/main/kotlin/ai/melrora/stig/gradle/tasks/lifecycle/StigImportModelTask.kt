/*
 * Runs an explicit model import. It takes either the configured inputs, optionally narrowed to one
 * format, or a single ad hoc SYML root described by command-line options. It then loads the
 * compiled model bindings through the base task and passes both to ModelImport. The option setters
 * only fill optional properties, and selectedInputs combines them with the configured list when
 * the action runs. The result is written as a pretty-printed JSON report, missing elements and
 * diagnostics are logged, and the task fails only after that if the result is not applicable.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.engine.model.HighwayJson
import ai.melrora.stig.engine.model.ModelFormat
import ai.melrora.stig.engine.model.ModelImport
import ai.melrora.stig.engine.model.modelImportInstructions
import ai.melrora.stig.engine.model.ModelInput
import ai.melrora.stig.engine.model.ModelRoot
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Viewpoint
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault
import java.io.File

@DisableCachingByDefault(because = "Explicitly overwrites selected Kotlin specification sources.")
abstract class StigImportModelTask : StigModelTask() {
    /** Model imports are explicit overwrite operations, so the task is never considered up to date. */
    init {
        // With nothing configured and no root folder, selection yields an empty list, and the
        // action stops with a progress message instead of importing.
        inputsConfiguration.convention(emptyList())
        outputs.upToDateWhen { false }
    }

    @get:Input abstract val inputsConfiguration: ListProperty<ModelInput>
    /**
     * Relative path sensitivity means moving the project directory does not change these inputs'
     * fingerprint.
     */
    @get:InputFiles @get:PathSensitive(PathSensitivity.RELATIVE) abstract val externalInputs: ConfigurableFileCollection
    /**
     * Internal, so the report location is neither an input nor a tracked output.
     */
    @get:Internal abstract val reportFile: RegularFileProperty

    @get:Input @get:Optional abstract val inputFormat: Property<ModelFormat>
    @get:Input @get:Optional abstract val rootFolder: Property<String>
    @get:Input @get:Optional abstract val destinationRoot: Property<String>
    @get:Input @get:Optional abstract val elementType: Property<ElementType>

    @Option(option = "from", description = MODEL_IMPORT_FORMAT_OPTION_DESCRIPTION)
    fun from(raw: String) { inputFormat.set(parseModelEnum(raw, ModelFormat.entries)) }
    @Option(option = "root-folder", description = "SYML component root for a single ad hoc import; otherwise use the configured roots.")
    fun root(raw: String) { rootFolder.set(raw) }
    @Option(option = "into", description = "Project-relative target module root for the ad hoc SYML input.")
    fun into(raw: String) { destinationRoot.set(raw) }
    @Option(option = "type", description = "Canonical ElementType for SYML, for example component or activity.")
    fun type(raw: String) { elementType.set(parseModelEnum(raw, ElementType.entries)) }

    /**
     * Configured inputs filtered by the selected format, or a single ad hoc SYML input when a root folder is given.
     */
    fun selectedInputs(): List<ModelInput> {
        val configured = inputsConfiguration.get()
            .filter { inputFormat.orNull == null || it.format == inputFormat.get() }
        // Without a root folder, the ad hoc options into and type are rejected rather than
        // ignored.
        return if (!rootFolder.isPresent) {
            require(!destinationRoot.isPresent && !elementType.isPresent) {
                "Use root-folder with into/type, or configure the import in model.imports."
            }
            configured
        } else {
            // The format must be given explicitly as SYML. An unset format fails here even though
            // it would otherwise select all formats.
            require(inputFormat.orNull == ModelFormat.SYML) { "root-folder requires --from syml." }
            // At this point configured holds only SYML entries, so a single entry can serve as the
            // base that shares its definitions and bindings.
            require(configured.size <= 1) {
                "An ad hoc root requires at most one configured SYML entry for shared definitions/bindings."
            }
            // With no configured SYML entry, a default base with only the CONTEXT viewpoint is
            // used.
            val base = configured.singleOrNull() ?: ModelInput(
                ModelFormat.SYML, viewpoints = setOf(Viewpoint.CONTEXT),
            )
            val type = elementType.orNull ?: base.elementType
            // For example, --type activity without --into targets "activities"; any other type
            // without --into targets "components".
            val destination = destinationRoot.orNull ?: if (type == ElementType.ACTIVITY) "activities" else "components"
            // A relative root resolves against the project root, and canonicalFile removes "..",
            // so "../specs" from /work/app becomes /work/specs.
            val root = File(rootFolder.get()).let { if (it.isAbsolute) it else projectRoot.get().asFile.resolve(it) }.canonicalFile
            // copy keeps the base's format, viewpoints and other settings, replacing only its
            // roots and element type.
            listOf(base.copy(roots = listOf(ModelRoot(root, destination)), elementType = type))
        }
    }

    @TaskAction
    fun importModel() {
        val selected = selectedInputs()
        // This returns before the model is loaded, so no report file is written in this case.
        if (selected.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "No configured model imports selected; configure model.imports in the root build.gradle.kts.")
            return
        }
        // allowEmpty is true, so an import can run even when no compiled canonical elements exist
        // yet.
        val result = withBindings(true) { ModelImport.run(selected, projectRoot.get().asFile, it) }
        // Creating the parent directory lets the report be written into a fresh build directory.
        val report = reportFile.get().asFile.also { it.parentFile.mkdirs() }
        HighwayJson.mapper.writerWithDefaultPrettyPrinter().writeValue(report, result)
        result.missingModules.forEach { missing ->
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "Missing element ${missing.element}: source=${missing.originalPaths}; target=${missing.targetDirectory}")
        }
        // Keeps element-not-found diagnostics with no matching missing-module entry, meaning the
        // same subject and, when the diagnostic has a source, that source among the original
        // paths.
        val unlistedMissing = result.diagnostics.filter { diagnostic ->
            diagnostic.code == "element-not-found" && result.missingModules.none { missing ->
                missing.element == diagnostic.subject && (diagnostic.source == null || diagnostic.source in missing.originalPaths)
            }
        }
        // Unlisted missing elements are always reported; other findings are limited to the first 20.
        result.diagnostics.filter { it.code != "element-not-found" }.take(20).let { unlistedMissing + it }.forEach { diagnostic ->
            val sourceText = diagnostic.source?.let { " source=$it" }.orEmpty()
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "${diagnostic.severity} ${diagnostic.code} [${diagnostic.subject}]$sourceText: ${diagnostic.message}")
        }
        // Findings are shown as a map from severity to count over all diagnostics, not only the
        // logged ones.
        stigReporter.lifecycle(StigLogEvent.SUMMARY, "Model import: ${result.written.size} Kotlin files updated; findings=${result.diagnostics.groupingBy { it.severity }.eachCount()}. Full report: $report")
        modelImportInstructions(result.missingModules).takeIf { it.isNotBlank() }?.let { stigReporter.lifecycle(StigLogEvent.PROGRESS, it) }
        // This check runs after the report and logs, so their details remain available when the
        // task fails.
        require(result.applicable) { "Model import has CRITICAL findings; no specification sources were written. See $report." }
    }
}
