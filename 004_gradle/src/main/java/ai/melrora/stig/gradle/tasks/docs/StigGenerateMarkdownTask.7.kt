package ai.melrora.stig.gradle.tasks.docs

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.gradle.config.dokkaAggregateImagesPrefix
import ai.melrora.stig.gradle.config.dokkaAggregateModuleImagesPrefix
import ai.melrora.stig.gradle.config.dokkaModulePreviewImagesPrefix
import ai.melrora.stig.gradle.config.dokkaModulePreviewModuleImagesPrefix
import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.StigSourceActions
import ai.melrora.stig.gradle.support.stigReporter
import ai.melrora.stig.metamodels.highway.Viewpoint
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.work.DisableCachingByDefault
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo
import kotlin.io.resolve
import kotlin.io.useLines
import kotlin.io.walkTopDown

// Part of the Gradle task that generates Markdown docs. This section validates the
// Dokka include headers, runs git to read repository data, removes obsolete flow and
// complexity artifacts, and builds source-link and image-prefix settings.

@DisableCachingByDefault(because = "Generates documentation in place; not audited for cache correctness.")
abstract class StigGenerateMarkdownTask : DefaultTask() {

    private fun validateGeneratedDokkaIncludes(outputRoot: File) {
        val sourceRoots = dokkaSourceRoots.files.filter { it.isDirectory }
        val provenanceFile = dokkaBuildProvenanceFile.orNull?.asFile
        val expectedModuleName = dokkaBuildProvenanceModuleName.orNull?.trim().orEmpty()
        val errors = stigDokkaIncludeHeaderErrors(
            outputRoot = outputRoot,
            sourceRoots = sourceRoots,
            buildProvenanceFile = provenanceFile,
            expectedModuleName = expectedModuleName
        )
        // Header errors abort the build before anything is counted. The counts below only feed the
        // progress message.
        if (errors.isNotEmpty()) {
            val msg = buildString {
                appendLine("${errors.size} Dokka include(s) have incorrect headers:")
                for (error in errors) {
                    appendLine("  • $error")
                }
                appendLine()
                appendLine("Rule: '# Package' names must match the directory path from the source/output root.")
                appendLine("Rule: root module includes must start with '# Module $expectedModuleName'.")
                appendLine("For generated files: run './gradlew clean' and rebuild.")
                appendLine("For source files: fix the header manually or re-run 'stigInitElement'.")
            }
            throw GradleException(msg)
        }

        val generatedCount = if (outputRoot.isDirectory) {
            outputRoot.walkTopDown().count { it.isFile && it.extension.equals("md", ignoreCase = true) }
        } else 0
        // Source includes count only when named model-check-*.md and their first non-blank line is
        // a Package or Module header.
        val sourceIncludeCount = sourceRoots.sumOf { sourceRoot ->
            sourceRoot.walkTopDown()
                .filter { it.isFile && it.name.startsWith("model-check-") && it.extension.equals("md", ignoreCase = true) }
                .count { includeFile ->
                    val firstLine = includeFile.useLines { lines ->
                        lines.map { it.trim() }.firstOrNull { it.isNotEmpty() }
                    }
                    firstLine != null && (firstLine.startsWith("# Package ") || firstLine.startsWith("# Module "))
                }
        }
        if (generatedCount + sourceIncludeCount > 0) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "validated Dokka includes — {} generated + {} source include file(s) — all correct",
                generatedCount, sourceIncludeCount
            )
        }
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun runGitCommand(workingDir: File, vararg args: String): String? {
        val stdout = ByteArrayOutputStream()
        val process = try {
            // Reading the merged output to end of stream before waiting keeps git from blocking on
            // a full pipe. The 10-second limit therefore only covers the wait after the output has
            // closed.
            ProcessBuilder(listOf("git") + args)
                .directory(workingDir)
                .redirectErrorStream(true)
                .start()
        } catch (e: Throwable) {
            // Returns null if git cannot be started, for example when it is not on the PATH.
            // Callers treat a missing value the same as a failed command.
            return null
        }
        process.inputStream.use { it.copyTo(stdout) }
        return if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            null
        } else if (process.exitValue() != 0) {
            null
        } else {
            stdout.toString(Charsets.UTF_8)
                .lineSequence()
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() }
        }
    }

    private fun cleanupObsoleteFlowComplexityArtifacts(outputRoot: File) {
        val targetViewpoint = analysisViewpoint.orNull?.trim().orEmpty().ifBlank { "analysis" }
        val componentName = KotlinNames.toTypeName(elementDir.get().asFile.name)
        val staleFileNames = setOf("${componentName}Flow.md", "${componentName}Complexity.md")
        val removedFiles = ArrayList<String>()
        // Two stale files in one directory share one views directory, so a set keeps it from being
        // counted twice.
        val removedViewDirs = LinkedHashSet<String>()

        outputRoot.walkTopDown()
            .filter { it.isFile }
            .filter { it.name in staleFileNames }
            .filter { it.parentFile?.name != targetViewpoint }
            .toList()
            .forEach { file ->
                val parent = file.parentFile
                if (file.delete()) {
                    removedFiles.add(file.absolutePath)
                }
                // The sibling views directory is removed even when the file delete failed or the
                // file was already gone.
                val viewsDir = parent.resolve("views")
                if (viewsDir.exists()) {
                    viewsDir.deleteRecursively()
                    removedViewDirs.add(viewsDir.absolutePath)
                }
            }

        if (removedFiles.isNotEmpty() || removedViewDirs.isNotEmpty()) {
            stigReporter.lifecycle(
                StigLogEvent.PROGRESS,
                "cleaned obsolete flow/complexity artifacts (files={}, viewsDirs={}, targetViewpoint={})",
                removedFiles.size, removedViewDirs.size, targetViewpoint
            )
            // The path lists are only joined when info logging would show them.
            if (logger.isInfoEnabled) {
                if (removedFiles.isNotEmpty()) {
                    stigReporter.info(StigLogEvent.DETAIL, "removed obsolete files: {}", removedFiles.joinToString(", "))
                }
                if (removedViewDirs.isNotEmpty()) {
                    stigReporter.info(StigLogEvent.DETAIL, "removed obsolete views dirs: {}", removedViewDirs.joinToString(", "))
                }
            }
        }
    }

    private fun sourceLinkContexts(): List<CodeBrowserUrl.Context> = CodeBrowserUrl.contextsFrom(
        repoRoots = dokkaBuildProvenanceRepoRoots.getOrElse(emptyList()),
        repoRemoteUrls = dokkaBuildProvenanceRepoRemoteUrls.getOrElse(emptyList()),
        repoCommits = dokkaBuildProvenanceRepoCommits.getOrElse(emptyList()),
        repoRemotePaths = dokkaBuildProvenanceRepoRemotePaths.getOrElse(emptyList()),
        repoCodeBrowsers = dokkaBuildProvenanceRepoCodeBrowsers.getOrElse(emptyList()),
        repoEditRefs = dokkaBuildProvenanceRepoEditRefs.getOrElse(emptyList()),
        repoIdeaOrigins = dokkaBuildProvenanceRepoIdeaOrigins.getOrElse(emptyList())
    )

    private fun sourceActionSettings(): StigSourceActions.Settings = StigSourceActions.Settings(
        viewLinks = viewSourceLinks.getOrElse(true),
        editLinks = editSourceLinks.getOrElse(false),
        ideaLinks = ideaSourceLinks.getOrElse(true)
    )

    private fun findingsHref(tableFile: File, viewpointTitle: String, imagesPrefix: String, ruleId: String?): String {
        val query = buildString {
            // The table file name is appended without encoding.
            append("data=").append(tableFile.name)
            // URLEncoder uses form encoding, so spaces become "+". "Analysis findings" is sent as
            // "Analysis+findings".
            append("&title=").append(URLEncoder.encode("$viewpointTitle findings", Charsets.UTF_8))
            // The rule parameter is left out entirely when there is no rule id.
            if (ruleId != null) {
                append("&rule=").append(URLEncoder.encode(ruleId, Charsets.UTF_8))
            }
        }
        return "$imagesPrefix/model-check-findings.html?$query"
    }

    private fun computeDokkaImagesPrefix(): String {
        // A blank module name becomes "". Otherwise leading and trailing dots are trimmed, so
        // ".core." becomes "core".
        val moduleName = dokkaBuildProvenanceModuleName.orNull
            ?.trim()
            ?.let { if (it.isEmpty()) "" else it.trim('.') }
            .orEmpty()
        val preview = dokkaModulePreviewMode.getOrElse(false)
        // Preview mode ignores the module name. Only the aggregate prefix uses it.
        return if (preview) dokkaModulePreviewImagesPrefix() else dokkaAggregateImagesPrefix(moduleName)
    }

    /** Prefix for the module-scoped image set. */
    internal fun computeDokkaModuleImagesPrefix(): String {
        val moduleName = dokkaBuildProvenanceModuleName.orNull
            ?.trim()
            ?.let { if (it.isEmpty()) "" else it.trim('.') }
            .orEmpty()
        val preview = dokkaModulePreviewMode.getOrElse(false)
        return if (preview) dokkaModulePreviewModuleImagesPrefix()
        else dokkaAggregateModuleImagesPrefix(moduleName)
    }

    private companion object {
        /** Rank for a viewpoint name; unknown names rank last. */
        fun modelViewpointRank(viewpoint: String): Int =
            Viewpoint.fromName(viewpoint)?.order ?: MODEL_VIEWPOINT_ORDER.size
    }
}
