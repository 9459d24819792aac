package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.BitcodeTransformRule
import ai.melrora.stig.engine.config.SourceCodeAnalysisConfigurationUnit
import ai.melrora.stig.engine.config.SourceCodeAnalysisUnitReason
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.IgnoreEmptyDirectories
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity

@CacheableTask
abstract class StigDeriveAnalysisConfigurationTask : DefaultTask() {

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val progressionBitcodeFiles: ConfigurableFileCollection

    /**
     * Empty directories do not affect up-to-date checks. Relative paths keep cache hits when the
     * project moves.
     */
    @get:InputFiles
    @get:IgnoreEmptyDirectories
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val boundaryBitcodeFiles: ConfigurableFileCollection

    @get:Nested
    abstract val sourceCodeAnalysisFacts: Property<StigSourceCodeAnalysisFacts>

    /**
     * Internal, so changing the nm command neither reruns the task nor changes its cache key.
     */
    @get:Internal
    abstract val nmCommand: Property<String>

    @get:Internal
    abstract val outputDirectory: DirectoryProperty

    /**
     * Runs llvm-nm in POSIX format, whose lines start with the symbol name, so the first
     * space-separated field is kept. Only defined symbols are listed, and the set drops
     * duplicates.
     */
    private fun loadNmSymbols(command: String, file: File): Set<String> =
        ProcessCapture.named(
            "llvm-nm:${file.name}",
            listOf(command, "--defined-only", "--format=posix", file.absolutePath)
        )
            .lineSequence()
            // Skip blank lines and diagnostics printed by llvm-nm itself.
            .filter { it.isNotBlank() && !it.startsWith("llvm-nm:") }
            .map { it.split(' ', limit = 3).first() }
            .toSet()

    /**
     * A native compile unit takes precedence over a provided source. getValue throws if its
     * relative path is absent from nativeImplementationFiles.
     */
    private fun deriveSourcePath(
        boundaryUnitBySource: Map<File, BoundaryUnit>,
        nativeImplementationFiles: Map<String, File>,
        rule: BitcodeTransformRule,
    ): String =
        rule.nativeCompileUnit
            ?.let { nativeUnit ->
                boundaryUnitBySource[nativeImplementationFiles.getValue(nativeUnit.relativePath)]?.path
                    ?: throw GradleException(
                        "Native implementation '${rule.symbol}' was not compiled from ${nativeUnit.relativePath}.",
                    )
            } ?: run {
            val source = requireNotNull(rule.providedSource()) {
                "Source-providing transform '${rule.symbol}' has no replacement source."
            }
            // Canonicalised so the map lookup matches regardless of how the path was spelled. This
            // only works if the map keys are canonical files too.
            val file = File(source).canonicalFile
            boundaryUnitBySource[file]?.path ?: throw GradleException(
                "Source-providing transform '${rule.symbol}' was activated at the boundary, but its source was not " +
                    "compiled by the boundary build: $file",
            )
        }

    private fun String.codeCell(): String =
        "`${escapeTable(this)}`"

    /**
     * Escapes pipes so a value cannot split a Markdown table cell.
     */
    private fun escapeTable(value: String): String =
        value.replace("|", "\\|")

    private data class BoundaryState(
        val requiredBySymbol: Map<String, Set<String>>,
        val allowedExternalSymbols: Map<String, String>,
        val applicationBoundary: Set<String>,
    )

    internal data class BoundaryUnit(
        val path: String,
        val sourceFile: File,
        val bitcodeFile: File,
        val selectedNative: Boolean,
        val custom: Boolean,
        val alwaysIncluded: Boolean,
    )

    internal data class NativeUnit(
        val path: String,
        val sourceFile: String,
        val bitcodeFile: File,
        val target: String,
        val selectedTarget: String,
        val actionKey: String?,
    )

    internal class UnitBuilder(private val unit: NativeUnit) {
        val reasons = linkedSetOf<SourceCodeAnalysisUnitReason>()
        val transforms = linkedSetOf<String>()

        // Sorting makes the output order independent of the order in which reasons and transforms
        // were added.
        fun build(): SourceCodeAnalysisConfigurationUnit =
            SourceCodeAnalysisConfigurationUnit(
                path = unit.path,
                target = unit.target,
                selectedTarget = unit.selectedTarget,
                actionKey = unit.actionKey,
                analyzedBecause = reasons.sortedBy { it.name },
                providedTransformRules = transforms.sorted(),
            )
    }

}
