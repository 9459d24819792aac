package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Verifies immutable evidence and preserves editable assessments outside task outputs.")
abstract class StigGenerateArchivedAnalysisReviewTask : StigAnalysisEvidenceInputTask() {
    @get:Internal
    abstract val workingReviewDirectory: DirectoryProperty

    @Option(
        option = "working-review-directory",
        description = "Optional destination for editable per-activity reviews, outside input evidence and task outputs.",
    )
    fun configureWorkingReviewDirectory(value: String) {
        require(value.isNotBlank()) { "--working-review-directory must not be blank." }
        workingReviewDirectory.set(resolve(value))
    }

    @TaskAction
    fun generate() {
        require(evidenceDirectories.get().isNotEmpty() || evidenceZips.get().isNotEmpty() || evidenceIndexes.get().isNotEmpty()) {
            "Specify --evidence-zip, --evidence-directory or --evidence-index with a non-blank path."
        }
        require(evidenceDirectories.get().all { it.isNotBlank() } &&
            evidenceZips.get().all { it.isNotBlank() } &&
            evidenceIndexes.get().all { it.isNotBlank() }
        ) { "Specify --evidence-zip, --evidence-directory or --evidence-index with a non-blank path." }
        // Canonical paths make the later startsWith containment checks compare resolved locations,
        // not raw spellings.
        val output = outputDirectory.get().asFile.canonicalFile
        val directoryRoots = evidenceDirectories.get().map { resolve(it).canonicalFile }
        val zipRoots = evidenceZips.get().map { zipPath ->
            val zip = resolve(zipPath).canonicalFile
            // Extraction is keyed by the archive's SHA-256, so two zips with identical bytes land
            // in the same directory and are rejected by the distinct-root check below.
            val extraction = output.resolve("_archives/${analysisSha256(zip)}")
            extractReviewZip(zip, extraction, archivePassword.orNull?.toCharArray())
            extraction
        }
        val roots = directoryRoots + zipRoots
        require(roots.distinct().size == roots.size) { "Each --evidence-directory must identify a distinct archive." }
        val working = workingReviewDirectory.orNull?.asFile?.canonicalFile
        roots.forEach {
            require(
                !output.toPath().startsWith(it.toPath()) && (working == null || !working.toPath().startsWith(it.toPath())),
            ) { "Generated templates and editable reviews must be outside immutable evidence: $it" }
        }
        val identities = mutableSetOf<String>()
        val modules = roots.flatMap { readVerifiedAnalysisEvidenceModules(it) }
        val indexed = evidenceIndexes.get().map { path ->
            val items = readAnalysisEvidenceIndex(resolve(path))
            val metadata = jacksonObjectMapper().readTree(resolve(path))
            val captured = items.firstOrNull { it.path == "review/transform_review.json" }?.file
                ?.let(jacksonObjectMapper()::readTree)
            // The index's gradleProjectPath is preferred. Otherwise the captured transform
            // review's elementProjectPath is used, and the task fails if neither is non-blank.
            val projectPath = metadata.path("gradleProjectPath").takeUnless(JsonNode::isNull)?.asText()
                ?.takeIf(String::isNotBlank)
                ?: captured?.path("elementProjectPath")?.asText()?.takeIf(String::isNotBlank)
                ?: error("Local evidence index has no captured activity identity: $path")
            // A missing or blank activity name falls back to the last project path segment, so
            // ":app:core" gives "core".
            val activity = metadata.path("activity").asText().ifBlank { projectPath.substringAfterLast(':') }
            Pair(
                jacksonObjectMapper().createObjectNode().apply {
                    put("activity", activity)
                    put("gradleProjectPath", projectPath)
                    set<JsonNode>(
                        "producer",
                        captured?.path("producer") ?: jacksonObjectMapper().createObjectNode()
                            .put("version", metadata.path("stigVersion").asText()),
                    )
                },
                items,
            )
        }
        val archives = modules + indexed
        val inputs = archives.map { (manifest, items) ->
            val activity = manifest.path("activity").asText()
            val path = manifest.path("gradleProjectPath").asText()
            // Segments are colon-separated, and "." and ".." are rejected, so the relative path
            // built below stays under the output directory. For example, ":app:core" becomes
            // "app/core".
            require(path.matches(Regex(":[A-Za-z0-9_.-]+(?::[A-Za-z0-9_.-]+)*")) && path.split(':').none { it == "." || it == ".." }) { "Invalid captured activity project path: $path" }
            // The blank check runs first, so an unnamed activity fails before its path is
            // recorded. add() returns false for a project path already seen.
            require(activity.isNotBlank() && identities.add(path)) { "Duplicate or unnamed captured activity: $path" }
            val relative = path.removePrefix(":").replace(':', '/')
            val activityOutput = output.resolve(relative)
            val workingFile = working?.resolve("$relative/analysis_review.md")
            roots.forEach {
                // Containment is checked both ways: the activity output must not sit inside
                // evidence, and evidence must not sit inside the activity output.
                require(
                    !activityOutput.toPath().startsWith(it.toPath()) && !it.toPath().startsWith(activityOutput.toPath()),
                ) { "Activity review output overlaps immutable evidence: $activityOutput" }
            }
            // The editable review must not overwrite any indexed evidence file.
            require(items.none { it.file.canonicalFile == workingFile?.canonicalFile }) {
                "The working review must be outside the indexed evidence."
            }
            require(
                items.none { it.file.canonicalFile.toPath().startsWith(activityOutput.toPath()) },
            ) { "Choose an output directory outside the indexed input evidence: $activityOutput" }
            writeAnalysisReviewArtifacts(
                activity,
                path,
                manifest.path("producer").path("version").asText("UNAVAILABLE"),
                items.associateBy { it.path },
                activityOutput,
                workingFile,
                execOperations,
            ) { message ->
                getStigReporter().lifecycle(StigLogEvent.PROGRESS, "{}", message)
            }.also {
                if (workingFile != null) {
                    getStigReporter().lifecycle(StigLogEvent.PROGRESS, "editable analysis review: {}", workingFile.absolutePath)
                }
            }
        }
        // Creates the output directory in case nothing has been written to it yet.
        output.mkdirs()
        output.resolve("analysis_review.template.md").also {
            it.writeText(renderCombinedAnalysisReview(inputs))
            getStigReporter().lifecycle(StigLogEvent.PROGRESS, "combined analysis review tables: {}", it.absolutePath)
        }
    }
}
