/*
 * Validates the request's element directory, then derives a component name, base package and
 * viewpoint folder, and writes four placeholder files: two Kotlin sources and two Markdown stubs.
 * `analyze` resolves the element path through `resolveElementDir` and checks it. It then computes
 * the output and docs directories, builds the two source texts, and passes each file to
 * `writeFileWithMode` with `request.mode`. The resulting outcomes are split into generated and
 * skipped paths for the result. The only state is the logger, so every call depends only on its
 * request and the file system.
 */
package ai.melrora.stig.engine.commands.analyzecomplexityandflow

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.commands.common.WriteAction
import ai.melrora.stig.engine.commands.common.WriteOutcome
import ai.melrora.stig.engine.commands.common.writeFileWithMode
import ai.melrora.stig.engine.elements.inferBasePackage
import ai.melrora.stig.engine.naming.KotlinNames
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Generator-only: emits placeholder `*Complexity.kt` and `*Flow.kt` files,
 * plus matching `.md` files, into a subfolder named after the analysis
 * viewpoint under the package where the component lives.
 */
object AnalyzeComplexityAndFlowCommand {
    private val log: KLogger = KotlinLogging.logger {}

    fun analyze(request: AnalyzeComplexityAndFlowRequest): AnalyzeComplexityAndFlowResult {
        // A relative element path is resolved against this absolute, normalized root.
        val rootDir = request.repositoryRoot.toAbsolutePath().normalize()

        val elementDir = resolveElementDir(rootDir, request.elementDir)
        // Existence is checked before directory type, so a missing path and a regular file get
        // different messages.
        if (!Files.exists(elementDir)) {
            throw StigInputException("Element directory does not exist: ${elementDir.toAbsolutePath().normalize()}")
        }
        if (!Files.isDirectory(elementDir)) {
            throw StigInputException("Element directory must be a directory: ${elementDir.toAbsolutePath().normalize()}")
        }

        // A null or blank name falls back to converting the element folder's name with
        // `KotlinNames.toTypeName`. If the path has no file name, the literal "Component" is
        // converted instead.
        val componentName =
            request.componentName?.trim()?.takeIf { it.isNotBlank() }
                ?: KotlinNames.toTypeName(elementDir.fileName?.toString() ?: "Component", "Component")

        val basePackage = inferBasePackage(rootDir.toFile(), request.basePackage, elementDir.toFile())

        val sourceRoot = request.placement.resolveSourceRoot(elementDir)
        // Empty segments are dropped, so "com..acme." becomes "com/acme".
        val pkgPath = basePackage.split('.').filter { it.isNotBlank() }.joinToString("/")
        // Using `Locale.ROOT` keeps the folder name and package suffix the same on any default
        // locale.
        val analysisFolder = request.analysisViewpoint.trim().lowercase(Locale.ROOT)
        val outputDir = sourceRoot.resolve(pkgPath).resolve(analysisFolder)
        // With `analysisDocsDir` set, the docs mirror the package path and viewpoint under it.
        // Otherwise the .md files sit beside the .kt files.
        val docsDir = request.analysisDocsDir?.resolve(pkgPath)?.resolve(analysisFolder) ?: outputDir

        val complexityFile = "${componentName}Complexity.kt"
        val flowFile = "${componentName}Flow.kt"

        // Example: base package ".com.acme." with viewpoint " Flow " gives "com.acme.flow".
        val pkg = "${basePackage.trim('.')}.$analysisFolder"
        val complexityContent =
            buildString {
                appendLine("package $pkg")
                appendLine()
                appendLine("import ai.melrora.stig.metamodels.highway.Complexity")
                appendLine()
                appendLine("// TODO: replace with computed metrics.")
                appendLine("val ${KotlinNames.toInstanceName(componentName)}Complexity = Complexity.C1")
            }

        val flowContent =
            buildString {
                appendLine("package $pkg")
                appendLine()
                appendLine("// TODO: replace with computed flow paths (outputs -> inputs).")
                appendLine("val ${KotlinNames.toInstanceName(componentName)}Flow = emptyList<String>()")
            }

        // All four writes run in list order, and each applies `request.mode` on its own.
        val outcomes: List<WriteOutcome> =
            listOf(
                writeFileWithMode(outputDir.resolve(complexityFile), complexityContent, request.mode),
                writeFileWithMode(outputDir.resolve(flowFile), flowContent, request.mode),
                writeFileWithMode(docsDir.resolve("${componentName}Complexity.md"), "# Package $pkg\n", request.mode),
                writeFileWithMode(docsDir.resolve("${componentName}Flow.md"), "# Package $pkg\n", request.mode),
            )

        // Outcomes whose action is not CREATED, OVERWRITTEN or SKIPPED appear in neither list.
        val generated = outcomes.filter { it.action == WriteAction.CREATED || it.action == WriteAction.OVERWRITTEN }.map { it.path }
        val skipped = outcomes.filter { it.action == WriteAction.SKIPPED }.map { it.path }

        log.info { "AnalyzeComplexityAndFlow generated ${generated.size} file(s) for $componentName" }
        return AnalyzeComplexityAndFlowResult(componentName, generated, skipped)
    }

    private fun resolveElementDir(
        rootDir: Path,
        elementDir: Path,
    ): Path =
        if (elementDir.isAbsolute) {
            elementDir.normalize()
        } else {
            rootDir.resolve(elementDir).normalize()
        }

}
