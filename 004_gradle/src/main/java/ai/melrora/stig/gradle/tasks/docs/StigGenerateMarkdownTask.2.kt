package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.api.StigEngine
import ai.melrora.stig.engine.commands.common.DocsFormat
import ai.melrora.stig.engine.commands.generatedocs.GenerateDocsRequest
import ai.melrora.stig.engine.commands.generatedocs.GenerateDocsResult
import ai.melrora.stig.engine.docs.GeneratedDocsLinkValidator
import ai.melrora.stig.engine.docs.ModelReportIndex
import ai.melrora.stig.engine.docs.renderIssueMarkdown
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.ModelScope
import ai.melrora.stig.problems.StigProblemRecord
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.nio.file.Files
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.work.DisableCachingByDefault

/**
 * Generates documentation from the STIG model.
 */
@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {
    private val log = KotlinLogging.logger {}

    /**
     * Set only inside generate() once the model has loaded, so the later non-null assertion relies
     * on the load having run first.
     */
    private var reportIndex: ModelReportIndex? = null

    /**
     * The order matters: load the model, check icons, produce docs, write the issue files, and for
     * DOKKA rewrite the module Markdown before validating the finished tree.
     */
    private fun generate() {
        stigReporter.lifecycle(StigLogEvent.START)
        val start = System.nanoTime()
        reportIndex =
            ModelScope.with(ModelScope()) {
                // The loaded model is closed by use() once the index is built, so only the
                // ModelReportIndex outlives this scope. A load failure is rethrown as a
                // GradleException.
                val loader = CompiledModelLoader()
                loader
                    .load(
                        request =
                            CompiledModelLoader.Request(
                                classpathFiles = modelClasspath.files.toList(),
                                outputClasspathFiles = modelOutputClasspath.files.toList(),
                                projectDir = projectRoot.get().asFile,
                                elementDir = elementDir.get().asFile,
                                elementDirExplicit = true,
                                moduleDirectories = modelModuleDirectories.get().mapValues { File(it.value) },
                                excludedModules = setOf(modelModulePath.get()),
                                explicitContextModules = explicitContextModules.get().toSet(),
                                logicalOwnerProjects = logicalOwnerProjects.get(),
                            ),
                        { message: String, error: Throwable -> throw GradleException(message, error) },
                    ).use { model -> ModelReportIndex.from(model) }
            }

        // Validate documentation icon bindings before generating any markdown outputs.
        StigIcon.validateAllIcons()

        // Model libraries skip the flow scaffolds
        if (!modelLibrary.get()) {
            // Library builds get no flow scaffolds and no engine output, only the issue files.
            writeFlowScaffolds()
        }
        val docsRequest =
            GenerateDocsRequest(
                projectDir = projectRoot.get().asFile.toPath(),
                elementDir = elementDir.get().asFile.toPath(),
                format = format.get(),
                outputDir = outputDir.get().asFile.toPath(),
                viewpoints = viewpoints.get().map { it.trim() }.filter { it.isNotBlank() },
                enableListings = enableModelListings.get(),
                updateNavigation = updateNavigation.get(),
                indexFile = navigationFile.orNull?.asFile?.toPath(),
            )

        log.info { "Calling stig-engine generateDocs(...)" }
        val result =
            if (modelLibrary.get()) {
                // The engine is skipped, but the output directory is still created so later writes
                // and validation find a directory.
                Files.createDirectories(docsRequest.outputDir)
                GenerateDocsResult(generatedFiles = emptyList())
            } else {
                StigEngine.generateDocs(docsRequest)
            }
        // The path is made absolute and normalized so the log shows one stable location whatever
        // the working directory is.
        stigReporter.lifecycle(StigLogEvent.PROGRESS, "generateDocs finished (files: {}, output: {})", result.generatedFiles.size, docsRequest.outputDir.toAbsolutePath().normalize().toString())
        if (result.generatedFiles.isEmpty()) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "generateDocs files: <none>")
        } else {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "generateDocs files: {}", result.generatedFiles.joinToString(", ") { it.fileName.toString() })
        }

        // Export machine-readable issues inventory
        val occurrences = reportIndex!!.issues.filter { it.entity.modulePath == modelModulePath.get() }
        val inventoryFile =
            issuesInventoryFile
                .get()
                .asFile
                .apply { parentFile.mkdirs() }
        // Writes a single JSON array, kept to this module's issues, with a trailing newline. An
        // empty filter result gives "[]".
        inventoryFile.writeText(ObjectMapper().writeValueAsString(occurrences) + "\n")

        // Generate model issues markdown
        val issuesMarkdown = renderIssueMarkdown(occurrences)
        val issuesFile =
            issuesMarkdownFile
                .get()
                .asFile
                .apply { parentFile.mkdirs() }
        issuesFile.writeText(issuesMarkdown)

        // Only DOKKA output has module Markdown sections to rewrite and includes to check.
        if (format.get() == DocsFormat.DOKKA) {
            // Empty the issues section of the module Markdown
            upsertModuleMarkdownSection(docsRequest.outputDir.toFile(), "<!-- STIG: issues start -->", "<!-- STIG: issues end -->", "")

            // Runs before the new sections are inserted, so old artifacts never reach the
            // validation pass.
            cleanupObsoleteFlowComplexityArtifacts(docsRequest.outputDir.toFile())

            // Check results are only generated for non-library builds
            val checkResultsMarkdown = if (modelLibrary.get()) null else generateCheckResultsMarkdown(docsRequest.outputDir.toFile())

            if (!modelLibrary.get()) {
                generateModelCheckSummaryMarkdown(docsRequest.outputDir.toFile())
            }

            // Insert the model check results section
            if (checkResultsMarkdown != null) {
                // Insertion happens only when results were produced, which the check above limits
                // to non-library builds.
                upsertModuleMarkdownSection(
                    docsRequest.outputDir.toFile(),
                    "<!-- STIG: model-check-results start -->",
                    "<!-- STIG: model-check-results end -->",
                    checkResultsMarkdown,
                )
            }

            // The problems and provenance files are written before both validations so those
            // checks also cover them.
            generateTaskProblemsMarkdown(docsRequest.outputDir.toFile())

            writeDokkaBuildProvenanceIfEnabled()

            // Post-condition: Dokka includes in the generated markdown must be usable.
            validateGeneratedDokkaIncludes(docsRequest.outputDir.toFile())

            // Post-condition: generated Markdown references must resolve to real
            // targets within the generated tree.
            validateGeneratedMarkdownReferences(docsRequest.outputDir.toFile())
        }
        // Nanoseconds are cut down to whole milliseconds, then reported as seconds. For example,
        // 2_500_000_000 ns gives 2500 ms, logged as 2.5.
        val elapsedMillis = (System.nanoTime() - start) / 1_000_000
        stigReporter.lifecycle(StigLogEvent.SUMMARY, "durationSeconds" to elapsedMillis / 1000.0)
    }

    /**
     * Returns quietly when the directory is missing or has no .md files. Any unresolved reference
     * fails the build.
     */
    private fun validateGeneratedMarkdownReferences(outputRoot: File) {
        if (!outputRoot.isDirectory) return
        val generatedMarkdown =
            outputRoot
                .walkTopDown()
                .filter { it.isFile && it.extension == "md" }
                .map { it.toPath() }
                .toList()
        if (generatedMarkdown.isEmpty()) return

        val outcome =
            GeneratedDocsLinkValidator.validateGeneratedMarkdown(
                generatedMarkdown = generatedMarkdown,
                searchRoots = listOf(outputRoot.toPath()),
            )
        if (!outcome.isValid) {
            throw GradleException(
                outcome.failureMessage(
                    "stigGenerateMarkdown postcondition failed: generated Markdown references do not resolve.",
                ),
            )
        }
        // The success line is logged only when at least one reference was checked.
        if (outcome.checkedReferences > 0) {
            stigReporter.lifecycle(StigLogEvent.PROGRESS, "validated generated Markdown references — {} file(s), {} reference(s), all correct", outcome.checkedFiles, outcome.checkedReferences)
        }
    }

    /**
     * The path is resolved against the project directory lazily, when the provider is queried.
     */
    private fun layoutDir(path: String): Provider<Directory> = project.layout.dir(project.provider { project.file(path) })

    private fun layoutFile(path: String): Provider<RegularFile> = project.layout.file(project.provider { project.file(path) })

    /**
     * Reads one JSON record per line. Blank lines and records with a blank message are dropped,
     * and a malformed line throws.
     */
    private fun readModelCheckProblems(file: File): List<StigProblemRecord> {
        val mapper = jacksonObjectMapper()
        return file
            .useLines { lines ->
                lines
                    .filter(String::isNotBlank)
                    .map { mapper.readValue(it, StigProblemRecord::class.java) }
                    .filter { problem -> problem.message.isNotBlank() }
                    .toList()
            }
    }

}
